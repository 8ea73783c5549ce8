/*
 * Requests Android runtime permissions and reports a single granted-or-not result to a callback.
 * requestPermissions finds which permissions are missing, may show a rationale dialog first, and
 * then asks the system. The caller must forward the activity's onRequestPermissionsResult here so
 * that the stored callback receives the outcome. The helper holds one callback at a time, so a
 * newer request replaces the pending one.
 */
package com.dorbenor.player.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PermissionHelper {
    /**
     * A random code from 1 to 34, fixed for each helper, used to recognise this helper's own
     * result.
     */
    private final int requestCode = new Random().nextInt(34) + 1;
    private PermissionHelper.PermissionCallback callback;
    private String rationale;

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == this.requestCode && this.callback != null) {
            // An empty result array, as when the request is interrupted, counts as not granted;
            // otherwise the loop stops at the first denial.
            boolean allGranted = grantResults.length > 0;

            for(int result : grantResults) {
                allGranted = result == PackageManager.PERMISSION_GRANTED;
                if(!allGranted) {
                    break;
                }
            }

            this.callback.onResult(allGranted);
        }
    }

    public void requestPermissions(Activity activity, String[] permissions, String rationale, PermissionHelper.PermissionCallback callback) {
        this.requestPermissionsInternal(activity, permissions, rationale, callback, false);
    }

    private void requestPermissionsInternal(final Activity activity, final String[] permissions, final String rationale, final PermissionHelper.PermissionCallback callback, boolean suppressDialog) {
        this.callback = callback;
        this.rationale = rationale;
        assert permissions != null;

        List<String> permissionsNeeded = new ArrayList<>();

        for(String permission : permissions) {
            // Collects only the missing permissions and skips duplicates, so the system is asked
            // for each permission at most once.
            if(!this.hasPermissions(activity, permission) && !permissionsNeeded.contains(permission)) {
                permissionsNeeded.add(permission);
            }
        }

        if(!permissionsNeeded.isEmpty()) {
            // Checks whether a rationale is due for one missing permission, picked at random when
            // there are several. On the re-entry from the dialog's positive button, suppressDialog
            // is true, so that path goes straight to the system request.
            if(!suppressDialog && ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionsNeeded.get(permissionsNeeded.size() > 1? (new Random()).nextInt(permissionsNeeded.size()):0))) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(rationale);
                builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        if (callback != null) {
                            callback.onResult(false);
                        }
                    }
                });
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Re-runs the whole request with the dialog suppressed, rechecking which
                        // permissions are still missing.
                        PermissionHelper.this.requestPermissionsInternal(activity, permissions, rationale, callback, true);
                        dialog.cancel();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } else {
                ActivityCompat.requestPermissions(activity, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), this.requestCode);
            }
        } else if(callback != null) {
            // Nothing was missing, so success is reported at once without a system request.
            callback.onResult(true);
        }

    }

    public boolean hasPermissions(Activity activity, String... permissions) {
        // Before API 23, permissions are granted at install, so this returns true without
        // checking. On later versions it returns true only if every listed permission is granted,
        // and false when none are passed.
        boolean hasPermission = Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1;
        if(!hasPermission) {
            for(String permission : permissions) {
                hasPermission = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
                if(!hasPermission) {
                    break;
                }
            }
        }

        return hasPermission;
    }

    public interface PermissionCallback {
         void onResult(boolean success);
    }
}
