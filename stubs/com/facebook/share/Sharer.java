package com.facebook.share;

/** Stand-in for the Facebook SDK (a sign-in service, not here); see share.widget.ShareDialog. */
public interface Sharer {
    class Result {
    }
}
