/*
 * Small helpers for activities: a once-per-activity-class flag kept in the first_open preferences,
 * a one-button tip dialog, a root check run through su, reads from default shared preferences, and
 * a view intent for links.
 */
package com.belnevia.opdoubleopen.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.belnevia.opdoubleopen.R;

public class BelneviaUtils {

    /** True only the first time it is asked for that activity. */
    public static boolean isActivityFirstOpen(Activity activity) {
        SharedPreferences sp = activity.getSharedPreferences("first_open", Context.MODE_PRIVATE);
        // The fully qualified class name is the key, so each activity class has its own flag and
        // subclasses count separately.
        String key = activity.getClass().getName();
        boolean first = sp.getBoolean(key, true);
        if (first) {
            // apply() updates the in-memory preferences at once, so a second call in the same
            // process already reads false even before the disk write ends.
            sp.edit().putBoolean(key, false).apply();
        }
        return first;
    }

    public static void showDialog(Activity activity, String content) {
        new MaterialDialog.Builder(activity)
                .title(R.string.tip)
                .content(content)
                .positiveText(R.string.yes)
                .show();
    }

    /** Asks su itself, so this holds wherever su grants root. */
    public static boolean isRoot() {
        // Exit code 0 means su started and ran id; if su cannot start, the exec throws and result
        // keeps its -1.
        return ShellUtils.execCommand("id", true, false).result == 0;
    }

    public static String getSharedPreferencesString(Context context, String key, String defValue) {
        // Reads the same file that the preference screens write to; if the key is unset, defValue
        // is returned as it is, even when it is null.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
    }

    public static void openLink(Activity activity, String url) {
        // If no activity can handle the uri, startActivity throws ActivityNotFoundException.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
