/*
 * Media type strings for request Content-Type and response Accept headers: JSON, form-encoded, any
 * type, and the custom telbetix-json type.
 */
package com.telbetix.kokos.sdk.util;

public class HeaderManager {

    public static final String DEFAULT_HEADER_JSON_REQUEST = "application/json";
    public static final String DEFAULT_HEADER_FORM_REQUEST = "application/x-www-form-urlencoded";
    public static final String DEFAULT_HEADER_ALL_ACCEPT_RESPONSE = "*/*";
    public static final String DEFAULT_HEADER_CUSTOM_ACCEPT_RESPONSE = "application/telbetix-json";
}
