/*
 * Generic wrapper around one list of T, null until set and stored without copying.
 */
package com.telbetix.jardis.core.lsp.model;

import java.util.List;

public class ValueSet<T> {
    private List<T> valueSet;

    public List<T> getValueSet() {
        return valueSet;
    }

    public void setValueSet(final List<T> valueSet) {
        this.valueSet = valueSet;
    }

}
