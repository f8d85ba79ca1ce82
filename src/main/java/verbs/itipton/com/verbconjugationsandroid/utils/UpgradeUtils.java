/*
 * Tracks whether the app's build number differs from the one stored in shared preferences, and
 * finds a language-specific HTML upgrade page among the bundled assets. Calling appInitialised
 * stores CURRENT_APP_VERSION, so later hasAppBeenUpgraded calls return false until that constant
 * changes.
 */
package verbs.itipton.com.verbconjugationsandroid.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class UpgradeUtils {
    /**
     * Shared by the stored marker and the asset file name, so raising it flags an upgrade and
     * selects a new page.
     */
    private static final int CURRENT_APP_VERSION = 106;

    public static void appInitialised(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                AppUtils.getPreferencesKey(context), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("LAST_INSTALL_VERSION", CURRENT_APP_VERSION);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    public static boolean hasAppBeenUpgraded(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                AppUtils.getPreferencesKey(context), Context.MODE_PRIVATE);

        // The -1 default means a fresh install with nothing stored also counts as upgraded.
        return preferences.getInt("LAST_INSTALL_VERSION", -1) != CURRENT_APP_VERSION;
    }

    public static String getAppUpgradeFileForCurrentVersion(Context context) {
        // Falls back to English when the device language has no dedicated upgrade page
        String languageCode = "en";
        if (Locale.getDefault().getLanguage().toLowerCase(Locale.getDefault()).startsWith("es")) {
            languageCode = "es";
        } else if (Locale.getDefault().getLanguage().toLowerCase(Locale.getDefault()).startsWith("it")) {
            languageCode = "it";
        } else if (Locale.getDefault().getLanguage().toLowerCase(Locale.getDefault()).startsWith("pt")) {
            languageCode = "pt";
        } else if (Locale.getDefault().getLanguage().toLowerCase(Locale.getDefault()).startsWith("fr")) {
            languageCode = "fr";
        } else if (Locale.getDefault().getLanguage().toLowerCase(Locale.getDefault()).startsWith("nl")) {
            languageCode = "nl";
        } else if (Locale.getDefault().getLanguage().toLowerCase(Locale.getDefault()).startsWith("tr")) {
            languageCode="tr";
        }else if (Locale.getDefault().getLanguage().toLowerCase(Locale.getDefault()).startsWith("de")) {
            languageCode="de";
        }
        // For example, version 106 on a Spanish device gives index_106_es.html.
        final String fileName = String.format(Locale.US, "index_%d_%s.html", CURRENT_APP_VERSION, languageCode);
        String result = null;
        try {
            // Lists only top-level asset entries, so the page must sit at the assets root.
            final List<String> assetFiles = Arrays.asList(context.getResources().getAssets().list(""));
            if (assetFiles.contains(fileName)) {
                result = fileName;
            }
        } catch (IOException e) {
            Log.e("VERBS", "Unable to read assets file", e);
        }
        // Stays null when listing fails or the chosen language's file is absent; English is not
        // retried.
        return result;
    }

}
