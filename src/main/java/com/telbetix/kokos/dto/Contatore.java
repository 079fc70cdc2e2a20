package com.telbetix.kokos.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.bson.codecs.pojo.annotations.BsonProperty;

/**
 * Unknown JSON fields are skipped; the BSON field names come from the constants below.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Contatore {
	
	/**
	 * Constants double as document field names, so renaming one changes the stored field it maps
	 * to.
	 */
	public static final String CODICE_CONTATORE = "codiceContatore";
	public static final String CONTATORE = "contatore";

	@BsonProperty(value = CODICE_CONTATORE)
	private String codiceContatore;
	
	@BsonProperty(value = CONTATORE)
	private String contatore;

	public String getCodiceContatore() {
		return codiceContatore;
	}

	public void setCodiceContatore(String codiceContatore) {
		this.codiceContatore = codiceContatore;
	}

	public String getContatore() {
		return contatore;
	}

	public void setContatore(String contatore) {
		this.contatore = contatore;
	}


}
