package com.telbetix.kokos.sdk.tools;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Base of the SDK tools (@SdkTool facades). executeTool runs one of the tool's public methods by
 * name, with the given arguments: a static method is called on the class, any other on this tool.
 */
public abstract class DataToolManager {

    public Object executeTool(String methodName, Object... params) throws Exception {
        for (Method method : getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : this, params);
            }
        }
        throw new NoSuchMethodException(getClass().getName() + "." + methodName + " with " + params.length + " parameter(s)");
    }
}
