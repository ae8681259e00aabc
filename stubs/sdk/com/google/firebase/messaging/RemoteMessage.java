/*
 * Stand-in for Firebase Messaging's message (the push host): the notification's title and body, taken from
 * the message data under "title" and "body".
 */
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage {
    private final Bundle data;

    public RemoteMessage(Bundle data) {
        this.data = data;
    }

    /**
     * Never null, unlike Firebase, which gives null for data-only messages.
     */
    public Notification getNotification() {
        return new Notification();
    }

    public class Notification {
        public String getTitle() {
            return data.getString("title");
        }

        public String getBody() {
            return data.getString("body");
        }
    }
}
