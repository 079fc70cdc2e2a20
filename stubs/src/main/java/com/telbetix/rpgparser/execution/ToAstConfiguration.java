/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.execution;

import kotlin.jvm.functions.Function1;

/** How a source becomes an AST: whether building goes on after a phase found errors. */
public class ToAstConfiguration {
    private Function1<Object, Boolean> afterPhaseErrorContinue = phase -> false;

    public Function1<Object, Boolean> getAfterPhaseErrorContinue() {
        return afterPhaseErrorContinue;
    }

    public void setAfterPhaseErrorContinue(Function1<Object, Boolean> afterPhaseErrorContinue) {
        this.afterPhaseErrorContinue = afterPhaseErrorContinue;
    }
}
