package it.zenviro.transformer.smeupobj;

import java.io.Serializable;

/**
 * An object of the legacy model: type, parameter and code, with the text shown for it, the FUN it
 * runs and the group it belongs to.
 */
public class TelbetixObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private String tipo = "";
	private String parametro = "";
	private String codice = "";
	private String testo;
	private String exec;
	private String grp;

	public TelbetixObject() {
	}

	public TelbetixObject(String tipo, String parametro, String codice) {
		this.tipo = tipo;
		this.parametro = parametro;
		this.codice = codice;
	}

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public String getParametro() {
		return parametro;
	}

	public void setParametro(String parametro) {
		this.parametro = parametro;
	}

	public String getCodice() {
		return codice;
	}

	public void setCodice(String codice) {
		this.codice = codice;
	}

	public String getTesto() {
		return testo;
	}

	public void setTesto(String testo) {
		this.testo = testo;
	}

	public String getExec() {
		return exec;
	}

	public void setExec(String exec) {
		this.exec = exec;
	}

	public String getGrp() {
		return grp;
	}

	public void setGrp(String grp) {
		this.grp = grp;
	}
}
