/*
 * Looks up one record of a table-like structure by structure code and element code, and writes the
 * record's fields back into the caller's parameters. It first asks the B£AR14 service whether the
 * structure is one of its tables; if so, only a read is served from there. Otherwise it loads a
 * descriptor from TABDS00F, opens a manager for the descriptor's table, may load nation and
 * company customizations, and passes the chosen method to a Rites implementation. Descriptors,
 * managers and customizations are cached in instance maps, so repeated calls on one instance reuse
 * them until close, or until a failure drops the manager.
 */
package com.telbetix.kokos.program;

import com.telbetix.dbnative.ConnectionProvider;
import com.telbetix.dbnative.sql.SQLDBMManager;
import com.telbetix.kokos.copy.johndoe.Bua3AR14Impl;
import com.telbetix.kokos.copy.johndoe.Bua3AR14Result;
import com.telbetix.kokos.copy.rites.Rites;
import com.telbetix.kokos.copy.rites.RitesCustomization;
import com.telbetix.kokos.copy.rites.RitesImpl;
import com.telbetix.kokos.copy.rites.RitesSubsectorMode;
import com.telbetix.kokos.copy.rites.RitesTabelDescriptor;
import com.telbetix.kokos.copy.rites.RitesTabelRecord;
import com.telbetix.kokos.sdk.annotations.DocsDopedCopy;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.rpgle.caller.KokosProgram;
import com.telbetix.kokos.sdk.rpgle.util.DataStructHelper;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.kokos.util.exceptions.TurnOnIndicatorException;
import com.telbetix.rpgparser.interpreter.CoercingKt;
import com.telbetix.rpgparser.interpreter.DataStructValue;
import com.telbetix.rpgparser.interpreter.IntValue;
import com.telbetix.rpgparser.interpreter.StringValue;
import com.telbetix.rpgparser.interpreter.Type;
import com.telbetix.rpgparser.interpreter.Value;
import com.telbetix.rpgparser.parsing.ast.CompilationUnit;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This program is an implementation of {@code B£AR10}.
 *
 * <p>Methods that can be invoked are:
 * <ul>
 *     <li>{@value METHOD_READ},</li>
 *     <li>{@value METHOD_READ_NEXT},</li>
 *     <li>{@value METHOD_POSITION_AND_READ},</li>
 *     <li>{@value METHOD_POSITION}</li>
 * </ul>
 */
@DocsDopedCopy(
        copy = "RITES",
        changed = true,
        description = "Executes RITES table operations (read, read next, position, position and read) based on input parameters. Handles connection, descriptor, and customizations loading. Sets output parameters or error indicators depending on the result.",
        params = {
                @DocsDopedCopy.Param(
                        name = Bua3AR10.PARAM_STRUCTURE,
                        mandatory = true,
                        description = "Structure code (5 chars, padded if needed) used to identify the descriptor.",
                        type = DocsDopedCopy.Param.Type.String
                ),
                @DocsDopedCopy.Param(
                        name = Bua3AR10.PARAM_METHOD,
                        mandatory = false,
                        description = "Method to execute: C=Read, L=Read Next, P=Position and Read, S=Position. Defaults to C.",
                        type = DocsDopedCopy.Param.Type.Enum,
                        allowedValues = {
                                @DocsDopedCopy.ParamValue(value = "C", description = "Read"),
                                @DocsDopedCopy.ParamValue(value = "L", description = "Read Next"),
                                @DocsDopedCopy.ParamValue(value = "P", description = "Position and Read"),
                                @DocsDopedCopy.ParamValue(value = "S", description = "Position")
                        }
                ),
                @DocsDopedCopy.Param(
                        name = Bua3AR10.PARAM_EL,
                        mandatory = false,
                        description = "Element code used for the operation.",
                        type = DocsDopedCopy.Param.Type.String
                ),
                @DocsDopedCopy.Param(
                        name = Bua3AR10.PARAM_LI,
                        mandatory = false,
                        description = "Output: Library name from the record.",
                        type = DocsDopedCopy.Param.Type.String
                ),
                @DocsDopedCopy.Param(
                        name = Bua3AR10.PARAM_LU,
                        mandatory = false,
                        description = "Output: User from the record.",
                        type = DocsDopedCopy.Param.Type.String
                ),
                @DocsDopedCopy.Param(
                        name = Bua3AR10.PARAM_DS,
                        mandatory = false,
                        description = "Output: Description from the record.",
                        type = DocsDopedCopy.Param.Type.String
                ),
                @DocsDopedCopy.Param(
                        name = Bua3AR10.PARAM_TA,
                        mandatory = false,
                        description = "Output: Cancelled flag from the record.",
                        type = DocsDopedCopy.Param.Type.String
                ),
                @DocsDopedCopy.Param(
                        name = Bua3AR10.PARAM_GENERIC_ERROR_INDICATOR,
                        mandatory = false,
                        description = "Output: Generic error indicator (1=error, 0=ok).",
                        type = DocsDopedCopy.Param.Type.Numeric
                )
        }
)

public class Bua3AR10 extends KokosProgram {

    private final static Logger LOGGER = LoggerFactory.getLogger(Bua3AR10.class);
    private final static String STRUCT_FILE_NAME = "TABDS00F";
    // Keys into the program entry's parameter map. PARAM_FL and the six § names are only ever
    // written, and only by setFailure, which resets them.
    public final static String PARAM_STRUCTURE = "£RITST";
    public final static String PARAM_METHOD = "£RITRS";
    public final static String PARAM_EL = "£RITEL";
    public final static String PARAM_LI = "£RITLI";
    public final static String PARAM_LU = "£RITLU";
    public final static String PARAM_DS = "£RITDS";
    public final static String PARAM_TA = "£RITTA";
    public final static String PARAM_FL = "£RITFL";
    public final static String PARAM_UI = "§RITUI";
    public final static String PARAM_DI = "§RITDI";
    public final static String PARAM_OI = "§RITOI";
    public final static String PARAM_UA = "§RITUA";
    public final static String PARAM_DA = "§RITDA";
    public final static String PARAM_OA = "§RITOA";

    // Generic error indicator: set to 1 on failure, 0 otherwise
    public final static String PARAM_GENERIC_ERROR_INDICATOR = "£RIT35";

    // Single-letter codes compared, exactly and case-sensitively, with the trimmed method
    // parameter in execute's switch.
    public final static String METHOD_READ = "C";
    public final static String METHOD_READ_NEXT = "L";
    public final static String METHOD_POSITION_AND_READ = "P";
    public final static String METHOD_POSITION = "S";
    public final static String METHOD_DEFAULT = METHOD_READ; // A default method if none is provided

    // Used only by loadCustomizations. The settings are read with structure B£2 followed by two
    // spaces, which gives five characters, the same width that execute pads structure codes to,
    // and with element *. Their libe text is coerced to the B£2$DS type, and the two assumed
    // fields are taken from the result.
    private final static String CUSTOMIZATIONS_DEFINITION = "B£2$DS";
    private final static String CUSTOMIZATIONS_SETT = "B£2  ";
    private final static String CUSTOMIZATIONS_EL = "*";
    private final static String ASSUMED_NATION_FIELD = "££B£2H";
    private final static String ASSUMED_COMPANY_FIELD = "££B£2A";

    // When a supplier is null, getRites falls back to baseRitesImpl and openManager falls back to
    // ConnectionProvider. A supplier is asked again on every getRites or openManager call.
    private Supplier<Rites> ritesSupplier = null;
    private Supplier<SQLDBMManager> managerSupplier = null;
    // Default Rites instance; close closes it whether or not a supplier was used.
    private final Rites baseRitesImpl = new RitesImpl();

    // loadedDescriptors is keyed by padded structure code and never evicted. The other two maps
    // are keyed by connection id; setFailure and close remove entries from openedManagers, but
    // customizations stay cached.
    private final HashMap<String, RitesTabelDescriptor> loadedDescriptors = new HashMap<>();
    private final HashMap<String, SQLDBMManager> openedManagers = new HashMap<>();
    private final HashMap<String, RitesCustomization> loadedCustomizations = new HashMap<>();


    // Must be set before execute to take effect; it then replaces ConnectionProvider for every
    // manager this instance opens.
    public void setManagerSupplier(Supplier<SQLDBMManager> managerSupplier) {
        this.managerSupplier = managerSupplier;
    }

    public void setRitesSupplier(Supplier<Rites> supplier) {
        this.ritesSupplier = supplier;
    }

    @Override
    public LinkedHashMap<String, Value> execute(
            LinkedHashMap<String, Value> params,
            ExecutionContext context
    ) throws Exception {

        // The TADAO helper builds the program entry from the incoming params, and that entry's
        // parameter map is what every return path hands back.
        String programName = StandardPrograms.TADAO.programName();
        Rites rites = getRites();
        RpgProgramHelper programHelper = getRpgProgramHelper(programName);

       RpgProgramHelper.ProgramEntry programEntry = programHelper.newProgramEntryByParams(params);

        // The structure code is trimmed, then padded to length 5. The padded form is the key for
        // descriptors and connection ids; the B£AR14 check below trims it again.
        String inputSt = programEntry.getParams().get(PARAM_STRUCTURE).asString().getValue().trim();
        StringValue processedSt = StringValue.Companion.padded(inputSt, 5);
        String valueSt = processedSt.getValue();

        // The element and method are cast straight to StringValue. A blank method, for example all
        // spaces, becomes C (read).
        String valueEl = ((StringValue) programEntry.getParams().get(PARAM_EL)).getValue().trim();
        String method = ((StringValue) programEntry.getParams().get(PARAM_METHOD)).getValue().trim();
        if (method.isBlank()) method = METHOD_DEFAULT;

        // The error indicator starts at 0, so the B£AR14 path, a successful position and a
        // successful read all report success. Only setFailure sets it to 1.
        programEntry.setValue(PARAM_GENERIC_ERROR_INDICATOR, IntValue.Companion.getZERO());

        // Try falling back to B£AR14 if struct is hardcoded as a wired table
        Object result = tryFromB£AR14(method.trim(), processedSt.getValue().trim(), valueEl.trim());
        if (result != null) {
            setOutput(programEntry, (RitesTabelRecord) result);
            return programEntry.getParams();
        }

        // The connection id pairs the descriptor's table with the padded structure code, so two
        // structure codes mapped to the same table still get separate cached managers and
        // customizations.
        RitesTabelDescriptor descriptor = getDescriptor(valueSt, context);
        String table = descriptor.getTableName();
        String connectionId = "%s##%s".formatted(table, valueSt);
        SQLDBMManager manager = getManager(table, connectionId, context);

        // Only TurnOnIndicatorException becomes failure output. Any other exception, including the
        // IllegalStateException from the default case or one from loading customizations,
        // propagates to the caller with the indicator left at 0.
        try {
            RitesCustomization customizations = loadCustomizations(connectionId, manager, descriptor, programHelper, context);
            // Execute the method
            switch (method) {
                case METHOD_READ ->
                        result = rites.read(manager, descriptor, valueSt, valueEl, customizations);
                case METHOD_READ_NEXT ->
                        result = rites.readNext(manager, descriptor, valueSt, valueEl, customizations);
                case METHOD_POSITION_AND_READ ->
                        result = rites.positionAndRead(manager, descriptor, valueSt, valueEl, customizations);
                // Position yields a boolean instead of a record. False is turned into the same
                // indicator failure as a failed read; true is stored so that no record fields are
                // written below.
                case METHOD_POSITION -> {
                    boolean success = rites.position(manager, descriptor, valueSt, valueEl, customizations);
                    if (!success) throw new TurnOnIndicatorException("Could not position on record");
                    result = true;
                }
                // Reached for any code other than C, L, P or S, for example "X".
                default ->
                        throw new IllegalStateException("Trying to execute not implemented method '%s'".formatted(method));
            }
        } catch (TurnOnIndicatorException e) {
            // A raised indicator is turned into the failure output parameters
            LOGGER.warn("Error occurred during B£AR10 execution: ", e);
            // setFailure also evicts the cached manager for this connection id, so the next call
            // with the same table and structure opens a new one.
            setFailure(programEntry, connectionId);
            return programEntry.getParams();
        }

        // This is a specific case for the position method, which does not return a record but a boolean
        // indicating if the positioning was successful. In this case, we do not need to set output parameters.
        if (result instanceof RitesTabelRecord record) {
            setOutput(programEntry, record);
        }

        return programEntry.getParams();
    }

    // Closes only the default Rites instance. Cached managers are removed from the map, while
    // cached descriptors and customizations remain.
    @Override
    public void close() throws IOException {
        baseRitesImpl.close();
        openedManagers.clear();
        super.close();
    }

    // Builds a new Bua3AR14Impl from the wired-table program's compilation unit on every call. A
    // tableExists value of "N" returns null so execute continues on the Rites path. A found
    // element is wrapped into a record made of the decodification, the standard field, two empty
    // strings and the caller's element.
    private RitesTabelRecord tryFromB£AR14(String method, String sector, String element) throws Exception {
        CompilationUnit programCu = this.getRpgProgramHelper(StandardPrograms.WiredTable.programName()).getCompilationUnit();
        Bua3AR14Impl programService = new Bua3AR14Impl(programCu);
        if (programService.checkTable(sector).tableExists().equals("N")) return null;

        // On an existing wired table, any method except C throws; for example, L (read next)
        // aborts execute, because this exception is not caught there.
        if (!method.equals(METHOD_READ))
            throw new UnsupportedOperationException(
                    "B£AR14 cannot be called with '%s' method from B£AR10. Maybe not implemented or nonexistent on B£AR14.".formatted(method)
            );

        Bua3AR14Result result = programService.manageTableRead(sector, element);

        // Element not found on the wired table
        if (result.in35()) return null;

        return new RitesTabelRecord(
                result.decodification(),
                result.standardField(),
                "",
                "",
                element
        );
    }


    // Copies the record's description, library, user and cancelled flag into the outputs, replaces
    // the element parameter with the record's element, and blanks the method parameter.
    private void setOutput(RpgProgramHelper.ProgramEntry entry, RitesTabelRecord record) {
        entry.setValue(PARAM_DS, new StringValue(record.desc(), false));
        entry.setValue(PARAM_LI, new StringValue(record.libe(), false));
        entry.setValue(PARAM_LU, new StringValue(record.user(), false));
        entry.setValue(PARAM_TA, new StringValue(record.cancelled(), false));
        entry.setValue(PARAM_EL, new StringValue(record.element(), false));
        entry.setValue(PARAM_METHOD, new StringValue("", false));
    }

    // Blanks every string output and zeroes every numeric output, so the caller receives no record
    // data with the indicator set to 1.
    private void setFailure(RpgProgramHelper.ProgramEntry entry, String connectionId) {
        entry.setValue(PARAM_GENERIC_ERROR_INDICATOR, IntValue.Companion.getONE());
        entry.setValue(PARAM_METHOD, new StringValue("", false));
        entry.setValue(PARAM_DS, new StringValue("", false));
        entry.setValue(PARAM_LI, new StringValue("", false));
        entry.setValue(PARAM_LU, new StringValue("", false));
        entry.setValue(PARAM_FL, new StringValue("", false));
        entry.setValue(PARAM_TA, new StringValue("", false));
        entry.setValue(PARAM_UI, new StringValue("", false));
        entry.setValue(PARAM_DI, IntValue.Companion.getZERO());
        entry.setValue(PARAM_OI, IntValue.Companion.getZERO());
        entry.setValue(PARAM_UA, new StringValue("", false));
        entry.setValue(PARAM_DA, IntValue.Companion.getZERO());
        entry.setValue(PARAM_OA, IntValue.Companion.getZERO());
        // Drop the cached manager for this connection
        this.openedManagers.remove(connectionId);
    }

    // Caches descriptors per padded structure code for the life of the instance. On a miss it
    // opens a manager on TABDS00F through openManager; that manager is not stored in
    // openedManagers.
    private RitesTabelDescriptor getDescriptor(
            String st,
            ExecutionContext context
    ) throws Exception {
        Rites rites = getRites();
        if (loadedDescriptors.containsKey(st)) {
            return loadedDescriptors.get(st);
        }

        SQLDBMManager manager = openManager(STRUCT_FILE_NAME, context);
        RitesTabelDescriptor descriptor = rites.getDescriptor(manager, STRUCT_FILE_NAME, st);
        loadedDescriptors.put(st, descriptor);
        return descriptor;
    }

    // Returns the cached manager for the connection id, opening it on first use
    private SQLDBMManager getManager(
            String table,
            String connectionId,
            ExecutionContext context
    ) throws Exception {
        // Managers cached here are the ones that setFailure and close remove.
        if (openedManagers.containsKey(connectionId)) {
            return openedManagers.get(connectionId);
        }
        SQLDBMManager manager = openManager(table, context);
        openedManagers.put(connectionId, manager);
        return manager;
    }

    /**
     * Get the Rites instance, either default or supplied one.
     *
     * @return Rites instance
     */
    private Rites getRites() {
        // With a supplier set, every call returns whatever the supplier gives, so execute,
        // getDescriptor and loadCustomizations may each work with a different instance.
        if (ritesSupplier == null) {
            return baseRitesImpl;
        }
        return ritesSupplier.get();
    }

    /**
     * Load customizations for the given SQLDBMManager and RitesTabelDescriptor.
     * This load occurs only if the descriptor has the AssumeObjectFallbackBlank mode set, otherwise it returns null.
     * If customizations have already been loaded for the given connectionId, they will be returned from cache.
     *
     * @param connectionId A unique identifier for the connection to the database
     * @param manager      The SQLDBMManager to use for reading customizations
     * @param descriptor   The RitesTabelDescriptor that contains information about the customizations
     * @param helper       The RpgProgramHelper used to resolve the customizations types
     * @return A RitesCustomization instance containing the loaded customizations, or null if there are none
     * @throws Exception If an error occurs while loading the customizations
     */
    private RitesCustomization loadCustomizations(
            String connectionId,
            SQLDBMManager manager,
            RitesTabelDescriptor descriptor,
            RpgProgramHelper helper,
            ExecutionContext context
    ) throws Exception {
        // For any other subsector mode, null is passed to the Rites methods as the customizations.
        RitesSubsectorMode subsectorMode = descriptor.getSubsectorMode();
        if (subsectorMode != RitesSubsectorMode.AssumeObjectFallbackBlank) return null;

        // Cached per connection id, so the settings row is read at most once for each table and
        // structure pair.
        if (loadedCustomizations.containsKey(connectionId)) {
            return loadedCustomizations.get(connectionId);
        }

        Rites rites = getRites();
        // The settings structure goes through getDescriptor like any other, so its descriptor is
        // cached by the same key. Its manager is keyed "customizations##" plus the table name,
        // which keeps it apart from data connection ids.
        RitesTabelDescriptor customizationsDescriptor = getDescriptor(CUSTOMIZATIONS_SETT, context);
        String customizationsTable = customizationsDescriptor.getTableName();
        SQLDBMManager customizationsManager = getManager(customizationsTable, "customizations##"+customizationsTable, context);
        // The settings row is read without customizations; its libe text holds the packed B£2$DS
        // data structure.
        String rawValue = rites.read(customizationsManager, customizationsDescriptor, CUSTOMIZATIONS_SETT, CUSTOMIZATIONS_EL, null)
                .libe();

        Type type = helper.getType(CUSTOMIZATIONS_DEFINITION);
        StringValue newValue = new StringValue(rawValue, false);

        // Coercion must yield a DataStructValue. Any other value throws IllegalStateException,
        // which execute does not catch.
        Value value = CoercingKt.coerce(newValue, type);

        if (value instanceof DataStructValue ds) {
            DataStructHelper dsHelper = helper.newDataStructHelper(ds);
            String nation = dsHelper.getValue(ASSUMED_NATION_FIELD).asString().getValue();
            String company = dsHelper.getValue(ASSUMED_COMPANY_FIELD).asString().getValue();

            RitesCustomization loadedCustomization = new RitesCustomization(nation, company);
            loadedCustomizations.put(connectionId, loadedCustomization);
            return loadedCustomization;

        } else {
            throw new IllegalStateException("Could not interpret %s as DataStructure".formatted(CUSTOMIZATIONS_DEFINITION));
        }
    }

    /**
     * Open the SQLDBMManager for the given file name in the given context.
     *
     * @param fileName The name of the file to open
     * @param context  The execution context
     * @return The SQLDBMManager for the given file name in the given context
     * @throws Exception If an error occurs while opening the manager
     */
    private SQLDBMManager openManager(String fileName, ExecutionContext context) throws Exception {
        // A supplier is used for every file name, including TABDS00F, and the file name is then
        // ignored.
        if (managerSupplier != null) {
            return managerSupplier.get();
        }
        return (SQLDBMManager) ConnectionProvider.INSTANCE.currentManager(fileName);
    }
}
