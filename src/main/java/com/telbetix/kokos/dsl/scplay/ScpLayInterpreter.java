/*
 * Finds the layout script named by the function's obj2 key under SCP_LAY in the app libraries and
 * parses its lines into a TelbetixLayout, using one LayoutConverter held for the interpreter's
 * whole life.
 */
package com.telbetix.kokos.dsl.scplay;

import static com.telbetix.kokos.dsl.config.KokosScpConfiguration.SCP_LAY_SOURCE_PATH;

import com.telbetix.kokos.dsl.scplay.converter.LayoutConverter;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixLayout;
import com.telbetix.kokos.sdk.util.SourceManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ScpLayInterpreter {

  private final LayoutConverter converter;

  public ScpLayInterpreter() {
    this.converter = new LayoutConverter();
  }

  /**
   * This method build a TelbetixLayout object
   */
  public TelbetixLayout buildLayout(Fun fun, ExecutionContext context) throws Exception {

    var scpLayName = fun.getObj2().getK();

    // Normalizing before the startsWith check means a name such as ../X ends up outside SCP_LAY,
    // so it is reported as not found.
    Path relativePath = Paths.get(SCP_LAY_SOURCE_PATH, scpLayName + ".lay").normalize();
    Path filePath =
        relativePath.startsWith(SCP_LAY_SOURCE_PATH)
            ? SourceManager.findFilePath(context.getApp().getLibraries(), relativePath)
            : null;

    // Split the content of the script into lines
    if (filePath != null) {

      // Files.readAllLines decodes the file as UTF-8.
      return converter.parseLayout(Files.readAllLines(filePath), fun);

    } else {
      throw new Exception("Layout " + scpLayName + " not found");
    }
  }

  public LayoutConverter getLayoutConverter() {
    return converter;
  }
}
