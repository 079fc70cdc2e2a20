/*
 * Builds entity definitions from annotated Java sources found in ENTITIES folders of the app
 * libraries or the runtime resources. Each source is compiled with the system Java compiler into a
 * cached class file, loaded, and its class, field and method annotations are turned into an
 * EntityDefinition. Single lookups also accept YAML files, tried before Java ones. getDefinitions
 * scans whole folders, while the public getDefinition looks up one entity type and parameter.
 * split then cuts a finished definition into one slice per data source, using the static
 * mappingDictionary to pick each OAV's mapping. Entities marked @ExternalEntityDefinition are
 * loaded from, or seeded into, a Mongo-backed store.
 */
package com.telbetix.kokos.entities;

import com.telbetix.kokos.entities.annotations.Action;
import com.telbetix.kokos.entities.annotations.Collections;
import com.telbetix.kokos.entities.annotations.Column;
import com.telbetix.kokos.entities.annotations.Columns;
import com.telbetix.kokos.entities.annotations.Description;
import com.telbetix.kokos.entities.annotations.DocumentField;
import com.telbetix.kokos.entities.annotations.DocumentFields;
import com.telbetix.kokos.entities.annotations.ExternalEntityDefinition;
import com.telbetix.kokos.entities.annotations.Filter;
import com.telbetix.kokos.entities.annotations.Id;
import com.telbetix.kokos.entities.annotations.JsonPath;
import com.telbetix.kokos.entities.annotations.ODataService;
import com.telbetix.kokos.entities.annotations.Program;
import com.telbetix.kokos.entities.annotations.SecondaryService;
import com.telbetix.kokos.entities.annotations.Service;
import com.telbetix.kokos.entities.annotations.TelbetixOav;
import com.telbetix.kokos.entities.annotations.TelbetixObj;
import com.telbetix.kokos.entities.annotations.Table;
import com.telbetix.kokos.entities.annotations.Tables;
import com.telbetix.kokos.entities.annotations.WebService;
import com.telbetix.kokos.entities.config.KokosTelbetixEntityConfiguration;
import com.telbetix.kokos.entities.dao.document.MongoExternalEntityDefinitionDAO;
import com.telbetix.kokos.entities.model.definition.ActionDefinition;
import com.telbetix.kokos.entities.model.definition.DataSourceDefinition;
import com.telbetix.kokos.entities.model.definition.DataTypeDefinition;
import com.telbetix.kokos.entities.model.definition.EntityDefinition;
import com.telbetix.kokos.entities.model.definition.EntitySliceDefinition;
import com.telbetix.kokos.entities.model.definition.JsonPathFieldDefinition;
import com.telbetix.kokos.entities.model.definition.MappingDefinition;
import com.telbetix.kokos.entities.model.definition.MappingTypeDefinition;
import com.telbetix.kokos.entities.model.definition.OavDefinition;
import com.telbetix.kokos.entities.model.definition.OavFilterDefinition;
import com.telbetix.kokos.entities.model.definition.ProgramDataSourceDefinition;
import com.telbetix.kokos.entities.model.definition.SecondaryServiceField;
import com.telbetix.kokos.entities.model.definition.ServiceDataSourceDefinition;
import com.telbetix.kokos.entities.model.definition.WebServiceDataSourceDefinition;
import com.telbetix.kokos.entities.utils.EntityUtils;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.SourceLibrary;
import com.telbetix.kokos.sdk.model.datasource.DataSourceType;
import com.telbetix.kokos.sdk.util.SourceManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages entity definitions parsing and retrieval.
 *
 * <p>
 * This class provides methods to create entity definitions and slices.
 * </p>
 */
public class EntityDefinitionManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(EntityDefinitionManager.class.getName());
    /**
     * Tells split which kind of OAV mapping to look for in a data source of a given type. A data
     * source whose type is absent from this map gets every OAV copied into its slice without any
     * mapping being chosen.
     */
    private static final Map<DataSourceType, MappingTypeDefinition> mappingDictionary = new HashMap<>();

    static {
        mappingDictionary.put(DataSourceType.RELATIONAL_DATABASE, MappingTypeDefinition.COLUMN);
        mappingDictionary.put(DataSourceType.DOCUMENT_DATABASE, MappingTypeDefinition.DOCUMENT_FIELD);
        mappingDictionary.put(DataSourceType.WEB_SERVICE, MappingTypeDefinition.JSON_FIELD);
        mappingDictionary.put(DataSourceType.ODATA_SERVICE, MappingTypeDefinition.JSON_FIELD);
    }

    public static Map<String, EntityDefinition> getDefinitions(ExecutionContext context) throws Exception {
        Map<String, EntityDefinition> definitions = new LinkedHashMap<>();

        // Read all the runtime predefined entity definitions
        Path runtimeLibrary = SourceManager.findFilePathInResources(Path.of("ENTITIES"));
        // When the runtime resources hold no ENTITIES folder, only the libraries are read.
        if (runtimeLibrary != null) {
            readEntityDefinitions(definitions, runtimeLibrary, context);
        }

        // Read the entity definitions of the app libraries
        Collection<SourceLibrary> libraries = context.getApp().getLibraries().values();
        // Library definitions are read after the runtime resources, and entries are keyed by
        // type, so a later definition of the same type replaces an earlier one.
        for (SourceLibrary lib : libraries) {
            // A library without an ENTITIES directory is skipped silently.
            Path library = lib.getPath().resolve("ENTITIES");
            if (Files.isDirectory(library)) {
                readEntityDefinitions(definitions, library, context);
            }
        }

        return definitions;
    }

    /**
     * Fills the caller's map in place, so entries already present for the same type are
     * overwritten. Each file is handled in its own try block, so one bad source does not stop the
     * others.
     */
    private static void readEntityDefinitions(Map<String, EntityDefinition> definitions, Path library, ExecutionContext context) throws IOException {
        try (Stream<Path> stream = Files.list(library)) {
            // Files.list is not recursive: sources in subfolders are ignored, and only regular
            // entries whose path ends in ".java" are kept.
            List<Path> paths = stream.filter(file -> !Files.isDirectory(file) && file.toString().endsWith(".java")).toList();
            for (Path path : paths) {
                try {
                    Class<?> entityDefinitionClass = getClassByPath(path, context);
                    // getClassByPath returns null only when the file no longer exists, which
                    // happens if it is removed between listing and loading.
                    if (entityDefinitionClass != null) {
                        TelbetixObj telbetixObjAnnotation = entityDefinitionClass.getAnnotation(TelbetixObj.class);
                        // A class without @TelbetixObj throws here and is skipped with a warning like
                        // any other failing file.
                        definitions.put(telbetixObjAnnotation.type(), getDefinition(entityDefinitionClass, path, context));
                    }
                } catch (Exception e) {
                    // The message is empty; the detail is in the logged exception, for example the
                    // compiler diagnostics gathered by compileSource.
                    LOGGER.warn("", e);
                }
            }
        }
    }

    /**
     * Tries four sources in a fixed order and returns the first hit: YAML for the exact type plus
     * parameter, YAML for the bare type, Java for the exact type plus parameter, and Java for the
     * bare type. The bare-type files act as shared definitions for every parameter of a type. Type
     * "JL" is a redirect: its parameter is split again into a two-character type and the
     * remainder, and the lookup recurses.
     */
    public static EntityDefinition getDefinition(String entityType, String entityParameter, ExecutionContext context) throws Exception {

        if(entityType.equals("JL")){
            // Example: type "JL" with parameter "ABxyz" recurses with type "AB" and parameter
            // "xyz". A one-character parameter "A" recurses with type "A" and parameter "".
            String t = entityParameter!=null && entityParameter.length()>1 ? entityParameter.substring(0,2) : entityParameter;
            String p = entityParameter!=null && entityParameter.length()>2 ? entityParameter.substring(2) : "";
            return getDefinition(t, p, context);
        }

        String entityClass = entityType + entityParameter;
        // The result of getFilesystemType is used as the base file name for both the .yaml and the
        // .java exact-match lookups.
        String filesystemType = EntityUtils.getFilesystemType(entityClass);

        Collection<SourceLibrary> libraries = context.getApp().getLibraries().values();

        // Simple YAML definition
        String fileNameYaml = filesystemType + ".yaml";
        // The YAML match compares type plus parameter case-sensitively, while the Java match below
        // ignores case.
        EntityDefinition def = findYamlEntityDefinition(libraries, fileNameYaml, d -> (d.getType() + d.getParameter()).equals(entityClass));
        if (def != null) { return def; }

        // Filter definition
        String filesystemParentType = entityType.replaceAll("[\\\\/:*?\"<>|]", "");
        // Here only the type must match, so one file answers for every parameter of that type.
        def = findYamlEntityDefinition(libraries, filesystemParentType + ".yaml", d -> d.getType().equals(entityType));
        if (def != null) { return def; }

        // JAVA definition
        EntityDefinition defJava = findJavaEntityDefinition(libraries, filesystemType + ".java", ann -> ann.type().equalsIgnoreCase(entityClass), context);
        // Java files are compiled and loaded only after both YAML lookups have missed, so a YAML
        // file shadows a Java file of the same name.
        if (defJava != null) { return defJava; }

        // JAVA filter
        defJava = findJavaEntityDefinition(libraries, filesystemParentType + ".java", ann -> ann.type().equalsIgnoreCase(entityType), context);
        if (defJava != null) { return defJava; }

        // The message names only the type, not the parameter.
        throw new Exception("Unable to find the entity definition for entity " + entityType);
    }

    /**
     * The first library, in iteration order, that holds ENTITIES/filename wins, and the runtime
     * resources are only a fallback. If the file found does not satisfy the predicate, null is
     * returned without trying later libraries or the resources.
     */
    private static EntityDefinition findYamlEntityDefinition(Collection<SourceLibrary> libraries, String filename, Predicate<EntityDefinition> matchesDefinition) throws Exception {
        Path foundPath = null;
        // Search in all libraries
        for (SourceLibrary lib : libraries) {
            Path candidate = lib.getPath().resolve("ENTITIES").resolve(filename);
            if (Files.exists(candidate)) {
                foundPath = candidate;
                break;
            }
        }
        // If not found in libraries, search in resources
        if (foundPath == null) {
            foundPath = SourceManager.findFilePathInResources(Path.of("ENTITIES", filename));
        }
        if (foundPath != null) {
            // readYamlFile returns null if the file has disappeared since the existence check;
            // YAML parse errors propagate to the caller.
            EntityDefinition def = readYamlFile(foundPath);
            if (def != null && matchesDefinition.test(def)) {
                return def;
            }
        }
        return null;
    }

    private static EntityDefinition findJavaEntityDefinition(Collection<SourceLibrary> libraries, String filename, Predicate<TelbetixObj> matchesAnnotation, ExecutionContext context) throws Exception {
        Path foundPath = null;
        // Search in all libraries
        for (SourceLibrary lib : libraries) {
            Path candidate = lib.getPath().resolve("ENTITIES").resolve(filename);
            if (Files.exists(candidate)) {
                foundPath = candidate;
                break;
            }
        }
        // If not found in libraries, search in resources
        if (foundPath == null) {
            foundPath = SourceManager.findFilePathInResources(Path.of("ENTITIES", filename));
        }
        if (foundPath != null) {
            Class<?> clazz = getClassByPath(foundPath, context);
            if (clazz != null) {
                TelbetixObj telbetixObj = clazz.getAnnotation(TelbetixObj.class);
                if (telbetixObj != null && matchesAnnotation.test(telbetixObj)) {
                    return getDefinition(clazz, foundPath, context);
                }
            }
        }
        return null;
    }

    private static EntityDefinition getDefinition(Class<?> entityDefinitionClass, Path entityDefinitionPath, ExecutionContext context) throws Exception {
        App env = context.getApp();
        EntityDefinition def = new EntityDefinition();
        def.setDefinitionFilePath(entityDefinitionPath);
        TelbetixObj telbetixObjAnnotation = entityDefinitionClass.getAnnotation(TelbetixObj.class);

        String entityClass = telbetixObjAnnotation.type();
        // Example: "ABxyz" gives type "AB" and parameter "xyz"; "AB" gives "AB" and ""; "A" gives
        // "A" and "".
        String type = entityClass.length() > 1 ? entityClass.substring(0, 2) : entityClass;
        String parameter = entityClass.length() > 2 ? entityClass.substring(2) : "";

        def.setType(type);
        def.setParameter(parameter);
        def.setDescription(telbetixObjAnnotation.description());
        def.setAuthService(telbetixObjAnnotation.authService());

        // reads the data source list
        LinkedHashMap<String, DataSourceDefinition> dataSourceList = getDataSourceList(entityDefinitionClass, env);

        // overwriting is managed only for externally defined entities
        ExternalEntityDefinition externalEntityDefinition = entityDefinitionClass.getAnnotation(ExternalEntityDefinition.class);
        // Data sources were read before this check, so a missing data source id fails the call
        // even for externally stored entities.
        if (externalEntityDefinition != null) {
            EntityDefinition extDef = getExternalDefinition(context, telbetixObjAnnotation);
            // When the store has nothing for this type, the definition is built from the class
            // below and then stored at the end, which seeds the store on first use.
            if (extDef != null) {
                extDef.setDefinitionFilePath(entityDefinitionPath);
                extDef.setExternalDefined(true);
                extDef.setDataSources(dataSourceList);
                return extDef;
            }
        }

        def.setDataSources(dataSourceList);

        // These hold @TelbetixOav ids, not Java field names. If several fields carry @Id or
        // @Description, the last one in getDeclaredFields order wins, and that order is not
        // specified by the JDK.
        String idOavName = null;
        String descriptionOavName = null;
        // getDeclaredFields excludes inherited fields, so OAVs must be declared on the entity
        // class itself.
        for (Field field : entityDefinitionClass.getDeclaredFields()) {
            if (field.isAnnotationPresent(TelbetixOav.class)) {
                TelbetixOav oavAnnotation = field.getAnnotation(TelbetixOav.class);
                OavDefinition oav = new OavDefinition();

                String oavEntityClass = oavAnnotation.type();
                // Uses the same two-character split as the entity type: "CUcode" gives entity type
                // "CU" and parameter "code".
                String oavType = oavEntityClass.length() > 1 ? oavEntityClass.substring(0, 2) : oavEntityClass;
                String oavParameter = oavEntityClass.length() > 2 ? oavEntityClass.substring(2) : "";

                oav.setEntityType(oavType);
                oav.setEntityParameter(oavParameter);
                oav.setDescription(oavAnnotation.description());
                oav.setSecondaryName(field.getName());
                // The data type is derived from the Java field's declared type; the field's value
                // is never read.
                oav.setDataType(DataTypeDefinition.getDataTypeFromField(field));

                // verify if Id or Description annotation is present. Annotated field is always the usable field
                if (field.isAnnotationPresent(Id.class)) {
                    idOavName = oavAnnotation.id();
                }
                if (field.isAnnotationPresent(Description.class)) {
                    descriptionOavName = oavAnnotation.id();
                }

                // Column management
                if (field.isAnnotationPresent(Column.class)) {
                    // Mappings are appended in the order Column, Columns, DocumentField,
                    // DocumentFields, JsonPath. split takes the first mapping that fits, so this
                    // order decides priority when several mappings apply to one data source.
                    oav.getMappings().add(EntityAnnotationManager.convert(field.getAnnotation(Column.class)));
                }
                if (field.isAnnotationPresent(Columns.class)) {
                    Columns columns = field.getAnnotation(Columns.class);
                    for (Column column : columns.value()) {
                        oav.getMappings().add(EntityAnnotationManager.convert(column));
                    }
                }

                // DocumentField management
                if (field.isAnnotationPresent(DocumentField.class)) {
                    oav.getMappings().add(EntityAnnotationManager.convert(field.getAnnotation(DocumentField.class)));
                }
                if (field.isAnnotationPresent(DocumentFields.class)) {
                    DocumentFields documentFields = field.getAnnotation(DocumentFields.class);
                    for (DocumentField documentField : documentFields.value()) {
                        oav.getMappings().add(EntityAnnotationManager.convert(documentField));
                    }
                }

                // JsonPath management
                if (field.isAnnotationPresent(JsonPath.class)) {
                        // A JsonPath mapping carries no data source id here, so in split it can
                        // only match the first data source of a JSON_FIELD type.
                        JsonPathFieldDefinition mapping = new JsonPathFieldDefinition();

                        com.telbetix.kokos.entities.model.definition.JsonPath jsonPath = new com.telbetix.kokos.entities.model.definition.JsonPath();
                        if (field.getAnnotation(JsonPath.class) != null) {
                            String path = field.getAnnotation(JsonPath.class).path();
                            jsonPath.setPath(path);
                        }
                        mapping.setJsonPath(jsonPath);

                        // The SecondaryServiceField object is attached to the mapping only when
                        // the annotation is present; otherwise the mapping keeps whatever the
                        // JsonPathFieldDefinition default is.
                        SecondaryServiceField secondaryServiceField = new SecondaryServiceField();
                        // Only a field marked @SecondaryServiceField is read from the secondary service.
                        if (field.getAnnotation(com.telbetix.kokos.entities.annotations.SecondaryServiceField.class) != null) {
                            boolean showInList = field.getAnnotation(com.telbetix.kokos.entities.annotations.SecondaryServiceField.class).showInList();
                            secondaryServiceField.setShowInList(showInList);
                            mapping.setSecondaryServiceField(secondaryServiceField);
                        }

                        oav.getMappings().add(mapping);
                }

                // Filter management
                if (field.isAnnotationPresent(Filter.class)) {
                    // Only the names of the field function and value function are recorded;
                    // nothing is invoked here.
                    OavFilterDefinition filterDef = new OavFilterDefinition();
                    filterDef.setFieldFunction(field.getAnnotation(Filter.class).fieldFunction());
                    filterDef.setFieldValueFunction(field.getAnnotation(Filter.class).fieldValueFunction());
                    oav.setFilterAdapter(filterDef);
                }

                // ReadOnly management
                if (field.isAnnotationPresent(Column.class)) {
                    // LOOK AT @TABLE
                    if (entityDefinitionClass.isAnnotationPresent(Table.class)) {
                        // readOnly is a String, matched case-insensitively against "true"; any
                        // other value leaves the OAV's readOnly untouched.
                        if ("true".equalsIgnoreCase(entityDefinitionClass.getAnnotation(Table.class).readOnly())) {
                            oav.setReadOnly(true);
                        }
                    } else if (entityDefinitionClass.isAnnotationPresent(Tables.class)) {
                        // LOOK AT @TABLES
                        String dataSourceId = field.getAnnotation(Column.class).dataSourceId();
                        // @Tables is consulted only when @Table is absent. The first table whose
                        // dataSourceId equals the column's decides, and a column with no matching
                        // table is left unchanged. With @Columns and no @Column, this block is
                        // skipped entirely.
                        Tables tables = entityDefinitionClass.getAnnotation(Tables.class);
                        for (Table table : tables.value()) {
                            if (dataSourceId.equals(table.dataSourceId())) {
                                if ("true".equalsIgnoreCase(table.readOnly())) {
                                    oav.setReadOnly(true);
                                }
                                break;
                            }
                        }
                    }
                }

                // ReadOnly management
                if (field.isAnnotationPresent(DocumentField.class)) {
                    // LOOK AT @Collection
                    if (entityDefinitionClass.isAnnotationPresent(com.telbetix.kokos.entities.annotations.Collection.class)) {
                        // Uses the same rule for document stores: a class-level @Collection takes
                        // precedence, and @Collections is searched by the single @DocumentField's
                        // dataSourceId.
                        if ("true".equalsIgnoreCase(entityDefinitionClass.getAnnotation(com.telbetix.kokos.entities.annotations.Collection.class).readOnly())) {
                            oav.setReadOnly(true);
                        }
                    } else if (entityDefinitionClass.isAnnotationPresent(Collections.class)) {
                        // LOOK AT @Collections
                        String dataSourceId = field.getAnnotation(DocumentField.class).dataSourceId();
                        // Only the first collection with a matching id is checked, because the
                        // loop breaks on the first match.
                        Collections collections = entityDefinitionClass.getAnnotation(Collections.class);
                        for (com.telbetix.kokos.entities.annotations.Collection table : collections.value()) {
                            if (dataSourceId.equals(table.dataSourceId())) {
                                if ("true".equalsIgnoreCase(table.readOnly())) {
                                    oav.setReadOnly(true);
                                }
                                break;
                            }
                        }
                    }
                }

                // OAVs are keyed by the annotation id, so two fields with the same id leave only
                // the later one.
                def.getOavs().put(oavAnnotation.id(), oav);
            }
        }
        // Checked after all fields, so @Id may sit on any field. A class with no @Id field fails
        // the whole definition.
        if (idOavName == null) {
            throw new Exception("@Id annotation is mandatory");
        }
        def.setIdOav(idOavName);
        def.setDescriptionOav(descriptionOavName);

        // Only the @Action annotation values are used; the methods themselves are never called. A
        // repeated action id keeps the later method.
        for (Method method : entityDefinitionClass.getDeclaredMethods()) {
            if (method.isAnnotationPresent(Action.class)) {
                Action actionAnnotation = method.getAnnotation(Action.class);
                ActionDefinition actionDef = new ActionDefinition();
                actionDef.setDescription(actionAnnotation.description());
                actionDef.setExec(actionAnnotation.exec());
                actionDef.setIcon(actionAnnotation.icon());
                def.getActions().put(actionAnnotation.id(), actionDef);
            }
        }

        if (externalEntityDefinition != null) {
            storeEntityDefinition(context, def);
        }

        return def;
    }

    /**
     * Splits an entity definition into slices based on data sources.
     *
     * @param def the entity definition to split
     * @return a map of entity slices by data source ID
     * @throws Exception if an error occurs while splitting the definition
     */
    public static Map<String, EntitySliceDefinition> split(EntityDefinition def) throws Exception {
        // Slices follow the order of the data sources. The first data source of each
        // DataSourceType is the default one and also takes mappings with no data source id. For
        // example, with relational sources "db1" then "db2", a Column with a blank id lands only
        // in db1's slice, and a Column with id "db2" lands only in db2's slice.
        Map<String, EntitySliceDefinition> sliceMap = new LinkedHashMap<>();

        for (String dataSourceId : def.getDataSources().keySet()) {
            DataSourceDefinition dataSource = def.getDataSources().get(dataSourceId);
            dataSource.setId(dataSourceId);

            EntitySliceDefinition slice = new EntitySliceDefinition();
            slice.setType(def.getType());
            slice.setParameter(def.getParameter());
            slice.setDataSourceDefinition(dataSource);
            slice.setKeyOav(def.getIdOav());

            DataSourceType dataSourceType = dataSource.getType();

            // check if a slice already exists for default connections
            boolean defaultDataSource = true;
            // Looks at every earlier slice; any earlier slice with the same type makes this source
            // non-default.
            for (String defKey : sliceMap.keySet()) {
                EntitySliceDefinition e = sliceMap.get(defKey);
                if (e.getDataSourceDefinition().getType().equals(dataSourceType)) {
                    defaultDataSource = false;
                }
            }

            for (String oavKey : def.getOavs().keySet()) {
                // Each slice receives a new OavDefinition built from the original, and setMapping
                // below is applied to that new object.
                OavDefinition oav = new OavDefinition(def.getOavs().get(oavKey));
                MappingTypeDefinition typeToSearch = mappingDictionary.get(dataSourceType);
                // A type with no entry in mappingDictionary skips mapping selection, and every OAV
                // goes into the slice as-is.
                if(typeToSearch != null) {
                    MappingDefinition currentMapping;
                    if (defaultDataSource) {
                        // the mapping is found if it is not linked to a specific data source or if the data source id is equal to the current one
                        currentMapping = oav.getMappings().stream()
                                .filter(e -> e.getType().equals(typeToSearch) && (e.getDataSourceId() == null || e.getDataSourceId().isBlank() || e.getDataSourceId().equals(dataSource.getId())))
                                .findFirst().orElse(null);
                    } else {
                        // the mapping is found only if the data source id is equal to the current one
                        currentMapping = oav.getMappings().stream()
                                .filter(e -> e.getType().equals(typeToSearch) && (e.getDataSourceId() != null && e.getDataSourceId().equals(dataSource.getId())))
                                .findFirst().orElse(null);
                    }
                    // An OAV with no fitting mapping is left out of this slice, so slices can hold
                    // different subsets of OAVs.
                    if (currentMapping != null) {
                        oav.setMapping(currentMapping);
                        slice.getOavs().put(oavKey, oav);
                    }
                } else {
                    slice.getOavs().put(oavKey, oav);
                }
            }
            sliceMap.put(dataSource.getId(), slice);
        }
        return sliceMap;
    }

    /**
     * The class name is the file name without ".java", loaded from the class file's folder.
     * Because javac's -d puts packaged classes into subfolders, this works only for sources in the
     * default package. A source is recompiled when no class file exists or when its timestamp
     * compares as equal to or later than the class file's.
     */
    public static Class<?> getClassByPath(Path path, ExecutionContext context) throws Exception {
        if (Files.exists(path)) {
            String fileName = path.getFileName().toString().replace(".java", "");
            Path compiledFilePath = getCompiledFilePath(context, fileName);
            if (!Files.exists(compiledFilePath) || (Files.exists(compiledFilePath) && Files.getLastModifiedTime(path).compareTo(Files.getLastModifiedTime(compiledFilePath)) > -1)) {
                compileSource(path, compiledFilePath);
            }
            // A missing source returns null below instead of throwing, which callers treat as "no
            // class".
            return loadClass(compiledFilePath.getParent(), fileName);
        }
        return null;
    }

    /**
     * Persists under the current user's app. The external flag is set only after the store reports
     * at least one affected document.
     */
    public static void storeEntityDefinition(ExecutionContext context, EntityDefinition entityDefinition) throws Exception {
        long affectedCount = new MongoExternalEntityDefinitionDAO().store(context.getUser().getApp(), entityDefinition);
        if (affectedCount == 0) {
            throw new Exception("Inserted/updated zero documents, please verify");
        }
        entityDefinition.setExternalDefined(true);
    }

    @NotNull
    private static Path getCompiledFilePath(ExecutionContext context, String fileName) {
        Path compiledFilePath;
        // In develop mode each user gets a separate class cache, for example
        // BASE_TMP_DIR/app/user/ENTITIES/Name.class; otherwise the cache is shared per app as
        // BASE_TMP_DIR/app/ENTITIES/Name.class.
        if (context.getApp().getDevelop()) {
            compiledFilePath = MicroExecutorBaseConfiguration.BASE_TMP_DIR.resolve(context.getUser().getApp()).resolve(context.getUser().getUsername()).resolve("ENTITIES").resolve(fileName + ".class");
        } else {
            compiledFilePath = MicroExecutorBaseConfiguration.BASE_TMP_DIR.resolve(context.getUser().getApp()).resolve("ENTITIES").resolve(fileName + ".class");
        }
        return compiledFilePath;
    }

    /**
     * Runs the in-process system Java compiler, which requires a runtime that provides one.
     * Sources are read as UTF-8 and written into the class file's folder, so the produced file has
     * the path that getCompiledFilePath computed only when the class is in the default package.
     */
    private static void compileSource(Path sourcePath, Path outputPath) throws Exception {
        Iterable<String> options = Arrays.asList("-encoding", "UTF8", "-d", outputPath.getParent().toString());
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();

        try (StandardJavaFileManager fileManager = compiler.getStandardFileManager(diagnostics, null, null)) {
            Iterable<? extends JavaFileObject> compilationUnits = fileManager.getJavaFileObjectsFromFiles(List.of(sourcePath.toFile()));
            JavaCompiler.CompilationTask task = compiler.getTask(null, fileManager, diagnostics, options, null, compilationUnits);

            boolean compilationResult = task.call();

            if (!compilationResult) {
                List<String> errors = new ArrayList<>();
                for (Diagnostic<? extends JavaFileObject> diagnostic : diagnostics.getDiagnostics()) {
                    // Every collected diagnostic is included, warnings as well as errors, joined
                    // into one exception message.
                    errors.add("Error on line " + diagnostic.getLineNumber() + ": " + diagnostic.getMessage(Locale.getDefault()) + ".");
                }
                throw new Exception(String.format("Compilation error for %s. %s", sourcePath, String.join(" ", errors)));
            }
        }
    }

    private static Class<?> loadClass(Path sourceDirectory, String className) throws Exception {
        // A fresh loader is created per call, so a recompiled class file is loaded as a new class
        // rather than one cached by an earlier loader.
        URL[] urls = {sourceDirectory.toFile().toURI().toURL()};
        try (URLClassLoader loader = URLClassLoader.newInstance(urls)) {
            return loader.loadClass(className);
        }
    }

    private static EntityDefinition getExternalDefinition(ExecutionContext context, TelbetixObj telbetixObjAnnotation) throws Exception {
        // "%-2s" pads with trailing spaces to at least two characters so substring(0, 2) cannot
        // fail. "ABxyz" gives "AB" and "xyz", while "A" gives type "A " (with a trailing space)
        // and parameter "", since only the parameter is trimmed.
        String typeParameter = String.format("%-2s", telbetixObjAnnotation.type());
        return new MongoExternalEntityDefinitionDAO().load(context.getUser().getApp(), typeParameter.substring(0, 2), typeParameter.substring(2).trim());
    }

    /**
     * Collects class-level data sources in a fixed order: Table, Tables, Collection, Collections,
     * Program, Service, WebService, ODataService. This order determines which source split treats
     * as the default for its type. Only table and collection ids are checked against the app's
     * data sources. A repeated key replaces the value but keeps its first position in the
     * LinkedHashMap.
     */
    private static LinkedHashMap<String, DataSourceDefinition> getDataSourceList(Class<?> entityDefinitionClass, App env) throws Exception {
        LinkedHashMap<String, DataSourceDefinition> dataSourceList = new LinkedHashMap<>();
        if (entityDefinitionClass.isAnnotationPresent(Table.class)) {
            Table tableAnnotation = entityDefinitionClass.getAnnotation(Table.class);
            if (!env.getDataSources().containsKey(tableAnnotation.dataSourceId())) {
                throw new Exception(String.format("Data source %s not found", tableAnnotation.dataSourceId()));
            }
            dataSourceList.put(tableAnnotation.dataSourceId(), EntityAnnotationManager.convert(tableAnnotation));
        }
        if (entityDefinitionClass.isAnnotationPresent(Tables.class)) {
            Tables tables = entityDefinitionClass.getAnnotation(Tables.class);
            for (Table table : tables.value()) {
                if (!env.getDataSources().containsKey(table.dataSourceId())) {
                    throw new Exception(String.format("Data source %s not found", table.dataSourceId()));
                }
                dataSourceList.put(table.dataSourceId(), EntityAnnotationManager.convert(table));
            }
        }
        if (entityDefinitionClass.isAnnotationPresent(com.telbetix.kokos.entities.annotations.Collection.class)) {
            com.telbetix.kokos.entities.annotations.Collection collectionAnnotation = entityDefinitionClass.getAnnotation(com.telbetix.kokos.entities.annotations.Collection.class);
            if (!env.getDataSources().containsKey(collectionAnnotation.dataSourceId())) {
                throw new Exception(String.format("Data source %s not found", collectionAnnotation.dataSourceId()));
            }
            dataSourceList.put(collectionAnnotation.dataSourceId(), EntityAnnotationManager.convert(collectionAnnotation));
        }
        if (entityDefinitionClass.isAnnotationPresent(Collections.class)) {
            Collections collections = entityDefinitionClass.getAnnotation(Collections.class);
            for (com.telbetix.kokos.entities.annotations.Collection collection : collections.value()) {
                if (!env.getDataSources().containsKey(collection.dataSourceId())) {
                    throw new Exception(String.format("Data source %s not found", collection.dataSourceId()));
                }
                dataSourceList.put(collection.dataSourceId(), EntityAnnotationManager.convert(collection));
            }
        }
        if (entityDefinitionClass.isAnnotationPresent(Program.class)) {
            Program program = entityDefinitionClass.getAnnotation(Program.class);
            ProgramDataSourceDefinition dataSource = new ProgramDataSourceDefinition();
            dataSource.setName(program.name());
            // Program sources have no separate id, so the program name serves as both the map key
            // and the id.
            dataSource.setId(program.name());
            dataSourceList.put(program.name(), dataSource);
        }
        if (entityDefinitionClass.isAnnotationPresent(Service.class)) {
            Service service = entityDefinitionClass.getAnnotation(Service.class);
            ServiceDataSourceDefinition dataSource = new ServiceDataSourceDefinition();
            dataSource.setName(service.name());
            dataSource.setId(service.name());
            dataSource.setServiceAnnotation(service);
            dataSourceList.put(service.name(), dataSource);
        }
        if (entityDefinitionClass.isAnnotationPresent(WebService.class)) {
            WebService webService = entityDefinitionClass.getAnnotation(WebService.class);
            WebServiceDataSourceDefinition dataSource = new WebServiceDataSourceDefinition();
            dataSource.setWebServiceAnnotation(webService);
            // getAnnotation returns null when the class has no @SecondaryService, and that null is
            // stored as-is.
            dataSource.setSecondaryService(entityDefinitionClass.getAnnotation(SecondaryService.class));
            dataSourceList.put(webService.dataSourceId(), dataSource);
        }
        if (entityDefinitionClass.isAnnotationPresent(ODataService.class)) {
            ODataService odataService = entityDefinitionClass.getAnnotation(ODataService.class);
            // An OData source is keyed by its dataSourceId and is not checked against the app's
            // configured data sources.
            dataSourceList.put(odataService.dataSourceId(), EntityAnnotationManager.convert(odataService));
        }
        return dataSourceList;
    }

    /**
     * Returns null for a missing file, so callers can tell "absent" apart from a parse failure,
     * which throws. Text is decoded as UTF-8 and mapped with the shared YAML mapper from the
     * configuration singleton.
     */
    public static EntityDefinition readYamlFile(Path entityPath) throws Exception {
        if (!Files.exists(entityPath)) {
            return null;
        }
        String content = Files.readString(entityPath, StandardCharsets.UTF_8);
        return KokosTelbetixEntityConfiguration.getInstance().getYamlEntityDefinitionMapper().readValue(content, EntityDefinition.class);
    }
}
