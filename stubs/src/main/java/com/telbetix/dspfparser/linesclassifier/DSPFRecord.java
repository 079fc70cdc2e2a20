/* Stand-in for the RPG interpreter's display-file parser (not served by any registry): only what the callers use. */
package com.telbetix.dspfparser.linesclassifier;

/** A record format of a display file; the stand-in's sources have no display files. */
public class DSPFRecord {
}
