/*
 * When a called program fails, writes error details into fields of the program that called it.
 * managePDS registers a handler on a JarikoCallback; the instance keeps no state of its own. On
 * each error the handler takes the caller from the interpreter's program stack and assigns the
 * current program name, the failing line, a fixed message id, the error message and the caller's
 * parameter count to the fields listed in PdsFields.
 */
package com.telbetix.kokos.sdk.rpgle;

import com.telbetix.rpgparser.execution.JarikoCallback;
import com.telbetix.rpgparser.execution.MainExecutionContext;
import com.telbetix.rpgparser.interpreter.DecimalValue;
import com.telbetix.rpgparser.interpreter.RpgProgram;
import com.telbetix.rpgparser.interpreter.StringValue;
import com.telbetix.rpgparser.interpreter.Value;
import com.telbetix.rpgparser.parsing.ast.DataRefExpr;
import com.telbetix.rpgparser.parsing.ast.ExpressionsKt;

import java.math.BigDecimal;
import java.util.Stack;

import kotlin.Unit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KokosPDSMgr {

    private static final Logger LOGGER = LoggerFactory.getLogger(KokosPDSMgr.class);

    /**
     * Each constant holds the name of a field that must be defined in the calling program.
     */
    private enum PdsFields {
        PgmName("£PDSNP"), ErrorSpec("£PDSSI"), MessageId("£PDSMI"), MessageDescr("£PDSTX"), NumberOfParams("£PDSPR");

        final String fieldName;

        PdsFields(final String fieldName) {
            this.fieldName = fieldName;
        }
    }

    private KokosPDSMgr(final JarikoCallback jarikoCallback) {

        jarikoCallback.setOnCallPgmError(errorEvent -> {
            LOGGER.debug("Handling onCallPgmError event: {}", errorEvent);

            try {
                // Holds the failing statement's relative line as text, or stays empty when the
                // event has no source reference.
                String errorSpec = "";

                if (errorEvent.getSourceReference() != null) {
                    errorSpec += errorEvent.getSourceReference().getRelativeLine();
                }

                Stack<RpgProgram> stack = MainExecutionContext.INSTANCE.getProgramStack();
                // Needs at least two programs on the stack; e.g. with size 3 the caller is at
                // index 1. With fewer, the exception is caught below and no field is written.
                RpgProgram caller = stack.get(stack.size() - 2); // Second to last item, since the last one added to the stack is the current program
                String currentPgm = MainExecutionContext.INSTANCE.getExecutionProgramName();

                // The program-name field gets the program executing when the error was handled,
                // not the caller.
                setPdsField(caller, PdsFields.PgmName, new StringValue(currentPgm, false));
                setPdsField(caller, PdsFields.ErrorSpec, new StringValue(errorSpec, false));
                setPdsField(caller, PdsFields.MessageId, new StringValue("KOKOS", false));
                setPdsField(caller, PdsFields.MessageDescr, new StringValue(errorEvent.getError().getMessage(), false));
                // The caller's declared parameter count, stored as a decimal.
                setPdsField(caller, PdsFields.NumberOfParams, new DecimalValue(new BigDecimal(caller.params().size())));
            } catch (final Throwable t) {
                LOGGER.warn("Error handling onCallPgmError event", t);
            }

            return Unit.INSTANCE;
        });
    }

    /**
     * Each call replaces the callback's onCallPgmError with a new handler.
     */
    static void managePDS(JarikoCallback jarikoCallback) {
        // Initialize the PDS manager
        new KokosPDSMgr(jarikoCallback);
    }

    private void setPdsField(final RpgProgram caller, final KokosPDSMgr.PdsFields pdsField, final Value value) {
        // Looks up the field by name in the caller's compilation unit and assigns the value
        // through the caller's own interpreter core.
        DataRefExpr dataRefTo = ExpressionsKt.dataRefTo(caller.getCu().getDataOrFieldDefinition(pdsField.fieldName));
        caller.getIntepreterCore().assign(dataRefTo, value);
    }

}
