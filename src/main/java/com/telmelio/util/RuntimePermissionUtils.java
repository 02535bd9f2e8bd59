/*
 * Wraps Android runtime permissions. One helper checks that every listed permission is granted,
 * and another asks whether the system wants a rationale shown for any of them. A third shows a
 * rationale dialog whose OK button requests one permission again. The dialog reads the permission
 * from its fragment arguments, so a copy that the fragment manager recreates still has the value.
 * Requests made from the dialog carry REQUEST_CODE, which the host activity's permission result
 * handling must match.
 */
package com.telmelio.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Runtime permission helpers for API 23 and later; callers check the API level first.
 */
public class RuntimePermissionUtils {

    public static final int REQUEST_CODE = 1234;

    private static final String ARG_PERMISSION = "permission";

    /**
     * Returns false at the first permission that is not granted. An empty argument list returns
     * true.
     */
    public static boolean hasSelfPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true as soon as any permission needs a rationale. An empty argument list returns
     * false.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String... permissions) {
        for (String permission : permissions) {
            if (activity.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows why the permission is needed; OK asks for it again.
     */
    public static void showAlertDialog(FragmentManager fragmentManager, String permission) {
        RationaleDialogFragment dialog = new RationaleDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PERMISSION, permission);
        dialog.setArguments(args);
        dialog.show(fragmentManager, "rationale_dialog");
    }

    /**
     * Kept as a public static class with a public no-argument constructor, because the framework
     * recreates dialog fragments through that constructor.
     */
    public static class RationaleDialogFragment extends DialogFragment {

        public RationaleDialogFragment() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Read from the arguments set in showAlertDialog, not from a field, so the value
            // survives recreation.
            final String permission = getArguments().getString(ARG_PERMISSION);

            return new AlertDialog.Builder(getActivity())
                    .setTitle("許可が必要です")
                    .setMessage("トークを画像として保存するにはストレージへの書き込みの許可が必要です")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The answer arrives in the activity's onRequestPermissionsResult with
                            // REQUEST_CODE.
                            getActivity().requestPermissions(new String[]{permission}, REQUEST_CODE);
                        }
                    })
                    .setNegativeButton("キャンセル", null)
                    .create();
        }
    }
}
