/*
 * Declares a default physical name and three default logical names, the suffixes matching each,
 * and one execute step.
 */
package com.telbetix.kokos.copy.wk20cl;

public interface WK20CL {
    String DEFAULT_PHYSICAL = "B£WKXT0F";
    String DEFAULT_LOGICAL1 = "B£WKXT0L";
    String DEFAULT_LOGICAL2 = "B£WKXT1L";
    String DEFAULT_LOGICAL3 = "B£WKXT2L";
    String APPEND_PHYSICAL = "0F";
    String APPEND_LOGICAL1 = "0L";
    String APPEND_LOGICAL2 = "1L";
    String APPEND_LOGICAL3 = "2L";
    void execute() throws Exception;
}
