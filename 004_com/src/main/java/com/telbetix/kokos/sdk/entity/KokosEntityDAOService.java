/*
 * Exposes entity lookup, listing, creation, update and deletion as service methods keyed by
 * strings such as "FND.BID", turning each request into calls on six abstract storage methods that
 * a subclass implements. Each handler reads its key and related values from fun.getObj1(). Where
 * needed, it also reads named values that RegexManager parses out of fun.getINPUT(). Results go
 * back through the inherited writeColumn, writeRow and writeMessage calls: the identifier column
 * first, then one column per OAV name, then one row per slice with matching cells. Every storage
 * call gets a new EntityContext, so no context state carries over between requests.
 */
package com.telbetix.kokos.sdk.entity;

import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;
import com.telbetix.kokos.sdk.util.TelbetixObjectBuilder;
import com.telbetix.kokos.sdk.util.TelbetixRowBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class KokosEntityDAOService extends KokosService {
  /**
   * Used both as the code of the identifier column and as the cell name of the identifier in every
   * row written below.
   */
  public static final String ID_COLUMN_CODE = "OBJ";

  @ServiceMethod("FND.BID")
  public void fndBid(Fun fun, ExecutionContext context) throws Exception {
    String type = fun.getObj1().getT();
    String parameter = fun.getObj1().getP();
    String code = fun.getObj1().getK();
    EntitySlice slice = findById(context, new EntityContext(), code);
    // The slice code is overwritten with the requested getK() value, so the identifier cell shows
    // the key that was asked for, whatever code findById returned.
    slice.setCode(fun.getObj1().getK());
    TelbetixRowBuilder rowBuilder = TelbetixRowBuilder.builder();
    // Only one row is produced here, so columns are written unconditionally: the identifier column
    // first, then one per OAV name in the key order of the slice's map.
    writeColumn(
        TelbetixColumnBuilder.builder()
            .code(ID_COLUMN_CODE)
            .text("ID")
            .lun("15")
            .obj(type + parameter)
            .build());
    rowBuilder.field(
        TelbetixCellBuilder.builder()
            .name(ID_COLUMN_CODE)
            .telbetixObject(TelbetixObjectBuilder.builder().tpk(type, parameter, slice.getCode()).build())
            .build());
    for (String oavName : slice.getOavs().keySet()) {
      EntityOav oav = slice.getOavs().get(oavName);
      writeColumn(TelbetixColumnBuilder.builder().code(oavName).build());
      // A null OAV value becomes an empty string; any other value is rendered with toString().
      rowBuilder.field(
          TelbetixCellBuilder.builder()
              .name(oavName)
              .telbetixObject(
                  TelbetixObjectBuilder.builder()
                      .k(oav.getValue() != null ? oav.getValue().toString() : "")
                      .build())
              .build());
    }
    writeRow(rowBuilder.build());
  }

  @ServiceMethod("FND.ALL")
  public void fndAll(Fun fun, ExecutionContext context) throws Exception {
    // The first two characters of the getK() value become type and the rest becomes parameter; a
    // key of two characters or fewer is used whole with an empty parameter, e.g. "ABX1" gives "AB"
    // and "X1", and "AB" gives "AB" and "".
    String type =
        fun.getObj1().getK().length() > 2 ? fun.getObj1().getK().substring(0, 2) : fun.getObj1().getK();
    String parameter =
        fun.getObj1().getK().length() > 2 ? fun.getObj1().getK().substring(2) : "";
    // Rows are written as the iterator is consumed; if it yields nothing, no column or row is
    // written at all.
    Iterator<EntitySlice> iterator = find(context, new EntityContext());
    // i counts the rows written so far; columns are emitted only while i is 0, so the first
    // slice's OAV names and their order define the column set for the whole result.
    int i = 0;
    while (iterator.hasNext()) {
      TelbetixRowBuilder rowBuilder = TelbetixRowBuilder.builder();
      EntitySlice slice = iterator.next();
      if (i == 0) {
        writeColumn(
            TelbetixColumnBuilder.builder()
                .code(ID_COLUMN_CODE)
                .text("ID")
                .lun("15")
                .obj(type + parameter)
                .build());
      }
      rowBuilder.field(
          TelbetixCellBuilder.builder()
              .name(ID_COLUMN_CODE)
              .telbetixObject(
                  TelbetixObjectBuilder.builder().tpk(type, parameter, slice.getCode()).build())
              .build());
      for (String oavName : slice.getOavs().keySet()) {
        EntityOav oav = slice.getOavs().get(oavName);
        if (i == 0) {
          writeColumn(TelbetixColumnBuilder.builder().code(oavName).build());
        }
        rowBuilder.field(
            TelbetixCellBuilder.builder()
                .name(oavName)
                .telbetixObject(
                    TelbetixObjectBuilder.builder()
                        .k(oav.getValue() != null ? oav.getValue().toString() : "")
                        .build())
                .build());
      }
      writeRow(rowBuilder.build());
      i++;
    }
  }

  @ServiceMethod("FND.MNY")
  public void fndMny(Fun fun, ExecutionContext context) throws Exception {
    // The type and parameter split is the same as in FND.ALL.
    String type =
        fun.getObj1().getK().length() > 2 ? fun.getObj1().getK().substring(0, 2) : fun.getObj1().getK();
    String parameter =
        fun.getObj1().getK().length() > 2 ? fun.getObj1().getK().substring(2) : "";
    Map<String, String> variables = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());
    // IDS holds a semicolon-separated list, e.g. "7;9" gives ["7", "9"]; String.split drops
    // trailing empty entries, and when IDS is absent an empty list is passed to findMany.
    List<String> ids =
        variables.get("IDS") != null
            ? Arrays.asList(variables.get("IDS").split(";"))
            : new ArrayList<>();
    Iterator<EntitySlice> iterator = findMany(context, new EntityContext(), ids);
    // As in FND.ALL, the columns come from the first returned slice only.
    int i = 0;
    while (iterator.hasNext()) {
      TelbetixRowBuilder rowBuilder = TelbetixRowBuilder.builder();
      EntitySlice slice = iterator.next();
      if (i == 0) {
        writeColumn(
            TelbetixColumnBuilder.builder()
                .code(ID_COLUMN_CODE)
                .text("ID")
                .lun("15")
                .obj(type + parameter)
                .build());
      }
      rowBuilder.field(
          TelbetixCellBuilder.builder()
              .name(ID_COLUMN_CODE)
              .telbetixObject(
                  TelbetixObjectBuilder.builder().tpk(type, parameter, slice.getCode()).build())
              .build());
      for (String oavName : slice.getOavs().keySet()) {
        EntityOav oav = slice.getOavs().get(oavName);
        if (i == 0) {
          writeColumn(TelbetixColumnBuilder.builder().code(oavName).build());
        }
        rowBuilder.field(
            TelbetixCellBuilder.builder()
                .name(oavName)
                .telbetixObject(
                    TelbetixObjectBuilder.builder()
                        .k(oav.getValue() != null ? oav.getValue().toString() : "")
                        .build())
                .build());
      }
      writeRow(rowBuilder.build());
      i++;
    }
  }

  @ServiceMethod("DEL.BID")
  public void delBid(Fun fun, ExecutionContext context) throws Exception {
    // The confirmation is written only after delete returns; if delete throws, the exception
    // propagates and no message is written.
    delete(context, new EntityContext(), fun.getObj1().getK());
    writeMessage(
        TelbetixMessageBuilder.builder()
            .message(
                fun.getObj1().getT() + fun.getObj1().getP() + " " + fun.getObj1().getK() + " deleted")
            .gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
            .build());
  }

  @ServiceMethod("INS.NEW")
  public void insNew(Fun fun, ExecutionContext context) throws Exception {
    String type = fun.getObj1().getT();
    String parameter = fun.getObj1().getP();

    // The value stored under OAVS is itself parsed again as bracketed key-value pairs, one per
    // OAV.
    String oavsVar = RegexManager.getValueOfSpecificKeyValueBetweenBrackets(fun.getINPUT(), "OAVS");
    Map<String, String> oavMap = RegexManager.parseKeyValueBetweenBrackets(oavsVar);
    // The LinkedHashMap keeps the OAVs in the order oavMap yields them, and that is the order
    // handed to create.
    LinkedHashMap<String, EntityOav> oavs = new LinkedHashMap<>();

    oavMap.forEach(
        (oavName, oavValue) -> {
          EntityOav oav = new EntityOav();
          // Each value is stored as the raw parsed string, with no type conversion.
          oav.setValue(oavValue);
          oavs.put(oavName, oav);
        });

    EntitySlice entity = new EntitySlice();
    entity.setCode(fun.getObj1().getK());
    entity.setOavs(oavs);
    // The output is built from the slice that create returns, not from the request, so any code or
    // OAVs set by the implementation are what the caller sees.
    EntitySlice slice = create(context, new EntityContext(), entity);
    TelbetixRowBuilder rowBuilder = TelbetixRowBuilder.builder();
    writeColumn(
        TelbetixColumnBuilder.builder()
            .code(ID_COLUMN_CODE)
            .text("ID")
            .lun("15")
            .obj(type + parameter)
            .build());
    rowBuilder.field(
        TelbetixCellBuilder.builder()
            .name(ID_COLUMN_CODE)
            .telbetixObject(TelbetixObjectBuilder.builder().tpk(type, parameter, slice.getCode()).build())
            .build());
    for (String oavName : slice.getOavs().keySet()) {
      EntityOav oav = slice.getOavs().get(oavName);
      writeColumn(TelbetixColumnBuilder.builder().code(oavName).build());
      rowBuilder.field(
          TelbetixCellBuilder.builder()
              .name(oavName)
              .telbetixObject(
                  TelbetixObjectBuilder.builder()
                      .k(oav.getValue() != null ? oav.getValue().toString() : "")
                      .build())
              .build());
    }
    writeRow(rowBuilder.build());
    // The message follows the row and uses the returned code.
    writeMessage(
        TelbetixMessageBuilder.builder()
            .message(type + parameter + " " + slice.getCode() + " created")
            .gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
            .build());
  }

  @ServiceMethod("UPD.BID")
  public void updBid(Fun fun, ExecutionContext context) throws Exception {
    String type = fun.getObj1().getT();
    String parameter = fun.getObj1().getP();
    String oavsVar = RegexManager.getValueOfSpecificKeyValueBetweenBrackets(fun.getINPUT(), "OAVS");
    Map<String, String> oavMap = RegexManager.parseKeyValueBetweenBrackets(oavsVar);
    LinkedHashMap<String, EntityOav> oavs = new LinkedHashMap<>();

    oavMap.forEach(
        (oavName, oavValue) -> {
          EntityOav oav = new EntityOav();
          oav.setValue(oavValue);
          oavs.put(oavName, oav);
        });
    EntitySlice entity = new EntitySlice();
    entity.setCode(fun.getObj1().getK());
    entity.setOavs(oavs);
    // Nothing is read back after update: no row is written, only a message echoing the requested
    // code.
    update(context, new EntityContext(), entity);
    writeMessage(
        TelbetixMessageBuilder.builder()
            .message(type + parameter + " " + entity.getCode() + " updated")
            .gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
            .build());
  }

  /**
   * fndBid calls getOavs() on the result without a null check, so a null return ends in a
   * NullPointerException.
   */
  public abstract EntitySlice findById(ExecutionContext context, EntityContext entityContext, String code)
      throws Exception;

  /**
   * ids may be an empty list when the input carries no IDS value.
   */
  public abstract Iterator<EntitySlice> findMany(
      ExecutionContext context, EntityContext entityContext, List<String> ids) throws Exception;

  /**
   * Called by FND.ALL, which turns each slice into one output row.
   */
  public abstract Iterator<EntitySlice> find(ExecutionContext context, EntityContext entityContext)
      throws Exception;

  /**
   * Receives a new slice holding the requested code and string-valued OAVs; the returned slice is
   * what gets echoed to the caller.
   */
  public abstract EntitySlice create(
      ExecutionContext context, EntityContext entityContext, EntitySlice entity) throws Exception;

  /**
   * Receives the requested code together with the OAVs parsed from OAVS.
   */
  public abstract void update(ExecutionContext context, EntityContext entityContext, EntitySlice entity)
      throws Exception;

  /**
   * Receives the raw getK() value as the code.
   */
  public abstract void delete(ExecutionContext context, EntityContext entityContext, String code)
      throws Exception;
}
