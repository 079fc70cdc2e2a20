/*
 * Records a field event by calling function IMP.DAT of service KS_202_01D on component EXB. VAR1
 * to VAR3 from entry and the current date and time fill INPUT fields I/01 to I/05, with Field
 * Event as I/06. Any exception is logged and not rethrown, so entry is returned unchanged either
 * way.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes a record by executing Kokos Service 'KS_202_01D' (function IMP.DAT).
 */
public class LOA37_250A extends KokosCallableProgram {

  private static final Logger LOGGER = LoggerFactory.getLogger(LOA37_250A.class);

  @Override
  public Map<String, String> execute(Map<String, String> entry, ExecutionContext context) throws Exception {
    try {
      LocalTime currentTime = LocalTime.now();
      LocalDate currentDate = LocalDate.now();
      // The date is formatted as yyyyMMdd and the time as HHmmss, so 14:05:09 gives 140509.
      DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("HHmmss");
      DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyyMMdd");
      String formattedDate = currentDate.format(dateFormatter);
      String formattedTime = currentTime.format(timeFormatter);
      // The obj1 code is the current epoch milliseconds, so calls a millisecond apart get
      // different codes. A missing entry key is concatenated into INPUT as the text null.
      Fun f = Fun.builder()
        .withComponent("EXB")
        .withService("KS_202_01D")
        .withFunction("IMP.DAT")
        .withObj1(FunObject.builder().type("E3").parameter("").code(String.valueOf(System.currentTimeMillis())))
        .withP("AziExe(01)")
        .withINPUT("DetExe(1) " +
                "InzDat(I/01(" + entry.get("VAR1") + ")" +
                " I/02(" + entry.get("VAR2") + ")" +
                " I/03(" + entry.get("VAR3") + ")" +
                " I/04(" + formattedDate + ")" +
                " I/05(" + formattedTime + ")" +
                " I/06(Field Event))");
      context.executeFun(f, TelbetixDataTable.class);
    } catch (Exception e) {
      LOGGER.error(e.getMessage(), e);
    }
    return entry;
  }
}
