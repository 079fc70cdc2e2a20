/*
 * Turns the raw £G90WK text into G90Options by coercing it to the program's £G90DS type and
 * reading its fields one by one.
 */
package com.telbetix.kokos.copy.g90;

import com.telbetix.kokos.program.Bua3G90G;
import com.telbetix.kokos.sdk.rpgle.util.DataStructHelper;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.rpgparser.interpreter.CoercingKt;
import com.telbetix.rpgparser.interpreter.DataStructValue;
import com.telbetix.rpgparser.interpreter.StringValue;

/**
 * Reads the options of a G90 call from the £G90WK parameter, laid out as the £G90DS data structure
 * of the program: each flag is on when it is "1".
 */
public class G90OptionsAdapter {

    private G90OptionsAdapter() {
    }

    public static G90Options adapt(RpgProgramHelper helper, String raw) {
        DataStructHelper ds = helper.newDataStructHelper(dataStructure(helper, raw));
        String paragraph = text(ds, Bua3G90G.PARAM_PARAGRAPH_INDENT);
        // An unrecognised force-read value falls back to USRSPC_OR_MEMBER below.
        G90OptionForceMbrRead forceMbrRead = G90OptionForceMbrRead.nameOf(text(ds, Bua3G90G.PARAM_FORCE_MBR_READ));
        return new G90Options(
                flag(ds, Bua3G90G.PARAM_IGNORE_BLANK),
                flag(ds, Bua3G90G.PARAM_ONLY_TAG),
                flag(ds, Bua3G90G.PARAM_IMPORT_INCLUDE),
                flag(ds, Bua3G90G.PARAM_REMOVE_SPECIAL_CHAR),
                flag(ds, Bua3G90G.PARAM_TEXT_IN_TXT),
                paragraph.isEmpty() ? 0 : Integer.parseInt(paragraph),
                forceMbrRead != null ? forceMbrRead : G90OptionForceMbrRead.USRSPC_OR_MEMBER);
    }

    /**
     * Package-private so G90ResultAdapter rebuilds the same structure before writing the outcome
     * into it.
     */
    static DataStructValue dataStructure(RpgProgramHelper helper, String raw) {
        return (DataStructValue) CoercingKt.coerce(new StringValue(raw, false), helper.getType(Bua3G90G.VAR_G90DS));
    }

    private static boolean flag(DataStructHelper ds, String field) {
        // Anything but "1", such as "0", blank or "Y", leaves the flag off.
        return text(ds, field).equals("1");
    }

    private static String text(DataStructHelper ds, String field) {
        // Trimmed, so a padded " 1" still counts as on.
        return ds.getValue(field).asString().getValue().trim();
    }
}
