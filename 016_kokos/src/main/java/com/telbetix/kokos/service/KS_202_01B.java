/*
 * Serves three entity functions on one type;parameter;code object. OAV.ROW resolves the object to
 * an entity class and its repository, then takes one of two paths. With an empty code it writes a
 * table describing the class's OAV attributes. With a code it looks the entity up and writes one
 * column per OAV plus a single detail row. RIS.OAV runs the same path and then appends a
 * deprecation warning. OAV.GRI writes similar columns with one blank row whose cells are editable
 * except the id, and an Nk01 argument equal to 1 in INPUT clears the OBJ column fill in both the
 * detail and grid paths.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.annotations.DocsService;
import com.telbetix.kokos.sdk.annotations.DocsServiceMethod;
import com.telbetix.kokos.sdk.annotations.DocsServiceParam;
import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.entity.EntityManager;
import com.telbetix.kokos.sdk.entity.annotations.Description;
import com.telbetix.kokos.sdk.entity.annotations.TelbetixOav;
import com.telbetix.kokos.sdk.entity.model.AbstractEntity;
import com.telbetix.kokos.sdk.entity.repository.EntityRepository;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryContext;
import com.telbetix.kokos.sdk.entity.repository.OavDescriptor;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;
import com.telbetix.kokos.service.utils.EntityServiceSupport;

import java.lang.reflect.Field;
import java.util.List;
import java.util.TreeMap;

/**
 * {@link KS_202_01B} "Entity Details" Service.
 */
@DocsService(
  name = "KS_202_01B",
  description = "Entity Details"
)
public class KS_202_01B extends KokosService {

  /**
   * INPUT argument name read by isUnsetK01, where the lookup ignores case.
   */
  private static final String NK01_ARGUMENT = "Nk01";
  private static final String OAV_ROW = "OAV.ROW";
  private static final String RIS_OAV = "RIS.OAV";
  private static final String OAV_GRI = "OAV.GRI";

  @DocsServiceMethod(
    component = "EXB",
    function = OAV_ROW,
    obj1 = @DocsServiceParam(param = "[TYPE];[PARAMETER];[CODE]"),
    description = "Return a table containing the entity OAV"
  )
  @ServiceMethod(OAV_ROW)
  public void getObjectDetails(final Fun fun, ExecutionContext context) throws Exception {

    // obj1 is split into type, parameter and code. Type and parameter pick the entity class, and
    // the repository for that class is fetched before the code decides which table to write.
    final EntityServiceSupport.ResolvedObj resolved = EntityServiceSupport.resolveTypeParameterCode(fun.getObj1());
    final String entityType = resolved.type();
    final String entityParameter = resolved.parameter();
    final String entityCode = resolved.code();
    final Class<? extends AbstractEntity> entityClass = EntityServiceSupport.resolveEntityClass(entityType, entityParameter);
    EntityRepository<?> repository = EntityManager.getInstance().getRepository(entityClass);

    // An empty code asks for the class schema rather than an instance, giving one row per OAV
    // descriptor. A non-empty code is looked up by id.
    if (entityCode.isEmpty()) {
      describeEntityOavs(repository, entityClass);
    } else {
      getEntityById(entityType, entityParameter, entityCode, repository, entityClass, fun);
    }
  }

  /**
   * Columns come from TelbetixOav.ATTRS with the first letter upper-cased for the title, so an
   * attribute named type gets the title Type.
   */
  private void describeEntityOavs(final EntityRepository<?> repository, final Class<? extends AbstractEntity> entityClass) throws Exception {
    final List<OavDescriptor> descriptors = repository.describeOavs(entityClass);

    for (String attr : TelbetixOav.ATTRS) {
      writeDataColumn(TelbetixDataColumnBuilder.builder()
        .name(attr)
        .title(Character.toUpperCase(attr.charAt(0)) + attr.substring(1))
        .build()
      );
    }

    // Every row has one cell per attribute in TelbetixOav.ATTRS, in the same order as the columns
    // written above.
    for (final OavDescriptor oav : descriptors) {
      TelbetixDataRowBuilder rowBuilder = TelbetixDataRowBuilder.builder();
      for (String attr : TelbetixOav.ATTRS) {
        rowBuilder.cell(attr, TelbetixDataCellBuilder.builder().value(oav.get(attr)).build());
      }
      writeDataRow(rowBuilder.build());
    }
  }

  private void getEntityById(final String entityType, final String entityParameter,
                             final String entityCode, final EntityRepository<?> repository,
                             final Class<? extends AbstractEntity> entityClass, final Fun fun) throws Exception {
    // The Nk01 flag only affects the OBJ column fill. When the entity is missing, the method
    // writes the not-found warning and returns, so no columns or rows are written.
    boolean unsetK01 = isUnsetK01(fun);
    final AbstractEntity entity = findById(repository, entityCode);
    if (entity == null) {
      writeObjectNotFoundMessage(entityType, entityParameter, entityCode);
      return;
    }

    // Columns must be written before the row, and both use the same field list, so every column
    // has a matching cell keyed by the OAV id.
    List<Field> oavFields = EntityServiceSupport.getOavFields(entityClass, true);
    String idOav = EntityServiceSupport.getIdOav(oavFields);
    writeEntityColumns(entityType, entityParameter, oavFields, idOav, unsetK01);
    writeEntityRow(entityType, entityParameter, entity, oavFields);
  }

  private void writeObjectNotFoundMessage(final String entityType, final String entityParameter,
                                          final String entityCode) throws Exception {
    // Type and parameter are joined without a separator and the code follows after a space, so
    // type A, parameter B and code 7 give Object not found: AB 7.
    writeMessage(TelbetixMessageBuilder.builder()
      .gravity(TelbetixMessage.TelbetixMessageGravity.WARNING)
      .mode(TelbetixMessage.TelbetixMessageMode.TN)
      .message("Object not found: " + entityType + entityParameter + " " + entityCode)
      .build());
  }

  private void writeEntityColumns(final String entityType, final String entityParameter,
                                  final List<Field> oavFields, final String idOav, final boolean unsetK01) throws Exception {
    // The leading OBJ column stands for the entity's own class. Its fill is the id OAV unless
    // Nk01(1) was given, in which case the fill is null.
    writeDataColumn(TelbetixDataColumnBuilder.builder()
      .name("OBJ")
      .fill(unsetK01 ? null : idOav)
      .title("ID")
      .obj(entityType + entityParameter)
      .build()
    );

    for (Field field: oavFields) {
      TelbetixOav telbetixOav = field.getAnnotation(TelbetixOav.class);
      // The id OAV column is still written but hidden, because the OBJ column already carries the
      // entity id.
      boolean isId = EntityServiceSupport.isIdField(field, telbetixOav, idOav);
      boolean isDescription = field.isAnnotationPresent(Description.class);
      // A field marked @Description points at the entity's own class instead of the type declared
      // on its OAV, so its cell refers back to this entity.
      String columnObj = isDescription ? entityType + entityParameter : telbetixOav.type() + telbetixOav.parameter();

      // A blank OAV description falls back to the OAV id as the column title.
      writeDataColumn(TelbetixDataColumnBuilder.builder()
        .name(telbetixOav.id())
        .title(telbetixOav.description().isBlank() ?  telbetixOav.id() : telbetixOav.description())
        .obj(columnObj)
        .visible(!isId)
        .fill(telbetixOav.id())
        .build()
      );
    }
  }

  private void writeEntityRow(final String entityType, final String entityParameter,
                              final AbstractEntity entity, final List<Field> oavFields) throws Exception {
    TelbetixDataRowBuilder rowBuilder = TelbetixDataRowBuilder.builder();
    // The OBJ cell is keyed OBJ to match the first column and refers to the entity by type,
    // parameter and id.
    rowBuilder.cell("OBJ",
      TelbetixDataCellBuilder.builder()
        .obj(entityType, entityParameter, entity.getId())
        .tooltip(true)
        .build());

    for (Field field : oavFields) {
      TelbetixOav telbetixOav = field.getAnnotation(TelbetixOav.class);
      String value = EntityServiceSupport.readFieldValue(field, entity);
      boolean isDescription = field.isAnnotationPresent(Description.class);

      // The description cell refers to the entity itself and shows the description text. Every
      // other cell uses the field value both as the code of an object of the OAV's declared type
      // and as the displayed value.
      if (isDescription) {
        rowBuilder.cell(telbetixOav.id(),
          TelbetixDataCellBuilder.builder()
            .obj(entityType, entityParameter, entity.getId())
            .value(value)
            .tooltip(true)
            .build());
      } else {
        rowBuilder.cell(telbetixOav.id(),
          TelbetixDataCellBuilder.builder()
            .obj(telbetixOav.type(), telbetixOav.parameter(), value)
            .value(value)
            .tooltip(true)
            .build());
      }
    }

    writeDataRow(rowBuilder.build());
  }

  /**
   * Old alias of {@link #OAV_ROW}; also warns the caller to use {@link #OAV_ROW}.
   */
  @ServiceMethod(RIS_OAV)
  public void getObjectDetailsDeprecated(final Fun fun, ExecutionContext context) throws Exception {
    // The deprecation warning is written after the whole OAV.ROW output, including after a
    // not-found warning.
    getObjectDetails(fun, context);
    writeMessage(TelbetixMessageBuilder.builder()
      .gravity(TelbetixMessage.TelbetixMessageGravity.WARNING)
      .mode(TelbetixMessage.TelbetixMessageMode.PM)
      .message(RIS_OAV + " is deprecated. You should use " + OAV_ROW + " instead").build()
    );
  }

  @DocsServiceMethod(
    component = "EXB",
    function = OAV_GRI,
    obj1 = @DocsServiceParam(param = "[TYPE];[PARAMETER];[CODE]"),
    description = "Return an empty table contained all'entity OAV"
  )
  @ServiceMethod(OAV_GRI)
  public void getEntityGrid(final Fun fun, ExecutionContext context) throws Exception {
    // Only type and parameter are taken from obj1; any entity code is ignored, because
    // this function returns a blank input row.
    final EntityServiceSupport.ResolvedObj tp = EntityServiceSupport.resolveTypeParameterCode(fun.getObj1());
    final String entityType = tp.type();
    final String entityParameter = tp.parameter();
    boolean unsetK01 = isUnsetK01(fun);
    Class<? extends AbstractEntity> entityClass = EntityServiceSupport.resolveEntityClass(entityType, entityParameter);

    // This uses the same field list and id OAV as the detail table, so the grid and detail columns
    // share names.
    List<Field> oavFields = EntityServiceSupport.getOavFields(entityClass, true);
    String idOav = EntityServiceSupport.getIdOav(oavFields);

    // Write OBJ columns and empty row
    writeDataColumn(TelbetixDataColumnBuilder.builder()
      .name("OBJ")
      .fill(unsetK01 ? null : idOav)
      .title("ID")
      .obj(entityType + entityParameter)
      .visible(false)
      .build());

    // Every cell carries an empty code, so the row holds no data. The OBJ cell is never editable,
    // and in the loop only the id OAV cell is locked, leaving every other field open for input.
    TelbetixDataRowBuilder rowBuilder = TelbetixDataRowBuilder.builder();
    rowBuilder.cell("OBJ",
      TelbetixDataCellBuilder.builder()
        .obj(entityType, entityParameter, "")
        .tooltip(true)
        .editable(false)
        .build());

    // Write OAV fields columns and cells
    for (Field field : oavFields) {
      TelbetixOav telbetixOav = field.getAnnotation(TelbetixOav.class);
      boolean isId = EntityServiceSupport.isIdField(field, telbetixOav, idOav);

      // Unlike the detail table, no column here is hidden, and each uses its OAV's declared type,
      // even for a @Description field.
      writeDataColumn(TelbetixDataColumnBuilder.builder()
        .name(telbetixOav.id())
        .title(telbetixOav.description().isBlank() ?  telbetixOav.id() : telbetixOav.description())
        .obj(telbetixOav.type() + telbetixOav.parameter())
        .fill(telbetixOav.id())
        .build());

      rowBuilder.cell(telbetixOav.id(),
        TelbetixDataCellBuilder.builder()
          .obj(telbetixOav.type(), telbetixOav.parameter(), "")
          .tooltip(true)
          .editable(!isId)
          .build());
    }

    writeDataRow(rowBuilder.build());
  }

  /**
   * Returns true only when INPUT, parsed into key-value pairs, holds Nk01 with the exact value 1.
   * A null or blank INPUT returns false without parsing.
   */
  private boolean isUnsetK01(Fun fun) {
    if (fun.getINPUT() == null || fun.getINPUT().isBlank()) {
      return false;
    }

    // The case-insensitive map lets NK01 or nk01 match the same key, and keys that differ only in
    // case collapse into one entry.
    TreeMap<String, String> args = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    args.putAll(RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT()));
    return args.containsKey(NK01_ARGUMENT) &&
      "1".equals(args.get(NK01_ARGUMENT));
  }

  /**
   * A new EntityRepositoryContext is built for each lookup, and a null result is treated by the
   * caller as not found.
   */
  private AbstractEntity findById(EntityRepository<?> repository, String id) {
    return repository.findById(new EntityRepositoryContext(), id);
  }
}
