/*
 * Searching without a face, Holding while the face is well placed, otherwise Detecting.
 */
package ec;

public enum ProcessingStatus {
    eFL_Status_Searching, eFL_Status_Detecting, eFL_Status_Holding
}
