/*
 * Static helpers that turn RPG source locations (URIs, paths, bare names) into program names and
 * copy ids, find RPG sources and reload metadata under workspace folders, and prepare a debug
 * session. In createDebuggingSrcMgr the context's program finder list is first changed in place by
 * addUserPathsOnTheTopOfProgramFinders, then the reload config is rebuilt with a cached metadata
 * producer, then a source supplier is obtained, and only then is the finder list pushed into the
 * system interface. Folder lookups use the session's RPG folder name and either the configured
 * local workspace or the session's workspace folders. No mutable static state is kept; each
 * metadata producer has its own lookup cache.
 */
package com.telbetix.jardis.jariko.commons;

import com.telbetix.dbnative.ConnectionConfig;
import com.telbetix.dbnative.DBNativeAccessConfig;
import com.telbetix.jardis.core.Context;
import com.telbetix.jardis.core.JardisConsts;
import com.telbetix.jardis.core.JardisSession;
import com.telbetix.jardis.core.dap.model.Source;
import com.telbetix.jardis.jariko.dap.handler.DebuggingSourcesMgr;
import com.telbetix.jardis.jariko.dap.handler.JarikoDebugeeContext;
import com.telbetix.jardis.jariko.lsp.handler.FileSystemWorkspaceMgr;
import com.telbetix.jardis.jariko.lsp.model.WorkspaceMgr;
import com.telbetix.jardis.jariko.test.DOPED;
import com.telbetix.rpgparser.execution.Configuration;
import com.telbetix.rpgparser.execution.Options;
import com.telbetix.rpgparser.execution.ReloadConfig;
import com.telbetix.rpgparser.interpreter.FeaturesFactory;
import com.telbetix.rpgparser.interpreter.FileMetadata;
import com.telbetix.rpgparser.interpreter.JarikoVersion;
import com.telbetix.rpgparser.jvminterop.JavaSystemInterface;
import com.telbetix.rpgparser.parsing.ast.CompilationUnit;
import com.telbetix.rpgparser.parsing.ast.CompositeStatement;
import com.telbetix.rpgparser.parsing.ast.Statement;
import com.telbetix.rpgparser.parsing.facade.CopyBlock;
import com.telbetix.rpgparser.parsing.facade.CopyId;
import com.telbetix.rpgparser.parsing.facade.SourceReference;
import com.telbetix.rpgparser.parsing.facade.SourceReferenceType;
import com.telbetix.rpgparser.rpginterop.DirRpgProgramFinder;
import com.telbetix.rpgparser.rpginterop.RpgProgramFinder;
import com.telbetix.rpgparser.rpginterop.Rpg_systemKt;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JarikoUtils {

    private static final String AT_POSITION_REGEXP = "at:?\\s+Position\\(start=Line\\s+\\d+,\\s+Column\\s+\\d+,\\s+end=Line\\s+\\d+,\\s+Column\\s+\\d+\\)";
    private static final Logger LOGGER = LoggerFactory.getLogger(JarikoUtils.class);

    /**
     * @param uri rpgle or sqlrpgle full path
     * @return not qualified program name. Eg: JARIKO
     */
    public static String extractProgramName(URI uri) {
        // TODO: Check if passing Path as string is an acceptable solution
        return extractProgramName(uriToPath(uri).toString());
    }

    /**
     * @param pathOrName rpgle or sqlrpgle full path or file name
     * @return not qualified program name. Eg: JARIKO
     */
    public static String extractProgramName(String pathOrName) {
        // Backslashes become slashes so Windows-style input also splits into names, e.g.
        // "C:\src\mypgm.rpgle" yields the file name "mypgm.rpgle" and returns "MYPGM".
        Path path = FileSystems.getDefault().getPath(pathOrName.replaceAll("\\\\", "/"));
        String name = path.getFileName().toString();
        // The extension test is case sensitive, so "PGM.RPGLE" falls through to the last branch
        // and comes back as "PGM.RPGLE".
        if (name.endsWith(".rpgle")) {
            return name.substring(0, name.indexOf(".rpgle")).toUpperCase();
        } else if (name.endsWith(".sqlrpgle")) {
            return name.substring(0, name.indexOf(".sqlrpgle")).toUpperCase();
        } else {
            // Any other name is only uppercased with its extension kept, e.g. "pgm.txt" gives
            // "PGM.TXT".
            return name.toUpperCase();
        }
    }

    /**
     * @param uri copy full path
     * @return true if the uri refers to a copy
     */
    public static boolean isCopy(URI uri) {
        // TODO: Check if passing Path as string is an acceptable solution
        return isCopy(uriToPath(uri).toString());
    }

    /**
     * For "jar" URIs the text after the first "!" becomes the path
     * ("jar:file:/x.jar!/rpg/PGM.rpgle" gives "/rpg/PGM.rpgle"); without "!" the four characters
     * "jar:" are cut off. On Windows the whole URI goes to Paths.get so the drive is kept;
     * elsewhere only the URI's path part is used.
     */
    public static Path uriToPath(URI uri) {
        if (uri.getScheme().equals("jar")) {
            if (uri.toString().contains("!")) {
                String[] parts = uri.toString().split("!");
                return Paths.get(parts[1]);
            } else {
                return Paths.get(uri.toString().substring(4));
            }
        } else if (System.getProperty("os.name").toLowerCase().contains("windows")) {
            return Paths.get(uri);
        } else {
            return Paths.get(uri.getPath());
        }
    }

    /**
     * A "jar" URI without "!" names a classpath resource rather than a file inside a specific
     * archive, so it is loaded through the resource finder's class loader; every other URI is
     * opened through its URL. Content is always decoded as UTF-8.
     */
    public static String readUri(URI uri) throws IOException {
        if (uri.getScheme().equals("jar") && !uri.toString().contains("!")) {
            // this code allows reading Strings from resources inside jar file
            ClassLoader classLoader = ResourceProgramFinderClassloaderFactory.newInstance().createClassLoader();
            String path = uri.toString().replace("jar:", "");
            // ClassLoader resource names take no leading slash, so one is stripped; a missing
            // resource comes back as a null stream and is reported as IOException.
            try (InputStream in = classLoader.getResourceAsStream(path.replaceAll("^/", ""))) {
                if (in == null) {
                    throw new IOException("Resource not found: " + path);
                }
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } else {
            try (InputStream in = uri.toURL().openStream()) {
                if (in == null) {
                    throw new IOException("Resource not found: " + uri);
                }
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
    }

    /**
     * @param pathOrName copy full path or copy name
     * @return true if pathOrName refers to a copy
     */
    public static boolean isCopy(String pathOrName) {
        // Null consumers mean only the yes/no answer is computed and nothing is reported back.
        return isCopy(pathOrName, null, null);
    }

    /**
     * @param uri copy full path
     * @return qualified copy name. Eg: QILEGEN/MYCOPY
     */
    public static String extractCopyName(URI uri) {
        // TODO: Check if passing Path as string is an acceptable solution
        return extractCopyName(uriToPath(uri).toString());
    }

    /**
     * @param pathOrName copy full path or copy name
     * @return qualified copy name. Eg: QILEGEN/MYCOPY
     */
    public static String extractCopyName(String pathOrName) {
        return extractCopyId(pathOrName).toString();
    }

    /**
     * @param pathOrName copy full path or copy name
     * @return copy id
     */
    public static CopyId extractCopyId(String pathOrName) {
        // The holders let the method references passed to isCopy write file and member back into
        // this method.
        AtomicReference<String> member = new AtomicReference<>();
        AtomicReference<String> file = new AtomicReference<>();
        if (isCopy(pathOrName, file::set, member::set)) {
            // E.g. ".../QILEGEN/mycopy.rpgle" gives file QILEGEN and member MYCOPY, provided the
            // copy-file rule accepts QILEGEN.
            return new CopyId(null, file.get(), member.get());
        }
        throw new IllegalArgumentException(pathOrName + " is not a copy");
    }

    /**
     * @param pathOrName program name, program full path or copy full path
     * @return true if pathOrName refers to a copy; in that case file and member are passed to the consumers
     */
    private static boolean isCopy(String pathOrName, Consumer<String> fileFound, Consumer<String> memberFound) {
        // Backslashes and commas both become separators, so "QILEGEN,MYCOPY" is read as the two
        // names QILEGEN and MYCOPY, the same as "QILEGEN/MYCOPY".
        Path path = FileSystems.getDefault().getPath(pathOrName.replaceAll("[\\\\,]", "/"));

        // A single name such as "MYPGM" has no parent folder and is never a copy.
        if (path.getNameCount() >= 2) {
            // The parent folder (uppercased) is the copy file and the last name is the member;
            // only the file name decides whether this is a copy.
            String file = path.getName(path.getNameCount() - 2).toString().toUpperCase();
            String member = path.getName(path.getNameCount() - 1).toString().toUpperCase();
            boolean isCopy = JarikoLanguageConfig.CopyFileName.isCopy(file);
            if (isCopy) {
                if (fileFound != null) {
                    fileFound.accept(file);
                }
                if (memberFound != null) {
                    // Only the last word-character extension is removed: "MYCOPY.RPGLE" gives
                    // "MYCOPY", "A.B.C" gives "A.B".
                    memberFound.accept(member.replaceFirst("\\.\\w+$", ""));
                }
            }
            return isCopy;
        } else {
            return false;
        }
    }

    public static JarikoLanguageConfig getJarikoLanguageConfig(Context context) {
        // The settings entry under this key must hold a JarikoLanguageConfig, otherwise the cast
        // throws ClassCastException.
        return (JarikoLanguageConfig) context.getJardisConfiguration().getSettings().get("com.telbetix.jardis.jariko.commons.jarikoConfig");
    }

    /**
     * Without a configured local workspace an anonymous WorkspaceMgr relying only on the
     * interface's default methods is returned; otherwise a filesystem-backed one rooted at the
     * configured folder.
     */
    public static WorkspaceMgr createWorkspaceMgr(Context context, JardisSession jardisSession) {
        JarikoLanguageConfig languageConfig = JarikoUtils.getJarikoLanguageConfig(context);
        if (languageConfig.getLocalWorkspace() == null) {
            return new WorkspaceMgr() {
            };
        } else {
            return new FileSystemWorkspaceMgr(Paths.get(languageConfig.getLocalWorkspace()), jardisSession);
        }
    }

    /**
     * Pre-order, depth-first: a composite statement is added before its body, and nested bodies
     * are flattened recursively, so list order follows source nesting.
     */
    private static void addStatement(List<Statement> statements, Statement statement) {
        statements.add(statement);
        if (statement instanceof CompositeStatement) {
            CompositeStatement compositeStatement = (CompositeStatement) statement;
            compositeStatement.getBody().forEach(it -> addStatement(statements, it));
        }
    }

    /**
     * Statements are gathered in the order main body, subroutines, then each procedure's main
     * body, and each is mapped to the source it lies in, program or copy, with the line relative
     * to that source.
     */
    public static List<SourceReference> getStatements(CompilationUnit compilationUnit, String pgmName) {
        List<Statement> explodeStatements = new ArrayList<>();
        compilationUnit.getMain().getStmts().forEach(it -> addStatement(explodeStatements, it));
        compilationUnit.getSubroutines().forEach(subroutine -> subroutine.getStmts().forEach(it -> addStatement(explodeStatements, it)));
        List<CompilationUnit> procedures = compilationUnit.getProcedures();
        // A compilation unit whose procedure list is null simply contributes no procedure
        // statements.
        if (procedures != null) {
            compilationUnit.getProcedures().forEach(procedure -> procedure.getMain().getStmts().forEach(it -> addStatement(explodeStatements, it)));
        }
        return explodeStatements.stream().map(it -> {
            // Every statement must carry a position; one without a position makes the whole call
            // throw NullPointerException.
            final int line = Objects.requireNonNull(it.getPosition()).getStart().getLine();
            // relativeLine pairs the line inside its own source with the copy block holding it, or
            // with null when the line belongs to the program itself.
            final Pair<Integer, CopyBlock> relativeLine = Objects.requireNonNull(compilationUnit.getCopyBlocks()).relativeLine(line);
            if (relativeLine.component2() == null) {
                return new SourceReference(SourceReferenceType.Program, pgmName, relativeLine.getFirst());
            } else {
                return new SourceReference(SourceReferenceType.Copy, relativeLine.getSecond().getCopyId().toString(), relativeLine.getFirst());
            }
        }).collect(Collectors.toList());
    }

    /**
     * Returns a factory: each call builds a new Configuration, Options, system interface and
     * finder list for the given session, sharing nothing between sessions.
     */
    public static Function<JardisSession, JarikoDebugeeContext> createDefaultContextSupplier(
            Path localWorkspace,
            Function<JardisConsts.LanguageId, String> pathForLanguageConfig) {
        return (JardisSession jardisSession) -> {
            Configuration configuration = new Configuration();
            Options options = new Options();
            // Force path
            jardisSession.setPathByLanguageId(pathForLanguageConfig);
            configuration.setOptions(options);
            JavaSystemInterface javaSystemInterface = new JavaSystemInterface();
            javaSystemInterface.addJavaInteropPackage(DOPED.class.getPackage().getName());

            // one program finder for each rpg folder found in the workspace
            List<RpgProgramFinder> finders = new ArrayList<>();
            // Every folder under the workspace named like the RPG folder gets its own finder, in
            // the sorted order getPaths returns.
            getRpgPaths(localWorkspace, jardisSession).forEach(rpgPath ->
                    finders.add(new UserProgramFinder(rpgPath)));

            return new JarikoDebugeeContext(configuration, javaSystemInterface, finders);
        };
    }

    /**
     * Only directory-based finders are consulted and the first hit wins; a name without a comma is
     * a program looked up as .rpgle then .sqlrpgle, a name "FILE,MEMBER" is a copy.
     */
    private static Function<String, Path> sourcePathSupplier(Supplier<List<RpgProgramFinder>> searchPaths) {
        return name -> {
            AtomicReference<Path> path = new AtomicReference<>();
            searchPaths.get().stream()
                    .filter(it -> it instanceof DirRpgProgramFinder)
                    .collect(Collectors.toList())
                    .forEach(rpgProgramFinder -> {
                        final Path finderPath = Objects.requireNonNull(((DirRpgProgramFinder) rpgProgramFinder).getDirectory()).toPath();
                        // Once a path is set, later finders are skipped.
                        if (path.get() == null) {
                            if (!name.contains(",")) {
                                for (String ext : Arrays.asList("rpgle", "sqlrpgle")) {
                                    String fileName = name.toUpperCase() + "." + ext;
                                    if (finderPath.resolve(fileName).toFile().exists()) {
                                        path.set(finderPath.resolve(name + "." + ext));
                                        // This return only ends the current finder's lambda; the
                                        // remaining finders are still visited but skipped by the
                                        // null check above.
                                        return;
                                    }
                                }
                            } else {
                                // Split at the first comma: "QILEGEN,MYCOPY" gives file QILEGEN
                                // and member MYCOPY, while "A,B,C" gives member "B,C".
                                String file = name.substring(0, name.indexOf(","));
                                String member = name.substring(name.indexOf(",") + 1);
                                CopyId copyId = new CopyId(null, file, member);
                                if (rpgProgramFinder.findCopy(copyId) != null) {
                                    // The copy is resolved first relative to the finder folder's
                                    // parent, then relative to the finder folder itself.
                                    File toFile = Rpg_systemKt.toFile(copyId, finderPath.toFile().getParentFile());
                                    // The copy may not be located under the parent folder
                                    if (toFile == null) {
                                        final String msg = "Copy {} not found at: {}, I try to search at: {}";
                                        LOGGER.warn(msg, copyId,
                                                finderPath.toFile().getParent(),
                                                finderPath.toFile());
                                        // Try at the finder folder itself ...
                                        toFile = Rpg_systemKt.toFile(copyId, finderPath.toFile());
                                    }
                                    if (toFile != null) {
                                        path.set(toFile.toPath());
                                    } else {
                                        LOGGER.error("Copy {} not found, I am not able to get path", copyId);
                                    }
                                }
                            }
                        }
                    });
            // Null when no directory finder holds the source; sourceUriSupplier then falls back to
            // resource finders.
            return path.get();
        };
    }

    /**
     * Looks for a filesystem path first, and only if none exists asks each ResourceProgramFinder
     * for a URL, stopping at the first one found; the finder list is re-read from the supplier on
     * every lookup.
     */
    public static Function<String, URI> sourceUriSupplier(Supplier<List<RpgProgramFinder>> programFinders) {
        return name -> {
            Path path = sourcePathSupplier(programFinders).apply(name);
            if (path != null) {
                return path.toUri();
            } else {
                AtomicReference<URI> uri = new AtomicReference<>();
                programFinders.get().forEach(instanceOfRpgProgramFinder -> {
                    // A URI already found skips all later finders.
                    if (uri.get() != null) {
                        return;
                    }
                    if (instanceOfRpgProgramFinder instanceof ResourceProgramFinder) {
                        ResourceProgramFinder rpgProgramFinder = (ResourceProgramFinder) instanceOfRpgProgramFinder;
                        try {
                            if (!name.contains(",")) {
                                try {
                                    URL url = rpgProgramFinder.getRpgProgramURL(name);
                                    if (url != null) {
                                        uri.set(url.toURI());
                                    }
                                } catch (Exception e) {
                                    // Checked failures from URL lookup or URI conversion are
                                    // rethrown unchecked; the outer catch wraps them once more.
                                    throw new RuntimeException(e);
                                }
                            } else {
                                String file = name.substring(0, name.indexOf(","));
                                String member = name.substring(name.indexOf(",") + 1);
                                CopyId copyId = new CopyId(null, file, member);
                                try {
                                    URL url = rpgProgramFinder.getCopyURL(copyId);
                                    if (url != null) {
                                        uri.set(url.toURI());
                                    }
                                } catch (Exception e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
                return uri.get();
            }
        };
    }

    /**
     * Inserts user program finders at the head of the list, keeping their own relative order, so
     * they are searched before existing finders; a folder already covered by a UserProgramFinder
     * is skipped, so repeated calls add no duplicates.
     */
    public static void addUserPathsOnTheTopOfProgramFinders(List<RpgProgramFinder> programFinders, String localWorkspace, JardisSession jardisSession) {
        final String rpgFolder = jardisSession.getPathByLanguageId().apply(JardisConsts.LanguageId.RPG);
        List<Path> userProgramFindersPaths = programFinders.stream().filter(it -> it instanceof UserProgramFinder)
                .map(rpgProgramFinder -> ((UserProgramFinder) rpgProgramFinder).getPath())
                .collect(Collectors.toList());

        AtomicInteger headPosition = new AtomicInteger(0);

        List<Path> userPaths = new ArrayList<>();
        if (localWorkspace != null) {
            // E.g. workspace "/ws", OS user "U1" and RPG folder "rpg" give "/ws/users/U1/rpg",
            // used only if it exists.
            Path userPath = Paths.get(localWorkspace).resolve("users").resolve(jardisSession.getOsUser()).resolve(rpgFolder);
            if (Files.exists(userPath)) {
                userPaths.add(userPath);
            }
        } else {
            // Without a local workspace every RPG folder found in the session's workspace folders
            // is used.
            userPaths.addAll(getRpgPaths(null, jardisSession));
        }

        userPaths.stream().filter(pathToLoad -> !userProgramFindersPaths.contains(pathToLoad))
                .forEach(rpgPath -> {
                    try {
                        programFinders.add(headPosition.getAndIncrement(),
                                new UserProgramFinder(rpgPath));
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });

        // A resource finder is added only if none is present, placed right after the newly
        // inserted user finders; removeUserProgramFinders undoes both kinds of insertion.
        if (programFinders.stream().noneMatch(it -> it instanceof ResourceProgramFinder)) {
            programFinders.add(headPosition.getAndIncrement(),
                    new ResourceProgramFinder(jardisSession.getPathByLanguageId().apply(JardisConsts.LanguageId.RPG)));
        }
    }

    public static void updateReloadConfig(Configuration configuration, String localWorkspace, JardisSession jardisSession) {
        // A new, empty cache is passed each time, so metadata lookups are remembered only for the
        // producer created here.
        final ReloadConfig reloadConfig = createReloadConfig(configuration.getReloadConfig(), localWorkspace == null ? null : Paths.get(localWorkspace), jardisSession, new HashMap<>());
        configuration.setReloadConfig(reloadConfig);
    }

    /**
     * On localWorkspace there can be only one folder
     *
     * @throws IllegalStateException
     */
    public static void validateJardisSession(Context context, JardisSession jardisSession) throws IllegalStateException {
        // The single-folder rule applies only when a local workspace is configured; with none, any
        // number of folders passes.
        if (JarikoUtils.getJarikoLanguageConfig(context).getLocalWorkspace() != null) {
            if (jardisSession.getUserWorkspaceFolders().size() > 1) {
                throw new IllegalStateException("Jardis is set to work with local workspace. "
                        + "In this case your workspace, which currently is  composed by: "
                        + jardisSession.getUserWorkspaceFolders() + " is wrong because cannot contain more than one folder");
            }
        }
    }

    public static List<Path> getRpgPaths(Path localWorkspace, JardisSession jardisSession) {
        // The folder name searched for comes from the session's RPG language mapping.
        final String pathComponent = jardisSession.getPathByLanguageId().apply(JardisConsts.LanguageId.RPG);
        return getPaths(localWorkspace, jardisSession, pathComponent);
    }

    /**
     * With no existing config an empty native DB access config is created; otherwise its native
     * access config is kept and its metadata producer becomes the fallback of the new one.
     */
    private static ReloadConfig createReloadConfig(ReloadConfig reloadConfig, Path localWorkspace, JardisSession jardisSession, Map<String, Optional<File>> cache) {
        if (reloadConfig == null) {
            List<ConnectionConfig> configs = new ArrayList<>();
            return new ReloadConfig(
                    new DBNativeAccessConfig(configs),
                    createMetaDataProducer(localWorkspace, jardisSession, cache, null));
        } else {
            return new ReloadConfig(
                    reloadConfig.getNativeAccessConfig(),
                    createMetaDataProducer(localWorkspace, jardisSession, cache, reloadConfig.getMetadataProducer()));
        }
    }

    private static Function1<String, FileMetadata> createMetaDataProducer(Path localWorkspace, JardisSession jardisSession, Map<String, Optional<File>> cache, Function1<String, FileMetadata> providedMetadataProducer) {
        // Metadata folders are resolved once, when the producer is built; folders created later
        // are not seen.
        List<Path> metadataDirs = getReloadMetadataPaths(localWorkspace, jardisSession);
        List<File> metadataFiles = metadataDirs.stream().map(Path::toFile).collect(Collectors.toList());
        return dbFile -> {
            // Misses are cached too, as Optional.empty, so each database file name is searched on
            // disk at most once per cache.
            Optional<File> found = cache.computeIfAbsent(dbFile, (key) -> findMetadata(metadataFiles, key));
            if (found.isPresent()) {
                try (InputStream in = Files.newInputStream(found.get().toPath())) {
                    // Only the file lookup is cached; the metadata is parsed from the file again
                    // on every call.
                    return FileMetadata.createInstance(in);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            } else {
                // With no metadata file found, the earlier producer answers if there is one,
                // otherwise null is returned.
                return providedMetadataProducer != null ? providedMetadataProducer.invoke(dbFile) : null;
            }
        };
    }

    private static List<Path> getReloadMetadataPaths(Path localWorkspace, JardisSession jardisSession) {
        // Folders named "reload-metadata" take precedence; "RELOAD_METADATA" folders are used only
        // when none of the first kind exist.
        final List<Path> legacyMetadataPaths = getPaths(localWorkspace, jardisSession, "reload-metadata");
        if (legacyMetadataPaths.isEmpty()) {
            return getPaths(localWorkspace, jardisSession, "RELOAD_METADATA");
        }
        return legacyMetadataPaths;
    }

    /**
     * Walks each workspace folder fully and keeps directories whose last name equals pathComponent
     * exactly, sorted within each workspace; the workspace root itself qualifies when its own name
     * matches.
     */
    static List<Path> getPaths(Path localWorkspace, JardisSession jardisSession, final String pathComponent) {
        final List<Path> workspaceFolders = localWorkspace != null ? Collections.singletonList(localWorkspace) : jardisSession.getUserWorkspaceFoldersPaths();
        final List<Path> paths = new ArrayList<>();
        try {
            for (Path workspace : workspaceFolders) {
                if (Files.exists(workspace)) {
                    Files.walk(workspace)
                            .filter(path -> path.toFile().isDirectory() && !workspace.relativize(path).toString().startsWith("users"))
                            .filter(path -> path.getFileName().toString().equals(pathComponent))
                            .sorted()
                            .forEach(paths::add);
                }
            }
        } catch (IOException e) {
            // Walk failures surface as unchecked exceptions.
            throw new RuntimeException(e);
        }
        return paths.stream()
                .filter(path -> !path.toString().toUpperCase().replace("\\", "/").contains("/BIN"))
                .collect(Collectors.toList());
    }

    /**
     * Removes every UserProgramFinder and every ResourceProgramFinder, leaving all other finders
     * in their original order.
     */
    public static void removeUserProgramFinders(List<RpgProgramFinder> programFinders) {
        List<RpgProgramFinder> userProgramFinders = programFinders.stream().filter(it -> it instanceof UserProgramFinder).collect(Collectors.toList());
        programFinders.removeAll(userProgramFinders);
        programFinders.removeIf(programFinder -> programFinder instanceof ResourceProgramFinder);
    }

    public static String clearErrorMessage(String errorMessage) {
        if (errorMessage == null) {
            return "";
        }
        // Every position suffix is removed, not only the first; null input gives an empty string.
        return errorMessage.replaceAll(AT_POSITION_REGEXP, "");
    }

    /**
     * Take the message set by an exception during RPG execution and split it into
     * its different subcomponents
     *
     * @param errorMessage
     * @return list of issues, one element for each issue
     */
    public static Collection<String> extractIssues(String errorMessage) {
        if (errorMessage == null) {
            // Null input gives an empty list rather than a single empty issue.
            return Collections.emptyList();
        }
        // sort of workaround to manage multiple issues
        // eg:
        // |Program UNITTEST - Issue executing ZZRETTA at line 6.
        // |Program UNITTEST - Issue executing ZZCALL at line 8.
        errorMessage = errorMessage.replaceAll("\\n|\\r\\n", "");

        final Pattern pattern = Pattern.compile("Program (\\w|£)+ - Issue executing \\w+ at line (\\d+)\\.");
        final Matcher matcher = pattern.matcher(errorMessage);
        List<String> issues = new ArrayList<>();
        int end = 0;
        // Each match becomes one issue; text before the first match or between matches is not
        // kept.
        while (matcher.find()) {
            end = matcher.end();
            issues.add(matcher.group());
        }
        if (issues.isEmpty()) {
            // No pattern found
            issues.add(errorMessage);
        } else if (end < errorMessage.length()) {
            // Error message found, but not complete
            // I add remaining string to last issue
            issues.set(issues.size() - 1, issues.get(issues.size() - 1) + errorMessage.substring(end));
        }
        return issues;
    }

    public static String createMD5Hash(String input) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        // getBytes uses the platform's default charset, so non-ASCII input can hash differently on
        // machines with different defaults.
        byte[] messageDigest = md.digest(input.getBytes());
        return convertToHex(messageDigest);
    }

    public static DebuggingSourcesMgr createDebuggingSrcMgr(
            com.telbetix.jardis.core.dap.handler.Context context,
            JardisSession jardisSession) {
        JarikoLanguageConfig jarikoConfig = getJarikoLanguageConfig(context);
        // A fresh debuggee context is built from the language config for this session before the
        // shared setup runs.
        final JarikoDebugeeContext jarikoDebugeeContext = jarikoConfig.createLaunchedProgramContext(jardisSession);
        return createDebuggingSrcMgr(context, jarikoDebugeeContext, jardisSession);
    }

    public static DebuggingSourcesMgr createDebuggingSrcMgr(
            com.telbetix.jardis.core.dap.handler.Context context,
            JarikoDebugeeContext jarikoDebugeeContext,
            JardisSession jardisSession) {
        JarikoLanguageConfig jarikoConfig = getJarikoLanguageConfig(context);
        // Finders are changed first because the reload config, the source supplier and the system
        // interface below all work from this updated list.
        JarikoUtils.addUserPathsOnTheTopOfProgramFinders(
                jarikoDebugeeContext.getProgramFinders(),
                jarikoConfig.getLocalWorkspace(),
                jardisSession
        );

        JarikoUtils.updateReloadConfig(jarikoDebugeeContext.getConfiguration(), jarikoConfig.getLocalWorkspace(), jardisSession);

        Function<String, Source> sourceSupplier = jarikoConfig.getSourceSupplier(jardisSession.getUserWorkspaceFolders(), jarikoDebugeeContext);

        // Folders in program finders can change, so changes are applied to the SystemInterface too
        jarikoDebugeeContext.getJavaSystemInterface().getRpgSystem().replaceProgramFinders(jarikoDebugeeContext.getProgramFinders());

        // Debugging information is switched on in the options before the manager is handed the
        // context.
        jarikoDebugeeContext.getConfiguration().getOptions().setDebuggingInformation(true);
        return new DebuggingSourcesMgr(jarikoDebugeeContext, sourceSupplier);
    }

    public static JarikoVersion getJarikoVersion() {
        // The version comes from the library's feature factory singleton.
        return FeaturesFactory.INSTANCE.getJarikoVersionVersion();
    }

    // ------------------------------ Private methods ------------------------------

    private static String convertToHex(final byte[] messageDigest) {
        // Signum 1 reads the digest bytes as an unsigned number; toString(16) drops leading zeros,
        // so the loop pads back to the 32 hex digits of a 16-byte MD5 digest (a digest starting
        // with byte 0x0a yields 31 digits before padding).
        BigInteger bigint = new BigInteger(1, messageDigest);
        String hexText = bigint.toString(16);
        while (hexText.length() < 32) {
            hexText = "0".concat(hexText);
        }
        return hexText;
    }

    private static Optional<File> findMetadata(List<File> metadataDirs, String dbfile) {
        // Returns the first file, in folder order, whose name with ".json" removed equals the
        // database file name ignoring case, e.g. "CUSTOMER.json" matches "customer"; a folder that
        // cannot be listed makes requireNonNull throw.
        return metadataDirs.stream()
                .flatMap(dir -> Arrays.stream(Objects.requireNonNull(dir.listFiles())))
                .filter(file -> file.getName().replace(".json", "").equalsIgnoreCase(dbfile))
                .findFirst();
    }

}
