/*
 * Pairs a request object with the filesystem path its key resolves to. The key's leading share
 * alias, matched regardless of case, is replaced by the share's configured value. A result that
 * contains a .. element is kept only if it still lies under that value after normalizing. Keys
 * that start with public and match no alias resolve under /mnt/public.
 */
package com.telbetix.kokos.me.fileservice.model;

import com.telbetix.kokos.sdk.fun.FunObject;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TelbetixPathObject {

    FunObject obj;
    Path actualPath;

    public TelbetixPathObject(FunObject obj) {
        this.obj = obj;
        // Reads the shared configuration, so initConfiguration has to run first. If the key
        // matches no alias, or climbs out of its share, the lookup gives null and requireNonNull
        // throws NullPointerException.
        this.actualPath = Paths.get(Objects.requireNonNull(getActualPathFromMap(obj.getK(), FileServiceConfig.getInstance().getSharesMap())));
    }

    public FunObject getObj() {
        return obj;
    }

    public void setObj(FunObject obj) {
        this.obj = obj;
    }

    public Path getActualPath() {
        return actualPath;
    }

    public void setActualPath(Path actualPath) {
        this.actualPath = actualPath;
    }

    /**
     * Matches target in any case and inserts replacement exactly as given at every match, e.g.
     * input Docs/x, target docs and replacement D give D/x.
     */
    public static String replacePreservingCase(String input, String target, String replacement) {
        Pattern pattern = Pattern.compile(Pattern.quote(target), Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(input);
        // the replacement is quoted so that $ and \ are taken literally
        return matcher.replaceAll(m -> Matcher.quoteReplacement(replacement));
    }

    public static String replaceFirstPreservingCase(String input, String target, String replacement) {
        Pattern pattern = Pattern.compile(Pattern.quote(target), Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(input);
        return matcher.replaceFirst(m -> Matcher.quoteReplacement(replacement));
    }

    public static String getActualPathFromMap(String pathTelbetix, Map<String, String> map) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String alias = entry.getKey();
            // Entries are tried in the map's iteration order, and the first alias that equals the
            // whole key or is followed by / wins. For example, with docs mapped to /mnt/s1,
            // Docs/a.txt becomes /mnt/s1/a.txt.
            if (pathTelbetix.equalsIgnoreCase(alias) || pathTelbetix.toLowerCase().startsWith(alias.toLowerCase() + "/")) {
                // Only the leading occurrence of the alias is replaced, so an alias repeated later
                // in the path is kept as is.
                String mapped = replaceFirstPreservingCase(pathTelbetix, alias, entry.getValue());
                return staysUnder(entry.getValue(), mapped) ? mapped : null;
            }
        }
        // Unlike an alias, this prefix needs no / after it.
        if (pathTelbetix.toLowerCase().startsWith("public")) {
            String mapped = replaceFirstPreservingCase(pathTelbetix, "public", "/mnt/public");
            return staysUnder("/mnt/public", mapped) ? mapped : null;
        }
        return null;
    }

    private static boolean staysUnder(String root, String mapped) {
        Path mappedPath = Paths.get(mapped);
        boolean hasParentRef = false;
        for (Path element : mappedPath) {
            if ("..".equals(element.toString())) {
                hasParentRef = true;
                break;
            }
        }
        // Without a .. element the mapped text already begins with the root value, so no
        // normalizing is needed.
        if (!hasParentRef) {
            return true;
        }
        Path rootPath = Paths.get(root).normalize();
        Path normalized = mappedPath.normalize();
        // A root with no name elements would contain every relative path, so the result must
        // instead stay relative and must not begin with ..
        if (rootPath.toString().isEmpty()) {
            return !normalized.isAbsolute() && !normalized.startsWith("..");
        }
        // Path.startsWith compares whole name elements, so /mnt/s10 is not under /mnt/s1. For
        // example, /mnt/s1/../../etc normalizes to /etc and fails.
        return normalized.startsWith(rootPath);
    }
}
