// Stand-in for the Permissions library (not served by any registry): calls onGranted() when the
// permission is held; otherwise asks the user for it and calls nothing.
package com.nabinbhandari.android.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public class Permissions {
    public static void check(Context context, String permission, String rationale, PermissionHandler handler) {
        if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            handler.onGranted();
        } else if (context instanceof Activity) {
            ((Activity) context).requestPermissions(new String[]{permission}, 6739);
        }
    }
}
