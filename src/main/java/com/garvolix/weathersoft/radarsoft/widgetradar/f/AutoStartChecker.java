/*
 * Decides from Build.MANUFACTURER whether the phone's maker has a known auto-start settings
 * screen, and uses a dialog to send the user there once. autoStartIntent is the single lookup, and
 * the three checks build on it. The dialog's positive button stores "AUTO_START_CONFIRMED" in
 * SharedPreference, after which shouldShowEnableAutoStart returns false.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.f;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garvolix.weathersoft.radarsoft.widgetradar.R;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.util.Locale;

/**
 * Phones whose makers stop apps from starting in the background until the user allows it in the
 * maker's auto-start manager.
 */
public class AutoStartChecker {

    /**
     * Each row holds a lower-case maker name, the package and the activity class of its screen.
     * Rows are matched by exact equality and the first match wins; two rows point at the same
     * screen.
     */
    private static final String[][] AUTO_START_SCREENS = {
            {"xiaomi", "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"oppo", "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"vivo", "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
            {"huawei", "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"},
            {"honor", "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"},
            {"letv", "com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"}};

    private static Intent autoStartIntent() {
        // Lower-casing with Locale.US lets a capitalised maker name match its row under any device
        // locale. A null value becomes "" and matches no row.
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.US);
        for (String[] screen : AUTO_START_SCREENS) {
            if (maker.equals(screen[0])) {
                return new Intent().setComponent(new ComponentName(screen[1], screen[2]))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        return null;
    }

    /**
     * True on a phone of such a maker.
     */
    public static boolean needsAutoStartCheck(Context context) {
        // The context is not consulted; the answer depends only on the maker.
        return autoStartIntent() != null;
    }

    /**
     * The warning shows until the user has gone through the auto-start dialog once.
     */
    public static boolean shouldShowEnableAutoStart(Context context) {
        return needsAutoStartCheck(context) && !SharedPreference.getBoolean(context, "AUTO_START_CONFIRMED", false);
    }

    /**
     * True when the maker's auto-start screen is installed, so it can be opened directly.
     */
    public static boolean isAutoStartSupported(Context context) {
        Intent intent = autoStartIntent();
        // queryIntentActivities returns an empty list when no installed activity matches the
        // component, so a listed maker without the screen gives false.
        return intent != null && !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static void showEnableAutoStartDialog(Context context, MaterialDialog.SingleButtonCallback callback) {
        new MaterialDialog.Builder(context)
                .title(R.string.lbl_auto_start_title)
                .content(R.string.lbl_auto_start_message)
                .positiveText(R.string.button_settings)
                .onPositive((dialog, which) -> {
                    // The flag is saved before the screen is opened, so the warning stays hidden
                    // even when opening fails.
                    SharedPreference.setBoolean(context, "AUTO_START_CONFIRMED", true);
                    try {
                        if (isAutoStartSupported(context)) {
                            // The support check avoids starting a component that is absent; any
                            // other failure is caught and logged.
                            context.startActivity(autoStartIntent());
                        }
                    } catch (Exception e) {
                        DebugLog.loge(e);
                    }
                    // The caller's callback runs in every case, after the attempt.
                    callback.onClick(dialog, which);
                })
                .build().show();
    }
}
