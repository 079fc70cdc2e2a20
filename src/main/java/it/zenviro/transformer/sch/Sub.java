/*
 * Holds one component of a page section as XMLToSch builds it: type, id, title, data, setup and
 * dynamisms. The data holder and the dynamism list are created with the object and only changed in
 * place, while type, id, title and setup are each set once by the reader.
 */
package it.zenviro.transformer.sch;

import com.telbetix.kokos.utils.xml.setup.Setup;

import it.zenviro.transformer.dyn.Dyn;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A component of a section: its type, id and title, its data, its setup and its dynamisms.
 */
public class Sub implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Null when the Tip attribute matches no SubType, since SubType.of returns null in that case.
	 */
	private SubType subType;
	private String oId;
	private String oTitle;
	/**
	 * Always present, so a Sub with no Dati element still has data, with a null fun and an empty
	 * object tree.
	 */
	private final Dati dati = new Dati();
	private Setup setup;
	private final List<Dyn> dyns = new ArrayList<>();

	public SubType getSubType() {
		return subType;
	}

	public void setSubType(SubType subType) {
		this.subType = subType;
	}

	public String getOId() {
		return oId;
	}

	public void setOId(String oId) {
		this.oId = oId;
	}

	public String getOTitle() {
		return oTitle;
	}

	public void setOTitle(String oTitle) {
		this.oTitle = oTitle;
	}

	public Dati getDati() {
		return dati;
	}

	public Setup getSetup() {
		return setup;
	}

	public void setSetup(Setup setup) {
		this.setup = setup;
	}

	public List<Dyn> getDyns() {
		return dyns;
	}
}
