/*
 * Base for transformation rules that fixes code, description and source and target types at
 * construction, leaving subclasses to implement isApplicable and apply.
 */
package com.telbetix.kokos.service.j7.rules;

import com.telbetix.kokos.service.j7.J7FileType;

public abstract class AbstractJ7Transformation implements J7Transformation {

    private final String code;
    private final String description;
    private final J7FileType sourceType;
    private final J7FileType targetType;

    protected AbstractJ7Transformation(String code, String description, J7FileType sourceType, J7FileType targetType) {
        this.code = code;
        this.description = description;
        this.sourceType = sourceType;
        this.targetType = targetType;
    }

    @Override
    public String getCode() {
        // The returned code is the rule's registry key, so a rule built with a null code is
        // registered under its class's simple name.
        return code != null ? code : getClass().getSimpleName();
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public J7FileType getSourceType() {
        return sourceType;
    }

    @Override
    public J7FileType getTargetType() {
        return targetType;
    }
}
