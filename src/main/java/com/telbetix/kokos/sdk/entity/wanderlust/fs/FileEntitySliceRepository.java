/*
 * Stores entity slices in one JSON, YAML or CSV file holding an array of objects, and picks the
 * format from the extension of the configured path. Each operation reads the whole file into a
 * Jackson ArrayNode. Each OAV is mapped to a dotted document key through readValue and writeValue.
 * Create, update and delete change the array in memory and then rewrite the entire file. Find
 * loads every entity and runs the query plan in memory. All id comparisons go through isSameId, so
 * a key read from the file matches ids of a different but compatible type.
 */
package com.telbetix.kokos.sdk.entity.wanderlust.fs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;
import com.telbetix.kokos.sdk.entity.exception.RepositoryException;
import com.telbetix.kokos.sdk.entity.model.DataTypeDefinition;
import com.telbetix.kokos.sdk.entity.query.EntityQuery;
import com.telbetix.kokos.sdk.entity.query.QueryPlan;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryContext;
import com.telbetix.kokos.sdk.entity.repository.FindMetadata;
import com.telbetix.kokos.sdk.entity.repository.FindMetadataPagination;
import com.telbetix.kokos.sdk.entity.repository.FindResult;
import com.telbetix.kokos.sdk.entity.wanderlust.WanderlustSliceRepository;
import com.telbetix.kokos.sdk.entity.wanderlust.model.Entity;
import com.telbetix.kokos.sdk.entity.wanderlust.model.EntitySlice;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.DataSourceDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntitySliceDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntitySliceOavDefinition;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;
import com.telbetix.kokos.sdk.util.SourceManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Simple filesystem backed repository for entity slices.
 *
 * <p>The repository reads/writes JSON, YAML or CSV files containing an array of objects.
 */
public class FileEntitySliceRepository extends WanderlustSliceRepository {

  /**
   * Used for saving only, while reading goes through ObjectMapperWrapper's readers; the leading
   * "---" document marker is turned off so a rewritten file holds just the bare list.
   */
  private static final ObjectMapper YAML_WRITER =
      new ObjectMapper(
          new YAMLFactory().disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER));
  /**
   * Indented output keeps rewritten JSON files readable, since every write replaces the whole
   * file.
   */
  private static final ObjectMapper JSON_WRITER =
      new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

  public FileEntitySliceRepository() {
    super(FileDataSourceDefinition.class);
  }

  /**
   * Returns whether nested OAVs can be loaded from files.
   *
   * <p>CSV cannot represent nested structures, therefore nested OAVs are unsupported.
   *
   * @param dataSource datasource definition configured for this repository
   * @return {@code true} when nested OAVs are supported
   */
  @Override
  public boolean supportsNestedOav(DataSourceDefinition dataSource) {
    // Only a file datasource whose path ends in .csv returns false. An unrecognised extension, or
    // any other datasource type, reports support.
    if (dataSource instanceof FileDataSourceDefinition fileDs) {
      try {
        return resolveFormat(fileDs.getFilePath()) != FileFormat.CSV;
      } catch (RepositoryException e) {
        return true;
      }
    }
    return true;
  }

  @Override
  public EntitySlice findById(
      ExecutionContext executionContext,
      WanderlustEntitySliceDefinition def,
      List<String> oavList,
      Object id)
      throws Exception {
    // Parses the whole file and scans it in order, returning the first entity whose key matches.
    // The slice holds every mapped OAV, whatever oavList contains. The result is null when nothing
    // matches or the file is absent.
    List<Entity> result = loadData(executionContext, def);
    for (Entity entity : result) {
      if (isSameId(entity.getOavs().get(def.getKeyOav()), id)) {
        EntitySlice slice = new EntitySlice();
        slice.setOavs(entity.getOavs());
        return slice;
      }
    }
    return null;
  }

  @Override
  public FindResult<EntitySlice> find(
      ExecutionContext executionContext,
      EntityQuery query,
      WanderlustEntitySliceDefinition def,
      List<String> oavList)
      throws Exception {
    List<Entity> result = loadData(executionContext, def);
    List<EntitySlice> processedSlices = new ArrayList<>();

    // Offset pagination needs a total count, so the query is first run without pagination and its
    // results are only counted.
    boolean usesOffsetPagination =
        query.getPagination() != null && query.getPagination().usesOffsetPagination();
    Integer totalItems = null;

    if (usesOffsetPagination) {
      // For example, if 40 entities match the filter and the page size is 10, this pass counts 40,
      // while the pass below yields at most 10 slices.
      Iterator<Entity> full =
          QueryPlan.<Entity>allInMemory(query.withoutPagination(), def.getKeyOav())
              .inMemory()
              .execute(result.iterator());
      int count = 0;
      while (full.hasNext()) {
        full.next();
        count++;
      }
      totalItems = count;
    }

    // The second pass applies the full query, pagination included, to a fresh iterator over the
    // same loaded list.
    QueryPlan.<Entity>allInMemory(query, def.getKeyOav()).inMemory()
        .execute(result.iterator())
        .forEachRemaining(
            e -> {
              EntitySlice slice = new EntitySlice();
              slice.setOavs(e.getOavs());
              processedSlices.add(slice);
            });

    // Without offset pagination no count was taken, so the result carries no metadata.
    if (totalItems == null) {
      return FindResult.of(processedSlices);
    }
    FindMetadata metadata = new FindMetadata();
    FindMetadataPagination paginationMeta = new FindMetadataPagination();
    paginationMeta.setTotalItems(totalItems);
    metadata.setPagination(paginationMeta);
    return FindResult.of(processedSlices, metadata);
  }

  @Override
  public EntitySlice create(
      EntityRepositoryContext entityContext,
      WanderlustEntitySliceDefinition def,
      EntitySlice slice)
      throws Exception {
    FileDataSourceDefinition ds = (FileDataSourceDefinition) def.getDataSourceDefinition();
    // Passing true lets a file that does not exist yet be placed under the first library, so the
    // first create can make it.
    Path filePath = resolveFilePath(entityContext.getExecutionContext(), ds, true);
    if (filePath == null) {
      throw new RepositoryException("Unable to resolve file path for " + ds.getFilePath());
    }

    // A missing file yields an empty array here, and writeDataArray then creates it.
    ArrayNode array = readDataArray(filePath, ds.getFilePath(), true);
    Object id = slice.getOavs().get(def.getKeyOav());

    FileEntityOavMappingDefinition keyMapping =
        (FileEntityOavMappingDefinition) def.getOavs().get(def.getKeyOav()).getMapping();

    // Every stored element is checked before anything is written, so a duplicate key leaves the
    // file unchanged.
    for (JsonNode node : array) {
      if (isSameId(readValue(node, keyMapping.getDocumentKey()), id)) {
        throw new RepositoryException("Entity " + def.getEntityClass() + " " + id + " already exists");
      }
    }

    // Only OAVs that have a mapping and appear in the slice are written. An OAV absent from the
    // slice produces no field at all, while one present with a null value is stored as JSON null.
    ObjectNode newNode = JsonNodeFactory.instance.objectNode();
    for (Map.Entry<String, WanderlustEntitySliceOavDefinition> entry : def.getOavs().entrySet()) {
      String oavName = entry.getKey();
      FileEntityOavMappingDefinition mapping =
          (FileEntityOavMappingDefinition) entry.getValue().getMapping();
      if (mapping != null && slice.getOavs().containsKey(oavName)) {
        writeValue(newNode, mapping.getDocumentKey(), slice.getOavs().get(oavName));
      }
    }
    array.add(newNode);

    // The whole array, old elements plus the new one, replaces the file contents, and the caller's
    // slice is returned as it was passed in.
    writeDataArray(filePath, ds.getFilePath(), array);
    return slice;
  }

  @Override
  public void update(
      EntityRepositoryContext entityContext,
      WanderlustEntitySliceDefinition def,
      Object id,
      EntitySlice slice)
      throws Exception {
    FileDataSourceDefinition ds = (FileDataSourceDefinition) def.getDataSourceDefinition();
    // Unlike create, no new location is chosen, so a missing file makes readDataArray throw.
    Path filePath = resolveFilePath(entityContext.getExecutionContext(), ds, false);
    if (filePath == null) {
      throw new RepositoryException("Unable to resolve file path for " + ds.getFilePath());
    }

    ArrayNode array = readDataArray(filePath, ds.getFilePath(), false);
    FileEntityOavMappingDefinition keyMapping =
        (FileEntityOavMappingDefinition) def.getOavs().get(def.getKeyOav()).getMapping();

    boolean updated = false;
    // Only the first matching object element is changed. Fields of OAVs missing from the slice
    // keep their stored values, and slice keys with no OAV definition or mapping are skipped.
    for (JsonNode node : array) {
      if (node instanceof ObjectNode objectNode
          && isSameId(readValue(node, keyMapping.getDocumentKey()), id)) {
        for (Map.Entry<String, Object> oavEntry : slice.getOavs().entrySet()) {
          WanderlustEntitySliceOavDefinition oavDef = def.getOavs().get(oavEntry.getKey());
          if (oavDef != null && oavDef.getMapping() != null) {
            FileEntityOavMappingDefinition mapping =
                (FileEntityOavMappingDefinition) oavDef.getMapping();
            writeValue(objectNode, mapping.getDocumentKey(), oavEntry.getValue());
          }
        }
        updated = true;
        break;
      }
    }

    // When no element matches, the file is not rewritten and no error is raised.
    if (updated) {
      writeDataArray(filePath, ds.getFilePath(), array);
    }
  }

  @Override
  public void delete(
      EntityRepositoryContext entityContext,
      WanderlustEntitySliceDefinition def,
      Object id)
      throws Exception {
    FileDataSourceDefinition ds = (FileDataSourceDefinition) def.getDataSourceDefinition();
    Path filePath = resolveFilePath(entityContext.getExecutionContext(), ds, false);
    if (filePath == null) {
      throw new RepositoryException("Unable to resolve file path for " + ds.getFilePath());
    }

    ArrayNode array = readDataArray(filePath, ds.getFilePath(), false);
    FileEntityOavMappingDefinition keyMapping =
        (FileEntityOavMappingDefinition) def.getOavs().get(def.getKeyOav()).getMapping();

    boolean removed = false;
    // Walking backwards means removing index i never shifts an element that is still to be
    // visited. Every matching element is removed, not just the first.
    for (int i = array.size() - 1; i >= 0; i--) {
      if (isSameId(readValue(array.get(i), keyMapping.getDocumentKey()), id)) {
        array.remove(i);
        removed = true;
      }
    }

    // With no match the file is left as it was.
    if (removed) {
      writeDataArray(filePath, ds.getFilePath(), array);
    }
  }

  @Override
  public void check(EntityRepositoryContext entityContext, WanderlustEntitySliceDefinition def,
      Object oav) throws Exception {
    // A list value counts how many of its ids match some entity, and each entry is counted
    // separately. For example, with ids [1, 1, 2] and only entity 1 stored, validIds ends at 2,
    // not 3, so the check fails.
    if (oav instanceof List<?> ids) {
      List<Entity> entities = loadData(entityContext.getExecutionContext(), def);
      int validIds = 0;
      for (Object id : ids) {
        for (Entity entity : entities) {
          if (isSameId(entity.getOavs().get(def.getKeyOav()), id)) {
            validIds++;
            break;
          }
        }
      }
      if (validIds != ids.size()) {
        throw new Exception(
            "The values of attribute "
                + getDebugOavDescription(entityContext, def)
                + " of entity "
                + getDebugEntityDescription(entityContext, def)
                + " aren't valid");
      }
    } else {
      // A single value is valid exactly when findById finds an entity for it.
      EntitySlice slice = findById(entityContext.getExecutionContext(), def, List.of(def.getKeyOav()), oav);
      if (slice == null) {
        throw new Exception(
            "The value of attribute "
                + getDebugOavDescription(entityContext, def)
                + " of entity "
                + getDebugEntityDescription(entityContext, def)
                + " isn't valid");
      }
    }
  }

  @Override
  public void close() throws Exception {
    // no-op
  }

  /**
   * Builds one Entity per array element, with an entry for every mapped OAV, even when the file
   * lacks that key. A missing file gives an empty list instead of an error.
   */
  private List<Entity> loadData(ExecutionContext executionContext,
      WanderlustEntitySliceDefinition def) throws RepositoryException {
    List<Entity> entities = new ArrayList<>();

    FileDataSourceDefinition ds = (FileDataSourceDefinition) def.getDataSourceDefinition();
    Path filePath = resolveFilePath(executionContext, ds, false);
    if (filePath == null || !Files.exists(filePath)) {
      return entities;
    }

    // The format is resolved once so that each value can be converted the way its format needs.
    FileFormat format = resolveFormat(ds.getFilePath());
    ArrayNode array = readDataArray(filePath, format, ds.getFilePath(), false);
    for (JsonNode node : array) {
      Entity entity = new Entity();
      for (Map.Entry<String, WanderlustEntitySliceOavDefinition> entry :
          def.getOavs().entrySet()) {
        FileEntityOavMappingDefinition mapping =
            (FileEntityOavMappingDefinition) entry.getValue().getMapping();
        if (mapping == null) {
          continue;
        }
        JsonNode rawValue = readValue(node, mapping.getDocumentKey());
        // CSV cells are always text, so they are parsed by the OAV's declared data type. JSON and
        // YAML values already carry types and are converted generically into maps, lists, numbers,
        // strings or booleans.
        Object value =
            format == FileFormat.CSV
                ? convertCsvValue(rawValue,
                    entry.getValue().getEntityOavDefinition().getDataType())
                : ObjectMapperWrapper.getMapper().convertValue(rawValue, Object.class);
        entity.setOavValue(entry.getKey(), value);
      }
      entities.add(entity);
    }
    return entities;
  }

  /**
   * Looks the configured relative path up through SourceManager across the app's libraries. If it
   * is not found and creation is requested, the path is resolved under the first library returned
   * by the map's iteration, and its parent directories are created. The result can still be null.
   */
  private Path resolveFilePath(ExecutionContext executionContext,
      FileDataSourceDefinition ds, boolean createIfMissing) throws RepositoryException {
    Path filePath =
        SourceManager.findFilePath(
            executionContext.getApp().getLibraries(), Paths.get(ds.getFilePath()));

    if (filePath == null
        && createIfMissing
        && executionContext.getApp() != null
        && executionContext.getApp().getLibraries() != null
        && !executionContext.getApp().getLibraries().isEmpty()) {
      filePath =
          executionContext
              .getApp()
              .getLibraries()
              .values()
              .iterator()
              .next()
              .getPath()
              .resolve(ds.getFilePath());
      try {
        Path parent = filePath.getParent();
        if (parent != null) {
          Files.createDirectories(parent);
        }
      } catch (Exception e) {
        throw new RepositoryException("Unable to create directory for " + ds.getFilePath(), e);
      }
    }

    return filePath;
  }

  private ArrayNode readDataArray(Path filePath, String configuredFilePath,
      boolean createIfMissing) throws RepositoryException {
    return readDataArray(filePath, resolveFormat(configuredFilePath), configuredFilePath,
        createIfMissing);
  }

  private ArrayNode readDataArray(Path filePath, FileFormat format, String configuredFilePath,
      boolean createIfMissing) throws RepositoryException {
    // When creation is allowed, an empty array lets the caller build the first content in memory.
    if (!Files.exists(filePath)) {
      if (createIfMissing) {
        return JsonNodeFactory.instance.arrayNode();
      }
      throw new RepositoryException("Unable to find file " + configuredFilePath);
    }
    return switch (format) {
      case YAML -> readTreeDataArray(filePath, ObjectMapperWrapper.getYamlReader());
      case JSON -> readTreeDataArray(filePath, ObjectMapperWrapper.getReader());
      case CSV -> CsvFormat.read(filePath);
    };
  }

  /**
   * A null tree is treated as an empty array. A root that is not an array, or an element that is
   * not an object, is rejected, so callers may cast elements to ObjectNode.
   */
  private ArrayNode readTreeDataArray(Path filePath, ObjectReader reader) throws RepositoryException {
    try (InputStream is = Files.newInputStream(filePath)) {
      JsonNode data = reader.readTree(is);
      if (data == null) {
        return JsonNodeFactory.instance.arrayNode();
      }
      if (!data.isArray()) {
        throw new RepositoryException("Invalid file content. Expected array of objects.");
      }
      ArrayNode array = (ArrayNode) data;
      for (JsonNode node : array) {
        if (!node.isObject()) {
          throw new RepositoryException("Invalid file content. Expected array of objects.");
        }
      }
      return array;
    } catch (RepositoryException e) {
      throw e;
    } catch (Exception e) {
      throw new RepositoryException(e.getMessage(), e);
    }
  }

  private void writeDataArray(Path filePath, String configuredFilePath, ArrayNode array)
      throws RepositoryException {
    // The format comes from the configured path again, so a file is always written back in the
    // format it was read in.
    FileFormat format = resolveFormat(configuredFilePath);
    switch (format) {
      case YAML -> writeTreeDataArray(filePath, YAML_WRITER, array);
      case JSON -> writeTreeDataArray(filePath, JSON_WRITER, array);
      case CSV -> CsvFormat.write(filePath, array);
    }
  }

  private void writeTreeDataArray(Path filePath, ObjectMapper mapper, ArrayNode array)
      throws RepositoryException {
    // TRUNCATE_EXISTING matters when the new content is shorter, for example after a delete,
    // because otherwise old bytes would remain after the end.
    try (OutputStream os = Files.newOutputStream(
        filePath, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
        StandardOpenOption.WRITE)) {
      mapper.writeValue(os, array);
    } catch (Exception e) {
      throw new RepositoryException("Unable to write file " + filePath, e);
    }
  }

  /**
   * Returns null for a missing node, a JSON null or an empty string, so an empty CSV cell never
   * becomes 0 or false. STRING values keep their surrounding spaces, while other types are trimmed
   * before parsing. BOOLEAN gives true only for "true" in any letter case, and any other text
   * gives false. For example, " 42 " as INTEGER gives 42, and "abc" as INTEGER raises a
   * RepositoryException that wraps the NumberFormatException.
   */
  private Object convertCsvValue(JsonNode node, DataTypeDefinition dataType)
      throws RepositoryException {
    if (node == null || node.isNull()) {
      return null;
    }
    String raw = node.asText();
    if (raw.isEmpty()) {
      return null;
    }
    try {
      return switch (dataType) {
        case STRING -> raw;
        case INTEGER -> Integer.parseInt(raw.trim());
        case LONG -> Long.parseLong(raw.trim());
        case DECIMAL -> Double.parseDouble(raw.trim());
        case BOOLEAN -> Boolean.parseBoolean(raw.trim());
        default -> throw new RepositoryException(
            "Data type " + dataType + " not supported for CSV values");
      };
    } catch (RepositoryException e) {
      throw e;
    } catch (Exception e) {
      throw new RepositoryException("Unable to convert CSV value '" + raw + "' to " + dataType, e);
    }
  }

  /**
   * The check ignores letter case, so "Data.YML" gives YAML. A null path, or one with no
   * recognised extension, throws.
   */
  private FileFormat resolveFormat(String configuredFilePath) throws RepositoryException {
    if (configuredFilePath != null) {
      String lower = configuredFilePath.toLowerCase(Locale.ROOT);
      if (lower.endsWith(".yaml") || lower.endsWith(".yml")) {
        return FileFormat.YAML;
      }
      if (lower.endsWith(".json")) {
        return FileFormat.JSON;
      }
      if (lower.endsWith(".csv")) {
        return FileFormat.CSV;
      }
    }
    throw new RepositoryException("Unsupported file format for " + configuredFilePath);
  }

  private enum FileFormat {
    YAML, JSON, CSV
  }

  /**
   * Follows a dotted key one field at a time. For example, "address.city" reads node.address.city.
   * A missing or null step returns null instead of throwing.
   */
  private JsonNode readValue(JsonNode node, String documentKey) {
    JsonNode currentNode = node;
    for (String key : documentKey.split("\\.")) {
      if (currentNode == null || currentNode.isNull()) {
        return null;
      }
      currentNode = currentNode.get(key);
    }
    return currentNode;
  }

  /**
   * Creates the missing intermediate objects for a dotted key and overwrites the last field. An
   * intermediate that exists but is not an object is replaced. For example, writing "a.b" into
   * {"a": 5} gives {"a": {"b": value}}.
   */
  private void writeValue(ObjectNode node, String documentKey, Object value) {
    String[] keyParts = documentKey.split("\\.");
    ObjectNode currentNode = node;
    for (int i = 0; i < keyParts.length - 1; i++) {
      JsonNode child = currentNode.get(keyParts[i]);
      if (child instanceof ObjectNode objectNode) {
        currentNode = objectNode;
      } else {
        ObjectNode newChild = JsonNodeFactory.instance.objectNode();
        currentNode.set(keyParts[i], newChild);
        currentNode = newChild;
      }
    }
    currentNode.set(
        keyParts[keyParts.length - 1], ObjectMapperWrapper.getMapper().valueToTree(value));
  }

  /**
   * Two nulls match. Otherwise values match when they are equal or have the same toString. For
   * example, a stored IntNode 5 becomes Integer 5 and does not equal Long 5L, but "5" equals "5",
   * so they match. The text "5" also matches the number 5.
   */
  private boolean isSameId(Object left, Object right) {
    left = normalizeValue(left);
    right = normalizeValue(right);
    return Objects.equals(left, right)
        || (left != null && right != null && left.toString().equals(right.toString()));
  }

  /**
   * Unwraps Jackson nodes into plain Java values so that values read from the document compare
   * like values taken from slices or callers.
   */
  private Object normalizeValue(Object value) {
    if (value instanceof JsonNode node) {
      if (node.isNull()) {
        return null;
      }
      if (node.isTextual()) {
        return node.asText();
      }
      if (node.isNumber()) {
        return node.numberValue();
      }
      if (node.isBoolean()) {
        return node.booleanValue();
      }
      return ObjectMapperWrapper.getMapper().convertValue(node, Object.class);
    }
    return value;
  }

  /**
   * Prefers the debug OAV description for error messages and falls back to the key OAV name.
   * getDebug() itself is dereferenced without a null check.
   */
  private String getDebugOavDescription(EntityRepositoryContext context,
      WanderlustEntitySliceDefinition def) {
    if (context != null
        && context.getDebug().getDebugOav() != null
        && context.getDebug().getDebugOav().getDescription() != null) {
      return context.getDebug().getDebugOav().getDescription();
    }
    return def.getKeyOav();
  }

  /**
   * Prefers the debug entity description and falls back to the entity class from the slice
   * definition.
   */
  private String getDebugEntityDescription(EntityRepositoryContext context,
      WanderlustEntitySliceDefinition def) {
    if (context != null
        && context.getDebug().getDebugEntity() != null
        && context.getDebug().getDebugEntity().getDescription() != null) {
      return context.getDebug().getDebugEntity().getDescription();
    }
    return def.getEntityClass();
  }
}
