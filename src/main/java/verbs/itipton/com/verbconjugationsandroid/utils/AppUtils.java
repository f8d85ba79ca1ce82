package verbs.itipton.com.verbconjugationsandroid.utils;

import android.content.Context;

public class AppUtils {
    /**
     * The Portuguese app is the one whose package is com.example.portugueseverbs.
     */
    public static boolean isPortuguese(Context context) {
        return "com.example.portugueseverbs".equals(context.getPackageName());
    }

    /**
     * The preferences file that holds the app's settings, the one VerbContentProvider reads.
     */
    public static String getPreferencesKey(Context context) {
        return "com.example.pv";
    }
}
