/*
 * Resolves variable references inside an expression string against a per-call map of name to
 * value. The constructor seeds the map from the Fun's component, service, method, six objects, P
 * and INPUT pairs, and from the context user and current date. resolve parses the expression,
 * looks each variable up, and on a miss asks the subclass callbacks: entity OAV lookups need
 * setupEntity to have been called first, cache lookups do not. Values found or fetched are kept in
 * the map, so later resolve calls on the same instance reuse them.
 */
package com.telbetix.kokos.sdk.variable;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Subclasses supply the two lookups; an instance holds mutable state and is tied to one Fun and
 * one context.
 */
public abstract class ITelbetixVariableManager implements ITelbetixVariableCallback {

    /**
     * Dictionary for system variables
     */
    public enum TelbetixVariableDictionary {
        /**
         * Fixed entries hold a literal key used directly as a map key by the constructor;
         * FUN_P_VAR and FUN_INPUT_VAR hold patterns with a capture group and are not used as keys
         * here.
         */
        FUN_OG_CO(TelbetixVariable.TelbetixVariablePrefix.FUN_OG.getName() + ".CO", "FUN Component"),
        FUN_OG_FU(TelbetixVariable.TelbetixVariablePrefix.FUN_OG.getName() + ".FU", "FUN Service"),
        FUN_OG_ME(TelbetixVariable.TelbetixVariablePrefix.FUN_OG.getName() + ".ME", "FUN Method"),
        FUN_OG_T1(TelbetixVariable.TelbetixVariablePrefix.FUN_OG.getName() + ".T1", "Object type 1 of FUN"),
        FUN_OG_P1(TelbetixVariable.TelbetixVariablePrefix.FUN_OG.getName() + ".P1", "Object parameter 1 of FUN"),
        FUN_OG_K1(TelbetixVariable.TelbetixVariablePrefix.FUN_OG.getName() + ".K1", "Object code 1 of FUN"),
        FUN_OG_T2(TelbetixVariable.TelbetixVariablePrefix.FUN_OG.getName() + ".T2", "Object type 2 of FUN"),
        FUN_OG_P2(TelbetixVariable.TelbetixVariablePrefix.FUN_OG.getName() + ".P2", "Object parameter 2 of FUN"),
        FUN_OG_K2(TelbetixVariable.TelbetixVariablePrefix.FUN_OG.getName() + ".K2", "Object code 2 of FUN"),
        FUN_OG_T3(TelbetixVariable.TelbetixVariablePrefix.FUN_OG.getName() + ".T3", "Object type 3 of FUN"),
        FUN_OG_P3(TelbetixVariable.TelbetixVariablePrefix.FUN_OG.getName() + ".P3", "Object parameter 3 of FUN"),
        FUN_OG_K3(TelbetixVariable.TelbetixVariablePrefix.FUN_OG.getName() + ".K3", "Object code 3 of FUN"),
        FUN_OG_T4(TelbetixVariable.TelbetixVariablePrefix.FUN_OG.getName() + ".T4", "Object type 4 of FUN"),
        FUN_OG_P4(TelbetixVariable.TelbetixVariablePrefix.FUN_OG.getName() + ".P4", "Object parameter 4 of FUN"),
        FUN_OG_K4(TelbetixVariable.TelbetixVariablePrefix.FUN_OG.getName() + ".K4", "Object code 4 of FUN"),
        FUN_OG_T5(TelbetixVariable.TelbetixVariablePrefix.FUN_OG.getName() + ".T5", "Object type 5 of FUN"),
        FUN_OG_P5(TelbetixVariable.TelbetixVariablePrefix.FUN_OG.getName() + ".P5", "Object parameter 5 of FUN"),
        FUN_OG_K5(TelbetixVariable.TelbetixVariablePrefix.FUN_OG.getName() + ".K5", "Object code 5 of FUN"),
        FUN_OG_T6(TelbetixVariable.TelbetixVariablePrefix.FUN_OG.getName() + ".T6", "Object type 6 of FUN"),
        FUN_OG_P6(TelbetixVariable.TelbetixVariablePrefix.FUN_OG.getName() + ".P6", "Object parameter 6 of FUN"),
        FUN_OG_K6(TelbetixVariable.TelbetixVariablePrefix.FUN_OG.getName() + ".K6", "Object code 6 of FUN"),
        FUN_P_VAR(TelbetixVariable.TelbetixVariablePrefix.FUN_P.getName() + "\\.(\\S+)", "Variable in FUN P"),
        FUN_INPUT_VAR(TelbetixVariable.TelbetixVariablePrefix.FUN_INPUT.getName() + "\\.(\\S+)", "Variable in FUN INPUT"),
        AM_DV(TelbetixVariable.TelbetixVariablePrefix.AM.getName() + ".DV", "Device"),
        AM_UT(TelbetixVariable.TelbetixVariablePrefix.AM.getName() + ".UT", "User"),
        AM_LL(TelbetixVariable.TelbetixVariablePrefix.AM.getName() + ".LL", "Environment name"),
        AM_DT(TelbetixVariable.TelbetixVariablePrefix.AM.getName() + ".DT", "Date YYYYmmDD");

        private String regex;
        private String description;

        TelbetixVariableDictionary(final String regex, final String description) {
            this.setRegex(regex);
            this.setDescription(description);
        }

        /**
         * Gets regex.
         *
         * @return the regex
         */
        public String getRegex() {
            return regex;
        }

        /**
         * Sets regex.
         *
         * @param regex the regex
         */
        public void setRegex(String regex) {
            // Enum constants are shared by every manager, so changing a regex alters keys for
            // managers built afterwards while maps already filled keep the old text.
            this.regex = regex;
        }

        /**
         * Gets description.
         *
         * @return the description
         */
        public String getDescription() {
            return description;
        }

        /**
         * Sets description.
         *
         * @param description the description
         */
        public void setDescription(String description) {
            this.description = description;
        }
    }

    //variables
    private Map<String, String> variables = new HashMap<>();

    private final Fun fun;
    private final ExecutionContext context;
    /**
     * All three entity fields stay null until setupEntity, and an OAV variable can be resolved
     * only when none of them is null.
     */
    private String entityType = null;
    private String entityParameter = null;
    private String entityCode = null;

    /**
     * Requires non-null fun, context, context user and all six Fun objects; otherwise construction
     * fails with a NullPointerException.
     */
    public ITelbetixVariableManager(Fun fun, ExecutionContext context) {
        this.fun = fun;
        this.context = context;

        //initialize system object variables
        variables.put(TelbetixVariableDictionary.FUN_OG_CO.getRegex(), fun.getComponent());
        variables.put(TelbetixVariableDictionary.FUN_OG_FU.getRegex(), fun.getService());
        variables.put(TelbetixVariableDictionary.FUN_OG_ME.getRegex(), fun.getFunction());

        variables.put(TelbetixVariableDictionary.FUN_OG_T1.getRegex(), fun.getObj1().getT());
        variables.put(TelbetixVariableDictionary.FUN_OG_P1.getRegex(), fun.getObj1().getP());
        variables.put(TelbetixVariableDictionary.FUN_OG_K1.getRegex(), fun.getObj1().getK());

        variables.put(TelbetixVariableDictionary.FUN_OG_T2.getRegex(), fun.getObj2().getT());
        variables.put(TelbetixVariableDictionary.FUN_OG_P2.getRegex(), fun.getObj2().getP());
        variables.put(TelbetixVariableDictionary.FUN_OG_K2.getRegex(), fun.getObj2().getK());

        variables.put(TelbetixVariableDictionary.FUN_OG_T3.getRegex(), fun.getObj3().getT());
        variables.put(TelbetixVariableDictionary.FUN_OG_P3.getRegex(), fun.getObj3().getP());
        variables.put(TelbetixVariableDictionary.FUN_OG_K3.getRegex(), fun.getObj3().getK());

        variables.put(TelbetixVariableDictionary.FUN_OG_T4.getRegex(), fun.getObj4().getT());
        variables.put(TelbetixVariableDictionary.FUN_OG_P4.getRegex(), fun.getObj4().getP());
        variables.put(TelbetixVariableDictionary.FUN_OG_K4.getRegex(), fun.getObj4().getK());

        variables.put(TelbetixVariableDictionary.FUN_OG_T5.getRegex(), fun.getObj5().getT());
        variables.put(TelbetixVariableDictionary.FUN_OG_P5.getRegex(), fun.getObj5().getP());
        variables.put(TelbetixVariableDictionary.FUN_OG_K5.getRegex(), fun.getObj5().getK());

        variables.put(TelbetixVariableDictionary.FUN_OG_T6.getRegex(), fun.getObj6().getT());
        variables.put(TelbetixVariableDictionary.FUN_OG_P6.getRegex(), fun.getObj6().getP());
        variables.put(TelbetixVariableDictionary.FUN_OG_K6.getRegex(), fun.getObj6().getK());

        // initialize p variables
        Map<String, String> pVariables = RegexManager.parseKeyValueBetweenBrackets(fun.getP());
        // Each P pair is stored as the FUN_P prefix name, a dot and the parsed key, the same shape
        // FUN_P_VAR describes.
        for (String pVarKey : pVariables.keySet()) {
            this.variables.put(TelbetixVariable.TelbetixVariablePrefix.FUN_P.getName() + "." + pVarKey, pVariables.get(pVarKey));
        }

        // initialize input variables
        Map<String, String> inputVariables = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());
        for (String inputVarKey : inputVariables.keySet()) {
            this.variables.put(TelbetixVariable.TelbetixVariablePrefix.FUN_INPUT.getName() + "." + inputVarKey, inputVariables.get(inputVarKey));
        }

        // User values may be null; resolve then treats the key as missing and falls through to the
        // prefix switch.
        this.variables.put(TelbetixVariableDictionary.AM_DV.getRegex(), context.getUser().getDevice());
        this.variables.put(TelbetixVariableDictionary.AM_UT.getRegex(), context.getUser().getUsername());
        this.variables.put(TelbetixVariableDictionary.AM_LL.getRegex(), context.getUser().getApp());
        // The date is captured once at construction as eight digits (year, month, day) and does
        // not change for the life of the instance.
        this.variables.put(TelbetixVariableDictionary.AM_DT.getRegex(), new SimpleDateFormat("yyyyMMdd").format(new Date()));

    }

    /**
     * Resolve string.
     *
     * @param expression the expression
     * @return the string
     * @throws Exception the exception
     */
    public String resolve(String expression) throws Exception {

        // Parse valid Telbetix variables syntax
        Map<String, TelbetixVariable> vars = RegexManager.parseTelbetixVariableExpression(expression);

        // FINAL REPLACEMENTS.
        Map<String, String> replacements = new HashMap<>();
        // Keys come from the parsed expression and are looked up as-is in variables; the
        // TelbetixVariable supplies the prefix and name used by the callbacks.
        for (String key : vars.keySet()) {
            TelbetixVariable v = vars.get(key);
            String value = variables.get(key);

            // If value is null try to resolve it through the callbacks
            if (value == null) {

                // initialize variable
                switch (v.getPrefix()) {

                    case OA:
                        // Without all three entity fields set, any OA variable not already in the
                        // map aborts the whole resolve with an exception.
                        if (entityType != null && entityParameter != null && entityCode != null) {
                            Map<String, String> oavs = resolveFromEntityOav(this.context, entityType, entityParameter, entityCode, v.getName());
                            // Every returned entry is merged into variables, so one OAV call can
                            // fill other keys and overwrite seeded values; the callback must not
                            // return null.
                            oavs.entrySet().forEach(entry -> {
                                this.variables.put(entry.getKey(), entry.getValue());
                            });
                            // The requested key resolves to a value only if a returned entry's key
                            // equals it exactly; otherwise "" is stored, so the callback is not
                            // called again for that key.
                            value = variables.get(key) != null ? variables.get(key) : "";
                            variables.put(key, value);
                        } else {
                            throw new Exception("You can setup entity if you want to resolve OAV variable");
                        }
                        break;
                    case G00:
                        // The cache callback's result is stored below as returned. A null is
                        // replaced by "" but triggers the callback again on the next call.
                        value = resolveFromCache(this.context, v.getName());
                        break;
                    // Any other prefix not seeded by the constructor resolves to an empty string
                    // and is cached as such.
                    default:
                        value = "";
                        break;
                }
            }

            variables.put(key, value);
            // Replacement text is never null even when the stored value is.
            replacements.put(key, value != null ? value : "");
        }

        // do all replacements

        StringBuilder result = new StringBuilder(expression);
        // Replacements run in HashMap order, which is unspecified; text inserted by one value that
        // contains another key may be replaced again by a later pass.
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            // The key is matched literally, so dots and other regex characters in variable names
            // are not treated as patterns.
            String pattern = Pattern.quote(entry.getKey());
            // Quoting keeps '$' and '\' in values from being read as group references, e.g. a
            // value "A$1" is inserted unchanged.
            String replacementValue = Matcher.quoteReplacement(entry.getValue());
            result = new StringBuilder(result.toString().replaceAll(pattern, replacementValue));
        }

        return result.toString();

    }

    /**
     * Gets fun.
     *
     * @return the fun
     */
    public Fun getFun() {
        return fun;
    }

    /**
     * Gets context.
     *
     * @return the context
     */
    public ExecutionContext getContext() {
        return context;
    }

    /**
     * Setup entity.
     *
     * @param entityType      the entity type
     * @param entityParameter the entity parameter
     * @param entityCode      the entity code
     */
    public void setupEntity(String entityType, String entityParameter, String entityCode) {
        // Values are stored as given, with no null check; a call with any null argument makes OA
        // variables fail again in resolve.
        this.entityType = entityType;
        this.entityParameter = entityParameter;
        this.entityCode = entityCode;
    }

    /**
     * Called only for OA variables missing from the map, with the variable's name; the whole
     * returned map is merged into the variables.
     */
    @Override
    public abstract Map<String, String> resolveFromEntityOav(ExecutionContext context, String entityType, String entityParameter, String entityCode, String oavName) throws Exception;

    /**
     * Called for G00 variables missing from the map, with the variable's name; exceptions
     * propagate out of resolve unchanged.
     */
    @Override
    public abstract String resolveFromCache(ExecutionContext context, String name) throws Exception;
}
