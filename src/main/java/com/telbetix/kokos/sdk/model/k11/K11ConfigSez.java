/*
 * Holds a map of string settings, an artifact string, a class name and a list of Sub entries.
 * Jackson can fill it through the no-argument constructor and the setters. Callers can instead set
 * all fields at once with the four-argument constructor, or chain the fluent methods. Collections
 * are stored by reference rather than copied.
 */
package com.telbetix.kokos.sdk.model.k11;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.telbetix.kokos.sdk.events.model.Sub;

import java.util.List;
import java.util.Map;

public class K11ConfigSez {
  private Map<String, String> sezConfig;
  private String artifact;

  /**
   * Maps this field to the JSON key "class", which cannot be used as a Java field name.
   */
  @JsonProperty("class")
  private String className;

  private List<Sub> subs;

  public K11ConfigSez() {}

  public K11ConfigSez(
      Map<String, String> sezConfig, String artifact, String className, List<Sub> subs) {
    this.sezConfig = sezConfig;
    this.artifact = artifact;
    this.className = className;
    this.subs = subs;
  }

  public Map<String, String> getSezConfig() {
    return sezConfig;
  }

  public void setSezConfig(Map<String, String> sezConfig) {
    this.sezConfig = sezConfig;
  }

  public String getArtifact() {
    return artifact;
  }

  public void setArtifact(String artifact) {
    this.artifact = artifact;
  }

  public String getClassName() {
    return className;
  }

  public void setClassName(String className) {
    this.className = className;
  }

  public List<Sub> getSubs() {
    return subs;
  }

  public void setSubs(List<Sub> subs) {
    this.subs = subs;
  }

  /**
   * Each fluent method delegates to its setter and returns this, so calls can be chained on a new
   * instance.
   */
  public K11ConfigSez configSez(Map<String, String> sezConfig) {
    setSezConfig(sezConfig);
    return this;
  }

  public K11ConfigSez artifact(String artifact) {
    setArtifact(artifact);
    return this;
  }

  public K11ConfigSez className(String className) {
    setClassName(className);
    return this;
  }

  public K11ConfigSez subs(List<Sub> subs) {
    setSubs(subs);
    return this;
  }

  @Override
  public String toString() {
    // Because of the empty string after the brace, the output begins with "{, sezConfig='". Null
    // fields print as null.
    return "{"
        + ""
        + ", sezConfig='"
        + getSezConfig()
        + "'"
        + ", artifact='"
        + getArtifact()
        + "'"
        + ", className='"
        + getClassName()
        + "'"
        + ", subs='"
        + getSubs()
        + "'"
        + "}";
  }
}
