/*
 * Exposes entity read, list, create, update and delete as SDK tool methods. Each method asks the
 * nested FunFactory for a Fun, which is built by filling a FunCatalogue template with
 * String.format and parsing the resulting text. The method then runs that Fun through the
 * ExecutionContext given at construction. Filter is a small builder for the OAV, operator and
 * value triples used by readList.
 */
package com.telbetix.kokos.sdk.tools;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.fun.FunCatalogue;
import com.telbetix.kokos.sdk.fun.FunObject;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;
import com.telbetix.kokos.sdk.model.data.TelbetixFeedback;
import com.telbetix.kokos.sdk.tools.annotations.SdkTool;
import com.telbetix.kokos.sdk.tools.annotations.SdkToolMethod;

import java.util.List;
import java.util.Map;

/**
 * Implements the Entity tool.
 */
@SdkTool(
        name = "Entity",
        description = "Entity tool allows someone to interact with Kokos entities."
)
public class EntityDataToolManager extends DataToolManager {

    /**
     * Runs every Fun that the tool methods build.
     */
    private final ExecutionContext context;

    public EntityDataToolManager(ExecutionContext context) {
        this.context = context;
    }

    /**
     * Defines a structure for dynamic data filtering using an OAV (Object Attribute Value) pattern.
     * It allows to query and filter the entity list.
     * Builder-style setters are provided to compose the filter components.
     */
    public static class Filter {
        /**
         * The filter parts are written into the fun text as they are; a part that was never set is
         * written as the text null.
         */
        private String oav;
        private String ope;
        private String val;

        public Filter withOav(String oav) {
            this.oav = oav;
            return this;
        }

        public Filter withOpe(String ope) {
            this.ope = ope;
            return this;
        }

        public Filter withVal(String val) {
            this.val = val;
            return this;
        }

        public String getOav() {
            return oav;
        }

        public String getOpe() {
            return ope;
        }

        public String getVal() {
            return val;
        }
    }

    /**
     * Static helpers that turn arguments into Fun objects. They hold no tool state and depend only
     * on their inputs and the catalogue templates.
     */
    protected static class FunFactory {

        protected static Fun read(FunObject obj) {
            // The whole object goes into the template in its canonical form.
            String fun = String.format(FunCatalogue.READ_ENTITY.getFun(), obj.getCanonicalForm());
            return Fun.fromString(fun);
        }

        protected static Fun readList(String t, String p, List<Filter> filter) {
            String oavFilter = null;
            // Each filter becomes one OAV/OPE/VAL group, and the trailing space is trimmed. For
            // example, filters (A, EQ, 1) and (B, NE, 2) give OAV(A) OPE(EQ) VAL(1) OAV(B) OPE(NE)
            // VAL(2).
            if (filter != null && !filter.isEmpty()) {
                final String format = "OAV(%s) OPE(%s) VAL(%s) ";
                StringBuilder input = new StringBuilder();
                filter.forEach((f) -> input.append(String.format(format, f.getOav(), f.getOpe(), f.getVal())));
                oavFilter = input.toString().trim();
            }
            // The entity class is t and p joined with no separator; for example, t OG and p X give
            // OGX.
            String fun = String.format(FunCatalogue.READ_ENTITY_LIST_FUN.getFun(), t + p, oavFilter);
            // With no filters the template was filled with the text null, so the FILTER(null)
            // clause is cut out. This works only if the template writes the clause as FILTER(%s).
            if (oavFilter == null) {
                fun = fun.replace(String.format("FILTER(%s)", oavFilter), "");
            }
            return Fun.fromString(fun);
        }

        /**
         * Turns each map entry into key(value), separated by spaces and in the map's iteration
         * order. For example, {A=1, B=2} gives A(1) B(2), and an empty map gives an empty string.
         */
        private static String oavsToKeyValue(Map<String, String> oavs) {
            StringBuilder newOavs = new StringBuilder();
            for (Map.Entry<String, String> entry : oavs.entrySet()) {
                String oav = String.format("%s(%s) ", entry.getKey(), entry.getValue());
                newOavs.append(oav);
            }
            return newOavs.toString().trim();
        }

        protected static Fun create(FunObject obj, Map<String, String> oavs) {
            // Only the object's K goes into the create template.
            String fun = String.format(FunCatalogue.CREATE_NEW_ENTITY_FUN.getFun(), obj.getK(), oavsToKeyValue(oavs));
            return Fun.fromString(fun);
        }

        protected static Fun update(FunObject obj, Map<String, String> oavs) {
            // Update fills T, P and K in that order, followed by the key(value) list.
            String fun = String.format(FunCatalogue.UPDATE_ENTITY_FUN.getFun(), obj.getT(), obj.getP(), obj.getK(), oavsToKeyValue(oavs));
            return Fun.fromString(fun);
        }

        protected static Fun delete(FunObject obj) {
            String fun = String.format(FunCatalogue.DELETE_ENTITY_FUN.getFun(), obj.getT(), obj.getP(), obj.getK());
            return Fun.fromString(fun);
        }

    }

    @SdkToolMethod(
            description = "Read the specified entity OAV's.",
            params = {
                @SdkToolMethod.Param(name = "obj", description = "The instance of the entity to read.", type = "com.telbetix.kokos.sdk.fun.FunObject")
            },
            returns = " com.telbetix.kokos.sdk.model.data.TelbetixDataTable"
    )

    public TelbetixDataTable read(final FunObject obj) throws Exception{
        Fun fun = FunFactory.read(obj);
        return this.context.executeFun(fun, TelbetixDataTable.class);
    }

    @SdkToolMethod(
            description = "List all instances of the entity class (t + p).",
            params = {
                    @SdkToolMethod.Param(name = "t", description = "The type of the entity."),
                    @SdkToolMethod.Param(name = "p", description = "The parameter of the entity."),
                    @SdkToolMethod.Param(name = "filter", description = "The parameter of the entity.", type = "java.util.List<com.telbetix.kokos.sdk.tools.EntityDataToolManager.Filter>")
            },
            returns = " com.telbetix.kokos.sdk.model.data.TelbetixDataTable"
    )

    public TelbetixDataTable readList(final String t, final String p, final List<Filter> filter) throws Exception{
        // A null or empty filter list is accepted and produces a fun without a FILTER clause.
        Fun fun = FunFactory.readList(t, p, filter);
        return this.context.executeFun(fun, TelbetixDataTable.class);
    }

    @SdkToolMethod(
            description = "Create a new entity instance.",
            params = {
                    @SdkToolMethod.Param(name = "obj", description = "The instance of the entity to create.", type = "com.telbetix.kokos.sdk.fun.FunObject"),
                    @SdkToolMethod.Param(name = "oavs", description = "A map representing the OAVs to create (the key is the OAV name" +
                            "and the value is the OAV value).", type = "java.util.Map<String, String>")
            },
            returns = " com.telbetix.kokos.sdk.model.data.TelbetixDataTable"
    )

    public TelbetixDataTable create(final FunObject obj, final Map<String, String> oavs) throws Exception{
        // Create, read and readList ask executeFun for a TelbetixDataTable, while update and
        // delete ask for a TelbetixFeedback.
        Fun fun = FunFactory.create(obj, oavs);
        return this.context.executeFun(fun, TelbetixDataTable.class);
    }

    @SdkToolMethod(
            description = "Update an entity instance.",
            params = {
                    @SdkToolMethod.Param(name = "obj", description = "The instance of the entity to update.", type = "com.telbetix.kokos.sdk.fun.FunObject"),
                    @SdkToolMethod.Param(name = "oavs", description = "A map representing the OAVs to update (the key is the OAV name" +
                            "and the value is the OAV value).", type = "java.util.Map<String, String>")
            },
            returns = " com.telbetix.kokos.sdk.model.data.TelbetixFeedback"
    )

    public TelbetixFeedback update(final FunObject obj, final Map<String, String> oavs) throws Exception{
        Fun fun = FunFactory.update(obj, oavs);
        return this.context.executeFun(fun, TelbetixFeedback.class);
    }

    @SdkToolMethod(
            description = "Deletes an entity instance.",
            params = {
                    @SdkToolMethod.Param(name = "obj", description = "The instance of the entity to delete.", type = "com.telbetix.kokos.sdk.fun.FunObject")
            },
            returns = " com.telbetix.kokos.sdk.model.data.TelbetixFeedback"
    )

    public TelbetixFeedback delete(final FunObject obj) throws Exception{
        Fun fun = FunFactory.delete(obj);
        return this.context.executeFun(fun, TelbetixFeedback.class);
    }


}
