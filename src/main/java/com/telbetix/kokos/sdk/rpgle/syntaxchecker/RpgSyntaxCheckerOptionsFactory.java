package com.telbetix.kokos.sdk.rpgle.syntaxchecker;

import java.io.InputStream;

/**
 * Makes the syntax checker's options; the command line names the implementation with -o.
 */
public interface RpgSyntaxCheckerOptionsFactory {

    RpgSyntaxCheckerOptions createInstance(InputStream inputStream);

    /** A new instance of the named factory class. */
    static RpgSyntaxCheckerOptionsFactory getFactory(String className) throws ReflectiveOperationException {
        // The class needs an accessible no-argument constructor. A class that does not implement
        // this interface fails with ClassCastException.
        return (RpgSyntaxCheckerOptionsFactory) Class.forName(className).getDeclaredConstructor().newInstance();
    }
}
