package com.telbetix.kokos.auth.model;

/**
 * What an app's custom OAuth2 login service answers; the application user comes from its USER
 * property.
 */
public class CustomOauthLoginResponse extends CustomLoginResponse {
}
