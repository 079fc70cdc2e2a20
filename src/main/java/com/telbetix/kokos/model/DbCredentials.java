/*
 * Immutable pair holding a database user name and password.
 */
package com.telbetix.kokos.model;

public record DbCredentials(String user, String password) {};
