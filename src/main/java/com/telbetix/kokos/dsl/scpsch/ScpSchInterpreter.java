package com.telbetix.kokos.dsl.scpsch;

import static com.telbetix.kokos.dsl.config.KokosScpConfiguration.SCP_SCH_SOURCE_PATH;

import com.telbetix.kokos.dsl.scpsch.manager.SchInterpreterManager;
import com.telbetix.kokos.dsl.scpsch.model.InterpretationContext;
import com.telbetix.kokos.dsl.scpsch.model.ScpSch;
import com.telbetix.kokos.dsl.variable.TelbetixVariableManager;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.KokosException;
import com.telbetix.kokos.sdk.model.data.TelbetixSch;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.SourceManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ScpSchInterpreter {

  /**
   * Fallback names used when no type-specific file exists: the list sch for OG objects, the object
   * sch otherwise.
   */
  public static final String GENERIC_OBJECT_LIST_SCH = "KS_202_04A";
  public static final String GENERIC_OBJECT_SCH = "KS_202_04B";
  private final SchInterpreterManager interpreterManager;

  public ScpSchInterpreter() {
    this.interpreterManager = new SchInterpreterManager();
  }

  /**
   * This method reads the Sch chosen by the function and builds a TelbetixSch object.
   *
   * <p>The .sch file is chosen with these rules:
   *
   * <p>1. If obj2 and obj4 keys are set, the sub sch named by obj4 is read from the sch named by
   * obj2;<br>
   * 2. If only the obj2 key is set, the sch named by it is read;<br>
   * 3. If obj1 type is OG, C_[K].sch is read, else C_[first 2 chars of K].sch, else the generic
   * object list sch;<br>
   * 4. Otherwise [T][P].sch is read, else [T].sch, else the generic object sch.<br>
   *
   * @param fun the function that calls the interpreter
   * @param context the execution context
   * @return the TelbetixSch object
   * @throws Exception if an error occurs during the execution
   */
  public TelbetixSch buildScheda(Fun fun, ExecutionContext context) throws Exception {
    return interpret(getScpSch(fun, context.getApp()), fun, context);
  }

  /**
   * This method interprets the text of the Sch and build a TelbetixSch object.
   *
   * @param schText the text of the Sch
   * @param fun the function that calls the interpreter
   * @param context the execution context
   * @return the TelbetixSch object
   * @throws Exception if an error occurs during the execution
   */
  public TelbetixSch buildSchedaFromText(String schText, Fun fun, ExecutionContext context)
      throws Exception {

    var scpSch = new ScpSch();
    // Text has no file behind it; both names are "SCH", which also becomes the title.
    scpSch.setScriptName("SCH");
    scpSch.setSchName("SCH");
    // Splits on LF or CRLF; a lone CR stays inside the line.
    scpSch.setContent(Arrays.asList(schText.split("\\r?\\n")));
    return interpret(scpSch, fun, context);
  }

  /**
   * This method interprets the text of the Sch and build a TelbetixSch object.
   *
   * @param scpsch the text of the Sch
   * @param funObj the function that calls the interpreter
   * @param context the execution context
   * @return the TelbetixSch object
   * @throws Exception if an error occurs during the execution
   */
  private TelbetixSch interpret(ScpSch scpsch, Fun funObj, ExecutionContext context) throws Exception {

    try (var span = new TelbetixSpan()) {

      span.startSpan("Interpret SCH");

      // The component is always converted to EXD.
      funObj.setComponent("EXD");

      // Solve aliases in function object.
      context
          .getApp()
          .getRegistry()
          .getAliases()
          .forEach(
              (k, v) -> {
                // The service is replaced by the alias key whose value matches; if several keys
                // share that value, the last one visited wins.
                if (v.equals(funObj.getService())) {
                  funObj.setService(k);
                }
              });

      var interpretationContext = new InterpretationContext();

      var variableManager = new TelbetixVariableManager(funObj, context);

      interpretationContext.setVariableManager(variableManager);

      interpretationContext.setExecutionApp(context.getApp());

      interpretationContext.setScpsch(scpsch);

      // Get instance of TelbetixSch object.
      var sch = interpretationContext.getTelbetixSch();

      // Use an empty id when the obj2 key is null.
      final String scpName = funObj.getObj2().getK() != null ? funObj.getObj2().getK() : "";
      sch.setId(scpName);
      sch.setInfo(funObj.toString());
      sch.setTitle(scpsch.getSchName());

      // Instantiate remainingLines passing the content of ScpSch
      var remainingLines = new LinkedList<>(scpsch.getContent());

      // newLines may grow while statements are interpreted, so both queues are checked on every
      // pass.
      while (!remainingLines.isEmpty() || !interpretationContext.getNewLines().isEmpty()) {
        var line = getNextLine(remainingLines, interpretationContext.getNewLines(), interpretationContext);
        // Lines not starting with "::" are skipped; an empty line comes back as "" from
        // getNextLine.
        if (line.startsWith("::")) {
          // Resolve variables for each line before interpreting it.
          var resolved = variableManager.resolve(line.trim()).trim();
          interpreterManager.interpret(resolved, interpretationContext);
        }
      }

      return interpretationContext.getTelbetixSch();
    }
  }

  private String getNextLine(
      LinkedList<String> remainingLines, List<String> newLines, InterpretationContext context) {
    String line;

    // New lines take precedence over the remaining lines of the script
    if (!newLines.isEmpty()) {
      // Injected lines are taken from the front, so they run in insertion order before the script
      // resumes.
      line = newLines.removeFirst();

      // The context always holds the queue currently being drained.
      context.setRemainingLines(newLines);
    } else {
      // Returns "" only when both queues are empty, which the loop guard in interpret prevents.
      line = !remainingLines.isEmpty() ? remainingLines.pollFirst() : "";

      // Assign the new remainingLines to the global remainingLines
      context.setRemainingLines(remainingLines);
    }
    return line.trim();
  }

  public ScpSch getScpSch(Fun fun, App env) throws Exception {

    var scpsch = new ScpSch();

    var t1 = fun.getObj1().getT() != null ? fun.getObj1().getT() : "";
    var p1 = fun.getObj1().getP() != null ? fun.getObj1().getP() : "";
    var k1 = fun.getObj1().getK() != null ? fun.getObj1().getK() : "";
    var k2 = fun.getObj2().getK() != null ? fun.getObj2().getK() : "";
    var k4 = fun.getObj4().getK() != null ? fun.getObj4().getK() : "";

    // A literal "[K1]" key is replaced by the K1 value from the function INPUT and written back to
    // obj1.
    if ("[K1]".equals(k1)) {

      k1 = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT()).get("K1");

      fun.getObj1().setK(k1);
    }

    // obj2 with obj4 selects a sub sch inside the obj2 file; obj2 alone reads that file up to its
    // first sub sch.
    if (!k2.isBlank() && !k4.isBlank()) {
      scpsch.setScriptName(fun.getObj2().getK());
      scpsch.setSchName(fun.getObj4().getK());
      scpsch.setContent(readSubScpSch(scpsch.getScriptName(), scpsch.getSchName(), env));
    } else if (!k2.isBlank()) {
      // J3_SET_STD yields an empty script with no file lookup.
      if (k2.equals("J3_SET_STD")) {
        scpsch.setScriptName("J3_SET_STD");
        scpsch.setSchName("J3_SET_STD");
        scpsch.setContent(new ArrayList<>());
      } else {
        scpsch.setScriptName(fun.getObj2().getK());
        scpsch.setSchName(fun.getObj2().getK());
        scpsch.setContent(readScpSch(scpsch.getScriptName(), env));
      }
    } else if (t1.equals("OG")) {

      // p1 is never null here; a non-blank P is folded into K and cleared, e.g. P "CL" and K "001"
      // give K "CL001".
      if (p1 != null && !p1.isBlank()) {
        k1 = p1 + k1;
        fun.getObj1().setP("");
        fun.getObj1().setK(k1);
      }

      // Trying to get the sch file:
      // if SCP_SCH/C_OGkey exists get it;
      // else get C_2char OGtype;
      // else get KS_202_04A.SCH.
      if (k1.isBlank() || k1.equals("OG") || findSchFile("C_" + k1, env) == null) {
        // Falls back to the first two characters of K, e.g. "CL001" tries C_CL; a one-character K
        // is used whole.
        var type = k1.length() > 1 ? k1.substring(0, 2) : k1;
        if (findSchFile("C_" + type, env) != null) {
          scpsch.setScriptName("C_" + type);
          scpsch.setSchName("C_" + type);
          scpsch.setContent(readScpSch(scpsch.getScriptName(), env));
        } else {
          scpsch.setScriptName(GENERIC_OBJECT_LIST_SCH);
          scpsch.setSchName(GENERIC_OBJECT_LIST_SCH);
          scpsch.setContent(readScpSch(scpsch.getScriptName(), env));
        }
      } else {
        scpsch.setScriptName("C_" + k1);
        scpsch.setSchName("C_" + k1);
        scpsch.setContent(readScpSch(scpsch.getScriptName(), env));
      }
    } else if ((t1 + p1).isBlank()
        || k1.isBlank()) { // Both t1 + p1 and k1 are required
      throw new KokosException(
          "Fun format incorrect for *SCO service. \n"
              + "Available formats: \n"
              + "F(EXD;*SCO;) 1([T];[P];[K])\n"
              + "F(EXD;*SCO;) 2(MB;SCP_SCH;[SCH_NAME])\n"
              + "F(EXD;*SCO;) 2(MB;SCP_SCH;[SCH_NAME]) 4(;;[SUB_SCH_NAME])");

    } else {

      // Most specific first: T+P, then T alone, then the generic object sch, which must exist or
      // reading throws.
      if (findSchFile(t1 + p1, env) != null) {
        scpsch.setScriptName(t1 + p1);
        scpsch.setSchName(t1 + p1);
        scpsch.setContent(readScpSch(scpsch.getScriptName(), env));
      } else if (findSchFile(t1, env) != null) {
        scpsch.setScriptName(t1);
        scpsch.setSchName(t1);
        scpsch.setContent(readScpSch(scpsch.getScriptName(), env));
      } else {
        scpsch.setScriptName(GENERIC_OBJECT_SCH);
        scpsch.setSchName(GENERIC_OBJECT_SCH);
        scpsch.setContent(readScpSch(scpsch.getScriptName(), env));
      }
    }

    return scpsch;
  }

  private Path findSchFile(String scriptName, App env) throws Exception {
    // Normalizing folds ".." segments, so a name escaping SCP_SCH is refused and treated as not
    // found.
    Path relativePath = Paths.get(SCP_SCH_SOURCE_PATH, scriptName + ".sch").normalize();
    if (!relativePath.startsWith(SCP_SCH_SOURCE_PATH)) {
      return null;
    }
    return SourceManager.findFilePath(env.getLibraries(), relativePath);
  }

  /**
   * Returns only the lines before the first "::I.SCH", so sub sch definitions are left out of the
   * main sch.
   */
  public List<String> readScpSch(String scriptName, App env)
      throws Exception {
    Path filePath = findSchFile(scriptName, env);

    if (filePath != null) {
      var rawLines = Files.readAllLines(filePath);
      List<String> lines = new ArrayList<>();
      // Stop at the first sub sch definition
      for (var rawLine : rawLines) {
        // Matched anywhere in the line, not only at its start.
        if (rawLine.contains("::I.SCH")) {
          break;
        }
        lines.add(rawLine);
      }

      return lines;

    } else {
      // Also thrown when the name leaves SCP_SCH.
      throw new KokosException("Error while trying to read " + scriptName + ".sch");
    }
  }

  public List<String> readSubScpSch(String scriptName, String schName, App env)
      throws Exception {

    Path filePath = findSchFile(scriptName, env);

    if (filePath == null) {
      throw new KokosException("Sch " + scriptName + " not found");
    }

    var lines = Files.readAllLines(filePath);

    List<String> subSch = new ArrayList<>();

    // An empty file is an error, while a missing sub sch or END marker returns an empty list.
    if (lines.isEmpty()) {
      throw new KokosException("SubSch " + schName + " not found in Sch " + scriptName);
    }

    int start = 0;
    int end;

    boolean findStart = false;

    for (int i = 0; i < lines.size(); i++) {
      // The first "::I.SCH" line containing "Nam(" + schName + ")" wins; the closing parenthesis
      // keeps "A" from matching "AB".
      if (lines.get(i).contains("::I.SCH") && lines.get(i).contains("Nam(" + schName + ")")) {
        start = i;
        findStart = true;
        break;
      }
    }
    end = 0;
    boolean findEnd = false;
    if (findStart) {
      for (int i = start; i < lines.size(); i++) {
        if (lines.get(i).contains("::I.SCH.END")) {
          end = i;
          findEnd = true;
          break;
        }
      }
    }

    if (findStart && findEnd) {
      // Header and END lines are excluded; the list stays empty unless both markers were found.
      for (int i = start + 1; i < end; i++) {
        subSch.add(lines.get(i));
      }
    }
    return subSch;
  }
}
