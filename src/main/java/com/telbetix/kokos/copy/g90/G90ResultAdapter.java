package com.telbetix.kokos.copy.g90;

import com.telbetix.kokos.program.Bua3G90G;
import com.telbetix.kokos.sdk.rpgle.util.DataStructHelper;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.rpgparser.interpreter.DataStructValue;
import com.telbetix.rpgparser.interpreter.DecimalValue;
import com.telbetix.rpgparser.interpreter.StringValue;

import java.math.BigDecimal;

/**
 * Writes the outcome of a G90 call into the £G90WK parameter, laid out as the £G90DS data structure:
 * the options stay as they came, the tag, last edit date, library, file, member and sequence are set.
 */
public class G90ResultAdapter {

    private G90ResultAdapter() {
    }

    public static String adapt(RpgProgramHelper helper, String raw, G90Result result, G90Options options) {
        // The structure is rebuilt from the raw parameter, so every field not set below keeps the
        // value the caller passed in, options included.
        DataStructValue value = G90OptionsAdapter.dataStructure(helper, raw);
        DataStructHelper ds = helper.newDataStructHelper(value);
        ds.setValue(Bua3G90G.PARAM_TAG, new StringValue(result.tag(), false));
        ds.setValue(Bua3G90G.PARAM_LAST_EDIT_DATE, new StringValue(result.lastEditDate(), false));
        ds.setValue(Bua3G90G.PARAM_NAME_LIBRARY, new StringValue(result.library(), false));
        ds.setValue(Bua3G90G.PARAM_NAME_FILE, new StringValue(result.file(), false));
        ds.setValue(Bua3G90G.PARAM_NAME_MEMBER, new StringValue(result.member(), false));
        // Only the current sequence is written back; the total sequence, message and indicators of
        // the result do not go into the parameter here.
        ds.setValue(Bua3G90G.PARAM_SEQUENCE, new DecimalValue(BigDecimal.valueOf(result.currentSequence())));
        // The whole structure goes back as one string, which becomes the new value of £G90WK.
        return value.asString().getValue();
    }
}
