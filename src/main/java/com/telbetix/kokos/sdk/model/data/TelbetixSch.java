package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

/**
 * Null properties are omitted from the JSON, but the three lists start empty, so they are written
 * as empty arrays rather than left out. loaded is a primitive and is always written.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixSch extends TelbetixDataStructure {

	// Schema JSON properties

//  		Symbol 	 Default value 	 Description 	 Type
//      type 		  	Type of data def 	  	EXD
//      id 		  	Form ID 	  	String
//      info 		  	Description 	  	String
//      loaded 		  	Is loaded 	  	Boolean
//      title 		  	Title 	  	String
//      sections 	 N.A. 	 List of sections 	 List<Section>
//      vars 	 N.A. 	 List of variables 	 List<Variable>
//      styles 	 N.A. 	 List of styles 	 List<Style>
//      buttons 	 N.A. 	 List of buttons displayed at bottom of form 	 List<TelbetixDataNode> (in TelbetixDataStructure)
	
	private String id;
	private String info;
	private boolean loaded;
	private String title;
	
	/**
	 * Layout has no entry in the property table above. Being a String, it stays null and is left
	 * out of the JSON until it is set.
	 */
	private String layout;

	private List<SchSection> sections		= new ArrayList<SchSection>();
	private List<SchVariable> vars			= new ArrayList<SchVariable>();
	private List<SchStyle> styles			= new ArrayList<SchStyle>();
	/**
	 * Layout setup, dynamisms and decimal separator of the page, written as they were read.
	 */
	private Object laySetup;
	private List<Object> dynamisms;
	private String dSep;
	
	/**
	 * The type is fixed to "EXD" for every instance. No field backs it, so it cannot be changed
	 * per object.
	 */
	@Override
	public String getType() {
		return "EXD";
	}

	
	public TelbetixSch() {
		
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<SchSection> getSections() {
		return sections;
	}

	public void setSections(List<SchSection> sections) {
		this.sections = sections;
	}

	public List<SchVariable> getVars() {
		return vars;
	}

	public void setVars(List<SchVariable> vars) {
		this.vars = vars;
	}

	public List<SchStyle> getStyles() {
		return styles;
	}

	public void setStyles(List<SchStyle> styles) {
		this.styles = styles;
	}


	public String getLayout() {
		return layout;
	}

	public void setLayout(String layout) {
		this.layout = layout;
	}
	

	public Object getLaySetup() {
		return laySetup;
	}

	public void setLaySetup(Object laySetup) {
		this.laySetup = laySetup;
	}

	public List<Object> getDynamisms() {
		return dynamisms;
	}

	public void setDynamisms(List<Object> dynamisms) {
		this.dynamisms = dynamisms;
	}

	public String getdSep() {
		return dSep;
	}

	public void setdSep(String dSep) {
		this.dSep = dSep;
	}
}
