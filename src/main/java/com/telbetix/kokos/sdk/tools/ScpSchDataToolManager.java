/*
 * Loads a scheda, optionally a subscheda, by turning the caller's arguments into a GET_SCHEDA FUN
 * and running it through the ExecutionContext given at construction. The factory fills the whole
 * template first and then cuts out the segment of each optional argument that was null. The parsed
 * Fun is executed and its reply is converted to TelbetixSch.
 */
package com.telbetix.kokos.sdk.tools;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.fun.FunCatalogue;
import com.telbetix.kokos.sdk.fun.FunObject;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixSch;
import com.telbetix.kokos.sdk.tools.annotations.SdkTool;
import com.telbetix.kokos.sdk.tools.annotations.SdkToolMethod;

@SdkTool(
  name = "ScpSch",
  description = "This tool allows a scheda / subscheda to be interpreted and loaded."
)
public class ScpSchDataToolManager extends DataToolManager {

  private final ExecutionContext context;

  public ScpSchDataToolManager(ExecutionContext context) {
    this.context = context;
  }

  protected static class FunFactory {

    protected static Fun getScheda(String sch, FunObject obj1, String subsch, String p, String input) {
      // A null object becomes an empty canonical form, so the format call below still has a value
      // for its first placeholder.
      String obj1CanonicalForm = obj1 != null ? obj1.getCanonicalForm() : "";
      // The canonical object goes into the first placeholder, ahead of sch, even though sch is the
      // first parameter of this method.
      String fun = String.format(FunCatalogue.GET_SCHEDA.getFun(), obj1CanonicalForm, sch, subsch, p, input);

      if (obj1 == null) {
        // With a null object, the segment sought is " 1() ", and it collapses to one space so the
        // neighbouring segments stay separated.
        fun = fun.replace(String.format(" 1(%s) ", obj1CanonicalForm), " ");
      }

      if (subsch == null) {
        // String.format writes a null subsch as the text null, so the segment removed is "
        // 4(;;null) ". If the template does not contain that exact spaced text, replace leaves the
        // string unchanged.
        fun = fun.replace(String.format(" 4(;;%s) ", subsch), " ");
      }

      if (p == null) {
        // Works the same way as the subsch case: a null p formats as " P(null) ", and that segment
        // is replaced by a single space.
        fun = fun.replace(String.format(" P(%s) ", p), " ");
      }

      if (input == null) {
        // Unlike the other segments, " INPUT(null)" has no trailing space and is replaced with
        // nothing. This fits only a segment at the very end of the text. The sch argument has no
        // such handling.
        fun = fun.replace(String.format(" INPUT(%s)", input), "");
      }

      return Fun.fromString(fun);
    }
  }

  @SdkToolMethod(
      description = "Load the specified scheda / subscheda passing an object, INPUT and P.",
      params = {
          @SdkToolMethod.Param(name = "sch", description = "The name of the SCP_SCH to load."),
          @SdkToolMethod.Param(name = "obj1", description = "The object to pass to the scheda.", type = "com.telbetix.kokos.sdk.fun.FunObject"),
          @SdkToolMethod.Param(name = "subsch", description = "The subscheda to load. This block is defined inside the SCP_SCH member."),
          @SdkToolMethod.Param(name = "p", description = "Represents a raw FUN P field that is used to pass extra info."),
          @SdkToolMethod.Param(name = "input", description = "Represents a raw FUN INPUT field that is used to pass extra info.")
      },
      returns = "com.telbetix.kokos.sdk.model.data.TelbetixSch"
  )
  public TelbetixSch getScheda(String sch, FunObject obj1, String subsch, String p, String input) throws Exception {
    Fun fun = FunFactory.getScheda(sch, obj1, subsch, p, input);
    return context.executeFun(fun, TelbetixSch.class);
  }
}
