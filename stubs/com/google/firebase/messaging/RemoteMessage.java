/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging.RemoteMessage): a message
 * read from the extras of a messaging intent, with its notification part under the keys
 * "gcm.n.title" and "gcm.n.body". Only the members that the project calls.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

public final class RemoteMessage {

    private final Bundle mData;

    public RemoteMessage(Bundle data) {
        mData = data != null ? data : new Bundle();
    }

    /**
     * Null for a data-only message.
     */
    public Notification getNotification() {
        if (mData.getString("gcm.n.title") == null && mData.getString("gcm.n.body") == null) {
            return null;
        }
        return new Notification(mData.getString("gcm.n.title"), mData.getString("gcm.n.body"));
    }

    public static class Notification {
        private final String mTitle;
        private final String mBody;

        Notification(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }
    }
}
