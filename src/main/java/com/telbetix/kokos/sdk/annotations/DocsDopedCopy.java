package com.telbetix.kokos.sdk.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime so the annotated type can be read by reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DocsDopedCopy {

    public String copy();

    public boolean changed();

    public String description() default "";

    /** The parameters of the copy the doped program reads or writes. */
    public Param[] params() default {};

    /** A parameter of the copy: its name, whether it must be set, what it holds. */
    public @interface Param {
        String name();

        boolean mandatory() default false;

        String description() default "";

        Type type() default Type.String;

        ParamValue[] allowedValues() default {};

        enum Type {
            String, Enum, Numeric
        }
    }

    /** One value an Enum parameter takes. */
    public @interface ParamValue {
        String value();

        String description() default "";
    }
}
