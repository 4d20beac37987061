package com.garvolix.weathersoft.radarsoft.widgetradar.f;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garvolix.weathersoft.radarsoft.widgetradar.R;
import com.garvolix.weathersoft.radarsoft.widgetradar.e.IpLocator;
import com.utility.SharedPreference;

import java.util.ArrayList;
import java.util.List;

public class AppIntents {

    /**
     * Empty until a fetch stores a value. Once it is non-empty it overrides the default in
     * openPrivacyPolicy and skips the fetch in openPrivacyPolicyFetched.
     */
    public static String privacyPolicyUrl = "";

    public static void saveMoreAppsInfo(Context context, String value) {
        // Stored under the "MORE_APPS_INFO" preference key.
        SharedPreference.setString(context, "MORE_APPS_INFO", value);
    }

    public static void openPlayStore(Context context) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-Activity context such as the
        // application or a service.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            i.setData(Uri
                    .parse("market://details?id=com.garvolix.weathersoft.radarsoft.widgetradar"));
            context.startActivity(i);
        } catch (android.content.ActivityNotFoundException anfe) {
            try {
                i.setData(Uri
                        .parse("https://play.google.com/store/apps/details?id=com.garvolix.weathersoft.radarsoft.widgetradar"));
                context.startActivity(i);
            } catch (Exception e) {

            }
        }
    }

    public static void openPrivacyPolicy(Context context) {
        String url = "https://privacy.example/policy";
        // A fetched URL takes precedence over the built-in default.
        if (!privacyPolicyUrl.isEmpty()) {
            url = privacyPolicyUrl;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            i.setData(Uri
                    .parse(url));
            context.startActivity(i);
        } catch (android.content.ActivityNotFoundException anfe) {
            try {
                i.setData(Uri
                        .parse("" + url));
                context.startActivity(i);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Same market-then-web fallback as openPlayStore, pointed at another package.
     */
    public static void openSisterAppStore(Context context) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            i.setData(Uri
                    .parse("market://details?id=com.weather.today.forecast.local"));
            context.startActivity(i);
        } catch (android.content.ActivityNotFoundException anfe) {
            try {
                i.setData(Uri
                        .parse("https://play.google.com/store/apps/details?id=com.weather.today.forecast.local"));
                context.startActivity(i);
            } catch (Exception e) {

            }
        }
    }

    /**
     * No FLAG_ACTIVITY_NEW_TASK is set on the chooser, so this expects an Activity context. The
     * subject is the report label followed by the app name.
     */
    public static void sendProblemReport(Context context) {
        //Prepare the e-mail intent
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/email");
        // Set default email address for Email application
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.lbl_report_problem) + " " + context.getString(R.string.app_name));

        //Present chooser
        context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.lbl_report_problem)));

    }

    public static void shareApp(Context context) {
        if (context == null)
            return;

        // Each name is matched as a substring against installed share targets. Names without a
        // match add nothing.
        final List<Intent> targetShareIntents = new ArrayList<>();
        String[] apps = new String[]{
                "facebook", "twitter", "plus", "line", "zalo", "gmail"
        };
        for (String name : apps) {
            Intent intent = createShareIntent(context, name);
            if (intent != null)
                targetShareIntents.add(intent);
        }
        // If no target app is installed, the method returns without starting anything.
        if (!targetShareIntents.isEmpty()) {
            try {
                // The first intent becomes the chooser's main target and the rest go in
                // EXTRA_INITIAL_INTENTS. Removing it first keeps it from being listed twice. With
                // three matches, for example, one is the main target and two are initial intents.
                Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), "Share app");
                chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[targetShareIntents.size()]));
                context.startActivity(chooserIntent);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns an ACTION_SEND intent pinned to the first activity whose package or class name,
     * lowercased, contains appName. It returns null if there are no send targets or none match.
     * "plus", for example, matches any package name containing "plus".
     */
    private static Intent createShareIntent(Context context, String appName) {
        boolean found = false;
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        if (appName.equals("gmail")) {
            share.setType("*/*");
        } else {
            share.setType("text/plain");
        }

        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resInfo = packageManager.queryIntentActivities(share, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                if (info.activityInfo.packageName.toLowerCase().contains(appName)
                        || info.activityInfo.name.toLowerCase().contains(appName)) {
                    share.putExtra(Intent.EXTRA_SUBJECT, "Android Weather app");
                    share.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=com.garvolix.weathersoft.radarsoft.widgetradar");
                    share.setPackage(info.activityInfo.packageName);
                    found = true;
                    break;
                }
            }
            if (!found) {
                return null;
            }
            return share;
        }
        return null;
    }

    /**
     * Uses the stored URL at once if it has one. Otherwise it shows a progress dialog and runs
     * IpLocator, whose callback stores the URL and opens it. Each call made before a URL is stored
     * starts a new fetch.
     */
    public static void openPrivacyPolicyFetched(Context context) {
        if (!TextUtils.isEmpty(privacyPolicyUrl)) {
            openPrivacyPolicy(context);
            return;
        }
        AppUtils.showProgress(context, context.getString(R.string.lbl_please_wait));
        new IpLocator(context, url -> onPrivacyUrlFetched(context, url)).execute();
    }

    /**
     * The URL is stored before the page is opened, so later calls skip the fetch. The progress
     * dialog is hidden only after the launch attempt.
     */
    private static void onPrivacyUrlFetched(Context context, String url) {
        privacyPolicyUrl = url;
        openPrivacyPolicy(context);
        AppUtils.hideProgress();
    }
}
