/*
 * Fills the £INZDS data structure with the current user name, cut to 10 characters, and with the
 * current date and time split into integer fields. Every field is taken from one formatted reading
 * of the clock, so all of them refer to the same instant.
 */
package com.telbetix.kokos.program;

import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.rpgle.caller.KokosProgram;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.rpgparser.interpreter.IntValue;
import com.telbetix.rpgparser.interpreter.StringValue;
import com.telbetix.rpgparser.interpreter.Value;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;

/**
 * @description Inizializza la DS £INZDS con l'utente corrente e la data/ora attuale.
 */
public class Bua3INZ0 extends KokosProgram {

    @Override
    public LinkedHashMap<String, Value> execute(LinkedHashMap<String, Value> paramsMap, ExecutionContext context) throws Exception {

        RpgProgramHelper rpgProgramHelper = this.getRpgProgramHelper("B£INZ0");
        RpgProgramHelper.ProgramEntry programEntry = rpgProgramHelper.newProgramEntryByParams(paramsMap);

        // Nome utente
        String user = context.getUser().getUsername();

        // Settaggio dell'utente nella DS £INZDS (massimo 10 caratteri)
        programEntry.setFieldValue("£INZDS", "£INZUA", new StringValue(user.length() > 10 ? user.substring(0, 10) : user, false));

        // Settaggio di data e ora
        Date date = new Date();
        // The pattern puts each part at a fixed offset: year 0-3, month 5-6, day 8-9, hour 11-12,
        // minute 14-15, second 17-18; the zone offset after that is not read, and the default time
        // zone applies.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
        String d = sdf.format(date);

        String AA = d.substring(2, 4);
        String AAAA = d.substring(0, 4);
        String MM = d.substring(5, 7);
        String DD = d.substring(8, 10);

        String HH = d.substring(11, 13);
        String mm = d.substring(14, 16);
        String SS = d.substring(17, 19);

        // Concatenating before parsing drops leading zeros, so 08:30:05 becomes 83005.
        programEntry.setFieldValue("£INZDS", "£UTIME", new IntValue(Integer.parseInt(HH + mm + SS)));
        programEntry.setFieldValue("£INZDS", "UYEAR£", new IntValue(Integer.parseInt(AA)));
        programEntry.setFieldValue("£INZDS", "UYEAS£", new IntValue(Integer.parseInt(AAAA)));
        programEntry.setFieldValue("£INZDS", "UMONT£", new IntValue(Integer.parseInt(MM)));
        programEntry.setFieldValue("£INZDS", "UDAY£", new IntValue(Integer.parseInt(DD)));
        // Leading zeros are dropped here too, so a two-digit year starting with 0 gives a
        // five-digit result.
        programEntry.setFieldValue("£INZDS", "£UDAMG", new IntValue(Integer.parseInt(AA + MM + DD)));
        programEntry.setFieldValue("£INZDS", "£UDSMG", new IntValue(Integer.parseInt(AAAA + MM + DD)));
        // These three fields all receive day, month and two-digit year; £UDEUS below uses the
        // four-digit year.
        programEntry.setFieldValue("£INZDS", "£UDGMA", new IntValue(Integer.parseInt(DD + MM + AA)));
        programEntry.setFieldValue("£INZDS", "£UDEUA", new IntValue(Integer.parseInt(DD + MM + AA)));
        programEntry.setFieldValue("£INZDS", "£UDGMS", new IntValue(Integer.parseInt(DD + MM + AA)));
        programEntry.setFieldValue("£INZDS", "£UDEUS", new IntValue(Integer.parseInt(DD + MM + AAAA)));

        return programEntry.getParams();
    }

}
