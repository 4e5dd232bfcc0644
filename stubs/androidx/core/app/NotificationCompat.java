package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

/**
 * Small replacement for AndroidX Core's NotificationCompat on the platform's Notification.Builder:
 * the builder keeps what the code sets, and build() makes the Notification from all of it.
 */
public final class NotificationCompat {
    public static final int PRIORITY_HIGH = 1;
    public static final String CATEGORY_REMINDER = "reminder";

    private NotificationCompat() {
    }

    public static final class Builder {
        /** Texts longer than this are cut, as the system would not show more. */
        private static final int MAX_TEXT_LENGTH = 5 * 1024;

        private final Context context;
        private final String channelId;
        private final long when = System.currentTimeMillis();
        private int smallIcon;
        private CharSequence contentTitle;
        private CharSequence contentText;
        private int priority;
        private String category;
        private boolean autoCancel;
        private Uri sound;
        private PendingIntent contentIntent;

        public Builder(Context context, String channelId) {
            this.context = context;
            this.channelId = channelId;
        }

        private static CharSequence limitCharSequenceLength(CharSequence text) {
            return text != null && text.length() > MAX_TEXT_LENGTH ? text.subSequence(0, MAX_TEXT_LENGTH) : text;
        }

        public Builder setSmallIcon(int icon) {
            smallIcon = icon;
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            contentTitle = limitCharSequenceLength(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            contentText = limitCharSequenceLength(text);
            return this;
        }

        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder setCategory(String category) {
            this.category = category;
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            this.autoCancel = autoCancel;
            return this;
        }

        public Builder setSound(Uri sound) {
            this.sound = sound;
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            contentIntent = intent;
            return this;
        }

        @SuppressWarnings("deprecation")
        public Notification build() {
            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(context, channelId)
                    : new Notification.Builder(context);
            return builder.setSmallIcon(smallIcon)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setPriority(priority)
                    .setCategory(category)
                    .setAutoCancel(autoCancel)
                    .setSound(sound)
                    .setContentIntent(contentIntent)
                    .setWhen(when)
                    .build();
        }
    }
}
