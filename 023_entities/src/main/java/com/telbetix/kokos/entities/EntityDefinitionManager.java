/*
 * Resolves entity definitions for an app from annotated Java sources or YAML files kept in
 * ENTITIES directories of the app's libraries and of the runtime resources. Java sources are
 * compiled at run time into a temporary directory per app, and per user in develop mode, then
 * loaded by reflection. The string-based getDefinition splits the entity class into a
 * two-character type and a parameter, checks a static cache, and otherwise tries full YAML,
 * partial YAML, full Java and partial Java files in that order. The class-based getDefinition
 * turns TelbetixObj, data source, field and Action annotations into a WanderlustEntityDefinition,
 * loading it from or storing it through a Mongo DAO when ExternalEntityDefinition is present.
 * split then cuts a definition into one slice per data source.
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
import com.telbetix.kokos.entities.annotations.IndexTTL;
import com.telbetix.kokos.entities.annotations.JsonPath;
import com.telbetix.kokos.entities.annotations.ODataService;
import com.telbetix.kokos.entities.annotations.Service;
import com.telbetix.kokos.entities.annotations.TelbetixOav;
import com.telbetix.kokos.entities.annotations.TelbetixObj;
import com.telbetix.kokos.entities.annotations.Table;
import com.telbetix.kokos.entities.annotations.Tables;
import com.telbetix.kokos.entities.config.KokosTelbetixEntityConfiguration;
import com.telbetix.kokos.entities.dao.document.MongoExternalEntityDefinitionDAO;
import com.telbetix.kokos.entities.model.definition.DataSourceDefinition;
import com.telbetix.kokos.entities.model.definition.IndexTTLDefinition;
import com.telbetix.kokos.entities.model.definition.JsonPathFieldDefinition;
import com.telbetix.kokos.entities.model.definition.MappingDefinition;
import com.telbetix.kokos.entities.model.definition.MappingTypeDefinition;
import com.telbetix.kokos.entities.model.definition.OavFilterDefinition;
import com.telbetix.kokos.entities.model.definition.ServiceDataSourceDefinition;
import com.telbetix.kokos.entities.model.definition.WanderlustEntityDefinition;
import com.telbetix.kokos.entities.model.definition.WanderlustEntityOavDefinition;
import com.telbetix.kokos.entities.model.definition.WanderlustEntitySliceDefinition;
import com.telbetix.kokos.entities.utils.EntityUtils;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.entity.model.DataTypeDefinition;
import com.telbetix.kokos.sdk.entity.model.EntityActionDefinition;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.SourceLibrary;
import com.telbetix.kokos.sdk.util.SourceManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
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
 * Every member is static, so the mapping dictionary and the definition cache are shared by all
 * callers and threads.
 */
public class EntityDefinitionManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(EntityDefinitionManager.class.getName());

  //TODO transform it in a configuration
  private static final Map<String, MappingTypeDefinition> mappingDictionary;

  static {
    // Maps a data source type string to the mapping kind that split looks for; in split, a data
    // source whose type is missing here receives every oav with no mapping chosen.
    mappingDictionary = new HashMap<>();
    mappingDictionary.put("RELATIONAL_DATABASE", MappingTypeDefinition.COLUMN);
    mappingDictionary.put("DOCUMENT_DATABASE", MappingTypeDefinition.DOCUMENT_FIELD);
    mappingDictionary.put("ODATA_SERVICE", MappingTypeDefinition.JSON_FIELD);
  }

  // Cache for entity definitions, keyed by app, user, entity type and parameter.
  private static final Map<String, CachedDefinition> definitionCache = new ConcurrentHashMap<>();

  /**
   * Snapshot of an entity definition together with the source file data collected when it was
   * built. The data is used to invalidate the snapshot when the underlying source changes.
   */
  private record CachedDefinition(WanderlustEntityDefinition definition, Path sourcePath, FileTime lastModified) {
    /**
     * @return true when the snapshot can still be used: the source file exists and it has not been
     * modified since the snapshot was taken.
     */
    boolean isFresh() {
      try {
        // Any difference in the timestamp makes the snapshot stale, an older one included, and a
        // deleted source file does too.
        return sourcePath != null && Files.exists(sourcePath) && Files.getLastModifiedTime(sourcePath).equals(lastModified);
      } catch (IOException e) {
        // An unreadable timestamp is treated as stale, so the caller rebuilds instead of failing.
        return false;
      }
    }
  }

  /**
   * The username is part of the key only in develop mode, matching the per-user compile directory,
   * so developers do not share cached definitions; e.g. app "shop", not develop, type "AB",
   * parameter "12" gives "shop||AB|12". A null user gives an empty app part.
   */
  private static String definitionCacheKey(String entityType, String entityParameter, ExecutionContext context) {
    String app = context.getUser() != null ? context.getUser().getApp() : "";
    String user = context.getApp() != null && context.getApp().getDevelop() && context.getUser() != null
        ? context.getUser().getUsername() : "";
    return app + "|" + user + "|" + entityType + "|" + entityParameter;
  }

  /**
   * Reads every Java entity in the resources first and then in each library, keyed by TelbetixObj
   * type; YAML files are not read here and the definition cache is not used. A type seen again
   * keeps its first insertion position but takes the later definition.
   */
  public static Map<String, WanderlustEntityDefinition> getDefinitions(ExecutionContext context) throws Exception {
    Map<String, WanderlustEntityDefinition> definitions = new LinkedHashMap<>();
    // Search entities in resources
    Path runtimeLibrary = SourceManager.findFilePathInResources(Path.of("ENTITIES"));
    // The resources ENTITIES directory is optional; a null path just skips it.
    if (runtimeLibrary != null)
      readEntityDefinitions(definitions, runtimeLibrary, context);
    // context.getApp() must be non-null here, since its libraries are read without a check.
    Collection<SourceLibrary> libraries = context.getApp().getLibraries().values();
    for (SourceLibrary lib : libraries) {
      // Libraries are scanned in the order returned by getLibraries().values(); one without an
      // ENTITIES directory is skipped.
      Path library = lib.getPath().resolve("ENTITIES");
      if (Files.isDirectory(library))
        readEntityDefinitions(definitions, library, context);
    }
    return definitions;
  }

  /**
   * Only the direct children of the directory are listed, not subdirectories, and only regular
   * files ending in ".java" are considered.
   */
  private static void readEntityDefinitions(Map<String, WanderlustEntityDefinition> definitions, Path library, ExecutionContext context) throws IOException {
    try (Stream<Path> stream = Files.list(library)) {
      List<Path> paths = stream
          .filter(file -> !Files.isDirectory(file) && file.toString().endsWith(".java"))
          .toList();

      for (Path path : paths) {
        try {
          // The file is compiled when needed and its class loaded; null comes back only when the
          // file no longer exists.
          Class<?> entityDefinitionClass = getClassByPath(path, context);
          if (entityDefinitionClass != null) {
            // A class without TelbetixObj gives null here, so the put below throws, and the catch
            // logs it and skips the file.
            TelbetixObj telbetixObjAnnotation = entityDefinitionClass.getAnnotation(TelbetixObj.class);
            // Definitions are keyed by TelbetixObj type. A later file with the same type overwrites
            // an earlier one, so library entities read after the resources take precedence over
            // resource entities.
            definitions.put(telbetixObjAnnotation.type(), getDefinition(entityDefinitionClass, path, context));
          }
        } catch (Exception e) {
          // Failures are caught per file, so one broken source does not stop the rest of the
          // directory from loading.
          LOGGER.warn("", e);
        }
      }
    }
  }

  /**
   * Public entry point for one entity: resolves "JL" indirection, serves fresh cached definitions
   * and otherwise builds a new one.
   */
  public static WanderlustEntityDefinition getDefinition(String entityClass, ExecutionContext context) throws Exception {
    // The first two characters are the type and the rest the parameter: "ABC12" gives type "AB"
    // and parameter "C12", while "A" gives type "A" and an empty parameter.
    String entityType = entityClass.length() > 1 ? entityClass.substring(0, 2) : entityClass;
    String entityParameter = entityClass.length() > 2 ? entityClass.substring(2) : "";
    // "JL" type: the parameter holds the actual entity class
    if (entityType.equals("JL"))
      return getDefinition(entityParameter, context);

    // Cache is keyed on the concrete entity definition (app + username + type + parameter)
    String cacheKey = definitionCacheKey(entityType, entityParameter, context);
    CachedDefinition cached = definitionCache.get(cacheKey);
    // Without locking, two threads can build the same definition together; the later put simply
    // replaces the earlier entry.
    if (cached != null && cached.isFresh()) {
      return cached.definition();
    }

    // If no file matches, buildDefinition throws and nothing is cached.
    WanderlustEntityDefinition def = buildDefinition(entityType, entityParameter, context);

    // Cache only file-backed, non-external definitions so that modifications on the
    // underlying source files are picked up on the next invocation.
    if (!def.isExternalDefined() && def.getDefinitionFilePath() != null && Files.exists(def.getDefinitionFilePath())) {
      // The timestamp read here is the one isFresh later compares against the file.
      definitionCache.put(cacheKey, new CachedDefinition(def, def.getDefinitionFilePath(), Files.getLastModifiedTime(def.getDefinitionFilePath())));
    }
    return def;
  }

  /**
   * Tries the four lookups in a fixed order and returns the first hit, so a YAML file shadows a
   * Java file of the same name.
   */
  private static WanderlustEntityDefinition buildDefinition(String entityType, String entityParameter, ExecutionContext context) throws Exception {
    // Sanitize type and parameter for use in filesystem
    String entityClass = entityType + entityParameter;
    String filesystemType = EntityUtils.getFilesystemType(entityClass);

    Collection<SourceLibrary> libraries = context.getApp().getLibraries().values();
    // Search Yaml Full
    String fileNameYaml = filesystemType + ".yaml";
    // The full YAML match compares the entity class case-sensitively, unlike the Java lookups
    // below.
    WanderlustEntityDefinition def = findYamlEntityDefinition(libraries, fileNameYaml, d -> d.getEntityClass().equals(entityClass));
    if (def != null)
      return def;

    // Search Yaml Part
    String filesystemParentType = entityType.replaceAll("[\\\\/:*?\"<>|]", "");
    String type = entityClass.length() > 1 ? entityClass.substring(0, 2) : entityClass;
    // For input from getDefinition, type always equals entityType, since entityClass starts with
    // it, so any definition read from the partial file is accepted whatever its own entity class.
    def = findYamlEntityDefinition(libraries, filesystemParentType + ".yaml", d -> type.equals(entityType));
    if (def != null)
      return def;

    // Search Full Java
    WanderlustEntityDefinition defJava = findJavaEntityDefinition(libraries, filesystemType + ".java", ann -> ann.type().equalsIgnoreCase(entityClass), context);
    if (defJava != null)
      return defJava;

    // Search Part Java
    defJava = findJavaEntityDefinition(libraries, filesystemParentType + ".java", ann -> ann.type().equalsIgnoreCase(entityType), context);
    if (defJava != null)
      return defJava;

    // Fallback
    throw new Exception("Unable to find the entity definition for entity " + entityType);
  }

  /**
   * The first library that holds the file wins, and the resources are searched only when no
   * library has it. When the found file does not satisfy the predicate, null is returned without
   * trying later libraries.
   */
  private static WanderlustEntityDefinition findYamlEntityDefinition(
      Collection<SourceLibrary> libraries,
      String filename,
      Predicate<WanderlustEntityDefinition> matchesDefinition) throws Exception {
    Path foundPath = null;
    for (SourceLibrary lib : libraries) {
      Path candidate = lib.getPath().resolve("ENTITIES").resolve(filename);
      if (Files.exists(candidate)) {
        foundPath = candidate;
        break;
      }
    }
    if (foundPath == null) {
      foundPath = SourceManager.findFilePathInResources(Path.of("ENTITIES", filename));
    }
    if (foundPath != null) {
      WanderlustEntityDefinition def = readYamlFile(foundPath);
      if (def != null && matchesDefinition.test(def))
        return def;
    }
    return null;
  }

  /**
   * Uses the same library-then-resources search as the YAML lookup. The found source is compiled
   * and loaded, and a class without TelbetixObj or with a non-matching type gives null.
   */
  private static WanderlustEntityDefinition findJavaEntityDefinition(
      Collection<SourceLibrary> libraries,
      String filename,
      Predicate<TelbetixObj> matchesAnnotation,
      ExecutionContext context) throws Exception {
    Path foundPath = null;
    for (SourceLibrary lib : libraries) {
      Path candidate = lib.getPath().resolve("ENTITIES").resolve(filename);
      if (Files.exists(candidate)) {
        foundPath = candidate;
        break;
      }
    }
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

  /**
   * Builds a definition from the class annotations by reflection, or takes a stored external
   * definition in its place.
   */
  private static WanderlustEntityDefinition getDefinition(Class<?> entityDefinitionClass, Path entityDefinitionPath, ExecutionContext context) throws Exception {
    App env = context.getApp();
    WanderlustEntityDefinition def = new WanderlustEntityDefinition();

    // The path is recorded so the string-based getDefinition can cache the result and check it
    // against the file's timestamp.
    def.setDefinitionFilePath(entityDefinitionPath);

    TelbetixObj telbetixObjAnnotation = entityDefinitionClass.getAnnotation(TelbetixObj.class);
    String entityClass = telbetixObjAnnotation.type();
    def.setEntityClass(entityClass);
    def.setDescription(telbetixObjAnnotation.description());
    def.setAuthService(telbetixObjAnnotation.authService());
    // Data sources are read before the external check, so an unknown data source id makes this
    // method throw even for an external definition.
    LinkedHashMap<String, DataSourceDefinition> dataSourceList = getDataSourceList(entityDefinitionClass, env);

    // Load external entity definition if any
    ExternalEntityDefinition externalEntityDefinition = entityDefinitionClass.getAnnotation(ExternalEntityDefinition.class);
    // When a stored external definition exists, it is returned in place of the reflected fields
    // and actions; only the file path and data sources come from the class. It is flagged
    // external, so the string-based getDefinition does not cache it.
    if (externalEntityDefinition != null) {
      WanderlustEntityDefinition extDef = getExternalDefinition(context, telbetixObjAnnotation);
      if (extDef != null) {
        extDef.setDefinitionFilePath(entityDefinitionPath);
        extDef.setExternalDefined(true);
        extDef.setDataSources(dataSourceList);
        return extDef;
      }
    }

    def.setDataSources(dataSourceList);

    String idOavName = null;
    String descriptionOavName = null;
    Map<String, WanderlustEntityOavDefinition> oavs = new LinkedHashMap<>();
    // Only fields annotated with TelbetixOav become oavs, keyed by their annotation id. A duplicate
    // id replaces the earlier oav.
    for (Field field : entityDefinitionClass.getDeclaredFields()) {
      if (field.isAnnotationPresent(TelbetixOav.class)) {
        TelbetixOav oavAnnotation = field.getAnnotation(TelbetixOav.class);
        WanderlustEntityOavDefinition oav = new WanderlustEntityOavDefinition();
        String oavEntityClass = oavAnnotation.type();
        oav.setEntityClass(oavEntityClass);
        oav.setDescription(oavAnnotation.description());
        oav.setSecondaryName(field.getName());

        // The data type is derived from the field's Java declaration through DataTypeDefinition.
        DataTypeDefinition dataType = DataTypeDefinition.getDataTypeFromField(field);
        oav.setDataType(dataType);

        // With more than one @Id field the last one visited wins, and getDeclaredFields gives no
        // fixed order.
        if (field.isAnnotationPresent(Id.class)) {
          idOavName = oavAnnotation.id();
          Id idAnnotation = field.getAnnotation(Id.class);
          def.setIdOavAutogenerated(idAnnotation.autogenerated());
        }

        // The description oav follows the same last-visited rule and stays null when no field has
        // @Description.
        if (field.isAnnotationPresent(Description.class)) {
          descriptionOavName = oavAnnotation.id();
        }

        // Mappings are appended in the order Column, Columns, DocumentField, DocumentFields,
        // JsonPath; split takes the first matching one, so this order decides ties.
        if (field.isAnnotationPresent(Column.class)) {
          oav.getMappings().add(EntityAnnotationManager.convert(field.getAnnotation(Column.class)));
        }

        if (field.isAnnotationPresent(Columns.class)) {
          Columns columns = field.getAnnotation(Columns.class);
          for (Column column : columns.value())
            oav.getMappings().add(EntityAnnotationManager.convert(column));
        }

        if (field.isAnnotationPresent(DocumentField.class)) {
          oav.getMappings().add(EntityAnnotationManager.convert(field.getAnnotation(DocumentField.class)));
        }

        if (field.isAnnotationPresent(DocumentFields.class)) {
          DocumentFields documentFields = field.getAnnotation(DocumentFields.class);
          for (DocumentField documentField : documentFields.value())
            oav.getMappings().add(EntityAnnotationManager.convert(documentField));
        }

        if (field.isAnnotationPresent(JsonPath.class)) {
          JsonPathFieldDefinition mapping = new JsonPathFieldDefinition();
          com.telbetix.kokos.entities.model.definition.JsonPath jsonPath = new com.telbetix.kokos.entities.model.definition.JsonPath();

          if (field.getAnnotation(JsonPath.class) != null) {
            String path = field.getAnnotation(JsonPath.class).path();
            jsonPath.setPath(path);
          }

          mapping.setJsonPath(jsonPath);
          oav.getMappings().add(mapping);
        }

        // A @Filter field gets an adapter that holds both of the annotation's function settings.
        if (field.isAnnotationPresent(Filter.class)) {
          OavFilterDefinition filterDef = new OavFilterDefinition();
          filterDef.setFieldFunction(field.getAnnotation(Filter.class).fieldFunction());
          filterDef.setFieldValueFunction(field.getAnnotation(Filter.class).fieldValueFunction());
          oav.setFilterAdapter(filterDef);
        }

        // Set readonly flag
        if (field.isAnnotationPresent(Column.class)) {
          // A single @Table takes precedence over @Tables. Under @Tables the field's Column
          // dataSourceId picks the table and only the first match is checked. readOnly is a string
          // compared with "true" ignoring case, and only a single @Column, not @Columns, is
          // considered.
          if (entityDefinitionClass.isAnnotationPresent(Table.class)) {
            if ("true".equalsIgnoreCase(entityDefinitionClass.getAnnotation(Table.class).readOnly())) {
              oav.setReadOnly(true);
            }
          } else if (entityDefinitionClass.isAnnotationPresent(Tables.class)) {
            String dataSourceId = field.getAnnotation(Column.class).dataSourceId();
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
        // Same read-only rule for document fields: a single class-level Collection first,
        // otherwise the first Collections entry whose dataSourceId matches the field's
        // DocumentField.
        if (field.isAnnotationPresent(DocumentField.class)) {
          if (entityDefinitionClass.isAnnotationPresent(com.telbetix.kokos.entities.annotations.Collection.class)) {
            if ("true".equalsIgnoreCase(entityDefinitionClass.getAnnotation(com.telbetix.kokos.entities.annotations.Collection.class).readOnly())) {
              oav.setReadOnly(true);
            }
          } else if (entityDefinitionClass.isAnnotationPresent(Collections.class)) {
            String dataSourceId = field.getAnnotation(DocumentField.class).dataSourceId();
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

        // A TTL index is kept only when the field also has a single @DocumentField; otherwise the
        // annotation is ignored.
        if (field.isAnnotationPresent(IndexTTL.class)) {
          IndexTTL indexTTL = field.getAnnotation(IndexTTL.class);
          if (field.isAnnotationPresent(DocumentField.class)) {
            IndexTTLDefinition ttlDef = new IndexTTLDefinition();
            ttlDef.setExpireAfterSeconds(indexTTL.expireAfterSeconds());
            oav.setIndexTTLDefinition(ttlDef);
          }
        }

        // A later field with the same annotation id replaces this oav but keeps the key's original
        // position.
        oavs.put(oavAnnotation.id(), oav);
      }
      def.setWanderlustOavs(oavs);
    }

    // Checked after all fields are read, so a class without any @Id field produces no definition.
    if (idOavName == null)
      throw new Exception("@Id annotation is mandatory");
    def.setIdOav(idOavName);

    def.setDescriptionOav(descriptionOavName);

    // Each method annotated with Action adds an action keyed by its id; a duplicate id replaces
    // the earlier action.
    for (Method method : entityDefinitionClass.getDeclaredMethods()) {
      if (method.isAnnotationPresent(Action.class)) {
        Action actionAnnotation = method.getAnnotation(Action.class);
        EntityActionDefinition actionDef = new EntityActionDefinition();
        actionDef.setDescription(actionAnnotation.description());
        actionDef.setExec(actionAnnotation.exec());
        actionDef.setIcon(actionAnnotation.icon());
        def.getActionDefinitions().put(actionAnnotation.id(), actionDef);
      }
    }

    // Store external entity definition if any
    if (externalEntityDefinition != null)
      storeEntityDefinition(context, def);

    return def;
  }

  /**
   * Makes one slice per data source in insertion order, each holding the entity class, key oav and
   * the oavs it can map. The first data source of a given type is the default and takes mappings
   * with a blank, null or matching dataSourceId; later ones of that type take only mappings naming
   * their own id. For example, with relational sources "db1" then "db2", a Column with no
   * dataSourceId lands only in the "db1" slice.
   */
  public static Map<String, WanderlustEntitySliceDefinition> split(WanderlustEntityDefinition def) throws Exception {
    Map<String, WanderlustEntitySliceDefinition> sliceMap = new LinkedHashMap<>();

    for (String dataSourceId : def.getDataSources().keySet()) {

      DataSourceDefinition dataSource = def.getDataSources().get(dataSourceId);
      // Sets the definition's own data source object's id to its map key, so later readers see the
      // same id.
      dataSource.setId(dataSourceId);
      WanderlustEntitySliceDefinition slice = new WanderlustEntitySliceDefinition();
      slice.setEntityClass(def.getEntityClass());
      slice.setDataSourceDefinition(dataSource);
      slice.setKeyOav(def.getIdOav());
      String dataSourceType = dataSource.getType();
      boolean defaultDataSource = true;
      // Scans the slices built so far; any earlier slice with the same type makes this source
      // non-default.
      for (String defKey : sliceMap.keySet()) {
        WanderlustEntitySliceDefinition existingSlice = sliceMap.get(defKey);
        if (existingSlice.getDataSourceDefinition().getType().equals(dataSourceType))
          defaultDataSource = false;
      }

      for (String oavKey : def.getOavs().keySet()) {
        WanderlustEntityOavDefinition oav = new WanderlustEntityOavDefinition(def.getWanderlustOavs().get(oavKey));
        MappingTypeDefinition typeToSearch = mappingDictionary.get(dataSourceType);
        if (typeToSearch != null) {
          MappingDefinition currentMapping;
          if (defaultDataSource)
            currentMapping = oav.getMappings().stream()
                .filter(mapping ->
                    mapping.getType().equals(typeToSearch) &&
                        (mapping.getDataSourceId() == null ||
                            mapping.getDataSourceId().isBlank() ||
                            mapping.getDataSourceId().equals(dataSource.getId()))).findFirst().orElse(null);
          else
            currentMapping = oav.getMappings().stream()
                .filter(mapping ->
                    mapping.getType().equals(typeToSearch) &&
                        mapping.getDataSourceId() != null &&
                        mapping.getDataSourceId().equals(dataSource.getId())).findFirst().orElse(null);

          // An oav with no matching mapping is left out of this slice, so slices of mapped types
          // can hold fewer oavs than the definition.
          if (currentMapping != null) {
            oav.setMapping(currentMapping);
            slice.getOavs().put(oavKey, oav);
          }
        } else {
          // For types outside the dictionary, such as a service, every oav is copied into the
          // slice without a chosen mapping.
          slice.getOavs().put(oavKey, oav);
        }
      }
      sliceMap.put(dataSource.getId(), slice);
    }
    return sliceMap;
  }

  /**
   * The class name is the file name without ".java", so the source must declare a class of that
   * name in the default package for loadClass to find it. Recompiles when the class file is
   * missing or is not older than the source, so equal timestamps also recompile.
   */
  public static Class<?> getClassByPath(Path path, ExecutionContext context) throws Exception {
    if (Files.exists(path)) {
      String fileName = path.getFileName().toString().replace(".java", "");

      Path compiledFilePath = getCompiledFilePath(context, fileName);

      if (!Files.exists(compiledFilePath) ||
          (Files.exists(compiledFilePath) &&
              Files.getLastModifiedTime(path)
                  .compareTo(Files.getLastModifiedTime(compiledFilePath)) > -1))
        compileSource(path, compiledFilePath);

      // The class is loaded again on every call, so a recompiled version is picked up.
      return loadClass(compiledFilePath.getParent(), fileName);
    }
    return null;
  }

  /**
   * The user's app scopes the stored definition. Zero affected documents is treated as a failure,
   * and the external flag is set only after a successful store.
   */
  public static void storeEntityDefinition(ExecutionContext context, WanderlustEntityDefinition entityDefinition) throws Exception {

    long affectedCount = new MongoExternalEntityDefinitionDAO().store(context.getUser().getApp(), entityDefinition);

    if (affectedCount == 0) {
      throw new Exception("Inserted/updated zero documents, please verify");
    }

    entityDefinition.setExternalDefined(true);
  }

  @NotNull
  private static Path getCompiledFilePath(ExecutionContext context, String fileName) {
    Path compiledFilePath;
    if (context.getApp().getDevelop())
      compiledFilePath = MicroExecutorBaseConfiguration.BASE_TMP_DIR.resolve(context.getUser().getApp()).resolve(context.getUser().getUsername()).resolve("ENTITIES").resolve(fileName + ".class");
    else
      compiledFilePath = MicroExecutorBaseConfiguration.BASE_TMP_DIR.resolve(context.getUser().getApp()).resolve("ENTITIES").resolve(fileName + ".class");
    return compiledFilePath;
  }

  private static void compileSource(Path sourcePath, Path outputPath) throws Exception {
    // javac writes into the parent directory, named by each declared class, so the expected class
    // file appears only when the class name matches the file name.
    Iterable<String> options = Arrays.asList("-encoding", "UTF8", "-d", outputPath.getParent().toString());
    DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
    JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
    boolean compilationResult;
    try (StandardJavaFileManager fileManager = compiler.getStandardFileManager(diagnostics, null, null)) {
      Iterable<? extends JavaFileObject> compilationUnits =
          fileManager.getJavaFileObjectsFromFiles(List.of(sourcePath.toFile()));

      JavaCompiler.CompilationTask task =
          compiler.getTask(
              null,
              fileManager,
              diagnostics,
              options,
              null,
              compilationUnits);
      compilationResult = task.call();
      if (!compilationResult) {
        List<String> errors = new ArrayList<>();
        // Every collected diagnostic, warnings included, is joined into one exception message with
        // its line number.
        for (Diagnostic<? extends JavaFileObject> diagnostic : diagnostics.getDiagnostics()) {
          errors.add("Error on line " + diagnostic.getLineNumber() + ": " + diagnostic.getMessage(Locale.getDefault()) + ".");
        }
        throw new Exception(String.format("Compilation error for %s. %s",
            sourcePath,
            String.join(" ", errors)));
      }
    }
  }

  private static Class<?> loadClass(Path sourceDirectory, String className) throws Exception {
    // A new loader each time means a class recompiled into the same directory is loaded afresh
    // instead of reusing an earlier loaded copy.
    URL[] urls = new URL[]{sourceDirectory.toFile().toURI().toURL()};
    try (URLClassLoader loader = URLClassLoader.newInstance(urls)) {
      return loader.loadClass(className);
    }
  }

  private static WanderlustEntityDefinition getExternalDefinition(ExecutionContext context, TelbetixObj telbetixObjAnnotation) throws Exception {
    // Pads the type on the right to two characters: "A" becomes "A " and "AB" stays "AB"; longer
    // types are left unchanged.
    String typeParameter = String.format("%-2s", telbetixObjAnnotation.type());
    return new MongoExternalEntityDefinitionDAO().load(context.getUser().getApp(), typeParameter);
  }

  /**
   * Builds the data source map keyed by data source id, in annotation order. Each Table, Tables,
   * Collection and Collections id must exist in the app's data sources or this throws; Service and
   * ODataService ids are not checked. A repeated id replaces the earlier entry.
   */
  private static LinkedHashMap<String, DataSourceDefinition> getDataSourceList(Class<?> entityDefinitionClass, App env) throws Exception {
    LinkedHashMap<String, DataSourceDefinition> dataSourceList = new LinkedHashMap<>();

    // Relational Database
    if (entityDefinitionClass.isAnnotationPresent(Table.class)) {
      Table tableAnnotation = entityDefinitionClass.getAnnotation(Table.class);
      if (!env.getDataSources().containsKey(tableAnnotation.dataSourceId()))
        throw new Exception(String.format("Data source %s not found", tableAnnotation.dataSourceId()));
      dataSourceList.put(tableAnnotation.dataSourceId(), EntityAnnotationManager.convert(tableAnnotation));
    }
    if (entityDefinitionClass.isAnnotationPresent(Tables.class)) {
      Tables tables = entityDefinitionClass.getAnnotation(Tables.class);
      for (Table table : tables.value()) {
        if (!env.getDataSources().containsKey(table.dataSourceId()))
          throw new Exception(String.format("Data source %s not found", table.dataSourceId()));
        dataSourceList.put(table.dataSourceId(), EntityAnnotationManager.convert(table));
      }
    }
    // Document Database
    if (entityDefinitionClass.isAnnotationPresent(com.telbetix.kokos.entities.annotations.Collection.class)) {
      com.telbetix.kokos.entities.annotations.Collection collectionAnnotation = entityDefinitionClass.getAnnotation(com.telbetix.kokos.entities.annotations.Collection.class);
      if (!env.getDataSources().containsKey(collectionAnnotation.dataSourceId()))
        throw new Exception(String.format("Data source %s not found", collectionAnnotation.dataSourceId()));
      dataSourceList.put(collectionAnnotation.dataSourceId(), EntityAnnotationManager.convert(collectionAnnotation));
    }
    if (entityDefinitionClass.isAnnotationPresent(Collections.class)) {
      Collections collections = entityDefinitionClass.getAnnotation(Collections.class);
      for (com.telbetix.kokos.entities.annotations.Collection collection : collections.value()) {
        if (!env.getDataSources().containsKey(collection.dataSourceId()))
          throw new Exception(String.format("Data source %s not found", collection.dataSourceId()));
        dataSourceList.put(collection.dataSourceId(), EntityAnnotationManager.convert(collection));
      }
    }
    // Service
    if (entityDefinitionClass.isAnnotationPresent(Service.class)) {
      // A service data source uses its name as both id and map key and keeps the annotation itself
      // for later use.
      Service service = entityDefinitionClass.getAnnotation(Service.class);
      ServiceDataSourceDefinition dataSource = new ServiceDataSourceDefinition();
      dataSource.setName(service.name());
      dataSource.setId(service.name());
      dataSource.setServiceAnnotation(service);
      dataSourceList.put(service.name(), dataSource);
    }
    // OData Service
    if (entityDefinitionClass.isAnnotationPresent(ODataService.class)) {
      ODataService odataService = entityDefinitionClass.getAnnotation(ODataService.class);
      dataSourceList.put(odataService.dataSourceId(), EntityAnnotationManager.convert(odataService));
    }
    return dataSourceList;
  }

  /**
   * Returns null when the file does not exist; read or parse failures propagate to the caller.
   */
  public static WanderlustEntityDefinition readYamlFile(Path entityPath) throws Exception {
    if (!Files.exists(entityPath))
      return null;
    String content = Files.readString(entityPath, StandardCharsets.UTF_8);
    // Parsing uses the YAML mapper held by the shared entity configuration instance.
    return KokosTelbetixEntityConfiguration.getInstance().getYamlEntityDefinitionMapper().readValue(content, WanderlustEntityDefinition.class);
  }
}
