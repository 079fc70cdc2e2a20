/*
 * Maps one document-database document, and its JSON form, to and from nine plain string fields.
 * The public constants name the stored keys, so code that queries the collection can reuse the
 * same strings the BsonProperty annotations use. Values are kept exactly as given, with no parsing
 * or checks. Jackson skips unknown JSON properties instead of failing.
 */
package com.telbetix.kokos.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.bson.BsonType;
import org.bson.codecs.pojo.annotations.BsonId;
import org.bson.codecs.pojo.annotations.BsonProperty;
import org.bson.codecs.pojo.annotations.BsonRepresentation;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ChiaveInstallazione {
	/**
	 * BsonId maps the id field to this key even though that field carries no BsonProperty.
	 */
	public static final String ID_MONGO		= "_id";
	public static final String CHIAVE		= "chiave";
	public static final String NUM_LIC		= "numeroLicenza";
	public static final String PROGR		= "progressivo";
	public static final String NUM_POST		= "numeroPostazioni";
	public static final String NUM_DITTE	= "numeroDitte";
	public static final String DT_LIMITE	= "dataLimite";
	public static final String DT_CREAZ		= "dataCreazione";
	public static final String NOTE			= "note";
	
	/**
	 * Stored in the document as an ObjectId and read back as its hex string, so a string that is
	 * not a valid ObjectId cannot be encoded.
	 */
	@BsonId
	@BsonRepresentation(BsonType.OBJECT_ID)
	private String id;

	@BsonProperty(value = CHIAVE)
	private String chiave;

	@BsonProperty(value = NUM_LIC)
	private String numeroLicenza;

	@BsonProperty(value = PROGR)
	private String progressivo;

	@BsonProperty(value = NUM_POST)
	private String numeroPostazioni;

	@BsonProperty(value = NUM_DITTE)
	private String numeroDitte;

	@BsonProperty(value = DT_LIMITE)
	private String dataLimite;

	@BsonProperty(value = DT_CREAZ)
	private String dataCreazione;

	@BsonProperty(value = NOTE)
	private String note;

	/**
	 * The no-argument constructor lets the BSON POJO codec and Jackson create an empty instance
	 * and fill it through the setters.
	 */
	public ChiaveInstallazione() {}
	
	/**
	 * Takes every field, the ID included, in declaration order; null arguments are stored as null.
	 */
	public ChiaveInstallazione(String id, String chiave, String numeroLicenza, String progressivo,
			String numeroPostazioni, String numeroDitte, String dataLimite, String dataCreazione, String note) {
		super();
		this.id = id;
		this.chiave = chiave;
		this.numeroLicenza = numeroLicenza;
		this.progressivo = progressivo;
		this.numeroPostazioni = numeroPostazioni;
		this.numeroDitte = numeroDitte;
		this.dataLimite = dataLimite;
		this.dataCreazione = dataCreazione;
		this.note = note;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getChiave() {
		return chiave;
	}

	public void setChiave(String chiave) {
		this.chiave = chiave;
	}

	public String getNumeroLicenza() {
		return numeroLicenza;
	}

	public void setNumeroLicenza(String numeroLicenza) {
		this.numeroLicenza = numeroLicenza;
	}

	public String getProgressivo() {
		return progressivo;
	}

	public void setProgressivo(String progressivo) {
		this.progressivo = progressivo;
	}

	public String getNumeroPostazioni() {
		return numeroPostazioni;
	}

	public void setNumeroPostazioni(String numeroPostazioni) {
		this.numeroPostazioni = numeroPostazioni;
	}

	public String getNumeroDitte() {
		return numeroDitte;
	}

	public void setNumeroDitte(String numeroDitte) {
		this.numeroDitte = numeroDitte;
	}

	public String getDataLimite() {
		return dataLimite;
	}

	public void setDataLimite(String dataLimite) {
		this.dataLimite = dataLimite;
	}

	public String getDataCreazione() {
		return dataCreazione;
	}

	public void setDataCreazione(String dataCreazione) {
		this.dataCreazione = dataCreazione;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}
}
