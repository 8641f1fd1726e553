/*
 * A Firebase messaging service whose new-token callback only defers to the base class.
 */
package com.quavotor.notification;

import com.google.firebase.messaging.FirebaseMessagingService;

public class CustomFirebaseMessageService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
    }
}
