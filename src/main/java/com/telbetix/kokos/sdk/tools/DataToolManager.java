package com.telbetix.kokos.sdk.tools;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Base of the SDK's tools (the @SdkTool managers): a tool's method can be run by its name, as the
 * EXE.TOOL function of SDKToolService does.
 */
public abstract class DataToolManager {

    /**
     * Runs this tool's public method of that name taking as many parameters as given, and returns
     * what it returns; the method's own exception is thrown as it is.
     */
    public Object executeTool(String methodName, Object[] params) throws Exception {
        // getMethods lists public methods, including inherited ones. The first match on name and
        // parameter count runs, and that order is unspecified, so overloads with the same count
        // cannot be chosen between.
        for (Method method : getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                try {
                    return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : this, params);
                } catch (InvocationTargetException e) {
                    // A cause that is an Error stays wrapped in InvocationTargetException.
                    throw e.getCause() instanceof Exception cause ? cause : e;
                }
            }
        }
        throw new NoSuchMethodException(getClass().getName() + "." + methodName + " with " + params.length + " parameters");
    }
}
