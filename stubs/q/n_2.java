package q;

import android.app.Notification;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

/**
 * Small replacement for AndroidX Core's NotificationCompat.Builder on the platform's
 * Notification.Builder. G holds the icon, flags, sound, tap intent and time; e is the title, f the
 * text, k the priority and x the category; a() builds the Notification from all of them.
 */
public final class n_2 {
    /** Texts longer than this are cut, as the system would not show more. */
    private static final int MAX_TEXT_LENGTH = 5 * 1024;

    private final Context context;
    private final String channelId;

    public final Notification G = new Notification();
    public CharSequence e;
    public CharSequence f;
    public int k;
    public String x;

    public n_2(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
        G.when = System.currentTimeMillis();
    }

    public static CharSequence b(CharSequence text) {
        return text != null && text.length() > MAX_TEXT_LENGTH ? text.subSequence(0, MAX_TEXT_LENGTH) : text;
    }

    public void c(int flag, boolean on) {
        G.flags = on ? G.flags | flag : G.flags & ~flag;
    }

    @SuppressWarnings("deprecation")
    public void e(Uri sound) {
        G.sound = sound;
    }

    @SuppressWarnings("deprecation")
    public Notification a() {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, channelId)
                : new Notification.Builder(context);
        builder.setSmallIcon(G.icon)
                .setContentTitle(e)
                .setContentText(f)
                .setPriority(k)
                .setCategory(x)
                .setSound(G.sound)
                .setContentIntent(G.contentIntent)
                .setWhen(G.when);
        Notification notification = builder.build();
        notification.flags |= G.flags;
        return notification;
    }
}
