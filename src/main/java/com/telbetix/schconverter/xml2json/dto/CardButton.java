package com.telbetix.schconverter.xml2json.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * A popup button of a card: the object it stands for, its group, text and dynamisms.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CardButton {

	/**
	 * Built from the object's type, parameter and code only; its value stays unset until setValue
	 * is called.
	 */
	private CardObj obj;
	private String grp;
	private String text;
	private List<CardDynamism> dynamisms;

	public CardObj getObj() {
		return obj;
	}

	public void setObj(CardObj obj) {
		this.obj = obj;
	}

	public String getGrp() {
		return grp;
	}

	public void setGrp(String grp) {
		this.grp = grp;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public List<CardDynamism> getDynamisms() {
		return dynamisms;
	}

	public void setDynamisms(List<CardDynamism> dynamisms) {
		this.dynamisms = dynamisms;
	}
}
