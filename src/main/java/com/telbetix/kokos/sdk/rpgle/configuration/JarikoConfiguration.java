/*
 * Holds the jariko section of the executor YAML, bound by Jackson, with a default for every
 * setting. ConfigurationManager turns options into interpreter Options, applies features and
 * traces, and converts compilationTrigger to the CompilationTrigger enum.
 */
package com.telbetix.kokos.sdk.rpgle.configuration;

public class JarikoConfiguration {
  /**
   * Nested sections start non-null, so a YAML file that omits them still yields usable defaults.
   */
  private JarikoOptionsConfiguration options = new JarikoOptionsConfiguration();
  private JarikoFeaturesConfiguration features = new JarikoFeaturesConfiguration();
  private JarikoTracesConfiguration traces = new JarikoTracesConfiguration();
  private boolean enableProgramCache = false;
  /**
   * Kept as a string and converted by CompilationTrigger.valueOf, so it must be exactly NEVER,
   * STARTUP or DEMAND.
   */
  private String compilationTrigger = "DEMAND";

  public JarikoOptionsConfiguration getOptions() {
    return options;
  }

  public void setOptions(JarikoOptionsConfiguration options) {
    this.options = options;
  }

  public JarikoFeaturesConfiguration getFeatures() {
    return features;
  }

  public void setFeatures(JarikoFeaturesConfiguration features) {
    this.features = features;
  }

  public boolean getEnableProgramCache() {
    return this.enableProgramCache;
  }

  public void setEnableProgramCache(boolean value) {
    this.enableProgramCache = value;
  }

  public String getCompilationTrigger() {
    return this.compilationTrigger;
  }

  public void setCompilationTrigger(String compilationTrigger) {
    this.compilationTrigger = compilationTrigger;
  }

  public void setTraces(JarikoTracesConfiguration traces) {
    this.traces = traces;
  }

  public JarikoTracesConfiguration getTraces() {
    return traces;
  }
}
