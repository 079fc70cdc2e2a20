/*
 * Supplies the server configuration to code that holds a context, such as a handler's init.
 */
package com.telbetix.jardis.core;

public interface Context {

    JardisConfiguration getJardisConfiguration();

}
