package l1;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

/**
 * Small replacement for AndroidX Core's permission helpers on the platform's own calls: g checks a
 * permission, B asks for permissions, answered in the activity's onRequestPermissionsResult.
 */
public final class a_2 {
    private a_2() {
    }

    public static int g(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static void B(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
