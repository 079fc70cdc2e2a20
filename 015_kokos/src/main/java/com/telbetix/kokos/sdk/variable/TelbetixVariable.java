/*
 * Models a variable reference as a prefix taken from a fixed set of codes plus a free-form name,
 * rendered as the prefix code, a dot and the name.
 */
package com.telbetix.kokos.sdk.variable;

/** Dynamic value. */
public class TelbetixVariable {

  /** Prefix of a variable. */
  public enum TelbetixVariablePrefix {

    FUN_OG("&OG", "FUN Object variables"),

    FUN_P("&PA", "FUN P variables"),

    FUN_INPUT("&IN", "FUN INPUT variables"),

    AM("&AM", "Environment"),

    OA("&OA", "Object OAV"),

    G00("&G00", "Cache variables");

    /**
     * Holds the prefix code such as "&OG". getName returns this code, unlike the enum's own
     * name(), which gives "FUN_OG".
     */
    private final String name;
    private final String description;

    /**
     * Unique constructor
     *
     * @param name Enum Name
     * @param description Description
     */
    TelbetixVariablePrefix(final String name, final String description) {
      this.name = name;
      this.description = description;
    }

    /**
     * Get Enum Variable by name
     *
     * @param prefix Enum Var
     * @return correspondent Enum variable
     */
    public static TelbetixVariablePrefix get(String prefix) {
      // Linear scan with an exact, case-sensitive match on the code. get("&PA") gives FUN_P, while
      // get("FUN_P") or any unknown code gives null.
      for (TelbetixVariablePrefix p : TelbetixVariablePrefix.values()) {
        if (p.getName().equals(prefix)) {
          return p;
        }
      }
      return null;
    }

    public String getName() {
      return name;
    }

    public String getDescription() {
      return description;
    }
  }

  private TelbetixVariablePrefix prefix;
  private String name;

  @Override
  public String toString() {
    // Yields e.g. "&AM.X" for prefix AM and name X; the prefix must be set first.
    return prefix.getName() + "." + name;
  }

  public TelbetixVariablePrefix getPrefix() {
    return prefix;
  }

  public void setPrefix(TelbetixVariablePrefix prefix) {
    this.prefix = prefix;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
