/*
 * Copies the bundled regions SQLite database from assets into the cache directory, then answers
 * read-only queries on its regions table across four levels. children lists the entries under a
 * parent id. restore walks those levels, matching saved display names to rebuild RegionSelection
 * values for the KTP, home and work addresses. Each children call opens and closes the database
 * itself.
 */
package id.biz.satset.driver;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Presentation-free access to the assets/regions SQLite model. */
public final class RegionDirectory {
  /**
   * Upper bound on the asset copy; going past it aborts and deletes the partial file.
   */
  private static final long MAX_DATABASE_BYTES = 20_000_000L;
  private static final String DATABASE_ASSET = "regions/regions.db";
  private static final String DATABASE_FILE = "regions179-6c3b0fab.db";
  private static final String TEMP_FILE = "regions179-copy.tmp";

  public static final class Entry {
    public final String id, parent, name; public final int level;
    Entry(String i, String p, String n, int l) { id=i; parent=p; name=n; level=l; }
    @Override public String toString() { return name; }
  }

  private RegionDirectory() {}

  /**
   * Synchronized so concurrent callers never write the same temporary file at once.
   */
  private static synchronized File database(Context context) throws Exception {
    File file = new File(context.getCacheDir(), DATABASE_FILE);
    // A cached file over 1,000,000 bytes counts as a finished copy; anything smaller is copied
    // again.
    if (file.exists() && file.length() > 1_000_000L) return file;
    // Copying into a temporary file and renaming it means the real file name only ever points at a
    // complete copy.
    File temporary = new File(context.getCacheDir(), TEMP_FILE);
    try (InputStream input = context.getAssets().open(DATABASE_ASSET);
         FileOutputStream output = new FileOutputStream(temporary)) {
      byte[] buffer = new byte[8192]; long total = 0; int read;
      while ((read = input.read(buffer)) != -1) {
        total += read;
        // The limit is checked before writing, so at most MAX_DATABASE_BYTES reach disk.
        if (total > MAX_DATABASE_BYTES) throw new IOException("Data wilayah terlalu besar.");
        output.write(buffer, 0, read);
      }
    } catch (Exception e) {
      // Drop a partial copy so the next attempt starts clean.
      temporary.delete();
      throw e;
    }
    if (!temporary.renameTo(file)) {
      temporary.delete();
      throw new IOException("Data wilayah belum dapat disiapkan.");
    }
    return file;
  }

  public static List<Entry> children(Context context, int level, String parent) throws Exception {
    // Level 0 needs an empty parent, and levels 1 to 3 need a parent id of 2, 4 or 6 digits; level
    // 2 accepts "3201" but rejects "32".
    if (level < 0 || level > 3 || parent == null || (level == 0 ? !parent.isEmpty()
        : !parent.matches("[0-9]{" + new int[]{0,2,4,6}[level] + "}")))
      throw new IllegalArgumentException("Wilayah induk belum dipilih.");
    List<Entry> list = new ArrayList<>();
    // Try-with-resources closes both the cursor and the read-only database once the rows are
    // copied out.
    try (SQLiteDatabase db = SQLiteDatabase.openDatabase(
         database(context).getPath(), null, SQLiteDatabase.OPEN_READONLY);
         Cursor c = db.query("regions", new String[]{"id", "parent", "name", "level"},
             "parent=? AND level=?", new String[]{parent, String.valueOf(level)}, null, null,
             "name COLLATE NOCASE")) {
      while (c.moveToNext()) list.add(new Entry(c.getString(0), c.getString(1), c.getString(2), c.getInt(3)));
    }
    return list;
  }

  private static RegionSelection restore(Context context, String[] names, String detail) throws Exception {
    RegionSelection selection = new RegionSelection();
    selection.detail = detail;
    // Matching stops at the first blank or missing name, or after four levels.
    for (int level = 0; level < 4 && names.length > level && !names[level].trim().isEmpty(); level++) {
      // Each level searches under the id chosen at the level above.
      String parent = level == 0 ? "" : selection.ids[level - 1];
      Entry match = null;
      for (Entry entry : children(context, level, parent)) {
        if (entry.name.equalsIgnoreCase(names[level].trim())) {
          // A second case-insensitive name match makes the whole result blank except for the
          // detail text.
          if (match != null) {
            // Ambiguous name: keep only the free-text detail.
            RegionSelection blank = new RegionSelection();
            blank.detail = detail;
            return blank;
          }
          match = entry;
        }
      }
      // With no match, the levels matched so far are kept and deeper names are ignored.
      if (match == null) return selection;
      selection.choose(level, match.id, match.parent, match.name);
    }
    return selection;
  }

  /** Maps saved region display names back to directory selections for the KTP, home and work addresses. */
  public static JSONObject restore(Context context, JSONObject source) throws Exception {
    JSONObject result = new JSONObject();
    if (source == null) return result;
    // Splitting with -1 keeps empty pieces; a missing key gives one blank name, so nothing is
    // matched and only the detail is kept, falling back to "address".
    result.put("ktp", restore(context, source.optString("ktpRegion").split(" • ", -1),
        source.optString("ktpDetail", source.optString("address"))).json());
    result.put("home", restore(context, source.optString("domicileRegion").split(" • ", -1),
        source.optString("domicileDetail", source.optString("domicileAddress"))).json());
    // A limit of 3 keeps any further separators inside the third piece; "A • B • Jl. Mawar" gives
    // district A, village B and detail "Jl. Mawar".
    String[] work = source.optString("operationArea").split(" • ", 3);
    // Province and city come from their own fields, and with fewer than three pieces the whole
    // operationArea string becomes the detail.
    result.put("work", restore(context, new String[]{source.optString("operationProvince"),
        source.optString("operationCity"), work.length > 0 ? work[0] : "", work.length > 1 ? work[1] : ""},
        work.length == 3 ? work[2] : source.optString("operationArea")).json());
    return result;
  }
}
