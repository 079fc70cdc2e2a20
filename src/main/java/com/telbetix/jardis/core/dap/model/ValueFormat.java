package com.telbetix.jardis.core.dap.model;

/** 4.6 VALUE.FORMAT */
public class ValueFormat {
    
    /** Define how to display integer values */
    private boolean hex;
    
    /**
     * false, the default, means integers are shown in their default, non-hex form.
     */
    public boolean isHex() {
        return hex;
    }

    public void setHex(boolean hex) {
        this.hex = hex;
    }
}
