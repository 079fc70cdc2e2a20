/*
 * Declares default and suffix physical table names and one execute step.
 */
package com.telbetix.kokos.copy.wk12cl;

public interface WK12CL {
    String DEFAULT_PHYSICAL = "B£WKSM0F";
    String APPEND_PHYSICAL = "0F";
    void execute() throws Exception;
}
