/*
 * Handles the EXE.TOOL service call by reading a tool class name and a method name from the call's
 * objects and parsing a PARAMS block of semicolon-separated TYPES and VALUES from its input. Each
 * value is turned into a Java object, then the class is loaded as a DataToolManager and given the
 * method name and the converted arguments. The manager gets the ExecutionContext when it has such
 * a constructor, and is built with no arguments otherwise.
 */
package com.telbetix.kokos.sdk.tools;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.sdk.annotations.DocsServiceMethod;
import com.telbetix.kokos.sdk.annotations.DocsServiceParam;
import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.Arrays;
import java.util.List;

public class SDKToolService extends KokosService {

    @DocsServiceMethod(
            component     = "FBK",
            function      = "EXE.TOOL",
            description   = "Execute a tool method with specified parameters.",
            obj1 = @DocsServiceParam(param = ";;[TOOL_CLASS]", description = "The fully qualified class name of the tool manager."),
            obj2 = @DocsServiceParam(param = ";;[METHOD_NAME]", description = "The name of the method to execute in the tool manager."),
            input = @DocsServiceParam(
                    param = "PARAMS( TYPES([TYPE1];[TYPE2]) VALUES([VALUE1];[VALUE2]) ) ",
                    optional = false,
                    description = "Parameters to pass to the tool method. " +
                            "TYPES specifies the data types of the parameters (e.g., STRING, INTEGER, BOOLEAN, or fully qualified class names for custom types). " +
                            "VALUES specifies the actual values to pass to the method, matching the order and types defined in TYPES."
            )
    )

    @ServiceMethod(value = "EXE.TOOL")
    public void executeTool(Fun fun, ExecutionContext context) throws Exception {
        String toolClass = fun.getObj1().getK();
        String methodName = fun.getObj2().getK();

        String paramsTypesString = RegexManager.getValueOfSpecificKeyValueBetweenBracketsRecursive(fun.getINPUT(), List.of("PARAMS", "TYPES"));
        String paramsValuesString = RegexManager.getValueOfSpecificKeyValueBetweenBracketsRecursive(fun.getINPUT(), List.of("PARAMS", "VALUES"));

        // String.split drops trailing empty strings, so "a;;" gives one value, and a value cannot
        // itself contain a semicolon.
        String[] paramsTypes = paramsTypesString.split(";");
        String[] paramsValues = paramsValuesString.split(";");

        // The loop runs over the types, so both lists need the same length: with more types than
        // values, reading paramsValues[i] throws.
        Object[] newParamsValues = new Object[paramsValues.length];

        for (int i = 0; i < paramsTypes.length; i++) {
            String type = paramsTypes[i];
            String value = paramsValues[i];

            switch (type) {
                case "STRING":
                    newParamsValues[i] = value;
                    break;
                case "INTEGER":
                    // A value such as "12" becomes 12, while a non-numeric value throws
                    // NumberFormatException.
                    newParamsValues[i] = Integer.parseInt(value);
                    break;
                case "BOOLEAN":
                    // Only "true", in any letter case, gives true, and every other value gives
                    // false.
                    newParamsValues[i] = Boolean.parseBoolean(value);
                    break;
                default:
                    ObjectMapper mapper = new ObjectMapper();
                    // Other type names must equal Class.getName of a parameter type on a public
                    // method with that name, for example "com.example.Foo". The first match across
                    // all overloads is used, and no match throws ClassNotFoundException with the
                    // type name.
                    Class<?> clazz = Arrays.stream(Class.forName(toolClass, false, SDKToolService.class.getClassLoader()).asSubclass(DataToolManager.class).getMethods())
                            .filter(method -> method.getName().equals(methodName))
                            .flatMap(method -> Arrays.stream(method.getParameterTypes()))
                            .filter(parameterType -> parameterType.getName().equals(type))
                            .findFirst().orElseThrow(() -> new ClassNotFoundException(type));
                    // The value is read as JSON into the matched class.
                    newParamsValues[i] = mapper.readValue(value, clazz);
            }
        }

        // Loading with initialize set to false skips static initialisers, and asSubclass throws
        // ClassCastException if the class is not a DataToolManager.
        Class<? extends DataToolManager> toolManagerClass =
                Class.forName(toolClass, false, SDKToolService.class.getClassLoader()).asSubclass(DataToolManager.class);

        DataToolManager dataToolManager;
        try {
            dataToolManager = toolManagerClass.getDeclaredConstructor(ExecutionContext.class).newInstance(context);
        } catch (NoSuchMethodException e) {
            // The no-argument constructor is used only when no ExecutionContext constructor
            // exists.
            dataToolManager = toolManagerClass.getDeclaredConstructor().newInstance();
        }
        dataToolManager.executeTool(methodName, newParamsValues);
    }
}
