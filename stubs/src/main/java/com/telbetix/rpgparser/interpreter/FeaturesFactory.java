/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.interpreter;

public final class FeaturesFactory {
    public static final FeaturesFactory INSTANCE = new FeaturesFactory();

    private FeaturesFactory() {
    }

    public JarikoVersion getJarikoVersionVersion() {
        return new JarikoVersion("stand-in", "none");
    }
}
