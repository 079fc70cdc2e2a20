/*
 * JSON form of a Fun call, holding component, service and function names, six object slots, and
 * the P, INPUT, SG, SS, G and NOTIFY strings. Every field defaults to an empty value, so none
 * starts null. A Fun can be copied in through the constructor. toString renders the call as one
 * line of text, F(component;service;function), followed by the non-empty objects, P and INPUT.
 */
package com.telbetix.kokos.sdk.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telbetix.kokos.sdk.fun.Fun;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FunDTO {

	/**
	 * Because the empty constructor keeps these empty-string defaults, toString can format and
	 * test the fields without null checks.
	 */
	@JsonProperty("component")
	private String component = "";
	
	@JsonProperty("service")
	private String service = "";
	
	@JsonProperty("function")
	private String function = "";
	
	@JsonProperty("obj1")
	private FunObjectDTO obj1 = new FunObjectDTO();

	@JsonProperty("obj2")
	private FunObjectDTO obj2 = new FunObjectDTO();

	@JsonProperty("obj3")
	private FunObjectDTO obj3 = new FunObjectDTO();

	@JsonProperty("obj4")
	private FunObjectDTO obj4 = new FunObjectDTO();

	@JsonProperty("obj5")
	private FunObjectDTO obj5 = new FunObjectDTO();

	@JsonProperty("obj6")
	private FunObjectDTO obj6 = new FunObjectDTO();

	@JsonProperty("P")
	private String P = "";

	@JsonProperty("INPUT")
	private String INPUT = "";

	@JsonProperty("SG")
	private String SG = "";
	
	@JsonProperty("SS")
	private String SS = "";
	
	@JsonProperty("G")
	private String G = "";
	
	@JsonProperty("NOTIFY")
	private String NOTIFY = "";
	

	public FunDTO() {
		
	}

	/**
	 * Each object slot gets a new FunObjectDTO built from the matching Fun object, and the strings
	 * are taken straight from the Fun's getters.
	 */
	public FunDTO(Fun fun) {
		this.component = fun.getComponent();
		this.service = fun.getService();
		this.function = fun.getFunction();
		this.obj1 = new FunObjectDTO(fun.getObj1());
		this.obj2 = new FunObjectDTO(fun.getObj2());
		this.obj3 = new FunObjectDTO(fun.getObj3());
		this.obj4 = new FunObjectDTO(fun.getObj4());
		this.obj5 = new FunObjectDTO(fun.getObj5());
		this.obj6 = new FunObjectDTO(fun.getObj6());
		this.P = fun.getP();
		this.INPUT = fun.getINPUT();
		this.SG = fun.getSG();
		this.G = fun.getG();
		this.NOTIFY = fun.getNOTIFY();

	}
	
	public String getComponent() {
		return component;
	}

	public void setComponent(String component) {
		this.component = component;
	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public String getFunction() {
		return function;
	}

	public void setFunction(String function) {
		this.function = function;
	}
	
	public FunObjectDTO getObj1() {
		return obj1;
	}

	public void setObj1(FunObjectDTO obj1) {
		this.obj1 = obj1;
	}

	public FunObjectDTO getObj2() {
		return obj2;
	}

	public void setObj2(FunObjectDTO obj2) {
		this.obj2 = obj2;
	}

	public FunObjectDTO getObj3() {
		return obj3;
	}

	public void setObj3(FunObjectDTO obj3) {
		this.obj3 = obj3;
	}

	public FunObjectDTO getObj4() {
		return obj4;
	}

	public void setObj4(FunObjectDTO obj4) {
		this.obj4 = obj4;
	}

	public FunObjectDTO getObj5() {
		return obj5;
	}

	public void setObj5(FunObjectDTO obj5) {
		this.obj5 = obj5;
	}

	public FunObjectDTO getObj6() {
		return obj6;
	}

	public void setObj6(FunObjectDTO obj6) {
		this.obj6 = obj6;
	}

	public String getP() {
		return P;
	}

	public void setP(String p) {
		P = p;
	}

	public String getINPUT() {
		return INPUT;
	}

	public void setINPUT(String iNPUT) {
		INPUT = iNPUT;
	}

	public String getSG() {
		return SG;
	}

	public void setSG(String sG) {
		SG = sG;
	}

	public String getSS() {
		return SS;
	}

	public void setSS(String sS) {
		SS = sS;
	}

	public String getG() {
		return G;
	}

	public void setG(String g) {
		G = g;
	}

	public String getNOTIFY() {
		return NOTIFY;
	}

	public void setNOTIFY(String nOTIFY) {
		NOTIFY = nOTIFY;
	}

	@Override
	public String toString() {
		// The base part always comes first, with the three names separated by semicolons.
		String baseFormat = "F(%s;%s;%s)";
		// The first %s is the slot number, followed by the object's T, P and K. For example, slot
		// 1 with T "A", P "B" and K "C" gives 1(A;B;C).
		String objectsFormat = "%s(%s;%s;%s)";
		String pFormat = "P(%s)";
		String inputFormat = "INPUT(%s)";

		StringBuilder sb = new StringBuilder();
	//	F(EVCFAC;SALEDOC;GET; P(YEAR:2020))
		
		sb.append(String.format(baseFormat, this.component, this.service, this.function));

		// Slots are appended in order from 1 to 6, each preceded by a space. A slot is skipped
		// when isEmpty reports true, so an empty slot leaves no gap.
		if (!this.obj1.isEmpty())
			sb.append(" ").append(String.format(objectsFormat, "1",  this.obj1.getT(), this.obj1.getP(), this.obj1.getK()));
		if (!this.obj2.isEmpty())
			sb.append(" ").append(String.format(objectsFormat, "2",  this.obj2.getT(), this.obj2.getP(), this.obj2.getK()));
		if (!this.obj3.isEmpty())
			sb.append(" ").append(String.format(objectsFormat, "3",  this.obj3.getT(), this.obj3.getP(), this.obj3.getK()));
		if (!this.obj4.isEmpty())
			sb.append(" ").append(String.format(objectsFormat, "4",  this.obj4.getT(), this.obj4.getP(), this.obj4.getK()));
		if (!this.obj5.isEmpty())
			sb.append(" ").append(String.format(objectsFormat, "5",  this.obj5.getT(), this.obj5.getP(), this.obj5.getK()));
		if (!this.obj6.isEmpty())
			sb.append(" ").append(String.format(objectsFormat, "6",  this.obj6.getT(), this.obj6.getP(), this.obj6.getK()));

		// P and INPUT are skipped when blank, so whitespace-only values are left out too. SG, SS,
		// G and NOTIFY never appear in this text.
		if (!this.P.isBlank())
			sb.append(" ").append(String.format(pFormat, this.P));

		if (!this.INPUT.isBlank())
			sb.append(" ").append(String.format(inputFormat, this.INPUT));
		
		// For component EVCFAC, service SALEDOC, function GET, P "YEAR:2020" and all objects
		// empty, the result is F(EVCFAC;SALEDOC;GET) P(YEAR:2020).
		return sb.toString();
		
	}
}
