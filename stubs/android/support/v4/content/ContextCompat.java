// Stand-in for the Android support library's ContextCompat (the support library is not served):
// only the member the project calls, handing on to the platform's permission check.
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        // A null permission reaches the platform check here; the support library throws for it
        // instead.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
