/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.parsing.ast;

/** The description of the procedures an API exports. */
public class ApiDescriptor {
}
