/*
 * Lazily created singleton that pauses the main MediaPlayer and stops the ambient one, in each
 * case only when that player exists and is playing.
 */
package com.priribex.musicplayer;

import android.media.MediaPlayer;

import com.priribex.musicplayer.UI.OperationCompleteListener;

public class Engine {
    private static Engine Instance = null;
    public static Engine GetInstance() {
        if(Instance == null)
            Instance = new Engine();
        return Instance;
    }

    private MediaPlayer mediaPlayer = null;
    private MediaPlayer mediaPlayerAmbient = null;

    private Engine() {}

    /**
     * The listener, when given, always receives true, even when no player existed or nothing was
     * playing, so a caller cannot tell a real pause from a no-op.
     */
    public void pause(boolean fromUser, OperationCompleteListener operationCompleteListener) {
        if(mediaPlayer != null && mediaPlayer.isPlaying())
            mediaPlayer.pause();
        if(operationCompleteListener != null)
            operationCompleteListener.OnOperationCompleted(true);
    }
    public void stopAmbientSound() {
        if(mediaPlayerAmbient != null && mediaPlayerAmbient.isPlaying())
            mediaPlayerAmbient.stop();
    }
}
