/*
 * Carries an app's settings as a JSON-mapped bean: a develop flag, RPGLE settings, a named map of
 * source libraries and a registry. The copy constructor converts each part of an App into its DTO
 * counterpart, while the no-argument constructor and the setters serve Jackson, which skips
 * unknown JSON keys.
 */
package com.telbetix.kokos.sdk.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telbetix.kokos.sdk.model.App;

import java.util.LinkedHashMap;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AppDTO {


    @JsonProperty("develop")
    private boolean develop = false;

    @JsonProperty("rpgle")
    private RpgleDTO rpgle = new RpgleDTO();

    @JsonProperty("libraries")
    private LinkedHashMap<String, SourceLibraryDTO> libraries = new LinkedHashMap<>();

    @JsonProperty("registry")
    private RegistryDTO registry = new RegistryDTO();

    public AppDTO() {
    }

    public AppDTO(App env) {
        this.develop = env.getDevelop();
        this.rpgle = new RpgleDTO(env.getRpgle());
        // Wraps each library in a new SourceLibraryDTO under the same key, in the source map's
        // iteration order.
        env.getLibraries().forEach((k, v) -> libraries.put(k, new SourceLibraryDTO(v)));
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
