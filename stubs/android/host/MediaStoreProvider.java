package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Locale;
import org.robolectric.Robolectric;

/**
 * Stands in for the OS's media provider (MediaStore, authority "media"), which Robolectric lacks.
 * Like the media scanner, it indexes the audio files on external storage (its root and public folders): before each query the
 * audio table is rebuilt from the files there (title from the file name, album from the folder,
 * duration from a WAV header), then the caller's projection, selection and order are applied.
 * Deleting rows deletes their files. {@link #register()} installs it for the running app.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final String[] AUDIO = {".mp3", ".wav", ".m4a", ".aac", ".ogg", ".flac"};
    private SQLiteDatabase db;

    /** Installs the provider under MediaStore's authority in the current Robolectric sandbox. */
    public static MediaStoreProvider register() {
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT,"
                + " album TEXT, artist TEXT, album_artist TEXT, duration INTEGER, track INTEGER,"
                + " album_id INTEGER, is_music INTEGER, mime_type TEXT, _size INTEGER)");
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        scan();
        return db.query("audio", projection, idSelection(uri, selection), args, null, null, sortOrder);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        scan();
        String where = idSelection(uri, selection);
        try (Cursor c = db.query("audio", new String[]{"_data"}, where, args, null, null, null)) {
            while (c.moveToNext()) new File(c.getString(0)).delete();
        }
        return db.delete("audio", where, args);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static String idSelection(Uri uri, String selection) {
        String last = uri.getLastPathSegment();
        if (last == null || !last.matches("\\d+")) return selection;
        return "_id = " + last + (selection == null ? "" : " AND (" + selection + ")");
    }

    /** Rebuilds the audio table from the files on external storage, as the media scanner keeps it. */
    private void scan() {
        db.delete("audio", null, null);
        File root = Environment.getExternalStorageDirectory();
        // Robolectric keeps the public folders (Music, Download, ...) apart from the storage root.
        File pub = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getParentFile();
        walk(root);
        if (!pub.getAbsolutePath().startsWith(root.getAbsolutePath() + "/")) walk(pub);
    }

    private void walk(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) {
                walk(f);
                continue;
            }
            String name = f.getName();
            int dot = name.lastIndexOf('.');
            String ext = dot < 0 ? "" : name.substring(dot).toLowerCase(Locale.ROOT);
            if (!java.util.Arrays.asList(AUDIO).contains(ext)) continue;
            ContentValues v = new ContentValues();
            v.put("_data", f.getAbsolutePath());
            v.put("_display_name", name);
            v.put("title", name.substring(0, dot));
            v.put("album", f.getParentFile().getName());
            v.put("artist", MediaStore.UNKNOWN_STRING);
            v.put("duration", wavDurationMs(f));
            v.put("track", 0);
            v.put("album_id", f.getParentFile().getAbsolutePath().hashCode() & 0x7fffffff);
            v.put("is_music", 1);
            v.put("mime_type", ext.equals(".wav") ? "audio/x-wav" : "audio/mpeg");
            v.put("_size", f.length());
            db.insert("audio", null, v);
        }
    }

    /** Length of a PCM WAV from its header (byte rate at offset 28); 0 for anything else. */
    private static long wavDurationMs(File f) {
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
            byte[] h = new byte[44];
            if (r.read(h) < 44 || h[0] != 'R' || h[8] != 'W') return 0;
            long byteRate = (h[28] & 0xff) | (h[29] & 0xff) << 8 | (h[30] & 0xff) << 16 | (long) (h[31] & 0xff) << 24;
            return byteRate == 0 ? 0 : (f.length() - 44) * 1000 / byteRate;
        } catch (Exception e) {
            return 0;
        }
    }
}
