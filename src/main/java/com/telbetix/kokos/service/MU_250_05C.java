/*
 * Records a business event through the same IMP.DAT call to KS_202_01D. OBJ_CLASS, OBJ_CODE and
 * DATA from entry become INPUT fields I/01 to I/03, the current date and time become I/04 and
 * I/05, and Business Event becomes I/06. Exceptions from the call reach the caller; on success
 * entry is returned unchanged.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.caller.KokosCallableProgram;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.fun.FunObject;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

/**
 * Writes a record by executing Kokos Service 'KS_202_01D' (function IMP.DAT).
 */
public class MU_250_05C extends KokosCallableProgram {

  @Override
  public Map<String, String> execute(final Map<String, String> entry, final ExecutionContext context) throws Exception {
    // A missing key yields null, which string concatenation writes into INPUT as the text null.
    final String objClass = entry.get("OBJ_CLASS");
    final String objCode = entry.get("OBJ_CODE");
    final String data = entry.get("DATA");

    final LocalTime currentTime = LocalTime.now();
    final LocalDate currentDate = LocalDate.now();
    final DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("HHmmss");
    final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyyMMdd");
    // The date is formatted as yyyyMMdd and the time as HHmmss, so 09:30:00 gives 093000.
    final String formattedDate = currentDate.format(dateFormatter);
    final String formattedTime = currentTime.format(timeFormatter);

    // The obj1 code is the current epoch milliseconds, so calls a millisecond apart get different
    // codes.
    final Fun f = Fun.builder()
      .withComponent("EXB")
      .withService("KS_202_01D")
      .withFunction("IMP.DAT")
      .withObj1(FunObject.builder()
        .type("E3")
        .parameter("")
        .code(String.valueOf(System.currentTimeMillis())))
      .withP("AziExe(01)")
      .withINPUT("DetExe(1) " +
        "InzDat(I/01(" + objClass + ")" +
        " I/02(" + objCode + ")" +
        " I/03(" + data + ")" +
        " I/04(" + formattedDate + ")" +
        " I/05(" + formattedTime + ")" +
        " I/06(Business Event))");
    context.executeFun(f, TelbetixDataTable.class);
    return entry;
  }
}
