/*
 * Finds out which of two application ids, if any, contains the named service class. It asks the
 * PackageManager whether an explicit service intent resolves. getMXConnectApplicationId and
 * isMXConnectInstalled both run the same per-id check through the private helper, normal id first.
 */
package com.solvilio.dataman.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public final class MXHelper {
    public static final String ACTION_MX_ATTACHED = "com.solvilio.mxconnect.action.MX_ATTACHED";
    public static final String ACTION_MX_DETACHED = "com.solvilio.mxconnect.action.MX_DETACHED";

    private static final String APP_CONFIG_MXCONNECT_APPLICATION_ID = "com.solvilio.mxconnect.appconfigtest";
    private static final String NORMAL_MXCONNECT_APPLICATION_ID = "com.solvilio.mxconnect";
    private static final String MXCONNECT_SERVICE_CLASS = "com.solvilio.mxconnect.service.MXConnectService";

    // Returns the application id of installed MX Connect application, or null if not installed
    public static String getMXConnectApplicationId(Context context) {
        // The normal id is checked first, so when both packages are present the normal id is
        // returned.
        if (isNormalMXConnectInstalled(context))
            return NORMAL_MXCONNECT_APPLICATION_ID;
        if (isAppConfigMXConnectInstalled(context))
            return APP_CONFIG_MXCONNECT_APPLICATION_ID;
        return null;
    }

    /**
     * True exactly when getMXConnectApplicationId would return a non-null id.
     */
    public static boolean isMXConnectInstalled(Context context) {
        return isNormalMXConnectInstalled(context) || isAppConfigMXConnectInstalled(context);
    }

    static boolean isNormalMXConnectInstalled(Context context) {
        return isMXConnectInstalled(context, NORMAL_MXCONNECT_APPLICATION_ID);
    }

    static boolean isAppConfigMXConnectInstalled(Context context) {
        return isMXConnectInstalled(context, APP_CONFIG_MXCONNECT_APPLICATION_ID);
    }

    private static boolean isMXConnectInstalled(Context context, String applicationId) {
        // An explicit component (package plus fixed service class) lets only that exact service
        // match; any non-empty result from queryIntentServices counts as installed.
        ComponentName comp = new ComponentName(applicationId, MXCONNECT_SERVICE_CLASS);
        Intent theService = new Intent();
        theService.setComponent(comp);
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> startservices = pm.queryIntentServices(theService, 0);
        return startservices.size() > 0;
    }
}
