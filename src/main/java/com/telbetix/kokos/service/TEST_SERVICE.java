package com.telbetix.kokos.service;

import com.telbetix.kokos.dto.ChiaveInstallazione;
import com.telbetix.kokos.dto.DatiInstallazione;
import com.telbetix.kokos.entities.EntityManager;
import com.telbetix.kokos.entities.model.definition.EntityDefinition;
import com.telbetix.kokos.entities.model.definition.OavDefinition;
import com.telbetix.kokos.repository.StrikeRepository;
import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixActionType;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixActionBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;
import com.telbetix.kokos.utils.StrikeUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TEST_SERVICE extends KokosService {

	private static final Logger LOGGER = LoggerFactory.getLogger(TEST_SERVICE.class);

	@ServiceMethod("CA.INP")
	public void costruisciInputPanel(Fun fun, ExecutionContext context) throws Exception {
		LOGGER.info("costruisciInputPanel");
		// Parametri provenienti dall'oggetto
		RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());
		// Id della entity
		String k = fun.getObj1().getK();

		writeDataColumn(
                TelbetixDataColumnBuilder.builder()
						.name("OBJ")
						.fill(null)
						.title("ID")
						.obj(k)
						.visible(true)
						.build());

		writeDataColumn(
                TelbetixDataColumnBuilder.builder()
						.name("id")
						.title("ID")
						.obj(k)
						.fill("id")
						.build());

		writeDataColumn(
                TelbetixDataColumnBuilder.builder()
						.name("codiceCliente")
						.title("Codice cliente")
						.fill("fill_1")
						.build());

		writeDataColumn(
                TelbetixDataColumnBuilder.builder()
						.name("ragioneSociale")
						.title("Ragione sociale")
						.fill("fill_2")
						.build());

		TelbetixDataRowBuilder rowBuilder = TelbetixDataRowBuilder.builder();

		rowBuilder.cell("OBJ",
				TelbetixDataCellBuilder.builder()
						.obj("CH", "HIAVI_ATTIVAZIONE", "")
						.tooltip(true)
						.editable(false)
						.build());

		rowBuilder.cell("id",
				TelbetixDataCellBuilder.builder()
						.obj("CH", "HIAVI_ATTIVAZIONE", "")
						.tooltip(true)
						.editable(false)
						.build());

		rowBuilder.cell("codiceCliente",
				TelbetixDataCellBuilder.builder()
						.obj("CH", "HIAVI_ATTIVAZIONE", "")
						.tooltip(false)
						.editable(true)
						.build());

		rowBuilder.cell("ragioneSociale",
				TelbetixDataCellBuilder.builder()
						.obj("CH", "HIAVI_ATTIVAZIONE", "")
						.tooltip(false)
						.editable(true)
						.build());

		writeDataRow(rowBuilder.build());
	}

	@ServiceMethod("CA.INP2")
	public void costruisciInputPanel2(Fun fun, ExecutionContext context) throws Exception {
		LOGGER.info("costruisciInputPanel");

		// Id della entity
		final String entityClass = fun.getObj1().getK();

		// Type della entity
		String entityType = entityClass.length() > 1 ? entityClass.substring(0, 2) : entityClass;

		// Parameter della entity
		String entityParameter = entityClass.length() > 2 ? entityClass.substring(2) : "";

		// Parametri provenienti dall'oggetto
		final Map<String, String> rawInputList = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());

		// Parametri provenienti dall'oggetto con key case insensitive
		final Map<String, String> inputList = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

		if (rawInputList != null) {
			inputList.putAll(rawInputList);
		}

		try (EntityManager em = new EntityManager(context, entityType, entityParameter)) {
			EntityDefinition def = em.getEntityDefinition();
			TelbetixDataRowBuilder rowBuilder = TelbetixDataRowBuilder.builder();

			for (String oavName : def.getOavs().keySet()) {
				OavDefinition oavDef = (OavDefinition) def.getOavs().get(oavName);

				// Le proprietà che sono id vengono scritte nella colonna "OBJ"
				if (oavName.equalsIgnoreCase("id") || oavName.equalsIgnoreCase("idMongo")) {

					writeDataColumn(
                            TelbetixDataColumnBuilder.builder()
									.name("OBJ")
									.title("ID")
									.obj(entityType + entityParameter)
									.fill(null)
									.visible(false)
									.build());

					writeDataColumn(
                            TelbetixDataColumnBuilder.builder()
									.name(oavName)
									.title(oavDef.getDescription())
									.obj(entityType + entityParameter)
									.fill(oavName)
									.visible(false)
									.build());

					rowBuilder.cell("OBJ",
							TelbetixDataCellBuilder.builder()
									.obj(def.getType(), def.getParameter(), "")
									.tooltip(true)
									.editable(false)
									.build());

					rowBuilder.cell(oavName, TelbetixDataCellBuilder.builder()
							.obj(def.getType(), def.getParameter(), "")
							.tooltip(true)
							.editable(false)
							.build());

				} else {
					writeDataColumn(
                            TelbetixDataColumnBuilder.builder()
									.name(oavName)
									.title(oavDef.getDescription())
									.obj(oavDef.getEntityType() + oavDef.getEntityParameter())
									.fill(oavName)
									.visible(true)
									.build());

					String value = inputList.get(oavName);
					if (value == null) {
						value = "";
					}

					// Se la proprietà è una data converti il valore in input nel formato ISO
					if (oavDef.getEntityParameter() != null && oavDef.getEntityParameter().equals("*YYMD")) {
						value = StrikeUtils.convertiFormatoISO(value);
					}

					rowBuilder.cell(
							oavName,
							TelbetixDataCellBuilder.builder()
									.obj(oavDef.getEntityType(), oavDef.getEntityParameter(), value)
									.tooltip(false)
									.editable(true)
									.build());

				}
			}
			writeDataRow(rowBuilder.build());

		}
	}


	@ServiceMethod("CA.IW")
	public void datoInstallazioneWrite(Fun fun, ExecutionContext context) throws Exception {
		LOGGER.info("chiaveWrite");

		Map<String, String> rawInputList = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());
		Map<String, String> inputList = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		
		if (rawInputList != null) {
			inputList.putAll(rawInputList);
		}

		String id = inputList.get("id");
		if (id == null || id.trim().isEmpty() || id.startsWith("[")) {
			id = fun.getObj1().getK();
		}
		if (id == null || id.trim().isEmpty() || id.length() != 24) {
			id = null;
		}

		String ragioneSociale = inputList.get("ragioneSociale") != null ? inputList.get("ragioneSociale").trim() : "";
		String numeroLicenza = inputList.get("numeroLicenza") != null ? inputList.get("numeroLicenza").trim() : "";
		String codiceVmop = inputList.get("codiceVmop") != null ? inputList.get("codiceVmop").trim() : "";
		String tipoSistema = inputList.get("tipoSistema") != null ? inputList.get("tipoSistema").trim() : "";
		String tipoProdotto = inputList.get("tipoProdotto") != null ? inputList.get("tipoProdotto").trim() : "";
		String runtimeAcu = inputList.get("runtimeAcu") != null ? inputList.get("runtimeAcu").trim() : "";
		String cnNom = inputList.get("cnNom") != null ? inputList.get("cnNom").trim() : "";
		
		DatiInstallazione entity = new DatiInstallazione(id, ragioneSociale, numeroLicenza, codiceVmop, 
														tipoSistema, tipoProdotto, runtimeAcu, cnNom);
		
		// Salva su MongoDB
		new StrikeRepository().datiInstallazioneSave(context, entity);
	}

	@ServiceMethod("CA.CW")
	public void chiaveWrite(Fun fun, ExecutionContext context) throws Exception {
		LOGGER.info("chiaveWrite");
		
		Map<String, String> inputList = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());
		
		ChiaveInstallazione entity = new ChiaveInstallazione(
			inputList.get("id"),
			inputList.get("chiave"),
			inputList.get("numeroLicenza"),
			inputList.get("progressivo"),
			inputList.get("numeroPostazioni"),
			inputList.get("numeroDitte"),
			inputList.get("dataLimite"),
			inputList.get("dataCreazione"),
			inputList.get("note")
		);
		
		new StrikeRepository().chiaveInstallazioneSave(context, entity);
	}

		@ServiceMethod("CA.MW")
		public void chiaveModuloWrite(Fun fun, ExecutionContext context) throws Exception {
			LOGGER.info("chiaveModuloWrite");
			
			Map<String, String> inputList = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());
			
			String codici = inputList.get("codiceModulo"); 
			if (codici == null || codici.trim().isEmpty()) return;

			// Trasforma "00;01" in lista ["00", "01"]
			List<String> list = Arrays.stream(codici.split(";"))
									.map(String::trim)
									.filter(c -> !c.isEmpty())
									.collect(Collectors.toList());

			LOGGER.info("Attivazione moduli in blocco: {} per installazione: {}", list, inputList.get("chiaveInstallazione"));

			new StrikeRepository().attivaModuli(context, inputList.get("chiaveInstallazione"), list);
			
			// Segnaliamo al frontend di aggiornare la vista
			writeAction(TelbetixActionBuilder.builder()
					.type(TelbetixActionType.REFRESH)
					.build());
		}
		@ServiceMethod("CA.MD")
		public void chiaveModuloDelete(Fun fun, ExecutionContext context) throws Exception {
			LOGGER.info("chiaveModuloDelete");
			
			Map<String, String> inputList = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());
			
			String codici = inputList.get("codiceModulo"); 
			if (codici == null || codici.trim().isEmpty()) return;

			// Trasforma "00;RM" in lista ["00", "RM"]
			List<String> list = Arrays.stream(codici.split(";"))
									.filter(c -> !c.isEmpty())
									.collect(Collectors.toList());

			LOGGER.info("Disattivazione moduli: {} per installazione: {}", list, inputList.get("chiaveInstallazione"));

			new StrikeRepository().disattivaModuli(context, inputList.get("chiaveInstallazione"), list);
			
			writeAction(TelbetixActionBuilder.builder()
					.type(TelbetixActionType.REFRESH)
					.build());
		}

	@ServiceMethod("CA.CD")
	public void chiaveDelete(Fun fun, ExecutionContext context) throws Exception {
		LOGGER.info("chiaveDelete");

		// Parametri inviati dal frontend
		Map<String, String> inputList = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());
		new StrikeRepository().cancellaChiave(context, inputList.get("chiaveInstallazione"));
	}

	@ServiceMethod("CA.ID")
	public void installazioneDelete(Fun fun, ExecutionContext context) throws Exception {
		LOGGER.info("installazioneDelete");

		// Parametri inviati dal frontend
		Map<String, String> inputList = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());
		new StrikeRepository().cancellaInstallazione(context, inputList.get("numeroLicenza"));
	}


	/**
	 * ROUTINE: CA.GCA
	 * Genera la chiave di attivazione basandosi sui parametri dell'installazione
	 * e sui moduli attivi.
	 */
	@ServiceMethod("CA.GCA")
	public void generaChiaveAttivazione(Fun fun, ExecutionContext context) throws Exception {
		LOGGER.info("Inizio generaChiaveAttivazione");

		// 1. Recupero dei parametri di input (Formato: [chiave=valore])
		Map<String, String> inputList = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());

		String chiaveInstallazione = inputList.get("chiaveInstallazione");
		String numLicenza = inputList.get("numeroLicenza");
		String postazioni = padLeft(inputList.get("numeroPostazioni"),4);         // es. "0002"
		String ditte = padLeft(inputList.get("numeroDitte"),2);                   // es. "02"
		String dataInput = inputList.get("dataLimite");                   // Formato AAAAMMGG
		
		//Converto la data
		String dataGGMMAA = "";
		
		if (dataInput != null && dataInput.length() == 8) {
		    // Estraiamo i pezzi: indice 0-3 (anno), 4-5 (mese), 6-7 (giorno)
		    String giorno = dataInput.substring(6, 8);
		    String mese   = dataInput.substring(4, 6);
		    String anno2  = dataInput.substring(2, 4);
		    
		    // Componiamo nel formato GGMMAA
		    dataGGMMAA = giorno + mese + anno2;
		    
		}

		StrikeRepository mongoService = new StrikeRepository();
		
		//Recupero i moduli 
		int[] moduli = mongoService.getModuliAttivi(context, chiaveInstallazione);

		//Compressione Moduli
		String moduliCompressi = mongoService.compressioneModuli(moduli);
		// Assembla i dati per il calcolo del checksum
		String stringaPerCin = numLicenza + postazioni + ditte + dataGGMMAA + "  " + moduliCompressi;
		// Calcola il checksum
		Integer cin2 = mongoService.calcolaCIN2(stringaPerCin);
		// Formatta il checksum a 2 cifre (es. 04)
		String cin2Str = String.format("%02d", cin2);
		
		// Crea la stringa da rimescolare (Postazioni + Ditte + Data)
		String datiDaRimescolare = postazioni + ditte + dataGGMMAA;
		// Rimescola con il checksum
		String datiRimescolati =  mongoService.rimescolaConCin(datiDaRimescolare, cin2);
		// Costruisci la stringa finale da cifrare (Es: "ABCD04XXXX")
		String stringaDaCifrare = datiRimescolati + cin2Str + moduliCompressi;
		// Applica i 7 alfabeti (Chiave finale)
		String chiaveFinale = mongoService.applica7Alfabeti(stringaDaCifrare);
		
		LOGGER.info("Chiave finale generata: " + chiaveFinale); 

		writeAction(TelbetixActionBuilder.builder()
				.type(TelbetixActionType.REFRESH)
				.build());
	}
	
	
	
	/**
	 * ROUTINE: CA.GCM
	 * Genera la Chiave di Attivazione e la restituisce in una matrice 
	 * per la visualizzazione su ERM.	 
	 */
	@ServiceMethod("CA.GCM")
	public void generaChiaveAttivazioneMatrice(Fun fun, ExecutionContext context) throws Exception {
	    LOGGER.info("Inizio generaChiaveAttivazione");

	    // 1. Recupero dei parametri di input
	    Map<String, String> inputList = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());

	    String chiaveInstallazione = inputList.get("chiaveInstallazione");
	    String numLicenza = inputList.get("numeroLicenza");
	    String postazioni = padLeft(inputList.get("numeroPostazioni"), 4);
	    String ditte = padLeft(inputList.get("numeroDitte"), 2);
	    String dataInput = inputList.get("dataLimite");

	    // 2. Conversione Data (GGMMAA)
	    String dataGGMMAA = "";
	    if (dataInput != null && dataInput.length() == 8) {
	        String giorno = dataInput.substring(6, 8);
	        String mese   = dataInput.substring(4, 6);
	        String anno2  = dataInput.substring(2, 4);
	        dataGGMMAA = giorno + mese + anno2;
	    }

	    StrikeRepository mongoService = new StrikeRepository();
	    
	    // 3. Recupero Moduli e Compressione
	    int[] moduli = mongoService.getModuliAttivi(context, chiaveInstallazione);
	    String moduliCompressi = mongoService.compressioneModuli(moduli);

	    // 4. Calcolo CIN2 (Checksum)
	    String stringaPerCin = numLicenza + postazioni + ditte + dataGGMMAA + "  " + moduliCompressi;
	    Integer cin2 = mongoService.calcolaCIN2(stringaPerCin);
	    String cin2Str = String.format("%02d", cin2);

	    // 5. Rimescolamento
	    String datiDaRimescolare = postazioni + ditte + dataGGMMAA;
	    String datiRimescolati = mongoService.rimescolaConCin(datiDaRimescolare, cin2);

	    // 6. Costruzione Stringa Finale e Cifrazione
	    String stringaDaCifrare = datiRimescolati + cin2Str + moduliCompressi;
	    String chiaveFinale = mongoService.applica7Alfabeti(stringaDaCifrare);

	    LOGGER.info("Chiave finale generata: " + chiaveFinale); 

	    // 7. RESTITUZIONE DATI (Fondamentale per vedere il risultato sulla matrice)
	    TelbetixDataCellBuilder cell = TelbetixDataCellBuilder.builder()
	    						.obj(new TelbetixDataObj("", "", chiaveFinale))
	    						.editable(true);
								
		
		writeDataColumn(
            TelbetixDataColumnBuilder.builder()
					.name("CHIAVE")
					.build());
				
	    
		writeDataRow(
                TelbetixDataRowBuilder.builder()
						.cell("CHIAVE",cell.build())
						.build());

	    LOGGER.info("Fine generaChiaveAttivazione - Matrice inviata");
	}

	
	/**
	 * ROUTINE: CA.GFL
	 * Genera il file di licenza FCAT.DAT.
	 */
	@ServiceMethod("CA.GFL")
	public void generaFileLicenza(Fun fun, ExecutionContext context) throws Exception {
	    LOGGER.info("Inizio generaFileLicenza");

	    // 1. Recupero parametri dall'input dell'oggetto ERM
	    Map<String, String> inputList = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());
	    
	    String numLicenza = inputList.get("numeroLicenza");
	    String ragSoc = inputList.get("ragioneSociale");
	    String prodotto = inputList.get("prodotto");
	    String sistema = inputList.get("sistema");
	    String runtime = inputList.get("runtime");
	    String chiaveAttivazione = inputList.get("chiaveAttivazione");

	    StrikeRepository mongoService = new StrikeRepository();

	    //Preparo il buffer sulla base dei dati richiesti
	    byte[] bufferAnagrafica = mongoService.componiBufferAnagrafica(
	        numLicenza, ragSoc, prodotto, sistema, runtime
	    );
	    
	    //Calcolo CIN4
	    String cin4 = mongoService.calcolaCIN4(bufferAnagrafica);
	
	    //Applico XOR rotante
	    byte[] bufferCifrato = mongoService.applicaXorRotante(bufferAnagrafica);

	    //Scrivo il buffer cifrato nel file di licenza
	    mongoService.scriviFileLicenza(bufferCifrato);

	    LOGGER.info("CIN: " + cin4); 
	    LOGGER.info("File FCAT.DAT generato con successo");

	    writeAction(TelbetixActionBuilder.builder()
				.type(TelbetixActionType.REFRESH)
				.build());
	}
	

	
	/**
	 * ROUTINE: CA.GC
	 * Genera il CIN4 e lo restituisce in una colonna della matrice (Esposto da service).
	 */
	@ServiceMethod("CA.GC")
	public void generaCin(Fun fun, ExecutionContext context) throws Exception {
	    LOGGER.info("Inizio calcolo CIN per Licenza");

	    // 1. Recupero parametri dall'input dell'oggetto
	    Map<String, String> inputList = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());
	    
	    String numLicenza = inputList.getOrDefault("numeroLicenza","");
	    String ragSoc = inputList.getOrDefault("ragioneSociale","");
	    String prodotto = inputList.getOrDefault("prodotto","");
	    String sistema = inputList.getOrDefault("sistema","");
	    String runtime = inputList.getOrDefault("runtime","");

	    StrikeRepository mongoService = new StrikeRepository();
	    
	    // 2. Preparazione Buffer Anagrafica
	    // Usiamo lo stesso metodo della fase di generazione per garantire coerenza
	    byte[] bufferAnagrafica = mongoService.componiBufferAnagrafica(
	        numLicenza, ragSoc, prodotto, sistema, runtime
	    );
	    
	    // 3. Calcolo del CIN4 (Checksum)
	    String cin4 = mongoService.calcolaCIN4(bufferAnagrafica);
	    LOGGER.info("CIN calcolato: " + cin4);

	    // 4. Costruzione della matrice per la UI
	    // Definiamo la colonna
	    writeDataColumn(TelbetixDataColumnBuilder.builder()
	        .name("CIN4")
	        .build());
				
	    // Scriviamo la riga con il valore calcolato
	    writeDataRow(TelbetixDataRowBuilder.builder()
	        .cell("CIN4", TelbetixDataCellBuilder.builder()
	        		.obj(new TelbetixDataObj("","",cin4)) // Mostriamo il valore nella colonna CIN4
	            .editable(true)
	            .build())
	        .build());

	    LOGGER.info("Fine calcolo CIN - Matrice inviata");
	}
	
	
	
	//******************    Helpers
	
	// Riempie a sinistra con zeri fino alla lunghezza richiesta
	private String padLeft(String input, Integer len) {
		if(input == null) input = "";
		StringBuilder sb = new StringBuilder(input);
		while (sb.length() < len) {
			sb.insert(0, "0");
		}
		return sb.toString();
	}
}
