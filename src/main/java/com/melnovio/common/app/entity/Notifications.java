/*
 * Holds the notification list the server returns, one NotificationInfo per entry with its id,
 * type, title and content.
 */
package com.melnovio.common.app.entity;

import com.melnovio.common.api.base.BaseResponse;

import java.util.List;

/**
 * Answer of /app/notifications.
 */
public class Notifications extends BaseResponse {
    public List<NotificationInfo> notifications;

    public static class NotificationInfo {
        public int id;
        public String type;
        public String title;
        public String content;

        @Override
        public String toString() {
            // Leaves content out, so it never appears in the logged text.
            return "NotificationInfo{id=" + id + ", type='" + type + "', title='" + title + "'}";
        }
    }
}
