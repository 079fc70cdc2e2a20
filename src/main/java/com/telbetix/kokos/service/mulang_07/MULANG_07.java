package com.telbetix.kokos.service.mulang_07;

import com.telbetix.kokos.model.Copy;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.util.List;
import java.util.Map;

/**
 * <p>
 * This service interface is used to call the RPGLE program routed by a doped copy and to access the result of the call.
 * </p>
 * <p>
 * Each copy defines a specific form of input and output parameters; a router on each copy resolves which RPG program the call is addressed to.
 * </p>
 */
public interface MULANG_07 {

    /**
     * Call an RPGLE program route and returns its output.
     *
     * @param copyName name of the copy containing the definitions of input and output parameters
     * @param fun agent interacting with the backend client that may provide additional context/functionalities the program might need
     * @param paramsIn input parameters literal values
     * @param context an execution context to interact with program execution
     * @return output parameters literal values
     * @throws Exception If the copy cannot be found or something went wrong within called program execution.
     */
    Map<String, String> copyCall(String copyName, Fun fun, Map<String, String> paramsIn, ExecutionContext context) throws Exception;

    /**
     * Check if a copy is present and doped.
     *
     * @param copyName name of the copy containing the definitions of input and output parameters
     * @return true if the copy is present and doped. false otherwise.
     */
    boolean isCopyDoped(String copyName);

    /**
     * List all present and doped copies.
     *
     * @return list of all present and doped copies.
     */
    List<Copy> listDopedCopies();
}
