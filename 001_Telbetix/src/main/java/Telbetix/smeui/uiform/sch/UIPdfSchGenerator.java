package Telbetix.smeui.uiform.sch;

import Telbetix.smec_s.businnesObj.oggetti.Oggetto;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlService;
import Telbetix.smeui.uidoc.viewer.UIDocViewer;
import Telbetix.smeui.uiform.UIDocGenerator;
import Telbetix.smeui.uiform.UIFormModule;
import Telbetix.smeui.uimainmodule.MainApplication;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;
import Telbetix.smeui.uiutilities.UIXmlUtilities;
import com.lowagie.text.DocumentException;
import com.lowagie.text.html.HtmlWriter;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.rtf.RtfWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Builds a report document (PDF, RTF or HTML) from the card-style XML. Its sections are first
 * expanded by calling the functions found in their Dati elements.
 */
public class UIPdfSchGenerator extends UIDocGenerator {

  // CLASS STATIC elements

  // Elementi utilizzati internamente

  protected static final String PRTLAY = "PrtLay";
  protected static final String PRTDIN = "PrtDin";
  protected static final String PRTVIS = "PrtVis";
  protected static final String PRTNP = "PrtNewPage";

  protected static final String PRTLAY_SIDE_STATEMENT = "Side";
  protected static final String PRTDIN_LOOP_STATEMENT = "Loop";
  protected static final String PRTVIS_HIDE_STATEMENT = "Hide";

  protected static final String PRTNP_NONE_STATEMENT = "none";
  protected static final String PRTNP_BEFORE_STATEMENT = "before";
  protected static final String PRTNP_AFTER_STATEMENT = "after";
  protected static final String PRTNP_INSIDE_STATEMENT = "inside";
  protected static final String PRTNP_FORCE_STATEMENT = "force";

  public static final String PDF_VERS =
      UIDocGenerator.PDF_VERS + " Sch Generator subv. 1.4 del 17/01/2007";

  /**
   * Time limit for chart generation in milliseconds: 15000 ms is 15 seconds.
   */
  static long MAX_CHART_GEN_TIME = 15000; // 15 secondi massimi

  // METHODS

  public UIPdfSchGenerator(MainGuiFrame aMainFrame, Document aXmlDocument) {
    // The two-argument form uses orientation "V", no flat layout and a max depth of -1.
    this(aMainFrame, "V", aXmlDocument);
  }

  public UIPdfSchGenerator(MainGuiFrame aMainFrame, String aOrient,
                           Document aXmlDocument) {
    this(aMainFrame, aOrient, aXmlDocument, false, -1);
  }

  /**
   * Returns null when there is no setup, the setup yields no document, or no output path is
   * available.
   */
  public com.lowagie.text.Document generateDocument(Element aSetupElement)
  {
    if (aSetupElement == null)
      return null;
    iDocument = applyDocumentSetup(aSetupElement);
    if (iDocument == null)
      return null;
    try {
      File vOut = getGeneratedFilePath();
      if (vOut == null)
        return null;
      FileOutputStream vOutStream = new FileOutputStream(vOut);
      // A document type of 1 selects RTF and 2 selects HTML. Any other value, including the
      // default, produces PDF.
      if (iDocumentType == 1)
        iDocWriter = RtfWriter.getInstance(iDocument, vOutStream);
      else if (iDocumentType == 2)
        iDocWriter = HtmlWriter.getInstance(iDocument, vOutStream);
      else {
        // Only the PDF writer gets a strict image sequence and encryption. The RTF and HTML
        // writers are used as returned.
        iDocWriter = PdfWriter.getInstance(iDocument, vOutStream);
        ( (PdfWriter) iDocWriter).setStrictImageSequence(true);
        ( (PdfWriter) iDocWriter).setEncryption("".getBytes(), "loocupgenerator".getBytes(), 2580, false);
      }
    }
    catch (IOException e) {
      // Writer errors are only logged, and generation still goes on to populate the same document.
      LogManager.error(e);
    }
    catch (DocumentException ex) {
      LogManager.error(ex);
    }
    // Order matters: the index and legend are appended after the body, so they follow the content.
    // The legend is added only when iIsLegendaVisible is set.
    try {
      iDocument = populateDocument(iDocument);
      iDocument = generateIndex(iDocument);
      if (iIsLegendaVisible)
        iDocument = generateLegend(iDocument);
    }
    catch (Exception e) {
      // Any failure while filling the document is logged. The partial document is still closed and
      // returned.
      LogManager.logSYSOUT("Eccezione generica!");
      LogManager.error(e);
    }
    // Closing flushes the content to the writer's output stream, so the file is complete only
    // after this call.
    if (iDocument != null)
      iDocument.close();

    return iDocument;
  } // end generateDocument

  public UIPdfSchGenerator(MainGuiFrame aMainFrame, String aOrientamento,
                           Document aXmlDocument, boolean aFlatDoc, int aMaxDepth) {
    this(aMainFrame, aOrientamento, aXmlDocument, aFlatDoc, aMaxDepth, -1, null);
  }

  /**
   *
   * @param    aXmlDocument        [Document] documento xml di fonte
   * @param    aFlatDoc            [boolean]  produzione a piatto (senza separazione sezioni)
   * @param    aMaxLevel           [int]      MAX LIVELLO SCHEDA
   */
  public UIPdfSchGenerator(MainGuiFrame aMainFrame, Document aXmlDocument,
                           boolean aFlatDoc, int aMaxLevel) {
    this(aMainFrame, aXmlDocument, aFlatDoc, aMaxLevel, -1);
  } // end UIPdfSchGenerator

  public UIPdfSchGenerator(MainGuiFrame aMainFrame, Document aXmlDocument,
                           boolean aFlatDoc, int aMaxLevel, int aDocumentType) {
    this(aMainFrame, "V", aXmlDocument, aFlatDoc, aMaxLevel, aDocumentType, null);
  } // end UIPdfSchGenerator

  /**
   *
   * @param    aMainFrame          frame principale di funzionamento
   * @param    aXmlDocument        documento xml di fonte
   * @param    aFlatDoc            produzione a piatto (senza separazione sezioni)
   */
  public UIPdfSchGenerator(MainGuiFrame aMainFrame, Document aXmlDocument,
                           boolean aFlatDoc) {
    this(aMainFrame, "V", aXmlDocument, aFlatDoc, -1);
  } // end UIPdfSchGenerator

  /**
   * Costruttore con documento XML di fonte e stringa di funzione; il setup viene letto dal documento.
   *
   * @param    aMainFrame          frame principale di funzionamento
   * @param    aOrientamento       orientamento
   * @param    aXmlDocument        documento xml di fonte
   * @param    aFlatDoc            produzione a piatto (senza separazione sezioni)
   * @param    aMaxLevel           MAX LIVELLO SCHEDA
   * @param    aDocumentType       tipo documento (-1 -> invariato)
   * @param    aFunzione           stringa di funzione di partenza
   */
  public UIPdfSchGenerator(MainGuiFrame aMainFrame,
                           String aOrientamento,
                           Document aXmlDocument,
                           boolean aFlatDoc,
                           int aMaxLevel,
                           int aDocumentType,
                           String aFunzione) {
    // When no setup element is passed, it is read from the source XML. A null XML document gives a
    // null setup, which sends the constructor down the interactive or file-based setup path.
    this(aMainFrame, aOrientamento, aXmlDocument, aFlatDoc, aMaxLevel, aDocumentType, (aXmlDocument == null ? null : UIXmlUtilities.getSetupElementFromLoocupXml(aXmlDocument)), aFunzione);
  }

  public UIPdfSchGenerator(MainGuiFrame aMainFrame,
                           String aOrientamento,
                           Document aXmlDocument,
                           boolean aFlatDoc,
                           int aMaxLevel,
                           int aDocumentType,
                           Element aSetupElement,
                           String aFunzione) {
    // Delegates with aOpenProduced set to true, so the produced file is flagged to be opened.
    this(aMainFrame, aOrientamento, aXmlDocument, aFlatDoc, aMaxLevel, aDocumentType, aSetupElement, aFunzione, true);
  }

  public UIPdfSchGenerator(MainGuiFrame aMainFrame,
                           String aOrientamento,
                           Document aXmlDocument,
                           boolean aFlatDoc,
                           int aMaxLevel,
                           int aDocumentType,
                           Element aSetupElement,
                           String aFunzione,
                           boolean aOpenProduced) {
    // The starting function is registered through addToManagedDec when present.
    super(aXmlDocument, false);
    iStartingFunction = aFunzione;
    iOpenProduced = aOpenProduced;
    if (iStartingFunction != null) {
      addToManagedDec(iStartingFunction);
    }
    iMainFrame = aMainFrame;
    iMaxLevel = aMaxLevel;

    // This placeholder object is used in the setup dialog unless the function in the XML provides
    // object 1.
    Oggetto vOggetto = new Oggetto("AR", "ART", "A01", "");
    // Inserimento per il titolo
    String vTitoloDocument = "PDF Loocup";
    // With no setup element passed, the setup comes from one of three sources, tried in this
    // order: the XML's own Setup/Program/FRM, the file setup (through the dialog or through
    // conversion), or the existing setup, optionally shown for editing.
    if (aSetupElement == null) {
      String vFunzione = UIXmlUtilities.getFunzioneFromLoocupXmlDocument(iXmlDoc);
      if (!"".equalsIgnoreCase(vFunzione)) {
        UIFunctionDecoder vDecoder = new UIFunctionDecoder(vFunzione);
        UIFunInputStructure vFIStruct = null;
        if (vDecoder != null)
          vFIStruct = vDecoder.getFunInput();
        // All three objects are taken from the decoded function. The dialog object mirrors object
        // 1.
        if (vFIStruct != null) {
          iOggetto1 = new Oggetto(vFIStruct.getTipoOggetto1(),
                                  vFIStruct.getParametroOggetto1(),
                                  vFIStruct.getCodiceOggetto1(), "");
          iOggetto2 = new Oggetto(vFIStruct.getTipoOggetto2(),
                                  vFIStruct.getParametroOggetto2(),
                                  vFIStruct.getCodiceOggetto2(), "");
          iOggetto3 = new Oggetto(vFIStruct.getTipoOggetto3(),
                                  vFIStruct.getParametroOggetto3(),
                                  vFIStruct.getCodiceOggetto3(), "");
          vOggetto = new Oggetto(vFIStruct.getTipoOggetto1(),
                                 vFIStruct.getParametroOggetto1(),
                                 vFIStruct.getCodiceOggetto1(), "");
        }
      }

      if (iXmlDoc != null)
        vTitoloDocument = UIXmlUtilities.getTitolo2FromLoocupXmlDocument(iXmlDoc);

      Element vMainSetupElement = null;
      Element vProgramSetupElement = null;

      Element vTempMainSetupEl = UIXmlUtilities.getSetupElementFromLoocupXml(iXmlDoc);
      // The XML's setup is used only if it contains a Program child. Its FRM element then replaces
      // the current setup, and it stays unchanged when FRM is absent.
      if (vTempMainSetupEl != null && vTempMainSetupEl.element("Program") != null) {
        vMainSetupElement = vTempMainSetupEl;
        vProgramSetupElement = vMainSetupElement != null ? vMainSetupElement.element("Program") : null;
        iSetupElement = vProgramSetupElement != null ? vProgramSetupElement.element("FRM") : iSetupElement;
      }
      else if (iSetupElement == null) {
        Document vSuggDoc = null;
        if (iFileSetupElement != null) {
          // The file setup is wrapped in a Base root so the dialog receives a whole document as
          // its suggestion.
          vSuggDoc = UIXmlUtilities.buildDocumentFromXmlString("<Base/>");
          vSuggDoc.getRootElement().add(iFileSetupElement.createCopy());
        }
        if (iShowSetup) {
          iSetupElement = askForReportSetupElement(iMainFrame, vTitoloDocument,
              vOggetto,
              2, true, vSuggDoc);
        }
        else {
          // Without a dialog, the page texts are built from the system, environment and user, plus
          // object 1 when it exists.
          String vSysText = "Sistema " + MainGuiFrame.getSystem() +
              ", Ambiente " + MainGuiFrame.getDescAmbiente() + ", Utente " +
              MainGuiFrame.getUser();
          String vDocumentText = (iOggetto1 != null ?
                                  "Documento " + iOggetto1.getTipo() + " - " +
                                  iOggetto1.getParametro() + " - " +
                                  iOggetto1.getCodice() : "Documento non disponibile");
          iSetupElement = convertG30ElementToSetupElement(iFileSetupElement,
              vTitoloDocument, vDocumentText, vSysText);
        }
      }
      else {
        Element vDocEl = iSetupElement.element("DOC");
        if (vDocEl != null) {

          String vShowSet = vDocEl.attributeValue("ShowSet");
          // ShowSet "Yes" always shows the dialog. When ShowSet is missing, the iShowSetup flag
          // decides. Any other value skips the dialog.
          if ("Yes".equalsIgnoreCase(vShowSet))
            iSetupElement = askForReportSetupElement(iMainFrame, vTitoloDocument,
                vOggetto,
                2, true, convertSetupElementToG30Element(iSetupElement));
          else if (vShowSet == null && iShowSetup) {
            iSetupElement = askForReportSetupElement(iMainFrame, vTitoloDocument,
                vOggetto,
                2, true, convertSetupElementToG30Element(iSetupElement));
          }

        }
        else if (iShowSetup) {
          iSetupElement = askForReportSetupElement(iMainFrame, vTitoloDocument,
              vOggetto,
              2, true, convertSetupElementToG30Element(iSetupElement));
        }

      }
      // In this branch the depth passed in is replaced by the viewer's configured level.
      iMaxLevel = UIDocViewer.getMaxLevelDev(); // campo 'Livello Esp.Schede'
      // A null setup here, for example when the dialog is cancelled, ends construction before the
      // document type, flat flag and root element are set.
      if (iSetupElement == null)
        return;
    }
    else {
      iSetupElement = aSetupElement;

      // The FRM part of the passed setup is used when found. Otherwise the passed element is kept
      // as it is.
      Element vFrmEl = retrieveFRMSetup(iSetupElement, DEFAULT_PRINT_CFG_FILE);
      Element vDocEl = vFrmEl != null ? vFrmEl.element("DOC") : null;
      if (vFrmEl != null)
        iSetupElement = vFrmEl;
      if (vDocEl != null) { // Vedo se visualizzare il setup...

        String vShowSet = vDocEl.attributeValue("ShowSet");
        if ("Yes".equalsIgnoreCase(vShowSet)) { // Si..
          // When the dialog is requested, the last saved print configuration is offered first. A
          // conversion of the FRM setup is used only when that configuration cannot be parsed.
          Document vG30Doc = UIXmlUtilities.buildDocumentFromXmlString(LAST_PRINT_CFG_SETUP);
          if (vG30Doc == null)
            vG30Doc = convertSetupElementToG30Element(vFrmEl);

          iSetupElement = askForReportSetupElement(iMainFrame, vTitoloDocument,
              vOggetto,
              2, true, vG30Doc);

        }
        else if (vShowSet == null && iShowSetup) {
          iSetupElement = askForReportSetupElement(iMainFrame, vTitoloDocument,
              vOggetto,
              2, true, convertSetupElementToG30Element(iSetupElement));
        }
      }
    } // end if
    if (iSetupElement == null)
      return;

    // -1 keeps the document type inherited from the base class.
    if (aDocumentType != -1)
      iDocumentType = aDocumentType;
    FLAT_DOC = aFlatDoc;
    if (MainApplication.DEBUG)
      LogManager.logSYSOUT("Documento da generare: " +
                           (iXmlDoc != null ? iXmlDoc.asXML() : ""));
    if (MainApplication.DEBUG)
      UIXmlUtilities.buildXmlFileFromDocument(iXmlDoc, UIFormModule.BASE_TMP_DIR + "recursive-pre.xml", true);
    iRootEl = iXmlDoc.getRootElement();
    if (iRootEl == null)
      return;
    // This acts as a fallback. The root's Setup/Program/FRM is used only when no setup was found
    // earlier.
    Element vMainSetupElement = iRootEl.element("Setup");
    Element vProgramSetupElement =
        vMainSetupElement != null ? vMainSetupElement.element("Program") : null;
    iSetupElement = (iSetupElement != null ? iSetupElement :
                     vProgramSetupElement.element("FRM"));
  } // end UIPdfSchGenerator

  /**
   * Target names are gathered across every call and every recursion level on this instance and are
   * never cleared. A Where value seen once keeps excluding matching sections from then on.
   */
  ArrayList iTargetList = new ArrayList();

  /**
   * Expands every Dati element that has a Funzione attribute. The function is called through the
   * XML service, and the returned tree is attached under the Dati element. The element passed in
   * is modified in place and returned.
   */
  public Element recursiveElementExplosion(Element aSezEl, int aLevel,
                                           int aMaxLevel)
  {
    // "//Dati" is an absolute XPath. It selects every Dati in the document that aSezEl belongs to,
    // not only its descendants.
    ArrayList vNodeList = new ArrayList(aSezEl.
                                        selectNodes("//Dati"));
    // A maximum below 1 means the depth is unlimited. Otherwise, the expansion stops once the
    // level reaches the maximum. For example, with a maximum of 2, level 0 and level 1 expand, and
    // level 2 returns unchanged.
    if (aMaxLevel >= 1 && aLevel >= aMaxLevel)
      return aSezEl;
    ListIterator i = vNodeList.listIterator();
    while (i.hasNext())
    {
      Element vDatiEl = (Element) i.next();
      Element vDatiParent = vDatiEl.getParent();
      if (vDatiParent.element("Targets") != null)
      {
        Element vTargetsEl = vDatiParent.element("Targets");
        List vTargetList = vTargetsEl.elements("Target");
        if (vTargetList != null && vTargetList.size() > 0)
        {
          ArrayList vTargetAList = new ArrayList(vTargetList);
          Iterator iter = vTargetAList.iterator();
          while (iter.hasNext())
          {
            Element vTarget = (Element) iter.next();
            String vWhere = vTarget.attributeValue("Where");
            if (vWhere != null)
            {
              iTargetList.add(vWhere);
            }
          }
        }
      }
      boolean vIsTarget = false;
      // A Sub whose Tit or Id matches a collected target Where is not expanded.
      if (vDatiParent.getParent() != null && "Sub".equalsIgnoreCase(vDatiParent.
          getParent().getName()))
      {
        vIsTarget = iTargetList.contains(vDatiParent.getParent().
                                         attributeValue("Tit")) || iTargetList.contains(vDatiParent.getParent().
            attributeValue("Id"));
      }
      if (vDatiEl != null && !vIsTarget)
      {
        String vFunzione = vDatiEl.attributeValue("Funzione");
        if (vFunzione != null)
        {
          // GESTIONE FUNZIONI SPECIALI
          if (vFunzione.indexOf("[OGG.T1]") > -1)
          {
            // These branches are mutually exclusive. Only the first placeholder found, in the
            // order T1..T3, P1..P3, K1..K3, is substituted in each string.
            vFunzione = StringUtility.replace(vFunzione, "[OGG.T1]", iOggetto1.getTipo());
          }
          else if (vFunzione.indexOf("[OGG.T2]") > -1)
          {
            vFunzione = StringUtility.replace(vFunzione, "[OGG.T2]", iOggetto2.getTipo());
          }
          else if (vFunzione.indexOf("[OGG.T3]") > -1)
          {
            vFunzione = StringUtility.replace(vFunzione, "[OGG.T3]", iOggetto3.getTipo());
          }
          else if (vFunzione.indexOf("[OGG.P1]") > -1)
          {
            vFunzione = StringUtility.replace(vFunzione, "[OGG.P1]", iOggetto1.getParametro());
          }
          else if (vFunzione.indexOf("[OGG.P2]") > -1)
          {
            vFunzione = StringUtility.replace(vFunzione, "[OGG.P2]", iOggetto2.getParametro());
          }
          else if (vFunzione.indexOf("[OGG.P3]") > -1)
          {
            vFunzione = StringUtility.replace(vFunzione, "[OGG.P3]", iOggetto3.getParametro());
          }
          else if (vFunzione.indexOf("[OGG.K1]") > -1)
          {
            vFunzione = StringUtility.replace(vFunzione, "[OGG.K1]", iOggetto1.getCodice());
          }
          else if (vFunzione.indexOf("[OGG.K2]") > -1)
          {
            vFunzione = StringUtility.replace(vFunzione, "[OGG.K2]", iOggetto2.getCodice());
          }
          else if (vFunzione.indexOf("[OGG.K3]") > -1)
          {
            vFunzione = StringUtility.replace(vFunzione, "[OGG.K3]", iOggetto3.getCodice());
          }
          if (MainApplication.DEBUG)
            LogManager.logSYSOUT("Trovata funzione= " + vFunzione);
          UIFunInputStructure vFunInputStructure = new UIFunctionDecoder(
              vFunzione).getFunInput();
          if (vFunInputStructure != null)
          {
            // EDT and HTM functions are redirected to FRM, function JATRE_34C, method DOC. The
            // string in vFunzione keeps its original prefix, so the renaming further down still
            // sees F(EDT or F(HTM.
            if ("EDT".equalsIgnoreCase(vFunInputStructure.getProgramma())
                || "HTM".equalsIgnoreCase(vFunInputStructure.getProgramma()))
            { // Override delle funzioni EDT e HTM
              if (MainApplication.DEBUG)
                LogManager.logSYSOUT("Override della funzione " + vFunInputStructure.toString());
              vFunInputStructure.setProgramma("FRM");
              vFunInputStructure.setFunzione("JATRE_34C");
              vFunInputStructure.setMetodo("DOC");
              if (MainApplication.DEBUG)
                LogManager.logSYSOUT("In " + vFunInputStructure.toString());
            }
            UIXmlService vDataXmlService = new UIXmlService(vFunInputStructure);

            vDataXmlService.setTipoMessaggio("JS");
            vDataXmlService.setMessaggio("FUN");

            String vDataXml = vDataXmlService.requestXML(MainGuiFrame.
                getClientSessionID(),
                MainGuiFrame.getServerSessionID());
            if (vDataXml != null)
            {
              if (MainApplication.DEBUG)
                LogManager.logSYSOUT("Recuperato: " + vDataXml);
              Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(vDataXml);
              if (vDoc != null)
              {
                // The service envelope elements are removed so that only data is copied into the
                // source tree.
                Element vRoot = vDoc.getRootElement();
                Element vElToDetach = vRoot.element("Service");
                if (vElToDetach != null)
                  vElToDetach.detach();
                vElToDetach = vRoot.element("Messaggi");
                if (vElToDetach != null)
                  vElToDetach.detach();
                vElToDetach = vRoot.element("Esito");
                if (vElToDetach != null)
                  vElToDetach.detach();
                vElToDetach = vRoot.element("Styles");
                if (vElToDetach != null)
                  vElToDetach.detach();
                // Il livello successivo deve crescere, altrimenti il limite aMaxLevel non viene mai raggiunto
                vRoot = recursiveElementExplosion(vRoot, aLevel + 1, aMaxLevel);
                // Ho la root element
                Element vRootCopy = (Element) vRoot.createCopy();
                // The name is read before any rename, so the SCH check below uses the original
                // node name.
                String vNodeName = vDatiParent.getName();
                if (MainApplication.DEBUG)
                {
                  LogManager.logSYSOUT("#####################vDatiParent= \n" +
                                  vDatiParent.asXML());
                }
                // A DYN or SCH parent is renamed by the function prefix: EXB becomes MAT, ";"
                // becomes GAU, EXA becomes CHA, EDT and HTM become TXT, and TRE and TRA keep their
                // own names.
                if (vFunzione.startsWith("F(EXB") &&
                    ("DYN".equalsIgnoreCase(vNodeName)
                     || "SCH".equalsIgnoreCase(vNodeName)))
                {
                  vDatiParent.setName("MAT");
                }
                else if (vFunzione.startsWith("F(;") &&
                         ("DYN".equalsIgnoreCase(vNodeName)
                          || "SCH".equalsIgnoreCase(vNodeName)))
                {
                  vDatiParent.setName("GAU");
                }
                else if (vFunzione.startsWith("F(EXA") &&
                         ("DYN".equalsIgnoreCase(vNodeName)
                          || "SCH".equalsIgnoreCase(vNodeName)))
                {
                  vDatiParent.setName("CHA");
                }
                // Riconosco subito quindi i testi e le tabelle
                else if (vFunzione.startsWith("F(EDT") &&
                         ("DYN".equalsIgnoreCase(vNodeName)
                          || "SCH".equalsIgnoreCase(vNodeName)))
                {
                  vDatiParent.setName("TXT");
                }
                else if (vFunzione.startsWith("F(HTM") &&
                         ("DYN".equalsIgnoreCase(vNodeName) || "SCH".equalsIgnoreCase(vNodeName))) {
                  vDatiParent.setName("TXT");
                }
                else if (vFunzione.startsWith("F(TRE") &&
                         ("DYN".equalsIgnoreCase(vNodeName)
                          || "SCH".equalsIgnoreCase(vNodeName)))
                {
                  vDatiParent.setName("TRE");
                }
                else if (vFunzione.startsWith("F(TRA") &&
                         ("DYN".equalsIgnoreCase(vNodeName)
                          || "SCH".equalsIgnoreCase(vNodeName)))
                {
                  vDatiParent.setName("TRA");
                }

                // An SCH node receives only copies of the returned Sez children. Other nodes
                // receive the whole returned root.
                if (!"SCH".equalsIgnoreCase(vNodeName))
                {
                  vDatiEl.add(vRootCopy);
                }
                else
                {
                  Iterator vIter = vRootCopy.elementIterator("Sez");
                  while (vIter.hasNext())
                  {
                    Element element = (Element) vIter.next();
                    vDatiEl.add(element.createCopy());
                    LogManager.error("XML= " + element.asXML());
                    LogManager.error("SU " + vDatiEl.getName());
                  }
                }
              }
            }
          }
        }
      }
    }
    return aSezEl;
  } // end recursiveElementExplosion

  /**
   * Popola il documento PDF/RTF standard con il contenuto dell'XML di fonte
   *
   * @param    aDoc                a  Document
   *
   * @return   a Document
   */

  public com.lowagie.text.Document populateDocument(com.lowagie.text.Document aDoc) throws Exception
  {
    // Adds the metadata before the document is opened, then opens it with a header and footer flag
    // when either element exists.
    com.lowagie.text.Document vDocument = aDoc;
    String vDocumentTitle = iRootEl.attributeValue("Testo", "No title");
    vDocument.addAuthor("Made by Loocup");
    vDocument.addCreationDate();
    vDocument.addTitle(vDocumentTitle);
    vDocument = buildDocumentAndOpen(vDocument,
                                     iHeadElement != null || iFooterElement != null);
    try {
      // Inizio la scansione del documento
      if (iIsNewLayout)
        elaborateXmlDocument(iRootEl, true, null, true);
      else
        elaborateXmlDocument(iRootEl, true, null);
    }
    catch (Exception e) {
      LogManager.logSYSOUT("Eccezione generica!");
      LogManager.error(e);
    }
    return vDocument;
  } // end populateDocument


}
