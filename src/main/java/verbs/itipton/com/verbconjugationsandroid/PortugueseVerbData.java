package verbs.itipton.com.verbconjugationsandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens the verb database that ships in the assets, copied once into the app's databases folder.
 */
public class PortugueseVerbData extends SQLiteOpenHelper {

  private static final String DATABASE_NAME = "verbs.db";
  private final Context context;

  public PortugueseVerbData(Context context) {
    super(context, DATABASE_NAME, null, 1);
    this.context = context;
  }

  /**
   * Copies the database from the assets unless the copy is already there.
   */
  public void createDataBase() throws IOException {
    File file = context.getDatabasePath(DATABASE_NAME);
    if (file.exists()) {
      return;
    }
    file.getParentFile().mkdirs();
    try (InputStream in = context.getAssets().open(DATABASE_NAME);
         OutputStream out = new FileOutputStream(file)) {
      byte[] buffer = new byte[8192];
      int length;
      while ((length = in.read(buffer)) > 0) {
        out.write(buffer, 0, length);
      }
    }
  }

  public void openDataBase() {
    getWritableDatabase();
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // The tables come with the copied database.
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }
}
