/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.dbnative;

/** A database the interpreter reaches for native file access. */
public class ConnectionConfig {
}
