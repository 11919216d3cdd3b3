/*
 * Callback for a finished operation, carrying any number of Boolean results.
 */
package com.priribex.musicplayer.UI;

public interface OperationCompleteListener {
    void OnOperationCompleted(Boolean... results);
}
