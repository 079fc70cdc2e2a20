package com.telbetix.kokos.service.j7.rules;

import com.telbetix.kokos.service.j7.J7FileType;

import java.util.Map;

/**
 * Interface for logical physical transformations.
 */
public interface J7Transformation {

    /**
     * Gets the unique code of the transformation.
     */
    String getCode();

    /**
     * Gets a description of what this transformation does.
     */
    String getDescription();

    /**
     * Gets the source logical J7 type (null for generic/wildcard).
     */
    J7FileType getSourceType();

    /**
     * Gets the target logical J7 type (null for generic/wildcard).
     */
    J7FileType getTargetType();

    /**
     * Checks if this transformation can be applied to the given content.
     */
    boolean isApplicable(byte[] content);

    /**
     * Applies the transformation to the content.
     * The content should be the raw physical bytes of the source file.
     *
     * @param content The source physical content.
     * @param params Additional parameters for the transformation.
     * @return The transformed physical content.
     * @throws Exception if transformation fails.
     */
    byte[] apply(byte[] content, Map<String, String> params) throws Exception;
}
