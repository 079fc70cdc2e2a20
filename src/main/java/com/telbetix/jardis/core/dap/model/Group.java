package com.telbetix.jardis.core.dap.model;

/**
 * A group can be used to group output lines in the Console view. This can be used to impose a hierarchical
 * block structure on the console output.
 */
public enum Group {
    /**
     * Start a new group in expanded mode. Subsequent output is shown as a child of this group.
     */
    start,
    /**
     * Start a new group in collapsed mode. Subsequent output is shown as a child of
     * this group.
     */
    startCollapsed,
    /**
     * End the current group and decrease the indentation of subsequent output by one
     * level.
     */
    end
}
