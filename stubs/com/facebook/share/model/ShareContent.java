package com.facebook.share.model;

/** Stand-in for the Facebook SDK (a sign-in service, not here); see share.widget.ShareDialog. */
public abstract class ShareContent {
}
