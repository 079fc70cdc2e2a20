/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.interpreter;

/** The type of a declared variable. */
public abstract class Type {
}
