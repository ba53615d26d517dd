/*
 * Stores the Application instance in a static field on creation, so static helpers can reach the
 * default SharedPreferences without a Context being passed. Also wraps the launch intents for the
 * system installer, the uninstaller and the security settings. A second static field owns at most
 * one progress dialog at a time: showProgressDialog replaces it and dismissProgressDialog clears
 * it. The preference helpers depend on onCreate having already run.
 */
package com.melvotia.managemyapps.comman;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.melvotia.managemyapps.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's Application class. It keeps the context for the static helpers: preferences, the
 * system installer and uninstaller, and the app's dialogs.
 */
public class Global extends Application {

    private static Context context;
    private static SweetAlertDialog progressDialog;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void storePreference(String key, int value) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following getPreference already sees the new value.
        getPreferences().edit().putInt(key, value).apply();
    }

    public static void storePreference(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public static int getPreference(String key, int defaultValue) {
        return getPreferences().getInt(key, defaultValue);
    }

    public static boolean getPreference(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    public static void storePreferenceArray(String key, ArrayList<String> values) {
        // Copying into a HashSet drops duplicate strings and the list's order, so
        // getPreferenceArray may return the entries in any order.
        getPreferences().edit().putStringSet(key, new HashSet<>(values)).apply();
    }

    public static ArrayList<String> getPreferenceArray(String key, Set<String> defaultValues) {
        // When the key is absent, getStringSet returns the given default, which is then copied
        // into a new list.
        return new ArrayList<>(getPreferences().getStringSet(key, defaultValues));
    }

    /**
     * Hands the APK file to the system installer.
     */
    public static void install(String apkPath, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The APK archive MIME type routes the intent to the package installer; the path is turned
        // into a file: URI as is.
        intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * Hands the package to the system uninstaller.
     */
    public static void uninstallApp(Context context, String packageName) {
        context.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)));
    }

    /**
     * When installing from unknown sources is off, says so and offers the security settings.
     */
    public static void checkUnknownSources(final Activity activity) {
        // A missing setting reads as 0, so it also counts as off.
        if (Settings.Secure.getInt(activity.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 0) {
            new SweetAlertDialog(activity, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(activity.getString(R.string.txt_sweet_unknown_sources))
                    .setContentText(activity.getString(R.string.txt_sweet_unknown_sources_message))
                    .setConfirmText(activity.getString(R.string.txt_sweet_settings))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                            activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                        }
                    })
                    .show();
        }
    }

    public static void showProgressDialog(Context context, String message) {
        // Dismissing first keeps a single progress dialog; otherwise the earlier one would stay on
        // screen with nothing left referring to it.
        dismissProgressDialog();
        progressDialog = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE).setTitleText(message);
        // Not cancelable, so only dismissProgressDialog closes it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public static void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared even when the dialog had stopped showing, so a later call never acts on a stale
        // dialog.
        progressDialog = null;
    }

    public static void showSweetError(Context context, String title, String message) {
        new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
                .setTitleText(title)
                .setContentText(message)
                .show();
    }

    /**
     * Counts the user's actions toward an interstitial ad.
     */
    public static void setInterstitalAppCount() {
        // Reads, adds one and writes back: starting from an absent key, the first call stores 1.
        storePreference("pref_interstitial_app_count", getPreference("pref_interstitial_app_count", 0) + 1);
    }
}
