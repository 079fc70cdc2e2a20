/*
 * Maps an environment to and from JSON through Jackson, holding a develop flag, RPGLE settings,
 * named source libraries and a registry. Every field starts with a default value, so a JSON
 * document that leaves out a key keeps that default. The converting constructor copies an
 * Environment by wrapping each of its parts in a new DTO.
 */
package com.telbetix.kokos.sdk.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telbetix.kokos.sdk.model.Environment;

import java.util.LinkedHashMap;

/**
 * JSON properties with no matching field are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EnvironmentDTO {
  @JsonProperty("develop")
  private boolean develop = false;

  @JsonProperty("rpgle")
  private RpgleDTO rpgle = new RpgleDTO();

  /**
   * LinkedHashMap keeps libraries in insertion order, so the order in which entries are put in is
   * the order in which they are read back.
   */
  @JsonProperty("libraries")
  private LinkedHashMap<String, SourceLibraryDTO> libraries = new LinkedHashMap<>();

  @JsonProperty("registry")
  private RegistryDTO registry = new RegistryDTO();

  public EnvironmentDTO() {
    // No-argument constructor
  }

  public EnvironmentDTO(Environment env) {
    this.develop = env.getDevelop();
    this.rpgle = new RpgleDTO(env.getRpgle());
    // Each entry is put under its original key into the map created by the field initializer. A
    // null env throws a NullPointerException.
    env.getLibraries().forEach((k, v) -> this.libraries.put(k, new SourceLibraryDTO(v)));
    this.registry = new RegistryDTO(env.getRegistry());
  }

  public boolean getDevelop() {
    return develop;
  }

  public void setDevelop(boolean develop) {
    this.develop = develop;
  }

  public RpgleDTO getRpgle() {
    return rpgle;
  }

  public void setRpgle(RpgleDTO rpgle) {
    this.rpgle = rpgle;
  }

  public LinkedHashMap<String, SourceLibraryDTO> getLibraries() {
    return libraries;
  }

  public void setLibraries(LinkedHashMap<String, SourceLibraryDTO> libraries) {
    this.libraries = libraries;
  }

  public RegistryDTO getRegistry() {
    return registry;
  }

  public void setRegistry(RegistryDTO registry) {
    this.registry = registry;
  }
}
