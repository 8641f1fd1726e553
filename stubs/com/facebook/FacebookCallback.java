package com.facebook;

/** Stand-in for the Facebook SDK (a sign-in service, not here); see share.widget.ShareDialog. */
public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);
    void onCancel();
    void onError(FacebookException error);
}
