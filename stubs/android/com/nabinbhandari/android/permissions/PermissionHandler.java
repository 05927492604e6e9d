// Stand-in for the Permissions library's PermissionHandler (not served by any registry).
package com.nabinbhandari.android.permissions;

public abstract class PermissionHandler {
    public abstract void onGranted();
}
