/*
 * Runtime-visible class annotation whose type and parameter are matched, by reflection, against
 * lookup keys in resolveEntityClass.
 */
package com.telbetix.kokos.sdk.entity.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface KokosEntity {

    // @formatter:off
    String type();

    /**
     * Matches only lookups with an empty parameter when left unset.
     */
    String parameter() default "";
    // @formatter:on
}
