package com.tapjoy;

/** Stand-in for the Tapjoy offer wall SDK (an ad service, not here); see Tapjoy. */
public class TJError {
    public final String message;

    public TJError(String message) {
        this.message = message;
    }
}
