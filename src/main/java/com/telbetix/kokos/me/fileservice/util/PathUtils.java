package com.telbetix.kokos.me.fileservice.util;

import com.telbetix.kokos.me.fileservice.model.FileServiceConfig;
import com.telbetix.kokos.me.fileservice.model.TelbetixPathObject;

import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Path checks of the file services: filters, existence, authorisation, variables and the form a
 * path is shown in.
 */
public class PathUtils {

    /**
     * Keeps the entries whose name matches one of the filter's globs (";"-separated, e.g.
     * "*.PNG;*.GIF", any case) and none of the exclusion's; "*" or an empty filter keeps all.
     */
    public static Predicate<Path> applyFilters(String filter, String exclusion) {
        List<PathMatcher> included = matchers(filter);
        List<PathMatcher> excluded = matchers(exclusion);
        return path -> {
            // The name is lowercased, and so are the globs, which makes matching case-insensitive.
            Path name = Paths.get(path.getFileName().toString().toLowerCase(Locale.ROOT));
            // No include globs means every entry is included; the exclusions still apply.
            boolean in = included.isEmpty() || included.stream().anyMatch(m -> m.matches(name));
            return in && excluded.stream().noneMatch(m -> m.matches(name));
        };
    }

    private static List<PathMatcher> matchers(String globs) {
        List<PathMatcher> matchers = new ArrayList<>();
        // The same rule holds for the exclusion, so an exclusion equal to the all-filter value
        // excludes nothing.
        if (globs == null || globs.isBlank() || FileServiceConstants.LISTYPE_PARAM_FILT_ALL.equals(globs.trim())) {
            return matchers;
        }
        // Blank pieces, e.g. from "*.png;;*.gif" or a trailing ";", are skipped.
        for (String glob : globs.split(";")) {
            if (!glob.isBlank()) {
                matchers.add(FileSystems.getDefault().getPathMatcher("glob:" + glob.trim().toLowerCase(Locale.ROOT)));
            }
        }
        return matchers;
    }

    public static void checkExists(Path path) throws Exception {
        if (!Files.exists(path)) {
            throw new Exception("Path " + path.getFileName() + " doesn't exist");
        }
    }

    public static void checkIsDir(Path path) throws Exception {
        if (!Files.isDirectory(path)) {
            throw new Exception("Path " + path.getFileName() + " is not a directory");
        }
    }

    public static void checkIsFile(Path path) throws Exception {
        if (!Files.isRegularFile(path)) {
            throw new Exception("Path " + path.getFileName() + " is not a file");
        }
    }

    /**
     * A path is authorised when, once its ".." steps are applied, it lies in a configured share
     * alias or in the app's own public folder ("public/&lt;app&gt;"); otherwise this throws.
     */
    public static void isAuthorized(String path, String app) throws Exception {
        // Backslashes become "/" so the prefix checks work with either separator. For example
        // "docs/../../etc" normalizes to "../etc" and is refused below.
        String normalized = Paths.get(path).normalize().toString().replace('\\', '/');
        String lower = normalized.toLowerCase(Locale.ROOT);
        boolean authorized = false;
        if (!normalized.startsWith("..")) {
            for (String alias : FileServiceConfig.getInstance().getSharesMap().keySet()) {
                String aliasLower = alias.toLowerCase(Locale.ROOT);
                // Requiring "/" after the alias keeps alias "doc" from authorising "docs/a".
                authorized |= lower.equals(aliasLower) || lower.startsWith(aliasLower + "/");
            }
            // For example app "app1" authorises "public/app1" and "Public/APP1/x" but not
            // "public/app1x".
            String appFolder = ("public/" + app).toLowerCase(Locale.ROOT);
            authorized |= lower.equals(appFolder) || lower.startsWith(appFolder + "/");
        }
        if (!authorized) {
            throw new Exception("Path " + path + " is not authorized for app " + app);
        }
    }

    /** The path as a user sees it: without the "/mnt/" mount prefix. */
    public static String getNoMountOutputPath(Path path) {
        String value = path.toString().replace('\\', '/');
        // Only a leading prefix is removed, e.g. "/mnt/docs/a.txt" gives "docs/a.txt".
        return value.startsWith(FileServiceConstants.MOUNT_PREFIX)
                ? value.substring(FileServiceConstants.MOUNT_PREFIX.length()) : value;
    }

    /** Replaces each ${name} with the session variable of that name; unknown names stay as written. */
    public static String resolveVariablesFromContext(String value, Map<String, String> variables) {
        String resolved = value;
        if (resolved != null && variables != null) {
            for (Map.Entry<String, String> variable : variables.entrySet()) {
                // A plain text replace, not a regex. A value that itself holds "${...}" may be
                // replaced by a later entry, depending on map order.
                resolved = resolved.replace("${" + variable.getKey() + "}", variable.getValue());
            }
        }
        return resolved;
    }

    /** The FUN code of an entry under a path object, e.g. "docs/sub" + "a.txt" gives "docs/sub/a.txt". */
    public static String getTelbetixCode(TelbetixPathObject parent, Path entry) {
        // relativize needs both paths to be of the same kind, both absolute or both relative. The
        // folder itself gives "" and so keeps its own code.
        String relative = parent.getActualPath().relativize(entry).toString().replace('\\', '/');
        String code = parent.getObj().getK();
        return relative.isEmpty() ? code : code + "/" + relative;
    }
}
