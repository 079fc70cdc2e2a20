/*
 * Single-constant enum; Gson reads and writes Relative as the string "relative".
 */
package com.telbetix.jardis.core.lsp.model;

import com.google.gson.annotations.SerializedName;

public enum TokenFormat {
    @SerializedName("relative")
    Relative
}
