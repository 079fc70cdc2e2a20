/*
 * Carries six string values that are set once in the constructor and read through getters. With no
 * setters, an instance does not change after it is built, and null arguments stay null.
 */
package com.telbetix.kokos.dto;

public class ChiaveModuloDTO {
	
	private String chiave;
	private String codiceVmop;  
	private String numeroLicenza;  
	private String ragioneSociale;
	private String note;      
	private String statoAttivazione;   
	
	/**
	 * Argument order matches field order; nothing is checked or trimmed.
	 */
	public ChiaveModuloDTO(String chiave, String codiceVmop, String numeroLicenza, String ragioneSociale, String note,
			String statoAttivazione) {
		super();
		this.chiave = chiave;
		this.codiceVmop = codiceVmop;
		this.numeroLicenza = numeroLicenza;
		this.ragioneSociale = ragioneSociale;
		this.note = note;
		this.statoAttivazione = statoAttivazione;
	}

	
	
	public String getChiave() {
		return chiave;
	}

	public String getCodiceVmop() {
		return codiceVmop;
	}

	public String getNumeroLicenza() {
		return numeroLicenza;
	}

	public String getRagioneSociale() {
		return ragioneSociale;
	}

	public String getNote() {
		return note;
	}

	public String getStatoAttivazione() {
		return statoAttivazione;
	}


	
	
}
