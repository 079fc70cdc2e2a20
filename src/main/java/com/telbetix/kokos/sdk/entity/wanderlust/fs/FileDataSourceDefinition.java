/*
 * Data source definition for file-backed entities. It passes "FS" to the DataSourceDefinition
 * constructor and holds a file path that stays null until setFilePath assigns it.
 */
package com.telbetix.kokos.sdk.entity.wanderlust.fs;

import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.DataSourceDefinition;

public class FileDataSourceDefinition extends DataSourceDefinition {

  private String filePath;

  public FileDataSourceDefinition() {
    super("FS");
  }

  public String getFilePath() {
    return filePath;
  }

  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }
}
