package com.telbetix.jardis.core.dap.model;

/**
 * The possible messages' categories.
 */
public enum Category {
    /**
     * The <code>console</code> category is shown in the Debug <em>Console</em> view.
     */
    console,
    /**
     * The <code>stdout</code> category contains the debuggee's <em>stdout</em> message.
     * This is shown in the Console view as well.
     */
    stdout,
    /**
     * The <code>stderr</code> category contains the debuggee's <em>stderr</em> message.
     * This is shown in the Console view too, but is tagged as an error.
     */
    stderr,
    /**
     * Internal logs go to <code>telemetry</code>, which does not appear in any view.
     */
    telemetry

}
