package androidx.core.content;

import android.content.Context;
import android.os.Process;

/**
 * Small replacement for AndroidX Core's ContextCompat on the platform's own call: it checks a
 * permission.
 */
public final class ContextCompat {
    private ContextCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
