/*
 * Immutable record that pairs a database user name with its password.
 */
package com.telbetix.kokos.dto;

public record DbCredentials(String user, String password) {
}
