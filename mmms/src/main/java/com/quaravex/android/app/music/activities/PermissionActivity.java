/*
 * Gate screen that asks for the runtime permissions listed in permissionMessages before forwarding
 * to the screen named in its launch intent, or to MainActivity. Every onStart runs
 * checkAppPermissions, which forwards at once when nothing is missing and otherwise requests the
 * missing permissions. It first shows an explanation dialog when any missing permission reports no
 * rationale to show. onRequestPermissionsResult forwards once all are granted or offers the app
 * settings screen, and cancelling either dialog finishes the activity.
 */
package com.quaravex.android.app.music.activities;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.constants.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionActivity extends AbstractActivity implements ActivityCompat.OnRequestPermissionsResultCallback  {
    /**
     * Request code matched in onRequestPermissionsResult; other codes go to the base class.
     */
    private static final int PERMISSION_REQUEST_CODE = 66;
    /**
     * Request code for the settings screen started by openAppSettings.
     */
    private static final int APP_SETTINGS_REQUEST_CODE = 123;
    /**
     * Launch intent kept from onCreate; startTargetActivity forwards its extras, action and data.
     */
    private Intent targetIntent;
    /**
     * Maps each permission to its message text. It is built once at class load from application
     * strings, so MmmsApplication.getInstance() must already be set when this class is first used.
     * The SMS permissions are included only if SMS_LOGIN_ENABLED is set. HashMap order is
     * unspecified, so message order in the dialog is not fixed.
     */
    private static final Map<String, String> permissionMessages = new HashMap<String, String>() {{
        put(Manifest.permission.WRITE_EXTERNAL_STORAGE, MmmsApplication.getInstance().getString(R.string.permission_WRITE_EXTERNAL_STORAGE));
        put(Manifest.permission.READ_PHONE_STATE, MmmsApplication.getInstance().getString(R.string.permission_READ_PHONE_STATE));
        if (Constants.PermissionParemeters.SMS_LOGIN_ENABLED) {
            put(Manifest.permission.RECEIVE_SMS, MmmsApplication.getInstance().getString(R.string.permission_RECEIVE_SMS));
            put(Manifest.permission.READ_SMS, MmmsApplication.getInstance().getString(R.string.permission_READ_SMS));
        }
    }};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        targetIntent = getIntent();
        setContentView(R.layout.activity_permission);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Running in onStart instead of onCreate makes the check repeat when the user returns from
        // the settings screen.
        checkAppPermissions(this);
    }

    /**
     * Static check usable before this screen starts. The |= makes it visit every entry and return
     * true as soon as any one listed permission is missing.
     */
    public static boolean permissionCheckNeeded() {
        boolean permissionCheckNeeded = false;
        for (Map.Entry<String, String> permission : permissionMessages.entrySet()) {
            permissionCheckNeeded |= (ContextCompat.checkSelfPermission(MmmsApplication.getInstance(), permission.getKey()) != PackageManager.PERMISSION_GRANTED);
        }
        return permissionCheckNeeded;
    }

    /**
     * ungranted collects every missing permission, while permissionMessageList holds messages only
     * for missing ones without a rationale. Example: storage missing with no rationale and phone
     * state missing with a rationale give ungranted [storage, phone] and one message. The dialog
     * then reads permission_need_grant plus the storage text, and OK requests both permissions.
     */
    protected void checkAppPermissions(final Activity activity) {
        final List<String> ungranted = new ArrayList<>();
        final List<String> permissionMessageList = new ArrayList<>();

        for (Map.Entry<String, String> permission : permissionMessages.entrySet()) {
            if (!collectUngrantedPermission(activity, ungranted, permission.getKey())) {
                permissionMessageList.add(permission.getValue());
            }
        }

        if (ungranted.size() > 0) {
            if (permissionMessageList.size() > 0) {
                // The first message follows the lead text directly; the rest are joined with ", ".
                String message = MmmsApplication.getInstance().getString(R.string.permission_need_grant) + permissionMessageList.get(0);
                for (int i = 1; i < permissionMessageList.size(); i++) {
                    message += ", " + permissionMessageList.get(i);
                }
                showPermissionDialog(
                        activity,
                        message,
                        MmmsApplication.getInstance().getString(R.string.permission_ok),
                        MmmsApplication.getInstance().getString(R.string.permission_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                ActivityCompat.requestPermissions(activity, ungranted.toArray(new String[ungranted.size()]), PERMISSION_REQUEST_CODE);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int whichButton) {
                                // user does not allow the permissions required, exit app
                                finish();
                            }
                        }
                );
            } else {
                // When every missing permission has a rationale to show, the request goes out
                // without the explanation dialog.
                ActivityCompat.requestPermissions(activity, ungranted.toArray(new String[ungranted.size()]), PERMISSION_REQUEST_CODE);
            }
        } else {
            startTargetActivity();
        }
    }

    private void showPermissionDialog(final Activity activity, final String message, String okButtonText, String cancelButtonText, DialogInterface.OnClickListener positiveClickListener, DialogInterface.OnClickListener negativeButtonListener) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(okButtonText, positiveClickListener)
                .setNegativeButton(cancelButtonText, negativeButtonListener)
                .create().show();
    }

    /**
     * Adds a missing permission to ungranted. Returns false only for a missing permission with no
     * rationale to show; granted permissions and missing ones with a rationale return true.
     */
    private boolean collectUngrantedPermission(Activity activity, List<String> ungranted, String permission) {
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            ungranted.add(permission);
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE: {
                // perms starts with every listed permission marked granted, then takes the
                // reported result for each requested one. allGranted stays true only if every
                // value is PERMISSION_GRANTED. Example: a result of storage denied makes it false,
                // even though phone state sits in perms as granted.
                final Map<String, Integer> perms = new HashMap<String, Integer>();
                // permissions not part of this request are treated as granted
                for (final Map.Entry<String, String> permission : permissionMessages.entrySet()) {
                    perms.put(permission.getKey(), PackageManager.PERMISSION_GRANTED);
                }
                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }
                boolean allGranted = true;
                for (final Map.Entry<String, Integer> permission : perms.entrySet()) {
                    allGranted &= perms.get(permission.getKey()) == PackageManager.PERMISSION_GRANTED;
                }
                if (allGranted) {
                    // Permission Granted
                    startTargetActivity();
                } else {
                    // Permission Denied -> go to setting
                    showPermissionDialog(
                            this,
                            MmmsApplication.getInstance().getString(R.string.permission_missing_some),
                            MmmsApplication.getInstance().getString(R.string.permission_open_appinfo),
                            MmmsApplication.getInstance().getString(R.string.permission_cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int whichButton) {
                                    PermissionActivity.this.openAppSettings();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int whichButton) {
                                    // user does not allow the permissions required, exit app
                                    finish();
                                }
                            }
                    );

                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Loads the target class by name from targetActivityName and falls back to MainActivity when
     * the extra is absent or the class cannot be found. All extras, including targetActivityName,
     * are copied, along with the action and data. setFlags replaces any flags with
     * FLAG_ACTIVITY_NEW_TASK, and finish removes this screen.
     */
    private void startTargetActivity() {
        Intent intent;
        if (targetIntent.hasExtra("targetActivityName")) {
            try {
                final String className = targetIntent.getStringExtra("targetActivityName");
                intent = new Intent(this, Class.forName(className));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                intent = MainActivity.createIntent(this, false);
            }
        } else {
            intent = MainActivity.createIntent(this, false);
        }
        if (targetIntent.getExtras() != null && !targetIntent.getExtras().isEmpty()) {
            intent.putExtras(targetIntent);
        }
        if (targetIntent.getAction() != null) {
            intent.setAction(targetIntent.getAction());
        }
        if (targetIntent.getData() != null) {
            intent.setData(targetIntent.getData());
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private void openAppSettings() {
        // Opens this package's system app details page. NO_HISTORY and EXCLUDE_FROM_RECENTS keep
        // that page out of the back stack and the recents list, and onStart checks the permissions
        // again when the user returns.
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivityForResult(intent, APP_SETTINGS_REQUEST_CODE);
    }
}
