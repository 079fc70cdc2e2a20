package com.telbetix.kokos.dto;

/**
 * A module of the module register: its code and description.
 */
public class ModuloDTO {

	/**
	 * Both values are fixed by the constructor; the class has no setters.
	 */
	private String codiceModulo;
	private String descrizioneModulo;

	public ModuloDTO(String codiceModulo, String descrizioneModulo) {
		this.codiceModulo = codiceModulo;
		this.descrizioneModulo = descrizioneModulo;
	}

	public String getCodiceModulo() {
		return codiceModulo;
	}

	public String getDescrizioneModulo() {
		return descrizioneModulo;
	}
}
