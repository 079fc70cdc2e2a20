/*
 * Reads a .set script from the SCP_SET folder of the application's libraries and turns it into
 * ScpLoa39 records, one per ::SUB block. parse finds and reads the file, then parseLines walks the
 * trimmed lines, tracking the last ::SEZ code seen and gathering each ::SUB block's lines until
 * the next ::SUB, the next ::SEZ or the end of input. buildEntry then takes the block's Cod and
 * the Value of its single ::A39.SUBMET and ::A39.SUBFUN lines.
 */
package com.telbetix.kokos.dsl.scpset;

import com.telbetix.kokos.dsl.scpset.model.ScpLoa39;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.util.SourceManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScpLoa39Interpreter {

  /**
   * Matches name="value" pairs: names are word characters only, and a value cannot contain a
   * double quote.
   */
  private static final Pattern ATTR_PATTERN = Pattern.compile("(\\w+)=\"([^\"]*)\"");

  private static final String PREFIX_SEZ = "::SEZ ";
  private static final String PREFIX_SUB = "::SUB ";
  private static final String PREFIX_SUBMET = "::A39.SUBMET ";
  private static final String PREFIX_SUBFUN = "::A39.SUBFUN ";

  public List<ScpLoa39> parse(String memberCode, ExecutionContext context) throws Exception {
    Path filePath =
        SourceManager.findFilePath(
            context.getApp().getLibraries(), Paths.get("SCP_SET", memberCode + ".set"));
    // A null path from the library search is treated as the member being absent and is reported as
    // a checked Exception.
    if (filePath == null) {
      throw new Exception("LOA39 script not found: " + memberCode + ".set");
    }
    return parseLines(memberCode, Files.readAllLines(filePath));
  }

  List<ScpLoa39> parseLines(String memberCode, List<String> lines) {
    List<ScpLoa39> entries = new ArrayList<>();
    String currentSez = null;
    // While this is null, no ::SUB block is open, so any line other than ::SEZ or ::SUB is
    // dropped.
    List<String> subBlock = null;
    String subBlockSez = null;

    for (String raw : lines) {
      // Drop leading and trailing whitespace; blank lines and # comments are skipped
      String line = raw.trim();
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      if (line.startsWith(PREFIX_SEZ)) {
        if (subBlock != null) {
          entries.add(buildEntry(memberCode, subBlockSez, subBlock));
          subBlock = null;
        }
        // A ::SEZ line without a Cod attribute sets the section to null for the blocks that
        // follow.
        currentSez = getAttribute(line, "Cod");
      } else if (line.startsWith(PREFIX_SUB)) {
        if (subBlock != null) {
          entries.add(buildEntry(memberCode, subBlockSez, subBlock));
        }
        subBlock = new ArrayList<>();
        subBlock.add(line);
        subBlockSez = currentSez;
      } else {
        if (subBlock != null) {
          subBlock.add(line);
        }
      }
    }

    // The last block has no following marker to close it, so it is flushed here.
    if (subBlock != null) {
      entries.add(buildEntry(memberCode, subBlockSez, subBlock));
    }
    return entries;
  }

  private ScpLoa39 buildEntry(String memberCode, String sez, List<String> block) {
    // The first line of a block is always its ::SUB line, and a missing Cod gives a null subCode.
    String subCode = getAttribute(block.getFirst(), "Cod");
    List<String> submetLines = new ArrayList<>();
    List<String> subfunLines = new ArrayList<>();

    for (String line : block) {
      if (line.startsWith(PREFIX_SUBMET)) {
        submetLines.add(line);
      } else if (line.startsWith(PREFIX_SUBFUN)) {
        subfunLines.add(line);
      }
    }

    // Lines with other prefixes are ignored, but a block with two SUBMET lines gives a size of 2
    // and fails the whole parse.
    if (submetLines.size() != 1) {
      throw new IllegalArgumentException(
          "Each ::SUB block must contain exactly one ::A39.SUBMET, but found "
              + submetLines.size()
              + " in block: "
              + block.getFirst());
    }
    if (subfunLines.size() != 1) {
      throw new IllegalArgumentException(
          "Each ::SUB block must contain exactly one ::A39.SUBFUN, but found "
              + subfunLines.size()
              + " in block: "
              + block.getFirst());
    }

    String method = getValueAttribute(submetLines.getFirst());
    String formula = getValueAttribute(subfunLines.getFirst());
    return new ScpLoa39(memberCode, sez, subCode, method, formula);
  }

  private String getAttribute(String line, String attrName) {
    Matcher m = ATTR_PATTERN.matcher(line);
    // Pairs are scanned left to right, so the first occurrence of a repeated name wins, and names
    // are compared case-sensitively.
    while (m.find()) {
      if (m.group(1).equals(attrName)) {
        return m.group(2);
      }
    }
    return null;
  }

  private String getValueAttribute(String line) {
    String value = getAttribute(line, "Value");
    if (value == null) {
      throw new IllegalArgumentException("Attribute \"Value\" not found in line: " + line);
    }
    return value;
  }
}
