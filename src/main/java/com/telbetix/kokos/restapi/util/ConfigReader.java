package com.telbetix.kokos.restapi.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.telbetix.kokos.restapi.model.Action;
import com.telbetix.kokos.restapi.model.ActionsConfig;
import com.telbetix.kokos.restapi.transformer.PostTransformerType;
import com.telbetix.kokos.restapi.transformer.PreTransformerType;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructure;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTree;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Legacy (LOA39-format) config-mode reader.
 *
 * <p>Reads through the following FUNs:</p>
 * <ul>
 *   <li>EXB/LOA39_SE/MAT.TAG – reads sections, subs, actions, pre-transformers and post-transformers by tag</li>
 *   <li>TRE/LOA39_SE/LIS.GRU – reads the list of LOA39 members</li>
 * </ul>
 *
 * <p>Writes to an application subdirectory under ACTIONS_BASE_DIR.</p>
 */
public class ConfigReader {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigReader.class);

    private static final String LOA39_FUN = "F(EXB;LOA39_SE;MAT.TAG) 1(;;%s) 2(;;) P(Tag(%s)) INPUT()";
    private static final String MEMBERS_LIST_FUN = "F(TRE;LOA39_SE;LIS.GRU) 1(;;%s)";

    private static final String TAG_SEZ = "::SEZ";
    private static final String TAG_SUB = "::SUB";
    private static final String TAG_MET = "::A39.SUBMET";
    private static final String TAG_FUN = "::A39.SUBFUN";
    private static final String TAG_PRETRS = "::A39.PRETRS";
    private static final String TAG_PSTTRS = "::A39.PSTTRS";
    private static final String TAG_PREVAR = "::A39.PREVAR";
    private static final String TAG_PSTVAR = "::A39.PSTVAR";

    /**
     * Maps legacy (LOA39) pre-transformer class names to {@link PreTransformerType} codes.
     */
    private static final Map<String, String> LEGACY_PRE_TRANSFORMER_MAP = Map.of(
            "com.telbetix.api.apiservice.models.actions.pre.TransformerB64FromHttpRequestPre",
            PreTransformerType.B64_FROM_HTTP_REQUEST.name(),
            "com.telbetix.api.apiservice.models.actions.TransformerB64FromHttpRequestPre",
            PreTransformerType.B64_FROM_HTTP_REQUEST.name());

    /**
     * Maps legacy (LOA39) post-transformer class names to {@link PostTransformerType} codes.
     */
    private static final Map<String, String> LEGACY_POST_TRANSFORMER_MAP = Map.of(
            "com.telbetix.api.apiservice.models.actions.TransformerCDATAFromXML",
            PostTransformerType.CDATA_FROM_XML.name(),
            "Telbetix.smeui.loa39.interaction.transformer.TransformerCDATAFromXML",
            PostTransformerType.CDATA_FROM_XML.name());

    /** Base directory where the generated action config files are written. */
    public static final Path ACTIONS_BASE_DIR = Paths.get(
            System.getProperty("user.home"), "etc", "kokos", "kokos-restapi", "actions");

    /** Name of the YAML file written for each application. */
    public static final String ACTION_CONFIG_FILE = "action-config.yaml";

    /**
     * Read all legacy actions from the LOA39 source and write an action-config.yaml
     * for the user's application under {@link #ACTIONS_BASE_DIR}.
     *
     * @param context ExecutionContext used to call legacy FUN modules
     * @throws Exception if a fatal error occurs
     */
    public void readLegacyConfig(ExecutionContext context) throws Exception {

        String app = context.getUser().getApp();

        final var actions = new ArrayList<Action>();

        List<String> members = readMemberList(context);
        for (String member : members) {
            try {
                // A failing member is logged and skipped, so one broken member never aborts the
                // import; the file is still written with whatever the other members produced.
                actions.addAll(readActionsForMember(member, context));
            } catch (Exception e) {
                LOGGER.warn("Skipping member {} due to error: {}", member, e.getMessage());
            }
        }

        final var actionsConfig = new ActionsConfig();
        actionsConfig.setActions(actions);

        // Runs even when no action was read, so an empty member list yields a config with an empty
        // action list that replaces the previous file.
        writeActionsConfig(app, actionsConfig);

        LOGGER.info("LOA39 actions imported successfully for app '{}': {} action(s) written.", app, actions.size());
    }

    /**
     * Read all LOA39 member names from LOA39_SE/LIS.GRU.
     */
    private List<String> readMemberList(ExecutionContext context) throws Exception {
        // The format argument fills the first object slot of LIS.GRU, giving
        // "F(TRE;LOA39_SE;LIS.GRU) 1(;;LOA39_)".
        String funStr = String.format(MEMBERS_LIST_FUN, "LOA39_");
        TelbetixDataTree membersTree = executeConfigFun(funStr, TelbetixDataTree.class, context);
        List<String> result = new ArrayList<>();
        for (TelbetixDataNode node : membersTree.getChildren()) {
            // Each child node's value becomes a member code that is passed unchanged to MAT.TAG as
            // the first key segment.
            result.add(node.getValue().toString());
        }
        return result;
    }

    /**
     * Read actions/transformers/vars for a single member code.
     */
    private List<Action> readActionsForMember(String member, ExecutionContext context) throws Exception {

        final var actions = new ArrayList<Action>();
        TelbetixDataTable sectionsTable = executeLoa39Fun(member, TAG_SEZ, context);

        for (TelbetixDataRow sectionRow : sectionsTable.getRows()) {
            String sectionCode = getCell(sectionRow, "Cod");
            // Rows without a code cannot form a key, so they are skipped instead of producing a
            // key like "member." with an empty segment.
            if (sectionCode == null || sectionCode.isBlank())
                continue;

            // Keys are dot-joined and grow level by level: member "M", section "S" and sub "X"
            // give "M.S" here and "M.S.X" for the sub.
            final String sectionKey = member + "." + sectionCode;
            TelbetixDataTable subsTable = executeLoa39Fun(sectionKey, TAG_SUB, context);
            for (TelbetixDataRow subRow : subsTable.getRows()) {
                String subCode = getCell(subRow, "Cod");
                if (subCode == null || subCode.isBlank())
                    continue;

                final String subKey = sectionKey + "." + subCode;
                // Errors are caught per sub so that one bad sub drops only its own action, not the
                // rest of the section or member.
                try {
                    final var action = buildAction(subKey, context);
                    if (action != null) {
                        actions.add(action);
                    }
                } catch (Exception e) {
                    LOGGER.warn("Skipping sub {} due to error: {}", subKey, e.getMessage());
                }
            }
        }

        return actions;
    }

    /**
     * Build an {@link Action} from a fully-qualified sub key (member.section.sub).
     */
    private Action buildAction(String subKey, ExecutionContext context) throws Exception {

        TelbetixDataTable metTable = executeLoa39Fun(subKey, TAG_MET, context);
        // Only the first row is read; any further rows in MET or FUN are ignored.
        String alias = firstValue(metTable, "Value");
        if (alias == null || alias.isBlank()) {
            LOGGER.debug("No alias (MET) found for sub {}, skipping.", subKey);
            return null;
        }

        TelbetixDataTable funTable = executeLoa39Fun(subKey, TAG_FUN, context);
        String funString = firstValue(funTable, "Value");
        if (funString == null || funString.isBlank()) {
            LOGGER.debug("No fun (FUN) found for sub {}, skipping.", subKey);
            return null;
        }
        // Trimmed before the template check and before storing, so surrounding blanks neither fail
        // the check nor reach the written config.
        funString = funString.trim();

        // Only FUN templates are accepted; any other fun string drops the whole action instead of
        // being stored as is.
        if (!ActionFunParameterResolver.isFunTemplate(funString)) {
            LOGGER.warn(
                    "Skipping action '{}': fun is not a FUN template (FREEFUN / free placeholder not allowed): {}",
                    alias,
                    funString);
            return null;
        }

        final var action = new Action();
        action.setAlias(alias);
        action.setFun(funString);
        // Imported actions are always synchronous.
        action.setAsync(false);

        String pre = readTransformer(subKey, TAG_PRETRS, LEGACY_PRE_TRANSFORMER_MAP, context);
        // Variables are read only when a supported transformer was found, so variables under an
        // unknown or missing transformer are dropped.
        if (pre != null) {
            action.setTransformerPre(pre);
            Map<String, String> preVars = readVars(subKey, TAG_PREVAR, context);
            // An empty map is left unset so the action carries no empty variable section.
            if (!preVars.isEmpty()) {
                action.setTransformerPreVar(preVars);
            }
        }

        String post = readTransformer(subKey, TAG_PSTTRS, LEGACY_POST_TRANSFORMER_MAP, context);
        if (post != null) {
            action.setTransformerPost(post);
            Map<String, String> postVars = readVars(subKey, TAG_PSTVAR, context);
            if (!postVars.isEmpty()) {
                action.setTransformerPostVar(postVars);
            }
        }

        return action;
    }

    /**
     * Read the transformer class name for a given tag and map it to a transformer code.
     * Returns the code if the class is known, otherwise logs and returns {@code null}.
     */
    private String readTransformer(
            String subKey,
            String tag,
            Map<String, String> legacyToCodeMap,
            ExecutionContext context) {
        // Every failure, including a failed FUN call, is turned into null: a transformer is
        // optional and its absence must not drop the action.
        try {
            TelbetixDataTable table = executeLoa39Fun(subKey, tag, context);
            final var legacyClassName = firstValue(table, "Value");
            if (legacyClassName == null || legacyClassName.isBlank()) {
                return null;
            }
            // The lookup needs an exact match after trimming; the warning logs the untrimmed name.
            String code = legacyToCodeMap.get(legacyClassName.trim());
            if (code == null) {
                LOGGER.warn("Unsupported transformer '{}' ({}) for sub {}, ignoring.", legacyClassName, tag, subKey);
                return null;
            }
            return code;
        } catch (Exception e) {
            LOGGER.debug("No {} found for sub {}: {}", tag, subKey, e.getMessage());
            return null;
        }
    }

    /**
     * Read variable list for the given tag and convert to a Map (Name -> Value).
     */
    private Map<String, String> readVars(String subKey, String tag, ExecutionContext context) {
        Map<String, String> vars = new LinkedHashMap<>();
        try {
            TelbetixDataTable table = executeLoa39Fun(subKey, tag, context);
            if (table == null)
                return vars;
            for (TelbetixDataRow row : table.getRows()) {
                final var name = getCell(row, "Name");
                final var value = getCell(row, "Value");
                if (name != null && !name.isBlank()) {
                    // Rows with a blank name are skipped; a null value is kept. A repeated name
                    // keeps its first position with the last value, since the map keeps insertion
                    // order.
                    vars.put(name, value);
                }
            }
        } catch (Exception e) {
            LOGGER.debug("No {} found for sub {}: {}", tag, subKey, e.getMessage());
        }
        return vars;
    }

    /**
     * Execute EXB/LOA39_SE/MAT.TAG for a member/section/sub key and a Tag name.
     */
    private TelbetixDataTable executeLoa39Fun(String code, String tag, ExecutionContext context) throws Exception {
        // Example: code "M.S.X" and tag "::SUB" give "F(EXB;LOA39_SE;MAT.TAG) 1(;;M.S.X) 2(;;)
        // P(Tag(::SUB)) INPUT()".
        final var funStr = String.format(LOA39_FUN, code, tag);
        return executeConfigFun(funStr, TelbetixDataTable.class, context);
    }

    /**
     * Execute a config FUN.
     *
     * <p>
     * When the FUN is handled by me-java-restapi it is dispatched through the service caller and the
     * response is deserialized; otherwise it is executed through the context.
     * </p>
     */
    private <T extends TelbetixDataStructure> T executeConfigFun(
            String funStr, Class<T> responseType, ExecutionContext context) throws Exception {

        final var fn = Fun.fromString(funStr);
        final var app = context.getApp().getRegistry().resolveHandler(fn);
        // When this same application handles the FUN it is dispatched through the service caller
        // into a buffer and read back as JSON; any other handler goes through the context.
        if ("me-java-restapi".equals(app)) {
            final var os = new ByteArrayOutputStream();
            context.getServiceCaller().dispatch(fn, context, os, false);
            return ObjectMapperWrapper.getReader().readValue(os.toByteArray(), responseType);
        } else {
            return context.executeFun(fn, responseType);
        }
    }

    /**
     * Return the first cell value from the first row of a TelbetixDataTable, or null.
     */
    private String firstValue(TelbetixDataTable table, String column) {
        if (table == null || table.getRows().isEmpty())
            return null;
        // getFirst on a List needs Java 21 or later.
        return getCell(table.getRows().getFirst(), column);
    }

    /**
     * Return the string value of a cell by column name, or null.
     */
    private String getCell(TelbetixDataRow row, String column) {
        // A present key whose cell or value is null throws here; callers treat that as an error
        // for the member, sub or tag.
        if (row.getCells() == null || !row.getCells().containsKey(column))
            return null;
        return row.getCells().get(column).getValue().toString();
    }

    /**
     * Write the actions config to {@code ACTIONS_BASE_DIR/<app>/<ACTION_CONFIG_FILE>}.
     */
    private void writeActionsConfig(String app, ActionsConfig actionsConfig) throws IOException {

        Path appDir = ACTIONS_BASE_DIR.resolve(app);
        Files.createDirectories(appDir);

        Path configFilePath = appDir.resolve(ACTION_CONFIG_FILE);
        // Any previous file is removed first, so the import fully replaces the config and keeps no
        // earlier actions.
        if (Files.exists(configFilePath)) {
            Files.delete(configFilePath);
        }

        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        // This setting affects only reading, not the write done here.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.writeValue(configFilePath.toFile(), actionsConfig);

        LOGGER.info("Actions config written to: {}", configFilePath);
    }
}
