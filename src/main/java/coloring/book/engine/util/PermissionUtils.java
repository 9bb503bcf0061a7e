/*
 * Checks runtime permissions and runs work once they are granted. The two methods work as a pair:
 * askPermission either runs the runnable at once or starts a system request and returns. The
 * activity's result callback must then pass the outcome to onRequestPermissionsResult, which runs
 * the granted or the denied runnable.
 */
package coloring.book.engine.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtils {

    /** Runs runnable at once when every permission is granted; otherwise asks the system. */
    public static void askPermission(Activity activity, String[] permissions, int requestCode, Runnable runnable) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                // One missing permission is enough to request the whole array, not just the
                // missing entries, and nothing else in the loop runs after that.
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return;
            }
        }
        if (runnable != null) {
            runnable.run();
        }
    }

    /** For this request only: granted runs when all were granted, denied otherwise. */
    public static void onRequestPermissionsResult(boolean isThisRequest, int[] grantResults, Runnable granted, Runnable denied) {
        if (!isThisRequest) {
            return;
        }
        // An empty result array, as when the request is interrupted, counts as denied.
        boolean all = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                all = false;
            }
        }
        Runnable next = all ? granted : denied;
        if (next != null) {
            next.run();
        }
    }
}
