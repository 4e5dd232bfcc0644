package androidx.core.app;

import android.app.Activity;

/**
 * Small replacement for AndroidX Core's ActivityCompat on the platform's own call: it asks for
 * permissions, answered in the activity's onRequestPermissionsResult.
 */
public final class ActivityCompat {
    private ActivityCompat() {
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Unlike AndroidX, this calls the API 23 method directly, with no pre-M path.
        activity.requestPermissions(permissions, requestCode);
    }
}
