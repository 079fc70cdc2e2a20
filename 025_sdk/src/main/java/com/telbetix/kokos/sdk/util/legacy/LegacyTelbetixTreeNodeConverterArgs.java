package com.telbetix.kokos.sdk.util.legacy;

/**
 * The attributes of a legacy tree node (Oggetto) that the node converter reads besides the cell's.
 */
public class LegacyTelbetixTreeNodeConverterArgs {
	private String tipo;
	private String parametro;
	private String nome;
	private String fld;
	private String stato;
	private String grp;
	private String mode;
	private String btnSet;
	private String showIcon;
	private String showText;
	private String exec;
	private String icon;
	private String state;
	private String leaf;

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

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getFld() {
		return fld;
	}

	public void setFld(String fld) {
		this.fld = fld;
	}

	public void setStato(String stato) {
		this.stato = stato;
	}

	public void setGrp(String grp) {
		this.grp = grp;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getBtnSet() {
		return btnSet;
	}

	public void setBtnSet(String btnSet) {
		this.btnSet = btnSet;
	}

	public String getShowIcon() {
		return showIcon;
	}

	public void setShowIcon(String showIcon) {
		this.showIcon = showIcon;
	}

	public void setShowText(String showText) {
		this.showText = showText;
	}

	public String getExec() {
		return exec;
	}

	public void setExec(String exec) {
		this.exec = exec;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getLeaf() {
		return leaf;
	}

	public void setLeaf(String leaf) {
		this.leaf = leaf;
	}
}
