package com.telbetix.kokos.sdk.model.dto.workz;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One check of a /workz report: what was checked, its status and, optionally, why.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CheckEntry {

  /**
   * With NON_NULL, any of these fields left null is omitted from the JSON, not written as null.
   */
  private String name;
  private WorkzStatus status;
  private String detail;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public WorkzStatus getStatus() {
    return status;
  }

  public void setStatus(WorkzStatus status) {
    this.status = status;
  }

  public String getDetail() {
    return detail;
  }

  public void setDetail(String detail) {
    this.detail = detail;
  }
}
