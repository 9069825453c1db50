// Stand-in for the path table of androidx.core.content.FileProvider (AndroidX core): the named
// roots of one provider authority.
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;

public final class FileRoots {
    public final String authority;
    /** Root name -> canonical folder, in the order the paths file lists them. */
    public final LinkedHashMap<String, File> roots = new LinkedHashMap<>();

    public FileRoots(String authority) {
        this.authority = authority;
    }

    public void add(String name, File root) throws IOException {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("Name must not be empty");
        }
        roots.put(name, root.getCanonicalFile());
    }

    /** The file a content URI path ("/name/relative") names; it must stay inside its root. */
    public File fileFor(String path) throws IOException {
        String trimmed = path.startsWith("/") ? path.substring(1) : path;
        int slash = trimmed.indexOf('/');
        File root = slash > 0 ? roots.get(trimmed.substring(0, slash)) : null;
        if (root == null) {
            throw new IllegalArgumentException("Unable to find configured root for " + path);
        }
        File file = new File(root, trimmed.substring(slash + 1)).getCanonicalFile();
        if (!file.getPath().startsWith(root.getPath() + '/')) {
            throw new SecurityException("Resolved path jumped beyond configured root");
        }
        return file;
    }
}
