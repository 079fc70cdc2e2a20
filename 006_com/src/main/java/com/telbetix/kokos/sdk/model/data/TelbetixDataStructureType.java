package com.telbetix.kokos.sdk.model.data;

public enum TelbetixDataStructureType {
	//tabella
	EXB("TelbetixDataTable", TelbetixDataTable.class),

	//albero
	TRE("TelbetixDataTree", TelbetixDataTree.class),

	/**
	 * getFromCode never returns FBK. It is reachable only through getFromDescription.
	 */
	FBK("TelbetixFeedback", TelbetixFeedback.class),

	//materia grezza in formato javascript
	EXD("TelbetixSch", TelbetixRawData.class),

	//dati liberi, senza classe di gestione
	FRE("FreeData", null),

	//materia grezza
	RAW("RawData", TelbetixRawData.class);

	/**
	 * Restituisce il tipo di struttura dati associato al codice; i codici non riconosciuti sono dati raw.
	 * @param code
	 * @return
	 */
	public static TelbetixDataStructureType getFromCode(String code) {
		// A null code throws NullPointerException here. "*" is tested before the switch because it
		// is the only code mapped to FRE.
		if(code.equals(FREE_DATASTRUCTURE_CODE)) {
			return FRE;
		}
		// Cases fall through in groups, and each group ends at its return. Any code not listed,
		// including FBK, falls to RAW.
		switch (code) {
			//classi rice
			case "MAT":
				//matrice
			case "DSH":
				//iDash?
			case "CAL":
				//calendario
			case "EXA":
				//personalizzata
			case "BOX":
				//cella?
			case "EXU":
				//lista
			case "INP":
				//input
			case "FOR":
			case "EXB":
				//table
			case "ATM":
				return EXB;
			//classi rua
			case "BTN":
				//bottoncino
			case "IMG":
				//attenzione, in rica non esiste l'immagine
			case "IFL":
				//immagine embedded
			case "IML":
				//attenzione, in rica non esiste l'immagine
			case "TXT":
				//testo
			case "HTM":
				//html
			case "ACC":
				//accodionio
			case "SPL":
				//spliter
			case "FLD":
				//campo
			case "PDF":
				//pdf
			case "LAB":
				//lab
			case "TED":
				//html
			case "JSO":
				return TRE;
			//materia grezza in formato javascript
			case "LAY":
			case "EXD":
			case "SCH":
				return EXD;
			default:
				return RAW;
		}
	}
	public static final String FREE_DATASTRUCTURE_CODE = "*";

	/**
	 * Matching is exact and case-sensitive. A null or unknown description gives RAW, never null.
	 */
	public static TelbetixDataStructureType getFromDescription(String description) {
		for(TelbetixDataStructureType telbetixDataStructureType : values()) {
			if(telbetixDataStructureType.description.equals(description)) {
				return telbetixDataStructureType;
			}
		}
		return RAW;
	}

	private final String description;
	private final Class<? extends TelbetixDataStructure> managementClass;
	
	private TelbetixDataStructureType(String description, Class<? extends TelbetixDataStructure> managementClass) {
		this.description = description;
		this.managementClass = managementClass;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * This is null for FRE, so callers must check it before instantiating.
	 */
	public Class<? extends TelbetixDataStructure> getManagementClass() {
		return managementClass;
	}

}
