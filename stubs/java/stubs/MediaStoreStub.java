package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the device's media store (authority "media"), which Robolectric does not have.
 * It serves the video files of one folder (the system property media.dir, else external
 * storage) as video rows: _id, _display_name, _data and datetaken (the file's time), in the
 * sort order asked for by one column with ASC or DESC.
 */
public class MediaStoreStub extends ContentProvider {
    static final String[] COLUMNS = {
            MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_TAKEN};

    @Override
    public boolean onCreate() {
        return true;
    }

    static File folder() {
        return new File(System.getProperty("media.dir", Environment.getExternalStorageDirectory().getPath()));
    }

    /**
     * Unlike the media store, this ignores the uri, selection and selectionArgs, so every query
     * gets the same video rows; _id is the file's place in the name-sorted listing plus one.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File[] files = folder().listFiles();
        List<Object[]> rows = new ArrayList<>();
        if (files != null) {
            Arrays.sort(files);
            for (int i = 0; i < files.length; i++) {
                String name = files[i].getName().toLowerCase();
                if (files[i].isFile() && (name.endsWith(".mp4") || name.endsWith(".avi") || name.endsWith(".mkv"))) {
                    rows.add(new Object[]{(long) i + 1, files[i].getName(), files[i].getAbsolutePath(), files[i].lastModified()});
                }
            }
        }
        if (sortOrder != null && sortOrder.trim().length() > 0) {
            String[] words = sortOrder.trim().split("\\s+");
            int col = Arrays.asList(COLUMNS).indexOf(words[0]);
            if (col >= 0) {
                Comparator<Object[]> by = Comparator.comparing(r -> (Comparable) r[col]);
                rows.sort(words.length > 1 && words[1].equalsIgnoreCase("DESC") ? by.reversed() : by);
            }
        }
        String[] cols = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(cols);
        for (Object[] row : rows) {
            Object[] out = new Object[cols.length];
            for (int c = 0; c < cols.length; c++) {
                int idx = Arrays.asList(COLUMNS).indexOf(cols[c]);
                out[c] = idx >= 0 ? row[idx] : null;
            }
            cursor.addRow(out);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Nothing is stored: insert gives null and delete and update give 0, where the media store
     * would change its rows.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
