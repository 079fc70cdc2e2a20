/*
 * Read options; G90Impl consults ignoreBlank, onlyTag and importInclude when it fetches rows.
 */
package com.telbetix.kokos.copy.g90;

public record G90Options(
    boolean ignoreBlank,
    boolean onlyTag,
    boolean importInclude,
    boolean removeSpecialChar,
    boolean textInTxt,
    int paragraphId,
    G90OptionForceMbrRead forceMbrRead
) {
}
