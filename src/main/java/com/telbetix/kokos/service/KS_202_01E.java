/*
 * Lists the entities of one class, named by an obj1 of type OG whose code holds the class as type
 * plus parameter. After resolving the class, repository and OAV fields, it iterates the
 * repository's find result and writes at most 3000 entities. For most components the output is a
 * table with an OBJ column and one column per OAV; when the component is TRE it is one tree node
 * per entity. Both paths end with the same truncation check on the count written.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.annotations.DocsService;
import com.telbetix.kokos.sdk.annotations.DocsServiceMethod;
import com.telbetix.kokos.sdk.annotations.DocsServiceParam;
import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.entity.EntityManager;
import com.telbetix.kokos.sdk.entity.annotations.TelbetixOav;
import com.telbetix.kokos.sdk.entity.model.AbstractEntity;
import com.telbetix.kokos.sdk.entity.query.EntityQuery;
import com.telbetix.kokos.sdk.entity.repository.EntityRepository;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryContext;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataNodeBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;
import com.telbetix.kokos.service.utils.EntityServiceSupport;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;

/**
 * {@link KS_202_01E} entity list Service.
 */
@DocsService(
  name = "KS_202_01E"
)
public class KS_202_01E extends KokosService {

  /**
   * Maximum number of entities written per call.
   */
  private static final int DFT_ROWS_PER_PAGE = 3_000;

  @DocsServiceMethod(
    component = "EXB",
    function = "",
    obj1 = @DocsServiceParam(param = "OG;;[ENTITY_CLASS]"),
    description = "Returns the list of entities for the given type+parameter combination"
  )
  @ServiceMethod("")
  public void listObjectsDefault(final Fun fun, ExecutionContext context) throws Exception {

    // Any obj1 type other than OG is rejected before any output, and the message echoes the
    // received type, parameter and code.
    if (!"OG".equals(fun.getObj1().getT())) {
      throw new IllegalArgumentException("KS_202_01E requires obj1 in OG form: "
        + "1(OG;;TYPE+PARAMETER). Received: 1("
        + fun.getObj1().getT() + ";"
        + fun.getObj1().getP() + ";"
        + fun.getObj1().getK() + ")");
    }

    // The OG code is parsed by fromTp into the type and parameter of the class to list.
    TelbetixDataObj tp = TelbetixDataObj.fromTp(fun.getObj1().getK());
    String entityType = tp.getT();
    String entityParameter = tp.getP();
    final Class<? extends AbstractEntity> entityClass = EntityServiceSupport.resolveEntityClass(entityType, entityParameter);
    final EntityRepository<?> repository = EntityManager.getInstance().getRepository(entityClass);
    final List<Field> oavFields = EntityServiceSupport.getOavFields(entityClass, false);

    // A TRE component gets one node per entity instead of columns and rows.
    if (!fun.getComponent().equals("TRE")) {
      writeDataColumn(TelbetixDataColumnBuilder.builder()
        .name("OBJ")
        .title("ID")
        .obj(entityType + entityParameter)
        .build());

      for (Field field : oavFields) {
        TelbetixOav telbetixOav = field.getAnnotation(TelbetixOav.class);
        // Write OAV columns
        writeDataColumn(TelbetixDataColumnBuilder.builder()
          .name(telbetixOav.id())
          .title(telbetixOav.description().isBlank() ? telbetixOav.id() : telbetixOav.description())
          .obj(telbetixOav.type() + telbetixOav.parameter())
          .build());
      }

      // Find and write rows
      Iterator<AbstractEntity> it = findAll(repository);
      // i is declared outside the loop so that its final value, the number of entities written,
      // reaches the truncation check. With 120 entities i ends at 120 and no warning is written,
      // while 5000 entities stop at 3000 and trigger the warning.
      int i;
      for (i = 0; it.hasNext() && i < DFT_ROWS_PER_PAGE; i++) {
        AbstractEntity entity = it.next();
        TelbetixDataRowBuilder rowBuilder = TelbetixDataRowBuilder.builder();
        rowBuilder.cell("OBJ",
          TelbetixDataCellBuilder.builder()
            .obj(entityType, entityParameter, entity.getId())
            .build());

        for (Field field : oavFields) {
          TelbetixOav telbetixOav = field.getAnnotation(TelbetixOav.class);
          String value = EntityServiceSupport.readFieldValue(field, entity);
          // Each OAV value is written both as the code of an object of the OAV's declared type and
          // as the shown value.
          rowBuilder.cell(telbetixOav.id(),
            TelbetixDataCellBuilder.builder()
              .obj(telbetixOav.type(), telbetixOav.parameter(), value)
              .value(value)
              .build());
        }

        writeDataRow(rowBuilder.build());
      }

      writeTruncationWarningIfNeeded(i);
    } else {
      Iterator<AbstractEntity> it = findAll(repository);
      int i;
      for (i = 0; it.hasNext() && i < DFT_ROWS_PER_PAGE; i++) {
        AbstractEntity entity = it.next();
        // The node shows the entity parameter, or an empty string when the parameter is null.
        writeDataNode(TelbetixDataNodeBuilder.builder()
          .obj(entityType, entityParameter, entity.getId())
          .value(entity.getParameter() != null ? entity.getParameter() : "")
          .build(), false);
      }
      writeTruncationWarningIfNeeded(i);
    }
  }

  private void writeTruncationWarningIfNeeded(final int count) throws Exception {
    // The warning fires whenever the cap is reached, including when exactly 3000 entities exist,
    // because the loop never looks past the cap.
    if (count == DFT_ROWS_PER_PAGE) {
      final TelbetixMessage message = new TelbetixMessage();
      message.setGravity(TelbetixMessage.TelbetixMessageGravity.WARNING);
      message.setMode(TelbetixMessage.TelbetixMessageMode.TN);
      message.setMessage("Data can be truncated, " + count + " records loaded!");

      writeMessage(message);
    }
  }

  private Iterator<AbstractEntity> findAll(EntityRepository<?> repository) {
    // The unchecked cast lets the wildcard repository's results be iterated as AbstractEntity, and
    // a fresh default context is built for each call.
    return (Iterator<AbstractEntity>) repository.find(EntityRepositoryContext.builder().build(), EntityQuery.none()).iterator();
  }
}
