package com.telbetix.service.dto.raw;

import com.telbetix.service.dto.TelbetixDataStructureDTO;

/**
 * Raw data, as sent to the client: the text as it is.
 */
public class RawDataDTO extends TelbetixDataStructureDTO {

	private static final long serialVersionUID = 1L;
	private String data;

	/**
	 * "RAW" is the type tag for this DTO. The data text passes through unchanged.
	 */
	@Override
	public String getType() {
		return "RAW";
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
