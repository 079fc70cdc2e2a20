package com.telbetix.kokos.sdk.entity.wanderlust;

import com.telbetix.kokos.sdk.entity.model.EntityOavDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.config.KokosTelbetixEntityConfiguration;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.DataSourceDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntityDataOavDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntityDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntityOavMappingDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntitySliceDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntitySliceOavDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.utils.EntityUtils;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.SourceLibrary;
import com.telbetix.kokos.sdk.util.SourceManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Reads the wanderlust entity definitions, the YAML files of the ENTITIES folder of the app
 * libraries (one file per entity class, named by its file-system type), and splits a definition
 * into one slice definition per data source.
 */
public final class WanderlustEntityDefinitionManager {

    private WanderlustEntityDefinitionManager() {
    }

    /**
     * Every definition of the app's libraries keyed by entity class; where two libraries define a
     * class, the first library wins, as in getDefinition.
     */
    public static Map<String, WanderlustEntityDefinition> getDefinitions(ExecutionContext context) throws Exception {
        // Keeps library order, then file order, for the returned map.
        Map<String, WanderlustEntityDefinition> definitions = new LinkedHashMap<>();
        for (SourceLibrary library : context.getApp().getLibraries().values()) {
            Path folder = library.getPath().resolve(KokosTelbetixEntityConfiguration.TELBETIX_ENTITY_SOURCES_PATH);
            if (!Files.isDirectory(folder)) {
                continue;
            }
            try (Stream<Path> files = Files.list(folder)) {
                // Only ".yaml" files are read, in sorted name order. When two files declare the
                // same class, the first in order wins.
                for (Path file : files.filter(f -> f.toString().endsWith(".yaml")).sorted().toList()) {
                    WanderlustEntityDefinition definition = readYamlFile(file);
                    // Keyed by the class declared inside the file, not by the file name.
                    definitions.putIfAbsent(definition.getEntityClass(), definition);
                }
            }
        }
        return definitions;
    }

    /**
     * The definition of an entity class (type and parameter, e.g. "CNCLI"): the file of the whole
     * class first, then the file of its type ("CN"); a "JL" class is a list of its parameter's class.
     */
    public static WanderlustEntityDefinition getDefinition(String entityClass, ExecutionContext context) throws Exception {
        // The type is the first two characters; a class of one character is its own type.
        String entityType = entityClass.length() > 1 ? entityClass.substring(0, 2) : entityClass;
        // Prefixes are stripped recursively, so "JLJLCNCLI" resolves as "CNCLI".
        if (entityType.equals("JL")) {
            return getDefinition(entityClass.substring(2), context);
        }
        Map<String, SourceLibrary> libraries = context.getApp().getLibraries();
        // File of the whole class first, then file of the type. For a two-character class both
        // names are the same file.
        for (String fileName : List.of(EntityUtils.getFilesystemType(entityClass), EntityUtils.getFilesystemType(entityType))) {
            Path file = SourceManager.findFilePath(libraries,
                    Path.of(KokosTelbetixEntityConfiguration.TELBETIX_ENTITY_SOURCES_PATH, fileName + ".yaml"));
            if (file != null) {
                WanderlustEntityDefinition definition = readYamlFile(file);
                // A found file is used when it declares the requested class, or when its name
                // equals the entity type; otherwise the next name is tried.
                if (entityClass.equals(definition.getEntityClass()) || fileName.equals(entityType)) {
                    return definition;
                }
            }
        }
        throw new Exception("Unable to find the entity definition for entity " + entityClass);
    }

    /**
     * One slice definition per data source, keyed by data source id, the master first. A slice holds
     * the OAVs that have a mapping on its data source (the id OAV must have one on each).
     */
    public static Map<String, WanderlustEntitySliceDefinition> split(WanderlustEntityDefinition definition,
            ExecutionContext context) throws Exception {
        // Keeps the data source order of the definition, and that order alone puts the master
        // first.
        Map<String, WanderlustEntitySliceDefinition> slices = new LinkedHashMap<>();
        for (Map.Entry<String, DataSourceDefinition> dataSource : definition.getDataDefinition().getDataSourceDefinitions().entrySet()) {
            WanderlustEntitySliceDefinition slice = new WanderlustEntitySliceDefinition();
            slice.setEntityClass(definition.getEntityClass());
            slice.setDataSourceDefinition(dataSource.getValue());
            // Every slice is keyed by the entity's id OAV.
            slice.setKeyOav(definition.getIdOav());
            for (Map.Entry<String, EntityOavDefinition> oav : definition.getOavs().entrySet()) {
                WanderlustEntityDataOavDefinition dataOav = definition.getDataDefinition().getOavs().get(oav.getKey());
                // An OAV with no data definition appears in no slice.
                if (dataOav == null) {
                    continue;
                }
                for (WanderlustEntityOavMappingDefinition mapping : dataOav.getMappings()) {
                    // Only the first mapping of an OAV on a data source is used.
                    if (dataSource.getKey().equals(mapping.getDefId())) {
                        WanderlustEntitySliceOavDefinition sliceOav = new WanderlustEntitySliceOavDefinition(oav.getValue(), dataOav);
                        sliceOav.setMapping(mapping);
                        slice.getOavs().put(oav.getKey(), sliceOav);
                        break;
                    }
                }
            }
            // A slice is added even when no OAV maps to its data source.
            slices.put(dataSource.getKey(), slice);
        }
        return slices;
    }

    /**
     * The whole file is read as UTF-8 text before it is parsed.
     */
    static WanderlustEntityDefinition readYamlFile(Path file) throws Exception {
        return KokosTelbetixEntityConfiguration.getInstance().getYamlEntityDefinitionMapper()
                .readValue(Files.readString(file, StandardCharsets.UTF_8), WanderlustEntityDefinition.class);
    }
}
