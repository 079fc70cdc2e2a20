/*
 * Converts between RawData and RawDataDTO by copying the single data value in each direction;
 * neither method checks its argument, so a null input throws NullPointerException.
 */
package com.telbetix.service.dto.converter;

import com.telbetix.service.dto.raw.RawDataDTO;

import it.zenviro.transformer.RawData;

public class RawData2DTOConverter extends Telbetix2DTODataStructureConverter<RawData,RawDataDTO>{

	@Override
	public RawDataDTO convert(RawData data) {
		RawDataDTO dto = new RawDataDTO();
		dto.setData(data.getData());
		return dto;
	}

	@Override
	public it.zenviro.transformer.RawData convertBack(RawDataDTO dto) {
		RawData data = new RawData();
		data.setData(dto.getData());
		return data;
	}

}
