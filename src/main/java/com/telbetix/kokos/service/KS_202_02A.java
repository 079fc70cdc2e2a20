/*
 * Decodes one object given as type;parameter;code. It resolves the entity class and repository,
 * looks the code up, and writes a not-found warning when nothing matches. When the entity is found
 * it writes a single row of four columns, Codice, Esistenza, Decodifica and Oggetto, in
 * ColumnTitle order. Each column and its cell are produced together by writeColumnAndCell, so the
 * columns go out while the row is being built and the row is written last.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.annotations.DocsServiceMethod;
import com.telbetix.kokos.sdk.annotations.DocsServiceParam;
import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.entity.EntityManager;
import com.telbetix.kokos.sdk.entity.model.AbstractEntity;
import com.telbetix.kokos.sdk.entity.model.types.TelbetixTypes;
import com.telbetix.kokos.sdk.entity.repository.EntityRepository;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryContext;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;
import com.telbetix.kokos.service.utils.EntityServiceSupport;

/**
 * {@link KS_202_02A} single object decoding Service.
 */
public class KS_202_02A extends KokosService {

  /**
   * Function code routed to decodeObject.
   */
  private static final String DECODE_OBJECT = "DEC.OGG";
  /**
   * Each of these titles serves as both the column name and the cell key.
   */
  private static final String CODE_COLUMN = "Codice";
  private static final String EXISTENCE_COLUMN = "Esistenza";
  private static final String DESCRIPTION_COLUMN = "Decodifica";
  private static final String OBJECT_COLUMN = "Oggetto";

  /**
   * Declaration order fixes the column order in the output row.
   */
  private enum ColumnTitle {
    CODE(CODE_COLUMN),
    EXISTENCE(EXISTENCE_COLUMN),
    DESCRIPTION(DESCRIPTION_COLUMN),
    OBJECT(OBJECT_COLUMN);

    private final String title;

    ColumnTitle(String title) {
      this.title = title;
    }

    public String getTitle() {
      return title;
    }
  }

  @DocsServiceMethod(
    component = "EXB",
    function = DECODE_OBJECT,
    obj1 = @DocsServiceParam(param = "[TYPE];[PARAMETER];[CODE]"),
    description = "Decode single object"
  )
  @ServiceMethod(DECODE_OBJECT)
  public void decodeObject(final Fun fun, ExecutionContext context) throws Exception {
    final EntityServiceSupport.ResolvedObj resolved = EntityServiceSupport.resolveTypeParameterCode(fun.getObj1());
    final Class<? extends AbstractEntity> entityClass = EntityServiceSupport.resolveEntityClass(resolved.type(), resolved.parameter());
    final EntityRepository<?> repository = EntityManager.getInstance().getRepository(entityClass);

    final AbstractEntity entity = findById(repository, resolved.code());
    if (entity == null) {
      writeObjectNotFoundMessage(resolved);
      return;
    }

    TelbetixDataRowBuilder rowBuilder = TelbetixDataRowBuilder.builder();
    // Every constant has a case, so each of the four columns is written exactly once.
    for (ColumnTitle columnTitle : ColumnTitle.values()) {
      switch (columnTitle) {
        case CODE -> buildColumnAndCell(columnTitle, "J1STR", resolved.code(), rowBuilder);
        // Existence is always the TRUE value, because this point is only reached after the entity
        // was found.
        case EXISTENCE -> buildColumnAndCell(columnTitle, "V2SI/NO",
                TelbetixTypes.TelbetixBooleanValues.TRUE.getValue(), rowBuilder);
        case DESCRIPTION -> buildColumnAndCell(columnTitle, "J1STR", entity.getDescriptionValue(), rowBuilder);
        case OBJECT -> {
          // The class, type followed by parameter, serves as both the object type and the value,
          // so type A with parameter B gives AB for both.
          String telbetixClass = resolved.type() + resolved.parameter();
          buildColumnAndCell(columnTitle, telbetixClass, telbetixClass, rowBuilder);
        }
      }
    }

    writeDataRow(rowBuilder.build());
  }

  private AbstractEntity findById(final EntityRepository<?> repository, final String id) {
    // The cast is needed because the repository is held with a wildcard type.
    return (AbstractEntity) repository.findById(EntityRepositoryContext.builder().build(), id);
  }

  private void writeObjectNotFoundMessage(final EntityServiceSupport.ResolvedObj resolved) throws Exception {
    writeMessage(TelbetixMessageBuilder.builder()
      .gravity(TelbetixMessage.TelbetixMessageGravity.WARNING)
      .mode(TelbetixMessage.TelbetixMessageMode.TN)
      .message("Object not found: " + resolved.type() + resolved.parameter() + " " + resolved.code())
      .build());
  }

  private void buildColumnAndCell(final ColumnTitle columnTitle, final String type, final String value,
                                  final TelbetixDataRowBuilder rowBuilder) throws Exception {

    writeColumnAndCell(columnTitle.getTitle(), type, value, rowBuilder);
  }

  /**
   * The type string becomes the column's object type and is also parsed by fromTp into the cell's
   * object, whose code is then set to the value. A J1STR call with value 42 therefore gives a cell
   * built from J1STR with code 42.
   */
  private void writeColumnAndCell(final String title, final String type, final String value,
                                  final TelbetixDataRowBuilder rowBuilder) throws Exception {

    writeDataColumn(TelbetixDataColumnBuilder.builder()
      .name(title)
      .title(title)
      .obj(type)
      .build());

    final TelbetixDataObj cellObj = TelbetixDataObj.fromTp(type);
    cellObj.setK(value);
    // The cell is keyed by the title, which matches the column name written just above.
    rowBuilder.cell(title, TelbetixDataCellBuilder.builder()
      .obj(cellObj)
      .tooltip(true)
      .build());
  }
}
