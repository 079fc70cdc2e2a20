/*
 * Holds shared string constants: three-letter component codes and semicolon-separated templates
 * whose bracketed placeholders name the parts of a service parameter, as used by the service
 * documentation annotations.
 */
package com.telbetix.kokos.service.utils;

public final class EntityServiceConstants {

    public static final String MATRIX = "EXB";
    public static final String TREE = "TRE";
    public static final String FEEDBACK = "FBK";
    public static final String TYPE_PARAMETER_CODE = "[TYPE];[PARAMETER];[CODE]";
    public static final String PARAM_OG_ENTITY_CLASS = "OG;;[ENTITY_CLASS]";
    public static final String CODE_ENTITY_CLASS = ";;[ENTITY_CLASS]";
    public static final String ENTITY_CLASS_WITH_CODE = "[ENTITY_CLASS];;[CODE]";
    public static final String TYPE_OG = "OG";
    public static final String EMPTY = "";

    /**
     * The private constructor keeps this holder of constants from being instantiated.
     */
    private EntityServiceConstants() {}

}
