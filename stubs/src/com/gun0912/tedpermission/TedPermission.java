// Stand-in for the TedPermission library (not served in this form): only the members MainActivity calls.
// check() asks the host about each permission and tells the listener; it requests none itself.
package com.gun0912.tedpermission;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

public class TedPermission {

    private final Context context;
    private PermissionListener listener;
    private String deniedMessage;
    private String[] permissions = new String[0];
    private boolean gotoSettingButton;

    private TedPermission(Context context) {
        this.context = context;
    }

    public static TedPermission with(Context context) {
        return new TedPermission(context);
    }

    public TedPermission setPermissionListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public TedPermission setDeniedMessage(String deniedMessage) {
        this.deniedMessage = deniedMessage;
        return this;
    }

    public TedPermission setPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public TedPermission setGotoSettingButton(boolean gotoSettingButton) {
        this.gotoSettingButton = gotoSettingButton;
        return this;
    }

    public void check() {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            // This stub only reads the current grants and never asks the user, unlike
            // TedPermission, which requests the missing permissions and reports a denial only
            // after the user refuses.
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            listener.onPermissionGranted();
            return;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                .setMessage(deniedMessage)
                .setNegativeButton("FECHAR", null);
        if (gotoSettingButton) {
            dialog.setPositiveButton("CONFIGURAÇÕES", (dialogInterface, which) -> context.startActivity(
                    new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", context.getPackageName(), null))));
        }
        dialog.show();
        listener.onPermissionDenied(denied);
    }
}
