package com.telbetix.kokos.dispatcher.model;

public class ContentType {
	/**
	 * Media type string for form-encoded request bodies.
	 */
	public static final String APPLICATION_X_WWW_FORM_URLENCODED = "application/x-www-form-urlencoded";
}
