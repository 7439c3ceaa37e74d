/*
 * A single callback that takes each event's name and its data as text.
 */
package mc;

/**
 * Set by the SDK's caller; told what the SDK sends to the service and what it computes.
 */
public interface EventListener {
    void onEvent(String event, String data);
}
