package com.telbetix.kokos.utils;

import com.telbetix.kokos.entities.model.definition.EntitySliceDefinition;
import com.telbetix.kokos.entities.model.definition.MappingDefinition;
import com.telbetix.kokos.entities.model.definition.OavDefinition;
import com.telbetix.kokos.sdk.entity.EntityOav;
import com.telbetix.kokos.sdk.entity.EntitySlice;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.datasource.DataSource;
import com.telbetix.kokos.sdk.model.datasource.RelationalDatabaseDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * SQL text builders for the tables known to getIdColumns; values are inlined as literals, not
 * bound as parameters.
 */
public class DBUtils {
	
	private static final String JDBC_PROTOCOL = "jdbc:";
	private static final Object DATASOURCE_STRIKE_DB2_WEB = "strike_db2_web";
	
	/**
	 * Only DATA_CHIAVE_MULTIPLA gets the "XVM." prefix; any other name, known or not, is returned
	 * unchanged.
	 */
	public static String aggiungiSchemaTabella(String tabella) {
		String ret = tabella;
		boolean schemaXVM = false;
		switch (tabella) {
	
			case "DATA_TEST_SAMPLE": {
				schemaXVM = false;
				break;
			}
			case "DATA_CHIAVE_MULTIPLA": {
				schemaXVM = true;
				break;
			}
			
		}
		if (schemaXVM) {
			ret = "XVM." + tabella;
		}		
		return ret;
	}

	
    /**
     * Each row becomes a map keyed by column label in column order; a later column with the same
     * label overwrites an earlier one, and SQL NULL is stored as null.
     */
    public static List<Map<String, String>> resultSetToList(ResultSet rs) throws SQLException {

    	List<Map<String, String>> results = new ArrayList<>();
        ResultSetMetaData rsmd = rs.getMetaData();
        int columnCount = rsmd.getColumnCount();

        // Itera su tutte le righe del ResultSet
        while (rs.next()) {
            // Crea una mappa per tenere i dati per la riga corrente
            Map<String, String> row = new LinkedHashMap<>(columnCount);

            // Itera per recuperare i dati per ogni colonna
            // Le colonne di JDBC si indicizzano da 1
            for (int i = 1; i <= columnCount; i++) {
                // Ottieni il nome della colonna
            	String columnName = rsmd.getColumnLabel(i);
                // Ottieni il valore della colonna come String, gestendo un valore nullo
                String columnValue = rs.getString(i);
                // Metti il dato nella mappa della riga
                row.put(columnName, columnValue);
            }
            // Aggiungi la mappa della riga alla lista dei risultati
            results.add(row);
        }

        return results;
    }

    public static String prepareInsertColumnClause(EntitySliceDefinition sliceDef, EntitySlice slice, String tabella) {

    	// A null or empty slice yields an empty string, so the caller must not build a statement
    	// from it.
    	if (slice == null || slice.getOavs() == null || slice.getOavs().isEmpty()) {
    		return "";
    	}

    	// preparo le columns
    	List<String> columns = new ArrayList<>();

    	// loop in tutte le colonne
    	for(String oavName : slice.getOavs().keySet()) {
    		// reperire il nome della colonna
    	    String colName = sliceDef.getOavs().get(oavName).getMappings().get(0).asColumnField().getColumnName();
    		// Column order follows the slice's OAV key order, which must match the order used by
    		// prepareInsertValueClause.
    		columns.add(colName);
    	}

    	// l'indice della tabella determina se utilizzare la chiave del record
    	Map<String, Integer> idColumns = DBUtils.getIdColumns(tabella);
    	// stabilisco se la tabella ha una chiave complessa composta da più campi
    	// oppure un solo campo chiave (in quel caso è il campo che determina lo slice)
    	if (idColumns.keySet().size() > 1) {
    		// trovo la definition del campo slice
    		String colNameOfKeyOav = sliceDef.getOavs().get(sliceDef.getKeyOav()).getMappings().get(0).asColumnField().getColumnName();
    		// rimuovo la sua colonna dall'elenco corrente
    		columns.remove(colNameOfKeyOav);
    	}

    	// With a composite key (more than one ID column) the key OAV's column is dropped,
    	// mirroring the value skipped in prepareInsertValueClause so both lists keep the same
    	// length.
    	return String.join(", ", columns);
	}
	

	/**
	 * Must iterate in the same order and skip the same key OAV as prepareInsertColumnClause,
	 * otherwise values land in the wrong columns.
	 */
	public static String prepareInsertValueClause(EntitySliceDefinition sliceDef, EntitySlice slice, String tabella) {

    	if (slice == null || slice.getOavs() == null || slice.getOavs().isEmpty()) {
    		return "";
    	}

    	// preparo il set
		List<String> values = new ArrayList<>();

    	// l'indice della tabella determina se utilizzare la chiave del record
    	Map<String, Integer> idColumns = DBUtils.getIdColumns(tabella);
    	// stabilisco se la tabella ha una chiave complessa composta da più campi
    	// oppure un solo campo chiave (in quel caso è il campo che determina lo slice)
    	String nomeIdComposto = null;
    	// getIdColumns expects the schema-qualified name, e.g. "XVM.DATA_CHIAVE_MULTIPLA"; an
    	// unqualified name returns an empty map and no key is skipped.
    	if (idColumns.keySet().size() > 1) {
    		// eseguo l'operazione solo se c'è una chiave mista
    		nomeIdComposto = sliceDef.getKeyOav();
    	}

    	// loop in tutte le colonne
    	for(String oavName : slice.getOavs().keySet()) {
    		if (nomeIdComposto != null && oavName.equals(nomeIdComposto)) {
    			// skippo la colonna perchè non voglio aggiornare la chiave
    			// ma solo i dati "non chiave"
				continue;
    		}
    		// recupero il valore
    		Object columnValue = slice.getOavs().get(oavName).getValue();
    		// prepara il valore formattandolo per l'uso in una query SQL
    		String formattedValue = formatValueForSql(columnValue);
    		values.add(formattedValue);
	    }

		return String.join(", ", values);
	}


	/**
	 * Builds "COL = value" pairs, excluding the key OAV both for composite and single keys so the
	 * update never rewrites the field used to find the record.
	 */
	public static String prepareUpdateSetClause(EntitySliceDefinition sliceDef, EntitySlice slice, String tabella) {

    	if (slice == null || slice.getOavs() == null || slice.getOavs().isEmpty()) {
    		return "";
    	}

    	// preparo il set
		List<String> colVal = new ArrayList<>();

    	// l'indice della tabella determina se utilizzare la chiave del record
    	Map<String, Integer> idColumns = DBUtils.getIdColumns(tabella);
    	// stabilisco se la tabella ha una chiave complessa composta da più campi
    	// oppure un solo campo chiave (in quel caso è il campo che determina lo slice)
    	String nomeIdComposto = null;
    	if (idColumns.keySet().size() > 1) {
    		// eseguo l'operazione solo se c'è una chiave mista
    		nomeIdComposto = sliceDef.getKeyOav();
    	}

    	// loop in tutte le colonne
    	for(String oavName : slice.getOavs().keySet()) {
    		// recupero il valore
    		Object value = slice.getOavs().get(oavName).getValue();
    		// prepara il valore formattandolo per l'uso in una query SQL
    		String formattedValue = formatValueForSql(value);


			boolean isKeyOav = false;

			if (nomeIdComposto != null && nomeIdComposto.equals(oavName)) {
				// in caso di slice completo escludo il campo relativo alla chiave
				// altrimenti rischi di aggiornare il record proprio con il campo che andresti a leggere
				// per effettuare la ricerca del record
				isKeyOav = true;
			}
			else if (nomeIdComposto == null && sliceDef.getKeyOav().equals(oavName)) {
				// in caso di campo chiave semplice NON faccio l'update della chiave
				isKeyOav = true;
			}

    		if (!isKeyOav) {
				// recupero il nome della colonna
				String colName = sliceDef.getOavs().get(oavName).getMappings().get(0).asColumnField().getColumnName();
				// creo clausola
				String condition = colName + " = " + formattedValue;
				// inserisco la colonna
				colVal.add(condition);
    		}
	    }

		// If every OAV is a key, the result is an empty string.
		return String.join(", ", colVal);
	}

	
/**
 * Numbers and booleans go out unquoted via toString; everything else is quoted with single quotes
 * doubled, e.g. O'Neil becomes 'O''Neil'.
 */
private static String formatValueForSql(Object value) {
        if (value == null) {
            return "NULL";
        }
        
        // Controlla se l'oggetto è un numero o una costante booleana.
        // Se sì, non mettere apici.
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        } 
        
        // Per qualsiasi altro tipo (stringhe, etc.), trattalo come una stringa.
        else {
            // 1. Converte l'oggetto in una stringa.
            String stringValue = value.toString();
            // 2. Error handling: Sostituisce gli apici singoli (') con due apici singoli ('').
            // Questo è il modo standard per evitare errori di sintassi in SQL.
            String escapedValue = stringValue.replace("'", "''");
            // 3. Racchiude la stringa modificata tra gli apici singoli.
            return "'" + escapedValue + "'";
        }
    }
    
    
    /**
     * Returns ID columns in key order with their fixed widths; the widths are used to slice the
     * concatenated id in getWhereCondition. Unknown tables give an empty map.
     */
    public static LinkedHashMap<String, Integer> getIdColumns(String tableName) {

    	// Inizializzo la mappa ORDINATA
    	LinkedHashMap<String, Integer> orderedMap = new LinkedHashMap<>();

    	switch(tableName) {

    		case "DATA_TEST_SAMPLE": {
    			orderedMap.put("ID", 10);
    			break;
    		}
    		case "XVM.DATA_CHIAVE_MULTIPLA": {
    			orderedMap.put("PRECODICE", 3);
    			orderedMap.put("CODICE", 20);
    			break;
    		}

    	}
    	return orderedMap;
    }
    
    
    /**
     * Splits id by the column widths in order, e.g. for XVM.DATA_CHIAVE_MULTIPLA "ABC12345" gives
     * PRECODICE = 'ABC' AND CODICE = '12345'. Returns null on no ID columns or null id.
     */
    public static String getWhereCondition(String tableName, String id) {

    	// 1. Ottieni la mappa ordinata delle colonne ID con la loro lunghezza.
	    Map<String, Integer> idColumns = DBUtils.getIdColumns(tableName);

    	if (idColumns.isEmpty()) {
	        System.err.println("No ID columns defined for table: " + tableName);
    	    return null;
    	}

    	if (id == null) {
	        System.err.println("Input ID string is null.");
    	    return null;
    	}

    	StringBuilder whereClause = new StringBuilder("");
	    int currentIndex = 0;
	    int count = 0; // Contatore per gestire il separatore "AND"

	    // 3. Itera sulla mappa utilizzando il keyset per creare le clausole WHERE
	    for (String columnName : idColumns.keySet()) {
	        int length = idColumns.get(columnName);

	        // Verifica se abbiamo ancora abbastanza caratteri nella stringa
	        if (currentIndex > id.length()) {
		        System.err.println("Input ID string is too short for defined column lengths.");
		        // se si esce, ritorna solo la parte che si è riempita in whereClause
		        return count > 0 ? whereClause.toString() : null;
	        }

	        // Estrai il valore per la colonna corrente dalla stringa di input
	        int endIndex = currentIndex + length;
	        // Math.min lets a short last part through, so a trailing field shorter than its width
	        // is compared unpadded.
	        String idPart = id.substring(currentIndex, Math.min(id.length(), endIndex));

	        // Aggiungi " AND " se non è la prima condizione
	        if (count > 0) {
	            whereClause.append(" AND ");
	        }

	        // 4. Costruisci la condizione in formato standard
	        whereClause.append(columnName).append(" = '").append(idPart.replace("'", "''")).append("'");

	        // Aggiorna l'indice e il contatore per la prossima iterazione
	        currentIndex += length;
	        count++;
	    }

	    return whereClause.toString();
    }
    
    
    /**
     * genera clausola da mettere tra select e from.
     * note: le colonne saranno tra doppi apici. sempre
     */
    public static String getQuerySelectedField(String nomeTabella, EntitySliceDefinition def, List<String> oavList) throws Exception {

    	List<String> selectedFields = new ArrayList<>();
    	
    	for (String oav : oavList) {
    		String colName = def.getOavs().get(oav).getMappings().get(0).asColumnField().getColumnName();
    		// Every column is wrapped in double quotes, so names become case-sensitive
    		// identifiers.
    		selectedFields.add("\"" + colName + "\"");
    	}
    	
    	// l'indice della tabella determina se utilizzare la chiave del record
    	Map<String, Integer> idColumns = DBUtils.getIdColumns(nomeTabella);
    	// stabilisco se la tabella ha una chiave complessa composta da più campi
    	// oppure un solo campo chiave (in quel caso è il campo che determina lo slice)
    	if (idColumns.keySet().size() > 1) {
    		// trovo la definition del campo slice
    		String colName = def.getOavs().get(def.getKeyOav()).getMappings().get(0).asColumnField().getColumnName();
    		// rimuovo la sua colonna dall'elenco corrente
    		selectedFields.remove("\"" + colName + "\"");
    	}

    	// Can also be triggered when the only requested OAV is the composite-key field removed
    	// above.
    	if (selectedFields.isEmpty()) {
			throw new Exception("No selected field found");
    	}

    	return String.join(",", selectedFields);
    }    
    
	/**
	 * Always uses the "strike_db2_web" data source and prefixes "jdbc:" unconditionally, so its
	 * URI must be stored without that prefix.
	 */
	public static Connection getConnection(App app) throws SQLException {
        RelationalDatabaseDataSource ds = app.getDataSources().get(DATASOURCE_STRIKE_DB2_WEB).asRelationalDatabase();
        return DriverManager.getConnection(JDBC_PROTOCOL + ds.getUri(), ds.getUsername(), ds.getPassword());
	}
    
}
