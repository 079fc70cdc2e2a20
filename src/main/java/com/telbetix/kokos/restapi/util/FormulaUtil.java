package com.telbetix.kokos.restapi.util;

import com.telbetix.kokos.sdk.caller.ServiceCaller;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.fun.FunCatalogue;
import com.telbetix.kokos.sdk.fun.FunObject;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormulaUtil {
    private final static Logger LOGGER = LoggerFactory.getLogger(FormulaUtil.class.getName());
    /**
     * A class of capital letters, then one or more ".SEGMENT" parts, then one or more parts each
     * opened by '%', ';' or '.', all upper case. Lower-case formulas never match and so are never
     * resolved.
     */
    public final static String FORMULA_PATTERN = "^[A-Z]+(\\.[A-Z0-9]+)+([%;.][A-Z0-9/§$]+)+$";
    private final static String FUN_OBJECT_PLACEHOLDER = "&obj";

    /**
     * Method for find and resolve occurrences of formulas in funString
     * @param funString fun string possibly containing &amp;obj placeholders
     * @param context execution context
     * @return the fun string with the formulas replaced by their resolved values
     */
    public String resolveFormulaeInFunString(String funString, ExecutionContext context) {
        if (funString != null && funString.contains(FUN_OBJECT_PLACEHOLDER)){
            try(TelbetixSpan span = new TelbetixSpan()){
                span.startSpan("Generate Formulae");
                //genero la lista dei classobjects
                // Es. P(ArticoloDescr.ARTICLE.DES.P())
                Fun fun = Fun.fromString(funString);
                // &obj1.VariableName or &obj1.%Formula
                Pattern pattern = Pattern.compile("&obj(.*?)(\\s|\\z|\\)|;)");
                Matcher matcher = pattern.matcher(funString);
                List<String> valuesToResolve = new ArrayList<>();
                while (matcher.find()){
                    // [1.VariableName, 1.%Formula]
                    String captured = matcher.group(1);
                    // [1, 1]
                    String objNum = captured.substring(0,1);
                    FunObject obj = null;
                    //[&obj1.VariableName, &obj1.%Formula]
                    String oldValue = FUN_OBJECT_PLACEHOLDER + captured;
                    obj = switch (objNum){
                        case "1" -> fun.getObj1();
                        case "2" -> fun.getObj2();
                        case "3" -> fun.getObj3();
                        case "4" -> fun.getObj4();
                        case "5" -> fun.getObj5();
                        case "6" -> fun.getObj6();
                        default -> obj;
                    };
                    //[ClassName.ObjectCode.VariableName, ClassName.ObjectCode.Formula]
                    if(obj == null || obj.getT().isEmpty() || obj.getK().isEmpty()){
                        //Don't put classObjFormula in list of valuesToResolve
                        funString = funString.replace(oldValue, "");
                    } else {
                        // substring(2) drops the number and its dot. With T="AR", P="", K="A01"
                        // and captured "1.DES" this yields "AR.A01.DES".
                        String classObjFormula = obj.getT() + obj.getP() + "." + obj.getK() + "." + captured.substring(Math.min(2, captured.length()));
                        // replace changes every copy of the placeholder, so a repeated placeholder
                        // is handled by its first match, and a later search meets only text
                        // already rewritten.
                        funString = funString.replace(oldValue, classObjFormula);
                        valuesToResolve.add(classObjFormula);
                    }
                    
                }
                //risolvo i formula
                try(TelbetixSpan resolveSpan = new TelbetixSpan()) {
                    resolveSpan.startSpan("Resolve Formulae");
                    Map<String, String> resolvedFormulas = resolveFormulae(valuesToResolve, context);
                    //sostituisco nella funString i formulae
                    for(Map.Entry<String, String> entry : resolvedFormulas.entrySet()){
                        // Plain text replacement; a resolved key that occurs inside a longer text
                        // elsewhere in the string is replaced there as well.
                        funString = funString.replace(entry.getKey(), entry.getValue());
                    }
                }
            }            
        }
        return funString;
    }

    /**
     * Method for resolve values of formula in the lists of className, Object and formula
     * @param classObjectFormulae list of Strings like className.ObjectCode.Formula
     * @param context execution context
     * @return map from each matching classObjectFormula to its resolved value
     */
    public Map<String, String> resolveFormulae(List<String> classObjectFormulae, ExecutionContext context){
        // Entries that fail FORMULA_PATTERN get no map entry, so their rewritten text stays in the
        // fun string as it is.
        Map<String, String> resolvedFormulae = classObjectFormulae.stream().filter(cof -> cof.matches(FORMULA_PATTERN)).collect(Collectors.toMap(
            cof -> cof,
            // prima parte -> estraggo className, ObjectCode e formula
            cof -> {
                // Only the first three dot segments are used. In "AR.A01.X.Y" the formula is "X";
                // "Y" is dropped.
                String[] cofSplit = cof.split("\\.");
                if (cofSplit.length < 3) {
                    return "";
                }
                String className = cofSplit[0];
                String object = cofSplit[1];
                String formula = cofSplit[2];
                //seconda parte -> risolvo il formula
                String formulaValue = resolveFormula(formula, className, object, context);
                // A failed resolution maps to "", so the reference is removed from the fun string.
                return formulaValue != null ? formulaValue : "";
            },
            // terza parte -> in caso di chiavi duplicate tengo l'ultimo valore
            (existingValue, newValue) -> newValue)
        );
        return resolvedFormulae;
    }

    /**
     * Execute the configured FORMULA_RESOLVER_FUN
     * @param formula formula to evaluate
     * @param objectClassName T
     * @param object K
     * @param context execution context
     * @return the resolved value, or null if it could not be evaluated
     */
    public String resolveFormula(String formula, String objectClassName, String object, ExecutionContext context) {

        try (TelbetixSpan resolveFormulaSpan = new TelbetixSpan()) {
            resolveFormulaSpan.startSpan("Resolve Formula");

            // The format arguments go in the order class, formula, object, as the resolver FUN
            // template expects.
            String fun = String.format(FunCatalogue.FORMULA_RESOLVER_FUN.getFun(), objectClassName, formula, object);
            Fun resolverFun = Fun.fromString(fun);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            String result = null;
            try(TelbetixSpan dispatchMeStdSpan = new TelbetixSpan()){
                dispatchMeStdSpan.startSpan("Dispatch me-std");
                new ServiceCaller().dispatch(resolverFun, context, stream, false);
                TelbetixDataTable response = ObjectMapperWrapper.getReader().readValue(stream.toByteArray(), TelbetixDataTable.class);
                if(response.getRows() == null || response.getRows().isEmpty()
                        || response.getRows().getFirst().getCells() == null
                        || response.getRows().getFirst().getCells().get(objectClassName + "%" + formula) == null){
                    LOGGER.error("Error while evaluating {}", fun);
                }else {
                    result = response.getRows().getFirst().getCells().get(objectClassName + "%" + formula).getValue().toString();
                }
            }catch (Exception e){
                // Every failure is logged and turned into null; nothing is thrown to the caller.
                LOGGER.error("Error while evaluating {}", fun, e);
            }
            return result;
        }
    }
}
