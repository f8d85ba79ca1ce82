/*
 * Serves a bundled verb SQLite database to the app through content URIs. A static UriMatcher maps
 * each path under one authority to an integer code, and query, getType, insert and delete all
 * switch on that code. The two search codes build a substring LIKE query over language columns
 * chosen from saved preferences or the device locale. One returns that cursor as is; the other
 * copies it into SearchManager suggestion rows. The remaining codes set tables and joins and pass
 * the caller's selection through. The database helper and preferences are set up in onCreate, and
 * query rebuilds the helper if it is missing.
 */
package verbs.itipton.com.verbconjugationsandroid;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import verbs.itipton.com.verbconjugationsandroid.utils.AppUtils;

/**
 * Content Provider for database queries
 */
public class VerbContentProvider extends ContentProvider {

  /**
   * Codes returned by sURIMatcher.match; every public method switches on them, so each must stay
   * distinct and is paired with one path in the static block.
   */
  public static final int VERBS = 100;
  public static final int VERB_ID = 110;
  public static final int VERB_SEARCH = 120;
  public static final int VERB_SEARCH_VERBS = 130;
  public static final int VERB_SECTION_INDEXES = 140;
  public static final int VERB_FAVOURITES = 150;
  public static final int VERB_HISTORY = 160;
  /**
   * Assigned once in the static block from the same authority the matcher uses, so URIs built from
   * them by callers match the registered paths.
   */
  public static Uri VERBS_URI = null;
  public static Uri FAVOURITES_URI = null;
  public static Uri HISTORY_URI = null;
  // used for the UriMatcher

  private static final String VERBS_BASE_PATH = "verbs";
  /**
   * Paths that were never registered yield NO_MATCH (-1): query then falls to its default verb
   * table, getType returns null, and insert and delete throw.
   */
  private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
  private SharedPreferences prefs;

  static {
    String authority = "com.example.portugueseverbs.VerbContentProvider";
    sURIMatcher.addURI(authority, VERBS_BASE_PATH, VERBS);
    sURIMatcher.addURI(authority, VERBS_BASE_PATH + "/#", VERB_ID);
    sURIMatcher.addURI(authority, VERBS_BASE_PATH + "/" + SearchManager.SUGGEST_URI_PATH_QUERY, VERB_SEARCH);
    sURIMatcher.addURI(authority, VERBS_BASE_PATH + "/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/*", VERB_SEARCH);
    sURIMatcher.addURI(authority, VERBS_BASE_PATH + "/" + "search_verbs", VERB_SEARCH_VERBS);
    sURIMatcher.addURI(authority, VERBS_BASE_PATH + "/" + "search_verbs" + "/*", VERB_SEARCH_VERBS);
    sURIMatcher.addURI(authority, VERBS_BASE_PATH+"/sections", VERB_SECTION_INDEXES);
    sURIMatcher.addURI(authority, VERBS_BASE_PATH+"/favourites", VERB_FAVOURITES);

    // The URIs are parsed only after the strings are built, and the history path is registered
    // with the matcher after they are parsed; the order within the block does not affect matching.
    String uriString = ContentResolver.SCHEME_CONTENT + "://" + authority + "/" + VERBS_BASE_PATH;
    String favouritesUriString = ContentResolver.SCHEME_CONTENT + "://" + authority + "/" + VERBS_BASE_PATH + "/favourites";
    String historyUriString = ContentResolver.SCHEME_CONTENT + "://" + authority + "/" + VERBS_BASE_PATH + "/history";
    FAVOURITES_URI = Uri.parse(favouritesUriString);
    VERBS_URI = Uri.parse(uriString);
    HISTORY_URI = Uri.parse(historyUriString);
    sURIMatcher.addURI(authority, VERBS_BASE_PATH+"/history", VERB_HISTORY);
  }

  /**
   * Null until initDatabase runs; query checks for null and a null readable database and rebuilds
   * the helper, while insert and delete use it directly.
   */
  private PortugueseVerbData database;

  /**
   * Returns false when the database cannot be prepared. The preferences are read first, so that
   * query paths that read them still work when the database is reopened later.
   */
  @Override
  public boolean onCreate() {
    try {
      prefs = getContext().getSharedPreferences(
        "com.example.pv", Context.MODE_PRIVATE);
      initDatabase();
    } catch (IOException e) {
      Log.e("example", "Unable to copy database");
      return false;
    }
    return true;
  }

  /**
   * createDataBase runs before openDataBase; an IOException thrown here makes onCreate return
   * false, or reaches query's catch block when called from there.
   */
  private void initDatabase() throws IOException {
    database = new PortugueseVerbData(getContext());
    database.createDataBase();
    database.openDataBase();
  }

  /**
   * Appends the favourite column to query projections. If projection is null
   * only the favourite is added. The original projections is not changed.
   */
  private String[] addFavouriteToProjections(String[] projection) {
    String[] newProjections;
    if (projection == null) {
      newProjections = new String[1];
    } else {
      newProjections = Arrays.copyOf(projection, projection.length + 1);
    }

    // The alias makes the flag readable by name; in the LEFT OUTER JOIN it is null for verbs with
    // no favourite row, which getInt reads as 0. Example: the nine-column search projection
    // becomes ten entries.
    newProjections[newProjections.length-1] = "favourite._id as 'favourite_available'";
    return newProjections;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
                      String[] selectionArgs, String sortOrder) {
    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    // The match code decides the whole path below: the search codes return early, and all others
    // share the generic query at the end.
    int uriType = sURIMatcher.match(uri);
    if (uriType == VERB_SEARCH || uriType == VERB_SEARCH_VERBS) {
      // The search text is the final path segment, trimmed; a request ending in "/ falar "
      // searches for "falar".
      String query = (uri.getLastPathSegment() == null)?"":uri.getLastPathSegment().trim();
      SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
      // Distinct rows together with the verb._id group-by collapse the duplicates that the
      // conjugation join would produce, leaving one row per verb.
      queryBuilder.setDistinct(true);

      Cursor c;
      String[] searchSelectionArgs;
      String selectionSql;

      // An empty translation_language makes both language chains below fall back to the device
      // locale, and then to English.
      String searchLang = prefs.getString("translation_language", "");
      boolean includeConjugations = prefs.getBoolean("include_conjugations", false);
      boolean showTranslation = prefs.getBoolean("include_translation", true);

      String[] projections;
      // With conjugations on, the conjugation table is joined and a fourth LIKE on the verb column
      // is added, so matches against conjugated forms also return the verb.
      if (includeConjugations) {
        String[] addFavouriteProjection = {
          "verb._id", "portuguese", "english",
          "spanish", "dutch", "french", "german",
          "arabic", "italian"
        };
        projections = addFavouriteToProjections(addFavouriteProjection);
        queryBuilder.setTables(
          "verb LEFT OUTER JOIN favourite ON verb._id = favourite.verbid" +
            " LEFT OUTER JOIN conjugation ON (verb._id = conjugation.verbid)"
        );
        // The number of ? placeholders must equal the number of arguments built below: three when
        // translations are hidden, four otherwise. The saved language is checked first, then the
        // device language prefix, and English is the last resort.
        if (!showTranslation) {
          selectionSql = "portuguese like ? OR simplified_portuguese like ? OR verb like ?";
        } else if ("en".equals(searchLang)) {
          selectionSql = "portuguese like ? OR simplified_portuguese like ? OR english like ? OR verb like ?";
        } else if ("fr".equals(searchLang)) {
          selectionSql = "portuguese like ? OR simplified_portuguese like ? OR french like ? OR verb like ?";
        } else if ("de".equals(searchLang)) {
          selectionSql = "portuguese like ? OR simplified_portuguese like ? OR german like ? OR verb like ?";
        } else if ("es".equals(searchLang)) {
          selectionSql = "portuguese like ? OR simplified_portuguese like ? OR spanish like ? OR verb like ?";
        } else if ("pt".equals(searchLang)) {
          selectionSql = "portuguese like ? OR simplified_portuguese like ? OR portuguese like ? OR verb like ?";
        } else if ("it".equals(searchLang)) {
          selectionSql = "portuguese like ? OR simplified_portuguese like ? OR italian like ? OR verb like ?";
        } else if ("nl".equals(searchLang)) {
          selectionSql = "portuguese like ? OR simplified_portuguese like ? OR dutch like ? OR verb like ?";
        } else if ("ar".equals(searchLang)) {
          selectionSql = "portuguese like ? OR simplified_portuguese like ? OR arabic like ? OR verb like ?";
        } else if (Locale.getDefault().getLanguage().toLowerCase(Locale.getDefault()).startsWith("es")) {
          selectionSql = "portuguese like ? OR simplified_portuguese like ? OR spanish like ? OR verb like ?";
        } else if (Locale.getDefault().getLanguage().toLowerCase(Locale.getDefault()).startsWith("nl")) {
          selectionSql = "portuguese like ? OR simplified_portuguese like ? OR dutch like ? OR verb like ?";
        } else if (Locale.getDefault().getLanguage().toLowerCase(Locale.getDefault()).startsWith("it")) {
          selectionSql = "portuguese like ? OR simplified_portuguese like ? OR italian like ? OR verb like ?";
        } else if (Locale.getDefault().getLanguage().toLowerCase(Locale.getDefault()).startsWith("fr")) {
          selectionSql = "portuguese like ? OR simplified_portuguese like ? OR french like ? OR verb like ?";
        } else if (Locale.getDefault().getLanguage().toLowerCase(Locale.getDefault()).startsWith("de")) {
          selectionSql = "portuguese like ? OR simplified_portuguese like ? OR german like ? OR verb like ?";
        } else if (Locale.getDefault().getLanguage().toLowerCase(Locale.getDefault()).startsWith("ar")) {
          selectionSql = "portuguese like ? OR simplified_portuguese like ? OR arabic like ? OR verb like ?";
        } else if (Locale.getDefault().getLanguage().toLowerCase(Locale.getDefault()).startsWith("pt")) {
          selectionSql = "portuguese like ? OR simplified_portuguese like ? OR portuguese like ? OR verb like ?";
        } else {
          selectionSql = "portuguese like ? OR simplified_portuguese like ? OR english like ? OR verb like ?";
        }

        // Each argument wraps the text in % wildcards for a substring match, so "fal" becomes
        // "%fal%" and matches "falar"; the count (4 or 3) must follow the branch chosen above.
        if (showTranslation) {
          searchSelectionArgs = new String[]{
            "%" + query + "%", "%" + query + "%", "%" + query + "%",
            "%" + query + "%"
          };
        } else {
          searchSelectionArgs = new String[]{
            "%" + query + "%", "%" + query + "%",
            "%" + query + "%"
          };
        }
      } else {
        // Same language columns as the conjugation branch, but only verb joined with favourite, so
        // each verb already appears once.
        String[] addFavouriteProjection = {
          "verb._id", "portuguese", "english",
          "spanish", "dutch", "french",
          "german", "italian", "arabic",
        };
        projections = addFavouriteToProjections(addFavouriteProjection);
        queryBuilder.setTables(
          "verb LEFT OUTER JOIN favourite ON verb._id = favourite.verbid"
        );
        // Without conjugations the selection has two placeholders when translations are hidden and
        // three otherwise, chosen by the same precedence as above.
        if (!showTranslation) {
          selectionSql = "portuguese like ? OR simplified_portuguese like ?";
        } else if ("en".equals(searchLang)) {
          selectionSql = "portuguese like ? OR simplified_portuguese like ? OR english like ?";
        } else if ("fr".equals(searchLang)) {
          selectionSql = "portuguese like ? OR simplified_portuguese like ? OR french like ?";
        } else if ("de".equals(searchLang)) {
          selectionSql = "portuguese like ? OR simplified_portuguese like ? OR german like ?";
        } else if ("es".equals(searchLang)) {
          selectionSql = "portuguese like ? OR simplified_portuguese like ? OR spanish like ?";
        } else if ("pt".equals(searchLang)) {
          selectionSql = "portuguese like ? OR simplified_portuguese like ? OR portuguese like ?";
        } else if ("it".equals(searchLang)) {
          selectionSql = "portuguese like ? OR simplified_portuguese like ? OR italian like ?";
        } else if ("nl".equals(searchLang)) {
          selectionSql = "portuguese like ? OR simplified_portuguese like ? OR dutch like ?";
        } else if ("ar".equals(searchLang)) {
          selectionSql = "portuguese like ? OR simplified_portuguese like ? OR arabic like ?";
        } else if (Locale.getDefault().getLanguage().toLowerCase(Locale.getDefault()).startsWith("es")) {
          selectionSql = "portuguese like ? OR simplified_portuguese like ? OR spanish like ?";
        } else if (Locale.getDefault().getLanguage().toLowerCase(Locale.getDefault()).startsWith("nl")) {
          selectionSql = "portuguese like ? OR simplified_portuguese like ? OR dutch like ?";
        } else if (Locale.getDefault().getLanguage().toLowerCase(Locale.getDefault()).startsWith("it")) {
          selectionSql = "portuguese like ? OR simplified_portuguese like ? OR italian like ?";
        } else if (Locale.getDefault().getLanguage().toLowerCase(Locale.getDefault()).startsWith("fr")) {
          selectionSql = "portuguese like ? OR simplified_portuguese like ? OR french like ?";
        } else if (Locale.getDefault().getLanguage().toLowerCase(Locale.getDefault()).startsWith("de")) {
          selectionSql = "portuguese like ? OR simplified_portuguese like ? OR german like ?";
        } else if (Locale.getDefault().getLanguage().toLowerCase(Locale.getDefault()).startsWith("ar")) {
          selectionSql = "portuguese like ? OR simplified_portuguese like ? OR arabic like ?";
        } else if (Locale.getDefault().getLanguage().toLowerCase(Locale.getDefault()).startsWith("pt")) {
          selectionSql = "portuguese like ? OR simplified_portuguese like ? OR portuguese like ?";
        } else {
          selectionSql = "portuguese like ? OR simplified_portuguese like ? OR english like ?";
        }

        // Argument count here (3 or 2) must match the placeholders chosen in the chain above.
        if (showTranslation) {
          searchSelectionArgs = new String[]{
            "%" + query + "%", "%" + query + "%", "%" + query + "%",
          };
        } else {
          searchSelectionArgs = new String[]{
            "%" + query + "%", "%" + query + "%"
          };
        }
      }

      try {
        // Grouped by verb._id, ordered by simplified_portuguese and capped at 100 rows.
        c = queryBuilder.query(database.getReadableDatabase(),
          projections, // projections
          selectionSql,
          searchSelectionArgs,
          "verb._id", // groupby
          null, // having
          "simplified_portuguese",
          "100"
        );
      } catch (Exception e) {
        // Logs the caller's projection, selection and URI to Crashlytics rather than the search
        // SQL built above, records the exception and returns null instead of throwing to the
        // caller.
        String projectionString = "";
        String selectionArgsList = "";
        if (projection != null) {
          StringBuilder sb = new StringBuilder();
          for (String p : projection) {
            sb.append(p);
            sb.append(",");
          }
          projectionString = sb.toString();
        }
        if (selectionArgs != null) {
          StringBuilder sb = new StringBuilder();
          for (String p : selectionArgs) {
            sb.append(p);
            sb.append(",");
          }
          selectionArgsList = sb.toString();
        }

        crashlytics.log("Projection: " + projectionString);
        crashlytics.log("Selection: " + selection);
        crashlytics.log("Selection args: " + selectionArgsList);
        crashlytics.log("Sort order: " + sortOrder);
        crashlytics.log("Uri: " + (uri == null ? "" : uri.toString()));
        crashlytics.recordException(e);
        return null;
      }

      // The search_verbs path hands back the raw verb cursor; only the suggestion path is reshaped
      // for the system search UI.
      if (uriType == VERB_SEARCH_VERBS) return c;
      String[] tableColumns = new String[] {
        "_id",
        SearchManager.SUGGEST_COLUMN_ICON_1,
        SearchManager.SUGGEST_COLUMN_ICON_2,
        SearchManager.SUGGEST_COLUMN_TEXT_1,
        SearchManager.SUGGEST_COLUMN_TEXT_2,
        SearchManager.SUGGEST_COLUMN_INTENT_DATA
      };
      // Column order here is the order each addRow below must follow.
      MatrixCursor matrixCursor = new MatrixCursor(tableColumns);
      c.moveToFirst();
      while (!c.isAfterLast()) {
        int colIndexId = c.getColumnIndex("_id");
        int colIndexPortuguese = c.getColumnIndex("portuguese");
        int colIndexEnglish = c.getColumnIndex("english");
        int colIndexFrench = c.getColumnIndex("french");
        int colIndexSpanish = c.getColumnIndex("spanish");
        int colIndexGerman = c.getColumnIndex("german");
        int colIndexItalian = c.getColumnIndex("italian");
        int colIndexDutch = c.getColumnIndex("dutch");
        int colIndexArabic = c.getColumnIndex("arabic");
        // Always present because every search projection went through addFavouriteToProjections,
        // so the OrThrow variant does not fire on these queries.
        int favouriteColIndex = c.getColumnIndexOrThrow("favourite_available");

        // Rows missing a required column are skipped; the moveToNext before continue is what keeps
        // the loop from repeating the same row forever.
        if (colIndexPortuguese == -1 || colIndexId == -1 || colIndexEnglish == -1 || colIndexSpanish == -1
          || colIndexDutch == -1 || colIndexFrench == -1 || colIndexGerman == -1 || colIndexItalian == -1) {
          c.moveToNext();
          continue;
        }

        int id = c.getInt(colIndexId);
        String french = c.getString(colIndexFrench);
        String english = c.getString(colIndexEnglish);
        String german = c.getString(colIndexGerman);
        String italian = c.getString(colIndexItalian);
        String spanish = c.getString(colIndexSpanish);
        String portuguese = c.getString(colIndexPortuguese);
        String dutch = c.getString(colIndexDutch);
        String arabic = c.getString(colIndexArabic);
        // A favourite row id of 1 or more marks a favourite; the null from a missing join row
        // reads as 0, giving false.
        boolean isFavourite = c.getInt(favouriteColIndex) >= 1;

        // default to english
        String localisedWord = english;
        // Picks the second suggestion line with the same precedence as the search columns: saved
        // language, then device language, with English kept if neither matches.
        if ("en".equals(searchLang)) {
          localisedWord = english;
        } else if ("fr".equals(searchLang)) {
          localisedWord = french;
        } else if ("de".equals(searchLang)) {
          localisedWord = german;
        } else if ("es".equals(searchLang)) {
          localisedWord = spanish;
        } else if ("pt".equals(searchLang)) {
          localisedWord = portuguese;
        } else if ("it".equals(searchLang)) {
          localisedWord = italian;
        } else if ("nl".equals(searchLang)) {
          localisedWord = dutch;
        } else if ("ar".equals(searchLang)) {
          localisedWord = arabic;
        } else {
          if (Locale.getDefault().getLanguage().toLowerCase(Locale.getDefault()).startsWith("es")) {
            localisedWord = spanish;
          } else if (Locale.getDefault().getLanguage().toLowerCase(Locale.getDefault()).startsWith("nl")) {
            localisedWord = dutch;
          } else if (Locale.getDefault().getLanguage().toLowerCase(Locale.getDefault()).startsWith("it")) {
            localisedWord = italian;
          } else if (Locale.getDefault().getLanguage().toLowerCase(Locale.getDefault()).startsWith("pt")) {
            localisedWord = portuguese;
          } else if (Locale.getDefault().getLanguage().toLowerCase(Locale.getDefault()).startsWith("fr")) {
            localisedWord = french;
          } else if (Locale.getDefault().getLanguage().toLowerCase(Locale.getDefault()).startsWith("de")) {
            localisedWord = german;
          } else if (Locale.getDefault().getLanguage().toLowerCase(Locale.getDefault()).startsWith("ar")) {
            localisedWord = arabic;
          }
        }
        // Locale.US keeps the %d digits ASCII on any device locale; a favourite verb with id 42
        // yields "...&id=42&favourite=1".
        String dataString = String.format(Locale.US, "data://lookup?language=%s&localised=%s&id=%s&favourite=%d", portuguese, localisedWord, id, isFavourite?1:0);

        // Values follow tableColumns: id, a blank first icon, a favourite or blank second icon,
        // the Portuguese text, the localised text and the intent data.
        matrixCursor.addRow(new Object[]{
          id,
          R.mipmap.blank,
          isFavourite?R.mipmap.ic_favorite_white_24dp:R.mipmap.blank,
          portuguese,
          localisedWord,
          dataString
        });

        c.moveToNext();
      }
      // The source cursor is closed here because the MatrixCursor holds its own copies of the row
      // values.
      c.close();
      return matrixCursor;
    }

    //make sure we have the table and correct column names
    SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
    // For all non-search codes the caller's selection, arguments and sort order are passed through
    // unchanged; only the projection and tables are adjusted.
    String[] newProjection = projection;
    switch (uriType) {
      case VERB_ID:
        // Rewrites entries of the caller's own projection array in place, qualifying _id and
        // pronoun with their table names because the conjugation-pronoun join makes the bare names
        // ambiguous.
        for (int i=0; i<projection.length; i++) {
          String p = projection[i];
          if ("pronoun".equals(p)) {
            projection[i] = "pronoun.pronoun";
          } else if ("_id".equals(p)) {
            projection[i] = "conjugation._id";
          }
        }
        queryBuilder.setTables(
          "conjugation LEFT OUTER JOIN pronoun ON conjugation.pronounid=pronoun._id"
        );
        // When the app is in Portuguese mode and exclude_old_pronouns is set, the pronoun with _id
        // 5 is filtered out; the verb id is the numeric last segment guaranteed by the "/#"
        // pattern.
        if (AppUtils.isPortuguese(getContext())
          && prefs.getBoolean("exclude_old_pronouns", false)) {
          queryBuilder.appendWhere(
            String.format("verbid = %s AND pronoun._id != 5",
              uri.getLastPathSegment())
          );
        } else {
          queryBuilder.appendWhere(
            String.format("verbid = %s", uri.getLastPathSegment())
          );
        }
        break;
      case VERB_SECTION_INDEXES:
        // Section indexes are read from their own table with the caller's projection as given.
        queryBuilder.setTables("verb_section_indexes");
        break;
      case VERB_FAVOURITES:
        // Every row of this inner join is a favourite, so the flag is the constant 1 rather than a
        // joined id; the copy leaves the caller's array unchanged.
        newProjection = Arrays.copyOf(projection, ((projection == null)?0:projection.length)+1);
        newProjection[newProjection.length-1] = "1 as 'favourite_available'";
        queryBuilder.setTables(
          "favourite INNER JOIN verb ON favourite.verbid = verb._id");
        break;
      case VERB_HISTORY:
        // History rows are joined to their verb, and favourites are left-joined so the same
        // favourite_available flag is available as in the verb lists.
        newProjection = addFavouriteToProjections(projection);
        queryBuilder.setTables(
          "history INNER JOIN verb ON history.verbid = verb._id" +
            " LEFT OUTER JOIN favourite ON history.verbid = favourite.verbid"
        );
        break;
      default:
        // Reached by VERBS and by any unmatched URI: the whole verb table with its favourite flag.
        newProjection = addFavouriteToProjections(projection);
        queryBuilder.setTables(
          "verb LEFT OUTER JOIN favourite ON verb._id = favourite.verbid"
        );
    }

    Cursor cursor = null;
    try {

      // Rebuilds the helper when it or its readable database is missing; an IOException from
      // initDatabase lands in the catch below and the query returns null.
      if (database == null) {
        crashlytics.log("Database is null");
        initDatabase();
      } else if (database.getReadableDatabase() == null) {
        crashlytics.log("Readable is null");
        initDatabase();
      }

      cursor = queryBuilder.query(database.getReadableDatabase(),
        newProjection, selection, selectionArgs, null, null, sortOrder);
      // make sure that potential listeners are getting notified
      cursor.setNotificationUri(getContext().getContentResolver(), uri);
    } catch (Exception e) {
      // Unlike the search path, this logs newProjection, which already includes any column
      // rewrites and the added favourite column.
      String projectionString = "";
      String selectionArgsList = "";
      if (newProjection != null) {
        StringBuilder sb = new StringBuilder();
        for (String p : newProjection) {
          sb.append(p);
          sb.append(",");
        }
        projectionString = sb.toString();
      }
      if (selectionArgs != null) {
        StringBuilder sb = new StringBuilder();
        for (String p : selectionArgs) {
          sb.append(p);
          sb.append(",");
        }
        selectionArgsList = sb.toString();
      }

      crashlytics.log("Projection: " + projectionString);
      crashlytics.log("Selection: " + selection);
      crashlytics.log("Selection args: " + selectionArgsList);
      crashlytics.log("Sort order: " + sortOrder);
      crashlytics.log("Uri: " + (uri == null ? "" : uri.toString()));
      crashlytics.recordException(e);
      return null;
    }
    return cursor;

  }

  @Override
  public String getType(Uri uri) {
    // Collection codes map to dir types and the single-verb code to an item type; an unknown URI
    // gets null.
    int match = sURIMatcher.match(uri);
    switch (match) {
      case VERBS:
        return "vnd.android.cursor.dir/com.example.portugueseverbs.verbs";
      case VERB_ID:
        return "vnd.android.cursor.item/com.example.portugueseverbs.verbs";
      case VERB_SEARCH:
        return "vnd.android.cursor.dir/com.example.portugueseverbs.search";
      case VERB_SEARCH_VERBS:
        return "vnd.android.cursor.dir/com.example.portugueseverbs.verbsearch";
      case VERB_SECTION_INDEXES:
        return "vnd.android.cursor.dir/com.example.portugueseverbs.sectionindexes";
      case VERB_FAVOURITES:
        return "vnd.android.cursor.dir/com.example.portugueseverbs.favourites";
      case VERB_HISTORY:
        return "vnd.android.cursor.dir/com.example.portugueseverbs.history";
    }
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    // Only favourites and history accept writes; every other code, including unmatched URIs,
    // throws IllegalArgumentException.
    int uriType = sURIMatcher.match(uri);
    long id;
    Uri returnUri;
    switch (uriType) {
      case VERB_FAVOURITES:
        // insert returns -1 on failure, so only a positive row id builds an item URI; row 7 gives
        // .../verbs/favourites/7, which is also the URI notified.
        id = database.getWritableDatabase().insert("favourite", "", values);
        if ( id > 0 ) {
          returnUri = ContentUris.withAppendedId(FAVOURITES_URI, id);
          // notify all listeners of changes and return itemUri
          getContext().getContentResolver().notifyChange(returnUri, null);
          return returnUri;
        }
        return null;
      case VERB_HISTORY:
        id = database.getWritableDatabase().insert("history", "", values);
        if ( id > 0 ) {
          returnUri = ContentUris.withAppendedId(HISTORY_URI, id);
          // notify all listeners of changes and return itemUri
          getContext().getContentResolver().notifyChange(returnUri, null);
          return returnUri;
        }
        return null;

      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    // The caller's selection decides which rows go; the notification below is sent for the passed
    // URI whatever the count, including zero.
    int uriType = sURIMatcher.match(uri);
    int rowsDeleted;

    switch (uriType) {
      case VERB_FAVOURITES:
        rowsDeleted = database.getWritableDatabase().delete("favourite",
          selection,
          selectionArgs);
        break;
      case VERB_HISTORY:
        rowsDeleted = database.getWritableDatabase().delete("history",
          selection,
          selectionArgs);
        break;
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    // notify all listeners of changes
    getContext().getContentResolver().notifyChange(uri, null);

    return rowsDeleted;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    // Updates are not supported: nothing is written and 0 rows are reported.
    return 0;
  }
}
