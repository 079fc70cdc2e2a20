/*
 * Offers formula evaluation in two ways. resolve evaluates an expression locally with a
 * FormulaResolver and the given variables. The solveFormula methods instead build a Fun from a
 * FunCatalogue formula template and run it through the ExecutionContext, which returns a
 * TelbetixDataTable. The nested FunFactory fills each template with the object's K, the formula
 * and the instance ids joined by semicolons. For the full and batch variants it also drops the
 * INPUT clause when no ids are given.
 */
package com.telbetix.kokos.sdk.tools;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.fun.FunCatalogue;
import com.telbetix.kokos.sdk.fun.FunObject;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;
import com.telbetix.kokos.sdk.tools.annotations.SdkTool;
import com.telbetix.kokos.sdk.tools.annotations.SdkToolMethod;
import com.telbetix.kokos.sdk.variable.FormulaResolver;

import java.util.List;
import java.util.Map;

/**
 * Implements the Formula tool.
 */
@SdkTool(
        name = "Formula",
        description = "Formula tool is used to evaluate/manipulate formula." +
                " A formula expression is a string representing some calculations that are carried out using variables."
)
public class FormulaDataToolManager extends DataToolManager {

    /**
     * Used only by the three solveFormula methods; resolve does not touch it.
     */
    private final ExecutionContext context;

    public FormulaDataToolManager(ExecutionContext context) {
        this.context = context;
    }

    protected static class FunFactory {

        protected static Fun solveFormula(FunObject obj, String formula, List<String> entityInstanceIds) {
            // The ids are joined with semicolons, so [A1, B2] gives A1;B2. A null list throws a
            // NullPointerException from String.join. An empty list fills the slot with an empty
            // string and keeps the clause.
            String instanceIds = String.join(";", entityInstanceIds);
            String fun = String.format(FunCatalogue.FORMULA_RESOLVER_FUN.getFun(), obj.getK(), formula, instanceIds);
            return Fun.fromString(fun);
        }

        protected static Fun solveFormulaFullEntity(FunObject obj, String formula, List<String> entityInstanceIds) {
            String fun;
            // A null list and an empty list are treated the same way here.
            if(entityInstanceIds!= null && !entityInstanceIds.isEmpty()){
                String instanceIds = String.join(";", entityInstanceIds);
                fun = String.format(FunCatalogue.FORMULA_RESOLVER_FULL_FUN.getFun(), obj.getK(), formula, instanceIds);
            } else {
                // The slot is filled with an empty string and then " INPUT()", including its
                // leading space, is removed. The removal takes effect only if the template writes
                // the clause as " INPUT(%s)".
                fun = String.format(FunCatalogue.FORMULA_RESOLVER_FULL_FUN.getFun(), obj.getK(), formula, "");
                fun = fun.replace(" INPUT()", "");
            }

            return Fun.fromString(fun);
        }

        /**
         * Follows the same rules as solveFormulaFullEntity but uses the batch template.
         */
        protected static Fun solveFormulaBatchFullEntity(FunObject obj, String formula, List<String> entityInstanceIds) {
            String fun;
            if(entityInstanceIds!= null && !entityInstanceIds.isEmpty()){
                String instanceIds = String.join(";", entityInstanceIds);
                fun = String.format(FunCatalogue.FORMULA_RESOLVER_FULL_BATCH_FUN.getFun(), obj.getK(), formula, instanceIds);
            } else {
                fun = String.format(FunCatalogue.FORMULA_RESOLVER_FULL_BATCH_FUN.getFun(),  obj.getK(), formula, "");
                fun = fun.replace(" INPUT()", "");
            }

            return Fun.fromString(fun);
        }
    }


    @SdkToolMethod(
            description = "Evaluates a formula expression by using some variables.",
            params = {
                    @SdkToolMethod.Param(name = "variables", description = "Variables to be used.", type = "java.util.Map<String, String>"),
                    @SdkToolMethod.Param(name = "expression", description = "The expression to be evaluated.")
            },
            returns = "String"
    )
    public String resolve(final Map<String, String> variables, final String expression){
        // A new resolver is created for each call, so one call's variables do not carry over into
        // another.
        FormulaResolver resolver = new FormulaResolver();
        resolver.setVariables(variables);
        return resolver.resolve(expression);
    }

    @SdkToolMethod(
            description = "Resolve the provided formula for instances of the given Entity.",
            params = {
                    @SdkToolMethod.Param(name = "obj", description = "The entity class (OG type). e.g. OG;;D8*YYMD", type = "com.telbetix.kokos.sdk.fun.FunObject"),
                    @SdkToolMethod.Param(name = "formula", description = "A concatenation of OAV codes."),
                    @SdkToolMethod.Param(name = "entityInstanceIds", description = "The entity instance IDs.", type = "java.util.List<String>")
            },
            returns = "com.telbetix.kokos.sdk.model.data.TelbetixDataTable"
    )
    public TelbetixDataTable solveFormula(final FunObject obj, final String formula, List<String> entityInstanceIds) throws Exception{
        // Unlike the full variants, an empty id list keeps an empty INPUT clause here.
        Fun fun = FunFactory.solveFormula(obj, formula, entityInstanceIds);
        return this.context.executeFun(fun, TelbetixDataTable.class);
    }

    @SdkToolMethod(
            description = "Resolve the provided formula for some or all instances of the given Entity.",
            params = {
                    @SdkToolMethod.Param(name = "obj", description = "The entity class (OG type). e.g. OG;;D8*YYMD", type = "com.telbetix.kokos.sdk.fun.FunObject"),
                    @SdkToolMethod.Param(name = "formula", description = "A concatenation of OAV codes."),
                    @SdkToolMethod.Param(name = "entityInstanceIds", description = "The entity instance IDs (optional).", type = "java.util.List<String>")
            },
            returns = "com.telbetix.kokos.sdk.model.data.TelbetixDataTable"
    )
    public TelbetixDataTable solveFormulaFullEntity(final FunObject obj, final String formula, List<String> entityInstanceIds) throws Exception{
        Fun fun = FunFactory.solveFormulaFullEntity(obj, formula, entityInstanceIds);
        return this.context.executeFun(fun, TelbetixDataTable.class);
    }

    @SdkToolMethod(
            description = "Resolve the provided formula for some or all instances of the given Entity in batch mode.",
            params = {
                    @SdkToolMethod.Param(name = "obj", description = "The entity class (OG type). e.g. OG;;D8*YYMD", type = "com.telbetix.kokos.sdk.fun.FunObject"),
                    @SdkToolMethod.Param(name = "formula", description = "A concatenation of OAV codes."),
                    @SdkToolMethod.Param(name = "entityInstanceIds", description = "The entity instance IDs (optional).", type = "java.util.List<String>")
            },
            returns = "com.telbetix.kokos.sdk.model.data.TelbetixDataTable"
    )
    public TelbetixDataTable solveFormulaBatchFullEntity(final FunObject obj, final String formula, List<String> entityInstanceIds) throws Exception{
        // The only difference from solveFormulaFullEntity is the template the factory picks.
        Fun fun = FunFactory.solveFormulaBatchFullEntity(obj, formula, entityInstanceIds);
        return this.context.executeFun(fun, TelbetixDataTable.class);
    }

}
