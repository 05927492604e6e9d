// Stand-in for the Permissions library (not served by any registry): calls onGranted() when the
// permission is held; otherwise asks the user for it through a small fragment of the calling
// activity, calls onGranted() once the user grants it, and calls nothing on a denial.
package com.nabinbhandari.android.permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

public class Permissions {
    public static void check(Context context, String permission, String rationale, PermissionHandler handler) {
        if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            handler.onGranted();
        } else if (context instanceof FragmentActivity) {
            Request request = new Request();
            request.handler = handler;
            ((FragmentActivity) context).getSupportFragmentManager().beginTransaction().add(request, null).commitNow();
            request.requestPermissions(new String[]{permission}, 1);
        }
    }

    // Receives the user's answer, which the activity hands on to its fragments.
    public static class Request extends Fragment {
        PermissionHandler handler;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (handler != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                handler.onGranted();
            }
        }
    }
}
