/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.parsing.ast;

public enum LoadApiPolicy {
    Static, Dynamic
}
