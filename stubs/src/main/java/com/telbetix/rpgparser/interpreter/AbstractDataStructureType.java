/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.interpreter;

/** The type of a data structure; the stand-in's sources declare none. */
public abstract class AbstractDataStructureType extends Type {

    public abstract boolean isQualified();
}
