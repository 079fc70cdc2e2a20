/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.parsing.ast;

import java.util.List;

/** A statement holding other statements; the stand-in's sources have none. */
public interface CompositeStatement {

    List<Statement> getBody();
}
