package com.telbetix.kokos.sdk.model.k11;

import com.telbetix.kokos.sdk.model.dto.ExecutionContextDTO;

import java.util.Map;

/**
 * The body of a K11 request: the LOA38 section and configuration to run, the caller's context, its
 * variables and the payload.
 */
public class K11PayloadRequest {
  /**
   * There are no Jackson annotations here, so JSON names follow the getters: sectionId, configId,
   * context, variables and payload.
   */
  private String sectionId;
  private String configId;
  private ExecutionContextDTO context;
  /**
   * The reference is stored as given and is null when the request has no variables.
   */
  private Map<String, String> variables;
  private String payload;

  public String getSectionId() {
    return sectionId;
  }

  public void setSectionId(String sectionId) {
    this.sectionId = sectionId;
  }

  public String getConfigId() {
    return configId;
  }

  public void setConfigId(String configId) {
    this.configId = configId;
  }

  public ExecutionContextDTO getContext() {
    return context;
  }

  public void setContext(ExecutionContextDTO context) {
    this.context = context;
  }

  public Map<String, String> getVariables() {
    return variables;
  }

  public void setVariables(Map<String, String> variables) {
    this.variables = variables;
  }

  public String getPayload() {
    return payload;
  }

  public void setPayload(String payload) {
    this.payload = payload;
  }
}
