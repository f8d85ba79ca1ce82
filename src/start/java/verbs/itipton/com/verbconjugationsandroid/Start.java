/*
 * Runs the app once, driven by system properties, and prints what it sees. It commits the
 * requested settings to the app's preferences, and on request prints the upgrade state before and
 * after appInitialised along with the upgrade page's text. Then, if a uri is given, it prints the
 * uri's type and inserts, deletes or only queries it through the ContentResolver. Each insert or
 * delete is followed by a query using the same projection, selection, args and sort properties, so
 * the printed rows show the change.
 */
package verbs.itipton.com.verbconjugationsandroid;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import verbs.itipton.com.verbconjugationsandroid.utils.AppUtils;
import verbs.itipton.com.verbconjugationsandroid.utils.UpgradeUtils;

/**
 * The start: the app under Robolectric, its provider created by Android from the manifest and
 * reached through the ContentResolver. The calls come from system properties (see README):
 * locale, settings (key=value,...), upgrade, uri, projection, selection, args, sort, insert
 * (key=value,...) and delete (a selection).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void run() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    String locale = System.getProperty("locale");
    if (locale != null) {
      // Set before any preference or provider call, so code that reads the default locale during
      // this run sees the requested language.
      Locale.setDefault(Locale.forLanguageTag(locale));
    }
    // Written as the settings screen would: check boxes as booleans, lists as strings.
    SharedPreferences.Editor editor = context.getSharedPreferences(
      AppUtils.getPreferencesKey(context), Context.MODE_PRIVATE).edit();
    for (String setting : list("settings")) {
      // The limit of 2 keeps later "=" signs in the value, so "a=b=c" gives key "a" and value
      // "b=c"; an item with no "=" leaves pair[1] missing and throws.
      String[] pair = setting.split("=", 2);
      // Only the exact lowercase words become booleans; "True" or "1" is stored as a string.
      if ("true".equals(pair[1]) || "false".equals(pair[1])) {
        editor.putBoolean(pair[0], Boolean.parseBoolean(pair[1]));
      } else {
        editor.putString(pair[0], pair[1]);
      }
    }
    // commit writes synchronously, so the provider's later reads already see these values.
    editor.commit();

    if (System.getProperty("upgrade") != null) {
      // Printing before and after appInitialised shows the flag flip; on fresh preferences it goes
      // from true to false.
      System.out.println("hasAppBeenUpgraded: " + UpgradeUtils.hasAppBeenUpgraded(context));
      UpgradeUtils.appInitialised(context);
      System.out.println("appInitialised");
      System.out.println("hasAppBeenUpgraded: " + UpgradeUtils.hasAppBeenUpgraded(context));
      String page = UpgradeUtils.getAppUpgradeFileForCurrentVersion(context);
      System.out.println("page: " + page);
      if (page != null) {
        try (InputStream in = context.getAssets().open(page)) {
          System.out.print(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
      }
    }

    // Without a uri the run stops after the settings and upgrade output.
    if (System.getProperty("uri") == null) {
      return;
    }
    Uri uri = Uri.parse(System.getProperty("uri"));
    ContentResolver resolver = context.getContentResolver();
    System.out.println("getType: " + resolver.getType(uri));
    String insert = System.getProperty("insert");
    String delete = System.getProperty("delete");
    try {
      if (insert != null) {
        ContentValues values = new ContentValues();
        for (String value : list("insert")) {
          String[] pair = value.split("=", 2);
          values.put(pair[0], pair[1]);
        }
        // The printed uri is the one the provider returns for the new row.
        System.out.println("insert: " + resolver.insert(uri, values));
        printQuery(resolver, uri);
      }
      if (delete != null) {
        // The property is passed as the whole selection with no arguments, so any values must be
        // written inline.
        System.out.println("delete: " + resolver.delete(uri, delete, null) + " rows");
        printQuery(resolver, uri);
      }
    } catch (IllegalArgumentException e) {
      System.out.println("refused: " + e.getMessage());
    }
    if (insert == null && delete == null) {
      printQuery(resolver, uri);
    }
  }

  /**
   * Runs after the test even if run returns early or fails, printing each entry logged under the
   * crash-reporting tag.
   */
  @After
  public void printReports() {
    // What the code reported to the crash service, whose stand-in writes it to Android's log.
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseCrashlytics")) {
      System.out.println("FirebaseCrashlytics: " + item.msg + (item.throwable == null ? "" : " " + item.throwable));
    }
  }

  private static void printQuery(ContentResolver resolver, Uri uri) {
    // An absent property gives null, meaning all columns; a property set to an empty string gives
    // an empty array instead.
    String[] projection = System.getProperty("projection") == null ? null : list("projection");
    String[] args = System.getProperty("args") == null ? null : list("args");
    Cursor cursor = resolver.query(uri, projection, System.getProperty("selection"), args,
      System.getProperty("sort"));
    if (cursor == null) {
      System.out.println("query: null cursor");
      return;
    }
    System.out.println("query: " + cursor.getCount() + " rows");
    while (cursor.moveToNext()) {
      StringBuilder row = new StringBuilder();
      for (int i = 0; i < cursor.getColumnCount(); i++) {
        // Each row prints as "  portuguese=falar, english=to speak", with columns in cursor order.
        row.append(i == 0 ? "  " : ", ").append(cursor.getColumnName(i)).append('=').append(cursor.getString(i));
      }
      System.out.println(row);
    }
    cursor.close();
  }

  private static String[] list(String property) {
    String value = System.getProperty(property, "");
    // An absent or empty property gives a zero-length array, so the settings and insert loops do
    // nothing; items cannot contain commas.
    return value.isEmpty() ? new String[0] : value.split(",");
  }
}
