// Stand-in for androidx.core.content.FileProvider (AndroidX core): serves files under the roots
// named by the provider's android.support.FILE_PROVIDER_PATHS meta-data through content URIs.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;

import unnamed.FileRoots;

/**
 * Unlike AndroidX's FileProvider, this stub does not override attachInfo, so it does not refuse a
 * provider that is exported or lacks grantUriPermissions.
 */
public class FileProvider extends ContentProvider {
    private static final String META_DATA = "android.support.FILE_PROVIDER_PATHS";

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Reads the paths of the provider with this authority; resId 0 takes the manifest's meta-data. */
    public static FileRoots readRoots(Context context, String authority, int resId) {
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) {
            throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
        }
        XmlResourceParser parser = resId != 0 ? context.getResources().getXml(resId) : info.loadXmlMetaData(pm, META_DATA);
        if (parser == null) {
            throw new IllegalArgumentException("Missing " + META_DATA + " meta-data");
        }
        FileRoots roots = new FileRoots(authority);
        try {
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                File base = type == XmlPullParser.START_TAG ? base(context, parser.getName()) : null;
                if (base != null) {
                    String path = parser.getAttributeValue(null, "path");
                    roots.add(parser.getAttributeValue(null, "name"), path != null ? new File(base, path) : base);
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to parse " + META_DATA + " meta-data", e);
        } finally {
            parser.close();
        }
        return roots;
    }

    /** Drops a trailing '/'. */
    public static String removeTrailingSlash(String path) {
        return path.length() > 0 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    private static File base(Context context, String tag) {
        switch (tag) {
            case "root-path":
                return new File("/");
            case "files-path":
                return context.getFilesDir();
            case "cache-path":
                return context.getCacheDir();
            case "external-path":
                return Environment.getExternalStorageDirectory();
            case "external-files-path":
                File[] files = context.getExternalFilesDirs(null);
                return files.length > 0 ? files[0] : null;
            case "external-cache-path":
                File[] caches = context.getExternalCacheDirs();
                return caches.length > 0 ? caches[0] : null;
            default:
                return null;
        }
    }

    private File file(Uri uri) throws FileNotFoundException {
        try {
            return readRoots(getContext(), uri.getAuthority(), 0).fileFor(uri.getPath());
        } catch (IOException | IllegalArgumentException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = file(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        // Both columns are always returned and projection is ignored, whereas AndroidX's
        // FileProvider returns only the requested display-name and size columns.
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, 1);
        cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        String type = dot >= 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1)) : null;
        return type != null ? type : "application/octet-stream";
    }

    /** Files are only shared, never added through the provider. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Returns null, whereas AndroidX's FileProvider throws UnsupportedOperationException for
        // inserts.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Returns 0, whereas AndroidX's FileProvider throws UnsupportedOperationException for
        // updates.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            return file(uri).delete() ? 1 : 0;
        } catch (FileNotFoundException e) {
            return 0;
        }
    }
}
