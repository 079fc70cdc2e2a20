/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.parsing.ast;

import com.strumenta.kolasu.model.Position;
import com.telbetix.rpgparser.interpreter.InterpreterCore;

public abstract class Statement {
    private final Position position;

    protected Statement(Position position) {
        this.position = position;
    }

    public Position getPosition() {
        return position;
    }

    public abstract void execute(InterpreterCore interpreter);
}
