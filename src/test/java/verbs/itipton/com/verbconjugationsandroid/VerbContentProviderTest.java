/*
 * Tests the verb content provider through the ContentResolver against the bundled verb data. It
 * covers listing with a favourite flag, a single verb's conjugation, search suggestions and plain
 * search, section indexes, favourites and history inserts and deletes, MIME types and refused
 * URIs. Settings are changed by committing to the preferences file the provider reads, so each
 * later query sees the new value. Cursors are flattened into "a|b" strings so a whole result is
 * checked with a single equality assertion.
 */
package verbs.itipton.com.verbconjugationsandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import verbs.itipton.com.verbconjugationsandroid.utils.AppUtils;

/**
 * The provider as Android creates it from the manifest, reached through the ContentResolver.
 */
@RunWith(RobolectricTestRunner.class)
public class VerbContentProviderTest {

  /**
   * The base URI; every other URI in these tests appends path segments to it.
   */
  private static final Uri VERBS = Uri.parse("content://com.example.portugueseverbs.VerbContentProvider/verbs");
  private final Context context = RuntimeEnvironment.getApplication();
  private final ContentResolver resolver = context.getContentResolver();
  /**
   * Same file name as the provider's, so edits committed here change how the provider answers.
   */
  private final SharedPreferences prefs = context.getSharedPreferences(AppUtils.getPreferencesKey(context), Context.MODE_PRIVATE);

  /** Each row's values of the given columns, joined by "|". */
  private static List<String> rows(Cursor cursor, String... columns) {
    // getColumnIndexOrThrow makes a missing column fail the test, and a SQL NULL appends as the
    // text "null"; the cursor is closed afterwards, so each one can be read only once.
    List<String> rows = new ArrayList<>();
    while (cursor.moveToNext()) {
      StringBuilder row = new StringBuilder();
      for (String column : columns) {
        row.append(row.length() == 0 ? "" : "|").append(cursor.getString(cursor.getColumnIndexOrThrow(column)));
      }
      rows.add(row.toString());
    }
    cursor.close();
    return rows;
  }

  /**
   * The text is appended unchanged, so surrounding spaces such as " fa " reach the provider as
   * given.
   */
  private List<String> suggestions(String text) {
    return rows(resolver.query(Uri.withAppendedPath(VERBS, "search_suggest_query/" + text), null, null, null, null),
      SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2);
  }

  @Test
  public void listsVerbsWithFavouriteFlag() {
    // The first favourite gets id 1, so comer, verb 2, shows 1 and the rest show null. Sorting by
    // simplified_portuguese descending places pôr between ser and partir, as "por" would sort.
    resolver.insert(Uri.withAppendedPath(VERBS, "favourites"), values(2));
    Cursor cursor = resolver.query(VERBS, new String[]{"verb._id", "portuguese", "english"},
      "portuguese like ?", new String[]{"%r"}, "simplified_portuguese DESC");
    // favourite_available is the favourite's id, or NULL for a verb that is no favourite.
    assertEquals(List.of("ser|null", "pôr|null", "partir|null", "falar|null", "comer|1", "abrir|null"),
      rows(cursor, "portuguese", "favourite_available"));
  }

  @Test
  public void conjugatesOneVerbLeavingOutOldPronounOnlyWhenAsked() {
    // Each query gets its own copy of the array, so the second query cannot be affected by
    // anything done to the array passed in the first.
    String[] projection = {"_id", "pronoun", "verb"};
    List<String> all = rows(resolver.query(Uri.withAppendedPath(VERBS, "5"), projection.clone(), null, null, null),
      "pronoun", "verb");
    assertEquals(List.of("eu|ponho", "tu|pões", "ele/ela|põe", "nós|pomos", "vós|pondes", "eles/elas|põem"), all);

    // With old pronouns excluded, the six rows drop to five: only "vós|pondes" goes.
    prefs.edit().putBoolean("exclude_old_pronouns", true).commit();
    List<String> modern = rows(resolver.query(Uri.withAppendedPath(VERBS, "5"), projection.clone(), null, null, null),
      "pronoun", "verb");
    assertEquals(List.of("eu|ponho", "tu|pões", "ele/ela|põe", "nós|pomos", "eles/elas|põem"), modern);
  }

  @Test
  public void suggestsVerbsWithFavouriteIconAndLookupData() {
    resolver.insert(Uri.withAppendedPath(VERBS, "favourites"), values(3));
    // Even with spaces around "fa", exactly one row comes back, for falar.
    Cursor cursor = resolver.query(Uri.withAppendedPath(VERBS, "search_suggest_query/ fa "), null, null, null, null);
    assertTrue(cursor.moveToFirst());
    assertEquals(1, cursor.getCount());
    // ICON_1 is always blank here; ICON_2 shows the favourite heart because verb 3 was just added,
    // and the intent data carries the name, translation, id and favourite=1.
    assertEquals(R.mipmap.blank, cursor.getInt(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1)));
    assertEquals(R.mipmap.ic_favorite_white_24dp, cursor.getInt(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_2)));
    assertEquals("data://lookup?language=falar&localised=to speak&id=3&favourite=1",
      cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));

    // A null selection removes every favourite, so the same suggestion's ICON_2 falls back to
    // blank.
    resolver.delete(Uri.withAppendedPath(VERBS, "favourites"), null, null);
    cursor = resolver.query(Uri.withAppendedPath(VERBS, "search_suggest_query/fa"), null, null, null, null);
    assertTrue(cursor.moveToFirst());
    assertEquals(R.mipmap.blank, cursor.getInt(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_2)));
  }

  @Test
  public void suggestionsCloseTheDatabaseCursor() {
    // The provider's database is reopened with a factory that records each cursor it gives.
    List<Cursor> opened = new ArrayList<>();
    // Every cursor this helper's database creates is recorded, so the test can check what happened
    // to it.
    PortugueseVerbData data = new PortugueseVerbData(context);
    data.setOpenParams(new SQLiteDatabase.OpenParams.Builder().setCursorFactory((db, driver, table, query) -> {
      Cursor cursor = new SQLiteCursor(driver, table, query);
      opened.add(cursor);
      return cursor;
    }).build());
    // Replaces the provider's database field by reflection, so its next query goes through the
    // recording factory.
    ReflectionHelpers.setField(resolver.acquireContentProviderClient(VERBS).getLocalContentProvider(), "database", data);
    assertEquals(List.of("falar|to speak"), suggestions("fal"));
    // One database cursor was opened and it is closed, yet the suggestion rows were still
    // readable, so the returned cursor is not the database cursor.
    assertEquals(1, opened.size());
    assertTrue(opened.get(0).isClosed());
  }

  @Test
  public void searchesVerbsAsPlainCursor() {
    // "ar" matches falar and partir but not abrir or comer.
    Cursor cursor = resolver.query(Uri.withAppendedPath(VERBS, "search_verbs/ar"), null, null, null, null);
    assertEquals(List.of("falar|to speak", "partir|to leave"), rows(cursor, "portuguese", "english"));
  }

  @Test
  public void translationComesFromSettingElseDeviceLocale() {
    // With no translation setting, the German locale makes "sprechen" the searchable translation.
    Locale.setDefault(Locale.GERMAN);
    assertEquals(List.of("falar|sprechen"), suggestions("sprech"));
    // The setting overrides the locale: French "parler" now matches and German "sprech" no longer
    // does.
    prefs.edit().putString("translation_language", "fr").commit();
    assertEquals(List.of("falar|parler"), suggestions("parler"));
    assertEquals(List.of(), suggestions("sprech"));
  }

  @Test
  public void conjugatedFormsMatchOnlyWhenIncluded() {
    // Conjugated forms such as "ponho" match only after include_conjugations is on, and matching
    // on translations still works alongside them.
    assertEquals(List.of(), suggestions("ponho"));
    prefs.edit().putBoolean("include_conjugations", true).commit();
    assertEquals(List.of("pôr|to put"), suggestions("ponho"));
    assertEquals(List.of("falar|to speak"), suggestions("speak"));
  }

  @Test
  public void translationsDoNotMatchWhenExcluded() {
    // With translations off, "speak" never matches, even after conjugations are turned on. Name
    // matching still works and ignores the accent ("por" finds pôr), and "falo" finds falar
    // through its conjugation.
    prefs.edit().putBoolean("include_translation", false).commit();
    assertEquals(List.of(), suggestions("speak"));
    assertEquals(List.of("pôr|to put"), suggestions("por"));
    prefs.edit().putBoolean("include_conjugations", true).commit();
    assertEquals(List.of(), suggestions("speak"));
    assertEquals(List.of("falar|to speak"), suggestions("falo"));
  }

  @Test
  public void listsSectionIndexes() {
    Cursor cursor = resolver.query(Uri.withAppendedPath(VERBS, "sections"), null, null, null, null);
    // Each letter maps to the position of its first verb in the sorted list; P covers partir and
    // pôr, so S starts at 5.
    assertEquals(List.of("A|0", "C|1", "F|2", "P|3", "S|5"), rows(cursor, "section", "position"));
  }

  @Test
  public void addsListsAndRemovesFavourites() {
    Uri favourites = Uri.withAppendedPath(VERBS, "favourites");
    // The returned uri is the favourites uri plus the new row id, and that same uri is the first
    // one notified of a change.
    Uri added = resolver.insert(favourites, values(5));
    assertEquals(favourites + "/1", added.toString());
    assertEquals(added, shadowOf(resolver).getNotifiedUris().get(0).uri);
    String[] projection = {"verb._id", "portuguese"};
    assertEquals(List.of("pôr|1"), rows(resolver.query(favourites, projection, null, null, null),
      "portuguese", "favourite_available"));
    // The selection names verb._id with its table, as the projection does for the joined query.
    assertEquals(List.of("pôr"), rows(resolver.query(favourites, projection, "verb._id = ?", new String[]{"5"}, null),
      "portuguese"));

    // The delete returns the number of removed rows: one favourite for verb 5.
    assertEquals(1, resolver.delete(favourites, "verbid = ?", new String[]{"5"}));
    assertEquals(List.of(), rows(resolver.query(favourites, projection, null, null, null), "portuguese"));
  }

  @Test
  public void addsListsAndClearsHistory() {
    Uri history = Uri.withAppendedPath(VERBS, "history");
    resolver.insert(history, values(6));
    resolver.insert(history, values(99));
    // The row for missing verb 99 still takes id 2, so the third insert returns id 3.
    assertEquals(history + "/3", resolver.insert(history, values(1)).toString());
    // The verb that does not exist drops out of the inner join.
    assertEquals(List.of("ser", "abrir"), rows(resolver.query(history, new String[]{"portuguese"}, null, null,
      "history._id"), "portuguese"));

    // A null selection clears all three rows, including the one whose verb does not exist.
    assertEquals(3, resolver.delete(history, null, null));
    assertEquals(List.of(), rows(resolver.query(history, new String[]{"portuguese"}, null, null, null), "portuguese"));
  }

  @Test
  public void typesAndUnknownUris() {
    // The bare collection is a dir type and a numeric id an item type; each path segment has its
    // own dir type.
    assertEquals("vnd.android.cursor.dir/com.example.portugueseverbs.verbs", resolver.getType(VERBS));
    assertEquals("vnd.android.cursor.item/com.example.portugueseverbs.verbs",
      resolver.getType(Uri.withAppendedPath(VERBS, "3")));
    assertEquals("vnd.android.cursor.dir/com.example.portugueseverbs.search",
      resolver.getType(Uri.withAppendedPath(VERBS, "search_suggest_query/fal")));
    assertEquals("vnd.android.cursor.dir/com.example.portugueseverbs.verbsearch",
      resolver.getType(Uri.withAppendedPath(VERBS, "search_verbs/fal")));
    assertEquals("vnd.android.cursor.dir/com.example.portugueseverbs.sectionindexes",
      resolver.getType(Uri.withAppendedPath(VERBS, "sections")));
    assertEquals("vnd.android.cursor.dir/com.example.portugueseverbs.favourites",
      resolver.getType(Uri.withAppendedPath(VERBS, "favourites")));
    assertEquals("vnd.android.cursor.dir/com.example.portugueseverbs.history",
      resolver.getType(Uri.withAppendedPath(VERBS, "history")));
    Uri unknown = Uri.withAppendedPath(VERBS, "unknown");
    // An unknown path gives a null type, but insert and delete on it throw; insert on the bare
    // verbs URI is refused too.
    assertNull(resolver.getType(unknown));
    assertThrows(IllegalArgumentException.class, () -> resolver.insert(unknown, values(1)));
    assertThrows(IllegalArgumentException.class, () -> resolver.insert(VERBS, values(1)));
    assertThrows(IllegalArgumentException.class, () -> resolver.delete(unknown, null, null));
  }

  /**
   * Holds only the verbid column, which is all the favourites and history inserts here use.
   */
  private static ContentValues values(int verbId) {
    ContentValues values = new ContentValues();
    values.put("verbid", verbId);
    return values;
  }
}
