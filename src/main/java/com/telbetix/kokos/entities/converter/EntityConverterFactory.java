/*
 * Picks a converter for an attribute definition by joining its entity type and parameter, reading
 * nulls as empty strings.
 */
package com.telbetix.kokos.entities.converter;

import com.telbetix.kokos.entities.model.definition.OavDefinition;

/**
 * Factory class for EntityConverters.
 */
public class EntityConverterFactory implements EntityConverterAbstractFactory<EntityConverter> {
	@Override
	public EntityConverter create(OavDefinition oavDefinition) throws Exception {

		String type = oavDefinition != null && oavDefinition.getEntityType() != null ? oavDefinition.getEntityType()
				: "";
		String parameter = oavDefinition != null && oavDefinition.getEntityParameter() != null
				? oavDefinition.getEntityParameter()
				: "";
		String entityClass = type + parameter;

		// Exact type-plus-parameter codes win; otherwise type JL selects the JL converter whatever
		// its parameter, and everything else, including a null definition, gets the default
		// converter.
		switch (entityClass) {
		case "V2SI/NO":
			return new TelbetixV2SINOConverter();
		case "D8*YYMD":
			return new TelbetixD8YYMDConverter();
		case "I34":
			return new TelbetixI34Converter();
		default:
			switch (type) {
			case "JL":
				return new TelbetixJLConverter();
			}
		}

		return new DefaultEntityConverter();
	}

}
