/*
 * Maps an object to its client DTO and back, copying all six properties each way.
 */
package com.telbetix.service.dto.converter;

import com.telbetix.service.dto.TelbetixObjectDTO;

import it.zenviro.transformer.smeupobj.TelbetixObject;

/**
 * Copies an object field by field to and from its DTO.
 */
public class TelbetixObject2DTOConverter {

	/**
	 * There is no null check, so a null object throws NullPointerException on its first getter.
	 */
	public TelbetixObjectDTO convert(TelbetixObject object) {
		TelbetixObjectDTO dto = new TelbetixObjectDTO();
		dto.setTipo(object.getTipo());
		dto.setParametro(object.getParametro());
		dto.setCodice(object.getCodice());
		dto.setTesto(object.getTesto());
		dto.setExec(object.getExec());
		dto.setGrp(object.getGrp());
		return dto;
	}

	/**
	 * Type, parameter and code go through the constructor and the other three are set afterwards,
	 * so the rebuilt object holds the same six values.
	 */
	public TelbetixObject convertBack(TelbetixObjectDTO dto) {
		TelbetixObject object = new TelbetixObject(dto.getTipo(), dto.getParametro(), dto.getCodice());
		object.setTesto(dto.getTesto());
		object.setExec(dto.getExec());
		object.setGrp(dto.getGrp());
		return object;
	}
}
