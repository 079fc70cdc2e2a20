package com.telbetix.kokos.service.utils;

/** Constants shared across the EntityService class group. */
public final class EntityServiceConstants {

  /** Component type for matrix pages. */
  public static final String MATRIX = "EXB";

  /** Component type for tree pages. */
  public static final String TREE = "TRE";

  /** Template with type, parameter and code placeholders. */
  public static final String TYPE_PARAMETER_CODE = "[TYPE];[PARAMETER];[CODE]";

  /** Template of an OG object with an entity class placeholder. */
  public static final String PARAM_OG_ENTITY_CLASS = "OG;;[ENTITY_CLASS]";

  /** Name of the object column. */
  public static final String COLUMN_OBJ = "OBJ";

  /** Title of the ID column. */
  public static final String COLUMN_ID_TITLE = "ID";

  /**
   * Object type that marks an OG reference, whose code holds a type/parameter pair.
   */
  public static final String TYPE_OG = "OG";

  /** Blank value. */
  public static final String EMPTY = "";

  /** String representation of {@code true} used as the boolean flag value. */
  public static final String FLAG_TRUE = "1";

  /** Default OAV identifier used when no @Id field is present. */
  public static final String DEFAULT_ID_OAV = "K01";
}
