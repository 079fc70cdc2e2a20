/*
 * Maps one document-database document, and its JSON form, to eight string fields. The public
 * constants name the stored keys, so code that queries the collection can reuse the same strings
 * the BsonProperty annotations use. Values are kept exactly as given, with no parsing or checks.
 * Jackson ignores unknown JSON properties instead of failing on them.
 */
package com.telbetix.kokos.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.bson.BsonType;
import org.bson.codecs.pojo.annotations.BsonId;
import org.bson.codecs.pojo.annotations.BsonProperty;
import org.bson.codecs.pojo.annotations.BsonRepresentation;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DatiInstallazione {

	public static final String ID_MONGO     = "_id";
	public static final String RAG_SOC 		= "ragioneSociale";
	public static final String NUM_LIC 		= "numeroLicenza";
	public static final String COD_VMOP 	= "codiceVmop";
	public static final String TIPO_SIST 	= "tipoSistema";
	public static final String TIPO_PROD 	= "tipoProdotto"; 
	public static final String RUNTIME_ACU 	= "runtimeAcu";
	public static final String CN_NOM 		= "cnNom";

	/**
	 * BsonId already maps this field to _id, and the BsonProperty naming ID_MONGO points at the
	 * same key. The value is stored as an ObjectId and read back as its hex string, so a string
	 * that is not a valid ObjectId cannot be encoded.
	 */
	@BsonId
	@BsonRepresentation(BsonType.OBJECT_ID)
	@BsonProperty(value = ID_MONGO)
	private String id;

	@BsonProperty(value = RAG_SOC)
	private String ragioneSociale;

	@BsonProperty(value = NUM_LIC)
	private String numeroLicenza;

	@BsonProperty(value = COD_VMOP)
	private String codiceVmop;

	@BsonProperty(value = TIPO_SIST)
	private String tipoSistema;

	@BsonProperty(value = TIPO_PROD)
	private String tipoProdotto;

	@BsonProperty(value = RUNTIME_ACU)
	private String runtimeAcu;

	@BsonProperty(value = CN_NOM)
	private String cnNom;


	/**
	 * Needed so the BSON POJO codec and Jackson can build an empty instance and then fill it
	 * through the setters.
	 */
	public DatiInstallazione() {}

	/**
	 * Sets every field in declaration order, ID first; null arguments stay null.
	 */
	public DatiInstallazione(String id, String ragioneSociale, String numeroLicenza, String codiceVmop,
			String tipoSistema, String tipoProdotto, String runtimeAcu, String cnNom) {
		this.id = id;
		this.ragioneSociale = ragioneSociale;
		this.numeroLicenza = numeroLicenza;
		this.codiceVmop = codiceVmop;
		this.tipoSistema = tipoSistema;
		this.tipoProdotto = tipoProdotto;
		this.runtimeAcu = runtimeAcu;
		this.cnNom = cnNom;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getRagioneSociale() {
		return ragioneSociale;
	}

	public void setRagioneSociale(String ragioneSociale) {
		this.ragioneSociale = ragioneSociale;
	}

	public String getNumeroLicenza() {
		return numeroLicenza;
	}

	public void setNumeroLicenza(String numeroLicenza) {
		this.numeroLicenza = numeroLicenza;
	}

	public String getCodiceVmop() {
		return codiceVmop;
	}

	public void setCodiceVmop(String codiceVmop) {
		this.codiceVmop = codiceVmop;
	}

	public String getTipoSistema() {
		return tipoSistema;
	}

	public void setTipoSistema(String tipoSistema) {
		this.tipoSistema = tipoSistema;
	}

	public String getTipoProdotto() {
		return tipoProdotto;
	}

	public void setTipoProdotto(String tipoProdotto) {
		this.tipoProdotto = tipoProdotto;
	}

	public String getRuntimeAcu() {
		return runtimeAcu;
	}

	public void setRuntimeAcu(String runtimeAcu) {
		this.runtimeAcu = runtimeAcu;
	}

	public String getCnNom() {
		return cnNom;
	}

	public void setCnNom(String cnNom) {
		this.cnNom = cnNom;
	}
	





}
