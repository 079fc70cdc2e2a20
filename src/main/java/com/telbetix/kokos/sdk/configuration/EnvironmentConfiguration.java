package com.telbetix.kokos.sdk.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.telbetix.kokos.sdk.model.Rpgle;

import java.util.ArrayList;
import java.util.List;

/**
 * YAML shape of one environment of environments.yaml: the keys of the libraries it uses (of the
 * file's "libs"), whether it is a development environment, its RPGLE settings and its
 * authentication.
 */
public class EnvironmentConfiguration {

  /**
   * Starts empty, so an environment without libs still loads, with only kokos-dsl-master.
   */
  @JsonProperty("libs")
  private List<String> libs = new ArrayList<>();

  @JsonProperty("develop")
  private boolean develop;

  /**
   * Passed to the environment as it is.
   */
  @JsonProperty("rpgle")
  private Rpgle rpgle;

  /**
   * Null when absent; the manager then leaves the environment's authentication unset.
   */
  @JsonProperty("authentication")
  private EnvironmentAuthenticationConfiguration authentication;

  public List<String> getLibs() {
    return libs;
  }

  public void setLibs(List<String> libs) {
    this.libs = libs;
  }

  public boolean isDevelop() {
    return develop;
  }

  public void setDevelop(boolean develop) {
    this.develop = develop;
  }

  public Rpgle getRpgle() {
    return rpgle;
  }

  public void setRpgle(Rpgle rpgle) {
    this.rpgle = rpgle;
  }

  public EnvironmentAuthenticationConfiguration getAuthentication() {
    return authentication;
  }

  public void setAuthentication(EnvironmentAuthenticationConfiguration authentication) {
    this.authentication = authentication;
  }
}
