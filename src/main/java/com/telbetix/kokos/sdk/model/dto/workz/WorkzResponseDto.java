/*
 * Models a health-check reply made of a required status and a list of check entries, and
 * serializes it to JSON bytes with null fields left out. Instances come only from the Builder,
 * whose build method rejects a missing status. The builder passes its own list object to the
 * response, so checks added through either one after build appear in both.
 */
package com.telbetix.kokos.sdk.model.dto.workz;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class WorkzResponseDto {
  @JsonProperty(required = true)
  private WorkzStatus status;

  private List<CheckEntry> checks;

  private WorkzResponseDto(Builder builder) {
    this.status = builder.status;
    this.checks = builder.checks;
  }

  /**
   * Appends to whatever list is stored here, which must not be null. The builder always supplies a
   * list, but setChecks(null) can replace it.
   */
  public void addCheck(CheckEntry check) {
    checks.add(check);
  }

  public WorkzStatus getStatus() {
    return status;
  }

  public void setStatus(WorkzStatus status) {
    this.status = status;
  }

  public List<CheckEntry> getChecks() {
    return checks;
  }

  public void setChecks(List<CheckEntry> checks) {
    this.checks = checks;
  }

  public byte[] toJsonBytes() {
    try {
      // Every serialization failure is rethrown as an unchecked exception that keeps the cause.
      return ObjectMapperWrapper.getWriter().writeValueAsBytes(this);
    } catch (Exception e) {
      throw new RuntimeException("Failed to serialize WorkzResponseDto to JSON", e);
    }
  }

  // Static factory method for the builder
  public static Builder builder() {
    return new Builder();
  }

  // Builder class for WorkzResponseDto
  public static class Builder {
    private WorkzStatus status;
    private List<CheckEntry> checks;

    public Builder() {
      this.checks = new ArrayList<>(); // Initialize to empty list
    }

    public Builder status(WorkzStatus status) {
      this.status = status;
      return this;
    }

    public Builder checks(List<CheckEntry> checks) {
      // Null is replaced by a new empty list, so Builder.addCheck never works on a null list.
      this.checks = checks != null ? checks : new ArrayList<>();
      return this;
    }

    public Builder addCheck(CheckEntry check) {
      this.checks.add(check);
      return this;
    }

    public WorkzResponseDto build() {
      // Status is the only field checked; checks already defaults to an empty list.
      if (status == null) {
        throw new IllegalStateException("Status is required for WorkzResponseDto");
      }
      return new WorkzResponseDto(this);
    }
  }
}
