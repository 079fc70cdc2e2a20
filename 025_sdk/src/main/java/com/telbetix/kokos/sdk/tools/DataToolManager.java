package com.telbetix.kokos.sdk.tools;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Base of the SDK tools (the classes annotated with SdkTool). A tool method can also be run by its
 * name, as SDKToolService does for the FUN EXE.TOOL.
 */
public abstract class DataToolManager {

    /**
     * Runs the public method of this tool with the given name that takes as many parameters as
     * given, and returns its result (null for a void method).
     */
    public Object executeTool(String methodName, Object... params) throws Exception {
        for (Method method : getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                try {
                    return method.invoke(this, params);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof Exception cause ? cause : e;
                }
            }
        }
        throw new NoSuchMethodException("Tool " + getClass().getName() + " has no method " + methodName
                + " with " + params.length + " parameters");
    }
}
