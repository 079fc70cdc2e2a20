package com.telbetix.kokos.utils;

/**
 * A menu entry of MU_247_01: its category (the folder it is listed under), description and FUN;
 * an entry read from menu.yaml may name the authorisation groups (separated by |) that may see it.
 */
public class VoceMenu {

	private String categoria;

	private String descrizione;

	private String fun;

	/**
	 * Stays null unless set through its setter; the three-argument constructor leaves it unset.
	 */
	private String gruppoAutorizzazione;

	/**
	 * Leaves every field null.
	 */
	public VoceMenu() {
	}

	public VoceMenu(String categoria, String descrizione, String fun) {
		this.categoria = categoria;
		this.descrizione = descrizione;
		this.fun = fun;
	}

	public String getCategoria() {
		return categoria;
	}

	public void setCategoria(String categoria) {
		this.categoria = categoria;
	}

	public String getDescrizione() {
		return descrizione;
	}

	public void setDescrizione(String descrizione) {
		this.descrizione = descrizione;
	}

	public String getFun() {
		return fun;
	}

	public void setFun(String fun) {
		this.fun = fun;
	}

	public String getGruppoAutorizzazione() {
		return gruppoAutorizzazione;
	}

	public void setGruppoAutorizzazione(String gruppoAutorizzazione) {
		this.gruppoAutorizzazione = gruppoAutorizzazione;
	}
}
