/*
 * Jackson-bound authentication settings for one environment. The file keys come from the
 * @JsonProperty names rather than the field names, so username maps to user and public maps to
 * isPublic.
 */
package com.telbetix.kokos.sdk.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

public class EnvironmentAuthenticationConfiguration {

  /**
   * public is a Java keyword and cannot be a field name; the annotation keeps the file key plain.
   */
  @JsonProperty("public")
  private boolean isPublic;

  @JsonProperty("username")
  private String user;

  @JsonProperty("password")
  private String password;

  /**
   * Optional; when it is null, EnvironmentsConfigurationManager builds no custom authentication
   * for the environment.
   */
  @JsonProperty("customAuthentication")
  private EnvironmentCustomAuthenticationConfiguration customAuthentication;

  public void setCustomAuthentication(
      EnvironmentCustomAuthenticationConfiguration customAuthentication) {
    this.customAuthentication = customAuthentication;
  }

  public EnvironmentCustomAuthenticationConfiguration getCustomAuthentication() {
    return customAuthentication;
  }

  public String getPassword() {
    return password;
  }

  public String getUser() {
    return user;
  }

  public boolean isPublic() {
    return isPublic;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public void setPublic(boolean isPublic) {
    this.isPublic = isPublic;
  }


}
