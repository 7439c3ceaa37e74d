/*
 * Callback for core initialisation; SdkCore passes true with a null error.
 */
package fc;

import kc.InitError;

public interface InitCallback {
    void onResult(boolean success, InitError error);
}
