/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.interpreter;

/** Display-file (EXFMT) support; the stand-in's sources have no display files. */
public class OnExfmtResponse {
}
