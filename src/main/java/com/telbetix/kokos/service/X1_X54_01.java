/*
 * Handles remote calls routed by the code in each @ServiceMethod annotation: installation records,
 * their activation keys, their enabled modules and license files. Each handler parses
 * fun.getINPUT() into a key/value map with RegexManager and works through a fresh
 * StrikeRepository. Answers go out through the writers inherited from KokosService: matrix columns
 * followed by rows, base64 data nodes, REFRESH actions or messages. The key generators chain
 * repository steps in a fixed order: load the active modules, compress them, compute a two-digit
 * CIN, shuffle using that CIN, then apply the seven-alphabet encoding. The class declares no
 * instance fields, only a static logger.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.dto.ChiaveInstallazione;
import com.telbetix.kokos.dto.ChiaveModuloDTO;
import com.telbetix.kokos.dto.DatiInstallazione;
import com.telbetix.kokos.dto.ModuloDTO;
import com.telbetix.kokos.repository.StrikeRepository;
import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixActionType;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixActionBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataNodeBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class X1_X54_01 extends KokosService {

  private static final Logger LOGGER = LoggerFactory.getLogger(X1_X54_01.class);

  /**
   * Returns the TextString input as a download. The text is encoded as UTF-8 bytes, then as
   * base64, and tagged with FileName and Encoding attributes. TextString must be present, since
   * getBytes is called on the looked-up value.
   */
  @ServiceMethod(value = "DL")
  public void dowonloadTest(Fun fun, ExecutionContext user) throws Exception {
    LOGGER.info("dowonloadTest");

    Map<String, String> inputList = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());

    String text = inputList.get("TextString");

    String encodedText = Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));

    writeDataNode(
        TelbetixDataNodeBuilder.builder()
            .value(encodedText)
            .dataAttribute("FileName", "prova.txt")
            .dataAttribute("Encoding", "base64")
            .build(),
        true);
    // Paired with the writeDataNode call above, the same pair that generaFileLicenza uses for its
    // download.
    writeDataNodeClosure();
  }

  /**
   * Saves one installation record from the input. Keys are matched ignoring case, text fields are
   * trimmed, and absent fields are stored as empty strings. The id is kept only when it has
   * exactly 24 characters.
   */
  @ServiceMethod(value = "CA.IW")
  public void datoInstallazioneWrite(Fun fun, ExecutionContext user) throws Exception {
    LOGGER.info("chiaveWrite");
    Map<String, String> rawInputList = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());
    
    // Mappa con chiavi case-insensitive
    Map<String, String> inputList = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    // Copying into a TreeMap ordered by CASE_INSENSITIVE_ORDER lets get("id") also find "ID" or
    // "Id". If two input keys differ only in case, one value replaces the other.
    inputList.putAll(rawInputList);

    String id = inputList.get("id");

    // Fallback sull'oggetto 1 della Fun se id è nullo, vuoto o inizia con "["
    if (id == null || id.trim().isEmpty() || id.startsWith("[")) {
        id = fun.getObj1().getK();
    }
    
    // Un id vuoto o di lunghezza diversa da 24 viene scartato
    if (id != null && (id.trim().isEmpty() || id.length() != 24)) {
        id = null;
    }


    // Absent fields become "" and present ones are trimmed, so "  abc " is stored as "abc".
    String ragioneSociale = inputList.get("ragioneSociale") != null ? inputList.get("ragioneSociale").trim() : "";
    String numeroLicenza = inputList.get("numeroLicenza") != null ? inputList.get("numeroLicenza").trim() : "";
    String codiceVmop = inputList.get("codiceVmop") != null ? inputList.get("codiceVmop").trim() : "";
    String tipoSistema = inputList.get("tipoSistema") != null ? inputList.get("tipoSistema").trim() : "";
    String tipoProdotto = inputList.get("tipoProdotto") != null ? inputList.get("tipoProdotto").trim() : "";
    String runtimeAcu = inputList.get("runtimeAcu") != null ? inputList.get("runtimeAcu").trim() : "";
    String cnNom = inputList.get("cnNom") != null ? inputList.get("cnNom").trim() : "";
    
    DatiInstallazione entity = new DatiInstallazione(
        id,
        ragioneSociale,
        numeroLicenza,
        codiceVmop,
        tipoSistema,
        tipoProdotto,
        runtimeAcu,
        cnNom
    );
    
    new StrikeRepository().datiInstallazioneSave(user, entity);
  }

  /**
   * Saves an installation key from nine input fields, passed exactly as they arrive: nothing is
   * trimmed, and an absent field gives null. Unlike CA.IW, key lookup here is case-sensitive.
   */
  @ServiceMethod(value = "CA.CW")
  public void chiaveWrite(Fun fun, ExecutionContext user) throws Exception {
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
    new StrikeRepository().chiaveInstallazioneSave(user, entity);
  }

  /**
   * Enables a batch of modules for the installation named by chiaveInstallazione. codiceModulo
   * lists codes separated by ";", so "A; B;;C" becomes [A, B, C] after trimming and dropping empty
   * pieces. With a null or blank list nothing is saved and no refresh is sent.
   */
  @ServiceMethod(value = "CA.MW")
  public void chiaveModuloWrite(Fun fun, ExecutionContext user) throws Exception {
    LOGGER.info("chiaveModuloWrite");
    Map<String, String> inputList = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());
    String codici = inputList.get("codiceModulo");

    if (codici != null && !codici.trim().isEmpty()) {
      java.util.List<String> list = java.util.Arrays.stream(codici.split(";"))
          .map(String::trim)
          .filter(c -> !c.isEmpty())
          .collect(java.util.stream.Collectors.toList());

      LOGGER.info("Attivazione moduli in blocco: {} per installazione: {}", list, inputList.get("chiaveInstallazione"));
      new StrikeRepository().attivaModuli(user, inputList.get("chiaveInstallazione"), list);

      // Richiedi refresh del front-end
      writeAction(
          TelbetixActionBuilder.builder().type(TelbetixActionType.REFRESH).build()
      );
    }
  }

  /**
   * Disables modules using the same ";"-separated codiceModulo input as CA.MW. Pieces are filtered
   * only for zero length and are passed on as split, so "A;;C" gives [A, C].
   */
  @ServiceMethod(value = "CA.MD")
  public void chiaveModuloDelete(Fun fun, ExecutionContext user) throws Exception {
    LOGGER.info("chiaveModuloDelete");
    Map<String, String> inputList = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());
    String codici = inputList.get("codiceModulo");

    if (codici != null && !codici.trim().isEmpty()) {
      java.util.List<String> list = java.util.Arrays.stream(codici.split(";"))
          .filter(c -> !c.isEmpty())
          .collect(java.util.stream.Collectors.toList());

      LOGGER.info("Disattivazione moduli: {} per installazione: {}", list, inputList.get("chiaveInstallazione"));
      new StrikeRepository().disattivaModuli(user, inputList.get("chiaveInstallazione"), list);

      // Richiedi refresh del front-end
      writeAction(
          TelbetixActionBuilder.builder().type(TelbetixActionType.REFRESH).build()
      );
    }
  }

  /**
   * Deletes the key named by chiaveInstallazione, then reports it in an INFO message. Because the
   * message comes after the delete, a delete that throws sends no message.
   */
  @ServiceMethod(value = "CA.CD")
  public void chiaveDelete(Fun fun, ExecutionContext user) throws Exception {
    LOGGER.info("chiaveDelete");
    Map<String, String> inputList = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());
    String chiaveInstallazione = inputList.get("chiaveInstallazione");

    new StrikeRepository().cancellaChiave(user, chiaveInstallazione);

    inviaMessaggioTelbetix("Chiave " + chiaveInstallazione + " cancellata");
  }

  /**
   * Follows the same pattern as CA.CD, but deletes by numeroLicenza through cancellaInstallazione.
   */
  @ServiceMethod(value = "CA.ID")
  public void installazioneDelete(Fun fun, ExecutionContext user) throws Exception {
    LOGGER.info("installazioneDelete");
    Map<String, String> inputList = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());
    String numeroLicenza = inputList.get("numeroLicenza");

    new StrikeRepository().cancellaInstallazione(user, numeroLicenza);

    inviaMessaggioTelbetix("Installazione " + numeroLicenza + " cancellata");
  }

  /**
   * Builds an activation key from the license number, workstation count, company count, expiry
   * date and the installation's active modules. The resulting key is logged and a REFRESH action
   * is sent. CA.GCM runs identical steps but returns the key in a matrix instead.
   */
  @ServiceMethod(value = "CA.GCA")
  public void generaChiaveAttivazione(Fun fun, ExecutionContext user) throws Exception {
    LOGGER.info("Inizio generaChiaveAttivazione");

    // Lettura parametri da KBS / Fun
    Map<String, String> inputList = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());

    String chiaveInstallazione = inputList.get("chiaveInstallazione");
    String numLicenza = inputList.get("numeroLicenza");
    // Counts are zero-padded to fixed widths: "7" becomes "0007" and "3" becomes "03". Longer
    // values are not cut, and a missing value becomes all zeros.
    String postazioni = padLeft(inputList.get("numeroPostazioni"), 4);
    String ditte      = padLeft(inputList.get("numeroDitte"), 2);

    // Data: YYYYMMDD → GGMMAA
    String dataInput = inputList.get("dataLimite"); // YYYYMMDD
    String dataGGMMAA = "";
    // Only an eight-character date is reordered. For "12345678" the day is "78", the month "56"
    // and the two-digit year "34", giving "785634". Any other length, or null, leaves the date
    // empty, which shortens every string built from it below.
    if (dataInput != null && dataInput.length() == 8) {
      String giorno = dataInput.substring(6, 8);
      String mese   = dataInput.substring(4, 6);
      String anno2  = dataInput.substring(2, 4); // due cifre
      dataGGMMAA = giorno + mese + anno2;
    }

    // Recupero moduli attivi
    StrikeRepository mongoService = new StrikeRepository();
    int[] moduli = mongoService.getModuliAttivi(user,chiaveInstallazione);
    String moduliCompressi = mongoService.compressioneModuli(moduli);

    // Prepara stringa per CIN2
    String stringaPerCin = numLicenza + postazioni + ditte + dataGGMMAA + "  " + moduliCompressi;
    // The CIN2 input is laid out as license + 4-char workstations + 2-char companies + date + two
    // spaces + compressed modules.
    Integer cin2 = mongoService.calcolaCIN2(stringaPerCin);
    // Values below 10 get a leading zero, so 7 becomes "07".
    String cin2Str = String.format("%02d", cin2);

    // Rimescolamento dati
    String datiDaRimescolare = postazioni + ditte + dataGGMMAA;
    // The shuffle takes cin2 as input, so CIN2 must be computed first. Only counts and date are
    // shuffled, not the license number. The shuffled text is then followed by the two CIN digits
    // and the compressed modules before applica7Alfabeti encodes the whole string.
    String datiRimescolati = mongoService.rimescolaConCin(datiDaRimescolare, cin2);

    // Costruzione stringa da cifrare
    String stringaDaCifrare = datiRimescolati + cin2Str + moduliCompressi;

    // Applicazione cifratura 7 alfabeti
    String chiaveFinale = mongoService.applica7Alfabeti(stringaDaCifrare);

    LOGGER.info("Chiave finale generata: " + chiaveFinale);

    // Refresh del pannello
    writeAction(TelbetixActionBuilder.builder().type(TelbetixActionType.REFRESH).build());
    }

  /**
   * Repeats the CA.GCA key steps line for line, so any change to the key algorithm has to be made
   * in both methods. The key is then returned as a one-column, one-row matrix.
   */
  @ServiceMethod(value = "CA.GCM")
  public void generaChiaveAttivazioneMatrice(Fun fun, ExecutionContext user) throws Exception {
    LOGGER.info("Inizio generaChiaveAttivazione");

    // Lettura parametri da KBS
    Map<String, String> inputList = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());

    String chiaveInstallazione = inputList.get("chiaveInstallazione");
    String numLicenza = inputList.get("numeroLicenza");
    String postazioni = padLeft(inputList.get("numeroPostazioni"), 4);
    String ditte      = padLeft(inputList.get("numeroDitte"), 2);

    // Data: YYYYMMDD → GGMMAA
    String dataInput = inputList.get("dataLimite"); // YYYYMMDD
    String dataGGMMAA = "";
    if (dataInput != null && dataInput.length() == 8) {
      String giorno = dataInput.substring(6, 8);
      String mese   = dataInput.substring(4, 6);
      String anno2  = dataInput.substring(2, 4); // due cifre
      dataGGMMAA = giorno + mese + anno2;
    }

    // Recupero moduli attivi
    StrikeRepository mongoService = new StrikeRepository();
    int[] moduli = mongoService.getModuliAttivi(user,chiaveInstallazione);
    String moduliCompressi = mongoService.compressioneModuli(moduli);

    // Prepara stringa per CIN2
    String stringaPerCin = numLicenza + postazioni + ditte + dataGGMMAA + "  " + moduliCompressi;
    Integer cin2 = mongoService.calcolaCIN2(stringaPerCin);
    String cin2Str = String.format("%02d", cin2);

    // Rimescolamento dati
    String datiDaRimescolare = postazioni + ditte + dataGGMMAA;
    String datiRimescolati = mongoService.rimescolaConCin(datiDaRimescolare, cin2);

    // Costruzione stringa da cifrare
    String stringaDaCifrare = datiRimescolati + cin2Str + moduliCompressi;

    // Applicazione cifratura 7 alfabeti
    String chiaveFinale = mongoService.applica7Alfabeti(stringaDaCifrare);

    LOGGER.info("Chiave finale generata: " + chiaveFinale);

    // Passa la chiave aggiornata al front-end tramite Matrice
    writeDataColumn(TelbetixDataColumnBuilder.builder()
        .name("CHIAVE")
        .build());

    // The column is declared before the row, and the row's cell uses the same name "CHIAVE" with
    // an empty object pair.
    writeDataRow(TelbetixDataRowBuilder.builder()
        .cell("CHIAVE", TelbetixDataCellBuilder.builder()
            .obj(new com.telbetix.kokos.sdk.model.data.TelbetixDataObj("", ""))
            .value(chiaveFinale)
            .editable(true)
            .build())
        .build());

    LOGGER.info("Fine generaChiaveAttivazione - Matrice inviata");
  }

  /**
   * Produces the license file. It composes a byte buffer from the registry fields, computes CIN4
   * on that plain buffer, and encrypts the buffer with a rotating XOR. The repository writes the
   * encrypted buffer, and the same bytes are also sent as a base64 download named LICENZA.
   */
  @ServiceMethod(value = "CA.GFL")
  public void generaFileLicenza(Fun fun, ExecutionContext user) throws Exception {
    LOGGER.info("Inizio generaFileLicenza");

    Map<String, String> inputList = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());

    // Values are read with get, so absent fields reach componiBufferAnagrafica as null, whereas
    // CA.GC defaults them to "".
    String numLicenza = inputList.get("numeroLicenza");
    String ragSoc = inputList.get("ragioneSociale");
    String prodotto = inputList.get("prodotto");
    String sistema = inputList.get("sistema");
    String runtime = inputList.get("runtime");
    String chiaveAttivazione = inputList.get("chiaveAttivazione");

    StrikeRepository mongoService = new StrikeRepository();

    // Componi buffer anagrafica
    byte[] bufferAnagrafica = mongoService.componiBufferAnagrafica(numLicenza, ragSoc, prodotto, sistema, runtime);

    // CIN4
    String cin4 = mongoService.calcolaCIN4(bufferAnagrafica);

    // XOR rotante
    byte[] bufferCifrato = mongoService.applicaXorRotante(bufferAnagrafica);

    // Scrivi file
    mongoService.scriviFileLicenza(bufferCifrato);
    // Scarica file codificato in Base64
    String encodedText = Base64.getEncoder().encodeToString(bufferCifrato);

    // The download carries the XOR-encrypted bytes, the same buffer given to scriviFileLicenza.
    // CIN4 was taken before encryption and is only logged.
    writeDataNode(
        TelbetixDataNodeBuilder.builder()
            .value(encodedText)
            .dataAttribute("FileName", "LICENZA")
            .dataAttribute("Encoding", "base64")
            .build(),
        true);
    writeDataNodeClosure();
    LOGGER.info("CIN: " + cin4);
    LOGGER.info("File LICENZA scaricato");
  }

  /**
   * Computes only CIN4, over the same registry buffer as CA.GFL, and returns it as a one-cell
   * matrix in column CIN4. Absent fields default to "", so the buffer is built from empty strings
   * rather than nulls.
   */
  @ServiceMethod(value = "CA.GC")
  public void generaCin(Fun fun, ExecutionContext user) throws Exception {
    LOGGER.info("Inizio calcolo CIN per Licenza");

    Map<String, String> inputList = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());

    String numLicenza = inputList.getOrDefault("numeroLicenza", "");
    String ragSoc = inputList.getOrDefault("ragioneSociale", "");
    String prodotto = inputList.getOrDefault("prodotto", "");
    String sistema = inputList.getOrDefault("sistema", "");
    String runtime = inputList.getOrDefault("runtime", "");

    StrikeRepository mongoService = new StrikeRepository();

    // Composizione buffer dall'anagrafica
    byte[] bufferAnagrafica = mongoService.componiBufferAnagrafica(numLicenza, ragSoc, prodotto, sistema, runtime);

    // Calcolo CIN4
    String cin4 = mongoService.calcolaCIN4(bufferAnagrafica);

    LOGGER.info("CIN calcolato: " + cin4);

    // Passa il CIN calcolato al front-end tramite Matrice
    writeDataColumn(TelbetixDataColumnBuilder.builder()
        .name("CIN4")
        .build());

    writeDataRow(TelbetixDataRowBuilder.builder()
        .cell("CIN4", TelbetixDataCellBuilder.builder()
            .obj(new com.telbetix.kokos.sdk.model.data.TelbetixDataObj("", ""))
            .value(cin4)
            .editable(true)
            .build())
        .build());

    LOGGER.info("Fine calcolo CIN - Matrice inviata");
  }

  /**
   * Lists the active modules of the key given by "Chiave" (case-sensitive lookup, "" if absent) as
   * a two-column matrix. Columns are written before rows, so an empty list yields headers only.
   */
  @ServiceMethod(value = "CA.MAC")
  public void getModuliAttiviChiave(Fun fun, ExecutionContext user) throws Exception {
    Map<String, String> inputList = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());

    String chiave = inputList.getOrDefault("Chiave", "");
    LOGGER.info("getModuliAttiviChiave: " + chiave);

    StrikeRepository mongoService = new StrikeRepository();
    List<ModuloDTO> moduliAttivi = mongoService.getModuliAttiviChiave(user,chiave);

    // colonne matrice
    writeDataColumn(
        TelbetixDataColumnBuilder.builder()
            .name("codiceModulo")
            .title("Codice modulo")
            .obj("X6001")
            .visible(true)
            .build());
    writeDataColumn(
        TelbetixDataColumnBuilder.builder()
            .name("descrizioneModulo")
            .title("Descrizione modulo")
            .visible(true)
            .build());

    // righe matrice
    for (ModuloDTO mod : moduliAttivi) {
      // Cell names match the column names written above. The code cell carries the object pair
      // ("X6","001"), alongside the column's obj value "X6001".
      writeDataRow(
          TelbetixDataRowBuilder.builder()
              .cell("codiceModulo",
                  TelbetixDataCellBuilder.builder().obj(new TelbetixDataObj("X6","001")).value(mod.getCodiceModulo()).editable(true).build())
              .cell("descrizioneModulo",
                  TelbetixDataCellBuilder.builder().value(mod.getDescrizioneModulo()).editable(true).build())
              .build());
    }
  }

  /**
   * Mirror of CA.MAC for modules not active on the key, with the same matrix layout and cell
   * objects.
   */
  @ServiceMethod(value = "CA.MNAC")
  public void getModuliNonAttiviChiave(Fun fun, ExecutionContext user) throws Exception {
    Map<String, String> inputList = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());

    String chiave = inputList.getOrDefault("Chiave", "");
    LOGGER.info("getModuliNonAttiviChiave: " + chiave);

    StrikeRepository mongoService = new StrikeRepository();
    List<ModuloDTO> moduliNonAttivi = mongoService.getModuliNonAttiviChiave(user,chiave);

    // colonne matrice
    writeDataColumn(
        TelbetixDataColumnBuilder.builder()
            .name("codiceModulo")
            .title("Codice modulo")
            .obj("X6001")
            .visible(true)
            .build());
    writeDataColumn(
        TelbetixDataColumnBuilder.builder()
            .name("descrizioneModulo")
            .title("Descrizione modulo")
            .visible(true)
            .build());

    // righe matrice
    for (ModuloDTO mod : moduliNonAttivi) {
      writeDataRow(
          TelbetixDataRowBuilder.builder()
              .cell("codiceModulo",
                  TelbetixDataCellBuilder.builder().obj(new TelbetixDataObj("X6","001")).value(mod.getCodiceModulo()).editable(true).build())
              .cell("descrizioneModulo",
                  TelbetixDataCellBuilder.builder().value(mod.getDescrizioneModulo()).editable(true).build())
              .build());
    }
  }

  /**
   * Lists the keys linked to module CodModulo, with FlagModulo passed as the attivo argument of
   * getChiaviDaModulo; both default to "". Five columns COL1 to COL5 are written first, then one
   * row per result.
   */
  @ServiceMethod(value = "CA.CMF")
  public void getChiaviDaModulo(Fun fun, ExecutionContext user) throws Exception {
    Map<String, String> inputList = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());

    String codModulo = inputList.getOrDefault("CodModulo", "");
    String attivo = inputList.getOrDefault("FlagModulo", "");
    LOGGER.info("getInstallazioneDaModulo: " + codModulo + " " + attivo);

    StrikeRepository mongoService = new StrikeRepository();
    List<ChiaveModuloDTO> chiavi = mongoService.getChiaviDaModulo(user,codModulo,attivo);

    // colonne matrice
    writeDataColumn(
        TelbetixDataColumnBuilder.builder()
            .name("COL1")
            .title("Codice VMOP")
            .visible(true)
            .build());
    writeDataColumn(
        TelbetixDataColumnBuilder.builder()
            .name("COL2")
            .title("Numero licenza")
            .obj("X6003")
            .visible(true)
            .build());
    writeDataColumn(
        TelbetixDataColumnBuilder.builder()
            .name("COL3")
            .title("Ragione sociale")
            .visible(true)
            .build());
    writeDataColumn(
        TelbetixDataColumnBuilder.builder()
            .name("COL4")
            .title("Note")
            .visible(true)
            .build());
    writeDataColumn(
        TelbetixDataColumnBuilder.builder()
            .name("COL5")
            .title("Attivo")
            .visible(true)
            .build());

    // righe matrice
    for (ChiaveModuloDTO c : chiavi) {
      // Each row fills COL1 to COL5 in column order. Only COL2 carries a non-empty object pair,
      // matching the obj set on its column.
      writeDataRow(
          TelbetixDataRowBuilder.builder()
              .cell("COL1",
                  TelbetixDataCellBuilder.builder().obj(new TelbetixDataObj("","")).value(c.getCodiceVmop()).editable(true).build())
              .cell("COL2",
                  TelbetixDataCellBuilder.builder().obj(new TelbetixDataObj("X6","003")).value(c.getNumeroLicenza()).editable(true).build())
              .cell("COL3",
                  TelbetixDataCellBuilder.builder().obj(new TelbetixDataObj("","")).value(c.getRagioneSociale()).editable(true).build())
              .cell("COL4",
                  TelbetixDataCellBuilder.builder().obj(new TelbetixDataObj("","")).value(c.getNote()).editable(true).build())
              .cell("COL5",
                  TelbetixDataCellBuilder.builder().obj(new TelbetixDataObj("","")).value(c.getStatoAttivazione()).editable(true).build())
              .build());
    }
  }

  /**
   * Prepends zeros until the text reaches len characters and never truncates. A null input counts
   * as "", so padLeft(null, 2) gives "00", while padLeft("12345", 4) stays "12345".
   */
  private String padLeft(String input, Integer len) {
    if (input == null) input = "";
    StringBuilder sb = new StringBuilder(input);
    while (sb.length() < len) {
      sb.insert(0, "0");
    }
    return sb.toString();
  }

  /**
   * Sends an INFO message in PM mode. Any exception from writeMessage is caught and logged as a
   * warning, so a completed delete is never turned into a failed call by the message step.
   */
  private void inviaMessaggioTelbetix(String testo) {
    try {
      writeMessage(
          TelbetixMessageBuilder.builder()
              .message(testo)
              .gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
              .mode(TelbetixMessage.TelbetixMessageMode.PM)
              .build());
    } catch (Exception e) {
      LOGGER.warn("Msg error: {}", testo);
    }
  }
}
