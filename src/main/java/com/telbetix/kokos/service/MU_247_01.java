/*
 * Serves several named service methods that write tree nodes or a grid of columns and rows to the
 * response. GET_MENU reads menu entries from the strike_db2_web database, filtered by the user's
 * profile unless the user is ADMIN or VMADMIN, then merges entries from menu.yaml and
 * custom_menu.yaml found in each source library, keeping a file entry only if the user belongs to
 * at least one of its authorization groups. Entries are collected per category in insertion order,
 * then written as one parent node per category, its child nodes and a closure. GET_MOV queries
 * movement headers and details matching one order key and writes them as a 13-column grid.
 * GET_ANNO and HOP.GET_DS_INFO each write a single-cell row built from their input.
 */
package com.telbetix.kokos.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.MismatchedInputException;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.SourceLibrary;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;
import com.telbetix.kokos.sdk.model.datasource.DataSource;
import com.telbetix.kokos.sdk.model.datasource.RelationalDatabaseDataSource;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataNodeBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;
import com.telbetix.kokos.utils.QueryUtils;
import com.telbetix.kokos.utils.VoceMenu;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Year;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MU_247_01 extends KokosService {

	private static final Logger LOGGER = LoggerFactory.getLogger(MU_247_01.class);
	/**
	 * Menu file names are resolved against each source library's path; menu.yaml is always
	 * processed before custom_menu.yaml.
	 */
	private static final String FILE_MENU = "menu.yaml";	
	private static final String FILE_MENU_CUSTOM = "custom_menu.yaml";	
	/**
	 * Datasource name used both by GET_MENU through QueryUtils and by GET_MOV through a direct
	 * DriverManager connection.
	 */
	private static final String DATASOURCE_STRIKE_DB2_WEB = "strike_db2_web";
	
	/**
	 * The username is trimmed and uppercased so that " admin " matches "ADMIN" and the value bound
	 * to the UTENTE parameter is in a normalized form.
	 */
	@ServiceMethod("GET_MENU")
	public void getMenu(Fun fun, ExecutionContext context) throws Exception {
				
		// Recupero utente corrente
		String username = context.getUser().getUsername().trim().toUpperCase();
		
		LOGGER.info("CALL MU_247_01 - GET_MENU [utente: " + username + "]");
		
		// Formulo query in base all'utente
		String query = "";
		// The non-admin query keeps only JWL-prefixed programs that also appear among the programs
		// linked to the user's profiles; both branches order by MENU_3, which fixes the order in
		// which categories first enter the map.
		if(!username.equals("ADMIN") && !username.equals("VMADMIN")) {
			// Autorizzazione per gruppi
			query = "SELECT b.UTENTE, b.PROFILO, a.PGM_STD, a.DESCRIZIONE AS DES, a.MENU_1, a.MENU_2, a.MENU_3, a.PARAMETRI_FISSI AS FUN, a.CAT "
					+ "FROM ("
					+ "SELECT fosi.PGM_STD, fosi.DESCRIZIONE, fosi.MENU_1, fosi.MENU_2, fosi.MENU_3, FCSO.PARAMETRI_FISSI, fmsi.DESCRIZIONE AS CAT "
					+ "FROM XVM.FOSI fosi "
					+ "JOIN XVM.FCSO fcso ON fosi.PGM_STD = fcso.PGM_STD "
					+ "JOIN XVM.FMSI fmsi ON fosi.MENU_1 = fmsi.MENU_1 AND fosi.MENU_2 = fmsi.MENU_2 AND fosi.MENU_3 = fmsi.MENU_3 "
					+ "WHERE fosi.PGM_STD LIKE 'JWL%') AS a "
					+ "JOIN ("
					+ "SELECT ffut.UTENTE, ffut.PROFILO, fczo.PGM_STD "
					+ "FROM XVM.FFUT ffut "
					+ "JOIN XVM.FCZO fczo ON ffut.PROFILO = fczo.PROFILO "
					+ "WHERE UTENTE = ? "
					+ "AND fczo.PGM_STD LIKE 'JWL%') AS b ON a.PGM_STD = b.PGM_STD "
					+ "ORDER BY a.MENU_3 ";
		}else {
			// ADMIN: nessuna autorizzazione
			query = "SELECT a.PGM_STD, a.DESCRIZIONE AS DES, a.MENU_1, a.MENU_2, a.MENU_3, a.PARAMETRI_FISSI AS FUN, a.CAT "
					+ "FROM ("
					+ "SELECT fosi.PGM_STD, fosi.DESCRIZIONE, fosi.MENU_1, fosi.MENU_2, fosi.MENU_3, FCSO.PARAMETRI_FISSI, fmsi.DESCRIZIONE AS CAT "
					+ "FROM XVM.FOSI fosi "
					+ "JOIN XVM.FCSO fcso ON fosi.PGM_STD = fcso.PGM_STD "
					+ "JOIN XVM.FMSI fmsi ON fosi.MENU_1 = fmsi.MENU_1 AND fosi.MENU_2 = fmsi.MENU_2 AND fosi.MENU_3 = fmsi.MENU_3 "
					+ "WHERE fosi.PGM_STD LIKE 'JWL%') AS a "
					+ "ORDER BY a.MENU_3 ";
		}
		
		// Try-with-resources closes the connection on every exit; if getConnection returns null,
		// nothing at all is written to the response.
		try (Connection connection = QueryUtils.getConnection(context, DATASOURCE_STRIKE_DB2_WEB)) {
			
			if(connection != null) {
				
				// Lettura voci menu da strike nella response
				PreparedStatement statement = connection.prepareStatement(query);
				// This test must mirror the query choice above, because only the non-admin query
				// has a placeholder to bind.
				if(!username.equals("ADMIN") && !username.equals("VMADMIN")) {
					statement.setString(1, username);
				}
				ResultSet res = statement.executeQuery();
				
				LOGGER.info("Recuperate voci di menu da strike");
				
				// LinkedHashMap keeps categories in first-seen order: database categories in
				// MENU_3 order, then any new categories from the YAML files.
				Map<String, List<VoceMenu>> map = new LinkedHashMap<>();
				
				while(res.next()) {
					
					// Each column is trimmed directly, so a null value in any of these four
					// columns throws a NullPointerException.
					String numMenu = res.getString("MENU_3").trim();
					String categoria = res.getString("CAT").trim();
					String descrizione = res.getString("DES").trim();
					String funMenu = res.getString("FUN").trim();
					
					// Voci da strike senza MENU_3: scrivo nella response come root-nodes
					if(numMenu.trim().isEmpty()) {
						
						// Entries with a blank MENU_3 are written immediately, so they always
						// precede every category node, which is only written after the loop.
						writeDataNode(TelbetixDataNodeBuilder.builder()
								.value(descrizione)
								.fun(funMenu)
								.build(), false);							
					}else{
						
						// Both branches append a new entry; entries with the same description and
						// function are not deduplicated.
						if(!map.containsKey(categoria)) {
							VoceMenu voce = new VoceMenu(categoria, descrizione, funMenu);
							
							List<VoceMenu> lista = new ArrayList<VoceMenu>();
							lista.add(voce);
							map.put(categoria, lista);
						}else {
							VoceMenu voce = new VoceMenu(categoria, descrizione, funMenu);
							map.get(categoria).add(voce);
						}
					}
				}
				
				// Lettura voci menu da file menu.yaml e custom_menu.yaml
				LinkedHashMap<String,SourceLibrary> libraries = context.getApp().getLibraries();
				// With no libraries configured, the menu contains only database entries.
				if (!libraries.isEmpty()) {
					List<SourceLibrary> libList = libraries.values().stream().collect(Collectors.toList());
					
					// Standard file entries are added before custom ones, so within a shared
					// category they appear first; libraries are visited in the map's order.
					getMenuFromFile(FILE_MENU, username, connection, map, libList);
					getMenuFromFile(FILE_MENU_CUSTOM, username, connection, map, libList);
				}

				// Scrivi mappa ordinata nella response
				for(String cat: map.keySet()) {
					// Every category gets the same fixed icon; the true flag opens a node that is
					// ended by the closure call after its entries.
					writeDataNode(TelbetixDataNodeBuilder.builder()
							.icon("VO;COD_AGG;000049")
							.value(cat)
							.build(), true);
				
					for(VoceMenu voce: map.get(cat)) {
						writeDataNode(TelbetixDataNodeBuilder.builder()
								.value(voce.getDescrizione())
								.fun(voce.getFun())
								.build(), false);							
					}
					
					writeDataNodeClosure();
				}				
			}
		}		
	}	

	/**
	 * Ignores its input and writes a fixed parent node and one child node with identical value and
	 * function.
	 */
	@ServiceMethod("GET_MENU_TEST")
	public void getMenuTest(Fun fun, ExecutionContext context) throws Exception {
		
		writeDataNode(TelbetixDataNodeBuilder.builder()
				.value("value1")
				.fun("fun1")				
				.build(), true);
				
		writeDataNode(TelbetixDataNodeBuilder.builder()
				.value("value1")
				.fun("fun1")				
				.build(), false);		
		
		writeDataNodeClosure();		
	}
	
	// PRIVATE
	private void getMenuFromFile(String menuFileName, String username, Connection connection, Map<String, List<VoceMenu>> map, List<SourceLibrary> libList) throws Exception, SQLException {
		// Mutates the caller's map: each authorized entry from the file in each library is
		// appended to its category's list.
		for(SourceLibrary lib: libList) {
			// Lettura file
			Path pathMenu = lib.getPath().resolve(menuFileName);
			List<VoceMenu> listMenu = new ArrayList<VoceMenu>();
			// Unknown YAML keys are ignored, so extra properties in an entry do not cause a parse
			// failure.
			ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			// A library without the file is skipped silently.
			if(Files.exists(pathMenu)) {		
				
				try {
					String content = Files.readString(pathMenu, StandardCharsets.UTF_8);
					listMenu.addAll(mapper.readValue(content, new TypeReference<List<VoceMenu>>() {}));
				}catch(MismatchedInputException e) {
					LOGGER.debug("File " + pathMenu.toString() + " vuoto, lo ignoro");
				}catch(Exception e) {
					// Any other read or parse error aborts the whole GET_MENU call, with the file
					// path in the message.
					throw new Exception("Errore lettura voci menu da file: " + pathMenu.toString(), e);
				}
							
				// Check autorizzazione SE presente
				for(VoceMenu v: listMenu) {
				
					// A null or blank group makes the entry visible to everyone.
					String gruppoString = v.getGruppoAutorizzazione();
					boolean authorized = false;
					
					if(gruppoString != null && !gruppoString.isBlank()) {
						// Se presente: devo scrivere la voce SE l'utente ha ALMENO UNA autorizzazione
						String[] gruppi = gruppoString.split("\\|");
						
						// Groups are separated by '|' and checked in order until one grants
						// access; for "A|B|C" with A denied and B granted, C is never queried.
						int i = 0;
						while(i < gruppi.length && !authorized) {
							authorized = checkAuthOK(connection, username, gruppi[i]);
							i++;
						}
					}else {
						authorized = true;
					}
					
					if(authorized) {
						LOGGER.info("Voce di menu " + v.getDescrizione() + " (gruppo: " + v.getGruppoAutorizzazione() + ") autorizzata per utente " + username);
						// An entry without a category goes under "Personalizzati"; a blank
						// category trims to an empty-string key that forms its own group.
						String categoria = v.getCategoria() != null ? v.getCategoria().trim() : "Personalizzati";
						
						if(!map.containsKey(categoria)) {
							List<VoceMenu> lista = new ArrayList<VoceMenu>();
							lista.add(v);
							map.put(categoria, lista);
						}else {
							map.get(categoria).add(v);
						}						
					}else {
						LOGGER.info("Voce di menu " + v.getDescrizione() + " (gruppo: " + v.getGruppoAutorizzazione() + ") NON autorizzata per utente " + username);
					}					
				}
			}
		}		
	}
	
	/**
	 * Admin users are always authorized. Other users have their first PROFILO row read from FFUT
	 * and are authorized only if that profile and group form a row in DATA_PROFILE_GROUP. Each
	 * call issues up to two queries, so the profile is looked up again for every group and every
	 * entry.
	 */
	private boolean checkAuthOK(Connection connection, String username, String gruppo) throws SQLException {
		if(!username.equals("ADMIN") && !username.equals("VMADMIN")) {
			// Recupero profilo dato utente
			String query1 = "SELECT PROFILO FROM XVM.FFUT WHERE UTENTE = ? ";
			
			PreparedStatement statement1 = connection.prepareStatement(query1);
			statement1.setString(1, username);
			ResultSet res1 = statement1.executeQuery();
			if(res1 != null && res1.next()) {
				// Only the first profile row returned is considered; any further profiles for the
				// same user are not checked.
				String profilo = res1.getString("PROFILO").trim();
				
				// Verifica se profilo è associato a gruppo
				String query2 = "SELECT PROFILO, GRUPPO FROM XVM.DATA_PROFILE_GROUP WHERE PROFILO = ? "
						+ "AND GRUPPO = ? ";
				
				PreparedStatement statement2 = connection.prepareStatement(query2);
				statement2.setString(1, profilo);
				statement2.setString(2, gruppo);
				ResultSet res2 = statement2.executeQuery();
				if(res2 != null && res2.next()) {
					return true;
				}else {
					return false;
				}				
			}else {
				// Without a profile every grouped entry is denied, and this error is logged once
				// per group checked.
				LOGGER.error("Nessun profilo trovato per l'utente " + username);
				return false;
			}			
		}else {
			return true;
		}		
	}
	
	/**
	 * Input is read as bracketed key/value pairs; the keys Rep, Cau, Anno, NumOrd and Prog are
	 * bound in that order to the five order-key parameters.
	 */
	@ServiceMethod("GET_MOV")
	public void getTestateMovimenti(Fun fun, ExecutionContext context) throws Exception {
		 
		Map<String, String> inputList = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());
		String reparto = inputList.get("Rep");
		String causale = inputList.get("Cau");
		String anno = inputList.get("Anno");
		String numOrdine = inputList.get("NumOrd");
		String progressivo = inputList.get("Prog");
		
		System.out.println("Numero ordine: " + numOrdine);
		
		// TESTATA and ORDINE join their key fields with no separator, while DES_TESTATA uses
		// dashes in year, department, causal, number order: REPARTO R1, COD_CAUSALE C1, ANNO_MOV
		// Y1, NUM_MOV N1 gives "Y1-R1-C1-N1". DISTINCT collapses detail rows that repeat the same
		// selected values.
		String query = "SELECT DISTINCT "
		        + "t.REPARTO CONCAT t.COD_CAUSALE CONCAT t.ANNO_MOV CONCAT t.NUM_MOV CONCAT t.PROG_MOV AS TESTATA, "
		        + "t.ANNO_MOV CONCAT '-' CONCAT t.REPARTO CONCAT '-' CONCAT t.COD_CAUSALE CONCAT '-' CONCAT t.NUM_MOV AS DES_TESTATA, "
		        + "d.REPARTO_ORDINE CONCAT d.COD_CAUSALE_ORDINE CONCAT d.ANNO_ORDINE CONCAT d.NUM_ORDINE CONCAT d.PROG_ORDINE AS ORDINE, "
		        + "d.ANNO_ORDINE CONCAT '-' CONCAT d.REPARTO CONCAT '-' CONCAT d.COD_CAUSALE_ORDINE CONCAT '-' CONCAT d.NUM_ORDINE AS DES_ORDINE, "
		        + "'Documento numero ' CONCAT t.NUM_DOCUM CONCAT ' del ' CONCAT t.ANNO_MOV AS DESCRIZIONE, "
		        + "t.TIPO_CODICE CONCAT t.CODICE AS CLIFOR, "
		        + "t.CODICE, "
		        + "t.STATO, "
		        + "t.DATA_MOV, "
		        + "t.NUM_DOCUM, "
		        + "t.DATA_DOCUM, "
		        + "t.TIPO_DOCUM, "
		        + "d.NUM_ORDINE "
		        + "FROM MOVTES t "
		        + "JOIN MOVDET d ON t.REPARTO = d.REPARTO "
		        + "AND t.COD_CAUSALE = d.COD_CAUSALE "
		        + "AND t.ANNO_MOV = d.ANNO_MOV "
		        + "AND t.NUM_MOV = d.NUM_MOV "
		        + "AND t.PROG_MOV = d.PROG_MOV "
		        + "WHERE d.REPARTO_ORDINE = ? "
		        + "AND d.COD_CAUSALE_ORDINE = ? "
		        + "AND d.ANNO_ORDINE = ? "
		        + "AND d.NUM_ORDINE = ? "
		        + "AND d.PROG_ORDINE = ?";
		

		// The DB2 driver class is loaded by name before DriverManager is asked for a connection.
		String jdbcClassName = "com.ibm.db2.jcc.DB2Driver";
		
		// get datasource
		Map<String, DataSource> datasourceMap = context.getApp().getDataSources();
		// A datasource that is not relational causes a ClassCastException here; a missing one
		// yields null and fails on getUri.
		RelationalDatabaseDataSource dataSource = (RelationalDatabaseDataSource) datasourceMap.get(DATASOURCE_STRIKE_DB2_WEB);
		
		String url = dataSource.getUri();
		// A stored URI without the "jdbc:" prefix gets it prepended so DriverManager can select
		// the driver.
		if(!url.startsWith("jdbc:")) {
			url = "jdbc:" + url;			
		}
		String user = dataSource.getUsername();
		String password = dataSource.getPassword();
		
		Connection connection = null;
		Class.forName(jdbcClassName);

		ResultSet res = null;
		// The connection is opened outside the try, so a connection failure propagates directly;
		// once opened, the finally block closes it.
		connection = DriverManager.getConnection(url, user, password);
		try {
		if(connection != null) {
			
			PreparedStatement p = connection.prepareStatement(query);
			p.setString(1, reparto);
			p.setString(2, causale);
			p.setString(3, anno);
			p.setString(4, numOrdine);
			p.setString(5, progressivo);
			res = p.executeQuery();
			
			// All thirteen columns are declared before any row is written; only some columns carry
			// an obj setting.
			writeDataColumn(TelbetixDataColumnBuilder.builder()
					.name("COL1")
					.title("Idtestata")
					.obj("MOVTES")
					.visible(true)
					.build());
			
			writeDataColumn(TelbetixDataColumnBuilder.builder()
					.name("COL2")
					.title("Testata")
					.obj("MOVTES")
					.visible(true)
					.build());
			
			writeDataColumn(TelbetixDataColumnBuilder.builder()
					.name("COL3")
					.title("Descrizione testata")
					.obj("MOVTES")
					.visible(true)
					.build());
			
			writeDataColumn(TelbetixDataColumnBuilder.builder()
					.name("COL4")
					.title("Ordine")
					.visible(true)
					.build());
			
			writeDataColumn(TelbetixDataColumnBuilder.builder()
					.name("COL5")
					.title("Descrizione ordine")
					.visible(true)
					.build());
			
			writeDataColumn(TelbetixDataColumnBuilder.builder()
					.name("COL6")
					.title("Cliente")
					.obj("FIL_CLI")
					.visible(true)
					.build());
			
			writeDataColumn(TelbetixDataColumnBuilder.builder()
					.name("COL7")
					.title("Fornitore")
					.obj("FIL_FOR")
					.visible(true)
					.build());
			
			writeDataColumn(TelbetixDataColumnBuilder.builder()
					.name("COL8")
					.title("Stato")
					.obj("STATO_MOV")
					.visible(true)
					.build());
			
			writeDataColumn(TelbetixDataColumnBuilder.builder()
					.name("COL9")
					.title("Data movimento")
					.visible(true)
					.build());
			
			writeDataColumn(TelbetixDataColumnBuilder.builder()
					.name("COL10")
					.title("Numero documento")
					.visible(true)
					.build());
			
			writeDataColumn(TelbetixDataColumnBuilder.builder()
					.name("COL11")
					.title("Data documento")
					.visible(true)
					.build());
			
			writeDataColumn(TelbetixDataColumnBuilder.builder()
					.name("COL12")
					.title("Tipo documento")
					.visible(true)
					.build());
			
			writeDataColumn(TelbetixDataColumnBuilder.builder()
					.name("COL13")
					.title("Numero ordine")
					.visible(true)
					.build());
			
			while(res.next()) {
				// Column labels are looked up in lowercase, which JDBC matches case-insensitively
				// against the uppercase aliases in the query. Each result row becomes one grid
				// row, and every cell is marked editable.
				writeDataRow(TelbetixDataRowBuilder.builder()
						.cell("COL1", TelbetixDataCellBuilder.builder()
								.obj(new TelbetixDataObj("MO", "VTES", res.getString("testata")))
								.editable(true)
								.build())
						.cell("COL2", TelbetixDataCellBuilder.builder()
								.obj(new TelbetixDataObj("", "", res.getString("des_testata")))
								.editable(true)
								.build())
						.cell("COL3", TelbetixDataCellBuilder.builder()
								.obj(new TelbetixDataObj("MO", "VTES", res.getString("descrizione")))
								.editable(true)
								.build())
						.cell("COL4", TelbetixDataCellBuilder.builder()
								.obj(new TelbetixDataObj("", "", res.getString("ordine")))
								.editable(true)
								.build())
						.cell("COL5", TelbetixDataCellBuilder.builder()
								.obj(new TelbetixDataObj("", "", res.getString("des_ordine")))
								.editable(true)
								.build())
						.cell("COL6", TelbetixDataCellBuilder.builder()
								.obj(new TelbetixDataObj("FI", "L_CLI", res.getString("codice")))
								.editable(true)
								.build())
						.cell("COL7", TelbetixDataCellBuilder.builder()
								.obj(new TelbetixDataObj("FI", "L_FOR", res.getString("codice")))
								.editable(true)
								.build())
						.cell("COL8", TelbetixDataCellBuilder.builder()
								.obj(new TelbetixDataObj("ST", "ATO_MOV", res.getString("stato")))
								.editable(true)
								.build())
						.cell("COL9", TelbetixDataCellBuilder.builder()
								.obj(new TelbetixDataObj("", "", res.getString("data_mov")))
								.editable(true)
								.build())
						.cell("COL10", TelbetixDataCellBuilder.builder()
								.obj(new TelbetixDataObj("", "", res.getString("num_docum")))
								.editable(true)
								.build())
						.cell("COL11", TelbetixDataCellBuilder.builder()
								.obj(new TelbetixDataObj("", "", res.getString("data_docum")))
								.editable(true)
								.build())
						.cell("COL12", TelbetixDataCellBuilder.builder()
								.obj(new TelbetixDataObj("", "", res.getString("tipo_docum")))
								.editable(true)
								.build())
						.cell("COL13", TelbetixDataCellBuilder.builder()
								.obj(new TelbetixDataObj("", "", res.getString("num_ordine")))
								.editable(true)
								.build())							
						.build());
			}
		}
		} finally {
			if(connection != null) {
				connection.close();
			}
		}
		
	}
	
	/**
	 * Writes the current year from the system clock plus the integer offset Mod. If the clock
	 * gives year Y, Mod 2 yields Y+2 and Mod -1 yields Y-1.
	 */
	@ServiceMethod("GET_ANNO")
	public void getAnno(Fun fun, ExecutionContext context) throws Exception {
		
		// Estrai valori input
		Map<String, String> inputList = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());
		// A missing or non-numeric Mod makes parseInt throw NumberFormatException, so nothing is
		// written.
		int mod = Integer.parseInt(inputList.get("Mod"));
		
		int currentYear = Year.now().getValue();
		Integer res = currentYear + mod;
		
		writeDataColumn(TelbetixDataColumnBuilder.builder()
				.name("ANNO")
				.build());
				
		writeDataRow(TelbetixDataRowBuilder.builder()
				.cell("ANNO", TelbetixDataCellBuilder.builder()
						.obj(new TelbetixDataObj("", "", res.toString()))
						.editable(true)
						.build())
				.build());
		
	}
	
	/**
	 * Looks up the datasource named by the Datasource input key and writes its connection
	 * parameters as one string in a single cell.
	 */
	@ServiceMethod("HOP.GET_DS_INFO")
	public void getDatasourceInfo(Fun fun, ExecutionContext context) throws Exception {
		
		// Estrai valori input
		Map<String, String> inputList = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());
		String dataSourceName = inputList.get("Datasource");
		
		String res = "";		
		
		Map<String, DataSource> datasourceMap = context.getApp().getDataSources();
		// When the map is empty or the name is unknown, an error is logged and the cell is still
		// written, holding an empty string.
		if(datasourceMap != null && datasourceMap.size() > 0) {
			RelationalDatabaseDataSource dataSource = (RelationalDatabaseDataSource) datasourceMap.get(dataSourceName);
			if(dataSource != null) {
				String uri = dataSource.getUri().trim();
				// The password is null-guarded and becomes empty, but a null URI or username
				// throws a NullPointerException.
				String username = dataSource.getUsername().trim();
				String password = dataSource.getPassword() != null ? dataSource.getPassword().trim() : "";
				
				res = "URI(" + uri + ") USERNAME(" + username + ") PASSWORD(" + password + ")";
			}else {
				LOGGER.error("Datasource " + dataSourceName + " non trovato");
			}			
		} else {
			LOGGER.error("Nessun datasource trovato");
		}
				
		writeDataColumn(TelbetixDataColumnBuilder.builder()
				.name("DB_PARAMS")
				.build());
				
		writeDataRow(TelbetixDataRowBuilder.builder()
				.cell("DB_PARAMS", TelbetixDataCellBuilder.builder()
						.objK(res)						
						.build())
				.build());
	}	
}
