/*
 * Finds a DSL source on the local file system as <library path>/<folder>/<name><extension>. Each
 * source type maps to an ordered list of candidate extensions and to a folder. getSource tries the
 * extensions in order and returns the first file that exists, opened as an input stream. The
 * static helpers answer reverse questions against the same extension table.
 */
package com.telbetix.kokos.sdk.dao;

import com.telbetix.kokos.sdk.model.Source;
import com.telbetix.kokos.sdk.model.Source.SourceType;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Implementazione del DAO per la struttura
 * <library>/<subfolder>/<objectName>.<objectExtension>
 */
public class FileSystemDSLSourceDAO implements DSLSourceDAO {

    /**
     * Order within each list is the lookup priority: for SCP_SET, if both A.yaml and A.set exist,
     * getSource returns A.yaml. Every SourceType constant has an entry here.
     */
    private static final Map<SourceType, List<String>> extDictionary = new HashMap<>();

    static {
        extDictionary.put(SourceType.SCP_SCH, List.of(".sch"));
        extDictionary.put(SourceType.SCP_SET, List.of(".yaml", ".set"));
        extDictionary.put(SourceType.SCP_CLO, List.of(".clo"));
        extDictionary.put(SourceType.SCP_LAY, List.of(".lay"));
        extDictionary.put(SourceType.SCP_K21, List.of(".k21"));
        extDictionary.put(SourceType.SCP_277, List.of(".java"));
        extDictionary.put(SourceType.ENTITIES, List.of(".yaml", ".java"));
        extDictionary.put(SourceType.JASRC, List.of(".rpgle"));
        extDictionary.put(SourceType.QILEGEN, List.of(".rpgle"));
        extDictionary.put(SourceType.DSPF, List.of(".dspf"));
        extDictionary.put(SourceType.RELOAD_METADATA, List.of(".json"));
        extDictionary.put(SourceType.COBOL, List.of(".cbl"));
    }

    /**
     * Only the seven SCP_* and ENTITIES types are listed, each mapped to its own enum name;
     * getFilePath falls back to type.name() for the rest, so the folder is always the enum name.
     */
    private static final Map<SourceType, String> folderDictionary;

    static {
        folderDictionary = new HashMap<>();
        folderDictionary.put(SourceType.SCP_SCH, SourceType.SCP_SCH.name());
        folderDictionary.put(SourceType.SCP_SET, SourceType.SCP_SET.name());
        folderDictionary.put(SourceType.SCP_CLO, SourceType.SCP_CLO.name());
        folderDictionary.put(SourceType.SCP_LAY, SourceType.SCP_LAY.name());
        folderDictionary.put(SourceType.SCP_K21, SourceType.SCP_K21.name());
        folderDictionary.put(SourceType.SCP_277, SourceType.SCP_277.name());
        folderDictionary.put(SourceType.ENTITIES, SourceType.ENTITIES.name());
    }

    @Override
    public Optional<Source> getSource(SourceType type, URI library, String dslName) throws IOException {
        List<String> extensions = extDictionary.getOrDefault(type, Collections.emptyList());

        for (String ext : extensions) {
            Path filePath = getFilePath(type, library, dslName, ext);
            if (Files.exists(filePath)) {
                // The stream is opened here and not closed, so whoever receives the Source owns it
                // and must close it.
                return Optional.of(new Source(type, dslName, library, Files.newInputStream(filePath)));
            }
        }
        return Optional.empty();
    }

    private Path getFilePath(SourceType type, URI library, String dslName, String ext) {
        // Only the URI path is used; scheme and host are ignored. Example: library file:/repo,
        // SCP_SET, name A and ext .yaml give /repo/SCP_SET/A.yaml.
        return Paths.get(library.getPath(),folderDictionary.getOrDefault(type, type.name()), dslName + ext);
    }

    /* ============================
       Dictionary helper e getter
       ============================ */

    public static String getExtensionByFolder(SourceType folder) {
        // Returns the preferred (first) extension, e.g. ".yaml" for ENTITIES, or null when the
        // type has no entry or is null.
        List<String> extensions = extDictionary.get(folder);
        return extensions != null ? extensions.getFirst() : null;
    }

    /**
     * Matching is exact and case-sensitive, and the dot is required: ".rpgle" yields JASRC and
     * QILEGEN, while "rpgle" yields none. Result order follows HashMap iteration, so it is not
     * fixed.
     */
    public static List<SourceType> getFoldersByExtension(String extension) {
        List<SourceType> folders = new ArrayList<>();
        for (Map.Entry<SourceType, List<String>> entry : extDictionary.entrySet()) {
            if (entry.getValue().contains(extension)) {
                folders.add(entry.getKey());
            }
        }
        return folders;
    }

}
