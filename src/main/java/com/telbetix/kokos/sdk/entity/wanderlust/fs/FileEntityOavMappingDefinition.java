/*
 * OAV mapping definition tied to FileDataSourceDefinition through its super constructor. It holds
 * a documentKey that is null until setDocumentKey assigns it.
 */
package com.telbetix.kokos.sdk.entity.wanderlust.fs;

import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntityOavMappingDefinition;

public class FileEntityOavMappingDefinition extends WanderlustEntityOavMappingDefinition {
  private String documentKey;

  public FileEntityOavMappingDefinition() {
    super(FileDataSourceDefinition.class);
  }

  public String getDocumentKey() {
    return documentKey;
  }

  public void setDocumentKey(String documentKey) {
    this.documentKey = documentKey;
  }
}
