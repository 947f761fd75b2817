/*
 * Stand-in for the device's media provider, for Robolectric runs: it indexes the image files under
 * external storage and serves them as the MediaStore does.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the device's media provider under Robolectric, which has none. On each query it
 * indexes the image files (jpg, jpeg, png) under external storage, as the media scanner would,
 * and serves them as MediaStore.Images.Media rows; openFile serves the files themselves, so
 * ContentResolver.openInputStream works on content://media/external/images/media/&lt;id&gt;.
 * Tests and the start command register it for the authority "media"; the manifest does not.
 */
public class MediaProvider extends ContentProvider {
    private static final String[] COLUMNS = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.MIME_TYPE};
    private static final String BUCKET_SELECTION = MediaStore.Images.Media.BUCKET_ID + " = ?";

    /**
     * Ids by file path, given in the order the files are first seen, so a file keeps its id.
     */
    private final Map<String, Long> ids = new HashMap<String, Long>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Serves the collection or one item (…/media/&lt;id&gt;). The only selection served is
     * "bucket_id = ?"; the sort order is a list of "column [ASC|DESC]".
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        if (selection != null && !selection.equals(BUCKET_SELECTION)) {
            throw new IllegalArgumentException("selection not served by the stand-in: " + selection);
        }
        final List<Object[]> rows = new ArrayList<Object[]>();
        for (File file : scan()) {
            final Object[] row = row(file);
            if (uri.getPathSegments().size() == 4 && !row[0].equals(ContentUris.parseId(uri))) {
                continue;
            }
            if (selection != null && !String.valueOf(row[2]).equals(selectionArgs[0])) {
                continue;
            }
            rows.add(row);
        }
        if (sortOrder != null) {
            Collections.sort(rows, comparator(sortOrder));
        }
        final MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        for (Object[] row : rows) {
            final MatrixCursor.RowBuilder builder = cursor.newRow();
            for (String column : cursor.getColumnNames()) {
                builder.add(row[Arrays.asList(COLUMNS).indexOf(column)]);
            }
        }
        return cursor;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        final long id = ContentUris.parseId(uri);
        for (File file : scan()) {
            if (ids.get(file.getPath()) == id) {
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }
        throw new FileNotFoundException(uri.toString());
    }

    /**
     * All image files under external storage, in path order; new ones get the next id.
     */
    private List<File> scan() {
        final List<File> files = new ArrayList<File>();
        collect(Environment.getExternalStorageDirectory(), files);
        Collections.sort(files);
        for (File file : files) {
            if (!ids.containsKey(file.getPath())) {
                ids.put(file.getPath(), ids.size() + 1L);
            }
        }
        return files;
    }

    private static void collect(File folder, List<File> files) {
        final File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            final String name = child.getName().toLowerCase(Locale.ROOT);
            if (child.isDirectory()) {
                collect(child, files);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                files.add(child);
            }
        }
    }

    /**
     * Values in the order of COLUMNS. As on a device, the bucket id is the hash of the folder's
     * lower-case path and DATE_ADDED is in seconds.
     */
    private Object[] row(File file) {
        final File folder = file.getParentFile();
        final boolean png = file.getName().toLowerCase(Locale.ROOT).endsWith(".png");
        return new Object[]{ids.get(file.getPath()), file.getPath(),
                folder.getPath().toLowerCase(Locale.ROOT).hashCode(), folder.getName(),
                file.lastModified() / 1000, png ? "image/png" : "image/jpeg"};
    }

    private static Comparator<Object[]> comparator(String sortOrder) {
        final String[] terms = sortOrder.split(",");
        return new Comparator<Object[]>() {
            @Override
            @SuppressWarnings("unchecked")
            public int compare(Object[] a, Object[] b) {
                for (String term : terms) {
                    final String[] words = term.trim().split("\\s+");
                    final int index = Arrays.asList(COLUMNS).indexOf(words[0]);
                    int result = ((Comparable<Object>) a[index]).compareTo(b[index]);
                    if (words.length > 1 && words[1].equalsIgnoreCase("DESC")) {
                        result = -result;
                    }
                    if (result != 0) {
                        return result;
                    }
                }
                return 0;
            }
        };
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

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
