/*
 * Holds no fields and only serves as the argument type of ConfigurationDoneRequest.
 */
package com.telbetix.jardis.core.dap.model;

public class ConfigurationDoneArguments {

}
