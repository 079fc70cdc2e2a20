package com.telbetix.jardis.core.dap.model;

/**
 * The <em><b>AdapterData</b></em> is a placeholder for debugger adapter specific data.
 */
public class AdapterData {
}
