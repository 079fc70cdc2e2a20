/*
 * Maps the jariko options section of the YAML onto a new interpreter Options object through
 * toOptions.
 */
package com.telbetix.kokos.sdk.rpgle.configuration;

import com.telbetix.rpgparser.execution.Options;

public class JarikoOptionsConfiguration {

  private boolean dumpSourceOnExecutionError = false;
  /**
   * On by default, so AST building keeps going after syntax errors unless the YAML turns it off.
   */
  private boolean bypassSyntaxErrors = true;

  public boolean isDumpSourceOnExecutionError() {
    return dumpSourceOnExecutionError;
  }

  public void setDumpSourceOnExecutionError(boolean dumpSourceOnExecutionError) {
    this.dumpSourceOnExecutionError = dumpSourceOnExecutionError;
  }

  public boolean isBypassSyntaxErrors() {
    return bypassSyntaxErrors;
  }

  public void setBypassSyntaxErrors(boolean bypassSyntaxErrors) {
    this.bypassSyntaxErrors = bypassSyntaxErrors;
  }

  public Options toOptions() {
    Options op = new Options();
    op.setDumpSourceOnExecutionError(dumpSourceOnExecutionError);
    if (isBypassSyntaxErrors()) {
      // The callback answers true for every phase, letting conversion continue past errors; when
      // the flag is off, no callback is set and the Options default applies.
      op.getToAstConfiguration().setAfterPhaseErrorContinue((astHandlingPhase) -> true);
    }
    return op;
  }

}
