/*
 * Pairs a prefix from a fixed set of codes with a name, and renders as the prefix code, a dot,
 * then the name. The prefix enum maps a code string back to its constant by linear search.
 */
package com.telbetix.kokos.sdk.variable;

public class TelbetixVariable {
    private TelbetixVariablePrefix prefix;
    private String name;

    public enum TelbetixVariablePrefix {
        FUN_OG("&OG", "FUN Object variables"),
        FUN_P("&PA", "FUN P variables"),
        FUN_INPUT("&IN","FUN INPUT variables"),
        AM("&AM", "Environment"),
        OA("&OA", "Object OAV"),
        G00("&G00", "Cache variables");

        private final String name;
        private final String description;

        TelbetixVariablePrefix(final String name, final String description) {
            this.name = name;
            this.description = description;
        }

        /**
         * Compares against the stored code such as &OG, not the constant name FUN_OG; the match is
         * exact and case-sensitive, and an unknown or null string yields null.
         */
        public static TelbetixVariablePrefix get(String prefix) {
            for (TelbetixVariablePrefix p : values()) {
                if (p.name.equals(prefix)) {
                    return p;
                }
            }
            return null;
        }

        /**
         * Returns the code string (for example &PA), not the constant's name().
         */
        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }
    }

    @Override
    public String toString() {
        // Prefix AM with name HOME gives &AM.HOME; an unset prefix throws NullPointerException,
        // and a null name prints as null.
        return prefix.name + "." + name;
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
