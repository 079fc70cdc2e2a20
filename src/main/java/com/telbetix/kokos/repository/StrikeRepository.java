package com.telbetix.kokos.repository;

import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.Field;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.Sorts;
import com.mongodb.client.model.UpdateOneModel;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Variable;
import com.mongodb.client.model.WriteModel;
import com.telbetix.kokos.dto.ChiaveInstallazione;
import com.telbetix.kokos.dto.ChiaveModuloDTO;
import com.telbetix.kokos.dto.DatiInstallazione;
import com.telbetix.kokos.dto.ModuloDTO;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.datasource.DataSource;
import com.telbetix.kokos.sdk.model.datasource.DocumentDatabaseDataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.bson.Document;
import org.bson.codecs.configuration.CodecRegistries;
import org.bson.codecs.configuration.CodecRegistry;
import org.bson.codecs.pojo.PojoCodecProvider;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Repository for installation, key and module data, plus helpers that assemble the encoded licence
 * file. Every database method opens its own MongoClient from the context's datasource and closes
 * it on return, so nothing is shared between calls.
 */
public class StrikeRepository {
	/**
	 * Datasource name, looked up in the app's datasource map. It has the same text as
	 * COLLECTION_ANAGRAFICA_MODULI, but the two are used independently.
	 */
	private static final String DS_CHIAVI = "X1_X54_01";
	private static final String DATABASE_NAME_CHIAVI_ATTIVAZIONE = "TELBETIX";
	private static final String COLLECTION_DATI_INSTALLAZIONE = "X1_X54_03";
	private static final String COLLECTION_DATI_CHIAVE_INSTALLAZIONE = "X1_X54_02";
	private static final String COLLECTION_MODULI_ATTIVI = "X1_X54_04";
	private static final String COLLECTION_ANAGRAFICA_MODULI = "X1_X54_01";
    /**
     * Default codecs first, then automatic POJO support, so plain Document and BSON types keep
     * their standard encoding.
     */
    private final CodecRegistry codec = CodecRegistries.fromRegistries(
            MongoClientSettings.getDefaultCodecRegistry(),
            CodecRegistries.fromProviders(PojoCodecProvider.builder().automatic(true).build())
    );
	private static final Logger LOGGER = LoggerFactory.getLogger(StrikeRepository.class);
	
	private String getMongoUri(ExecutionContext context) {
	    Map<String, DataSource> datasourceMap = context.getApp().getDataSources();
	    // The cast throws ClassCastException if the entry exists but is not a document-database
	    // datasource. A missing entry yields null.
	    DocumentDatabaseDataSource dataSource = (DocumentDatabaseDataSource) datasourceMap.get(DS_CHIAVI);
	    if (dataSource != null) {
	        return dataSource.getUri();
	    }
	    return null;
	}

    /**
     * Fails with a checked exception when no URI is configured, so no client is ever built from a
     * null connection string.
     */
    private MongoClientSettings getSettings(ExecutionContext context) throws Exception {
        String uri = getMongoUri(context);
        if (uri == null) {
            throw new Exception("URI non trovato per il datasource " + DS_CHIAVI);
        }
        return MongoClientSettings.builder()
            .applyConnectionString(new ConnectionString(uri))
            .codecRegistry(codec)
            .build();
    }
    
    /**
     * Inserts a new installation or overwrites the fields of an existing one by _id.
     */
    public void datiInstallazioneSave(ExecutionContext context, DatiInstallazione dto) throws Exception {
	    try (MongoClient client = MongoClients.create(getSettings(context))) {
	        MongoDatabase db = client.getDatabase(DATABASE_NAME_CHIAVI_ATTIVAZIONE).withCodecRegistry(codec);
	        MongoCollection<Document> collection = db.getCollection(COLLECTION_DATI_INSTALLAZIONE);
	        
	        String idDaUtilizzare = dto.getId();
	        // An id that is null, blank or starts with "[" counts as "no id yet", so the record is
	        // inserted.
	        boolean isInserimento = (idDaUtilizzare == null || idDaUtilizzare.isBlank() || idDaUtilizzare.startsWith("["));
	        if (isInserimento) {
	            // Licence numbers are checked for uniqueness only on insert. An update may change
	            // numeroLicenza without this check.
	            Bson filterLicenza = Filters.eq("numeroLicenza", dto.getNumeroLicenza());
	            Document recordEsistente = collection.find(filterLicenza).first();
	            
	            if (recordEsistente != null) {
	                throw new IllegalArgumentException("Errore: Il numero di licenza '" 
	                    + dto.getNumeroLicenza() + "' è già esistente a sistema. Impossibile proseguire.");
	            }
	        }

	        Document payload = new Document()
	            .append("numeroLicenza", dto.getNumeroLicenza())
	            .append("codiceVmop", dto.getCodiceVmop())
	            .append("ragioneSociale", dto.getRagioneSociale())
	            .append("tipoSistema", dto.getTipoSistema())
	            .append("tipoProdotto", dto.getTipoProdotto())
	            .append("runtimeAcu", dto.getRuntimeAcu())
	            .append("cnNom", dto.getCnNom());

	        if (isInserimento) {
	            collection.insertOne(payload);
	            LOGGER.info("Eseguita INSERT per nuova licenza");
	        } else {
	            // new ObjectId throws IllegalArgumentException if the id is not a valid
	            // 24-hex-digit ObjectId. With upsert, an unknown id creates a record with that
	            // _id.
	            Bson filter = Filters.eq("_id", new ObjectId(idDaUtilizzare));
	            collection.updateOne(filter, new Document("$set", payload), new UpdateOptions().upsert(true));
	            LOGGER.info("Eseguita UPDATE sul record con ID: " + idDaUtilizzare);
	        }
	    }
	}
    
    /**
     * Saves an installation key. With an id, its fields are overwritten as given. Without one, the
     * next progressivo for the licence is generated.
     */
    public void chiaveInstallazioneSave(ExecutionContext context, ChiaveInstallazione dto) throws Exception {
        try (MongoClient client = MongoClients.create(getSettings(context))) {
            MongoDatabase db = client.getDatabase(DATABASE_NAME_CHIAVI_ATTIVAZIONE).withCodecRegistry(codec);
            MongoCollection<Document> collection = db.getCollection(COLLECTION_DATI_CHIAVE_INSTALLAZIONE);
            
        	if (dto.getId() != null && !dto.getId().isBlank()) {
                Bson filter = Filters.eq("_id", new ObjectId(dto.getId()));
                
                Document payload = new Document()
                    .append("chiave", dto.getChiave())
                    .append("numeroLicenza", dto.getNumeroLicenza())
                    .append("progressivo", dto.getProgressivo())
                    .append("numeroPostazioni", dto.getNumeroPostazioni())
                    .append("numeroDitte", dto.getNumeroDitte())
                    .append("dataLimite", formattaData(dto.getDataLimite()))
                    .append("dataCreazione", formattaData(dto.getDataCreazione()))
                    .append("note", dto.getNote());
                
                collection.updateOne(filter, new Document("$set", payload), new UpdateOptions().upsert(true));
            } 
        	else {
                // Takes the document with the highest progressivo for this licence. Every
                // progressivo written by this branch is zero-padded to two digits.
                Document lastDoc = collection.find(Filters.eq("numeroLicenza", dto.getNumeroLicenza()))
                        .sort(Sorts.descending("progressivo"))
                        .first();
                int nuovoProgrInt = 1;
                if (lastDoc != null) {
                    // Example: last progressivo "07" gives 8, formatted "08". For licence "123"
                    // the key is "12308". The first key of a licence gets "01".
                    nuovoProgrInt = Integer.parseInt(lastDoc.get("progressivo").toString()) + 1;
                }
                String nuovoProgrStr = String.format("%02d", nuovoProgrInt);
                dto.setProgressivo(nuovoProgrStr);
                // The key is built from licence plus progressivo. cancellaInstallazione relies on
                // this when it deletes modules by key prefix.
                dto.setChiave(dto.getNumeroLicenza() + nuovoProgrStr);
                Document doc = new Document()
                        .append("chiave", dto.getChiave())
                        .append("numeroLicenza", dto.getNumeroLicenza())
                        .append("progressivo", nuovoProgrStr)
                        .append("numeroPostazioni", dto.getNumeroPostazioni())
                        .append("numeroDitte", dto.getNumeroDitte())
                        .append("dataLimite", formattaData(dto.getDataLimite()))
                        .append("dataCreazione", formattaData(dto.getDataCreazione()))
                        .append("note", dto.getNote());
                collection.insertOne(doc);
            }
        }
    }
    
    /**
     * Activates modules for a key. The upsert on the (key, module) pair means a module already
     * active, or listed twice, still leaves one document.
     */
    public void attivaModuli(ExecutionContext context, String chiaveInstallazione, List<String> codiceModuli) throws Exception {
        try (MongoClient client = MongoClients.create(getSettings(context))) {
            MongoDatabase db = client.getDatabase(DATABASE_NAME_CHIAVI_ATTIVAZIONE).withCodecRegistry(codec);
            MongoCollection<Document> collection = db.getCollection(COLLECTION_MODULI_ATTIVI);

            List<WriteModel<Document>> writes = new ArrayList<>();
            for (String codiceModulo : codiceModuli) {
                Bson filter = Filters.and(
                    Filters.eq("chiaveInstallazione", chiaveInstallazione),
                    Filters.eq("codiceModulo", codiceModulo)
                );
                Document payload = new Document()
                    .append("chiaveInstallazione", chiaveInstallazione)
                    .append("codiceModulo", codiceModulo);
                
                writes.add(new UpdateOneModel<>(filter, new Document("$set", payload), new UpdateOptions().upsert(true)));
            }
            // An empty list writes nothing; the driver's bulkWrite rejects an empty request list.
            if (!writes.isEmpty()) {
                collection.bulkWrite(writes);
            }
        }
    }

    public void disattivaModuli(ExecutionContext context, String chiaveInstallazione, List<String> codiceModuli) throws Exception {
        try (MongoClient client = MongoClients.create(getSettings(context))) {
            MongoDatabase db = client.getDatabase(DATABASE_NAME_CHIAVI_ATTIVAZIONE).withCodecRegistry(codec);
            MongoCollection<Document> collection = db.getCollection(COLLECTION_MODULI_ATTIVI);
            // An empty codiceModuli list gives an empty $in, which deletes nothing.
            collection.deleteMany(Filters.and(
                Filters.eq("chiaveInstallazione", chiaveInstallazione),
                Filters.in("codiceModulo", codiceModuli)
            ));
        }
    }
    
    /**
     * Module activations are removed before the key record, so they are never left pointing at a
     * key already removed.
     */
    public void cancellaChiave(ExecutionContext context, String chiaveInstallazione) throws Exception {
        try (MongoClient client = MongoClients.create(getSettings(context))) {
            MongoDatabase db = client.getDatabase(DATABASE_NAME_CHIAVI_ATTIVAZIONE).withCodecRegistry(codec);
            db.getCollection(COLLECTION_MODULI_ATTIVI).deleteMany(Filters.eq("chiaveInstallazione", chiaveInstallazione));
            db.getCollection(COLLECTION_DATI_CHIAVE_INSTALLAZIONE).deleteOne(Filters.eq("chiave", chiaveInstallazione));
        }
    }

    public void cancellaInstallazione(ExecutionContext context, String numeroLicenza) throws Exception {
        try (MongoClient client = MongoClients.create(getSettings(context))) {
            MongoDatabase db = client.getDatabase(DATABASE_NAME_CHIAVI_ATTIVAZIONE).withCodecRegistry(codec);
            // Keys start with the licence number, so a prefix regex finds every module row of the
            // licence. Pattern.quote keeps regex metacharacters in the licence literal. A null
            // licence becomes the text "null".
            db.getCollection(COLLECTION_MODULI_ATTIVI).deleteMany(Filters.regex("chiaveInstallazione", "^" + Pattern.quote(String.valueOf(numeroLicenza))));
            // Deletes dependent data first: modules, then keys, then the installation record
            // itself.
            db.getCollection(COLLECTION_DATI_CHIAVE_INSTALLAZIONE).deleteMany(Filters.eq("numeroLicenza", numeroLicenza));
            db.getCollection(COLLECTION_DATI_INSTALLAZIONE).deleteOne(Filters.eq("numeroLicenza", numeroLicenza));
        }
    }
    
    /**
     * Returns 80 flags, where index i is 1 when module code i+1 is active for the key. Codes
     * outside 1..80 and non-numeric codes are skipped. With no matches, all 80 entries stay 0.
     */
    public int[] getModuliAttivi(ExecutionContext context, String chiaveInstallazione) throws Exception {
        int[] moduli = new int[80];

        try (MongoClient client = MongoClients.create(getSettings(context))) {
            MongoDatabase db = client.getDatabase(DATABASE_NAME_CHIAVI_ATTIVAZIONE).withCodecRegistry(codec);
            MongoCollection<Document> collection = db.getCollection(COLLECTION_MODULI_ATTIVI);
            Bson filter = Filters.eq("chiaveInstallazione", chiaveInstallazione);
            
            LOGGER.info("Recupero moduli attivi (0/1) per: {}", chiaveInstallazione);
            for (Document doc : collection.find(filter)) {
                String codiceStr = doc.getString("codiceModulo");
                if (codiceStr != null && !codiceStr.trim().isEmpty()) {
                    try {
                        int index = Integer.parseInt(codiceStr.trim()) - 1;
                        if (index >= 0 && index < 80) {
                            moduli[index] = 1; 
                        }
                    } catch (NumberFormatException e) {
                        LOGGER.error("Errore formato codice modulo: {}", codiceStr);
                    }
                }
            }
        }
        return moduli;
    }
    
    public List<ModuloDTO> getModuliAttiviChiave(ExecutionContext context, 
            String chiave) throws Exception {
	    try (MongoClient client = MongoClients.create(getSettings(context))) {
	        MongoDatabase database = client.getDatabase(DATABASE_NAME_CHIAVI_ATTIVAZIONE)
	                .withCodecRegistry(codec);
	        MongoCollection<Document> collectionAttivi = database
	                .getCollection(COLLECTION_MODULI_ATTIVI);
	        List<ModuloDTO> risultati = new ArrayList<>();
	        Bson faseMatch = Aggregates.match(Filters.eq("chiaveInstallazione", chiave));
	        // Joins each active module to the registry entry whose _id equals codiceModulo.
	        Bson faseLookup = Aggregates.lookup(COLLECTION_ANAGRAFICA_MODULI, "codiceModulo", "_id", "dettaglioModulo");
	        // Unwind drops active modules with no registry entry, so they do not appear in the
	        // result.
	        Bson faseUnwind = Aggregates.unwind("$dettaglioModulo");
	        Bson faseProject = Aggregates.project(
	                Projections.fields(
	                    Projections.include("codiceModulo"), 
	                    Projections.computed("descrizioneModulo", "$dettaglioModulo.descrizioneModulo"),
	                    Projections.excludeId()
	                )
	            );
	        // Codes are read as strings, so the sort is lexicographic: "10" comes before "2".
	        Bson faseSort = Aggregates.sort(Sorts.ascending("codiceModulo"));
	
	        List<Bson> pipeline = Arrays.asList(faseMatch, faseLookup, faseUnwind, faseProject, faseSort);
	        LOGGER.info("Esecuzione pipeline getModuliAttiviChiave per la chiave: {}", chiave);
	        for (Document doc : collectionAttivi.aggregate(pipeline)) {
	            String codModulo = doc.getString("codiceModulo");
	            String descModulo = doc.getString("descrizioneModulo");
	            ModuloDTO dto = new ModuloDTO(codModulo, descModulo);
	            risultati.add(dto);
	        }
	        
	        LOGGER.info("Trovati {} moduli attivi", risultati.size());
	        return risultati;
	
	    }
	}
    
    public List<ModuloDTO> getModuliNonAttiviChiave(ExecutionContext context, String chiave) throws Exception {
	    try (MongoClient client = MongoClients.create(getSettings(context))) {
	        MongoDatabase database = client.getDatabase(DATABASE_NAME_CHIAVI_ATTIVAZIONE)
	                .withCodecRegistry(codec);
	        
	        MongoCollection<Document> collectionAnagrafica = database.getCollection(COLLECTION_ANAGRAFICA_MODULI);
	        List<ModuloDTO> risultati = new ArrayList<>();
	        // For each registry module, collects this key's activation rows. The key is embedded
	        // as a literal in the $expr match.
	        Bson faseLookup = Aggregates.lookup(
	            COLLECTION_MODULI_ATTIVI,
	            List.of(new Variable<>("codiceAnagrafica", "$_id")),
	            List.of(
	                Aggregates.match(
	                    Filters.expr(
	                        new Document("$and", Arrays.asList(
	                            new Document("$eq", Arrays.asList("$codiceModulo", "$$codiceAnagrafica")),
	                            new Document("$eq", Arrays.asList("$chiaveInstallazione", chiave))
	                        ))
	                    )
	                )
	            ),
	            "moduliAttiviTrovati"
	        );
	
	        // An empty match array means the module is not active for this key.
	        Bson faseFiltroNonAttivi = Aggregates.match(Filters.size("moduliAttiviTrovati", 0));
	        Bson faseProject = Aggregates.project(
	            Projections.fields(
	                Projections.computed("codiceModulo", "$_id"),
	                Projections.include("descrizioneModulo"),
	                Projections.excludeId()
	            )
	        );
	        Bson faseSort = Aggregates.sort(Sorts.ascending("codiceModulo"));
	
	        List<Bson> pipeline = Arrays.asList(faseLookup, faseFiltroNonAttivi, faseProject, faseSort);
	        
	        LOGGER.info("Esecuzione pipeline getModuliNonAttiviChiave per la chiave: {}", chiave);
	        for (Document doc : collectionAnagrafica.aggregate(pipeline)) {
	            String codModulo = doc.getString("codiceModulo");
	            String descModulo = doc.getString("descrizioneModulo");
	            ModuloDTO dto = new ModuloDTO(codModulo, descModulo);
	            risultati.add(dto);
	        }
	        LOGGER.info("Trovati {} moduli NON attivi", risultati.size());
	        return risultati;
	    }
	}

    /**
     * Lists keys that have the module active. A key is "Attivo" when its progressivo equals the
     * highest progressivo of its licence. flag "1" keeps only those, "0" only the others, and any
     * other value keeps both.
     */
    public List<ChiaveModuloDTO> getChiaviDaModulo(ExecutionContext context, 
            String codiceModulo, String flag) throws Exception {
	    try (MongoClient client = MongoClients.create(getSettings(context))) {
	        MongoDatabase database = client.getDatabase(DATABASE_NAME_CHIAVI_ATTIVAZIONE)
	                .withCodecRegistry(codec);
	        MongoCollection<Document> collectionAttivi = database
	                .getCollection(COLLECTION_MODULI_ATTIVI);
	        List<ChiaveModuloDTO> risultati = new ArrayList<>();
	
	        // Match iniziale sul modulo
	        Bson faseMatchIniziale = Aggregates.match(Filters.eq("codiceModulo", codiceModulo));
	
	        // Lookup per ottenere le informazioni sulla chiave
	        Bson faseLookupChiave = Aggregates.lookup(
	            COLLECTION_DATI_CHIAVE_INSTALLAZIONE,
	            "chiaveInstallazione",
	            "chiave",
	            "chiaveInfo"
	        );
	    
	        // Unwind drops activation rows whose key record no longer exists.
	        Bson faseUnwindChiave = Aggregates.unwind("$chiaveInfo");
	        // Sub-pipeline picks the single key with the highest progressivo for the same licence.
	        // That key always exists, because the current key belongs to the licence.
	        Bson faseLookupMaxProgressivo = Aggregates.lookup(
	            COLLECTION_DATI_CHIAVE_INSTALLAZIONE,
	            Arrays.asList(new Variable<>("licenza", "$chiaveInfo.numeroLicenza")),
	            Arrays.asList(
	                Aggregates.match(
	                    Filters.expr(
	                        new Document("$eq", Arrays.asList("$numeroLicenza", "$$licenza"))
	                    )
	                ),
	                Aggregates.sort(Sorts.descending("progressivo")),
	                Aggregates.limit(1)
	            ),
	            "maxChiaveInfo"
	        );
	
	        Bson faseUnwindMaxProgressivo = Aggregates.unwind("$maxChiaveInfo");
	        Document condDoc = new Document("$cond", Arrays.asList(
	            new Document("$eq", Arrays.asList("$chiaveInfo.progressivo", "$maxChiaveInfo.progressivo")),
	            "Attivo",
	            "Non attivo"
	        ));
	        Bson faseAddFields = Aggregates.addFields(new Field<>("statoAttivazione", condDoc));
	        // The flag filter is added before the installation lookup, so the lookup runs only on
	        // rows that are kept.
	        Bson faseMatchFlag = null;
	        if ("1".equals(flag)) {
	            faseMatchFlag = Aggregates.match(Filters.eq("statoAttivazione", "Attivo"));
	        } else if ("0".equals(flag)) {
	        	faseMatchFlag = Aggregates.match(Filters.eq("statoAttivazione", "Non attivo"));
	        }

	        Bson faseLookupInstallazione = Aggregates.lookup(
	            COLLECTION_DATI_INSTALLAZIONE,
	            "chiaveInfo.numeroLicenza",
	            "numeroLicenza",
	            "installazioneInfo"
	        );
	        // Keys whose licence has no installation record are dropped here.
	        Bson faseUnwindInstallazione = Aggregates.unwind("$installazioneInfo");
	
	        Bson faseProject = Aggregates.project(
	            Projections.fields(
	                Projections.computed("chiave", "$chiaveInstallazione"),
	                Projections.computed("codiceVmop", "$installazioneInfo.codiceVmop"),
	                Projections.computed("numeroLicenza", "$installazioneInfo.numeroLicenza"),
	                Projections.computed("ragioneSociale", "$installazioneInfo.ragioneSociale"),
	                Projections.computed("note", "$chiaveInfo.note"),
	                Projections.include("statoAttivazione")
	            )
	        );
	
	        Bson faseSort = Aggregates.sort(
	            Sorts.ascending("numeroLicenza", "chiave")
	        );
	
	        List<Bson> pipeline = new ArrayList<>(Arrays.asList(
	        		faseMatchIniziale, 
	        		faseLookupChiave, 
		            faseUnwindChiave, 
		            faseLookupMaxProgressivo, 
		            faseUnwindMaxProgressivo, 
		            faseAddFields));
	        
	        if (faseMatchFlag != null) {
	            pipeline.add(faseMatchFlag);
	        }
	        
	        pipeline.addAll(Arrays.asList(
				faseLookupInstallazione,
				faseUnwindInstallazione,
				faseProject,
				faseSort
		));
	    
	        LOGGER.info("Esecuzione pipeline getChiaviPerModulo per modulo [{}] con flag [{}]", codiceModulo, flag);
	        
	        for (Document doc : collectionAttivi.aggregate(pipeline)) {
	            ChiaveModuloDTO dto = new ChiaveModuloDTO(
	                doc.getString("chiave"),
	                doc.getString("codiceVmop"),
	                doc.getString("numeroLicenza"),
	                doc.getString("ragioneSociale"),
	                doc.getString("note"),
	                doc.getString("statoAttivazione")
	            );
	            risultati.add(dto);
	        }
	        LOGGER.info("Trovate {} chiavi corrispondenti ai criteri", risultati.size());
	        return risultati;
	    }
	}

    /**
     * Packs 80 flags into 20 characters, four flags per character. The first flag of each group is
     * the most significant bit. Example: 1,0,1,1 gives 11, which is used as the index into
     * tabellaConv. Requires at least 80 entries, each 0 or 1. Any other value can produce an index
     * above 15 and throw.
     */
    public String compressioneModuli(int[] moduli) {
    	 String[] tabellaConv = {"P", "L", "H", "B", "I", "C", "G", "Q", "M", "F", "D", "N", "R", "O", "A", "E"};
         StringBuilder sb = new StringBuilder(20);
         for (int i = 0; i < 80; i += 4) {
             int valoreDecimale = (moduli[i] << 3) | (moduli[i + 1] << 2) | (moduli[i + 2] << 1) | moduli[i + 3];
             sb.append(tabellaConv[valoreDecimale]);
         }
         
         return sb.toString();
    }

    /**
     * Reduces the byte sum of the text to at most two digits.
     */
    public Integer calcolaCIN2(String input) {
        Integer somma = 0;

     // 1. Somma tutti i byte (ASCII 1-255) usando ISO-8859-1
        for (byte b : input.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1)) {
            somma += (b & 0xFF); // & 0xFF evita che i byte > 127 diventino negativi
        }

        // 2. Se la somma eccede 9999, somma a gruppi di 4 cifre (da destra)
        while (somma > 9999) {
            int parteAlta = somma / 10000;
            int parteBassa = somma % 10000;
            somma = parteAlta + parteBassa;
        }

        // 3. Se la somma eccede 99, somma le ultime due cifre alle cifre restanti
        while (somma > 99) {
            String s = String.valueOf(somma);
            int nuovaSomma = 0;
            
            if (s.length() >= 3) {
                int fine = s.length();
                int startCoppia = Math.max(0, fine - 2);
                
                int ultimaCoppia = Integer.parseInt(s.substring(startCoppia, fine));
                int restoTesta = Integer.parseInt(s.substring(0, startCoppia));
                
                nuovaSomma = restoTesta + ultimaCoppia;
            }
            somma = nuovaSomma;
        }

        return somma;
    }
    
    /**
     * Adds cin to each of the first six digit pairs, modulo 100. Example: pair "95" with cin 10
     * gives 105 % 100 = "05". Requires at least 12 characters, all digits, else it throws.
     */
    public String rimescolaConCin(String dati12, Integer cin) {
        StringBuilder sb = new StringBuilder();
        Integer valoreCoppia;
        
        for (Integer i = 0; i < 12; i += 2) {
            // Estraiamo la coppia di cifre
            String coppiaStr = dati12.substring(i, i + 2);
            valoreCoppia = Integer.parseInt(coppiaStr);
            
            // Applichiamo l'operazione: (CoppiaAttuale + CIN) % 100
            Integer risultato = (valoreCoppia + cin) % 100;
            
            // Aggiungiamo il risultato formattato a 2 cifre
            sb.append(String.format("%02d", risultato));
        }
        
        return sb.toString();
    }
    
    /**
     * Substitutes each digit or uppercase letter with the character at the same BASE index in
     * alphabet i % 7. Example: 'A' is at index 10, so position 8 takes character 10 of
     * ALFABETI[1]. Every other character, lowercase included, is copied unchanged.
     */
    public String applica7Alfabeti(String input34) {
        final String BASE = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        
        final String[] ALFABETI = {
        	    "Z6CImU17DJPV28EKQW39FLRX4AGMSY5BHNTa",
        	    "U9uCrIV8PD1JW7QE2KX6RF3LYBSG4MZATH5N",
        	    "M9I4NAD5iBE6PVF7QWG8zXHR1YJS2ZKT3CLU",
        	    "6EioVY7FP1WZ8GQ2X9HR3AIS4BJT5NCKUMDL",
        	    "BTMGZ29RKEX5b7PICV3UNHASLFY618QJDW4u",
        	    "MGW8SNHX9TtIYAUPJ4QCiK5RD1L62E73FZBV",
        	    "7FNVw6EMUY5DLTX4CKSWZBJR2AIQ19HPg8G3"
        	};
    	
    	StringBuilder risultato = new StringBuilder();

        for (int i = 0; i < input34.length(); i++) {
            char c = input34.charAt(i);
            int pos = BASE.indexOf(c);
           
            if (pos == -1) {
                risultato.append(c);
                continue;
            }
           
            String alf = ALFABETI[i % 7];
           
            risultato.append(alf.charAt(pos));
        }
       
        return risultato.toString();
    }
    
    /**
     * Builds a fixed 66-byte record: each field is space-padded or truncated to its width.
     * ISO-8859-1 keeps one byte per character.
     */
    public byte[] componiBufferAnagrafica(String numLicenza, String ragSoc, String prodotto, String sistema, String runtime) {
        StringBuilder sb = new StringBuilder();
        
        // 1. N° Licenza (1-12)
        sb.append(padRight(numLicenza, 12));
        
        // 2. Ragione Sociale (13-52)
        sb.append(padRight(ragSoc, 40));
        
        // 3. Prodotto (53)
        sb.append(padRight(prodotto, 1));
        
        // 4. Sistema (54)
        sb.append(padRight(sistema, 1));
        
        // 5. Runtime (55-66)
        sb.append(padRight(runtime, 12));
        
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
    
    /**
     * Same reduction as calcolaCIN2 but stops at four digits. Example: 12345 gives "2346", and a
     * sum of 87 gives "0087".
     */
    public String calcolaCIN4(byte[] buffer) {
        int somma = 0;
        
        // 1. Somma tutti i byte (ASCII 1-255) usando ISO-8859-1
        for (byte b : buffer) {
            somma += (b & 0xFF); // & 0xFF evita che i byte > 127 diventino negativi
        }

        // 2. Se la somma eccede 9999, somma a gruppi di 4 cifre (da destra)
        while (somma > 9999) {
            int parteAlta = somma / 10000;
            int parteBassa = somma % 10000;
            somma = parteAlta + parteBassa;
        }

        // 3. Riattaccamento: ritorna stringa di 4 cifre (aggiunge 0 se serve)
        return String.format("%04d", somma);
    }
    
    public byte[] applicaXorRotante(byte[] input) {
        // The key bytes run from 0xA1 at index 0 to 0xB3 at index 18 and repeat every 19 bytes.
        int lunghezza = 19;
     
        byte[] chiaveXor = new byte[lunghezza];
        for (int i = 0; i < lunghezza; i++) {
        	chiaveXor[i] = (byte) ((i + 1) + 0xA0);
        }
        byte[] output = new byte[input.length];

        // Applica XOR ai primi n-1 caratteri
        for (int i = 0; i < input.length - 1; i++) {
            // Il carattere 'i' usa la chiave all'indice (i % lunghezza)
            int indiceChiave = i % lunghezza;
            output[i] = (byte) (input[i] ^ chiaveXor[indiceChiave]);
        }

        // L'ultimo carattere (alla posizione n) rimane "così com'è"
        if (input.length > 0) {
            // The last byte is copied unchanged. Empty input gives an empty array.
            output[input.length - 1] = input[input.length - 1];
        }

        return output;
    }
 
    public void scriviFileLicenza(byte[] datiCifrati) throws Exception {
        // Writes under the user's home Desktop folder. That folder must exist, otherwise
        // FileOutputStream throws. An existing file with the same name is overwritten.
        String desktopPath = System.getProperty("user.home") + File.separator + "Desktop" + File.separator;
        String fileName = "LICENZA"; 

        try (FileOutputStream fos = new FileOutputStream(desktopPath + fileName)) {
            fos.write(datiCifrati);
            LOGGER.info("File salvato con successo in: " + desktopPath + fileName);
        }
    }
   
    /**
     * Null counts as empty. Example: ("AB", 4) gives "AB  ", and ("ABCDE", 4) gives "ABCD".
     */
    private String padRight(String input, int len) {
        if (input == null) input = "";
        StringBuilder sb = new StringBuilder(input);
        while (sb.length() < len) {
            sb.append(" ");
        }
        return sb.substring(0, len);
    }
    
    /**
     * An 8-character value is split 4-2-2 with dashes, so "12345678" becomes "1234-56-78". Null or
     * any other length is returned unchanged.
     */
    private String formattaData(String dataIso) {
        if (dataIso == null || dataIso.length() != 8) {
            return dataIso; 
        }
        return dataIso.substring(0, 4) + "-" + dataIso.substring(4, 6) + "-" + dataIso.substring(6, 8);
    }

}
