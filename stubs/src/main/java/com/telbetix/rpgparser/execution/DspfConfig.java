/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.execution;

/** Display-file settings; the stand-in's sources have no display files. */
public class DspfConfig {
}
