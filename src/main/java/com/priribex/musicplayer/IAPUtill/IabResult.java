package com.priribex.musicplayer.IAPUtill;

/** The outcome of a billing operation: a response code (0 is success) and what it means. */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isFailure() {
        return response != IabHelper.RESPONSE_OK;
    }
    public String getMessage() {
        return message + " (response: " + response + ")";
    }
}
