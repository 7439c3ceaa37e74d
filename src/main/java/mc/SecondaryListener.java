/*
 * A single callback that takes the request, its numeric code and the body.
 */
package mc;

/**
 * Set by the SDK's caller; told each answer the service gives.
 */
public interface SecondaryListener {
    void onResponse(String request, int code, String body);
}
