/*
 * A notification listener service that overrides only the channel-group change callback and passes
 * it unchanged to the base class.
 */
package com.quavotor.notification;

import android.app.NotificationChannelGroup;
import android.os.UserHandle;
import android.service.notification.NotificationListenerService;

public class CustomNotificationListenerService extends NotificationListenerService {
    @Override
    public void onNotificationChannelGroupModified(String pkg, UserHandle user, NotificationChannelGroup group, int modificationType) {
        super.onNotificationChannelGroupModified(pkg, user, group, modificationType);
    }
}
