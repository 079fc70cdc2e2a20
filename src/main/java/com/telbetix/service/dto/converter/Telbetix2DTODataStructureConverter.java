/*
 * Generic base pairing a domain structure S with its DTO D; subclasses implement convert for S to
 * D and convertBack for D to S.
 */
package com.telbetix.service.dto.converter;

import com.telbetix.service.dto.TelbetixDataStructureDTO;

import it.zenviro.transformer.TelbetixDataStructure;

public abstract class Telbetix2DTODataStructureConverter<S extends TelbetixDataStructure, D extends TelbetixDataStructureDTO> extends Telbetix2DTOConverter {

	public abstract D convert(S data);

	public abstract S convertBack(D dto);

}
