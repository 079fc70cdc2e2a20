/*
 * Resolves a formula by first substituting variables from the configured map through
 * VariableManager, then scanning the result against the OAV formula pattern. The map is set
 * through setVariables before resolve; if it is never set, a null map is passed on.
 */
package com.telbetix.kokos.sdk.variable;

import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormulaResolver implements Resolver<String> {
    Map<String, String> variables;

    @Override
    public String resolve(String formula) {
        // A null formula comes back as null, with no substitution.
        if (Optional.ofNullable(formula).isEmpty()) {
            return formula;
        }
        formula = VariableManager.resolve(formula, variables);
        OAVFormulaResolverInternal oavResolver = new OAVFormulaResolverInternal();
        // The pattern is anchored with ^ and $ and has no MULTILINE flag, so it matches only when
        // the whole substituted string is one formula; otherwise the loop never runs and
        // appendTail copies the string unchanged.
        Pattern pattern = Pattern.compile(OAVFormulaResolverInternal.FORMULA_PATTERN);
        Matcher matcher = pattern.matcher(formula);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String match = matcher.group();
            // the internal resolver's result is not used; each match is kept as is
            oavResolver.resolve(matcher.group());
            // quoteReplacement keeps a $ or backslash in the match (the pattern allows $) from
            // being read as a group reference.
            matcher.appendReplacement(result, Matcher.quoteReplacement(match));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    public Map<String, String> getVariables() {
        return variables;
    }

    public void setVariables(Map<String, String> variables) {
        this.variables = variables;
    }
}
