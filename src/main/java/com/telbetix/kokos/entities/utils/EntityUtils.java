/*
 * Static helpers for entity class names: they read one from a definition file, make it
 * filesystem-safe, check that it exists in the app libraries, and look up an oav code by secondary
 * name. entityExists builds on getFilesystemType to look for ENTITIES/<name>.java.
 */
package com.telbetix.kokos.entities.utils;

import com.telbetix.kokos.entities.EntityDefinitionManager;
import com.telbetix.kokos.entities.annotations.TelbetixObj;
import com.telbetix.kokos.entities.model.definition.EntityDefinition;
import com.telbetix.kokos.entities.model.definition.OavDefinition;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.util.SourceManager;

import java.nio.file.Path;
import java.util.Map;

public final class EntityUtils {

  /**
   * Tells if an oav contains an entity.
   */
  public static boolean isEntity(OavDefinition oav) {
    // A type made only of spaces counts as no entity.
    return (oav.getEntityType() != null && !oav.getEntityType().isBlank());
  }

  public static String getEntityClassFromPath(Path path, ExecutionContext context) throws Exception {
    // YAML definitions carry the class directly; other files are loaded as classes and read
    // through their TelbetixObj annotation.
    if (path.toString().endsWith(".yaml")) {
      EntityDefinition entityDefinition = EntityDefinitionManager.readYamlFile(path);
      // For example type "D8" and parameter "*YYMD" give "D8*YYMD", the same joining the entity
      // tool's init uses.
      return entityDefinition.getType() + entityDefinition.getParameter();
    }
    
    Class<?> entityDefinitionClass = EntityDefinitionManager.getClassByPath(path, context);
    if (entityDefinitionClass == null) {
      // null means the path did not resolve to a class; callers must handle it.
      return null;
    }
    TelbetixObj telbetixObjectAn = entityDefinitionClass.getAnnotation(TelbetixObj.class);
    // A loaded class lacking TelbetixObj makes this throw NullPointerException.
    return telbetixObjectAn.type();
  }

  public static String getFilesystemType(String entityClass) {
    // Needs at least two characters, else substring throws StringIndexOutOfBoundsException.
    String entityType = entityClass.substring(0, 2);
    // Drops each of \ / : * ? " . < > | and §, so "D8*YYMD" becomes "D8YYMD".
    String filesystemType = entityClass.replaceAll("[\\\\/:*?\".<>|§]", "");
    if (entityType.equals("**")) {
      // A class starting with "**" maps to "__" as a whole, discarding the rest, so "**ABC" gives
      // "__".
      filesystemType = "__";
    }
    return filesystemType;
  }

  public static boolean entityExists(ExecutionContext context, String entityClass) {
    if (entityClass.isEmpty()) {
      return false;
    }
    if (entityClass.startsWith("JL")) {
      // The prefix is removed before the lookup, so "JLCNCLI" is searched as ENTITIES/CNCLI.java.
      entityClass = entityClass.substring(2);
    }
    entityClass = EntityUtils.getFilesystemType(entityClass);
    // Found when some library of the app holds that relative path; a null path means absent.
    Path path = SourceManager.findFilePath(context.getApp().getLibraries(), Path.of("ENTITIES", entityClass + ".java"));
    return path != null;
  }
  
  public static String getOavCodeBySecondaryName(Map<String, OavDefinition> defOavs, String secondaryName) {
    for (Map.Entry<String, OavDefinition> entry : defOavs.entrySet()) {
      OavDefinition oavDefinition = entry.getValue();
      // Calling equals on secondaryName makes a null argument throw, while null secondary names in
      // the map simply don't match.
      if (secondaryName.equals(oavDefinition.getSecondaryName())) {
        // When several oavs share a secondary name, the first match in the map's iteration order
        // wins.
        return entry.getKey();
      }
    }
    return null;
  }

}
