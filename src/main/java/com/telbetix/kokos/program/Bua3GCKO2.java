/*
 * Answers an RPG object-existence check. execute reads function, method, library, object type and
 * object name from the entry, requires function SCA and an object type that CKOObjectType parses
 * to Program or File, then asks the CKO service either for the next matching object (LET) or to
 * test a position (POS). The outcome is written back as a numeric return code, 0 for found and 1
 * for not found, and for LET also as the object name returned by the service. Exceptions from the
 * service become return code 1, while invalid function, type or method codes throw
 * IllegalStateException out of execute.
 */
package com.telbetix.kokos.program;

import com.telbetix.kokos.copy.cko.CKO;
import com.telbetix.kokos.copy.cko.CKOImpl;
import com.telbetix.kokos.copy.cko.CKOObjectType;
import com.telbetix.kokos.sdk.annotations.DocsDopedCopy;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.rpgle.caller.KokosProgram;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.rpgparser.interpreter.IntValue;
import com.telbetix.rpgparser.interpreter.StringValue;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.LinkedHashMap;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * execute only ever writes return codes 0 and 1; the value 2 listed in the £CKOR description is
 * not produced here.
 */
@DocsDopedCopy(
        copy = "CKO",
        changed = true,
        description = "Scans and checks for the existence of AS/400 objects (programs, files, libraries, display files) in a specified library or member. Supports scanning for next or positioned objects of type *PGM or *FILE, returning codes indicating existence or not.",
        params = {
                @DocsDopedCopy.Param(
                        name = "£CKOFU",
                        mandatory = true,
                        description = "Function to execute: SCA (scan/check object existence).",
                        type = DocsDopedCopy.Param.Type.Enum,
                        allowedValues = {
                                @DocsDopedCopy.ParamValue(value = "SCA", description = "Scan/check object existence")
                        }
                ),
                @DocsDopedCopy.Param(
                        name = "£CKOME",
                        mandatory = true,
                        description = "Method to execute: POS (position to object), LET (scan next object).",
                        type = DocsDopedCopy.Param.Type.Enum,
                        allowedValues = {
                                @DocsDopedCopy.ParamValue(value = "POS", description = "Position to object"),
                                @DocsDopedCopy.ParamValue(value = "LET", description = "Scan next object")
                        }
                ),
                @DocsDopedCopy.Param(
                        name = "£CKOL",
                        mandatory = true,
                        description = "Library name to scan in.",
                        type = DocsDopedCopy.Param.Type.String
                ),
                @DocsDopedCopy.Param(
                        name = "£CKOT",
                        mandatory = true,
                        description = "Object type (e.g. *PGM, *FILE, *USRPRF). Only *PGM and *FILE supported.",
                        type = DocsDopedCopy.Param.Type.String
                ),
                @DocsDopedCopy.Param(
                        name = "£CKON",
                        mandatory = true,
                        description = "Object name to scan for.",
                        type = DocsDopedCopy.Param.Type.String
                ),
                @DocsDopedCopy.Param(
                        name = "£CKOR",
                        mandatory = false,
                        description = "Return code: 0=object exists, 1=object not found, 2=member not found.",
                        type = DocsDopedCopy.Param.Type.Numeric
                )
        }
)
public class Bua3GCKO2 extends KokosProgram {
    public static final String PARAM_FUNCTION = "£CKOFU";
    public static final String PARAM_METHOD = "£CKOME";

    public static final String PARAM_LIBRARY = "£CKOL";
    public static final String PARAM_OBJECT_TYPE = "£CKOT";
    // Input and output: for LET the found name, or an empty string when none is found, replaces
    // the name the caller passed.
    public static final String PARAM_OBJECT_NAME = "£CKON";

    public static final String PARAM_RETURN_CODE = "£CKOR";
    public static final String FUNCTION_SCAN = "SCA";

    public static final String METHOD_POSITION = "POS";
    public static final String METHOD_NEXT = "LET";

    // These byte codes are passed to IntValue for £CKOR; a service exception is reported with the
    // same code 1 as a plain not-found.
    public static final byte RETURN_CODE_OBJECT_FOUND = 0;
    public static final byte RETURN_CODE_OBJECT_NOT_FOUND = 1;

    public static final String TYPE_OBJECT_PGM = "*PGM";
    public static final String TYPE_OBJECT_FILE = "*FILE";
    public static final String STANDARD_LIBRARY = "*LIBL";

    // Optional factory consulted on every execute; when null, the instance built in the
    // constructor serves all calls.
    private Supplier<CKO> ckoSupplier = null;

    private final CKO baseCkoImpl;

    public Bua3GCKO2() {
        this.baseCkoImpl = new CKOImpl();
    }

    public void setCkoSupplier(Supplier<CKO> cko) {
        this.ckoSupplier = cko;
    }

    @Override
    public LinkedHashMap<String, Value> execute(LinkedHashMap<String, Value> params, ExecutionContext context) throws Exception {
        RpgProgramHelper rpgProgramHelper = getRpgProgramHelper(StandardPrograms.ScanSystemObject.programName());
        RpgProgramHelper.ProgramEntry programEntry = rpgProgramHelper.newProgramEntryByParams(params);
        // All five inputs are trimmed, so padded fixed-length fields such as 'SCA ' or '*PGM  '
        // still match the constants and the service receives names without trailing spaces.
        String function = programEntry.getValue(Bua3GCKO2.PARAM_FUNCTION).asString().getValue().trim();
        String method = programEntry.getValue(Bua3GCKO2.PARAM_METHOD).asString().getValue().trim();
        String library = programEntry.getValue(Bua3GCKO2.PARAM_LIBRARY).asString().getValue().trim();
        String typeObject = programEntry.getValue(Bua3GCKO2.PARAM_OBJECT_TYPE).asString().getValue().trim();
        String nameObject = programEntry.getValue(Bua3GCKO2.PARAM_OBJECT_NAME).asString().getValue().trim();

        // The function is checked before the service is obtained, so a bad function code never
        // invokes the supplier.
        if (!function.equals(FUNCTION_SCAN)) {
            throw new IllegalStateException("Unexpected function: " + function);
        } else {
            CKO cko = this.getCko();
            // An empty result from parse and any parsed type other than Program or File both end
            // in the same 'Unexpected type' exception.
            Optional<CKOObjectType> objectType = CKOObjectType.parse(typeObject);
            if (objectType.isEmpty()) {
                throw new IllegalStateException("Unexpected type: " + typeObject);
            } else {
                CKOObjectType objectTypeUnwrapped = objectType.get();
                switch (objectTypeUnwrapped) {
                    case Program, File -> {
                        // The method is checked only after the type, so a call with both a bad
                        // type and a bad method reports the type.
                        switch (method) {
                            case METHOD_NEXT:
                                try {
                                    // Example: a service returning Optional.of("ABC") gives return
                                    // code 0 and writes ABC into £CKON; an empty Optional gives
                                    // code 1 and blanks £CKON.
                                    Optional<String> next = cko.scanNext(library, nameObject, objectTypeUnwrapped,context);
                                    boolean found = next.isPresent();
                                    IntValue returnCode = new IntValue(found ? RETURN_CODE_OBJECT_FOUND : RETURN_CODE_OBJECT_NOT_FOUND);
                                    StringValue objectName = new StringValue(next.orElse(""), false);
                                    programEntry.setValue(Bua3GCKO2.PARAM_RETURN_CODE, returnCode);
                                    programEntry.setValue(Bua3GCKO2.PARAM_OBJECT_NAME,objectName);
                                } catch (Exception e) {
                                    // On failure only the return code is set; £CKON keeps the name
                                    // the caller passed, unlike the not-found path above, which
                                    // empties it.
                                    setFailure(programEntry);
                                }
                                break;
                            case METHOD_POSITION:
                                try {
                                    // POS writes only the return code and never changes £CKON.
                                    boolean result = cko.scanPosition(library, nameObject, objectTypeUnwrapped,context);
                                    IntValue output = new IntValue(result ? RETURN_CODE_OBJECT_FOUND : RETURN_CODE_OBJECT_NOT_FOUND);
                                    programEntry.setValue(Bua3GCKO2.PARAM_RETURN_CODE, output);
                                } catch (Exception e) {
                                    setFailure(programEntry);
                                }
                                break;
                            default:
                                throw new IllegalStateException("Unexpected method: " + method);
                        }
                    }
                    default -> throw new IllegalStateException("Unexpected type: " + typeObject);
                }
            }
        }
        return programEntry.getParams();

    }

    // Reports a service exception as not found; the exception is discarded, so the caller sees the
    // same code 1 as for a missing object.
    private void setFailure(RpgProgramHelper.ProgramEntry entry) {
        entry.setValue(Bua3GCKO2.PARAM_RETURN_CODE, new IntValue(RETURN_CODE_OBJECT_NOT_FOUND));
    }

    // Prefers the supplier's instance, so setting a supplier replaces the constructor-built
    // CKOImpl for every later call.
    private CKO getCko() {
        return this.ckoSupplier == null ? this.baseCkoImpl : this.ckoSupplier.get();
    }
}
