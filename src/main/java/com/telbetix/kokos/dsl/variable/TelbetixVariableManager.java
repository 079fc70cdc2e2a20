/*
 * Builds a table of named variables from a Fun and an ExecutionContext, then substitutes those
 * variables into text. The constructor fills the table in these steps. It reads the component,
 * service and function. It reads the T, P and K values of six objects. It adds the key-value pairs
 * parsed from the Fun's P and INPUT strings. It adds the user's device, username and app, and the
 * current date. Each value is stored under a name taken from the dictionary enum or built from a
 * prefix. resolve asks RegexManager which names appear in an expression, looks each one up by
 * exact name and replaces every literal occurrence with its value. The table is filled once per
 * instance, so every value, the date included, is the one seen at construction time.
 */
package com.telbetix.kokos.dsl.variable;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.variable.TelbetixVariable;
import com.telbetix.kokos.sdk.variable.TelbetixVariable.TelbetixVariablePrefix;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TelbetixVariableManager {


    /**
     * Each constant pairs a name string with a description. For the FUN_OG and AM constants that
     * string is used as an exact map key, not compiled as a pattern, so its '.' stands for a
     * literal dot.
     */
    public enum TelbetixVariableDictionary {

        FUN_OG_CO(TelbetixVariablePrefix.FUN_OG.getName() + ".CO", "FUN Component"),

        FUN_OG_FU(TelbetixVariablePrefix.FUN_OG.getName() + ".FU", "FUN Service"),

        FUN_OG_ME(TelbetixVariablePrefix.FUN_OG.getName() + ".ME", "FUN Method"),


        FUN_OG_T1(TelbetixVariablePrefix.FUN_OG.getName() + ".T1", "Object type 1 of FUN"),

        FUN_OG_P1(TelbetixVariablePrefix.FUN_OG.getName() + ".P1", "Object parameter 1 of FUN"),

        FUN_OG_K1(TelbetixVariablePrefix.FUN_OG.getName() + ".K1", "Object code 1 of FUN"),

        FUN_OG_T2(TelbetixVariablePrefix.FUN_OG.getName() + ".T2", "Object type 2 of FUN"),
        FUN_OG_P2(TelbetixVariablePrefix.FUN_OG.getName() + ".P2", "Object parameter 2 of FUN"),

        FUN_OG_K2(TelbetixVariablePrefix.FUN_OG.getName() + ".K2", "Object code 2 of FUN"),

        FUN_OG_T3(TelbetixVariablePrefix.FUN_OG.getName() + ".T3", "Object type 3 of FUN"),

        FUN_OG_P3(TelbetixVariablePrefix.FUN_OG.getName() + ".P3", "Object parameter 3 of FUN"),

        FUN_OG_K3(TelbetixVariablePrefix.FUN_OG.getName() + ".K3", "Object code 3 of FUN"),

        FUN_OG_T4(TelbetixVariablePrefix.FUN_OG.getName() + ".T4", "Object type 4 of FUN"),

        FUN_OG_P4(TelbetixVariablePrefix.FUN_OG.getName() + ".P4", "Object parameter 4 of FUN"),

        FUN_OG_K4(TelbetixVariablePrefix.FUN_OG.getName() + ".K4", "Object code 4 of FUN"),

        FUN_OG_T5(TelbetixVariablePrefix.FUN_OG.getName() + ".T5", "Object type 5 of FUN"),

        FUN_OG_P5(TelbetixVariablePrefix.FUN_OG.getName() + ".P5", "Object parameter 5 of FUN"),

        FUN_OG_K5(TelbetixVariablePrefix.FUN_OG.getName() + ".K5", "Object code 5 of FUN"),

        FUN_OG_T6(TelbetixVariablePrefix.FUN_OG.getName() + ".T6", "Object type 6 of FUN"),

        FUN_OG_P6(TelbetixVariablePrefix.FUN_OG.getName() + ".P6", "Object parameter 6 of FUN"),

        FUN_OG_K6(TelbetixVariablePrefix.FUN_OG.getName() + ".K6", "Object code 6 of FUN"),

        /**
         * -- SINGOLI PARAMETRI
         */
        FUN_P_VAR(TelbetixVariablePrefix.FUN_P.getName() + "\\.(\\S+)", "Variable in FUN P"),

        /**
         * -- Input
         */
        FUN_INPUT_VAR(TelbetixVariablePrefix.FUN_INPUT.getName() + "\\.(\\S+)", "Variable in FUN INPUT"),

        /**
         * -- DEVICE
         */
        AM_DV(TelbetixVariablePrefix.AM.getName() + ".DV", "Device"),

        /**
         * -- USER
         */
        AM_UT(TelbetixVariablePrefix.AM.getName() + ".UT", "User"),

        /**
         * -- ENVIRONMENT NAME
         */
        AM_LL(TelbetixVariablePrefix.AM.getName() + ".LL", "Environment name"),

        /**
         * -- DATE
         */
        AM_DT(TelbetixVariablePrefix.AM.getName() + ".DT", "Date YYYYmmDD");

        /**
         * The constructor builds FUN_P and FUN_INPUT keys from the prefix name plus each parsed
         * key rather than from this string, so only the other constants' values become map keys.
         */
        private String regex;
        private String description;

        TelbetixVariableDictionary(final String regex, final String description) {
            this.setRegex(regex);
            this.setDescription(description);
        }

        public String getRegex() {
            return regex;
        }

        /**
         * Enum constants are shared, so changing a regex here changes the key used by every
         * manager built afterwards and by the lookups that expect it.
         */
        public void setRegex(String regex) {
            this.regex = regex;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

    }


    /**
     * Kept only for the getters; the table below is built from it once, in the constructor.
     */
    private final Fun fun;
    private final ExecutionContext context;

    /**
     * Precondition: fun, each of getObj1() to getObj6(), and context.getUser() must be non-null,
     * because each is dereferenced here. A null leaf value, such as a missing component, is stored
     * as null, and resolve later leaves that name unreplaced.
     */
    public TelbetixVariableManager(final Fun fun, final ExecutionContext context) {
        this.fun = fun;
        this.context = context;

        variables.put(
                TelbetixVariableDictionary.FUN_OG_CO.getRegex(),
                fun.getComponent()
        );

        variables.put(
                TelbetixVariableDictionary.FUN_OG_FU.getRegex(),
                fun.getService()
        );

        variables.put(
               TelbetixVariableDictionary.FUN_OG_ME.getRegex(),
                fun.getFunction()
        );

        // Each object contributes three entries: getObj1() fills the T1, P1 and K1 names, and the
        // same pattern repeats through object 6.
        variables.put(
                TelbetixVariableDictionary.FUN_OG_T1.getRegex(),
                fun.getObj1().getT()
        );


        variables.put(
                TelbetixVariableDictionary.FUN_OG_P1.getRegex(),
                fun.getObj1().getP()
        );


        variables.put(
                TelbetixVariableDictionary.FUN_OG_K1.getRegex(),
                fun.getObj1().getK()
        );

        variables.put(
                TelbetixVariableDictionary.FUN_OG_T2.getRegex(),
                fun.getObj2().getT());

        variables.put(
                TelbetixVariableDictionary.FUN_OG_P2.getRegex(),
                fun.getObj2().getP()
        );

        variables.put(
                TelbetixVariableDictionary.FUN_OG_K2.getRegex(),
                fun.getObj2().getK()
        );

        variables.put(
                TelbetixVariableDictionary.FUN_OG_T3.getRegex(),
                fun.getObj3().getT()
        );

        variables.put(
                TelbetixVariableDictionary.FUN_OG_P3.getRegex(),
                fun.getObj3().getP()
        );

        variables.put(
                TelbetixVariableDictionary.FUN_OG_K3.getRegex(),
                fun.getObj3().getK()
        );

        variables.put(
                TelbetixVariableDictionary.FUN_OG_T4.getRegex(),
                fun.getObj4().getT()
        );

        variables.put(
                TelbetixVariableDictionary.FUN_OG_P4.getRegex(),
                fun.getObj4().getP()
        );

        variables.put(
                TelbetixVariableDictionary.FUN_OG_K4.getRegex(),
                fun.getObj4().getK()
        );

        variables.put(
                TelbetixVariableDictionary.FUN_OG_T5.getRegex(),
                fun.getObj5().getT()
        );

        variables.put(
               TelbetixVariableDictionary.FUN_OG_P5.getRegex(),
                fun.getObj5().getP()
        );

        variables.put(
                TelbetixVariableDictionary.FUN_OG_K5.getRegex(),
                fun.getObj5().getK()
        );

        variables.put(
                TelbetixVariableDictionary.FUN_OG_T6.getRegex(),
                fun.getObj6().getT()
        );

        variables.put(
                TelbetixVariableDictionary.FUN_OG_P6.getRegex(),
                fun.getObj6().getP()
        );

        variables.put(
                TelbetixVariableDictionary.FUN_OG_K6.getRegex(),
                fun.getObj6().getK()
        );

        /**
         * -- SINGOLI PARAMETRI
         */
        Map<String, String> pVariables = RegexManager.parseKeyValueBetweenBrackets(fun.getP());


                // Each parsed pair becomes a key made of the FUN_P prefix name, a dot and the
                // parsed key, so a pair keyed A becomes the prefix name followed by '.A'.
                for (String pVarKey : pVariables.keySet()) {
            variables.put(TelbetixVariablePrefix.FUN_P.getName() + "." + pVarKey, pVariables.get(pVarKey));
        }

        /**
         * -- Input
         */

        Map<String, String> inputVariables = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());

                // Entries are put in order, so any key produced here or later replaces an
                // identical key put before it.
                for (String inputVarKey : inputVariables.keySet()) {
            variables.put(TelbetixVariablePrefix.FUN_INPUT.getName() + "." + inputVarKey, inputVariables.get(inputVarKey));

        }

        /**
         * DV
         */
        variables.put(
                TelbetixVariableDictionary.AM_DV.getRegex(),
                context.getUser().getDevice()
        );

        /**
         * UT
         */
        variables.put(
               TelbetixVariableDictionary.AM_UT.getRegex(),
                context.getUser().getUsername()
        );

        /**
         * AM.LL
         */
        variables.put(
                TelbetixVariableDictionary.AM_LL.getRegex(),
                context.getUser().getApp()
        );

        /**
         * AM.DT
         */
        variables.put(
                TelbetixVariableDictionary.AM_DT.getRegex(),
                new SimpleDateFormat("yyyyMMdd").format(new Date())
        );
    }

    /**
     * Instance field initializers run before the constructor body, so this map already exists when
     * the constructor fills it, even though it is declared below.
     */
    private final Map<String, String> variables = new HashMap<>();


    /**
     * Returns the expression unchanged when no parsed name has a non-null value in the table;
     * names that are absent from the table stay exactly as written.
     */
    public String resolve(final String expression) {
        Map<String, TelbetixVariable> vars = RegexManager.parseTelbetixVariableExpression(expression);
        Map<String, String> replacements = new HashMap<>();

        for (String key : vars.keySet()) {
            // The lookup is an exact string match on the name that parseTelbetixVariableExpression
            // returned, so that name must be spelled exactly like a key in the map.
            String value = variables.get(key);

            // A null result means either that the name is unknown or that it was stored with a
            // null value; both cases leave that name's text in place.
            if (value != null) {
                variables.put(key, value);
                replacements.put(key,value);
            }
        }

        // Applying replacements
        StringBuilder result = new StringBuilder(expression);
        // Replacements run one name at a time over the latest result, in HashMap order, so text
        // inserted by one step is also scanned by the steps after it.
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            // Pattern.quote makes the name match literally, so the dot in a name such as the AM
            // prefix followed by '.DT' matches only a dot, not any character.
            String pattern = Pattern.quote(entry.getKey());
            // quoteReplacement keeps '$' and '\' in a value literal; without it, a value like
            // 'a$1' would be read as a group reference and throw or change the output.
            String replacement = Matcher.quoteReplacement(entry.getValue());
            // replaceAll rewrites every occurrence of the name, so a name used twice in the
            // expression receives its value in both places.
            result = new StringBuilder(result.toString().replaceAll(pattern, replacement));

        }

        return result.toString();
    }


    /**
     * Returns the Fun given to the constructor; the table keeps the values read at construction,
     * not any later ones.
     */
    public Fun getFun() {
        return fun;
    }

    /**
     * Returns the context given to the constructor; the device, username, app and date in the
     * table were read from it once.
     */
    public ExecutionContext getContext() {
        return context;
    }

}
