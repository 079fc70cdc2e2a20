/*
 * Defines the OAV formula pattern; resolve returns an empty iterator for any input.
 */
package com.telbetix.kokos.sdk.variable;

import java.util.Collections;
import java.util.Iterator;

public class OAVFormulaResolverInternal implements Resolver<Iterator<String>> {

    /**
     * ABC.X1%Y2 matches: an uppercase head, dotted segments, then %- or ;-prefixed suffixes.
     */
    public static final String FORMULA_PATTERN = "^[A-Z]+(\\.[A-Z0-9]+)+([%;][A-Z0-9/§$]+)+$";

    @Override
    public Iterator<String> resolve(String formula) {
        return Collections.emptyIterator();
    }
}
