package com.telbetix.kokos.ufr.util;

/**
 * The parts of a J9 code, "&lt;repository code&gt;/&lt;path&gt;/&lt;file name&gt;" (e.g. "docs/in/orders.xml"): the form
 * of the file service's shared-folder codes, "&lt;alias&gt;/&lt;path&gt;".
 */
public class PathUtils {

    /** The code's first element ("docs" of "docs/in/orders.xml"); empty when the code has one element only. */
    public static String extractRepositoryCode(String code) {
        int slash = code.indexOf('/');
        // A leading slash gives an empty code: "/in/a.xml" gives "".
        return slash < 0 ? "" : code.substring(0, slash);
    }

    /** The code's last element ("orders.xml"). */
    public static String getFileName(String code) {
        // With no slash lastIndexOf gives -1, so the whole code is the name.
        return code.substring(code.lastIndexOf('/') + 1);
    }

    /** The code less its last element ("docs/in"); empty when the code has one element only. */
    public static String getParentPath(String code) {
        int slash = code.lastIndexOf('/');
        return slash < 0 ? "" : code.substring(0, slash);
    }

    /** The path less its first element, the repository code ("in/orders.xml" of "docs/in/orders.xml"). */
    public static String removeRepositoryCodePrefix(String path) {
        int slash = path.indexOf('/');
        // With no slash the result is empty, not the path: "docs" gives "".
        return slash < 0 ? "" : path.substring(slash + 1);
    }

    /** The extension of the code's file name, without its dot ("xml"); empty when the name has none. */
    public static String getFileExtension(String code) {
        String name = getFileName(code);
        // The last dot of the file name counts, so "a.tar.gz" gives "gz"; dots in folders are
        // ignored because the name is taken first.
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }
}
