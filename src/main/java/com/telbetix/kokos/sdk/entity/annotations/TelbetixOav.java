package com.telbetix.kokos.sdk.entity.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;

/**
 * Annotates a field in a {@link com.telbetix.kokos.sdk.entity.model.AbstractEntity} subclass to map it to a TelbetixOav parameter.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface TelbetixOav {

    /** OAV parameter id component (mandatory). */
    String id();

    /** OAV parameter type component (mandatory). */
    String type();

    /** OAV parameter name component (optional, defaults to empty). */
    String parameter() default "";

    /** Optional human-readable description of this parameter. */
    String description() default "";

    /** Attribute names exposed by the OAV descriptor. */
    List<String> ATTRS = List.of("id", "type", "parameter", "description");
}
