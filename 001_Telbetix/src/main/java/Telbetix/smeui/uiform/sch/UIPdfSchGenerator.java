/*
 * Turns an XML form description into a PDF, RTF or HTML document with iText. A constructor settles
 * the print setup, possibly through a setup dialog, and keeps the XML root. generateDocument then
 * attaches a writer and calls populateDocument, which opens the document and lays it out, before
 * adding an index and a legend and closing. Layout first runs recursiveElementExplosion, which
 * calls each Dati element's Funzione through UIXmlService and grafts the reply into the tree. Each
 * Sub is then turned into tables, images, charts, trees or styled text added to the shared
 * iDocument. Chart and object images come from an external process through UIExternalInvoker and
 * are polled on UISocketServer for at most MAX_CHART_GEN_TIME milliseconds.
 */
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
import Telbetix.smeui.uiform.UIStyledParagraph;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.Section;
import org.dom4j.DocumentHelper;
import Telbetix.smeui.uiform.UIStyledPhrase;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPCell;
import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.TelbetixFormatUtility;
import Telbetix.smeui.uiutilities.TelbetixImageUtility;
import com.lowagie.text.Cell;
import com.lowagie.text.Chapter;
import com.lowagie.text.Image;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.PdfPTable;
import java.awt.Color;
import Telbetix.smec_s.datiBase.OggettoTelbeTix;
import Telbetix.smec_s.utility.ImageUtilities;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlProvider;
import Telbetix.smeui.uimainmodule.UIExternalInvoker;
import Telbetix.smeui.uimainmodule.UISocketServer;
import Telbetix.smeui.uimainmodule.events.ExternalEvent;
import Telbetix.smeui.uimainmodule.events.FunctionToGuiEventDecoder;
import Telbetix.smeui.uimainmodule.events.GenericGuiEvent;
import Telbetix.smeui.uisetup.UISetupIntegrator;
import com.lowagie.text.Rectangle;
import java.awt.Toolkit;
import java.net.MalformedURLException;
import Telbetix.smec_s.utility.Html2ImageConverter;
import Telbetix.smeui.uidoc.viewer.UIHtmlDocGenerator;
import Telbetix.smeui.uimainmodule.events.EditViewEvent;
import Telbetix.smeui.uimainmodule.events.PdfFormEvent;
import Telbetix.smec_s.utility.TelbetixIconUtility;
import com.lowagie.text.Chunk;
import java.util.StringTokenizer;
import org.ujac.chart.Chart;
import org.ujac.chart.ChartAttributes;
import org.ujac.chart.ChartFactory;
import org.ujac.chart.ChartItemPosition;
import org.ujac.chart.ChartModel;
import org.ujac.chart.DefaultChartModel;
import org.ujac.chart.JpegChartWriter;
import org.ujac.chart.TextChartItem;
import Telbetix.smec_s.utility.SystemUtils;
import Telbetix.smedg.UIPDFGenerator;
import Telbetix.smedg.utility.TableFromFunctionResponse;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlObject;
import Telbetix.smeui.uiform.UIPdfPCell;
import Telbetix.smeui.uiform.doc.UIPdfDocGenerator;
import Telbetix.smeui.uireportmodule.ReportUtility;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfTemplate;
import java.util.Arrays;
import Telbetix.smeui.uidoc.UIDocEditorPanel;
import com.lowagie.text.pdf.ColumnText;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import java.net.URL;
import com.lowagie.text.ListItem;
import java.util.Hashtable;
import Telbetix.smec_s.utility.FileOpener;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridColumn;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridRow;
import Telbetix.smeui.uiparg30.UIG30Utility;
import Telbetix.smeui.uisetup.SetupUtility;
import Telbetix.smeui.uisetup.UIDialogSetupEngine;
import java.io.FileNotFoundException;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * Builds on UIDocGenerator. Its fields (iDocument, iDocWriter, iDocumentType, iSetupElement,
 * iPhraseTableDefinition, iFilteredColor, iDirectCb, the fonts) are read and written by almost
 * every method here. So the document must be opened by buildDocumentAndOpen, inside
 * populateDocument, before any method that adds content or measures the page runs.
 */
public class UIPdfSchGenerator extends UIDocGenerator {

  // CLASS STATIC elements

  // Elementi utilizzati internamente

  protected static final String PRTLAY = "PrtLay";
  /**
   * Names of Sub and Sez attributes that steer layout. PrtDin marks loop sections, PrtVis hides a
   * Sub and PrtNewPage asks for page breaks. The methods below compare against equal string
   * literals rather than these constants, so renaming a constant alone changes no behaviour.
   */
  protected static final String PRTDIN = "PrtDin";
  protected static final String PRTVIS = "PrtVis";
  protected static final String PRTNP = "PrtNewPage";

  /**
   * Values of those attributes, matched case-insensitively. Side selects the vertical flow table
   * in recursiveLayoutParsing, Loop makes buildPTreeFromXml call processLoopSection, and Hide
   * makes elaborateXmlSectionElement return without rendering the Sub.
   */
  protected static final String PRTLAY_SIDE_STATEMENT = "Side";
  protected static final String PRTDIN_LOOP_STATEMENT = "Loop";
  protected static final String PRTVIS_HIDE_STATEMENT = "Hide";

  /**
   * PrtNewPage values. "before" and "after" put newPage calls around a section's content in
   * elaborateXmlSectionElement, and "inside" breaks pages between loop items in buildPTreeFromXml.
   * "none" is the default read there; "force" is not compared anywhere in this class.
   */
  protected static final String PRTNP_NONE_STATEMENT = "none";
  protected static final String PRTNP_BEFORE_STATEMENT = "before";
  protected static final String PRTNP_AFTER_STATEMENT = "after";
  protected static final String PRTNP_INSIDE_STATEMENT = "inside";
  protected static final String PRTNP_FORCE_STATEMENT = "force";

  /**
   * Version label: the parent's PDF_VERS followed by this generator's own suffix text.
   */
  public static final String PDF_VERS =
      UIDocGenerator.PDF_VERS + " Sch Generator subv. 1.4 del 17/01/2007";

  /**
   * Upper bound in milliseconds for every loop that waits for an external image answer on
   * UISocketServer. Each pass sleeps 100 ms, so 15000 gives roughly 150 checks before the method
   * gives up and returns null. The field is static and not final, so a change affects every caller
   * in the process.
   */
  static long MAX_CHART_GEN_TIME = 15000; // 15 secondi massimi

  // METHODS

  public UIPdfSchGenerator(MainGuiFrame aMainFrame, Document aXmlDocument) {
    // Shortest constructor: vertical orientation "V", no flat layout and no level limit, through
    // the chain below.
    this(aMainFrame, "V", aXmlDocument);
  }

  public UIPdfSchGenerator(MainGuiFrame aMainFrame, String aOrient,
                           Document aXmlDocument) {
    // Adds flat layout off and level limit -1, meaning no limit, then continues the constructor
    // chain.
    this(aMainFrame, aOrient, aXmlDocument, false, -1);
  }

  /**
   * Produces the complete output file and returns the closed iText document. It returns null when
   * aSetupElement is null, when applyDocumentSetup yields no document, or when no output path is
   * available. Any other failure is logged, and the document is still closed and returned.
   */
  public com.lowagie.text.Document generateDocument(Element aSetupElement)
  {
    if (aSetupElement == null)
      return null;
    // applyDocumentSetup, inherited, builds the iText document from the setup element. A null
    // result stops generation before any file is touched.
    iDocument = applyDocumentSetup(aSetupElement);
    if (iDocument == null)
      return null;
    try {
      // getGeneratedFilePath decides where the output goes. A null path returns null before a
      // stream is opened, so no empty file is left behind.
      File vOut = getGeneratedFilePath();
      if (vOut == null)
        return null;
      FileOutputStream vOutStream = new FileOutputStream(vOut);
      // iDocumentType selects the writer: 1 is RTF, 2 is HTML and any other value is PDF. The
      // writer has to be attached here, before populateDocument opens the document, because iText
      // only records content through writers that were registered before opening.
      if (iDocumentType == 1)
        iDocWriter = RtfWriter.getInstance(iDocument, vOutStream);
      else if (iDocumentType == 2)
        iDocWriter = HtmlWriter.getInstance(iDocument, vOutStream);
      else {
        // Only the PDF path gets strict image sequencing, which keeps images in the order they are
        // added instead of letting iText push them after following text, and also gets encryption
        // settings on the writer.
        iDocWriter = PdfWriter.getInstance(iDocument, vOutStream);
        ( (PdfWriter) iDocWriter).setStrictImageSequence(true);
        ( (PdfWriter) iDocWriter).setEncryption("".getBytes(), "loocupgenerator".getBytes(), 2580, false);
      }
    }
    catch (IOException e) {
      // An I/O or document error while creating the writer is only logged. Control still moves on
      // to populateDocument with whatever state was reached.
      LogManager.error(e);
    }
    catch (DocumentException ex) {
      LogManager.error(ex);
    }
    try {
      // Order matters. Content is laid out first; then generateIndex and, when iIsLegendaVisible
      // is set, generateLegend append to the same document. Each call returns the document that
      // the next one receives.
      iDocument = populateDocument(iDocument);
      iDocument = generateIndex(iDocument);
      if (iIsLegendaVisible)
        iDocument = generateLegend(iDocument);
    }
    catch (Exception e) {
      // A layout failure is logged as a generic exception. The document still reaches the close
      // call below, so the output file is finished with whatever was added.
      LogManager.logSYSOUT("Eccezione generica!");
      LogManager.error(e);
    }
    // Closing flushes the writer and completes the output file. It runs even after a caught
    // exception.
    if (iDocument != null)
      iDocument.close();

    return iDocument;
  } // end generateDocument

  public UIPdfSchGenerator(MainGuiFrame aMainFrame, String aOrientamento,
                           Document aXmlDocument, boolean aFlatDoc, int aMaxDepth) {
    // No document type override (-1) and no starting function. The setup element is then read from
    // the source XML by the constructor at 233.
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
    // Delegates with document type -1, which keeps the type already held by the parent.
    this(aMainFrame, aXmlDocument, aFlatDoc, aMaxLevel, -1);
  } // end UIPdfSchGenerator

  public UIPdfSchGenerator(MainGuiFrame aMainFrame, Document aXmlDocument,
                           boolean aFlatDoc, int aMaxLevel, int aDocumentType) {
    // Orientation "V" and no starting function. aDocumentType -1 leaves the parent's type in
    // place.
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
    // Vertical orientation and no level limit.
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
    // Reads the setup element from the source XML so that the full constructor receives it. A null
    // document gives a null setup element, which sends the full constructor down the path that
    // finds or asks for a setup itself.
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
    // aOpenProduced defaults to true.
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
    // After this call iXmlDoc holds the source document; the rest of the constructor reads it.
    super(aXmlDocument, false);
    iStartingFunction = aFunzione;
    iOpenProduced = aOpenProduced;
    // Registering the starting function as a managed DEC lets decodeDEC, with aExplodeLevel set,
    // recognise a link back to the same function through isManagedDec. It then prints an
    // unresolvable-link paragraph instead of generating that document again.
    if (iStartingFunction != null) {
      addToManagedDec(iStartingFunction);
    }
    // Stored for the setup dialog and for nested generators created in decodeDEC.
    iMainFrame = aMainFrame;
    iMaxLevel = aMaxLevel;

    // Default object given to the setup dialog as context when the source XML names no function.
    Oggetto vOggetto = new Oggetto("AR", "ART", "A01", "");
    // Inserimento per il titolo
    String vTitoloDocument = "PDF Loocup";
    // Two ways to settle the setup. Without an explicit setup element, the source XML, the file
    // setup and possibly a dialog decide it. With one, it is narrowed to its FRM part, and the
    // dialog appears only if DOC asks for it or iShowSetup is set.
    if (aSetupElement == null) {
      // When the source names a function, its three input objects are decoded into iOggetto1 to
      // iOggetto3. These replace the [OGG.T1] to [OGG.K3] placeholders in
      // recursiveElementExplosion and in the loop methods; when no function is named they stay
      // unset.
      String vFunzione = UIXmlUtilities.getFunzioneFromLoocupXmlDocument(iXmlDoc);
      if (!"".equalsIgnoreCase(vFunzione)) {
        UIFunctionDecoder vDecoder = new UIFunctionDecoder(vFunzione);
        UIFunInputStructure vFIStruct = null;
        if (vDecoder != null)
          vFIStruct = vDecoder.getFunInput();
        if (vFIStruct != null) {
          // Each object is built from type, parameter and code of the decoded input, with an empty
          // description. vOggetto copies the first object for the dialog.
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

      // The dialog title comes from the source XML when it exists; otherwise the fixed default set
      // above stays.
      if (iXmlDoc != null)
        vTitoloDocument = UIXmlUtilities.getTitolo2FromLoocupXmlDocument(iXmlDoc);

      Element vMainSetupElement = null;
      Element vProgramSetupElement = null;

      // A Setup element in the source with a Program child takes priority. Its FRM child becomes
      // the setup; when Program has no FRM, the current setup element is kept.
      Element vTempMainSetupEl = UIXmlUtilities.getSetupElementFromLoocupXml(iXmlDoc);
      if (vTempMainSetupEl != null && vTempMainSetupEl.element("Program") != null) {
        vMainSetupElement = vTempMainSetupEl;
        vProgramSetupElement = vMainSetupElement != null ? vMainSetupElement.element("Program") : null;
        iSetupElement = vProgramSetupElement != null ? vProgramSetupElement.element("FRM") : iSetupElement;
      }
      else if (iSetupElement == null) {
        // No usable setup. A suggestion document wrapping a copy of iFileSetupElement is prepared,
        // and the user is asked when iShowSetup is set. Otherwise the file setup is converted with
        // a title, a document line and a system line.
        Document vSuggDoc = null;
        if (iFileSetupElement != null) {
          // createCopy gives the suggestion document its own detached element, so the file setup
          // itself is not re-parented.
          vSuggDoc = UIXmlUtilities.buildDocumentFromXmlString("<Base/>");
          vSuggDoc.getRootElement().add(iFileSetupElement.createCopy());
        }
        if (iShowSetup) {
          iSetupElement = askForReportSetupElement(iMainFrame, vTitoloDocument,
              vOggetto,
              2, true, vSuggDoc);
        }
        else {
          // Example: system S1, environment ENV and user U give "Sistema S1, Ambiente ENV, Utente
          // U". The document line uses the first object's type, parameter and code, or a fixed
          // text when no object was decoded.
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
        // An existing setup element is shown in the dialog only on request. ShowSet="Yes" always
        // asks. A missing ShowSet asks only when iShowSetup is set. Any other value skips the
        // dialog. A setup without DOC asks only under iShowSetup.
        Element vDocEl = iSetupElement.element("DOC");
        if (vDocEl != null) {

          String vShowSet = vDocEl.attributeValue("ShowSet");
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
      // On this path the level limit comes from the viewer setting and replaces aMaxLevel. With an
      // explicit setup element, aMaxLevel stays in force.
      iMaxLevel = UIDocViewer.getMaxLevelDev(); // campo 'Livello Esp.Schede'
      // A cancelled dialog leaves no setup, and the constructor returns before iRootEl,
      // iDocumentType and FLAT_DOC are assigned.
      if (iSetupElement == null)
        return;
    }
    else {
      // Explicit setup path. retrieveFRMSetup, inherited, gives the FRM part, with
      // DEFAULT_PRINT_CFG_FILE as its second argument. When it returns null, the passed element
      // stays as the setup and no DOC check is made.
      iSetupElement = aSetupElement;

      Element vFrmEl = retrieveFRMSetup(iSetupElement, DEFAULT_PRINT_CFG_FILE);
      Element vDocEl = vFrmEl != null ? vFrmEl.element("DOC") : null;
      if (vFrmEl != null)
        iSetupElement = vFrmEl;
      if (vDocEl != null) { // Vedo se visualizzare il setup...

        String vShowSet = vDocEl.attributeValue("ShowSet");
        if ("Yes".equalsIgnoreCase(vShowSet)) { // Si..
          // With ShowSet="Yes" the dialog is seeded from the last saved print configuration text.
          // If that text does not parse, it falls back to a conversion of the FRM element.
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
    // Both paths end here. Without a setup element, nothing more is prepared.
    if (iSetupElement == null)
      return;

    // -1 keeps the document type the parent already holds; any other value replaces it.
    if (aDocumentType != -1)
      iDocumentType = aDocumentType;
    // FLAT_DOC is read later by parseXmlDocument and buildChartImageFromXml.
    FLAT_DOC = aFlatDoc;
    // In debug mode the full source XML is logged and also saved as recursive-pre.xml in the
    // temporary directory.
    if (MainApplication.DEBUG)
      LogManager.logSYSOUT("Documento da generare: " +
                           (iXmlDoc != null ? iXmlDoc.asXML() : ""));
    if (MainApplication.DEBUG)
      UIXmlUtilities.buildXmlFileFromDocument(iXmlDoc, UIFormModule.BASE_TMP_DIR + "recursive-pre.xml", true);
    // The root element is the data source for populateDocument and for the vertical flow tables in
    // the new layout. iXmlDoc must not be null at this point.
    iRootEl = iXmlDoc.getRootElement();
    if (iRootEl == null)
      return;
    Element vMainSetupElement = iRootEl.element("Setup");
    Element vProgramSetupElement =
        vMainSetupElement != null ? vMainSetupElement.element("Program") : null;
    iSetupElement = (iSetupElement != null ? iSetupElement :
                     vProgramSetupElement.element("FRM"));
  } // end UIPdfSchGenerator

  /**
   * Collects the Where value of every Target seen by recursiveElementExplosion. The list is never
   * cleared, so targets recorded in earlier calls on this instance also keep later matching Subs,
   * by Tit or Id, from being expanded.
   */
  ArrayList iTargetList = new ArrayList();

  /**
   * Expands dynamic content in place. For each Dati element whose Funzione is set, the function is
   * called and its reply, without Service, Messaggi, Esito and Styles and already expanded one
   * level deeper, is attached under that Dati. Returns aSezEl itself, now modified. A positive
   * aMaxLevel stops the descent once aLevel reaches it; zero or a negative value means no limit.
   */
  public Element recursiveElementExplosion(Element aSezEl, int aLevel,
                                           int aMaxLevel)
  {
    // Because the path starts with //, it is evaluated from the root of aSezEl's document, not
    // only below aSezEl. Copying the result into a new list keeps the loop stable while children
    // are added to the tree.
    ArrayList vNodeList = new ArrayList(aSezEl.
                                        selectNodes("//Dati"));
    // Example: with aMaxLevel 2, calls at levels 0 and 1 expand their Dati, and the call at level
    // 2 returns its element untouched. With -1 this test never triggers.
    if (aMaxLevel >= 1 && aLevel >= aMaxLevel)
      return aSezEl;
    ListIterator i = vNodeList.listIterator();
    while (i.hasNext())
    {
      Element vDatiEl = (Element) i.next();
      Element vDatiParent = vDatiEl.getParent();
      // Targets declared next to this Dati record the Subs they name. processLoopDynSection later
      // finds those Subs through the same Where value, by Id and then by Tit.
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
      // A Dati under Parent under Sub is left unexpanded when that Sub's Tit or Id was recorded as
      // a target. Targets are added as the loop goes, so a target listed after its Sub in document
      // order does not hold that Sub back.
      if (vDatiParent.getParent() != null && "Sub".equalsIgnoreCase(vDatiParent.
          getParent().getName()))
      {
        vIsTarget = iTargetList.contains(vDatiParent.getParent().
                                         attributeValue("Tit")) || iTargetList.contains(vDatiParent.getParent().
            attributeValue("Id"));
      }
      if (vDatiEl != null && !vIsTarget)
      {
        // A Dati without a Funzione attribute is left as it is.
        String vFunzione = vDatiEl.attributeValue("Funzione");
        if (vFunzione != null)
        {
          // GESTIONE FUNZIONI SPECIALI
          if (vFunzione.indexOf("[OGG.T1]") > -1)
          {
            // The [OGG.*] placeholders take the type (T), parameter (P) or code (K) of the object
            // with the same number decoded in the constructor. Example: [OGG.K1] becomes
            // iOggetto1's code.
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
          // The function string is decoded into an input structure. A string that does not decode
          // gives null, and this Dati is left as it is.
          UIFunInputStructure vFunInputStructure = new UIFunctionDecoder(
              vFunzione).getFunInput();
          if (vFunInputStructure != null)
          {
            // EDT and HTM calls are rewritten to program FRM, function JATRE_34C, method DOC
            // before the request. The prefix tests further down still read the original function
            // text, so an EDT call is still recognised by "F(EDT".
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
            // Every service call in this class uses message type JS and message FUN. The reply is
            // XML text, or null when nothing came back.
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
              // A reply that does not parse is skipped without a message.
              Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(vDataXml);
              if (vDoc != null)
              {
                // Only content is grafted. Service, Messaggi, Esito and Styles are detached from
                // the reply root; retrieveXml removes Layout instead of Styles.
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
                // vNodeName is taken before the renaming below, so the SCH test further down still
                // applies to an SCH parent renamed to another kind.
                String vNodeName = vDatiParent.getName();
                if (MainApplication.DEBUG)
                {
                  LogManager.logSYSOUT("#####################vDatiParent= \n" +
                                  vDatiParent.asXML());
                }
                // The Dati parent is renamed by function prefix, but only when it was DYN or SCH,
                // so that elaborateXmlSectionElement later finds the matching kind. F(EXB becomes
                // MAT, F(; GAU, F(EXA CHA, F(EDT and F(HTM TXT, F(TRE TRE and F(TRA TRA. Example:
                // a DYN whose Funzione starts with "F(EXB;" ends up as MAT.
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

                // A parent that was SCH receives copies of each Sez of the reply directly under
                // Dati; any other parent receives a copy of the whole reply root. Every copied Sez
                // is written to the error log, tagged with the Dati name.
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
    // The same element that was passed in is returned, now with the grafted content.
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
    // Sets title, author and creation date, then opens the document through buildDocumentAndOpen.
    // Metadata goes first because iText accepts these header entries only before the document is
    // opened.
    com.lowagie.text.Document vDocument = aDoc;
    // The root's Testo attribute is the title, with "No title" when it is absent.
    String vDocumentTitle = iRootEl.attributeValue("Testo", "No title");
    vDocument.addAuthor("Made by Loocup");
    vDocument.addCreationDate();
    vDocument.addTitle(vDocumentTitle);
    // The second argument asks for header and footer handling whenever either element was
    // configured. The returned document replaces the local reference.
    vDocument = buildDocumentAndOpen(vDocument,
                                     iHeadElement != null || iFooterElement != null);
    // iIsNewLayout selects the four-argument elaborateXmlDocument, which renders each Layout Sez
    // as a vertical flow table. Otherwise recursiveLayoutParsing builds chapters and sections.
    try {
      // Inizio la scansione del documento
      if (iIsNewLayout)
        elaborateXmlDocument(iRootEl, true, null, true);
      else
        elaborateXmlDocument(iRootEl, true, null);
    }
    catch (Exception e) {
      // A layout error is logged, and the opened document is still returned so that
      // generateDocument can close it.
      LogManager.logSYSOUT("Eccezione generica!");
      LogManager.error(e);
    }
    return vDocument;
  } // end populateDocument



    /**
     * For each object element of the looping element runs its Exec function,
     * fetches the resulting XML and adds it to the given section.
     */
    public void processLoopSection(Element aLoopingElement, Section aSectionToAddTo, boolean aNewPageOnLoop)
    {
        // The .// path keeps the search among descendants of the loop element. Each Oggetto found
        // is one loop item, and its position i controls page breaks.
        List vNodeList = aLoopingElement.selectNodes(".//Oggetto");
        {
            for (int i = 0; i < vNodeList.size(); i++)
            {
                Element vXmlObj = (Element) vNodeList.get(i);
                vXmlObj.attributeValue("Nome", "");
                vXmlObj.attributeValue("Tipo", "");
                vXmlObj.attributeValue("Parametro", "");
                vXmlObj.attributeValue("Codice", "");
                vXmlObj.attributeValue("Testo", "");
                // Only the Exec attribute drives an item. An Oggetto whose Exec is missing or
                // empty adds nothing to the output.
                String vExec = vXmlObj.attributeValue("Exec", "");

                if ("".equalsIgnoreCase(vExec) == false)
                {
                    String vFunzione = vExec;
                    if (vFunzione != null)
                    {
                        // Replace the SCH object placeholders in the function
                        if (vFunzione.indexOf("[OGG.T1]") > -1)
                        {
                            // Each [OGG.*] placeholder found is replaced in turn with the type,
                            // parameter or code of the matching object from the constructor, so a
                            // function may mix several of them.
                            vFunzione = StringUtility.replace(vFunzione, "[OGG.T1]", iOggetto1.getTipo());
                        }
                        if (vFunzione.indexOf("[OGG.T2]") > -1)
                        {
                            vFunzione = StringUtility.replace(vFunzione, "[OGG.T2]", iOggetto2.getTipo());
                        }
                        if (vFunzione.indexOf("[OGG.T3]") > -1)
                        {
                            vFunzione = StringUtility.replace(vFunzione, "[OGG.T3]", iOggetto3.getTipo());
                        }
                        if (vFunzione.indexOf("[OGG.P1]") > -1)
                        {
                            vFunzione = StringUtility.replace(vFunzione, "[OGG.P1]", iOggetto1.getParametro());
                        }
                        if (vFunzione.indexOf("[OGG.P2]") > -1)
                        {
                            vFunzione = StringUtility.replace(vFunzione, "[OGG.P2]", iOggetto2.getParametro());
                        }
                        if (vFunzione.indexOf("[OGG.P3]") > -1)
                        {
                            vFunzione = StringUtility.replace(vFunzione, "[OGG.P3]", iOggetto3.getParametro());
                        }
                        if (vFunzione.indexOf("[OGG.K1]") > -1)
                        {
                            vFunzione = StringUtility.replace(vFunzione, "[OGG.K1]", iOggetto1.getCodice());
                        }
                        if (vFunzione.indexOf("[OGG.K2]") > -1)
                        {
                            vFunzione = StringUtility.replace(vFunzione, "[OGG.K2]", iOggetto2.getCodice());
                        }
                        if (vFunzione.indexOf("[OGG.K3]") > -1)
                        {
                            vFunzione = StringUtility.replace(vFunzione, "[OGG.K3]", iOggetto3.getCodice());
                        }
                        if (MainApplication.DEBUG)
                        {
                            LogManager.logSYSOUT("Trovata funzione= " + vFunzione);
                        }
                        // A function that does not decode skips this item.
                        UIFunInputStructure vFunInputStructure = new UIFunctionDecoder(vFunzione).getFunInput();
                        if (vFunInputStructure != null)
                        {
                            // For loop items, EDT and HTM calls go out as program HTM, function
                            // JATRE_34C, method DOC. recursiveElementExplosion sends the same
                            // calls as program FRM instead.
                            if ("EDT".equalsIgnoreCase(vFunInputStructure.getProgramma()) || "HTM".equalsIgnoreCase(vFunInputStructure.getProgramma()))
                            {
                                if (MainApplication.DEBUG)
                                {
                                    LogManager.logSYSOUT("Override della funzione " + vFunInputStructure.toString());
                                }
                                vFunInputStructure.setProgramma("HTM");
                                vFunInputStructure.setFunzione("JATRE_34C");
                                vFunInputStructure.setMetodo("DOC");
                                if (MainApplication.DEBUG)
                                {
                                    LogManager.logSYSOUT("In " + vFunInputStructure.toString());
                                }
                            }
                            UIXmlService vDataXmlService = new UIXmlService(vFunInputStructure);
                            vDataXmlService.setTipoMessaggio("JS");
                            vDataXmlService.setMessaggio("FUN");
                            // The request blocks until the service answers. A null reply adds
                            // nothing and causes no page break.
                            String vDataXml = vDataXmlService.requestXML(MainGuiFrame.getClientSessionID(), MainGuiFrame.getServerSessionID());

                            if (vDataXml != null)
                            {
                                // With aNewPageOnLoop, every item after the first that got a reply
                                // starts on a new page. A page-break failure is logged and the
                                // item is still rendered.
                                if (aNewPageOnLoop && i > 0)
                                {
                                    try
                                    {
                                        iDocument.newPage();
                                    }
                                    catch (DocumentException ex)
                                    {
                                        LogManager.error(ex);

                                    }
                                }
                                if (MainApplication.DEBUG)
                                {
                                    LogManager.logSYSOUT("Recuperato: "+ vDataXml);
                                }
                                // A reply that does not parse is skipped.
                                Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(vDataXml);
                                if (vDoc != null)
                                {
                                    // The reply is wrapped as Sub, then Parent, then Dati, then a
                                    // copy of the reply, in a new document, giving the same shape
                                    // as an ordinary Sub. Parent is then renamed by the function
                                    // prefix so that elaborateXmlSectionElement picks the right
                                    // renderer.
                                    Element vRoot = vDoc.getRootElement();
                                    Element vRootCopy = vRoot.createCopy();
                                    Element vSubEl = DocumentHelper.createElement("Sub");
                                    Document vSubDoc = DocumentHelper.createDocument(vSubEl);
                                    Element vDatiParent = vSubEl.addElement("Parent");
                                    Element vDatiEl = vDatiParent.addElement("Dati");
                                    vDatiParent.getName();
                                    vDatiEl.add(vRootCopy);
                                    // Prefix mapping: F(EXB gives MAT, F(; gives GAU, F(EXA gives
                                    // CHA, F(EDT and F(HTM give TXT, F(TRE gives TRE, F(TRA gives
                                    // TRA, F(EXD gives SCH. Any other prefix leaves the name
                                    // Parent, and the Sub falls to the unrecognised-element
                                    // branch.
                                    if (vFunzione.startsWith("F(EXB"))
                                    {
                                        vDatiParent.setName("MAT");

                                    }
                                    else if (vFunzione.startsWith("F(;"))
                                    {
                                        vDatiParent.setName("GAU");

                                    }
                                    else if (vFunzione.startsWith("F(EXA"))
                                    {
                                        vDatiParent.setName("CHA");
                                    }
                                    else if (vFunzione.startsWith("F(EDT"))
                                    {
                                        vDatiParent.setName("TXT");
                                    }
                                    else if (vFunzione.startsWith("F(HTM"))
                                    {
                                        vDatiParent.setName("TXT");
                                    }
                                    else if (vFunzione.startsWith("F(TRE"))
                                    {
                                        vDatiParent.setName("TRE");
                                    }
                                    else if (vFunzione.startsWith("F(TRA"))
                                    {
                                        vDatiParent.setName("TRA");
                                    }
                                    else if (vFunzione.startsWith("F(EXD"))
                                    {
                                        vDatiParent.setName("SCH");
                                    }
                                    try
                                    {

                                        // The section title is the reply's Service Titolo2, styled
                                        // with the TSEC phrase definition when one exists. SCH
                                        // replies get an empty title. Without a Service element
                                        // the title stays null, and elaborateXmlSectionElement
                                        // falls back to the Sub's Tit, which is empty for this
                                        // generated Sub.
                                        Element vEl = vRoot.element("Service");
                                        UIStyledParagraph vTit = null;
                                        if (vEl != null)
                                        {
                                            String vTitString = "SCH".equalsIgnoreCase(vDatiParent.getName()) ? "": vEl.attributeValue(
                                                    "Titolo2");
                                            if (vTitString != null)
                                            {
                                                Phrase vParTSec = (Phrase) iPhraseTableDefinition.get("TSEC");
                                                // A leading of -1 is passed when TSEC is not
                                                // configured, as in the other title paragraphs of
                                                // this class.
                                                float vParTSecLeading = vParTSec != null ? vParTSec.leading(): -1f;

                                                Font vTitleFont = vParTSec != null ? vParTSec.font(): FONT_SECTION_TITLE;
                                                vTit = new UIStyledParagraph(vTitString, vTitleFont, vParTSecLeading);
                                            }
                                        }
                                        // Every loop item is added at depth 10 into the caller's
                                        // section. elaborateXmlSectionElement adds the section and
                                        // its content to iDocument itself.
                                        elaborateXmlSectionElement(vSubDoc.getRootElement(), aSectionToAddTo, 10, vTit);
                                    }
                                    catch (BadElementException ex)
                                    {
                                        LogManager.error(ex);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Like processLoopSection, but the function is taken from the Dati element
     * of the target Sub (found by Id or Tit) and filled with each object's data.
     */
    public void processLoopDynSection(Element aLoopingElement, Section aSectionToAddTo, boolean aNewPageOnLoop)
    {
        // vExec holds the function text that drives each item. It starts null and is set only when
        // a target Sub with a Funzione is found.
        String vExec = null;
        String vWhere = null;
        String vTargetFunzione = null;

        if (aLoopingElement != null)
        {
            // Only the first Target of the Targets element is read. Its Where value names the
            // template Sub, looked up by Id first and then by Tit.
            Element vTargetsEl = aLoopingElement.element("Targets");
            if (vTargetsEl != null)
            {
                Element vSingleTargetEl = vTargetsEl.element("Target");
                if (vSingleTargetEl != null)
                {
                    vSingleTargetEl.attributeValue("Exec");
                    vWhere = vSingleTargetEl.attributeValue("Where");
                    if (vWhere != null)
                    {
                        // This walk up to the root feeds only the debug log below.
                        Element vParentEl = aLoopingElement.getParent();
                        while (!vParentEl.isRootElement())
                        {
                            vParentEl = vParentEl.getParent();
                        }
                        if (MainApplication.DEBUG)
                        {
                            LogManager.logSYSOUT(vParentEl.getName());
                        }
                        // Because the path starts with //, the whole document is searched for the
                        // Sub.
                        Element vTarget = (Element) aLoopingElement.selectSingleNode("//Sub[@Id='" + vWhere + "']");
                        if (vTarget == null)
                        {
                            vTarget = (Element) aLoopingElement.selectSingleNode("//Sub[@Tit='" + vWhere + "']");
                        }
                        if (vTarget != null)
                        {
                            // The template function is the Funzione of the first Dati below the
                            // target Sub. With no target, or a target without a Funzione, vExec
                            // stays null and no item is rendered.
                            Element vDatiEl = (Element) vTarget.selectSingleNode(".//Dati");
                            vTargetFunzione = vDatiEl.attributeValue("Funzione");
                            if (vTargetFunzione != null)
                            {
                                vExec = vTargetFunzione;
                            }
                            if (MainApplication.DEBUG)
                            {
                                LogManager.logSYSOUT(vTarget.asXML());
                            }
                        }
                    }
                }
            }

        }


        // Each Oggetto under the loop element is one item. Its Tipo, Parametro and Codice fill the
        // [T1], [P1] and [K1] placeholders.
        List vNodeList = aLoopingElement.selectNodes(".//Oggetto");
        {
            for (int i = 0; i < vNodeList.size(); i++)
            {
                Element vXmlObj = (Element) vNodeList.get(i);
                vXmlObj.attributeValue("Nome", "");
                String vTipo = vXmlObj.attributeValue("Tipo", "");
                String vParametro = vXmlObj.attributeValue("Parametro", "");
                String vCodice = vXmlObj.attributeValue("Codice", "");
                vXmlObj.attributeValue("Testo", "");
                if (vExec != null)
                {
                    vExec = vXmlObj.attributeValue("Exec", "");
                }


                if ("".equalsIgnoreCase(vExec) == false)
                {
                    String vFunzione = vExec;
                    if (vFunzione != null)
                    {
                        // Replace the current object's placeholders, then the SCH object ones
                        if (vFunzione.indexOf("[T1]") > -1)
                        {
                            // Example: "F(EXB;X;Y)1([T1];[P1];[K1])" with an Oggetto of Tipo AR,
                            // Parametro ART and Codice A01 becomes "F(EXB;X;Y)1(AR;ART;A01)". The
                            // [OGG.*] placeholders are replaced afterwards from the constructor's
                            // objects.
                            vFunzione = StringUtility.replace(vFunzione, "[T1]", vTipo);
                        }
                        if (vFunzione.indexOf("[P1]") > -1)
                        {
                            vFunzione = StringUtility.replace(vFunzione, "[P1]", vParametro);
                        }
                        if (vFunzione.indexOf("[K1]") > -1)
                        {
                            vFunzione = StringUtility.replace(vFunzione, "[K1]", vCodice);
                        }
                        if (vFunzione.indexOf("[OGG.T1]") > -1)
                        {
                            vFunzione = StringUtility.replace(vFunzione, "[OGG.T1]", iOggetto1.getTipo());
                        }
                        if (vFunzione.indexOf("[OGG.T2]") > -1)
                        {
                            vFunzione = StringUtility.replace(vFunzione, "[OGG.T2]", iOggetto2.getTipo());
                        }
                        if (vFunzione.indexOf("[OGG.T3]") > -1)
                        {
                            vFunzione = StringUtility.replace(vFunzione, "[OGG.T3]", iOggetto3.getTipo());
                        }
                        if (vFunzione.indexOf("[OGG.P1]") > -1)
                        {
                            vFunzione = StringUtility.replace(vFunzione, "[OGG.P1]", iOggetto1.getParametro());
                        }
                        if (vFunzione.indexOf("[OGG.P2]") > -1)
                        {
                            vFunzione = StringUtility.replace(vFunzione, "[OGG.P2]", iOggetto2.getParametro());
                        }
                        if (vFunzione.indexOf("[OGG.P3]") > -1)
                        {
                            vFunzione = StringUtility.replace(vFunzione, "[OGG.P3]", iOggetto3.getParametro());
                        }
                        if (vFunzione.indexOf("[OGG.K1]") > -1)
                        {
                            vFunzione = StringUtility.replace(vFunzione, "[OGG.K1]", iOggetto1.getCodice());
                        }
                        if (vFunzione.indexOf("[OGG.K2]") > -1)
                        {
                            vFunzione = StringUtility.replace(vFunzione, "[OGG.K2]", iOggetto2.getCodice());
                        }
                        if (vFunzione.indexOf("[OGG.K3]") > -1)
                        {
                            vFunzione = StringUtility.replace(vFunzione, "[OGG.K3]", iOggetto3.getCodice());
                        }
                        if (MainApplication.DEBUG)
                        {
                            LogManager.logSYSOUT("Trovata funzione= " + vFunzione);
                        }
                        UIFunInputStructure vFunInputStructure = new UIFunctionDecoder(vFunzione).getFunInput();
                        if (vFunInputStructure != null)
                        {
                            // EDT and HTM calls are rewritten to program HTM, function JATRE_34C,
                            // method DOC, as in processLoopSection.
                            if ("EDT".equalsIgnoreCase(vFunInputStructure.getProgramma()) || "HTM".equalsIgnoreCase(vFunInputStructure.getProgramma()))
                            {
                                if (MainApplication.DEBUG)
                                {
                                    LogManager.logSYSOUT("Override della funzione " + vFunInputStructure.toString());
                                }
                                vFunInputStructure.setProgramma("HTM");
                                vFunInputStructure.setFunzione("JATRE_34C");
                                vFunInputStructure.setMetodo("DOC");
                                if (MainApplication.DEBUG)
                                {
                                    LogManager.logSYSOUT("In " + vFunInputStructure.toString());
                                }
                            }
                            UIXmlService vDataXmlService = new UIXmlService(vFunInputStructure);
                            vDataXmlService.setTipoMessaggio("JS");
                            vDataXmlService.setMessaggio("FUN");
                            String vDataXml = vDataXmlService.requestXML(MainGuiFrame.getClientSessionID(), MainGuiFrame.getServerSessionID());

                            if (vDataXml != null)
                            {
                                // With aNewPageOnLoop, every item after the first that got a reply
                                // starts a new page.
                                if (aNewPageOnLoop && i > 0)
                                {
                                    try
                                    {
                                        iDocument.newPage();
                                    }
                                    catch (DocumentException ex)
                                    {
                                        LogManager.error(ex);

                                    }
                                }
                                if (MainApplication.DEBUG)
                                {
                                    LogManager.logSYSOUT("Recuperato: "+ vDataXml);
                                }
                                Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(vDataXml);
                                if (vDoc != null)
                                {
                                    Element vRoot = vDoc.getRootElement();
                                    Element vRootCopy = vRoot.createCopy();
                                    Element vSubEl = DocumentHelper.createElement("Sub");
                                    Document vSubDoc = DocumentHelper.createDocument(vSubEl);
                                    Element vDatiParent = vSubEl.addElement("Parent");
                                    Element vDatiEl = vDatiParent.addElement("Dati");
                                    vDatiParent.getName();
                                    // Same wrapping as processLoopSection: the reply sits under
                                    // Sub, Parent, Dati, and Parent is renamed from the function
                                    // prefix on the next lines.
                                    vDatiEl.add(vRootCopy);
                                    if (vFunzione.startsWith("F(EXB"))
                                    {
                                        vDatiParent.setName("MAT");

                                    }
                                    else if (vFunzione.startsWith("F(;"))
                                    {
                                        vDatiParent.setName("GAU");

                                    }
                                    else if (vFunzione.startsWith("F(EXA"))
                                    {
                                        vDatiParent.setName("CHA");
                                    }
                                    else if (vFunzione.startsWith("F(EDT"))
                                    {
                                        vDatiParent.setName("TXT");
                                    }
                                    else if (vFunzione.startsWith("F(HTM"))
                                    {
                                        vDatiParent.setName("TXT");
                                    }
                                    else if (vFunzione.startsWith("F(TRE"))
                                    {
                                        vDatiParent.setName("TRE");
                                    }
                                    else if (vFunzione.startsWith("F(TRA"))
                                    {
                                        vDatiParent.setName("TRA");
                                    }
                                    else if (vFunzione.startsWith("F(EXD"))
                                    {
                                        vDatiParent.setName("SCH");
                                    }
                                    try
                                    {

                                        Element vEl = vRoot.element("Service");
                                        UIStyledParagraph vTit = null;
                                        if (vEl != null)
                                        {
                                            String vTitString = "SCH".equalsIgnoreCase(vDatiParent.getName()) ? "": vEl.attributeValue(
                                                    "Titolo2");
                                            if (vTitString != null)
                                            {
                                                Phrase vParTSec = (Phrase) iPhraseTableDefinition.get("TSEC");
                                                float vParTSecLeading = vParTSec != null ? vParTSec.leading(): -1f;

                                                Font vTitleFont = vParTSec != null ? vParTSec.font(): FONT_SECTION_TITLE;
                                                vTit = new UIStyledParagraph(vTitString, vTitleFont, vParTSecLeading);
                                            }
                                        }
                                        // Each item is added at depth 10 to the caller's section,
                                        // titled from the reply's Service Titolo2 unless it is a
                                        // SCH.
                                        elaborateXmlSectionElement(vSubDoc.getRootElement(), aSectionToAddTo, 10, vTit);
                                    }
                                    catch (BadElementException ex)
                                    {
                                        LogManager.error(ex);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Renders one Sub. Its first child found among IMG, LAB, IML, MAT, HTM or PDF, TXT, CHA, GAU,
     * SEM, TRE, TRA, DYN, SCH and Sez decides the content; a Section is added to aToAddTo, and
     * section plus content are added to iDocument. Returns true for a hidden Sub or when both a
     * section and content were added, and false otherwise. aLevel is passed to addSection as its
     * number-depth argument.
     */
    public boolean elaborateXmlSectionElement(Element aElement, Section aToAddTo, int aLevel, UIStyledParagraph aSectionTitleText) throws BadElementException {
        boolean vRetIfAddChapter = true;
        Element vSubEl = aElement;
        Section vSection = null;

        UIStyledPhrase vUIPdfPhrase = null;
        PdfPCell vCell = null;

        com.lowagie.text.Element[] vElToAdd = null;

        // The raw XML is kept for debug output and for the red fallback paragraph made by
        // getUnmanagedParagraph.
        String vXmlString = vSubEl.asXML();
        // Hidden sections are skipped but still count as handled
        if ("Hide".equalsIgnoreCase(vSubEl.attributeValue("PrtVis", ""))) {
            return true;
        }

        // A Tit of *NONE means the section carries no title, so it is blanked.
        String vSubTit = vSubEl.attributeValue("Tit", "");
        if ("*NONE".equalsIgnoreCase(vSubTit)) {
            if (MainApplication.DEBUG) {
                LogManager.logSYSOUT("vSubTit= *NONE ---> lo sbianco");
            }
            vSubTit = "";
        }

        // The TSEC phrase definition, when configured, supplies the section title font and
        // leading. Otherwise FONT_SECTION_TITLE with leading -1 is used.
        Phrase vParTSec = (Phrase) iPhraseTableDefinition.get("TSEC");
        Font vTitleFont = (vParTSec != null) ? vParTSec.font() : FONT_SECTION_TITLE;
        float vParTSecLeading = (vParTSec != null) ? vParTSec.leading() : -1f;

        if (vSubEl.element("IMG") != null) {
            // The section is created with the given title, which may be null. When the caller
            // passed no title, setTitle then uses the Sub's own Tit. Number depth 20 shows section
            // numbers and 0 hides them; every branch below repeats this set-up.
            vSection = aToAddTo.addSection(aSectionTitleText, aLevel);
            if (isSectionNumberVisible()) {
                vSection.setNumberDepth(20);
            } else {
                vSection.setNumberDepth(0);
            }
            if (aSectionTitleText != null) {
                vSection.setTitle(aSectionTitleText);
            } else {
                vSection.setTitle(new UIStyledParagraph(vSubTit, vTitleFont, vParTSecLeading));
            }
            // buildImageFromXml always returns a one-element array. Its element is null when table
            // creation failed.
            vElToAdd = buildImageFromXml(vSubEl.element("IMG"));
        } else if (vSubEl.element("LAB") != null) {
            vSection = aToAddTo.addSection(aSectionTitleText, aLevel);
            if (isSectionNumberVisible()) {
                vSection.setNumberDepth(20);
            } else {
                vSection.setNumberDepth(0);
            }
            if (aSectionTitleText != null) {
                vSection.setTitle(aSectionTitleText);
            } else {
                vSection.setTitle(new UIStyledParagraph(vSubTit, vTitleFont, vParTSecLeading));
            }
            // Labels come back as a one-cell PdfPTable for every document type.
            vElToAdd = buildLabelFromXml(vSubEl.element("LAB"));
        } else if (vSubEl.element("IML") != null) {
            vSection = aToAddTo.addSection(aSectionTitleText, aLevel);
            if (isSectionNumberVisible()) {
                vSection.setNumberDepth(20);
            } else {
                vSection.setNumberDepth(0);
            }
            if (aSectionTitleText != null) {
                vSection.setTitle(aSectionTitleText);
            } else {
                vSection.setTitle(new UIStyledParagraph(vSubTit, vTitleFont, vParTSecLeading));
            }
            // RTF and HTML (types 1 and 2) use the older Table class; PDF uses PdfPTable, which
            // only the PDF writer renders.
            if (iDocumentType == 1 || iDocumentType == 2) {
                vElToAdd = buildImageListFromXml(vSubEl.element("IML"));
            } else {
                vElToAdd = buildImagePListFromXml(vSubEl.element("IML"));
            }
        } else if (vSubEl.element("MAT") != null) {
            // Splitting follows the instance flag here. The MAT Setup's PDFSplit attribute can
            // override it inside buildPTableFromXml.
            boolean vSplittedTable = iIsSplittedTable;
            vSection = aToAddTo.addSection(aSectionTitleText, aLevel);
            if (isSectionNumberVisible()) {
                vSection.setNumberDepth(20);
            } else {
                vSection.setNumberDepth(0);
            }
            if (aSectionTitleText != null) {
                vSection.setTitle(aSectionTitleText);
            } else {
                vSection.setTitle(new UIStyledParagraph(vSubTit, vTitleFont, vParTSecLeading));
            }
            if (MainApplication.DEBUG) {
                LogManager.logSYSOUT("Aggiungo in Cell= " + vXmlString);
            }
            if (iDocumentType == 1 || iDocumentType == 2) {
                vElToAdd = buildTableFromXml(vSubEl.element("MAT"));
            } else {
                try {
                    // In split mode buildPTableFromXml adds the section and writes the rows
                    // itself, then returns null. vElToAdd stays null, nothing more is added below,
                    // and the method returns false.
                    vElToAdd = buildPTableFromXml(vSubEl.element("MAT"), vSection, vSplittedTable);
                } catch (Exception ex) {
                    // Any failure while building the table is logged, leaves vElToAdd null and
                    // keeps the section out of the document.
                    LogManager.error(ex);
                }
            }
        } else if (vSubEl.element("HTM") != null || vSubEl.element("PDF") != null) {
            vSection = aToAddTo.addSection(aSectionTitleText, aLevel);
            if (isSectionNumberVisible()) {
                vSection.setNumberDepth(20);
            } else {
                vSection.setNumberDepth(0);
            }
            if (aSectionTitleText != null) {
                vSection.setTitle(aSectionTitleText);
            } else {
                vSection.setTitle(new UIStyledParagraph(vSubTit, vTitleFont, vParTSecLeading));
            }
            // HTM wins over PDF when both are present. A UIDoc with a Link URL becomes a file
            // link. Base or UiForm content becomes text. Anything else prints the raw XML in red.
            // A Link whose URL is empty leaves no content, so the section is dropped.
            Element vSubSezEl = vSubEl.element("HTM");
            if (vSubSezEl == null) {
                vSubSezEl = vSubEl.element("PDF");
            }
            Element vDatiEl = (vSubSezEl != null) ? vSubSezEl.element("Dati") : null;
            if (vDatiEl != null) {
                Element vUIDocEl = vDatiEl.element("UIDoc");
                if (vUIDocEl != null) {
                    Element vLinksEl = vUIDocEl.element("Links");
                    if (vLinksEl != null) {
                        Element vLinkSingleEl = vLinksEl.element("Link");
                        if (vLinkSingleEl != null) {
                            String vLinkAttr = vLinkSingleEl.attributeValue("URL", "");
                            if (!"".equalsIgnoreCase(vLinkAttr)) {
                                // The DEC string asks for an object of type J1 whose parameter
                                // starts with PATH and whose code is the URL, with layout GK.
                                // decodeDEC turns that into an anchor to the file or URL, showing
                                // the object icon and the code.
                                vElToAdd = decodeDEC("T(J1) P(PATHFILE) K(" + vLinkAttr + ") O(GK)");
                            }
                        } else {
                            vElToAdd = getUnmanagedParagraph(vXmlString);
                        }
                    } else {
                        vElToAdd = getUnmanagedParagraph(vXmlString);
                    }
                } else if (vDatiEl.element("Base") != null || vDatiEl.element("UiForm") != null) {
                    // Content is read from the HTM child, the same element the Dati check above
                    // was made on.
                    vElToAdd = buildTextFromXml(vSubEl.element("HTM"));
                } else {
                    vElToAdd = getUnmanagedParagraph(vXmlString);
                }
            } else {
                vElToAdd = getUnmanagedParagraph(vXmlString);
            }
        } else if (vSubEl.element("TXT") != null) {
            vSection = aToAddTo.addSection(aSectionTitleText, aLevel);
            if (isSectionNumberVisible()) {
                vSection.setNumberDepth(20);
            } else {
                vSection.setNumberDepth(0);
            }
            if (aSectionTitleText != null) {
                vSection.setTitle(aSectionTitleText);
            } else {
                vSection.setTitle(new UIStyledParagraph(vSubTit, vTitleFont, vParTSecLeading));
            }
            // TXT content goes through buildTextFromXml, which converts the inline tags by means
            // of convertTag.
            vElToAdd = buildTextFromXml(vSubEl.element("TXT"));
        } else if (vSubEl.element("CHA") != null) {
            // CHA, GAU and SEM share one path. The element is sent to the external renderer, and
            // the image comes back as a Table for RTF and HTML or as a PdfPTable for PDF.
            Element vChaEl = vSubEl.element("CHA");
            vSection = aToAddTo.addSection(aSectionTitleText, aLevel);
            if (isSectionNumberVisible()) {
                vSection.setNumberDepth(20);
            } else {
                vSection.setNumberDepth(0);
            }
            if (aSectionTitleText != null) {
                vSection.setTitle(aSectionTitleText);
            } else {
                vSection.setTitle(new UIStyledParagraph(vSubTit, vTitleFont, vParTSecLeading));
            }
            if (vChaEl != null && MainApplication.DEBUG) {
                LogManager.logSYSOUT("????????????????????????????????????????????????\n" + vChaEl.asXML());
            }
            // RTF and HTML charts go through buildChartFromXml, whose null result when no image
            // came back leaves the section out.
            if (iDocumentType == 1 || iDocumentType == 2) {
                com.lowagie.text.Element[] vArr = { new Paragraph("SOSTITUISCE CHA") };
                vElToAdd = buildChartFromXml(vSubEl.element("CHA"));
            } else {
                com.lowagie.text.Element[] vArr = { new Paragraph("SOSTITUISCE CHA") };
                vElToAdd = buildPChartFromXml(vSubEl.element("CHA"));
            }
        } else if (vSubEl.element("GAU") != null) {
            Element vChaEl = vSubEl.element("GAU");
            vSection = aToAddTo.addSection(aSectionTitleText, aLevel);
            if (isSectionNumberVisible()) {
                vSection.setNumberDepth(20);
            } else {
                vSection.setNumberDepth(0);
            }
            if (aSectionTitleText != null) {
                vSection.setTitle(aSectionTitleText);
            } else {
                vSection.setTitle(new UIStyledParagraph(vSubTit, vTitleFont, vParTSecLeading));
            }
            if (vChaEl != null && MainApplication.DEBUG) {
                LogManager.logSYSOUT("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&\n" + vChaEl.asXML());
            }
            if (iDocumentType == 1 || iDocumentType == 2) {
                com.lowagie.text.Element[] vArr = { new Paragraph("SOSTITUISCE GAU") };
                vElToAdd = buildChartFromXml(vSubEl.element("GAU"));
            } else {
                com.lowagie.text.Element[] vArr = { new Paragraph("SOSTITUISCE GAU") };
                vElToAdd = buildPChartFromXml(vSubEl.element("GAU"));
            }
        } else if (vSubEl.element("SEM") != null) {
            Element vChaEl = vSubEl.element("SEM");
            vSection = aToAddTo.addSection(aSectionTitleText, aLevel);
            if (isSectionNumberVisible()) {
                vSection.setNumberDepth(20);
            } else {
                vSection.setNumberDepth(0);
            }
            if (aSectionTitleText != null) {
                vSection.setTitle(aSectionTitleText);
            } else {
                vSection.setTitle(new UIStyledParagraph(vSubTit, vTitleFont, vParTSecLeading));
            }
            if (vChaEl != null && MainApplication.DEBUG) {
                LogManager.logSYSOUT("================================================\n" + vChaEl.asXML());
            }
            if (iDocumentType == 1 || iDocumentType == 2) {
                com.lowagie.text.Element[] vArr = { new Paragraph("SOSTITUISCE SEM") };
                vElToAdd = buildChartFromXml(vSubEl.element("SEM"));
            } else {
                com.lowagie.text.Element[] vArr = { new Paragraph("SOSTITUISCE SEM") };
                vElToAdd = buildPChartFromXml(vSubEl.element("SEM"));
            }
        } else if (vSubEl.element("TRE") != null) {
            // TRE builds no section here. For PDF, buildPTreeFromXml renders loop items straight
            // into aToAddTo and returns null, so this method returns false. For RTF and HTML, a
            // tree table comes back, but with no section it is not added either.
            if (iDocumentType == 1 || iDocumentType == 2) {
                vElToAdd = buildTreeFromXml(vSubEl.element("TRE"));
            } else {
                // The loop items are added by processLoopSection before this call returns.
                vElToAdd = buildPTreeFromXml(vSubEl.element("TRE"), aToAddTo);
            }
        } else if (vSubEl.element("TRA") != null) {
            vSection = aToAddTo.addSection(aSectionTitleText, aLevel);
            if (isSectionNumberVisible()) {
                vSection.setNumberDepth(20);
            } else {
                vSection.setNumberDepth(0);
            }
            if (aSectionTitleText != null) {
                vSection.setTitle(aSectionTitleText);
            } else {
                vSection.setTitle(new UIStyledParagraph(vSubTit, vTitleFont, vParTSecLeading));
            }
            if (iDocumentType == 1 || iDocumentType == 2) {
                vElToAdd = buildTreeFromXml(vSubEl.element("TRA"));
            } else {
                vElToAdd = buildPTreeFromXml(vSubEl.element("TRA"), aToAddTo);
            }
        } else if (vSubEl.element("DYN") != null) {
            // A DYN still present here was not expanded, because of the level limit or because it
            // is a loop target. It is shown as raw XML in debug mode, otherwise as the text
            // "Elemento non gestito".
            vSection = aToAddTo.addSection(aSectionTitleText, aLevel);
            if (isSectionNumberVisible()) {
                vSection.setNumberDepth(20);
            } else {
                vSection.setNumberDepth(0);
            }
            if (aSectionTitleText != null) {
                vSection.setTitle(aSectionTitleText);
            } else {
                vSection.setTitle(new UIStyledParagraph(vSubTit, vTitleFont, vParTSecLeading));
            }
            if (MainApplication.DEBUG) {
                LogManager.logSYSOUT("DYN= " + vXmlString);
            }
            // A DYN must have a Dati child at this point.
            Element vDataEl = vSubEl.element("DYN").element("Dati");
            String vFunzione = vDataEl.attributeValue("Funzione");
            UIStyledParagraph vPar = null;
            if (MainApplication.DEBUG) {
                vPar = new UIStyledParagraph(vXmlString);
            } else {
                vPar = new UIStyledParagraph(new UIStyledPhrase("Elemento non gestito", vTitleFont, vParTSecLeading));
            }
            vElToAdd = new UIStyledParagraph[] { vPar };
        } else if (vSubEl.element("SCH") != null) {
            vSection = aToAddTo.addSection(aSectionTitleText, aLevel);
            if (isSectionNumberVisible()) {
                vSection.setNumberDepth(20);
            } else {
                vSection.setNumberDepth(0);
            }
            if (aSectionTitleText != null) {
                vSection.setTitle(aSectionTitleText);
            } else {
                vSection.setTitle(new UIStyledParagraph(vSubTit, vTitleFont, vParTSecLeading));
            }

            // When Dati/UiTelbetix is present, its Testo attribute replaces the title. If that
            // attribute is missing, the title becomes null.
            Element vDataEl = null;
            // An SCH is a nested card. Its own content is rendered by elaborateSubSCHElement
            // below.
            Element vSchEl = vSubEl.element("SCH");
            if (vSchEl != null) {
                vDataEl = vSchEl.element("Dati");
            }
            if (vDataEl != null) {
                Element vUiTelbetixEl = vDataEl.element("UiTelbetix");
                if (vUiTelbetixEl != null) {
                    vSubTit = vUiTelbetixEl.attributeValue("Testo");
                }
            }
            if (aSectionTitleText != null) {
                vSection.setTitle(aSectionTitleText);
            } else {
                vSection.setTitle(new UIStyledParagraph(vSubTit, vTitleFont, vParTSecLeading));
            }

            // The nested card's chapters and sections are attached to aToAddTo, not to the section
            // made above. vElToAdd stays null, so that section is not added to the document and
            // the method returns false.
            elaborateSubSCHElement(vSubEl.element("SCH"), aToAddTo, new UIStyledParagraph(vSubTit, vTitleFont, vParTSecLeading), vSubTit, aLevel);
        } else if (vSubEl.element("Sez") != null) {
            vSection = aToAddTo.addSection(aSectionTitleText, aLevel);
            if (isSectionNumberVisible()) {
                vSection.setNumberDepth(20);
            } else {
                vSection.setNumberDepth(0);
            }
            if (aSectionTitleText != null) {
                vSection.setTitle(aSectionTitleText);
            } else {
                vSection.setTitle(new UIStyledParagraph(vSubTit, vTitleFont, vParTSecLeading));
            }
            // A Sez child is rendered by the same method with the same level and title. Its result
            // is overwritten by false below, because vElToAdd stays null in this branch.
            vRetIfAddChapter = elaborateXmlSectionElement(vSubEl.element("Sez"), aToAddTo, aLevel, aSectionTitleText);
        } else {
            // Unknown content shows "Elemento non riconosciuto" only in debug mode. Otherwise
            // nothing is added.
            if (MainApplication.DEBUG) {
                vUIPdfPhrase = new UIStyledPhrase("Elemento non riconosciuto", vTitleFont, vParTSecLeading);
                vElToAdd = new UIStyledParagraph[] { new UIStyledParagraph(vUIPdfPhrase) };
            } else {
                vElToAdd = null;
            }
        }
        // Only when both a section and content exist: an optional page break first, then the
        // section, which prints its title, then a blank spacer paragraph, then each content
        // element in array order, then an optional page break. Adding the section first keeps the
        // title above its content.
        if (vElToAdd != null && vSection != null) {
            try {
                // Only "before" and "after" are acted on here. "inside" belongs to loop sections.
                String vNPCondition = vSubEl.attributeValue("PrtNewPage", "");
                if ("before".equalsIgnoreCase(vNPCondition)) {
                    try {
                        iDocument.newPage();
                    } catch (DocumentException ex) {
                        LogManager.error(ex);
                    }
                }
                iDocument.add(vSection);
                iDocument.add(new UIStyledParagraph(" "));
                for (int i = 0; i < vElToAdd.length; i++) {
                    iDocument.add(vElToAdd[i]);
                }
                if ("after".equalsIgnoreCase(vNPCondition)) {
                    try {
                        iDocument.newPage();
                    } catch (DocumentException ex) {
                        LogManager.error(ex);
                    }
                }
            } catch (DocumentException e) {
                LogManager.error(e);
            }
        } else {
            // No section or no content: nothing was added for this Sub.
            vRetIfAddChapter = false;
        }
        // The last handled section is recorded even when it is null or was not added.
        setLastManagedSection(vSection);
        return vRetIfAddChapter;
    }

    /**
     * Renders a nested card. Its Dati is first expanded without a level limit, and then the first
     * child element of Dati is laid out by the three-argument elaborateXmlDocument, with its
     * sections attached under aToAddTo. aSubSchEl must have a Dati child.
     */
    public void elaborateSubSCHElement(Element aSubSchEl, Section aToAddTo, UIStyledParagraph aSectionTitleText, String aSubTit, int aLevel) {

        Element vSubEl = aSubSchEl;
        // -1 removes the level limit, so nested functions are followed as deep as their replies
        // contain Dati elements.
        recursiveElementExplosion(vSubEl, aLevel, -1);
        String vSubTit = aSubTit;
        com.lowagie.text.Element[] vElToAdd = null;
        String vXmlString = vSubEl.asXML();
        int vSectionCounter = aLevel;

        Element vDataEl = vSubEl.element("Dati");
        String vFunzione = vDataEl.attributeValue("Funzione");
        if (MainApplication.DEBUG) {
            vElToAdd = new UIStyledParagraph[] { new UIStyledParagraph("Richiesta ricorsiva di scheda."), new UIStyledParagraph(vXmlString) };
        } else {
            vElToAdd = new UIStyledParagraph[0];
        }
        try {
            if (vSubEl.element("Dati").elements().size() > 0) {
                // Only the first child element of Dati is laid out. An empty Dati renders nothing.
                elaborateXmlDocument((Element) vSubEl.element("Dati").elements().get(0), true, aToAddTo);
            }
        } catch (DocumentException ex) {
            LogManager.error(ex);
        }
    }

    /**
     * Section most recently passed through elaborateXmlSectionElement; it may be null.
     */
    protected Section getLastManagedSection() {
        return iLastManagedSection;
    }

    protected void setLastManagedSection(Section aSection) {
        iLastManagedSection = aSection;
    }

    /**
     * Wraps raw text in a single paragraph in bold red 10-point Helvetica. Used where content of a
     * known kind cannot be rendered.
     */
    public UIStyledParagraph[] getUnmanagedParagraph(String aRawText) {
        String vXmlString = aRawText;
        UIStyledPhrase vUIPdfPhrase = new UIStyledPhrase(vXmlString, FontFactory.getFont(FontFactory.HELVETICA, 10, com.lowagie.text.Font.BOLD, java.awt.Color.red));
        return new UIStyledParagraph[] { new UIStyledParagraph(vUIPdfPhrase) };
    }

    /**
     * Older chapter layout. It expands aElement up to iMaxLevel, saves a copy of the result, and
     * turns each Sez into a Chapter at top level or into a subsection of aSectionToAddTo. Each Sub
     * is then rendered by elaborateXmlSectionElement. aFlat is not read.
     */
    public void parseXmlDocument(Element aElement, boolean aFlat, Section aSectionToAddTo) throws DocumentException {
	aElement = recursiveElementExplosion(aElement, 0, iMaxLevel);

	File vTemp = null;
	
	try {
	    // A copy of the expanded XML is written to a session temporary file named
	    // forpdf_sch_final. A failure to create the file is logged and layout goes on.
	    vTemp = FileUtility.createTempFile(MainGuiFrame.getServerSessionID(), "DOC", "forpdf_sch_final",".xml");
	} catch (IOException ex) {
	    LogManager.error(ex);
	}
	if (vTemp != null) {
	    UIXmlUtilities.buildXmlFileFromDocument(UIXmlUtilities.buildDocumentFromXmlString(aElement.asXML()), vTemp);
	}

	// The TCHA and TSEC phrase definitions give chapter and section title fonts and leading,
	// falling back to FONT_CHAPTER_TITLE and FONT_SECTION_TITLE with leading -1.
	Phrase vParTCha = (Phrase) iPhraseTableDefinition.get("TCHA");

	float vParTChaLeading = vParTCha != null ? vParTCha.leading() : -1.0f;
	Font vChapterTitleFont = vParTCha != null ? vParTCha.font() : FONT_CHAPTER_TITLE;

	Phrase vParTSec = (Phrase) iPhraseTableDefinition.get("TSEC");
	float vParTSecLeading = vParTSec != null ? vParTSec.leading() : -1.0f;
	Font vSectionTitleFont = vParTSec != null ? vParTSec.font() : FONT_SECTION_TITLE;


	// vMainChapter lives across all Sez elements of this call, not one per Sez.
	Chapter vMainChapter = null;
	//Level 1
	ArrayList vSezList = new ArrayList(aElement.elements("Sez"));
	int vSezCounter = 0;
	for (int i = 0; i < vSezList.size(); i++) {
	    Element vEl = (Element) vSezList.get(i);
	    // The previous Sez is needed for the title comparison when a Sez has no Sub.
	    Element vPrecEl = i!=0 ? (Element) vSezList.get(i-1) : null;

	    ArrayList vSubList = new ArrayList(vEl.elements("Sub"));
	    boolean vHasSub = false;

	    // TitSez is read with an empty default here, so the chapter title starts as TitSez or as
	    // an empty string.
	    String vTitSez = vEl.attributeValue("TitSez", "");
	    String vChapterTitle = vTitSez==null ? vEl.attributeValue("Name", "") : vTitSez;

	    UIStyledParagraph vChapTitle = null;
	    Section vChapter = null;
	    Section vSubSection = null;

	    boolean vRetAddChapter = true;

	    if (aSectionToAddTo==null)  {
		// Top level: the chapter counter advances once per Sez.
		iChapterDocumentCounter++;
		// Sections are numbered from 1 again for each Sez.
		int vSectionCounter = 1; // reset section counter for each section element

		//if there are no sub-sections we have to create a chapter here otherwise the chapter is created at sub level 1
		if ( vEl.elements("Sub").size() < 1 ) {

		    // A Sez without Sub that follows another Sez makes a chapter only if its title without
		    // its last character equals the previous Sez's Name; otherwise the counter step is
		    // undone. Example: previous Name "SEZ1" and title "SEZ1A" make a chapter, while
		    // "OTHER" does not. The title must be non-empty, or substring throws.
		    if (vPrecEl!=null && !vChapterTitle.substring(0, vChapterTitle.length() - 1).equalsIgnoreCase(vPrecEl.attributeValue("Name", ""))) {

			iChapterDocumentCounter--;

		    } else {

			vTitSez = vEl.attributeValue("TitSez");
			vChapterTitle = vTitSez==null ? vEl.attributeValue("Name", "") : vTitSez;

			vChapTitle = new UIStyledParagraph(vChapterTitle, vChapterTitleFont, vParTChaLeading);


			// A Sub-less Sez that qualifies gets its own chapter, titled TitSez or else Name, and
			// the chapter is added to the document at once.
			vMainChapter = new Chapter(vChapTitle, iChapterDocumentCounter);
			if (isSectionNumberVisible()) {
			    vMainChapter.setNumberDepth(20);
			} else {
			    vMainChapter.setNumberDepth(0);
			}
			iDocument.add(vMainChapter);

		    }

		}
		else {
		    //Level 2 
		    if (MainApplication.DEBUG)  LogManager.logSYSOUT("Questa sezione ha delle sottosezioni");
		    for (int j = 0; j < vSubList.size(); j++) {
			vHasSub = true;
			Element vSubEl = (Element) vSubList.get(j);
			String vSubTit = vSubEl.attributeValue("Tit", "No Sez. Tit2");
			String vSectionTextString = vSubTit;
			UIStyledParagraph vSectionText  =  new UIStyledParagraph(vSectionTextString, vSectionTitleFont , vParTSecLeading);

			// The chapter is created at the first Sub and kept for later Sez elements. Subs of a
			// later Sez join the earlier chapter unless a Sub-less Sez has replaced it in between.
			if (vMainChapter==null) {
			    vTitSez = vEl.attributeValue("TitSez");
			    vChapterTitle = vTitSez==null ? vEl.attributeValue("Name", "") : vTitSez;
			    vChapTitle = new UIStyledParagraph(vChapterTitle, vChapterTitleFont, vParTChaLeading);

                vMainChapter = new Chapter(vChapTitle, iChapterDocumentCounter);
			    if (isSectionNumberVisible()) {
				vMainChapter.setNumberDepth(20);
			    } else {
				vMainChapter.setNumberDepth(0);
			    }
			    // The chapter goes into the document before its sections. Each section is then
			    // added to iDocument by elaborateXmlSectionElement.
			    iDocument.add(vMainChapter);

			}
			
			
			// vSectionCounter goes to elaborateXmlSectionElement as aLevel, the number-depth
			// argument of addSection, which that method then overrides through setNumberDepth.
			vRetAddChapter = elaborateXmlSectionElement(vSubEl, vMainChapter, vSectionCounter, vSectionText);
                    
			vSectionCounter++;
		    }
		}
	    }
	    else {

		// Below a parent section, each Sez becomes a subsection titled TitSez, using the current
		// chapter counter as its number depth, and every Sub of the Sez goes into it.
		vChapTitle = new UIStyledParagraph(vChapterTitle, vChapterTitleFont, vParTChaLeading);
		vSubSection = aSectionToAddTo.addSection(vChapTitle,iChapterDocumentCounter);

		if (isSectionNumberVisible()) {vSubSection.setNumberDepth(20);} else {vSubSection.setNumberDepth(0);}

		int vSectionCounter = 1;
		for (int j = 0; j < vSubList.size(); j++) {
		    vHasSub = true;
		    Element vSubEl = (Element) vSubList.get(j);
		    String vSubTit = vSubEl.attributeValue("Tit", "No Sez. Tit3");
		    String vSectionTextString = vSubTit;
		    if (MainApplication.DEBUG)  LogManager.logSYSOUT("aSectionToAddTo vSectionTextString" + vSectionTextString);
		    UIStyledParagraph vSectionText  =  new UIStyledParagraph(vSectionTextString, vSectionTitleFont , vParTSecLeading);

		    elaborateXmlSectionElement(vSubEl, vSubSection, vSectionCounter, vSectionText);
		    vSectionCounter++;
		}
	    }
	}
    }

    /**
     * Grid-style rendering. With FLAT_DOC it delegates to the chapter layout. Otherwise every Sub
     * of every Sez becomes one cell of a two-column Table that is added at the end, so cells fill
     * left to right, two per row. LAB content is added to the document directly and takes no cell.
     */
    public com.lowagie.text.Document parseXmlDocument(com.lowagie.text.Document aDoc, Element aElement) throws DocumentException {
	com.lowagie.text.Document vDoc = aDoc;
	if (MainApplication.DEBUG) {
	    UIXmlUtilities.buildXmlFileFromDocument(UIXmlUtilities.buildDocumentFromXmlString(aElement.asXML()), UIFormModule.BASE_TMP_DIR+"recursive.xml", true);
	}
	// In flat mode the chapter layout does its own expansion, and this method returns the document
	// unchanged.
	if (FLAT_DOC) {

	    parseXmlDocument(aElement, FLAT_DOC, null);
	    return vDoc;

	}

	//Creo la tabella documento da aggiungere al doc
	aElement = recursiveElementExplosion(aElement, 0, iMaxLevel);

	// Two columns: cells are placed in reading order, so an odd number of cells leaves the last
	// row half filled.
	Table vDocTable = new Table(2);

	vDocTable.setWidth(100);
	// endHeaders with no cells added yet marks no header rows.
	vDocTable.endHeaders();
	Iterator vSezIter = aElement.elementIterator("Sez");
	while (vSezIter.hasNext()) {

	    Element vEl = (Element) vSezIter.next();
	    Iterator vSubIter = vEl.elementIterator("Sub");
	    boolean vHasSub = false;
	    while (vSubIter.hasNext()) {
		Element vSubEl = (Element) vSubIter.next();
		String vTitle = vSubEl.attributeValue("Tit", "No Tit");

		UIStyledPhrase vUIPdfPhrase = null;
		Cell vCell = null;

		if (vSubEl.element("IMG") != null) {
		    vHasSub = true;
		    String vXmlString = vSubEl.asXML();

		    vUIPdfPhrase = new UIStyledPhrase(vXmlString, FontFactory.getFont("Helvetica", 10, Font.ITALIC, iFilteredColor.getColor(Color.yellow)));


		    // Only the first element of each builder's array becomes a cell, with a coloured
		    // border that marks the kind of content.
		    PdfPTable vImg = buildImageFromXml(vSubEl.element("IMG"))[0];
		    vCell = new Cell(vImg);
		    vCell.setBorderColor(iFilteredColor.getColor(Color.green));
		    vDocTable.addCell(vCell);
		}
		else if (vSubEl.element("LAB") != null) {
		    String vXmlString = vSubEl.asXML();
		    // Labels bypass the grid table and go straight into the document, ahead of the table
		    // that is added at the end.
		    vDoc.add(buildLabelFromXml(vSubEl.element("LAB"))[0]);
		}
		else if (vSubEl.element("IML") != null) {
		    vHasSub = true;
		    String vXmlString = vSubEl.asXML();

		    vUIPdfPhrase = new UIStyledPhrase(vXmlString, FontFactory.getFont("Helvetica", 10, Font.ITALIC, iFilteredColor.getColor(Color.yellow)));


		    PdfPTable vImgTable = buildImagePListFromXml(vSubEl.element("IML"))[0];
		    vCell = new Cell(vImgTable);
		    vCell.setBorderColor(iFilteredColor.getColor(Color.green));
		    vDocTable.addCell(vCell);
		}
		else if (vSubEl.element("MAT") != null) {
		    vHasSub = true;

		    // The single-argument buildPTableFromXml uses the instance split flag. In split mode
		    // it returns null and this index access fails.
		    vCell = new Cell(buildPTableFromXml(vSubEl.element("MAT"))[0]);
		    vCell.setBorderColor(iFilteredColor.getColor(Color.blue));
		    vDocTable.addCell(vCell);
		}
		else if (vSubEl.element("HTM") != null) {
		    vHasSub = true;
		    Element vHTMEl = vSubEl.element("HTM");
		    String vXmlString = vHTMEl.asXML();

		    if ( vHTMEl.element("Dati") != null) {
			Element vDatiEl = vHTMEl.element("Dati");
			String vFunz = vDatiEl.attributeValue("Funzione", "");
			if (!"".equalsIgnoreCase(vFunz)) {
			    // HTM and SCH with a Funzione show the XML returned by retrieveXml as red text;
			    // without a Funzione they show the Dati XML.
			    vXmlString = retrieveXml(vFunz).asXML();
			}
			else {
			vXmlString = vDatiEl.asXML();
			}
		    
		    }
		    vUIPdfPhrase = new UIStyledPhrase(vXmlString, FontFactory.getFont("Helvetica", 10, Font.BOLD, iFilteredColor.getColor(Color.red)));
		    vCell = new Cell(vUIPdfPhrase);
		    vCell.setBorderColor(iFilteredColor.getColor(Color.orange));
		    vDocTable.addCell(vCell);
		}
		else if (vSubEl.element("SCH") != null) {
		    vHasSub = true;
		    Element vHTMEl = vSubEl.element("SCH");
		    String vXmlString = vHTMEl.asXML();

		    if ( vHTMEl.element("Dati") != null) {
			Element vDatiEl = vHTMEl.element("Dati");
			String vFunz = vDatiEl.attributeValue("Funzione", "");
			if (!"".equalsIgnoreCase(vFunz)) {
			    vXmlString = retrieveXml(vFunz).asXML();
			}
			else {
			vXmlString = vDatiEl.asXML();
			}
		    }
		    vUIPdfPhrase = new UIStyledPhrase(vXmlString, FontFactory.getFont("Helvetica", 10, Font.BOLD, iFilteredColor.getColor(Color.red)));
		    vCell = new Cell(vUIPdfPhrase);
		    vCell.setBorderColor(iFilteredColor.getColor(Color.orange));
		    vDocTable.addCell(vCell);

		}
		else if (vSubEl.element("TXT") != null) {
		    vHasSub = true;
		    String vXmlString = vSubEl.asXML();

		    vUIPdfPhrase = new UIStyledPhrase(vXmlString, FontFactory.getFont("Helvetica", 9, Font.BOLD, iFilteredColor.getColor(Color.green)));


		    // TXT becomes the first paragraph produced by buildTextFromXml, placed in a cell.
		    vCell = new Cell(buildTextFromXml(vSubEl.element("TXT"))[0]);
		    vCell.setBorderColor(iFilteredColor.getColor(Color.blue));
		    vDocTable.addCell(vCell);
		}
		else if (vSubEl.element("CHA") != null) {

		    vHasSub = true;
		    //Chart!
		    String vXmlString = vSubEl.asXML();

		    vUIPdfPhrase = new UIStyledPhrase(vXmlString, FontFactory.getFont("Helvetica", 9, Font.BOLD, iFilteredColor.getColor(Color.green)));

		    Element vChaEl = vSubEl.element("CHA");
		    if (vChaEl!=null) {

			if (MainApplication.DEBUG)  LogManager.logSYSOUT("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\n" + vChaEl.asXML());

		    }

		    // Charts come back as images from the external renderer, wrapped in a one-cell table.
		    vCell = new Cell(buildPChartFromXml(vSubEl.element("CHA"))[0]);

		    vCell.setBorderColor(iFilteredColor.getColor(Color.blue));
		    vDocTable.addCell(vCell);

		}
		else if (vSubEl.element("DYN") != null) {
		    vHasSub = true;
		    String vXmlString = vSubEl.asXML();

		    Element vDataEl = vSubEl.element("DYN").element("Dati");
		    String vFunz = vDataEl.attributeValue("Funzione");
		    // DYN always calls its function, and the reply XML is shown as text. The Dati element
		    // and its Funzione must exist.
		    vXmlString = retrieveXml(vFunz).asXML();

		    vUIPdfPhrase = new UIStyledPhrase(vXmlString, FontFactory.getFont("Helvetica", 10, Font.ITALIC, iFilteredColor.getColor(Color.blue)));


		    vCell = new Cell(vUIPdfPhrase);
		    vCell.setBorderColor(iFilteredColor.getColor(Color.red));
		    vDocTable.addCell(vCell);
		}
		else {
		    // Unknown Subs still take a cell, with a notice text.
		    vHasSub = true;
		    String vXmlString = vSubEl.asXML();
		    if (MainApplication.DEBUG)  LogManager.logSYSOUT("Aggiungo in Cell= " + vXmlString);
		    vUIPdfPhrase = new UIStyledPhrase("Elemento di sezione non riconosciuto", FontFactory.getFont("Helvetica", 10, Font.ITALIC, iFilteredColor.getColor(Color.yellow)));
		    vCell = new Cell(vUIPdfPhrase);
		    vCell.setBorderColor(iFilteredColor.getColor(Color.red));
		    vDocTable.addCell(vCell);
		}


	    }

	}

	// The whole grid is added once, after every Sez has been read.
	vDoc.add(vDocTable);

	return vDoc;
    }
    /**
     * Builds a borderless one-cell table that holds the image of the object in Dati/Oggetto. The
     * size comes from PrtH and PrtW on aEl's parent. With neither set, the image is fitted into
     * the cell and the table width becomes the image's share of the page width. Dati and Oggetto
     * must exist.
     */
    protected PdfPTable[] buildImageFromXml(Element aEl) {

	Element vDatiEl  = aEl.element("Dati").element("Base");
	Element vOggEl   =  aEl.element("Dati").element("Oggetto");
	String vTipo    = vOggEl.attributeValue("Tipo", "");
	String vParam   = vOggEl.attributeValue("Parametro");
	String vTesto   = vOggEl.attributeValue("Testo");
	String vCodice  = vOggEl.attributeValue("Codice");

	String vAltezza  = vOggEl.attributeValue("Altezza");
	String vLarghezza  = vOggEl.attributeValue("Larghezza");

	// PrtH and PrtW of the parent always replace the object's Altezza and Larghezza, even when
	// absent. Then both are null and the automatic sizing below applies.
	if (aEl!=null && aEl.getParent()!=null) {

	    vAltezza = aEl.getParent().attributeValue("PrtH");
	    vLarghezza = aEl.getParent().attributeValue("PrtW");

	}
	if (vDatiEl==null) {
	    vDatiEl = aEl.element("Dati").element("UiTelbetix");
	}
	String vListMargin = "5";
	String vListSpacing = "5";

	// The image itself is loaded by buildRawImageFromXml and is null when it cannot be found or
	// read.
	Image vRetImg = buildRawImageFromXml(aEl);
	boolean vIsTabbedImage = false;

	PdfPTable vRetTable = null;

	try {

	    float vMargin = Integer.parseInt(vListMargin);
	    float vSpacing = Integer.parseInt(vListSpacing);

	    vRetTable = new PdfPTable(1);

	    float vPercentage = 100;
	    float vAltF = -1;
	    float vLargF = -1;
	    PdfPCell vCell = null;
	    if (vRetImg!=null) {


		// A size that fails to parse is logged and counted as absent (-1).
		if (vAltezza!=null) {
		    try {
			vAltF = Float.parseFloat(vAltezza);
		    }
		    catch (NumberFormatException e) {
			LogManager.error(e);
			vAltF = -1;
		    }
		}

		if (vLarghezza!=null) {
		    try {
			vLargF = Float.parseFloat(vLarghezza);
		    }
		    catch (NumberFormatException e) {
			LogManager.error(e);
			vLargF = -1;
		    }
		}

		// Both sizes scale exactly; a single size scales only that side. Example: PrtW "200" alone
		// gives scaleAbsoluteWidth(200), and the height keeps its own value.
		if (vAltF > -1 && vLargF > -1) {
		    vRetImg.scaleAbsolute(vLargF, vAltF);
		}
		else if (vLargF > -1) {
		    vRetImg.scaleAbsoluteWidth(vLargF);
		}
		else if (vAltF > -1) {
		    vRetImg.scaleAbsoluteHeight(vAltF);
		}

		// Example: an image 300 points wide on a 595-point page gives 100 × 300 / 595 ≈ 50.4
		// percent table width. Images at least as wide as the page keep 100 percent.
		if (vAltezza==null && vLarghezza==null) {
		    float vWidth = vRetImg.width();
		    float vDocWidth = iDocument.getPageSize().width();

		    if ( vWidth < vDocWidth ) vPercentage = 100f*vWidth/vDocWidth;


		    vRetTable.setWidthPercentage(vPercentage);

		    // The true flag makes iText fit the image into the cell width.
		    vCell = new PdfPCell(vRetImg, true);
		}
		else {

		    // With explicit sizes the false flag keeps the scaled size in the cell instead of
		    // fitting it.
		    vCell = new PdfPCell(vRetImg, false);

		}

		vCell.setBorder(PdfPCell.NO_BORDER);
	    }

	    // The image cell sits in a one-column inner table, which becomes the only cell of the
	    // returned table.
	    PdfPTable vTableCell = new PdfPTable(1);



	    if (vIsTabbedImage) {
		PdfPCell vTabCell = new PdfPCell(new Phrase(vTesto));
		vTabCell.setBorder(PdfPCell.NO_BORDER);
		vTableCell.addCell(vTabCell);
	    }

	    // Borderless, centred and bottom-aligned defaults apply to the inner table, because
	    // addCell with a table copies the default cell.
	    vRetTable.getDefaultCell().setBorder(PdfPCell.NO_BORDER);
	    vRetTable.getDefaultCell().setHorizontalAlignment(com.lowagie.text.Element.ALIGN_CENTER);
	    vRetTable.getDefaultCell().setVerticalAlignment(com.lowagie.text.Element.ALIGN_BOTTOM);

	    vTableCell.addCell(vCell);
	    vRetTable.addCell(vTableCell);

	} catch (Exception ex) {

	    LogManager.error(ex);

	}

	return new PdfPTable[] {vRetTable};

    }


    /**
     * Renders a LAB as a full-width one-cell table. The text is the Testo of the Oggetto, taken
     * under UiTelbetix when present, styled by the Setup attributes FontName, FontColor,
     * BackColor, FontSize and Align. Without an Oggetto the raw XML is shown. Dati must exist.
     */
    protected PdfPTable[] buildLabelFromXml(Element aEl) {
	
	Element vSetupEl = aEl.element("Setup");
	Element vDatiEl  = aEl.element("Dati");

	Element vUiTelbetixEl   =  vDatiEl.element("UiTelbetix");
	Element vOggettoEl = vUiTelbetixEl==null ? vDatiEl.element("Oggetto"):vUiTelbetixEl.element("Oggetto");
	
	
	// "LAB senza testo" replaces a missing Testo; a missing Oggetto shows the element's XML
	// instead.
	String vOggettoText = vOggettoEl!=null ? vOggettoEl.attributeValue("Testo", "LAB senza testo"):aEl.asXML();
	String vFontName = vSetupEl!=null ? vSetupEl.attributeValue("FontName", "Helvetica") : "Helvetica";
	// The fallback colours differ: a Setup without FontColor gives "000;000;255", while no Setup
	// at all gives "000;000;000". Each code has three semicolon-separated parts passed to
	// colorCodeToInt, whose result is read as red, green and blue at indexes 0 to 2.
	String vFontColor = vSetupEl!=null ? vSetupEl.attributeValue("FontColor", "000;000;255") : "000;000;000";
	String vBackColor = vSetupEl!=null ? vSetupEl.attributeValue("BackColor", "255;255;255") : "255;255;255";
	
	String vFontSize = vSetupEl!=null ? vSetupEl.attributeValue("FontSize", "12") : "12";
	String vAlign = vSetupEl!=null ? vSetupEl.attributeValue("Align", "LEFT") : "LEFT";

	// Align is turned into an iText alignment constant by getAlignment; LEFT is the default.
	int vAlignH = getAlignment(vAlign, true);
	PdfPTable vRetTable = null;

	int[] vRGBArr = Telbetix.smec_s.utility.TelbetixFormatUtility.colorCodeToInt(vFontColor);
	int[] vBgRGBArr = Telbetix.smec_s.utility.TelbetixFormatUtility.colorCodeToInt(vBackColor); 
	// Parsed outside the try block, so a non-numeric FontSize throws NumberFormatException to the
	// caller.
	float vFontSizeFloat = Float.parseFloat(vFontSize);
	try {

	    vRetTable = new PdfPTable(1);
	    vRetTable.setWidthPercentage(100f);
	    PdfPCell vCell = new PdfPCell(new UIStyledPhrase(vOggettoText, FontFactory.getFont( vFontName, vFontSizeFloat, Font.NORMAL, new Color(vRGBArr[0], vRGBArr[1], vRGBArr[2]))));
	    vRetTable.getDefaultCell().setHorizontalAlignment(vAlignH);
	    vRetTable.getDefaultCell().setVerticalAlignment(com.lowagie.text.Element.ALIGN_BOTTOM);
	    // The background colour is set on the text cell itself, so it shows behind the label.
	    vCell.setBackgroundColor( new Color(vBgRGBArr[0], vBgRGBArr[1], vBgRGBArr[2]) );
	    vRetTable.addCell(vCell);

	} catch (Exception ex) {

	    LogManager.error(ex);
	}

	return new PdfPTable[] {vRetTable};

    }


    /**
     * Loads the image of Dati/Oggetto. ImgPath is used when it is non-empty; otherwise the
     * location TelbetixImageUtility resolves from Tipo, Parametro and Codice. Returns null when
     * Dati or Oggetto is missing, or when iText cannot read the image.
     */
    protected Image buildRawImageFromXml(Element aEl) {

	Element vDatiEl  =  aEl.element("Dati");

	Image vRetImg = null;
	if (vDatiEl!=null) {
	    Element vObjEl   =  vDatiEl.element("Oggetto");

		if (vObjEl!=null) {
		    String vTipo    = vObjEl.attributeValue("Tipo", "");
		    String vParametro   = vObjEl.attributeValue("Parametro");

		    String vCodice  = vObjEl.attributeValue("Codice");
		    String vPath    = vObjEl.attributeValue("ImgPath");


		    String vImgPath = null;

		    if (vPath!=null && !"".equalsIgnoreCase(vPath)) {
			vImgPath = vPath;
		    }
		    else {
			// initImagePath runs before getImageUrl, as at every lookup by type, parameter and
			// code in this class.
			TelbetixImageUtility.initImagePath();
			vImgPath = TelbetixImageUtility.getImageUrl(vTipo, vParametro, vCodice, "");
		    }

		    try {

			Image vImg = Image.getInstance(vImgPath);
			// Alignment 1 is iText's Image.MIDDLE, which centres the image.
			vImg.setAlignment(1);
			vRetImg = vImg;
		    } catch (Exception ex) {

			LogManager.error(ex);
			vRetImg = null;
		    }
		}
		else {
		    vRetImg = null;
		}
	    }

	return vRetImg;
    }



    /**
     * Builds a single-table array holding one image cell per "Oggetto" under Dati/Base, or
     * Dati/UiTelbetix when Base is absent. Direction "H" makes one column per object, anything else a
     * single column. Margin and Spacing must be integer text or parseInt throws. Returns null if
     * the table cannot be configured.
     */
    protected Table[] buildImageListFromXml(Element aEl) {
        // Setup and Dati must exist. Content is taken from Dati/Base, falling back to
        // Dati/UiTelbetix.
        Element vSetupEl = aEl.element("Setup");
        Element vDatiEl = null;
        vDatiEl = aEl.element("Dati").element("Base");
        if (vDatiEl == null) {
            vDatiEl = aEl.element("Dati").element("UiTelbetix");
        }
        String vListOrientation = vSetupEl.attributeValue("Direction", "H");
        String vListMargin = vSetupEl.attributeValue("Margin", "5");
        String vListSpacing = vSetupEl.attributeValue("Spacing", "5");

        // Parsed outside the try block, so non-numeric Margin or Spacing throws to the caller.
        int vListMarginInt = Integer.parseInt(vListMargin);
        int vListSpacingInt = Integer.parseInt(vListSpacing);

        Table vRetTable = null;

        try {
            if ("H".equalsIgnoreCase(vListOrientation)) {
                // Example: Direction H with four Oggetto children gives a four-column table, one
                // image per column.
                vRetTable = new Table(vDatiEl.elements("Oggetto").size());
            } else {
                vRetTable = new Table(1);
            }
            vRetTable.setBorder(Table.NO_BORDER);
            vRetTable.setDefaultHorizontalAlignment(Table.ALIGN_CENTER);
            vRetTable.setDefaultVerticalAlignment(Table.ALIGN_MIDDLE);
            vRetTable.setDefaultCellBorder(Table.NO_BORDER);
            // Margin becomes cell padding and Spacing the gap between cells of the old Table
            // class.
            vRetTable.setPadding(vListMarginInt);
            vRetTable.setSpacing(vListSpacingInt);
        } catch (BadElementException ex) {
            LogManager.error(ex);
            return null;
        }

        // Objects whose image cannot be loaded are skipped, so a row can end with fewer images
        // than columns.
        Iterator i = vDatiEl.elementIterator("Oggetto");
        while (i.hasNext()) {
            Element vOggEl = (Element) i.next();

            Image vRetImg = null;

            if (vDatiEl != null) {
                if (vOggEl != null) {
                    String vTipo = vOggEl.attributeValue("Tipo", "");
                    String vParametro = vOggEl.attributeValue("Parametro");
                    String vCodice = vOggEl.attributeValue("Codice");
                    TelbetixImageUtility.initImagePath();
                    String vImgPath = TelbetixImageUtility.getImageUrl(vTipo, vParametro, vCodice, "");

                    try {
                        Image vImg = Image.getInstance(vImgPath);
                        // Left alignment is set on load, then replaced by MIDDLE before the image
                        // goes into its cell.
                        vImg.setAlignment(Image.LEFT);
                        vRetImg = vImg;
                    } catch (Exception ex) {
                        LogManager.error(ex);
                        vRetImg = null;
                    }
                } else {
                    vRetImg = null;
                }
            }

            if (vRetImg != null) {
                try {
                    vRetImg.setAlignment(Image.MIDDLE);
                    Cell vCell = new Cell(vRetImg);
                    vRetTable.addCell(vCell);
                } catch (BadElementException ex) {
                    LogManager.error(ex);
                }
            }
        }

        return new Table[] { vRetTable };
    }

    /**
     * PDF counterpart of buildImageListFromXml. It builds a PdfPTable with one column per Oggetto
     * for Direction H, otherwise one column, and puts each image in an inner table with an
     * optional caption. Setup and Dati must exist, and Margin and Spacing must be integer text.
     * Returns null if configuring the table fails.
     */
    protected PdfPTable[] buildImagePListFromXml(Element aEl) {
        Element vSetupEl = aEl.element("Setup");
        Element vDatiEl = null;
        vDatiEl = aEl.element("Dati").element("Base");
        if (vDatiEl == null) {
            vDatiEl = aEl.element("Dati").element("UiTelbetix");
        }
        String vListOrientation = vSetupEl.attributeValue("Direction", "H");
        String vListMargin = vSetupEl.attributeValue("Margin", "5");
        String vListSpacing = vSetupEl.attributeValue("Spacing", "5");
        // Tabbed defaults to "Si", which puts the object's Testo in a caption cell above each
        // image.
        boolean vIsTabbedImage = vSetupEl.attributeValue("Tabbed", "Si").equalsIgnoreCase("Si");

        int vListMarginInt = Integer.parseInt(vListMargin);
        int vListSpacingInt = Integer.parseInt(vListSpacing);

        PdfPTable vRetTable = null;

        try {

            // An empty Oggetto list in horizontal mode asks for a zero-column table, which the
            // catch below turns into a null result.
            if ("H".equalsIgnoreCase(vListOrientation)) {
                vRetTable = new PdfPTable(vDatiEl.elements("Oggetto").size());
            } else {
                vRetTable = new PdfPTable(1);
            }

            vRetTable.getDefaultCell().setBorder(PdfPCell.NO_BORDER);
            vRetTable.getDefaultCell().setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
            vRetTable.getDefaultCell().setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
            // setPadding sets every side to Margin, then each side is overwritten with Spacing, so
            // Spacing alone sets the final padding. Example: Margin 5 and Spacing 8 give 8 on
            // every side. The image cells below follow the same pattern.
            vRetTable.getDefaultCell().setPadding(vListMarginInt);
            vRetTable.getDefaultCell().setPaddingBottom(vListSpacingInt);
            vRetTable.getDefaultCell().setPaddingLeft(vListSpacingInt);
            vRetTable.getDefaultCell().setPaddingRight(vListSpacingInt);
            vRetTable.getDefaultCell().setPaddingTop(vListSpacingInt);

        } catch (Exception ex) {
            LogManager.error(ex);
            return null;
        }

        float vDocHeightAvailable = iDocument.top() - iDocument.bottomMargin();
        float vDocWidthAvailable = iDocument.right() - iDocument.leftMargin();

        Iterator i = vDatiEl.elementIterator("Oggetto");
        while (i.hasNext()) {
            Element vOggEl = (Element) i.next();

            // A missing Tipo reads as empty. A missing Parametro stays null, which matters for the
            // direct-path test below.
            String vTipo = vOggEl.attributeValue("Tipo", "");
            String vParametro = vOggEl.attributeValue("Parametro");
            String vTesto = vOggEl.attributeValue("Testo");
            String vCodice = vOggEl.attributeValue("Codice");
            Image vRetImg = null;

            if (vDatiEl != null) {
                if (vOggEl != null) {

                    String vImgPath = null;
                    // When both Tipo and Parametro are empty the Codice is used directly as the
                    // image location instead of resolving it through TelbetixImageUtility. A missing
                    // Parametro is null and so takes the resolved path.
                    if ("".equalsIgnoreCase(vTipo) && "".equalsIgnoreCase(vParametro)) {
                        vImgPath = vCodice;
                    } else {
                        TelbetixImageUtility.initImagePath();
                        vImgPath = TelbetixImageUtility.getImageUrl(vTipo, vParametro, vCodice, "");
                    }
                    try {
                        // iText reads the location as a file path or a URL. A failure is logged
                        // and the object is skipped.
                        Image vImg = Image.getInstance(vImgPath);
                        vImg.setAlignment(Image.MIDDLE);
                        vImg.setBorder(Rectangle.NO_BORDER);
                        vRetImg = vImg;
                    } catch (Exception ex) {
                        LogManager.error(ex);
                        vRetImg = null;
                    }
                } else {
                    vRetImg = null;
                }
            }

            if (vRetImg != null) {
                try {

                    // The true flag makes iText fit the image into the cell width.
                    PdfPCell vCell = new PdfPCell(vRetImg, true);

                    vCell.setPadding(vListMarginInt);
                    vCell.setPaddingBottom(vListSpacingInt);
                    vCell.setPaddingLeft(vListSpacingInt);
                    vCell.setPaddingRight(vListSpacingInt);
                    vCell.setPaddingTop(vListSpacingInt);

                    PdfPTable vTableCell = new PdfPTable(1);

                    // The caption goes in first, so it sits above the image inside the inner
                    // table.
                    if (vIsTabbedImage) {
                        PdfPCell vTabCell = new PdfPCell(new Phrase(vTesto));
                        vTabCell.setBorder(PdfPCell.NO_BORDER);
                        vTableCell.addCell(vTabCell);
                    }

                    // The default cell is re-applied for each image. addCell with a nested table
                    // copies the default cell, so every image box gets these borderless, centred,
                    // padded settings.
                    vRetTable.getDefaultCell().setBorder(PdfPCell.NO_BORDER);
                    vRetTable.getDefaultCell().setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
                    vRetTable.getDefaultCell().setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
                    vRetTable.getDefaultCell().setPadding(vListMarginInt);
                    vRetTable.getDefaultCell().setPaddingBottom(vListSpacingInt);
                    vRetTable.getDefaultCell().setPaddingLeft(vListSpacingInt);
                    vRetTable.getDefaultCell().setPaddingRight(vListSpacingInt);
                    vRetTable.getDefaultCell().setPaddingTop(vListSpacingInt);

                    vTableCell.addCell(vCell);
                    vRetTable.addCell(vTableCell);

                } catch (Exception ex) {
                    LogManager.error(ex);
                }
            }
        }

        return new PdfPTable[] { vRetTable };
    }

    /**
     * Dato un function lookup torna l'xml ricavato.
     */
    public static Element retrieveXml(String aFunction) {
        // Runs a function string through UIXmlService and returns a detached copy of the reply
        // root without Service, Messaggi, Esito and Layout. The request blocks until the service
        // answers.
        UIFunInputStructure vFunInputStructure = new UIFunctionDecoder(aFunction).getFunInput();

        if (vFunInputStructure != null) {
            UIXmlService vDataXmlService = new UIXmlService(vFunInputStructure);

            vDataXmlService.setTipoMessaggio("JS");
            vDataXmlService.setMessaggio("FUN");

            String vDataXml = vDataXmlService.requestXML(MainGuiFrame.getClientSessionID(), MainGuiFrame.getServerSessionID());

            // The reply must parse, because its root is read right away.
            if (vDataXml != null) {
                Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(vDataXml);
                Element vRoot = vDoc.getRootElement();
                Element vElToDetach = vRoot.element("Service");
                if (vElToDetach != null) {
                    vElToDetach.detach();
                }
                vElToDetach = vRoot.element("Messaggi");
                if (vElToDetach != null) {
                    vElToDetach.detach();
                }
                vElToDetach = vRoot.element("Esito");
                if (vElToDetach != null) {
                    vElToDetach.detach();
                }
                vElToDetach = vRoot.element("Layout");
                if (vElToDetach != null) {
                    vElToDetach.detach();
                }
                // createCopy gives the caller an element with no parent, ready to be added to
                // another tree.
                Element vRootCopy = (Element) vRoot.createCopy();
                return vRootCopy;
            }
            return UIXmlUtilities.buildDocumentFromXmlString("").getRootElement();
        }
        return UIXmlUtilities.buildDocumentFromXmlString("").getRootElement();
    }

    protected Image retrieveChartImageFromSch(Element aElement) {
        // Uses this generator's black-and-white setting for the request.
        return retrieveChartImageFromSch(aElement.asXML(), isBlackAndWhite());
    }

    /**
     * Same as the four-argument form with no extra setup element.
     */
    public static Image retrieveImageFromFunction(Boolean aIsBlackAndWhite, String aLoocupFunction, String aComponent) {
        return retrieveImageFromFunction(aIsBlackAndWhite, null, aLoocupFunction, aComponent);
    }

    /**
     * Same as the five-argument form with no extra setup element.
     */
    public static File retrieveImageFileFromFunction(Boolean aIsBlackAndWhite, String aLoocupFunction, String aComponent, File aFile) {
        return retrieveImageFileFromFunction(aIsBlackAndWhite, null, aLoocupFunction, aComponent, aFile);
    }

    /**
     * Gets an image file for a function call. For external events, the function's XML gets a
     * completed setup for its component and is wrapped in an aComponent element, then rendered by
     * retrieveChartImageFileFromSch. For other events, the XML is requested again in graphic mode
     * IMG with a completed setup, and the reply's Oggetto Codice is taken as the image path.
     * Returns null whenever a step yields nothing.
     */
    public static File retrieveImageFileFromFunction(Boolean aIsBlackAndWhite, String aSetup, String aLoocupFunction, String aComponent, File aFile) {
        File vRetImg = null;

        UIFunctionDecoder vDecoder = new UIFunctionDecoder(aLoocupFunction);
        UIFunInputStructure vStructure = null;

        // A string that fails the syntax check leaves the structure null, and the method returns
        // null.
        if (UIFunctionDecoder.isValidSyntaxFormat(aLoocupFunction)) {
            vStructure = vDecoder.getFunInput();
        }

        if (vStructure != null) {

            String vFunctionComponent = vStructure.getProgramma();

            // FunctionToGuiEventDecoder classifies the call. Only the type of the event is used
            // here, to choose the path.
            GenericGuiEvent vEvt = new FunctionToGuiEventDecoder(new Object()).getGuiEvent(vStructure);
            if (vEvt instanceof ExternalEvent) {
                if (MainApplication.DEBUG) {
                    LogManager.logSYSOUT("Richiesta immagine da evento esterno: " + vStructure.toString());
                }
                String vXml = UIXmlProvider.readXml(vStructure);
                Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(vXml);
                String vContext = "";

                if (vDoc != null) {

                    // The root is detached so that it can be placed under the aComponent wrapper
                    // below.
                    Element vEl = (Element) vDoc.getRootElement().detach();

                    Element vSetupProgramComponentEl = null;
                    Element vSetupProgramEl = null;
                    Element vSetupEl = null;

                    if (vEl != null) {
                        vSetupEl = vEl.element("Setup");
                        if (vSetupEl != null) {
                            vSetupProgramEl = vSetupEl.element("Program");
                            if (vSetupProgramEl != null) {
                                // The Program's Context and the setup element named after the
                                // component, such as EXA or EXB, feed getCompletedSetup.
                                vContext = vSetupProgramEl.attributeValue("Context", "");
                                vSetupProgramComponentEl = vSetupProgramEl.element(vFunctionComponent);
                            }
                        }
                    }

                    String vSetComponent = vFunctionComponent;

                    // EXB uses the MAT setup node and EXA the CHA one. Other components use their
                    // own name after "SET.".
                    if ("EXB".equalsIgnoreCase(vFunctionComponent)) {
                        vSetComponent = "MAT";
                    } else if ("EXA".equalsIgnoreCase(vFunctionComponent)) {
                        vSetComponent = "CHA";
                    }

                    // getCompletedSetup builds the setup for node SET.<component> from the Context
                    // and the existing component setup, which may be null. A null result leaves
                    // the XML's setup as it was.
                    Element vNewSetup = UISetupIntegrator.getCompletedSetup(MainGuiFrame.getFocusedGuiFrame(), "SET." + vSetComponent, vContext, vSetupProgramComponentEl);
                    Element vSetupToAttach = null;
                    if (vNewSetup != null) {
                        vSetupToAttach = (Element) vNewSetup.createCopy();
                        vSetupToAttach.setName("Setup");
                        if (vSetupEl == null) {
                            vSetupEl = vEl.addElement("Setup");
                        }
                        if (vSetupProgramEl == null) {
                            vSetupProgramEl = vSetupEl.addElement("Program");
                        }
                        // The old component setup is detached and the new one, renamed Setup,
                        // takes its place. For EXA and EXB it goes inside a new element named
                        // after the component; otherwise it sits directly under Program.
                        if (vSetupProgramComponentEl != null) {
                            vSetupProgramComponentEl.detach();
                        }
                        if (!("EXA".equalsIgnoreCase(vFunctionComponent)) && !("EXB".equalsIgnoreCase(vFunctionComponent))) {
                            vSetupProgramEl.add(vSetupToAttach.createCopy());
                        } else {
                            vSetupProgramEl.addElement(vFunctionComponent).add(vSetupToAttach.createCopy());
                        }
                    }

                    // Example: aComponent "CHA" gives a CHA element holding the optional aSetup
                    // and then the function XML. The XML of that element is what the external
                    // renderer receives.
                    Element vDatiEl = UIXmlUtilities.buildElementFromString("<" + aComponent + "/>");

                    Element vSetup = aSetup != null ? UIXmlUtilities.buildElementFromString(aSetup) : null;

                    if (vSetup != null) {
                        vDatiEl.add(vSetup);
                    }

                    vDatiEl.add(vEl);

                    // A null colour flag means black and white.
                    vRetImg = retrieveChartImageFileFromSch(vDatiEl.asXML(), aIsBlackAndWhite != null ? aIsBlackAndWhite.booleanValue() : true);
                }
            } else {

                if (MainApplication.DEBUG) {
                    LogManager.logSYSOUT("Richiesta immagine da evento interno: " + vStructure.toString());
                }

                String vResp = null;

                // Internal path: the function's XML is fetched first, then replayed in graphic
                // mode with a completed setup.
                String vXml = UIXmlProvider.readXml(vStructure);
                Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(vXml);

                // The Service Funzione inside the XML is switched to graphic mode IMG so that the
                // replayed request answers with an Oggetto whose Codice is the image path, read
                // below.
                Element vService = vDoc.getRootElement().element("Service");
                if (vService != null) {
                    String vF = vService.attributeValue("Funzione");
                    UIFunctionDecoder vFunDec = new UIFunctionDecoder(vF);

                    UIFunInputStructure vFunInputStructure = null;
                    vFunInputStructure = vFunDec.getFunInput();
                    vFunInputStructure.setModoGrafico("IMG");
                    vService.addAttribute("Funzione", vFunInputStructure.toString());
                }

                Element vEl = vDoc.getRootElement();

                Element vSetupProgramComponentEl = null;
                Element vSetupProgramEl = null;
                Element vSetupEl = null;

                // For SPC, the component's Type attribute (default FRE) selects which inner Setup
                // is completed, and the setup node becomes SPC.<TYPE>. Example: Type "bar" gives
                // node SPC.BAR.
                String vTypeSPC = "FRE";  
                String vContext = ""; 
                
                if (vEl != null) {
                    vSetupEl = vEl.element("Setup");
                    if (vSetupEl != null) {
                        vSetupProgramEl = vSetupEl.element("Program");
                        if (vSetupProgramEl != null) {
                            vContext = vSetupProgramEl.attributeValue("Context", "");
                            vSetupProgramComponentEl = vSetupProgramEl.element(vFunctionComponent);
                            
                            //Caso particolare di SPC: il Setup da usare è quello del tipo indicato nel componente
                            if ("SPC".equalsIgnoreCase(vFunctionComponent) && vSetupProgramComponentEl != null) {
                                
                                //Recupero il tipo
                                vTypeSPC = vSetupProgramComponentEl.attributeValue("Type", "FRE");
                                
                                //Recupero tutti i Setup presenti nell'SPC
                                ArrayList<Element> vList = new ArrayList(vSetupProgramComponentEl.elements("Setup"));
                                
                                //Setup che dovrò utilizzare per l'SPC
                                Element vInnerSetup = null;
                                
                                // The first inner Setup whose Type matches, ignoring case, is
                                // used. When none matches, the component setup becomes null.
                                for (Element vSingleSetup : vList) {
                                    if (vTypeSPC.equalsIgnoreCase(vSingleSetup.attributeValue("Type"))) {
                                        vInnerSetup = vSingleSetup;
                                        break;
                                    }
                                }
                                
                                //Utilizzo il Setup trovato al posto del componente SPC
                                vSetupProgramComponentEl = vInnerSetup;
                            }
                        }
                    }
                }
                
                //Per SPC il nodo di setup dipende dal tipo
                String vSetupNodeName = "SET." + vFunctionComponent;
                // Every other component uses SET.<component> as its setup node.
                if("SPC".equalsIgnoreCase(vFunctionComponent)) {
                   vSetupNodeName = "SPC." + vTypeSPC.toUpperCase();
                }
                
                Element vNewSetup = UISetupIntegrator.getCompletedSetup(MainGuiFrame.getFocusedGuiFrame(), vSetupNodeName, vContext, vSetupProgramComponentEl);
                Element vSetupToAttach = null;
                if (vNewSetup != null) {
                    vSetupToAttach = (Element) vNewSetup.createCopy();
                    vSetupToAttach.setName("Setup");
                    if (vSetupEl == null) {
                        vSetupEl = vEl.addElement("Setup");
                    }
                    if (vSetupProgramEl == null) {
                        vSetupProgramEl = vSetupEl.addElement("Program");
                    }
                    if (vSetupProgramComponentEl != null) {
                        vSetupProgramComponentEl.detach();                        
                    }
                    
                    //Dobbiamo cercare il componente all'interno del Program e a quel punto aggiungere il nuovo Setup
                    if ("SPC".equalsIgnoreCase(vFunctionComponent)) {
                        
                        // For SPC only the matched inner Setup was detached, so the SPC element is
                        // found again and receives the new Setup. An SPC element that is missing
                        // gets nothing.
                        vSetupProgramComponentEl = vSetupProgramEl.element(vFunctionComponent);
                        if(vSetupProgramComponentEl != null) {
                            vSetupProgramComponentEl.add(vSetupToAttach.createCopy());
                        }
                        
                    } else {
                       vSetupProgramEl.add(vSetupToAttach.createCopy()); 
                    }
                }

                // The structure itself is set to graphic mode too, so the replay below asks for an
                // image.
                if (!"IMG".equalsIgnoreCase(vStructure.getModoGrafico())) {
                    vStructure.setModoGrafico("IMG");
                }
                if (MainApplication.DEBUG) {
                    LogManager.logSYSOUT("Genero l'immagine con:");
                    LogManager.logSYSOUT(vDoc.asXML());
                }

                // readXml with the edited document replays the request with the new setup.
                String vXmlResp = UIXmlProvider.readXml(vStructure, vDoc);
                Document vXmlDocResult = UIXmlUtilities.buildDocumentFromXmlString(vXmlResp);

                if (vXmlDocResult != null) {
                    Element vRoot = vXmlDocResult.getRootElement();
                    if (vRoot != null) {
                        Element vOgg = vRoot.element("Oggetto");
                        if (vOgg != null) {
                            // The Codice of the reply's Oggetto is the image path. Without it the
                            // result stays null.
                            String vPath = vOgg.attributeValue("Codice");
                            if (vPath != null) {
                                vResp = vPath;
                            }
                        }
                    }
                }

                if (vResp != null) {
                    if (MainApplication.DEBUG) {
                        LogManager.logSYSOUT("Immagine tornata da evento interno: " + vResp);
                    }
                    // FileUtility.getFile turns the returned path into a File.
                    vRetImg = FileUtility.getFile(vResp);
                }
            }
        }

        return vRetImg;
    }

    /**
     * Loads, as an iText Image, the file returned by retrieveImageFileFromObject. Returns null
     * when no file came back or iText cannot read it. aIsBlackAndWhite must not be null, since it
     * is unboxed below.
     */
    public static Image retrieveImageFromObject(Boolean aIsBlackAndWhite, OggettoTelbeTix aOggetto) {
        Image vRetImg = null;
        java.awt.Image vResp = null;

        File vRetrievedFile = retrieveImageFileFromObject(aIsBlackAndWhite, aOggetto);
        if (vRetrievedFile == null) {
            return null;
        }
        // The file is read through AWT before the flag test.
        java.awt.Image vTempImg = Toolkit.getDefaultToolkit().getImage(vRetrievedFile.getAbsolutePath());

        if (aIsBlackAndWhite) {
            java.awt.Image vBWImg = ImageUtilities.getGreyImage(vTempImg);
            vResp = vBWImg;
            try {
                vRetImg = Image.getInstance(vRetrievedFile.getAbsolutePath());
            } catch (BadElementException ex) {
                LogManager.error(ex);
            } catch (MalformedURLException ex) {
                LogManager.error(ex);
            } catch (IOException ex) {
                LogManager.error(ex);
            }
        } else {
            try {
                vRetImg = Image.getInstance(vRetrievedFile.getAbsolutePath());
            } catch (BadElementException ex) {
                LogManager.error(ex);
            } catch (MalformedURLException ex) {
                LogManager.error(ex);
            } catch (IOException ex) {
                LogManager.error(ex);
            }
        }

        return vRetImg;
    }

    public static File retrieveImageFileFromObject(Boolean aIsBlackAndWhite, OggettoTelbeTix aOggetto) {

        if (aOggetto == null) {
            return null;
        }

        UIExternalInvoker vExternalInvoker = new UIExternalInvoker(MainGuiFrame.SMETRAY_PORT, null);

        String vResult = null;

        File vRetImg = null;

        try {

            MainGuiFrame vFramePrinc = MainGuiFrame.getFramePrincipale();

            String vXmlAsString = "IMG:" + aOggetto.getTipo() + ";" + aOggetto.getParametro() + ";" + aOggetto.getCodice();

            if (MainApplication.DEBUG) {
                LogManager.logSYSOUT("Richiesto a Smetray immagine oggetto: " + aOggetto);
            }

            // serviceRequestManager returns a token at once. The answer arrives later on
            // UISocketServer under that token.
            vResult = vExternalInvoker.serviceRequestManager(vFramePrinc, "SRV", vXmlAsString);

            if (MainApplication.DEBUG) {
                LogManager.logSYSOUT("Token della risposta attesa: " + vResult);
            }

            boolean vMade = false;
            String vResp = null;

            long vStart = System.currentTimeMillis();
            long vTest = System.currentTimeMillis();

            // Attende la risposta al token per al massimo MAX_CHART_GEN_TIME millisecondi
            while (!vMade && vTest - vStart < MAX_CHART_GEN_TIME) {
                // Each pass checks, yields and sleeps 100 ms. The calling thread is blocked for up
                // to MAX_CHART_GEN_TIME, so calling this from the UI thread freezes the interface
                // for that time.
                vResp = UISocketServer.getInstance().getExternalResponse(vResult);
                vMade = vResp != null;
                Thread.yield();
                Thread.sleep(100);
                vTest = System.currentTimeMillis();
            }

            if (vResp != null) {
                if (MainApplication.DEBUG) {
                    LogManager.logSYSOUT("Generata immagine da oggetto : " + vResp);
                }
                // The answer is removed once read, so the token's entry does not stay on the
                // socket server.
                UISocketServer.getInstance().removeExternalResponse(vResult);
                vRetImg = new File(vResp);
            }

        } catch (Exception exc) {
            // Any exception, including an interrupted sleep, is logged and gives a null result.
            LogManager.logSYSOUT("Errore esecuzione vExternalInvoker.functionRequestManager()");
            LogManager.error(exc);

            vResult = null;
        }

        return vRetImg;
    }


  /**
   * Image counterpart of retrieveImageFileFromFunction, with two more paths. For an EditViewEvent,
   * the document XML is fetched without graphic mode and its Contenuto HTML is converted to a PNG.
   * A PdfFormEvent does the same through UIXmlProvider, with an error page in place of missing
   * content. External and other events follow the same setup-completion steps as the file variant,
   * but return loaded Images.
   */
  public static Image retrieveImageFromFunction(Boolean aIsBlackAndWhite, String aSetup, String aLoocupFunction, String aComponent)
  {
    Image vRetImg = null;

    UIFunctionDecoder vDecoder = new UIFunctionDecoder(aLoocupFunction);
    UIFunInputStructure vStructure = null;
    // Invalid syntax leaves the structure null and the method returns null.
    if(UIFunctionDecoder.isValidSyntaxFormat(aLoocupFunction))
      vStructure = vDecoder.getFunInput();

    if(vStructure != null)
    {
      String vFunctionComponent = vStructure.getProgramma();
      GenericGuiEvent vEvt = new FunctionToGuiEventDecoder(new Object()).getGuiEvent(vStructure);
      if(vEvt instanceof ExternalEvent)
      {
        if(MainApplication.DEBUG)
          LogManager.logSYSOUT("Richiesta immagine da evento esterno: "+vStructure.toString());

        String vXml = UIXmlProvider.readXml(vStructure);

        Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(vXml);
        if(vDoc != null)
        {
          // The root is detached so that it can be placed under the aComponent wrapper.
          Element vEl = (Element)vDoc.getRootElement().detach();
          Element vSetupProgramComponentEl = null;
          Element vSetupProgramEl = null;
          Element vSetupEl = null;
          String vContext = "";
          if(vEl != null)
          {
            vSetupEl = (Element)vEl.element("Setup");
            if(vSetupEl != null)
            {
              vSetupProgramEl = vSetupEl.element("Program");
              if(vSetupProgramEl != null)
              {
                vContext = vSetupProgramEl.attributeValue("Context", "");
                vSetupProgramComponentEl = vSetupProgramEl.element(vFunctionComponent);
              }
            }
          }

          // qui ci va il setup
          String vSetComponent = vFunctionComponent;
          // EXB uses the MAT setup node and EXA the CHA one.
          if("EXB".equalsIgnoreCase(vFunctionComponent))
            vSetComponent = "MAT";
          else if("EXA".equalsIgnoreCase(vFunctionComponent))
            vSetComponent = "CHA";
  
          // getCompletedSetup builds the setup for the component from the Context and the existing
          // component setup, which may be null.
          Element vNewSetup = UISetupIntegrator.getCompletedSetup(MainGuiFrame.getFocusedGuiFrame(), "SET."+vSetComponent, vContext, vSetupProgramComponentEl);

          Element vSetupToAttach = null;
          if(vNewSetup != null)
          {
            vSetupToAttach = vNewSetup.createCopy();
            vSetupToAttach.setName("Setup");
            if(vSetupEl == null)
              vSetupEl = vEl.addElement("Setup");
            if(vSetupProgramEl == null)
            {
              vSetupProgramEl = vSetupEl.addElement("Program");
            }

            if(vSetupProgramComponentEl != null)
              vSetupProgramComponentEl.detach();

            // EXA and EXB get their new Setup inside a new element named after the component.
            // Others get it directly under Program.
            if("EXA".equalsIgnoreCase(vFunctionComponent) || "EXB".equalsIgnoreCase(vFunctionComponent))
              vSetupProgramEl.addElement(vFunctionComponent).add(vSetupToAttach.createCopy());
            else
              vSetupProgramEl.add(vSetupToAttach.createCopy());
          }

          // Example: aComponent "CHA" with aSetup gives a CHA element holding the setup and then
          // the function XML.
          Element vDatiEl = UIXmlUtilities.buildElementFromString("<"+aComponent+"/>");
          Element vSetup = aSetup != null ? UIXmlUtilities.buildElementFromString(aSetup) : null;
          if(vSetup != null)
          {
            vDatiEl.add(vSetup);
          }

          // A null flag means black and white.
          boolean vIsBlackAndWhite = true;
          if(aIsBlackAndWhite != null)
            vIsBlackAndWhite = aIsBlackAndWhite.booleanValue();

          vDatiEl.add(vEl);

          // The wrapper's XML goes to the external renderer, and the loaded image is the result.
          vRetImg = retrieveChartImageFromSch(vDatiEl.asXML(), vIsBlackAndWhite);
        }
      }
      else if(vEvt instanceof EditViewEvent)
      {
        if(MainApplication.DEBUG)
          LogManager.logSYSOUT("Richiesta immagine da funzione: "+vStructure.toString());

        // Graphic mode is cleared on both the structure and the event's structure, so the document
        // request returns document XML rather than an image.
        vStructure.setModoGrafico(""); // devo togliergli il modo grafico iniziale
        vEvt.getFunInputStructure().setModoGrafico("");
        String vXml = UIHtmlDocGenerator.getDocXML(vStructure);

        boolean vIsGoodForJob = false;

        Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(vXml);
        if (vDoc != null)
        {
          String vHtmlString = null;

          Element vContEl = vDoc.getRootElement().element("Contenuto");
          if (vContEl != null)
            vIsGoodForJob = true;
        }

        File vOutFile = null;
        if(vDoc != null)
        {
          String vHtmlString = null;
          Element vContEl = vDoc.getRootElement().element("Contenuto");
          if(vContEl != null)
          {
            // The trimmed Contenuto text is the HTML to convert. Empty text creates no file, and
            // the result stays null.
            vHtmlString = vContEl.getTextTrim();
            if (StringUtility.isNotEmptyString(vHtmlString))
            {
              try
              {
                // The PNG goes to a temporary file in the session's IMG area, named with the
                // current time. A failure prints its stack trace.
                vOutFile = FileUtility.createTempFile(MainGuiFrame.getServerSessionID(), "IMG",
                    "html2img_"+System.currentTimeMillis(), ".png");
              }
              catch (IOException ex)
              {
                ex.printStackTrace();
              }

              Html2ImageConverter.html2Img(vHtmlString, vOutFile, 1);
            }
          }
        }
        // Only an existing regular file is loaded, so a conversion that wrote nothing gives null.
        if(vOutFile != null && vOutFile.exists() && !vOutFile.isDirectory())
        {
          try
          {
            vRetImg = Image.getInstance(vOutFile.getAbsolutePath());
          }
          catch (BadElementException ex)
          {
            LogManager.error(ex);
          }
          catch (MalformedURLException ex)
          {
            LogManager.error(ex);
          }
          catch (IOException ex)
          {
            LogManager.error(ex);
          }
        }
      }
      else if(vEvt instanceof PdfFormEvent)
      {
        if(MainApplication.DEBUG)
          LogManager.logSYSOUT("Richiesta immagine da funzione: "+vStructure.toString());

        vStructure.setModoGrafico(""); // devo togliergli il modo grafico iniziale
        vEvt.getFunInputStructure().setModoGrafico("");
        // Unlike the EditViewEvent path, the XML is read through UIXmlProvider.
        String vXml = UIXmlProvider.readXml(vStructure);

        boolean vIsGoodForJob = false;

        Document vCheckDoc = UIXmlUtilities.buildDocumentFromXmlString(vXml);
        if (vCheckDoc != null)
        {
          String vHtmlString = null;

          Element vContEl = vCheckDoc.getRootElement().element("Contenuto");
          if (vContEl != null)
            vIsGoodForJob = true;
        }
        
        
        // When the reply has no Contenuto, vXml is replaced by a fixed UiForm whose Contenuto is a
        // short HTML page with the text "Errore di conversione html2img". The conversion below
        // then still produces an image.
        if(!vIsGoodForJob)
        {
          
          
        String vHead = "<?xml version=\"1.0\" encoding=\"WINDOWS-1252\"?>\n" 
                                +"\n" 
                                    +"<UiForm Testo=\"  - \"> \n" 
                                        +"        <Service Titolo1=\"\" Titolo2=\"\" Funzione=\"F(FRM;B\u00a3SER_46;WRK.TXT) 1(;;) 2(;;) INPUT(&lt;HTML&gt;&lt;HEAD&gt;&lt;TITLE&gt;Esempio 1&lt;/TITLE&gt;&lt;/HEAD&gt;&lt;BODY&gt;&lt;b&gt;bold&lt;/b&gt;&lt;/BODY&gt;&lt;/HTML&gt;) G(IMG)\" Servizio=\"B\u00a3SER_46\" TSep=\".\" DSep=\",\" IdFun=\"0901174412060\" NumSes=\"872142\"/>\n" 
                                        +"        <Header> \n" 
                                                +"                <Livello Caratteristiche=\"   \"/> \n" 
                                                    +"        </Header>\n" 
                                                        +"\t\t<Setup> <Program Show=\"Yes\" Edit=\"Yes\"> <FRM Type=\"HTML\" NameFile=\"test.html\"/><UserSetups Disabled=\"Yes\"/></Program> </Setup>\n" 
                                                            +"        <Contenuto> <![CDATA["
        ; 
        
        String vTail="]]> </Contenuto>\n" 
            +"</UiForm>\n";
        
        vXml ="<?xml version=\"1.0\" encoding=\"WINDOWS-1252\"?>\n" 
            +"\n" 
            +"<UiForm Testo=\"  - \"> \n" 
            +"        <Service Titolo1=\"\" Titolo2=\"\" Funzione=\"F(FRM;B\u00a3SER_46;WRK.TXT) 1(;;) 2(;;) INPUT(&lt;HTML&gt;&lt;HEAD&gt;&lt;TITLE&gt;Esempio 1&lt;/TITLE&gt;&lt;/HEAD&gt;&lt;BODY&gt;&lt;b&gt;bold&lt;/b&gt;&lt;/BODY&gt;&lt;/HTML&gt;) G(IMG)\" Servizio=\"B\u00a3SER_46\" TSep=\".\" DSep=\",\" IdFun=\"0901174412060\" NumSes=\"872142\"/>\n" 
            +"        <Header> \n" 
            +"                <Livello Caratteristiche=\"   \"/> \n" 
            +"        </Header>\n" 
            +"\t\t<Setup> <Program Show=\"Yes\" Edit=\"Yes\"> <FRM Type=\"HTML\" NameFile=\"test.html\"/><UserSetups Disabled=\"Yes\"/></Program> </Setup>\n" 
            +"        <Contenuto> <![CDATA[<HTML><BODY>Errore di conversione html2img</BODY></HTML>  ]]> </Contenuto>\n" 
            +"</UiForm>\n";
        
        vXml ="<?xml version=\"1.0\" encoding=\"WINDOWS-1252\"?>\n" 
            +"\n" 
            +"<UiForm Testo=\"  - \"> \n" 
            +"        <Service Titolo1=\"\" Titolo2=\"\" Funzione=\"F(FRM;B\u00a3SER_46;WRK.TXT) 1(;;) 2(;;) INPUT(&lt;HTML&gt;&lt;HEAD&gt;&lt;TITLE&gt;Esempio 1&lt;/TITLE&gt;&lt;/HEAD&gt;&lt;BODY&gt;&lt;b&gt;bold&lt;/b&gt;&lt;/BODY&gt;&lt;/HTML&gt;) G(IMG)\" Servizio=\"B\u00a3SER_46\" TSep=\".\" DSep=\",\" IdFun=\"0901174412060\" NumSes=\"872142\"/>\n" 
            +"        <Header> \n" 
            +"                <Livello Caratteristiche=\"   \"/> \n" 
            +"        </Header>\n" 
            +"\t\t<Setup> <Program Show=\"Yes\" Edit=\"Yes\"> <FRM Type=\"HTML\" NameFile=\"test.html\"/><UserSetups Disabled=\"Yes\"/></Program> </Setup>\n" 
            +"        <Contenuto> <![CDATA[<HTML><BODY>Errore di conversione html2img</BODY></HTML>  ]]> </Contenuto>\n" 
            +"</UiForm>\n";
            
        }
        
        
        
        // From here the steps are the same as in the EditViewEvent path: the trimmed Contenuto is
        // converted to a temporary PNG and loaded.
        Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(vXml);

        File vOutFile = null;
        if(vDoc != null)
        {
          String vHtmlString = null;

          Element vContEl = vDoc.getRootElement().element("Contenuto");
          if(vContEl != null)
          {
            vHtmlString = vContEl.getTextTrim();
            if (StringUtility.isNotEmptyString(vHtmlString))
            {
              try
              {
                vOutFile = FileUtility.createTempFile(MainGuiFrame.getServerSessionID(), "IMG",
                    "html2img_"+System.currentTimeMillis(), ".png");
              }
              catch (IOException ex)
              {
                ex.printStackTrace();
              }

              Html2ImageConverter.html2Img(vHtmlString, vOutFile, 1);
            }
          }
        }
        if(vOutFile != null && vOutFile.exists() && !vOutFile.isDirectory())
        {
          try
          {
            vRetImg = Image.getInstance(vOutFile.getAbsolutePath());
          }
          catch (BadElementException ex)
          {
            LogManager.error(ex);
          }
          catch (MalformedURLException ex)
          {
            LogManager.error(ex);
          }
          catch (IOException ex)
          {
            LogManager.error(ex);
          }
        }
      }
      else // considero che sia un evento ui
      {
        // Any other event is treated as an internal UI function and replayed in graphic mode, as
        // in the file variant.
        if(MainApplication.DEBUG)
          LogManager.logSYSOUT("Richiesta immagine da evento interno: "+vStructure.toString());

        String vResp = null;
        String vXml = UIXmlProvider.readXml(vStructure);

        Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(vXml);
        // An unreadable reply returns null at once.
        if(vDoc == null)
          return vRetImg;
        // funzione
        Element vService = vDoc.getRootElement().element("Service");
        if(vService != null)
        {
          String vF = vService.attributeValue("Funzione");
          UIFunctionDecoder vFunDec = new UIFunctionDecoder(vF);
          UIFunInputStructure vFunInputStructure = vFunDec.getFunInput();
          // The Service's Funzione must decode, since its input structure is edited without a null
          // check.
          vFunInputStructure.setModoGrafico("IMG");
          vService.addAttribute("Funzione", vFunInputStructure.toString());
        }

        Element vEl = vDoc.getRootElement();
        Element vSetupProgramComponentEl = null;
        Element vSetupProgramEl = null;
        Element vSetupEl = null;
        String vTypeSPC = "FRE"; // tipo di default
        String vContext = "";
        if(vEl != null)
        {
          vSetupEl = (Element)vEl.element("Setup");
          if(vSetupEl != null)
          {
            vSetupProgramEl = vSetupEl.element("Program");
            if(vSetupProgramEl != null)
            {
              vContext = vSetupProgramEl.attributeValue("Context", "");
              vSetupProgramComponentEl = vSetupProgramEl.element(vFunctionComponent);
              // For SPC, the first inner Setup whose Type matches the component's Type (default
              // FRE) replaces the component setup. None matching gives null.
              if("SPC".equalsIgnoreCase(vFunctionComponent) && vSetupProgramComponentEl != null)
              {
                vTypeSPC = vSetupProgramComponentEl.attributeValue("Type", "FRE");
                ArrayList vList = new ArrayList(vSetupProgramComponentEl.elements("Setup"));
                Element vInnerSetup = null;
                for (Iterator iterator = vList.iterator(); iterator.hasNext();)
                {
                  Element vSingleSetup = (Element)iterator.next();
                  if(vTypeSPC.equalsIgnoreCase(vSingleSetup.attributeValue("Type")))
                  {
                    vInnerSetup = vSingleSetup;
                    break;
                  }
                }
                vSetupProgramComponentEl = vInnerSetup;
              }
            }
          }
        }

        String vSetupNodeName = "SET."+vFunctionComponent;
        // Example: an SPC of Type "bar" gives setup node SPC.BAR; every other component gives
        // SET.<component>.
        if("SPC".equalsIgnoreCase(vFunctionComponent))
          vSetupNodeName = "SPC."+vTypeSPC.toUpperCase();
        
        Element vNewSetup = UISetupIntegrator.getCompletedSetup(MainGuiFrame.getFocusedGuiFrame(), vSetupNodeName, vContext, vSetupProgramComponentEl);

        Element vSetupToAttach = null;
        if(vNewSetup != null)
        {
          vSetupToAttach = vNewSetup.createCopy();
          vSetupToAttach.setName("Setup");
          if(vSetupEl == null)
            vSetupEl = vEl.addElement("Setup");
          if(vSetupProgramEl == null)
          {
            vSetupProgramEl = vSetupEl.addElement("Program");
          }

          if(vSetupProgramComponentEl != null)
            vSetupProgramComponentEl.detach();

          // For SPC the new Setup goes inside the SPC element found again after the detach; other
          // components get it under Program.
          if("SPC".equalsIgnoreCase(vFunctionComponent))
          {
            vSetupProgramComponentEl = vSetupProgramEl.element(vFunctionComponent);
            if(vSetupProgramComponentEl != null)
              vSetupProgramComponentEl.add(vSetupToAttach.createCopy());
          }
          else
            vSetupProgramEl.add(vSetupToAttach.createCopy());
        }


        if(!"IMG".equalsIgnoreCase(vStructure.getModoGrafico()))
          vStructure.setModoGrafico("IMG");

        if(MainApplication.DEBUG)
        {
          LogManager.logSYSOUT("Genero l'immagine con:");
          LogManager.logSYSOUT(vDoc.asXML());
        }
        String vXmlResp = UIXmlProvider.readXml(vStructure, vDoc);

        Document vXmlDocResult = UIXmlUtilities.buildDocumentFromXmlString(vXmlResp);
        if (vXmlDocResult != null)
        {
          Element vRoot = vXmlDocResult.getRootElement();
          if (vRoot != null)
          {
            Element vOgg = vRoot.element("Oggetto");
            if (vOgg != null)
            {
              String vPath = vOgg.attributeValue("Codice");
              if (vPath != null)
                vResp = vPath;
            }
          }
        }

        if(vResp != null)
        {
          if(MainApplication.DEBUG)
            LogManager.logSYSOUT("Immagine tornata da evento interno: "+vResp);

          try
          {
            // Image.getInstance reads the Codice as a file name or URL string.
            vRetImg = Image.getInstance(vResp);
          }
          catch (BadElementException ex)
          {
            LogManager.error(ex);
          }
          catch (MalformedURLException ex)
          {
            LogManager.error(ex);
          }
          catch (IOException ex)
          {
            LogManager.error(ex);
          }
        }
      }
    }

    return vRetImg;
  }  
  
  /**
   * Richiede l'immagine a Smetray e ne aspetta la risposta.
   * @param aElementAsString
   * @param aIsBlackAndWhite
   * @return 
   */
  public static Image retrieveChartImageFromSch(String aElementAsString, Boolean aIsBlackAndWhite)
  {
    // A null Boolean fails on unboxing.
    return retrieveChartImageFromSch(aElementAsString, aIsBlackAndWhite.booleanValue());
  }

  /**
   * Loads the file produced by retrieveChartImageFileFromSch as an iText Image. Returns null when
   * no file came back or iText cannot read it.
   */
  public static Image retrieveChartImageFromSch(String aElementAsString, boolean aIsBlackAndWhite)
  {
    Image vRetImg = null;

    java.awt.Image vResp = null;

    File vRetrievedFile = retrieveChartImageFileFromSch(aElementAsString, aIsBlackAndWhite);
    if(vRetrievedFile == null)
      return vRetImg;
    // The file is read through AWT before the flag test.
    java.awt.Image vTempImg = Toolkit.getDefaultToolkit().getImage(vRetrievedFile.getAbsolutePath());

    if(aIsBlackAndWhite)
    {
      java.awt.Image vBWImg = ImageUtilities.getGreyImage(vTempImg);
      vResp = vBWImg;

      try {
        vRetImg = Image.getInstance(vRetrievedFile.getAbsolutePath());
      } catch (BadElementException ex) {
        LogManager.error(ex);
      } catch (MalformedURLException ex) {
        LogManager.error(ex);
      } catch (IOException ex) {
        LogManager.error(ex);
      }
    }
    else
    {
      try {
        vRetImg = Image.getInstance(vRetrievedFile.getAbsolutePath());
      } catch (BadElementException ex) {
        LogManager.error(ex);
      } catch (MalformedURLException ex) {
        LogManager.error(ex);
      } catch (IOException ex) {
        LogManager.error(ex);
      }
    }

    return vRetImg;
  }

  /**
   * Sends the element's XML, prefixed with "F(INT;DFPRN;IMG)|" and without any UserSetups child,
   * to the external service. It then polls UISocketServer for the reply path, as
   * retrieveImageFileFromObject does. Example: a CHA element is sent as
   * "F(INT;DFPRN;IMG)|<CHA>…</CHA>". Returns the path as a File, or null after MAX_CHART_GEN_TIME.
   */
  public static File retrieveChartImageFileFromSch(String aElementAsString, boolean aIsBlackAndWhite)
  {
    // The string must parse. A null element fails at the UserSetups check, inside the try, and is
    // logged as an error with a null result.
    Element vElement = UIXmlUtilities.buildElementFromString(aElementAsString);

    UIExternalInvoker vExternalInvoker = new UIExternalInvoker(MainGuiFrame.SMETRAY_PORT, null);

    String vResult = null;
    File vRetImg = null;
    try {
      MainGuiFrame vFramePrinc = MainGuiFrame.getFramePrincipale();
      
      // tolgo gli UserSetups dalla richiesta
      if(vElement.element("UserSetups") != null)
        vElement.element("UserSetups").detach();
      
      String vXmlAsString = "F(INT;DFPRN;IMG)|"+vElement.asXML();
      if (MainApplication.DEBUG)
        LogManager.logSYSOUT("richiesto a Smetray: " + vXmlAsString);
  
      // The call returns a token at once. The image path arrives later on UISocketServer.
      vResult = vExternalInvoker.serviceRequestManager(vFramePrinc, "SRV", vXmlAsString);
      
      if (MainApplication.DEBUG)
        LogManager.logSYSOUT("Token della risposta attesa: " + vResult);
  
      // vResult contiene il token di risposta da cercare in vSocket
      boolean vMade = false;
      String vResp = null;
      long vStart = System.currentTimeMillis();
      long vTest = System.currentTimeMillis();
      // Each pass checks, yields and sleeps 100 ms, blocking the calling thread for up to
      // MAX_CHART_GEN_TIME.
      while (!vMade && vTest - vStart < MAX_CHART_GEN_TIME) 
      {
        // qui prendo il path dell'immagine
        vResp = UISocketServer.getInstance().getExternalResponse(vResult);
        vMade = vResp != null;
        Thread.yield();
        Thread.sleep(100);
        vTest = System.currentTimeMillis();
      }

      if (vResp != null) 
      {
        if(MainApplication.DEBUG)
          LogManager.logSYSOUT("Generata immagine da funzione: "+vResp);

        // The answer is removed once taken, so the token's entry does not linger.
        UISocketServer.getInstance().removeExternalResponse(vResult);
        vRetImg = new File(vResp);
      }
    } catch (Exception exc) {
      // Any exception, including an interrupted sleep, is logged and gives null.
      LogManager.logSYSOUT("Errore esecuzione vExternalInvoker.functionRequestManager()");
      LogManager.error(exc);
      vResult = null;
    }
    return vRetImg;
  }

  // tempo massimo di risposta delle funzioni esterne


  protected PdfPTable[] buildPChartFromXml(Element aEl) {
    // Builds a PDF chart: a full-width borderless one-cell table holding the externally rendered
    // image fitted to the cell, or the text "No chart" when no image came back. Returns null if an
    // exception occurs.
    Image vImg=null;
    try {
      // When Dati wraps a UiTelbetix node, UiTelbetix is moved up to be a direct child of aEl and Dati
      // is dropped. This changes the caller's XML tree.
      if(aEl.element("Dati")!=null){
        Element vToChangeEl=aEl.element("Dati").element("UiTelbetix");
        if(vToChangeEl!=null){
          aEl.element("Dati").detach();
          Element vToSubstEl=(Element)vToChangeEl.detach();
          aEl.add(vToSubstEl);
        }
      }
      // recupero il chart come immagine
      vImg=retrieveChartImageFromSch(aEl);
      // A missing image still yields a table, so the caller's section keeps a body.
      if(vImg==null) {   // Mancano dati
        // costruisco tabella pdf
        PdfPTable vRetTable = new PdfPTable(1);
        vRetTable.setWidthPercentage(100);
        vRetTable.getDefaultCell().setBorder(0);
        // timbro cella con il testo no dati
        PdfPCell vCell=new PdfPCell(new UIStyledPhrase("No chart"));
        vCell.setBorder(0);
        vRetTable.addCell(vCell);

        return new PdfPTable[]{vRetTable};
      }

      PdfPTable vRetTable = new PdfPTable(1);
      vRetTable.setWidthPercentage(100);
      vRetTable.getDefaultCell().setBorder(0);

      vImg.setAlignment(Image.MIDDLE);
      // The true flag fits the image into the full-width cell.
      PdfPCell vCell=new PdfPCell(vImg,true);
      vCell.setBorder(0);

      vRetTable.addCell(vCell);

      return new PdfPTable[]{vRetTable};
    } catch (Exception ex) {
      LogManager.error(ex);
      return null;
    }
  }


  /**
   * @param aEl Element
   * @return UIStyledParagraph[]
   */
  protected UIStyledParagraph[] buildTextFromXml(Element aEl) {
    // The Title attribute, default "no tit", is used only by the PAR fallback below.
    String vTitolo = aEl.attributeValue("Title", "no tit");
    UIStyledParagraph vRetParag = new UIStyledParagraph(vTitolo,FontFactory.getFont(FontFactory.HELVETICA, 10, Font.NORMAL, iFilteredColor.getColor(Color.blue)));

    // Missing Dati gives a single paragraph with the text "Manca nodo dati".
    Element vDatiEl = aEl.element("Dati");
    if (vDatiEl == null) {
      return new UIStyledParagraph[] {new UIStyledParagraph("Manca nodo dati")};
    }
    // Content is looked for in Dati/Base, then Dati/UiTelbetix, then Dati/UiForm.
    Element vBaseEl = vDatiEl.element("Base"); // se ho un generico sottoform di un monoform
    if (vBaseEl == null) {
      vBaseEl = aEl.element("Dati").element("UiTelbetix"); // se ho un monoform
    }
    // If none of Base, UiTelbetix or UiForm exists, vBaseEl stays null and asXML fails with an
    // exception that is not caught here.
    if (vBaseEl == null) {
      vBaseEl = aEl.element("Dati").element("UiForm");
    }

    // The Contenuto text is extracted from a parsed copy of the chosen element.
    String vExtractedText = UIXmlUtilities.getContenutoFromDocument(UIXmlUtilities.buildDocumentFromXmlString(vBaseEl.asXML()));

    // Example: "A _&_ B" becomes "A & B". replaceAll reads _&_ as a regular expression, which here
    // matches only the literal text.
    if (vExtractedText != null && vExtractedText.indexOf("_&_") > -1) {
      vExtractedText = vExtractedText.replaceAll("_&_", "&");
    } else if (vExtractedText == null) {
      // Missing Contenuto gives a single paragraph with the text "Manca nodo Contenuto".
      return new UIStyledParagraph[] {new UIStyledParagraph("Manca nodo Contenuto")};
    }

    String vTextToPrint ="";

    try {
      // Normal path: convertTag turns the inline :: tags into styled paragraphs, and its array is
      // returned as it is.
      UIStyledParagraph[] vListParReturn=convertTag(vExtractedText);
      return  vListParReturn;
    } catch (Exception ex) {
      LogManager.error(ex);
      if (vTextToPrint==null){
        return new UIStyledParagraph[]{ new UIStyledParagraph(new UIStyledPhrase("Txt inesistente"))};
      }

      // Fallback, used only if convertTag throws. The PAR children of Contenuto become phrases
      // appended to the Title paragraph; without PAR children, a single empty italic paragraph is
      // returned.
      Element vTxtEl = vBaseEl.element("Contenuto");
      if (vTxtEl == null) {
        return new UIStyledParagraph[] {new UIStyledParagraph("Manca nodo Contenuto")};
      }
      if (vTxtEl.element("PAR")!=null) {
        Iterator vParIter = vTxtEl.elementIterator("PAR");
        while (vParIter.hasNext()) {
          Element vParEl = (Element)vParIter.next();

          String vStyle = vParEl.attributeValue("Style", "");
          // The linefeed attribute defaults to "x", which ends each PAR with a newline. Any other
          // value ends it with a space.
          String vLineFeed = vParEl.attributeValue("linefeed", "x");
          String vLineFeedString="x".equalsIgnoreCase(vLineFeed)?"\n": " ";
          String vText = vParEl.attributeValue("Text", "") + vLineFeedString;
          UIStyledPhrase vUIPdfPhrase = null;
          // The styles [T01] to [T04] and [R01] to [R04] map to fixed fonts and colours. An
          // unknown style falls back to ZapfDingbats, a symbol font, so its text prints as
          // symbols.
          if ("[T01]".equalsIgnoreCase(vStyle)) {  //titolo
            vUIPdfPhrase = new UIStyledPhrase(vText,FontFactory.getFont(FontFactory.HELVETICA, 16 ,Font.BOLD, iFilteredColor.getColor(Color.red)));
          } else if ("[T02]".equalsIgnoreCase(vStyle)) { //sottotitolo
            vUIPdfPhrase = new UIStyledPhrase(vText, FontFactory.getFont(FontFactory.COURIER, 14, Font.BOLDITALIC, iFilteredColor.getColor(Color.blue)));
          } else if ("[T03]".equalsIgnoreCase(vStyle)) {  //Nota
            vUIPdfPhrase = new UIStyledPhrase(vText, FontFactory.getFont(FontFactory.TIMES_ROMAN, 12, Font.ITALIC, iFilteredColor.getColor(Color.black)));
          } else if ("[T04]".equalsIgnoreCase(vStyle)) {
            vUIPdfPhrase = new UIStyledPhrase(vText, FontFactory.getFont(FontFactory.TIMES_ROMAN, 12, Font.BOLD, iFilteredColor.getColor(Color.black)));
          } else if ("[R01]".equalsIgnoreCase(vStyle)) {
            vUIPdfPhrase = new UIStyledPhrase(vText, FontFactory.getFont(FontFactory.HELVETICA, 10, Font.NORMAL, iFilteredColor.getColor(Color.black)));
          } else if ("[R02]".equalsIgnoreCase(vStyle)) {
            vUIPdfPhrase = new UIStyledPhrase(vText, FontFactory.getFont(FontFactory.HELVETICA, 10, Font.BOLD, iFilteredColor.getColor(Color.blue)));
          } else if ("[R03]".equalsIgnoreCase(vStyle)) {
            vUIPdfPhrase = new UIStyledPhrase(vText, FontFactory.getFont(FontFactory.HELVETICA, 10, Font.ITALIC, iFilteredColor.getColor(Color.red)));
          } else if ("[R04]".equalsIgnoreCase(vStyle)) {
            vUIPdfPhrase = new UIStyledPhrase(vText, FontFactory.getFont(FontFactory.HELVETICA, 10, Font.ITALIC, iFilteredColor.getColor(Color.black)));
          } else {
            vUIPdfPhrase = new UIStyledPhrase(vText, FontFactory.getFont(FontFactory.ZAPFDINGBATS, 10, Font.NORMAL, iFilteredColor.getColor(Color.black)));
          }
          vRetParag.add(vUIPdfPhrase );


        }

      }else{
        vRetParag=new  UIStyledParagraph (new UIStyledPhrase(vTextToPrint, FontFactory.getFont(FontFactory.HELVETICA, 10, Font.ITALIC, iFilteredColor.getColor(Color.black))));

      }

      return new UIStyledParagraph[]{vRetParag};

    }
  }





  // costruisce loop dinamico
  protected PdfPTable[] buildPTreeFromXml(Element aEl,Section aSectionToAdd) throws BadElementException{
    // Controllo tipo di elemento di loop
    if("Loop".equalsIgnoreCase(aEl.getParent().attributeValue("PrtDin",""))){
      // Renders a loop section for PDF TRE and TRA. When the parent has PrtDin="Loop", each
      // Oggetto's Exec is rendered into aSectionToAdd by processLoopSection, with a page break
      // between items when PrtNewPage is "inside". Always returns null, so callers add nothing
      // more themselves.
      boolean vNewPageOnLoop=false;
      String vNewpageOnLoopAttr=aEl.getParent().attributeValue("PrtNewPage", "none");
      vNewPageOnLoop ="inside".equalsIgnoreCase(vNewpageOnLoopAttr);

      processLoopSection(aEl,aSectionToAdd,vNewPageOnLoop);

      return null;
    }else{
      return null;
    }

  }




  /**
   * @param aEl Element
   * @return Table[]
   */
  protected Table[] buildTreeFromXml(Element aEl) throws BadElementException {
    // crea una tabella esterna a 2 colonne
    Table vRetTable = new Table(2);
    // Tree for RTF and HTML: a two-column Table in which each Oggetto gets an icon-and-text cell,
    // beside a nested table built recursively from that Oggetto's own Oggetto children.
    vRetTable.setWidth(100);

    Element vXmlObjPadre = null;
    Element vXmlObjDati = null;
    if (aEl != null) {
      vXmlObjDati = aEl.element("Dati");
    }
    vXmlObjPadre = null;
    if (vXmlObjDati != null) {
      // se ho un generico sottoform di un monoform
      vXmlObjPadre = vXmlObjDati.element("Base");
    }
    if (vXmlObjPadre == null && vXmlObjDati != null) {
      // se ho un monoform
      vXmlObjPadre = vXmlObjDati.element("UiTelbetix");
    }
    // Objects are taken from Dati/Base, then Dati/UiTelbetix, then aEl itself. This lets the
    // recursive call on an Oggetto walk its direct Oggetto children.
    if (vXmlObjPadre == null) {
      // se ho dati direttamente sull'elemento
      vXmlObjPadre = aEl;
    }

    if (vXmlObjPadre != null) { // x ciascun oggetto
      // si aggiungono oggetti
      Iterator i = vXmlObjPadre.elementIterator("Oggetto");
      while (i.hasNext()) {

        // Per ogni oggetto
        Element vXmlObj = (Element)i.next();
        vXmlObj.attributeValue("Nome", "");
        String vTipo = vXmlObj.attributeValue("Tipo", "");
        String vParametro = vXmlObj.attributeValue("Parametro", "");
        String vCodice = vXmlObj.attributeValue("Codice", "");
        String vDescrizione = vXmlObj.attributeValue("Testo", "");

        TelbetixImageUtility.initImagePath();
        // The icon path comes from TelbetixIconUtility.
        String vImgPath = TelbetixIconUtility.getIconUrl(vTipo, vParametro, vCodice,"");

        Color vBgColor = iFilteredColor.getColor(Color.white);
        Color vFgColor = iFilteredColor.getColor(Color.black);

        // Objects of type NR get blue text and other typed objects black text, both on
        // BG_TELBETIX_OGG_COLOR. Objects without a type are black on white.
        if ("NR".equalsIgnoreCase(vTipo)) {
          vBgColor = BG_TELBETIX_OGG_COLOR;
          vFgColor = iFilteredColor.getColor(Color.blue);
        } else if (!"".equalsIgnoreCase(vTipo)) { //oggetto con tipo
          vBgColor =  BG_TELBETIX_OGG_COLOR;
          vFgColor = iFilteredColor.getColor(Color.black);
        } else { //oggetto tipo vuoto
          vBgColor = iFilteredColor.getColor(Color.white);
          vFgColor = iFilteredColor.getColor(Color.black);
        }

        UIStyledPhrase vCellValue = null;


        try {
          Image vObjImg = Image.getInstance(vImgPath);
          // Chunk(image, 0, -5) lowers the icon 5 points below the baseline. If the icon cannot
          // load, only the text is shown.
          vCellValue = new UIStyledPhrase(new Chunk(vObjImg, 0, -5));
        }
        catch (Exception ex) {
          LogManager.error(ex);
          vCellValue = new UIStyledPhrase("");
        }
        // suffisso della label, che deriva dal testo
        vCellValue.add(new UIStyledPhrase(" " + vDescrizione, FontFactory.getFont(FontFactory.HELVETICA, 6, Font.NORMAL, vFgColor)));

        Cell vCell = new Cell(vCellValue);
        vCell.setBackgroundColor(vBgColor);
        vCell.setBorder(0);

        vRetTable.setBorder(0);
        vRetTable.addCell(vCell, 0, 0);

        // The recursion goes as deep as the Oggetto nesting. A leaf object still gets a nested
        // table with no cells.
        vRetTable.addCell(new Cell(buildTreeFromXml(vXmlObj)[0]), 1, 0);
      }

    }

    return new Table[] {vRetTable};
  }

  /**
   * @param aEl Element
   * @return Table[]
   */
  protected Table[] buildTableFromXml(Element aEl) throws BadElementException {
    // Each colour passes through iFilteredColor before reaching the shared static builder in
    // UIDocGenerator.
    return UIDocGenerator.buildTableFromXml(aEl,iFilteredColor.getColor(Color.black),iFilteredColor.getColor(Color.blue),iFilteredColor.getColor(Color.lightGray),iFilteredColor.getColor(Color.white),iFilteredColor.getColor(Color.black),iFilteredColor.getColor(Color.blue),iFilteredColor.getColor(Color.black));
  }

  /**
   * Same request and polling as retrieveImageFileFromObject, for an Oggetto. aOggetto must not be
   * null.
   */
  public static File retrieveObjectImageFileFromSch(Oggetto aOggetto, boolean aIsBlackAndWhite) {
    File vRetImg = null;
    // Chiedo ad Smetray di eseguire la funzione
    UIExternalInvoker vExternalInvoker = new UIExternalInvoker(MainGuiFrame.SMETRAY_PORT, null);
    String vResult = null;

    try {
      MainGuiFrame vFramePrinc= MainGuiFrame.getFramePrincipale();
      // Example: type AR, parameter ART and code A01 send "IMG:AR;ART;A01".
      String vXmlAsString = "IMG:" + aOggetto.getTipo() + ";" + aOggetto.getParametro() + ";"
          + aOggetto.getCodice();
      if (MainApplication.DEBUG) {
        LogManager.logSYSOUT("richiesto a Smetray: " + vXmlAsString);
      }
      // questo non aspetta risposta !!!
      vResult =vExternalInvoker.serviceRequestManager(vFramePrinc,"SRV" , vXmlAsString);

      if (MainApplication.DEBUG) {
        LogManager.logSYSOUT("Token della risposta attesa: " + vResult);
      }
      boolean vMade = false;
      String vResp = null;
      long vStart = System.currentTimeMillis();
      long vTest = System.currentTimeMillis();

      long vTmax = MAX_CHART_GEN_TIME;
      // attendo la risposta fino al tempo massimo
      while (!vMade && (vTest - vStart) < vTmax) {
        vResp = UISocketServer.getInstance().getExternalResponse(vResult);

        if (vResp != null) {
          vMade = true;
        }
        Thread.yield();
        Thread.sleep(100L);
        vTest = System.currentTimeMillis();
      }
      if (vResp != null) {
        if (MainApplication.DEBUG) {
          LogManager.logSYSOUT("Generata immagine da funzione: " + vResp);
        }

        // The answer is removed once read. An exception or a timeout gives null.
        UISocketServer.getInstance().removeExternalResponse(vResult);
        vRetImg = new File(vResp);
      }

    }
    catch (Exception exc) {
      LogManager.logSYSOUT("Errore esecuzione vExternalInvoker.functionRequestManager()");
      LogManager.error(exc);
      vResult = null;
    }


      return vRetImg;
  }
  /**
   * Draws a chart locally with ujac. Series come from Griglia and Righe: the first column gives
   * the area labels and each later column one series. The JPEG goes to BASE_TMP_DIR, named with
   * the current time, and is deleted when the JVM exits. Returns the image scaled to the chart
   * width, or null on any error.
   */
  protected Image buildChartImageFromXml(Element aEl) {
    if(MainApplication.DEBUG){
      LogManager.logSYSOUT("OOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO");
      LogManager.logSYSOUT("Costruisco il CHART da "+aEl.asXML());
    }





    // The default size is 300 by 400 points. In flat documents the width becomes the usable page
    // width.
    int vWidth=300;
    int vHeight=400;
    float quality=3.75f;
    String vImgOutputFile=UIFormModule.BASE_TMP_DIR+ System.currentTimeMillis() + ".jpg";
    String title = "Test";
    ChartModel cm = new DefaultChartModel();
    java.awt.Font vDefaultFont= new java.awt.Font("Helvetica", java.awt.Font.BOLD | java.awt.Font.ITALIC, 20);
    TextChartItem vTitleChartItem=new TextChartItem(new ChartItemPosition((short) 2,(short) 4), title,vDefaultFont);
    cm.setTitle(vTitleChartItem);
    // Preparo dati Serie
    List chartData = new ArrayList();
    Element vDataEl = aEl.element("Dati");
    Element vSetupEl = aEl.element("Setup");


    // The Setup attributes Typ and Asp choose the chart type. With no Setup the type is VBAR and
    // the aspect 3D, while a Setup lacking Typ gives LINE.
    String vTipoChart=vSetupEl!=null?vSetupEl.attributeValue("Typ", "LINE"):"VBAR";
    String vInvChart=vSetupEl!=null?vSetupEl.attributeValue("Inv", "N"):"N";
    String vAspettoChart=vSetupEl!=null?vSetupEl.attributeValue("Asp", "3D"):"3D";

    // Dati must exist. Its Funzione is used only when Dati has no children, as the existing
    // comment explains.
    String vFunz= vDataEl.attributeValue("Funzione");
    // The series come from the external function only when Dati has no children and names one;
    // otherwise they are read from Dati/UiTelbetix, and a missing UiTelbetix fails on the next line.
    if (aEl.element("Dati").elements().size() < 1 && vFunz!=null) {
      // Eseguo la funzione
      //Recupero l'XML
      vDataEl=retrieveXml(vFunz);

    }
    else {
      vDataEl = aEl.element("Dati").element("UiTelbetix");
    }

    // The data must contain Griglia and Righe.
    Element vGriglia=vDataEl.element("Griglia");
    Element vRighe=vDataEl.element("Righe");
    List vColumnList=vGriglia.elements("Colonna");

    ArrayList vColNameArr = new ArrayList();

    vRighe.elementIterator("Riga");
    ArrayList vDescription=new ArrayList();
    double vMax=0;
    double vMin=0;
    // Elaboro i dati




    List vRowList=vRighe.elements("Riga");
    StringTokenizer[] vRowsArr=new StringTokenizer[vRowList.size()];
    for(int i=0;i<vRowsArr.length;i++){
      // spezzo i dati
      vRowsArr[i]= new StringTokenizer(StringUtility.replacePattern(StringUtility.replacePattern(((Element) vRowList.get(i)).attributeValue("Fld", ""), "||", "| |"), "||", "| |"), "|");
      if(MainApplication.DEBUG){
        LogManager.logSYSOUT("Riga dati= "+((Element) vRowList.get(i)).attributeValue("Fld", ""));
      }
    }


    // Tokens are read column by column across all rows, so each row's tokenizer advances once per
    // column. A missing token reads as "0".
    for(int j=0;j<vColumnList.size();j++){
      double[] vDataDouble=new double[vRowsArr.length];
      for(int i=0;i<vRowsArr.length;i++){
        String vValue=vRowsArr[i].hasMoreTokens()?vRowsArr[i].nextToken():"0";

        // Column 0 gives the area labels; later columns are parsed as numbers.
        if(j==0){
          // prendo il nome colonna
          vColNameArr.add(vValue);
        }else{
          // carico il valore
          // converto in double
          if(vValue.trim().equalsIgnoreCase("")){
            // An empty value counts as "0,00".
            vValue="0,00";
          }
          // Modalità per gestire formato input come dato
          vValue=StringUtility.change(vValue,".","");
          vValue=StringUtility.change(vValue,",",".");
          try{
            vDataDouble[i]=Double.parseDouble(vValue);
            if(MainApplication.DEBUG){
              LogManager.logSYSOUT("Colonna "+j+" riga "+i+"= "+vDataDouble[i]);
            }
            // Max and min start at 0, so the value range always includes zero.
            if(vMax<vDataDouble[i]){
              vMax=vDataDouble[i];
            }
            if(vMin>vDataDouble[i]){
              vMin=vDataDouble[i];
            }

          }catch(java.lang.NumberFormatException ex){
            // A value that still fails to parse is stored as the column index j.
            vDataDouble[i]=j;
          }

        }
      }

      //ora ho i dati
      if(j!=0){
        chartData.add(vDataDouble );
      }
    }

    // aggiungo la descrizione delle colonne
    for(int i=1;i<vColumnList.size();i++){
      // Legend labels are the Txt values of columns 1 onward, one per series.
      vDescription.add(((Element)vColumnList.get(i)).attributeValue("Txt", ""));
    }

    cm.setMaxValue(vMax);
    cm.setMinValue(vMin);
    cm.setChartData(chartData);
    ChartAttributes attrs = new ChartAttributes();

    // Series colours in order: blue, green, red, orange, yellow, magenta, cyan, each passed
    // through iFilteredColor.
    List colors = new ArrayList();
    colors.add(iFilteredColor.getColor(Color.blue));
    colors.add(iFilteredColor.getColor(Color.green));
    colors.add(iFilteredColor.getColor(Color.red));
    colors.add(iFilteredColor.getColor(Color.orange));
    colors.add(iFilteredColor.getColor(Color.yellow));
    colors.add(iFilteredColor.getColor(Color.magenta));
    colors.add(iFilteredColor.getColor(Color.cyan));
    attrs.setList("segment-colors", colors);

    // setto i nomi della legenda (x le serie)
    List vSegmentLabels=new ArrayList();
    attrs.setList("segment-labels", vDescription);
    // setto i nomi delle ascisse
    attrs.setList("area-labels", vColNameArr);
    // SFONDO BIANCO
    attrs.setColor("background-color", iFilteredColor.getColor(Color.white));
    attrs.setString("description-pattern", "%s (%v Parts, %p%%)");
    attrs.setFloat("border-width", 1.0F);
    attrs.setFloat("description-line-width", 2.0F);
    attrs.setFloat("line-width", 0.7F);
    attrs.setBoolean("view-legend", true);
    attrs.setBoolean("fill-area", true);
    attrs.setString("segment-mark-style", "border");



    Image vImg=null;
    try {
      String vChartType="pie-3d";

      // Type mapping: HBAR becomes bar-2d or bar-3d, VBAR stacked-bar-2d, PIE pie-2d or pie-3d,
      // LINE line-2d, DNT donut-3d, and anything else pie-3d. Only HBAR and PIE react to Asp.
      if("HBAR".equalsIgnoreCase(vTipoChart)){
        vChartType="bar";

        if("2D".equalsIgnoreCase(vAspettoChart)){
          vChartType+="-2d";
        }else if("3D".equalsIgnoreCase(vAspettoChart)){
          vChartType+="-3d";
        }else{
          vChartType+="-2d";
        }

      }else if("VBAR".equalsIgnoreCase(vTipoChart)){
        vChartType="stacked-bar";

        if("2D".equalsIgnoreCase(vAspettoChart)){
          vChartType+="-2d";
        }else if("3D".equalsIgnoreCase(vAspettoChart)){
          vChartType+="-2d";
        }else{
          vChartType+="-2d";
        }
      }else if("PIE".equalsIgnoreCase(vTipoChart)){
        vChartType="pie";

        if("2D".equalsIgnoreCase(vAspettoChart)){
          vChartType+="-2d";
        }else if("2D".equalsIgnoreCase(vAspettoChart)){
          vChartType+="-3d";
        }else{
          vChartType+="-3d";
        }
      }else if("LINE".equalsIgnoreCase(vTipoChart)){
        vChartType="line";

        if("2D".equalsIgnoreCase(vAspettoChart)){
          vChartType+="-2d";
        }else if("3D".equalsIgnoreCase(vAspettoChart)){
          vChartType+="-2d";
        }else{
          vChartType+="-2d";
        }

      }else if("DNT".equalsIgnoreCase(vTipoChart)){
        vChartType="donut";

        if("2D".equalsIgnoreCase(vAspettoChart)){
          vChartType+="-3d";
        }else if("3D".equalsIgnoreCase(vAspettoChart)){
          vChartType+="-3d";
        }else{
          vChartType+="-3d";
        }

      } else {
        vChartType="pie-3d";
      }

      // With two or more data rows, line-2d is used whatever the configured type. The mapped type
      // applies only to zero or one row.
      Chart vChart = vRowsArr.length<2?ChartFactory.createChart(vChartType, cm, attrs):ChartFactory.createChart("line-2d", cm, attrs);
      JpegChartWriter writer = new JpegChartWriter(quality);

      if(FLAT_DOC){
        // right() minus leftMargin is the page width less both margins, which makes the chart span
        // the text area.
        vWidth=(int)(iDocument.right()-iDocument.leftMargin());
      }
      File vChartImageFile = FileUtility.getFile(vImgOutputFile);
      // deleteOnExit removes the JPEG when the JVM ends, after iText has read it.
      vChartImageFile.deleteOnExit();

      writer.output(vChart, vChartImageFile, vWidth,vHeight);
      vImg=com.lowagie.text.Image.getInstance(vImgOutputFile);

      // The image is scaled to the chart width in points.
      vImg.scaleAbsoluteWidth(Float.parseFloat(Integer.toString(vWidth)));

      vImg.setAlignment(Image.MIDDLE);

      return vImg;
    }
    catch (Exception ex) {
      LogManager.error(ex);
      return null;
    }
  }

  /**
   * Builds an RTF or HTML chart: a full-width one-cell Table holding the externally rendered
   * image. Returns null when no image came back or the cell is rejected.
   */
  protected Table[] buildChartFromXml(Element aEl) {

    // recupero il chart come immagine
    Image vImg=retrieveChartImageFromSch(aEl);
    if(vImg==null) {   // Mancano dati
      return null;
    }

    try {
      Table vRetTable = new Table(1);
      vRetTable.setWidth(100);
      vRetTable.addCell(new Cell(vImg));

      return new Table[]{vRetTable};
    }
    catch (BadElementException ex) {
      LogManager.error(ex);
      return null;
    }
  }
	/*
	 * Funzione Utilità per generare PdfPTable da xml
	 * (da una funzione oppure dal path di un file XML locale)
	 */
	public static TableFromFunctionResponse buildPdfPTableFromXmlString(String aElAsString
			, Color aCellBorderDefaultColor
			, Color aColumnHeaderFg
			, Color aColumnHeaderBg
			, Color aCellDefaultBg
			, Color aCellDefaultFg
			, Color aCellDefaultObjFg
			, Color aCellDefaultNRFg
			, Font aHeaderFont
			, Font aBodyFont
			, Boolean aFunctionMode
			, Float aAvailableWidth
			, String aColumnCalcCode)
	{
		// aElAsString may be a function string, a path to an XML file, or XML text. A function is
		// run and its reply wrapped as a Base element holding Dati and then the reply. A file is
		// read and wrapped the same way unless its root is already Base. Anything else goes on as
		// XML text.
		TableFromFunctionResponse vRet = new TableFromFunctionResponse();
		// cleanUnsupportedBlank prepares the text before all three checks.
		String vElString = StringUtility.cleanUnsupportedBlank(aElAsString);
		LogManager.logSYSOUT("Richiesta generazione tabella PDF di funzione: "+vElString);
		byte[] vBuff = vElString.getBytes();
		
		StringUtility.hexToBytes(vElString);
		StringUtility.bytesToHex(vBuff);
		
		UIFunInputStructure vStruct = UIFunctionDecoder.getFunInputStructure(vElString);
		// The text is treated as a function only if it passes the syntax check and decodes into a
		// valid structure.
		if (UIFunctionDecoder.isValidSyntaxFormat(vElString) && vStruct != null && vStruct.isValidStruct()) {
			LogManager.logSYSOUT("Richiesta generazione tabella PDF di funzione: "+vElString);
			if (MainApplication.DEBUG) LogManager.logSYSOUT("Funzione da elaborare: "+vStruct.toString());
			// FRM and HTM calls get " NOTRANS(1)" appended to their parameter before the request.
			if (vStruct.toString().startsWith("F(FRM") || vStruct.toString().startsWith("F(HTM") ) {
				vStruct.setParametro(vStruct.getParametro().concat(" NOTRANS(1)"));
			}
			String vRead = new UIXmlService(vStruct).requestXML(MainGuiFrame.getClientSessionID(), MainGuiFrame.getServerSessionID());
			LogManager.logSYSOUT("Restituito potenziale xml: "+vRead);
			Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(vRead);
			vElString = "<Base><Dati>"+vRead+"</Dati></Base>";
			if (vDoc != null) {
				// Example: a reply whose root is UiTelbetix becomes a Base element containing
				// Dati, which contains that root.
				vElString = "<Base><Dati>"+vDoc.getRootElement().asXML()+"</Dati></Base>";
			} else {
				// An unreadable reply gives a response holding one empty one-column table.
				vRet.setTableArr(new PdfPTable[]{new PdfPTable(1)});
				return vRet;
			}
		} else if (StringUtility.isNotEmptyString(vElString) && FileUtility.fileExists(vElString) && !FileUtility.getFile(vElString).isDirectory()) {
			String vFilePath = FileUtility.validateStringAsCompletePath(vElString);
			LogManager.logSYSOUT("Richiesta generazione tabella PDF da file XML: "+vElString);
			// The file path is completed by validateStringAsCompletePath before it is read.
			Document vDoc = UIXmlUtilities.buildDocumentFromXmlFile(vFilePath);
			String vRead = "";
			if (vDoc != null) {
				vRead = vDoc.getRootElement().asXML();
			}
			vElString = "<Base><Dati>"+vRead+"</Dati></Base>";
			if (vDoc != null) {
				// A file whose root is already Base is used as it is.
				if (!vDoc.getRootElement().getName().equalsIgnoreCase("Base")) {
					vElString = "<Base><Dati>"+vDoc.getRootElement().asXML()+"</Dati></Base>";
				} else {
					vElString = vDoc.getRootElement().asXML();
				}
			} else {
				// An unreadable file gives one empty one-column table.
				vRet.setTableArr(new PdfPTable[]{new PdfPTable(1)});
				return vRet;
			}
		}
		// aAvailableWidth is unboxed here, so a null Float fails.
		vRet = buildPdfPTableFromXmlString(vElString, aCellBorderDefaultColor, aColumnHeaderFg, aColumnHeaderBg, aCellDefaultBg, aCellDefaultFg, aCellDefaultObjFg, aCellDefaultNRFg, aHeaderFont, aBodyFont, aAvailableWidth.floatValue(), aColumnCalcCode);
		return vRet;
	}
	
	/*
	 * Funzione Utilità per generare PdfPTable da xml
	 * (l'xml ricevuto viene anche salvato in un file temporaneo)
	 */
	public static TableFromFunctionResponse buildPdfPTableFromXmlString(String aElAsString
			, Color aCellBorderDefaultColor
			, Color aColumnHeaderFg
			, Color aColumnHeaderBg
			, Color aCellDefaultBg
			, Color aCellDefaultFg
			, Color aCellDefaultObjFg
			, Color aCellDefaultNRFg
			, Font aHeaderFont
			, Font aBodyFont
			, float aAvailableWidth
			, String aColumnCalcCode)
	{

		// Parses the XML, saves a copy in a session temporary file under G53, then the
		// environment, then the user, with extension .s01, and builds the tables. Returns null
		// when the text is not a valid element or building throws BadElementException.
		Element vEl = null;
		if (UIXmlUtilities.isValidElementFromString(aElAsString)) {
			vEl = UIXmlUtilities.buildElementFromString(aElAsString);
		}
		if (vEl != null && vEl.element("Dati") != null && vEl.element("Dati").elements().size() > 0) {
			File vTempFile = null;
			try {
				// The directory is built from G53, the environment description and the user,
				// separated by the platform separator. The file name is the current time.
				vTempFile = FileUtility.createTempFile(MainGuiFrame.getServerSessionID(), "G53"+File.separator+MainGuiFrame.getDescAmbiente()+File.separator+MainGuiFrame.getUser(), ""+System.currentTimeMillis(), ".s01");
			} catch (IOException ex) {
				LogManager.error(ex);
			}
			if (vTempFile != null) {
				UIXmlUtilities.buildXmlFileFromDocument(UIXmlUtilities.buildDocumentFromXmlString(vEl.asXML()), vTempFile);
			}
		} else if (vEl != null){
			File vTempFile = null;
			try {
				vTempFile = FileUtility.createTempFile(MainGuiFrame.getServerSessionID(), "G53"+File.separator+MainGuiFrame.getDescAmbiente()+File.separator+MainGuiFrame.getUser(), ""+System.currentTimeMillis(), ".s01");
			} catch (IOException ex) {
				LogManager.error(ex);
			}
			if (vTempFile != null) {
				UIXmlUtilities.buildXmlFileFromDocument(UIXmlUtilities.buildDocumentFromXmlString(vEl.asXML()), vTempFile);
			}
		}
		// Table building starts only when the text parsed to an element.
		if (vEl != null) {
			try {
				return buildPdfPTableFromXml(vEl, aCellBorderDefaultColor, aColumnHeaderFg, aColumnHeaderBg, aCellDefaultBg, aCellDefaultFg, aCellDefaultObjFg, aCellDefaultNRFg, aHeaderFont, aBodyFont, aAvailableWidth, aColumnCalcCode);
			} catch (BadElementException ex) {
				LogManager.error(ex);
				return null;
			}
		}
		return null;
	}
	/*
	 * Costruzione tabella PDF da xml: se l'xml contiene un UiForm viene generata
	 * una tabella di testo, altrimenti una griglia
	 */
	protected static TableFromFunctionResponse buildPdfPTableFromXml(Element aEl
			, Color aCellBorderDefaultColor
			, Color aColumnHeaderFg
			, Color aColumnHeaderBg
			, Color aCellDefaultBg
			, Color aCellDefaultFg
			, Color aCellDefaultObjFg
			, Color aCellDefaultNRFg
			, Font aHeaderFont
			, Font aBodyFont
			, float aAvailableWidth
			, String aColumnCalcCode) throws BadElementException 
	{
		// Chooses the content source: an empty Dati with a Funzione is filled by retrieveXml;
		// otherwise the search below applies. A UiForm gives a text table from its Contenuto; any
		// other match gives a grid through buildGridPdfPTable; no match gives one empty one-column
		// table.
		TableFromFunctionResponse vRet = new TableFromFunctionResponse();
		Element vSub = aEl;
		vSub.attributeValue("Tit", "No tit.");
		Element vDataEl = aEl.element("Dati");
		// Without Dati, the function is read from a parsed copy of the whole element.
		String vFunz = vDataEl != null ? vDataEl.attributeValue("Funzione") : UIXmlUtilities.getFunzioneFromLoocupXmlDocument(
						UIXmlUtilities.buildDocumentFromXmlString(aEl.asXML()));
		// vIsDoc becomes true only when UiForm is the match, and it switches to text output.
		boolean vIsDoc = false;
		// An empty Dati that names a function is filled by running that function; otherwise the
		// content is searched for UiTelbetix, UITelbetix, UiForm and Base, in that order.
		if (aEl != null && aEl.element("Dati") != null && aEl.element("Dati").elements().size() < 1 && vFunz != null) {
			vDataEl = retrieveXml(vFunz);
		} else {
			// The search runs on a parsed copy, so // covers the whole copied tree and the
			// caller's element is not touched.
			Element vTempEl = UIXmlUtilities.buildDocumentFromXmlString(aEl.asXML()).getRootElement();
			vDataEl = (Element)vTempEl.selectSingleNode("//UiTelbetix");
			if (vDataEl == null) {
				vDataEl = (Element)vTempEl.selectSingleNode("//UITelbetix");
			}
			if (vDataEl == null) {
				vDataEl = (Element)vTempEl.selectSingleNode("//UiForm");
				if (vDataEl != null) vIsDoc = true;
			}
			if (vDataEl == null) {
				vDataEl = (Element)vTempEl.selectSingleNode("//Base");
			}
		}
		String vServiceTitle = "";
		PdfPTable[] vTable = null;
		if (vIsDoc) {
			Element vTextContentEl = vDataEl.element("Contenuto");
			vTable = new PdfPTable[]{buildTextPdfPTable(vTextContentEl)};
		} else if (vDataEl != null) {
			// //Setup searches the whole document of vDataEl. Its Program Title becomes the
			// response title; a Program without Title gives a null title.
			Element vSetup = (Element) vDataEl.selectSingleNode("//Setup");
			if (vSetup != null) {
				Element vProgram = vSetup.element("Program");
				if (vProgram != null) {
					vServiceTitle = vProgram.attributeValue("Title");
				}
			}
			vTable = buildGridPdfPTable(vDataEl, aCellBorderDefaultColor, aColumnHeaderFg, aColumnHeaderBg, aCellDefaultBg, aCellDefaultFg, aCellDefaultObjFg, aCellDefaultNRFg, aHeaderFont, aBodyFont, aAvailableWidth, aColumnCalcCode);
		} else {
			vTable = new PdfPTable[]{new PdfPTable(1)};
		}
		vRet.setTitle(vServiceTitle);
		vRet.setTableArr(vTable);
		return vRet;
	}
	
	/**
	 * One-column table with a single cell. Its paragraph comes from the CDATA of Contenuto, passed
	 * through getTextToShow with mode 3, and is styled by UIPdfDocGenerator.getParagraph in
	 * 8-point embedded Arial, encoding CP1252, black. A null content element gives an empty table.
	 */
	private static PdfPTable buildTextPdfPTable(Element aTextContentEl) {
		PdfPTable vRetTable = new PdfPTable(1);
		if (aTextContentEl != null) {
			String vContentSource = UIXmlUtilities.getCDataFromElement(aTextContentEl);
			vContentSource = UIDocGenerator.getTextToShow(vContentSource, 3);
			UIStyledParagraph vPhrase = UIPdfDocGenerator.getParagraph(vContentSource, FontFactory.getFont("Arial",
					BaseFont.CP1252, BaseFont.EMBEDDED, 8, Font.NORMAL, Color.decode("#000000")
					)
					);
			vRetTable.addCell(new PdfPCell(vPhrase));
		}
		return vRetTable;
	}
	
	/**
	 * Grid table. The header font defaults to 4-point bold Helvetica and the body to 6-point text,
	 * in Arial Unicode in international mode when the font file exists. Passed fonts override
	 * both. The data is wrapped in UIGridXmlObject and rendered by UIPdfGrid; the manual Griglia
	 * and Righe loop is used when no grid object exists.
	 */
	private static PdfPTable[] buildGridPdfPTable(Element aElement
			, Color aCellBorderDefaultColor
			, Color aColumnHeaderFg
			, Color aColumnHeaderBg
			, Color aCellDefaultBg
			, Color aCellDefaultFg
			, Color aCellDefaultObjFg
			, Color aCellDefaultNRFg
			, Font aHeaderFont
			, Font aBodyFont
			, float aAvailableWidth
			, String aColumnCalcCode) throws BadElementException 
	{
		Color vBgColor = aCellDefaultBg;
		Color vFgColor = aCellDefaultFg;
		Font vHeaderFont = FontFactory.getFont(FontFactory.HELVETICA, 4, Font.BOLD, aColumnHeaderFg);
		BaseFont vInternationalFont = null;
		try {
			if (ReportUtility.INTERNATIONAL_MODE) {
				// arialuni.ttf is looked for in the Windows fonts directory, then under
				// UIPDFGenerator.LINUX_FONTS_PATH. Without it the body uses Helvetica and an info
				// line is logged.
				File arialUniFile = new File(SystemUtils.getWinFontsDir()+"\\arialuni.ttf");
				if (!arialUniFile.exists()) {
					arialUniFile = new File(UIPDFGenerator.LINUX_FONTS_PATH+"/arialuni.ttf");
				}
				if (arialUniFile.exists()) {
					// The encoding comes from ReportUtility, and false keeps the font file
					// unembedded.
					vInternationalFont = BaseFont.createFont(arialUniFile.getPath(), ReportUtility.getFontEncoding(), false);
				} else {
					LogManager.info(LogManager.LOGGER.G53, "Font Arialuni.ttf not found, using default");
				}
			}
		} catch (DocumentException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
		Font vBodyFont = vInternationalFont != null ? new Font(vInternationalFont, 6f, Font.NORMAL, vFgColor) : 
			FontFactory.getFont(FontFactory.HELVETICA, 6, Font.NORMAL, vFgColor);
		// risolvo possibili input di font diversi da quelli utilizzati
		if (aHeaderFont != null) vHeaderFont = aHeaderFont;
		if (aBodyFont != null) vBodyFont = aBodyFont;
		// setColor changes the font object itself, so fonts passed in by the caller come back
		// recoloured. The header becomes aColumnHeaderFg when a header background is given; the
		// body becomes aCellDefaultFg when that is not null.
		if (aColumnHeaderBg != null) vHeaderFont.setColor(aColumnHeaderFg);
		if (vFgColor != null) vBodyFont.setColor(vFgColor);
		
		PdfPTable[] vTableArr = null;
		String vDataAsString = aElement.asXML();
		UIGridXmlObject vGrid = null;
		if (vDataAsString != null) {
			Document vGridDoc = UIXmlUtilities.buildDocumentFromXmlString(vDataAsString);
			vGrid = new UIGridXmlObject(vGridDoc);
		}
		if (vGrid != null) {
			// aColumnCalcCode configures UIPdfGrid. null and an empty string fill the last two
			// arguments.
			vTableArr = new UIPdfGrid(aColumnCalcCode).toPdfPTable(vGrid
							, aCellBorderDefaultColor
							, aColumnHeaderFg
							, aColumnHeaderBg
							, aCellDefaultBg
							, aCellDefaultFg
							, aCellDefaultObjFg
							, aCellDefaultNRFg
							, vHeaderFont
							, vBodyFont
							, aAvailableWidth
							, null
							, ""
			);
		} else {
			Element vGrigliaEl = aElement.element("Griglia");
			Element vRigheEl = aElement.element("Righe");
			// Fallback grid: one header cell per Colonna with its Txt on the header background,
			// then one cell per field of each Riga.
			ArrayList vColList = new ArrayList(vGrigliaEl.elements("Colonna"));
	
			String[] vTipCol = new String[vColList.size()];
			PdfPTable vTable = new PdfPTable(vColList.size());
			vTable.getDefaultCell().setBorderColor(aCellBorderDefaultColor);
			vTable.setWidthPercentage(99f);
	
			for (int i = 0; i < vColList.size(); i++) {
				Element vCol = (Element) vColList.get(i);
	
				String vName = vCol.attributeValue("Txt", "");
				vTipCol[i] = vCol.attributeValue("Ogg", "");
	
				UIStyledPhrase vColHead = new UIStyledPhrase(vName, vHeaderFont);
				PdfPCell vColHeadCell = new PdfPCell(vColHead);
				vColHeadCell.setBackgroundColor(aColumnHeaderBg);
	
				vTable.addCell(vColHeadCell);
			}
	
			ArrayList vRowList = new ArrayList(vRigheEl.elements("Riga"));
	
			for (int i = 0; i < vRowList.size(); i++) {
				Element vRow = (Element) vRowList.get(i);
				String vField = vRow.attributeValue("Fld", "");
				// Empty fields are kept by the same double "||" to "| |" replacement used in the
				// chart parser.
				vField = StringUtility.replacePattern(vField, "||", "| |");
				vField = StringUtility.replacePattern(vField, "||", "| |");
	
				StringTokenizer vTokenizer = new StringTokenizer(vField, "|");
				String vFieldValue = "";
				for (int j = 0; j < vColList.size(); j++) {
					vFieldValue = (vTokenizer.hasMoreTokens()) ? vTokenizer.nextToken() : "";
					String vFieldType = vTipCol[j];
	
					PdfPCell vCell = new PdfPCell(new UIStyledPhrase(" "));
					UIStyledPhrase vCellValue = new UIStyledPhrase(vFieldValue, vBodyFont);
					int vAlign = 0;
	
					// NR columns use aCellDefaultNRFg and other typed columns aCellDefaultObjFg,
					// both on BG_TELBETIX_OGG_COLOR. Alignment codes 0, 1 and 2 are iText's left,
					// centre and right.
					if ("NR".equalsIgnoreCase(vFieldType)) {
						vBgColor = BG_TELBETIX_OGG_COLOR;
						vFgColor = aCellDefaultNRFg;
						vAlign = 2;// a destra
					} else if (!"".equalsIgnoreCase(vFieldType)) {
						vBgColor = BG_TELBETIX_OGG_COLOR;
						vFgColor = aCellDefaultObjFg;
						vAlign = 1;// centrato
					}
	
					vTable.getDefaultCell().setBackgroundColor(vBgColor);
					vTable.getDefaultCell().setHorizontalAlignment(vAlign);
					vTable.getDefaultCell().setBorder(
							PdfPCell.LEFT | PdfPCell.RIGHT | PdfPCell.TOP
									| PdfPCell.BOTTOM);
	
					vCell = new PdfPCell(vCellValue);
					// The foreground colour is applied to the phrase's font after the cell is
					// made.
					vCellValue.font().setColor(vFgColor);
	
					vTable.addCell(vCell);
				}
			}
			vTableArr = new PdfPTable[] { vTable };
		}
		return vTableArr;
	}
	
	protected PdfPTable[] buildPTableFromXml(String aElAsString, Boolean aIsSplittedTable) {
		Element vEl = UIXmlUtilities.buildElementFromString(aElAsString);
		// A null flag means split mode.
		boolean vIsSplittedTable = (aIsSplittedTable != null) ? aIsSplittedTable.booleanValue() : true;
		// Built without a section. In split mode that means no section is added before the
		// fragments.
		return buildPTableFromXml(vEl, null, vIsSplittedTable);
	}
	
	protected PdfPTable[] buildPTableFromXml(Element aEl) {
		// Uses the instance split flag and no section.
		return buildPTableFromXml(aEl, null, iIsSplittedTable);
	}
	
	protected void buildSplittedPTableFromXml(ArrayList aColList, ArrayList aRowList, int aFromRow, int aToRow
			, int aVisibleCols, int aColsNumber, String[] aTextCol, String[] aHideCol, float[] aTextColLenght
			, String[] aTipCol, Section aSection, Font aCellFont) {
		// Step -1 means printTable draws no "Continua" label over the slices.
		buildSplittedPTableFromXml(aColList, aRowList, aFromRow, aToRow, aVisibleCols, aColsNumber, aTextCol, aHideCol,
				aTextColLenght, aTipCol, aSection, -1, aCellFont);
	}
	
	/*
	 * Costruisce la tabella con le righe da aFromRow ad aToRow (colonne nascoste escluse),
	 * calcola le larghezze delle colonne in base al contenuto e la stampa
	 */
	protected void buildSplittedPTableFromXml(ArrayList aColList, ArrayList aRowList, int aFromRow, int aToRow
			, int aVisibleCols, int aColsNumber, String[] aTextCol, String[] aHideCol, float[] aTextColLenght
			, String[] aTipCol, Section aSection, int aStep, Font aCellFont) {
		float vFontSize = 8f;
		try {
			vFontSize = Float.parseFloat(iFontMatSize);
		} catch (NumberFormatException ex) {
			vFontSize = 8f;
		}
		// The default colours come from the iFgMatColor and iBgMatColor codes that
		// buildPTableFromXml sets, passed through iFilteredColor.
		Color vDftFgColor = iFilteredColor.getColor(TelbetixFormatUtility.colorCodeToColorObj(iFgMatColor));
		Color vDftBgColor = iFilteredColor.getColor(TelbetixFormatUtility.colorCodeToColorObj(iBgMatColor));
		Font vCellFont = aCellFont;
		// Text widths are measured with the cell font's BaseFont, so aCellFont must be backed by
		// one.
		BaseFont vBaseCellFont = vCellFont.getBaseFont();
		ArrayList vColList = aColList;
		ArrayList vRowList = aRowList;
		int vVisibleCols = aVisibleCols;
		int vColsNumber = aColsNumber;
		String[] vTextCol = aTextCol;
		String[] vHideCol = aHideCol;
		String[] vTipCol = aTipCol;
		float[] vTextColLenght = aTextColLenght;
		PdfPTable vTable = new PdfPTable(vVisibleCols);
		vTable.getDefaultCell().setNoWrap(false);
		// The header row is built first, with a 20 by 20 template taken from the direct content.
		// The PDF writer's content byte must therefore already exist.
		printPTableHeader(vColsNumber, vTextCol, vTipCol, vHideCol, vTable, false, isBlackAndWhite(), Color.lightGray,
				Color.blue, iDirectCb.createTemplate(20f, 20f));
		vRowList.size();
		// Rows past the end of the list stop the loop, so aToRow may exceed the row count.
		for (int i = aFromRow; i < aToRow; i++) {
			Color vFgColor = vDftFgColor;
			Color vBgColor = vDftBgColor;
			if (i >= vRowList.size()) {
				break;
			}
			Element vRow = (Element) vRowList.get(i);
			String vField = vRow.attributeValue("Fld", "");
			vField = StringUtility.replacePattern(vField, "||", "| |");
			vField = StringUtility.replacePattern(vField, "||", "| |");
	
			StringTokenizer vTokenizer = new StringTokenizer(vField, "|");
			for (int j = 0; j < vColsNumber; j++) {
				// Hidden columns (IO="H") consume their token without a cell, so later values stay
				// under their own columns.
				if (!vHideCol[j].equalsIgnoreCase("H")) {
					new UIPdfPCell(new UIStyledPhrase(""));
					UIStyledPhrase vCellValue = new UIStyledPhrase("");
					String vFieldValue = "";
					vFieldValue = (vTokenizer.hasMoreTokens()) ? vTokenizer.nextToken() : "";
					String vFieldType = vTipCol[j];
					// la larghezza della colonna segue il valore più lungo
					float vFieldLength = vBaseCellFont.getWidthPoint(vFieldValue, 10f);
					// Each column width grows to the widest value, measured at 10 points. The
					// array is shared by every fragment, so a later fragment is never narrower
					// than an earlier one.
					vTextColLenght[j] = evaluateMax(vTextColLenght[j], vFieldLength);
	
					if (vFieldType.toUpperCase().startsWith("NR")) {
						vBgColor = vDftBgColor;
						vFgColor = vDftFgColor;
						vTable.getDefaultCell().setHorizontalAlignment(2);
					} else if (!"".equalsIgnoreCase(vFieldType)) {
						vBgColor = vDftBgColor;
						vFgColor = vDftFgColor;
						vTable.getDefaultCell().setHorizontalAlignment(0);
					} else {
						vBgColor = vDftBgColor;
						vFgColor = vDftFgColor;
						vTable.getDefaultCell().setHorizontalAlignment(0);
					}
	
					vCellValue.add(new UIStyledPhrase(vFieldValue, vCellFont));
					vTable.getDefaultCell().setBackgroundColor(vBgColor);
					vCellValue.font().setColor(vFgColor);
					vTable.addCell(vCellValue);
				} else {
					// il valore della colonna nascosta viene solo consumato
					String vHiddenValue = (vTokenizer.hasMoreTokens()) ? vTokenizer.nextToken() : "";
				}
			}
			// con una sezione la tabella si interrompe ogni vFragmentsize righe
			int vFragmentsize = 3000;
			// With a section, a fragment also stops after the row whose index is 2999, 5999 and so
			// on.
			if (i % vFragmentsize == vFragmentsize - 1 && aSection != null) {
				break;
			}
		}
		// The first row, the header, repeats when the table breaks across pages.
		vTable.setHeaderRows(1);
		vTable.setWidthPercentage(100f);
		int vTotTableWidth = 0;
		// The total width adds the measured widths of visible columns, truncated to whole points
		// after each addition. Example: 60.7 and 40.6 give 60, then 100.
		for (int i = 0; i < vTextColLenght.length; i++) {
			if (!vHideCol[i].equalsIgnoreCase("H")) {
				vTotTableWidth = (int) (vTotTableWidth + vTextColLenght[i]);
			}
		}
		float[] vWidths = new float[vVisibleCols];
		int j = 0;
		for (int i = 0; i < vHideCol.length; i++) {
			if (!vHideCol[i].equalsIgnoreCase("H")) {
				// Relative widths are each column's percentage of that total. Example: 60 and 40
				// give 60 and 40.
				vWidths[j] = 100f * vTextColLenght[i] / vTotTableWidth;
				j++;
			}
		}
		try {
			vTable.setWidths(vWidths);
			vTable.setTotalWidth(vTotTableWidth);
		} catch (Exception ex) {
			LogManager.error(ex);
		}
		// printTable writes this fragment at absolute positions, labelled with aStep when it is
		// above 0.
		printTable(vTable, vColsNumber, vHideCol, aStep);
	}
  /**
   * Main MAT builder. It reads Setup (PDFWWrap, Columns, PDFSplit), finds the grid data, and marks
   * hidden columns. It then writes the table in page-sized fragments through printTable and
   * returns null, or returns one complete PdfPTable. Returns null also when Dati or Griglia is
   * missing.
   */
  protected PdfPTable[] buildPTableFromXml(Element aEl, Section aSection, boolean aSplittedTable)
  {
    org.dom4j.Element vSub = aEl;

    Element vSetupEl = (Element) vSub.element("Setup");
    ArrayList vColumnsToShow = null;
    boolean vWordWrap = false;
    if (vSetupEl != null)
    {
      // PDFWWrap="Yes" lets header titles wrap; the default "No" keeps each title part on one
      // line.
      vWordWrap = ((Element) vSetupEl).attributeValue("PDFWWrap", "No").equalsIgnoreCase("Yes");
      String vColumns = ((Element) vSetupEl).attributeValue("Columns", "");
      if (!"".equalsIgnoreCase(vColumns))
      {
        // Columns is a "|"-separated list of column codes. Example: "A|C" with columns A, B and C
        // hides B. Listed columns are shown even when their IO marks them hidden.
        String[] vColsArr = StringUtility.words(vColumns, "|");
        vColumnsToShow = new ArrayList(Arrays.asList(vColsArr));
      }
    }
    String vSplittedTable = null;
    String vTableCellFontType = "Helvetica";

    // Any Setup resets the shared matrix settings to black text on white at size 8, converted by
    // codeColorNewFromOld. These instance fields are read later by buildSplittedPTableFromXml and
    // buildCompletePTableFromXml.
    if (vSetupEl != null)
    {
      iFgMatColor = "R000G000B000";
      iBgMatColor = "R255G255B255";
      vTableCellFontType = "Helvetica";
      iFontMatSize = "8";
      iFgMatColor = TelbetixFormatUtility.codeColorNewFromOld(iFgMatColor); 
      iBgMatColor = TelbetixFormatUtility.codeColorNewFromOld(iBgMatColor); 
      vSplittedTable = ((Element)vSetupEl).attributeValue("PDFSplit");
    }
    
    // Size 8 is the fallback when the configured matrix size is not a number.
    float vFontSize = 8f;
    try
    {
      vFontSize = Float.parseFloat(iFontMatSize);
    }
    catch (NumberFormatException ex)
    {
      vFontSize = 8f;
    }
    
    //imposto il base font in base alla stringa ricevuta da telbetix

    if(vTableCellFontType.indexOf("-") > -1)
    {
      vTableCellFontType = vTableCellFontType.substring(0, vTableCellFontType.indexOf("-"));
    }
    
    // PDFSplit "Yes" forces splitting, any other present value turns it off, and a missing
    // PDFSplit falls back to aSplittedTable. Example: PDFSplit="No" with aSplittedTable true gives
    // no split.
    boolean vIsSplittedTable = "Yes".equalsIgnoreCase(vSplittedTable) || vSplittedTable == null && aSplittedTable;
    if (vIsSplittedTable)
    {
      try
      {
        // In split mode the section is added before the fragments. A new page comes first when the
        // tracked writer position is below iDocument.top(topMargin).
        if (iActualWriterPosition < iDocument.top(iDocument.topMargin()))
        {
          iDocument.newPage();
        }
        iDocument.add(aSection);
      }
      catch (Exception ex)
      {
        LogManager.error(ex);
      } 
    }
    
    // trovo il BaseFont di default
    Font vCellFont = getBaseFontFromFactory(vTableCellFontType, iFileEncoding, vFontSize);
    BaseFont vBaseCellFont = vCellFont.getBaseFont();
    vSub.attributeValue("Tit", "No tit.");
    
    Element vDataEl = (Element) aEl.element("Dati");
    if (vDataEl == null)
    {
      return null;
    }
    String vFunz = vDataEl.attributeValue("Funzione");

    // A Dati element with no children but with a Funzione gets its content from retrieveXml.
    // Otherwise an inline UiTelbetix child is used, and failing that a Base child.
    if (((Element) aEl.element("Dati")).elements().size() < 1 && vFunz != null)
    {
      // The reply of retrieveXml is used as the grid source in place of Dati.
      vDataEl = retrieveXml(vFunz);
    }
    else
    {
      vDataEl = (Element) ((Element) aEl.element("Dati")).element("UiTelbetix");
      if (vDataEl == null)
      {
        vDataEl = (Element) ((Element) aEl.element("Dati")).element("Base");
      }
    }

    Element vTableEl = vDataEl;

    Element vGrigliaEl = (Element) vTableEl.element("Griglia");
    Element vRigheEl = (Element) vTableEl.element("Righe");
    // Without Griglia nothing is built. Righe is read next without a check, so it must exist.
    if (vGrigliaEl == null)
    {
      return null;
    }
    ArrayList vColList = new ArrayList(vGrigliaEl.elements("Colonna"));
    ArrayList vRowList = new ArrayList(vRigheEl.elements("Riga"));

    int vColsNumber = vColList.size();
    String[] vTipCol = new String[vColsNumber];
    String[] vHideCol = new String[vColsNumber];
    String[] vTextCol = new String[vColsNumber];
    float[] vTextColLenght = new float[vColsNumber];
    int vVisibleCols = 0;

    for (int i = 0; i < vColsNumber; ++i)
    {
      Element vCol = (Element) vColList.get(i);
      // Columns start hidden when their IO is "H". The Columns list from Setup then hides or
      // unhides them by Cod.
      vHideCol[i] = vCol.attributeValue("IO", "");
      if (vColumnsToShow != null && vColumnsToShow.size() > 0 &&
        !vColumnsToShow.contains(vCol.attributeValue("Cod")))
      {
        // se la colonna non è tra quelle da mostrare la nascondo
        vHideCol[i] = "H";
      }
      else if (vColumnsToShow != null && 
        vColumnsToShow.contains(vCol.attributeValue("Cod")))
      {
        vHideCol[i] = "";
      }
      vTipCol[i] = vCol.attributeValue("Ogg", "");
      vTextCol[i] = vCol.attributeValue("Txt", "");
      float vPrevValue = vTextColLenght[i];
      // Header width estimate: the title measured at the font size plus 2, plus 16 points. Example
      // at size 8: a title 40 points wide when measured at size 10 counts as 56.
      float vToCompareValue = vBaseCellFont.getWidthPoint(vTextCol[i], vFontSize+2) + 16;
      vTextColLenght[i] = evaluateMax(vPrevValue, vToCompareValue);
      if (!vHideCol[i].equalsIgnoreCase("H"))
      {
        ++vVisibleCols;
      }
    }
    // 40 × (10 / size), rounded up, is the number of rows expected on an A4 page, and dividing the
    // A4 height by it gives an average row height. Example at size 8: 50 rows, so 842 / 50 = 16.84
    // points.
    int vRowStep = (int) Math.ceil(40 * (10/vFontSize));
    float vRowAverageHeight = PageSize.A4.height() / vRowStep;
    // The step is the current page height over that average. Example: on landscape A4, 595 points
    // high, floor(595 / 16.84) = 35 rows.
    vRowStep  = (int)Math.floor(iDocument.getPageSize().height()/vRowAverageHeight);
    // The first fragment takes as many rows as fit below the current position. Example: position
    // 300 with 16.84-point rows gives 17 rows.
    int vFirtsPageRow = (int)Math.floor(iActualWriterPosition/vRowAverageHeight );    
    int vStep = 0;

    if (vIsSplittedTable)
    {
      // Steps count from 0. printTable draws a "Continua" label only for steps above 0, so the
      // first fragment is unlabelled.
      buildSplittedPTableFromXml(vColList, vRowList, 0, vFirtsPageRow, vVisibleCols, 
        vColsNumber, vTextCol, vHideCol, vTextColLenght, vTipCol, aSection, vStep++, vCellFont);
        
      // The remaining rows go in fragments of vRowStep rows, and all fragments share the same
      // width array.
      for (int y = vFirtsPageRow; y < vRowList.size(); y += vRowStep)
      {
        buildSplittedPTableFromXml(vColList, vRowList, y, vRowStep + y, vVisibleCols, 
          vColsNumber, vTextCol, vHideCol, vTextColLenght, vTipCol, aSection, vStep++, vCellFont);
      }
      return null;
    }
    else
    {
        // Without splitting, a single table with every row is built and returned for the caller to
        // add.
        PdfPTable vRetTable = buildCompletePTableFromXml(vColList, vRowList, vVisibleCols, vRowList.size(), 
          vTextCol, vHideCol, vTextColLenght, vTipCol, aSection, vStep++, vCellFont, vWordWrap);
      return new PdfPTable[]{vRetTable};
    }
  }
  
  protected PdfPTable buildCompletePTableFromXml(ArrayList aColList, ArrayList aRowList, int aVisibleCols, 
    int aRowsNumber, String[] aTextCol, String[] aHideCol, float[] aTextColLenght, String[] aTipCol, 
    Section aSection, int aStep, Font aCellFont, boolean aWordWrap)
  {
    // Fills the static builder's arguments from instance settings: matrix size and colours, white
    // and red for the first column, the page width as maximum width, the black-and-white flag and
    // a 20 by 20 template from the direct content.
    return buildCompletePTableFromXml(aColList, aRowList, aVisibleCols, aRowsNumber, aTextCol, aHideCol,
      aTextColLenght, aTipCol, aSection, aStep, aCellFont, aWordWrap, iFontMatSize, 
      iFilteredColor.getColor(TelbetixFormatUtility.colorCodeToColorObj(iFgMatColor)), 
      iFilteredColor.getColor(TelbetixFormatUtility.colorCodeToColorObj(iBgMatColor)), 
      iFilteredColor.getColor(Color.white), 
      iFilteredColor.getColor(Color.red),
      iDocument.getPageSize().width(),
      isBlackAndWhite(),
      iDirectCb.createTemplate(20, 20));
  }

  
  /**
   * Builds one PdfPTable with a header row and every row, skipping hidden columns and growing
   * column widths to the widest value. The total width is capped at aMaxTableWidth. Being static,
   * it runs without an instance, as main shows.
   */
  public static PdfPTable buildCompletePTableFromXml(ArrayList aColList, ArrayList aRowList, int aVisibleCols, 
    int aRowsNumber, String[] aTextCol, String[] aHideCol, float[] aTextColLenght, String[] aTipCol, 
    Section aSection, int aStep, Font aCellFont, boolean aWordWrap, String aFontMatSize, 
    Color aDftFgColor, Color aDftBgColor, Color aFirstColBgColor, Color aFirstColFgColor, 
    float aMaxTableWidth, boolean aIsBlackAndWhite, PdfTemplate aPdfTemplateForHeader) 
  {
    float vFontSize = 8;
    try
    {
      vFontSize = Float.parseFloat(aFontMatSize);
    }
    catch (NumberFormatException ex)
    {
      vFontSize = 8f;
    }
    Color vDftFgColor = aDftFgColor;
    Color vDftBgColor = aDftBgColor;
    Font vCellFont = aCellFont;
    BaseFont vBaseCellFont = vCellFont.getBaseFont();
    ArrayList vColList = aColList;
    ArrayList vRowList = aRowList;
    int vVisibleCols = aVisibleCols;
    int vRowsNumber = aRowsNumber;
    String[] vTextCol = aTextCol;
    String[] vHideCol = aHideCol;
    String[] vTipCol = aTipCol;
    float[] vTextColLenght = aTextColLenght;
    PdfPTable vTable;
    int vI;
    
    //creo la tabella
    vTable = new PdfPTable(vVisibleCols);  
    vTable.setWidthPercentage(0.99f);
    //forzo l'a capo delle colonne 
    vTable.getDefaultCell().setNoWrap(false);
      // The header row comes first, so it can be declared as the repeating header below.
      printPTableHeader(vColList.size(), vTextCol, vTipCol, vHideCol, vTable, aWordWrap, aIsBlackAndWhite, Color.lightGray, Color.blue, aPdfTemplateForHeader);
    
    //ciclo per i valori
    vRowList.size();
    // With no rows, one empty body cell is added per listed column, hidden ones included.
    if (vRowList.size() == 0 )
    {
      for(int i = 0; i < vColList.size(); ++i)
      {
        vTable.addCell("");
      }
    }
    
    for (vI = 0; vI < vRowList.size(); ++vI)
    {
      // colori x celle
      Color vFgColor = vDftFgColor;
      Color vBgColor = vDftBgColor;
      if(vI >= vRowList.size())
      {
        break;
      }
      Element vSub = (Element) vRowList.get(vI);
        
      String vField = vSub.attributeValue("Fld", "");
      // Empty fields are kept by replacing "||" with "| |" twice before tokenising.
      vField = StringUtility.replacePattern(vField,"||", "| |");
      vField = StringUtility.replacePattern(vField,"||", "| |");        
      StringTokenizer vTokenizer = new StringTokenizer(vField, "|");
      for (int j = 0; j < vColList.size(); ++j)
      {
        // Hidden columns consume their token without a cell, so later values stay aligned.
        if (!vHideCol[j].equalsIgnoreCase("H"))
        {
          new UIPdfPCell(new UIStyledPhrase(""));
          UIStyledPhrase vCellValue = new UIStyledPhrase("");
          String vFieldValue = "";
          vFieldValue = (vTokenizer.hasMoreTokens()) ? vTokenizer.nextToken() : "";
          String vFieldType = vTipCol[j];
          // Column widths grow to the widest value, measured at 10 points.
          float vFieldLength = vBaseCellFont.getWidthPoint(vFieldValue, 10.0f);
          vTextColLenght[j] = evaluateMax(vTextColLenght[j], vFieldLength);
          // Types starting with NR are right aligned (2); all others are left aligned (0).
          if (vFieldType.toUpperCase().startsWith("NR"))
          {
            vTable.getDefaultCell().setHorizontalAlignment(2);
          }
          else if (!"".equalsIgnoreCase(vFieldType))
          {
            vTable.getDefaultCell().setHorizontalAlignment(0);
          }
          else 
          {
            vTable.getDefaultCell().setHorizontalAlignment(0);
          }
          vCellValue.add(new UIStyledPhrase(vFieldValue, vCellFont));
          vTable.getDefaultCell().setBackgroundColor(vBgColor);
          vCellValue.font().setColor(vFgColor);
          vTable.addCell(vCellValue);
        }
        else
        {
          String vValue = vTokenizer.hasMoreTokens()? vTokenizer.nextToken() : "";
        }
      }
      // con una sezione di destinazione la tabella si ferma a 3000 righe
      int vFragmentsize = 3000;
      // With a section, the table stops after the row whose index is 2999, 5999 and so on.
      if( (vI % vFragmentsize == vFragmentsize - 1) && aSection != null)
      {
        break;
      }
    }
      
    // The header row repeats when iText breaks the table across pages.
    vTable.setHeaderRows(1);
    vTable.setWidthPercentage(100.0f);
    //imposto larghezza totale della tabella
    int vTotTableWidth = 0;
    for(int i = 0; i < vTextColLenght.length; i++)
    {
      if(!vHideCol[i].equalsIgnoreCase("H"))
        vTotTableWidth += vTextColLenght[i];
    }

    float[] vWidths = new float[vVisibleCols];
    int j = 0;
    for(int i = 0; i < vHideCol.length; i++)
    {
      if(!vHideCol[i].equalsIgnoreCase("H"))
      {
          vWidths[j] = (100f * (float)vTextColLenght[i] / (float)vTotTableWidth);
          ++j;
      }
    }
    try
    {
      // The total width is the sum of visible measured widths, capped at aMaxTableWidth. Example:
      // a sum of 700 with a 595 maximum gives 595.
      vTable.setTotalWidth(vTotTableWidth > aMaxTableWidth? aMaxTableWidth : vTotTableWidth);
    }
    catch(Exception e)
    {
      LogManager.error(e);
    }
    return vTable;
  }
        
  /**
   * Older MAT builder that prints directly. It uses 8-point black Helvetica on white cells, hides
   * columns by IO only, and sizes columns from measured text. The table is written through
   * printTable, and null is returned.
   */
  protected PdfPTable[] buildPTableFromXml(Element aEl, Section aSection, int aOld, boolean aWordWrap)
  {
    Font vCellFont = FontFactory.getFont("Helvetica", 8, Font.NORMAL, iFilteredColor.getColor(Color.black));
    BaseFont vBaseCellFont = vCellFont.getBaseFont();
    
    org.dom4j.Element vSub = aEl;
    
    vSub.attributeValue("Tit", "No tit.");
    Element vDataEl = (Element) aEl.element("Dati");
    String vFunz = vDataEl.attributeValue("Funzione");
    // An empty Dati with a Funzione is filled by retrieveXml. Otherwise Dati/UiTelbetix is used,
    // falling back to Dati/Base.
    if (((Element) aEl.element("Dati")).elements().size() < 1 && vFunz != null)
    {
      vDataEl = retrieveXml(vFunz);
    }
    else
    {
      vDataEl = (Element) ((Element) aEl.element("Dati")).element("UiTelbetix");
      if (vDataEl == null)
      {
        vDataEl = (Element) ((Element) aEl.element("Dati")).element("Base");
      }
    }
    
    Element vTableEl = vDataEl;
    
    Element vGrigliaEl = (Element) vTableEl.element("Griglia");
    Element vRigheEl = (Element) vTableEl.element("Righe");
    // Griglia and Righe must both exist in the chosen data element.
    ArrayList vColList = new ArrayList(vGrigliaEl.elements("Colonna"));
    ArrayList vRowList = new ArrayList(vRigheEl.elements("Riga"));
    
    //controlli colonne
    
    int vColsNumber = vColList.size();
    String[] vTipCol = new String[vColsNumber];
    String[] vHideCol = new String[vColsNumber];
    String[] vTextCol = new String[vColsNumber];
    float[] vTextColLenght = new float[vColsNumber];
    int vVisibleCols = 0;
    for (int i = 0; i < vColsNumber; ++i)
    {
      Element vCol = (Element) vColList.get(i);
      vHideCol[i] = vCol.attributeValue("IO", "");
      vTipCol[i] = vCol.attributeValue("Ogg", "");
      vTextCol[i] = vCol.attributeValue("Txt", "");
      // Header width: the title measured at size 10 plus 16 points.
      vTextColLenght[i] = evaluateMax(vTextColLenght[i], vBaseCellFont.getWidthPoint(vTextCol[i], 10) + 16);
      if (!vHideCol[i].equalsIgnoreCase("H"))
        ++vVisibleCols;
    }

    //creo la tabella
    PdfPTable vTable = new PdfPTable(vVisibleCols);   
    //forzo l'a capo delle colonne 
    vTable.getDefaultCell().setNoWrap(false);
    
    // The header row comes first, in the wrap mode given by aWordWrap.
    printPTableHeader(vColsNumber, vTextCol, vTipCol, vHideCol, vTable, aWordWrap, isBlackAndWhite(), Color.lightGray, Color.blue, iDirectCb.createTemplate(20, 20));
    
    //ciclo per i valori
    int vI;

    int vMaxRow = vRowList.size();
    for (vI = 0; vI < vMaxRow ; ++vI)
    {
      Color vFgColor;
      Color vBgColor;
      Element vSub = (Element) vRowList.get(vI);
        
      String vField = vSub.attributeValue("Fld", "");
      vField = StringUtility.replacePattern(vField,"||", "| |");
      vField = StringUtility.replacePattern(vField,"||", "| |");        
      StringTokenizer vTokenizer = new StringTokenizer(vField, "|");
      for (int j = 0; j < vColsNumber; ++j)
      {
        if (!vHideCol[j].equalsIgnoreCase("H"))
        {
          // colori x celle
          vBgColor = iFilteredColor.getColor(Color.white);
          // Every visible cell is black on white. Only alignment depends on the column type.
          vFgColor = iFilteredColor.getColor(Color.black);
          
          new PdfPCell(new UIStyledPhrase(""));
          UIStyledPhrase vCellValue = new UIStyledPhrase("");
          String vFieldValue = "";
          vFieldValue = (vTokenizer.hasMoreTokens()) ? vTokenizer.nextToken() : "";
          String vFieldType = vTipCol[j];
          float vFieldLength = vBaseCellFont.getWidthPoint(vFieldValue, 10f);
          vTextColLenght[j] = evaluateMax(vTextColLenght[j], vFieldLength);
          vCellValue = new UIStyledPhrase(vFieldValue, vCellFont);
          if ("NR".equalsIgnoreCase(vFieldType))
          {
            vTable.getDefaultCell().setHorizontalAlignment(2);
          }
          else if(!"".equalsIgnoreCase(vFieldType))
          {
            vTable.getDefaultCell().setHorizontalAlignment(0);
          }
          else 
          {
            vTable.getDefaultCell().setHorizontalAlignment(0);
          }
          vTable.getDefaultCell().setBackgroundColor(vBgColor);
          vCellValue.font().setColor(vFgColor);
          vTable.addCell(vCellValue);
        }
        else
        {
          String vValue = vTokenizer.hasMoreTokens()? vTokenizer.nextToken() : "";
        }
      }
      // con una sezione di destinazione la tabella si ferma a 3000 righe
      int vFragmentsize = 3000;
      // With a section, the table stops after the row whose index is 2999, 5999 and so on.
      if( (vI % vFragmentsize == vFragmentsize - 1) && aSection != null)
      {
        break;
      }
      
    }
      
    vTable.setHeaderRows(1);
    vTable.setWidthPercentage(100.0f);
    //imposto larghezza totale della tabella
    int vTotTableWidth = 0;
    for(int i = 0; i < vTextColLenght.length; i++)
    {
      if(!vHideCol[i].equalsIgnoreCase("H"))
        vTotTableWidth += vTextColLenght[i];
    }

    float[] vWidths = new float[vVisibleCols];
    int j = 0;
    for(int i = 0; i < vHideCol.length; i++)
    {
      if(!vHideCol[i].equalsIgnoreCase("H"))
      {
          vWidths[j] = (100f * (float)vTextColLenght[i] / (float)vTotTableWidth);
          ++j;
      }
    }
    try
    {
        // The relative widths are applied and the total width is set to the sum of visible
        // measured widths.
        vTable.setWidths(vWidths);
        
      vTable.setTotalWidth(vTotTableWidth);
    }
    catch(Exception e)
    {
      LogManager.error(e);
    }
    
    // printTable writes the whole table in page slices without "Continua" labels (step -1).
    printTable(vTable, vColsNumber, vHideCol);
    return null;
  }
  
  /**
   * Restituisce il maggiore dei due valori
   *
   * @param aFirstValue float
   * @param aSecondValue float
   * @return float
   */
  public static float evaluateMax(float aFirstValue, float aSecondValue)
  {
    float vRet = Math.max(aFirstValue, aSecondValue);
    return vRet;
  }
  /**
   * Adds one header cell per visible column. Each holds the column Txt in 8-point bold Times in
   * aHeaderFg on aHeaderBg, inside a borderless one-column nested table. A "|" in a title splits
   * it over several lines.
   */
  private static void printPTableHeader(int aColsNumber, String[] aTextCol, 
    String[] aTypeCol, String[] aHideCol, PdfPTable aTable, boolean aWordWrap, 
    boolean aIsBlackAndWhite, Color aHeaderBg, Color aHeaderFg, 
    PdfTemplate aPdfTemplate)
  {
    aTable.getDefaultCell().setHorizontalAlignment(6);
      // stampa del tit. delle colonne
     for (int i = 0; i < aColsNumber; ++i)
      {
        String vName = aTextCol[i];
        String vFieldType = aTypeCol[i];
        Image vObjImg = null;
        // Hidden columns get no header cell, which matches the body rows, where they get no cell
        // either.
        if (!aHideCol[i].equalsIgnoreCase("H"))
        {
          UIStyledPhrase vColHead = null;
          Font vColFont = FontFactory.getFont("Times", 8, Font.BOLD, aHeaderFg);
          BaseFont vBaseColFont = vColFont.getBaseFont();
          boolean vVertHeader = false;
          Chunk vHeadChunk = null;
          if(vVertHeader)
          {
            vHeadChunk = getVerticalText(vName, vColFont, 8, aHeaderFg, aHeaderBg, aPdfTemplate);
          }
          else
          {
            String vParsedName = vName;
            if (vName.indexOf("|") > -1 )
            {
              // Example: "Total|amount" becomes "Total\namount". "A||B" becomes "A| |B", whose
              // middle part trims to an empty line.
              vName = StringUtility.replace(vName, "||", "| |");
              vName = StringUtility.replace(vName, "||", "| |");
              // il titolo diviso da "|" va su più righe
              vParsedName = "";
              StringTokenizer vTokenizer = new StringTokenizer(vName, "|");
              while (vTokenizer.hasMoreTokens())
              {
                String vToken = vTokenizer.nextToken();
                vParsedName += vToken.trim();
                if (vTokenizer.hasMoreTokens())
                {
                  vParsedName += "\n";
                }
              }
            }
            vHeadChunk = new Chunk(vParsedName, vColFont);
          }
          vColHead = new UIStyledPhrase(vHeadChunk);

          UIPdfPCell vColHeadCell = new UIPdfPCell(vColHead);
          vColHeadCell.setBackgroundColor(aHeaderBg);
          boolean vWordWrap = aWordWrap;
          // Word wrap off means setNoWrap(true), so each title part stays on one line.
          vColHeadCell.setNoWrap(!vWordWrap);
          vColHeadCell.setBorder(0);
          PdfPTable vNested = null;
          if (vObjImg != null)
          {
            if(vVertHeader)
            {
              vNested = new PdfPTable(1);
            }
            else 
            {
              vNested = new PdfPTable(2);
              //calcolo la larghezza della cella dell'icona e del tit 
              try
              {
                float vColTextLength = vBaseColFont.getWidthPoint(vName, 10f);
                float vIconLength = 16f;
                float vTotHeadLength = vColTextLength + vIconLength;
                vNested.setWidths(new float[] {vIconLength / vTotHeadLength, vColTextLength / vTotHeadLength});
              }
              catch(Exception ex)
              {
                LogManager.error(ex);
              }
            }
            UIPdfPCell vObjCell = new UIPdfPCell(vObjImg, false);
            vObjCell.setHorizontalAlignment(1);
            vObjCell.setBorder(0);
            vObjCell.setBackgroundColor(aHeaderBg);
            vNested.addCell(vObjCell);  
          }
          else 
          {
            vNested = new PdfPTable(1);
          }
          vNested.setHorizontalAlignment(1);
          vNested.getDefaultCell().setHorizontalAlignment(1);
          vNested.getDefaultCell().setBorder(0);
          vNested.getDefaultCell().setBackgroundColor(aHeaderBg);
          vNested.addCell(vColHeadCell);
          // The nested table takes the table's default cell settings as it is added.
          aTable.addCell(vNested);
        }
      }
  }
  
  private void printTable(PdfPTable aTable, int aColsNumber, String[] aHideCol)
  {
    // Step -1 draws no "Continua" labels.
    printTable(aTable, aColsNumber, aHideCol, -1);
  }

  /**
   * Writes the table at absolute positions through iDirectCb. Columns are grouped so that each
   * group fits the page width, rows go in blocks of vRowStep, and every slice is followed by a new
   * page. For steps above 0 a "Continua" label is drawn above each slice. The table must already
   * have its total width set.
   */
  private void printTable(PdfPTable aTable, int aColsNumber, String[] aHideCol, int aStep) {
    PdfPTable vTable = aTable;

    float[] vHeightArr = new float[(int) vTable.size()];
    for (int i = 0; i < vHeightArr.length; i++) {
      vHeightArr[i] = vTable.getRowHeight(i);
    } // per
    float vPageHeight = iDocument.top(iDocument.topMargin()) - iDocument.bottom(iDocument.bottomMargin());
    float vHeightPrinted = 0f;
    int vHeightIndex = 0;
    ArrayList vHeightIndexList = new ArrayList();
    ArrayList vHeightPrintedList = new ArrayList();
    for (int i = 0; i < vHeightArr.length; i++) {
      if (vHeightPrinted > 0 && vHeightPrinted + vHeightArr[i] > vPageHeight) {
        // devo ripartire dall'indice-riga precedente
        // questa e' una nuova "fetta di pagina"
        i--;
        vHeightIndex = i;
        vHeightIndexList.add(new Integer(vHeightIndex));
        vHeightPrintedList.add(new Float(vHeightPrinted));
        // reset dell'altezza stampata
        vHeightPrinted = 0;
      }
      else {
        vHeightPrinted += vHeightArr[i];
        vHeightIndex = i;
      }
    }

    // A new column group starts at the column that would overflow the usable width. Example:
    // widths 200, 200 and 200 with 500 available give groups starting at columns 0 and 2.
    float vPageWidth = iDocument.right(iDocument.rightMargin()) - iDocument.left();
    float[] vWidthsArr = vTable.getAbsoluteWidths();
    float vWidthPrinted = 0f;
    int vWidthIndex = 0;
    ArrayList vWidthIndexList = new ArrayList();
    ArrayList vWidthPrintedList = new ArrayList();
    for (int i = 0; i < vWidthsArr.length; i++) {
      if (vWidthPrinted + vWidthsArr[i] > vPageWidth) {
        // questa e' una nuova "fetta di pagina" che parte dalla colonna corrente

        vWidthIndex = i;
        vWidthIndexList.add(new Integer(vWidthIndex));
        vWidthPrintedList.add(new Float(vWidthPrinted));
        // reset della larghezza stampata
        vWidthPrinted = vWidthsArr[i];
      }
      else {
        vWidthPrinted += vWidthsArr[i];
        vWidthIndex = i;
      }
    }
    // Rows per block: the A4 height divided by the row count gives an average row height, and the
    // page top divided by that gives the block, at least 1. Example: 100 rows give 8.42 points
    // each, so an A4 portrait page (top 842) takes all 100 in one block and a landscape one (top
    // 595) takes 70.
    int vRowStep = (int) vTable.size();
    float vRowAverageHeight = PageSize.A4.height() / vRowStep;
    vRowStep = Math.max(1, (int) Math.floor(iDocument.getPageSize().top() / vRowAverageHeight));
    int vColStep = 17;
    float vColAverageWidth = PageSize.A4.width() / vColStep;
    vColStep = (int) Math.floor(iDocument.getPageSize().width() / vColAverageWidth);

    int vRowsNumber = (int) vTable.size();
    int vFromRow = 0, vToRow = vRowStep;
    for (int i = 0; i < vRowsNumber; i += vRowStep) {
      int vFromCol = 0, vToCol = vColStep;
      vFromRow = i;
      vToRow = vFromRow + vRowStep;

      // pagine verticali
      if (vToRow >= vRowsNumber) {
        // stampo "tante colonne quanto richiedono"
        // fino alla fine del table
        for (int j = -1; j < vWidthIndexList.size(); j++) {
          vFromCol = (j < 0) ? 0 : ((Integer) vWidthIndexList.get(j)).intValue();
          // -1 as end column means through the last column, as writeSelectedRows allows. Example:
          // with groups at 0 and 2, slices cover columns 0 to 2 and then 2 to the end.
          vToCol = (j + 1 == vWidthIndexList.size()) ? -1 : ((Integer) vWidthIndexList.get(j + 1)).intValue();
        // Each slice starts 20 points below the tracked writer position. The label goes there and
        // the rows 10 points lower.
        float vActualVerticalPosition = iActualWriterPosition - 20;
          if (aStep > 0) {
            new ColumnText(iDirectCb);
            ColumnText.showTextAligned
                (iDirectCb, com.lowagie.text.Element.ALIGN_LEFT, new Phrase("Continua " + (aStep) + " - " + (j + 2)),
                 iDocument.left(),
                 vActualVerticalPosition, 0);
          }
          vTable.writeSelectedRows(vFromCol, vToCol, vFromRow, vRowsNumber,
                                   iDocument.left(),
                                   vActualVerticalPosition - 10, iDirectCb);
          try {
            // Every slice ends with a new page, so a wide table spends one page per column group.
            iDocument.newPage();
            vTable.setHeaderRows(vFromRow);
          }
          catch (Exception ex) {
            LogManager.error(ex);
          }

        } // per
      }
      else {
        // stampo "tante colonne quanto richiedono"
        for (int j = -1; j < vWidthIndexList.size(); j++) {
        float vActualVerticalPosition = iActualWriterPosition - 20;
          vFromCol = (j < 0) ? 0 : ((Integer) vWidthIndexList.get(j)).intValue();
          vToCol = (j + 1 == vWidthIndexList.size()) ? -1 : ((Integer) vWidthIndexList.get(j + 1)).intValue();
          if (aStep > 0) {
            new ColumnText(iDirectCb);
            ColumnText.showTextAligned
                (iDirectCb, com.lowagie.text.Element.ALIGN_LEFT, new Phrase("Continua " + (j + 2)),
                 iDocument.left(),
                 vActualVerticalPosition, 0);
          }
          // A middle block writes rows vFromRow up to vToRow for each column group, each on its
          // own page.
          vTable.writeSelectedRows(vFromCol, vToCol, vFromRow, vToRow,
                                   iDocument.left(),
                                   vActualVerticalPosition - 10, iDirectCb);
          try {
            iDocument.newPage();
            vTable.setHeaderRows(vFromRow);
          }
          catch (Exception ex) {
            LogManager.error(ex);
          }

        } // per
      }
    } // per

    vTable.getRowHeight(0);
    float vTotalHeight = vTable.getTotalHeight();
    vTable.size();
    float vTotalWidth = vTable.getTotalWidth();
    float vDocPageWidth = iDocument.getPageSize().width();
    float vDocPageHeight = iDocument.getPageSize().height();
    float vRestHeight = vTotalHeight / vDocPageHeight;
    float vRestWidth = vTotalWidth / vDocPageWidth;
// vediamo il numero di pagine occupate dal table
    float vVerticalPageNum = vTotalHeight % vDocPageHeight;
    float vHorizontalPageNum = vTotalWidth % vDocPageWidth;
  }

  /**
   * restituisce l'indice (relativo ad aStartIndex) del primo tag di apertura
   * o chiusura rilevante per il tag indicato
   * @param aText il testo in input in cui cercare
   * @param aStartIndex l'indice da cui iniziare la ricerca
   * @param aTag il tag di cui cercare la fine
   * @return l'indice finale del tag, -1 se non trovato
   */
  public static int getEndIndex(String aText, int aStartIndex, String aTag) {
    // The closer searched for is the tag followed by ".END", for example "::R02.END".
    String vTagCloser = aTag + ".END";
    int vRet = -1;
    if (aTag == null) {
      vRet = -1;
    }
    else if ("::T01".equalsIgnoreCase(aTag)) {
      // For ::T01 the result is the nearer of the next ::T01 and ::T01.END after aStartIndex.
      // Example: text "::T02 hello ::T01 x" with aStartIndex 5 gives 7, relative to the start,
      // where ::T01 begins.
      int vTitIndex = aText.substring(aStartIndex).indexOf("::T01");
      int vTit01CloseIndex = aText.substring(aStartIndex).indexOf(vTagCloser);

      int[] vIntArr = new int[] {vTitIndex, vTit01CloseIndex};
      // Sorting puts the -1 misses first. The loop takes the first non-negative entry, which is
      // the nearest real position.
      Arrays.sort(vIntArr);
      int vCloseTokenIndex = -1;
      for (int i = 0; i < vIntArr.length; i++) {
        if (vIntArr[i] > -1) {
          vCloseTokenIndex = vIntArr[i];
          break;
        }
      }
      if (vCloseTokenIndex > -1) {
        vRet = vCloseTokenIndex;
      }
    }
    else if ("::T02".equalsIgnoreCase(aTag)) {
      // Lower tags also stop at every higher-level tag: ::T02 stops at ::T01 and its closer, ::T03
      // at ::T01 and ::T02, and so on down the hierarchy.
      int vTit01Index = aText.substring(aStartIndex).indexOf("::T01");
      int vTit01CloseIndex = aText.substring(aStartIndex).indexOf("::T01.END");

      int vTit02Index = aText.substring(aStartIndex).indexOf("::T02");
      int vTit02CloseIndex = aText.substring(aStartIndex).indexOf(vTagCloser);

      int[] vIntArr = new int[] {vTit01Index, vTit01CloseIndex, vTit02Index, vTit02CloseIndex};
      Arrays.sort(vIntArr);

      int vCloseTokenIndex = -1;
      for (int i = 0; i < vIntArr.length; i++) {
        if (vIntArr[i] > -1) {
          vCloseTokenIndex = vIntArr[i];
          break;
        }
      }
      if (vCloseTokenIndex > -1) {
        vRet = vCloseTokenIndex;
      }
    }
    else if ("::T03".equalsIgnoreCase(aTag)) {
      int vTit01Index = aText.substring(aStartIndex).indexOf("::T01");
      int vTit01CloseIndex = aText.substring(aStartIndex).indexOf("::T01.END");

      int vTit02Index = aText.substring(aStartIndex).indexOf("::T02");
      int vTit02CloseIndex = aText.substring(aStartIndex).indexOf("::T02.END");

      int vTit03Index = aText.substring(aStartIndex).indexOf("::T03");
      int vTit03CloseIndex = aText.substring(aStartIndex).indexOf(vTagCloser);

      int[] vIntArr = new int[] {vTit01Index, vTit01CloseIndex,
          vTit02Index, vTit02CloseIndex,
          vTit03Index, vTit03CloseIndex};
      Arrays.sort(vIntArr);

      int vCloseTokenIndex = -1;
      for (int i = 0; i < vIntArr.length; i++) {
        if (vIntArr[i] > -1) {
          vCloseTokenIndex = vIntArr[i];
          break;
        }
      }
      if (vCloseTokenIndex > -1) {
        vRet = vCloseTokenIndex;
      }
    }
    else if ("::R01".equalsIgnoreCase(aTag)) {
      int vTit01Index = aText.substring(aStartIndex).indexOf("::T01");
      int vTit01CloseIndex = aText.substring(aStartIndex).indexOf("::T01.END");

      int vTit02Index = aText.substring(aStartIndex).indexOf("::T02");
      int vTit02CloseIndex = aText.substring(aStartIndex).indexOf("::T02.END");

      int vTit03Index = aText.substring(aStartIndex).indexOf("::T03");
      int vTit03CloseIndex = aText.substring(aStartIndex).indexOf("::T03.END");

      int vRig01Index = aText.substring(aStartIndex).indexOf("::R01");
      int vRig01CloseIndex = aText.substring(aStartIndex).indexOf(vTagCloser);
      // Row tags and ::PAR also stop at ::PAR and ::PAR.END.
      int vParIndex = aText.substring(aStartIndex).indexOf("::PAR");
      int vParCloseIndex = aText.substring(aStartIndex).indexOf("::PAR.END");

      int[] vIntArr = new int[] {vTit01Index, vTit01CloseIndex,
          vTit02Index, vTit02CloseIndex,
          vTit03Index, vTit03CloseIndex,
          vRig01Index, vRig01CloseIndex,
          vParIndex, vParCloseIndex};
      Arrays.sort(vIntArr);

      int vCloseTokenIndex = -1;
      for (int i = 0; i < vIntArr.length; i++) {
        if (vIntArr[i] > -1) {
          vCloseTokenIndex = vIntArr[i];
          break;
        }
      }
      if (vCloseTokenIndex > -1) {
        vRet = vCloseTokenIndex;
      }
    }
    else if ("::R02".equalsIgnoreCase(aTag)) {
      int vTit01Index = aText.substring(aStartIndex).indexOf("::T01");
      int vTit01CloseIndex = aText.substring(aStartIndex).indexOf("::T01.END");

      int vTit02Index = aText.substring(aStartIndex).indexOf("::T02");
      int vTit02CloseIndex = aText.substring(aStartIndex).indexOf("::T02.END");

      int vTit03Index = aText.substring(aStartIndex).indexOf("::T03");
      int vTit03CloseIndex = aText.substring(aStartIndex).indexOf("::T03.END");

      int vRig01Index = aText.substring(aStartIndex).indexOf("::R01");
      int vRig01CloseIndex = aText.substring(aStartIndex).indexOf("::R01.END");

      int vRig02Index = aText.substring(aStartIndex).indexOf("::R02");
      int vRig02CloseIndex = aText.substring(aStartIndex).indexOf(vTagCloser);
      int vParIndex = aText.substring(aStartIndex).indexOf("::PAR");
      int vParCloseIndex = aText.substring(aStartIndex).indexOf("::PAR.END");

      int[] vIntArr = new int[] {vTit01Index, vTit01CloseIndex,
          vTit02Index, vTit02CloseIndex,
          vTit03Index, vTit03CloseIndex,
          vRig01Index, vRig01CloseIndex,
          vRig02Index, vRig02CloseIndex,
          vParIndex, vParCloseIndex};
      Arrays.sort(vIntArr);

      int vCloseTokenIndex = -1;
      for (int i = 0; i < vIntArr.length; i++) {
        if (vIntArr[i] > -1) {
          vCloseTokenIndex = vIntArr[i];
          break;
        }
      }
      if (vCloseTokenIndex > -1) {
        vRet = vCloseTokenIndex;
      }
    }
    else if ("::R03".equalsIgnoreCase(aTag)) {
      int vTit01Index = aText.substring(aStartIndex).indexOf("::T01");
      int vTit01CloseIndex = aText.substring(aStartIndex).indexOf("::T01.END");

      int vTit02Index = aText.substring(aStartIndex).indexOf("::T02");
      int vTit02CloseIndex = aText.substring(aStartIndex).indexOf("::T02.END");

      int vTit03Index = aText.substring(aStartIndex).indexOf("::T03");
      int vTit03CloseIndex = aText.substring(aStartIndex).indexOf("::T03.END");

      int vRig01Index = aText.substring(aStartIndex).indexOf("::R01");
      int vRig01CloseIndex = aText.substring(aStartIndex).indexOf("::R01.END");

      int vRig02Index = aText.substring(aStartIndex).indexOf("::R02");
      int vRig02CloseIndex = aText.substring(aStartIndex).indexOf("::R02.END");

      int vRig03Index = aText.substring(aStartIndex).indexOf("::R03");
      int vRig03CloseIndex = aText.substring(aStartIndex).indexOf(vTagCloser);
      int vParIndex = aText.substring(aStartIndex).indexOf("::PAR");
      int vParCloseIndex = aText.substring(aStartIndex).indexOf("::PAR.END");

      int[] vIntArr = new int[] {vTit01Index, vTit01CloseIndex,
          vTit02Index, vTit02CloseIndex,
          vTit03Index, vTit03CloseIndex,
          vRig01Index, vRig01CloseIndex,
          vRig02Index, vRig02CloseIndex,
          vRig03Index, vRig03CloseIndex,
          vParIndex, vParCloseIndex};
      Arrays.sort(vIntArr);

      int vCloseTokenIndex = -1;
      for (int i = 0; i < vIntArr.length; i++) {
        if (vIntArr[i] > -1) {
          vCloseTokenIndex = vIntArr[i];
          break;
        }
      }
      if (vCloseTokenIndex > -1) {
        vRet = vCloseTokenIndex;
      }
    }
    else if ("::PAR".equalsIgnoreCase(aTag)) {
      int vTit01Index = aText.substring(aStartIndex).indexOf("::T01");
      int vTit01CloseIndex = aText.substring(aStartIndex).indexOf("::T01.END");

      int vTit02Index = aText.substring(aStartIndex).indexOf("::T02");
      int vTit02CloseIndex = aText.substring(aStartIndex).indexOf("::T02.END");

      int vTit03Index = aText.substring(aStartIndex).indexOf("::T03");
      int vTit03CloseIndex = aText.substring(aStartIndex).indexOf("::T03.END");

      int vRig01Index = aText.substring(aStartIndex).indexOf("::R01");
      int vRig01CloseIndex = aText.substring(aStartIndex).indexOf("::R01.END");

      int vRig02Index = aText.substring(aStartIndex).indexOf("::R02");
      int vRig02CloseIndex = aText.substring(aStartIndex).indexOf("::R02.END");

      int vRig03Index = aText.substring(aStartIndex).indexOf("::R03");
      int vRig03CloseIndex = aText.substring(aStartIndex).indexOf("::R03.END");

      int vParIndex = aText.substring(aStartIndex).indexOf("::PAR");
      int vParCloseIndex = aText.substring(aStartIndex).indexOf(vTagCloser);

      int[] vIntArr = new int[] {vTit01Index, vTit01CloseIndex,
          vTit02Index, vTit02CloseIndex,
          vTit03Index, vTit03CloseIndex,
          vRig01Index, vRig01CloseIndex,
          vRig02Index, vRig02CloseIndex,
          vRig03Index, vRig03CloseIndex,
          vParIndex, vParCloseIndex};
      Arrays.sort(vIntArr);

      int vCloseTokenIndex = -1;
      for (int i = 0; i < vIntArr.length; i++) {
        if (vIntArr[i] > -1) {
          vCloseTokenIndex = vIntArr[i];
          break;
        }
      }
      if (vCloseTokenIndex > -1) {
        vRet = vCloseTokenIndex;
      }

    }
    else {
      // Tags outside the list, and a null tag, give -1.
      vRet = -1;
    }

    return vRet;
  }

  /**
   * Strips trailing newlines and "<br>" tags one at a time, recursively. Example: "abc<br>\n"
   * becomes "abc<br>", then "abc". Null gives an empty string.
   */
  public static String cleanEmptyClosingLine(String aText) {
    String vRet = "";
    if (aText != null) {
      if (aText.endsWith("\n"))
        vRet = cleanEmptyClosingLine(new String(aText.substring(0, aText.length() - "\n".length())));
      else if (aText.endsWith("<br>"))
        vRet = cleanEmptyClosingLine(new String(aText.substring(0, aText.length() - "<br>".length())));
      else
        vRet = aText;
    }
    return vRet;
  }

  /**
   * converte il testo con i tag applicativi in paragrafi formattati
   * @param aContent il testo da convertire
   * @return i paragrafi ottenuti
   */
  public UIStyledParagraph[] convertTag(String aContent) {

    ArrayList vRetList = new ArrayList();
    UIStyledParagraph vRetPar = new UIStyledParagraph();

    String vContent = aContent;

    // Null content gives a single paragraph with the text "Nessun testo da visualizzare".
    if (vContent == null) {
      vRetPar.add(new UIStyledPhrase("Nessun testo da visualizzare"));
      return new UIStyledParagraph[] {vRetPar};
    }
    // getTextToShow with mode 0 prepares the text before it is split.
    vContent = UIDocEditorPanel.getTextToShow(vContent, 0);

    // Splitting on "::" leaves each tag at the start of its own token. Example: "Intro::T01
    // Title\n::R01 row" gives "Intro", "T01 Title\n" and "R01 row".
    String[] vParsedTags = vContent.split("::");
    // se c'e' testo libero prima della split, devo stampare ...
    // la stampo prima, come testo libero
    vRetPar.add(new UIStyledPhrase(vParsedTags[0], DEFAULT_FONT));

    String vStartingBlanks = "";

    // With tags present, the paragraph built above is dropped. The leading text becomes its own
    // paragraph when it is not blank, and every tag token produces one paragraph.
    if (vParsedTags.length > 1) {

      if (!"".equalsIgnoreCase(vParsedTags[0].trim()))
        vRetList.add(new UIStyledParagraph(vParsedTags[0]));

      for (int i = 1; i < vParsedTags.length; i++) {

        vRetPar = new UIStyledParagraph();
        String vToken = vParsedTags[i];

        // controllo preventivamente che non sia un ".END"
        if (vToken.indexOf(".END") > -1) {
          // A token containing .END keeps only the text after .END, and a token with nothing after
          // it is skipped. Example: "T01.END rest" becomes "rest", which prints as plain text.
          int vBlankIndex = vToken.indexOf(" ");
          int vCRIndex = vToken.indexOf("\n");
          Math.min(vBlankIndex, vCRIndex);
          vToken = new String(vToken.substring(vToken.indexOf(".END") + ".END".length())).trim();

          if (vToken.trim().equalsIgnoreCase(""))
            continue;
        }

        //aggiunta al volo del tag di chiusura per il blocco(potrebbe non esserci)
        String vCodeToClose = null;
          // If the next token starts with this tag's code plus .END, that closer is appended so
          // the block can be cut at it. Example: tokens "R01 text " and "R01.END more" turn the
          // first into "R01 text R01.END".
          if (vToken.length() > 2) {
            String vRestOfTagCode = vToken.substring(0, 3);
            String vClosingCode = vRestOfTagCode + ".END";
            if (i + 1 < vParsedTags.length && vParsedTags[i + 1].startsWith(vClosingCode)) {
              vToken = vToken.concat(vClosingCode);
              vCodeToClose = vClosingCode;
            }
          }

          // Trailing blanks of the previous token are carried into the decoders as
          // vStartingBlanks, unless that token ends with a newline. Example: a previous token
          // "Intro   " passes three spaces. The value stays set for later tokens until replaced.
          if (i - 1 >= 0) { // si tratta di un token che ha un precedente nell'elenco splittato

            String vPrec = vParsedTags[i - 1];
            String vTrimmedPrec = StringUtility.rightTrim(vPrec);
            String vFinalSpace = vPrec.substring(vTrimmedPrec.length());
            if (vFinalSpace != null &&
                !"".equalsIgnoreCase(vFinalSpace) &&
                !vPrec.endsWith("\n")) {
              vStartingBlanks = new String(vFinalSpace);
            }
          }

        // provo a dividere il token: tronco il tag in base all'indice del tag di chiusura
        // o, se assente, del carattere \n
        int vBRIndex = (vCodeToClose != null) ? vToken.indexOf(vCodeToClose) : vToken.indexOf("\n");
        // The token is cut at its closer or, when there is none, at its first newline. The cut-off
        // rest is printed after the decoded part in the default font.
        String vCloserToken = vToken;
        String vRestOfCloserToken = "";
        if (vBRIndex > -1) {
          vCloserToken = vToken.substring(0, vBRIndex);
          vRestOfCloserToken = (vCodeToClose != null) ? new String(vToken.substring(vBRIndex + vCodeToClose.length())) :
              new String(vToken.substring(vBRIndex));

        }

        vToken = vCloserToken;

        // ::TIT
        // ::RIG
        // ::PAR
        if (vToken.startsWith("T0") || vToken.startsWith("TI")) {

          // TIT is rewritten to T01 once, and title tokens go to decodeTIT with the leading set to
          // the page-title font size.
          if (vToken.startsWith("TIT")) {
            vToken = StringUtility.replace(vToken, "TIT", "T01", 1);
          }
          vRetPar.setLeading(FONT_TITLE_PAGE.size());
          vRetPar.add(decodeTIT(vToken, vStartingBlanks));

        } // TIT
        else if (vToken.startsWith("R0")) {
          // R0 tokens go to decodeRIG with the token itself as the closing code.
          vRetPar.add(decodeRIG(vToken, vCloserToken, vStartingBlanks));
        } // RIG
        else if (vToken.startsWith("PAR")) {
          // PAR receives the rest itself, which is then cleared so that it is not printed a second
          // time.
          vRetPar.add(decodePAR(vToken, vRestOfCloserToken, vStartingBlanks));
          vRestOfCloserToken = null;

        } // PAR
        else if (vToken.startsWith("IMG")) {

          Image vImg = null;
          try {
            // decodeIMG needs numeric W( and H(. When either is missing or not a number, the
            // NumberFormatException leads to decodeIMGWithManagedExc, which fits the image to the
            // page instead.
            vImg = decodeIMG(vToken, null, vStartingBlanks);
            if (vImg != null)
              vRetPar.add(vImg);
          } catch (NumberFormatException e) {
            vRetPar.add(decodeIMGWithManagedExc(vToken, null, vStartingBlanks));

          }
        } else if (vToken.startsWith("INT")) {
          // INT produces a heading line and a body; see decodeINT.
          vRetPar.add(decodeINT(vToken));

        } else if (vToken.startsWith("DEC")) {
          // DEC may return several paragraphs, for example an inlined document, and all of them
          // are added in order.
          UIStyledParagraph[] vArr = decodeDEC(vToken, vStartingBlanks);
          for (int j = 0; j < vArr.length; j++) {
            vRetPar.add(vArr[j]);
          }

        } else if (vToken.startsWith("FIN")) {
          // il tag FIN non produce testo
        } else {// se non riconosco il token lo stampo in chiaro
          String vTextToAdd = vToken;
          vRetPar.add(new UIStyledParagraph(vTextToAdd, DEFAULT_FONT));
        }

        if (vRestOfCloserToken != null)
          vRetPar.add(new UIStyledPhrase(vRestOfCloserToken, DEFAULT_FONT));

        if (vRetPar != null) {
          vRetList.add(vRetPar);
        }


      } // per
    } else { // parsedTags ha lunghezza 1: nessun tag, aggiungo il testo libero
      vRetList.add(vRetPar);
    }

    // The list is copied into a typed array; every entry is a UIStyledParagraph.
    Object[] vObbArr = vRetList.toArray();
    UIStyledParagraph[] vRetElArr = new UIStyledParagraph[vObbArr.length];

    for (int i = 0; i < vRetElArr.length; i++) {
      UIStyledParagraph vParagraph = (UIStyledParagraph) vObbArr[i];
      vRetElArr[i] = vParagraph;
    }

    return vRetElArr;

  }

  /**
   * metodo per leggere il tag "DEC"
   * @param aToDecode String
   * @return i paragrafi decodificati
   */
  protected UIStyledParagraph[] decodeDEC(String aToDecode) {
    // DEC without level explosion and without leading blanks.
    return decodeDEC(aToDecode, false, "");
  }

  /**
   * metodo per leggere il tag "DEC"
   * @param aToDecode String
   * @param aStartingBlanks gli spazi iniziali
   * @return i paragrafi decodificati
   */
  protected UIStyledParagraph[] decodeDEC(String aToDecode, String aStartingBlanks) {
    // DEC without level explosion.
    return decodeDEC(aToDecode, false, aStartingBlanks);
  }



    /**
     * Parses the T(, P(, K(, I(, D(, X( and O( arguments of a DEC tag and builds a link paragraph.
     * X( gives an explicit function. Otherwise type MB maps to an HTM document function and any
     * other type to an EXD card function. With aExplodeLevel the linked document is generated as a
     * separate PDF; otherwise the O( letters decide icon and text, HTM documents are inlined once,
     * and J1 PATH codes become anchors.
     */
    protected UIStyledParagraph[] decodeDEC(String aToDecode, boolean aExplodeLevel, String aStartingBlanks) {
        // Each argument is the text from its letter's first occurrence up to the next ")".
        // Example: "DEC T(AR) P(ART) K(A01) O(TK)" gives T "AR", P "ART", K "A01", O "TK".
        int vTIndex = aToDecode.indexOf("T(");
        int vPIndex = aToDecode.indexOf("P(");
        int vKIndex = aToDecode.indexOf("K(");
        int vIIndex = aToDecode.indexOf("I(");
        int vDIndex = aToDecode.indexOf("D(");
        int vXIndex = aToDecode.indexOf("X(");
        int vOIndex = aToDecode.indexOf("O(");
        int vRestoIndex = -1;
        String vT = "";
        String vP = "";
        String vK = "";
        // Defaults used when the tag lacks I( or D(.
        String vI = "No Intest ";
        String vD = "No Desc ";
        String vX = "";
        String vO = "";
        String vResto = "";
        int vLastIndex = vTIndex;
        if (vTIndex > -1) {
            String vStringaSenzaT = aToDecode.substring(vTIndex + 2);
            // T( and P( need a closing ")", since substring is called with indexOf directly. K(,
            // I( and D( fall back to empty when it is missing.
            vT = vStringaSenzaT.substring(0, vStringaSenzaT.indexOf(")"));
        }
        if (vPIndex > -1) {
            String vStringaSenzaP = aToDecode.substring(vPIndex + 2);
            vP = vStringaSenzaP.substring(0, vStringaSenzaP.indexOf(")"));
            vLastIndex = vPIndex;
        }
        if (vKIndex > -1) {
            String vStringaSenzaK = aToDecode.substring(vKIndex + 2);
            int vCloseKIndex = vStringaSenzaK.indexOf(")");
            if (vCloseKIndex > -1) {
                vK = vStringaSenzaK.substring(0, vCloseKIndex);
            } else {
                vK = "";
            }
            vLastIndex = vKIndex;
        }
        if (vIIndex > -1) {
            String vStringaSenzaI = aToDecode.substring(vIIndex + 2);
            vRestoIndex = vStringaSenzaI.indexOf(")");
            int vCloseIIndex = vStringaSenzaI.indexOf(")");
            if (vCloseIIndex > -1) {
                vI = vStringaSenzaI.substring(0, vCloseIIndex);
            } else {
                vI = "";
            }
            vLastIndex = vIIndex;
        }
        if (vDIndex > -1) {
            String vStringaSenzaD = aToDecode.substring(vDIndex + 2);
            vRestoIndex = vStringaSenzaD.indexOf(")");
            int vCloseDIndex = vStringaSenzaD.indexOf(")");
            if (vCloseDIndex > -1) {
                vD = vStringaSenzaD.substring(0, vCloseDIndex);
            } else {
                vD = "";
            }
            vLastIndex = vDIndex;
        }
        if (vXIndex > -1) {
            String vStringaSenzaX = aToDecode.substring(vXIndex + 2);
            // X( may wrap its function in braces: the text between the first character and "}" is
            // taken. Example: "X({F(EXB;A;B)})" gives "F(EXB;A;B)".
            if (vStringaSenzaX.indexOf("}") > -1) {
                vRestoIndex = vStringaSenzaX.indexOf("}") + 1;
                vX = vStringaSenzaX.substring(1, vStringaSenzaX.indexOf("}"));
                vLastIndex = vRestoIndex;
            } else {
                // Find the parenthesis that closes X(, skipping nested ones
                char[] vBuff = vStringaSenzaX.toCharArray();
                int vBraceDepthCounter = 0;
                int vIndex;
                // Without braces, parentheses are counted so that nested ones stay inside.
                // Example: "X(F(EXB;A;B)1(;;))" gives "F(EXB;A;B)1(;;)".
                for (vIndex = 0; vBraceDepthCounter > -1 && vIndex < vBuff.length; vIndex++) {
                    if (vBuff[vIndex] == '(') {
                        vBraceDepthCounter++;
                    } else if (vBuff[vIndex] == ')') {
                        vBraceDepthCounter--;
                    }
                }
                vRestoIndex = vIndex;
                vX = vStringaSenzaX.substring(0, vIndex - 1);
                vLastIndex = vRestoIndex;
            }
        }
        if (vOIndex > -1) {
            String vStringaSenzaO = aToDecode.substring(vOIndex + 2);
            vRestoIndex = vStringaSenzaO.indexOf(")");
            vO = vStringaSenzaO.substring(0, vStringaSenzaO.indexOf(")"));
            vLastIndex = vOIndex;
        }
        if ("No Desc ".equalsIgnoreCase(vI)) {
            vI = "".equalsIgnoreCase(vK) ? vK : " ";
        }
        if (vRestoIndex > -1) {
            int vCut = vLastIndex + 2 + vRestoIndex + 1;
            if (aToDecode.length() > vCut) {
                vResto = aToDecode.substring(vCut);
            } else {
                vResto = "";
            }
        }
        // Example: T(MB) P(X) K(Y) without X( gives
        // "F(HTM;JATRE_34C;DOC)1(MB;X;Y)2(;;)3(OJ;*FILE;DOC)…". T(AR) P(ART) K(A01) gives
        // "F(EXD;*SCO;)1(AR;ART;A01)2(;;)…".
        String vFunzione = !"".equalsIgnoreCase(vX) ? vX : "MB".equalsIgnoreCase(vT) ? "F(HTM;JATRE_34C;DOC)1(" + vT + ";" + vP + ";" + vK + ")2(;;)3(OJ;*FILE;DOC)4(;;)5(;;)6(;;)P()" : "F(EXD;*SCO;)1(" + vT + ";" + vP + ";" + vK + ")2(;;)3(;;)4(;;)5(;;)6(;;)P()";
        UIStyledParagraph vRetPar = null;
        UIStyledParagraph[] vRetParArr = null;
        if (aExplodeLevel) {
            if (vFunzione.startsWith("F(HTM;JATRE_34C;DOC)")) {
                // isManagedDec keeps the same linked document from being generated twice; the
                // starting function was registered in the constructor. A repeated link gets a
                // paragraph with "Link non risolvibile" and the tag text.
                if (!isManagedDec(vFunzione)) {
                    String[] vArrayValori = new String[UIFunctionDecoder.MAX_INPUT_VALUE];
                    vArrayValori[0] = vT + vP;
                    vArrayValori[1] = vK;
                    // The type plus parameter and the code are passed as the first two input
                    // values of the document function.
                    UIFunInputStructure vStruct = new UIFunctionDecoder(vFunzione, vArrayValori).getFunInput();
                    Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(getDocXML(vStruct));
                    // The function is registered before the nested generator starts, so a link
                    // back to it inside that document is not generated again.
                    addToManagedDec(vFunzione);
                    if (vDoc != null) {
                        // The nested generator receives the current iMaxLevel, and the
                        // post-decrement then lowers this instance's level for later links. Its
                        // output file is linked through a J1 PATHFILE DEC with layout GK.
                        UIPdfDocGenerator vGen = new UIPdfDocGenerator(iMainFrame, iOrientamento, vDoc, FLAT_DOC, iMaxLevel--, iDocumentType, iSetupElement);
                        vGen.start();
                        File vPdfLinkFile = vGen.getOutputFile();
                        if (vPdfLinkFile != null) {
                            vRetParArr = decodeDEC("DEC T(J1) P(PATHFILE) K(" + vPdfLinkFile.getAbsolutePath() + ") O(GK)");
                        }
                    }
                } else {
                    vRetPar = new UIStyledParagraph(aStartingBlanks);
                    vRetPar.add(new UIStyledParagraph(vI, FONT_LINK_SCH));
                    vRetPar.add(new UIStyledParagraph("Link non risolvibile: " + aToDecode));
                }
            } else {
                vRetPar = new UIStyledParagraph(aStartingBlanks);
                vRetPar.add(new UIStyledParagraph(vI, FONT_LINK_SCH));
                vRetPar.add(new UIStyledParagraph("Link non risolvibile: " + aToDecode));
            }
        } else {
            // Variables in each argument are resolved through UIVariableManager before use.
            String vTipo = UIVariableManager.resolveVariables(vT);
            String vParametro = UIVariableManager.resolveVariables(vP);
            String vCodice = UIVariableManager.resolveVariables(vK);
            String vIntestazione = UIVariableManager.resolveVariables(vI);
            String vDescrizione = UIVariableManager.resolveVariables(vD);
            String vLayout = UIVariableManager.resolveVariables(vO);
            Image vImg = null;
            URL vImgPath = null;
            // Icon choice. A layout with G and at least one of type, parameter or code set uses
            // the object's own image. Otherwise an image from TelbetixImageUtility is used only
            // when the layout has J and some field is set.
            if (("".equalsIgnoreCase(vTipo) && "".equalsIgnoreCase(vParametro) && "".equalsIgnoreCase(vCodice)) || vLayout.indexOf("G") <= -1) {
                if ((!"".equalsIgnoreCase(vTipo) || !"".equalsIgnoreCase(vParametro) || !"".equalsIgnoreCase(vCodice)) && vLayout.indexOf("J") > -1) {
                    TelbetixImageUtility.initImagePath();
                    try {
                        vImgPath = FileUtility.getFile(TelbetixImageUtility.getImageUrl(vTipo, vParametro, vCodice, "")).toURL();
                    } catch (Exception ex) {
                        LogManager.error(ex);
                    }
                }
            } else {
                TelbetixIconUtility.initIconPath();
                Oggetto vObj = new Oggetto(vTipo, vParametro, vCodice, vDescrizione);
                vImgPath = vObj.getImmagine();
            }
            try {
                if (vImgPath != null) {
                    vImg = Image.getInstance(vImgPath);
                }
            } catch (MalformedURLException e) {
                LogManager.error(e);
            } catch (IOException ex) {
                LogManager.error(ex);
            } catch (BadElementException exc) {
                LogManager.error(exc);
            }
            // The link text is built from the layout letters in the fixed order T, P, K, I, D,
            // joined with " - ". Example: O(TK) with AR and A01 gives "AR - A01 ", where K adds a
            // trailing space.
            String vLinkText = "";
            if (vLayout.indexOf("T") > -1) {
                vLinkText = vLinkText + vTipo;
            }
            if (vLayout.indexOf("P") > -1) {
                if (!"".equalsIgnoreCase(vLinkText)) {
                    vLinkText = vLinkText + " - ";
                }
                vLinkText = vLinkText + vParametro;
            }
            if (vLayout.indexOf("K") > -1) {
                if (!"".equalsIgnoreCase(vLinkText)) {
                    vLinkText = vLinkText + " - ";
                }
                vLinkText = vLinkText + vCodice + " ";
            }
            if (vLayout.indexOf("I") > -1) {
                if (!"".equalsIgnoreCase(vLinkText)) {
                    vLinkText = vLinkText + " - ";
                }
                vLinkText = vLinkText + vIntestazione;
            }
            if (vLayout.indexOf("D") > -1) {
                if (!"".equalsIgnoreCase(vLinkText)) {
                    vLinkText = vLinkText + " - ";
                }
                vLinkText = vLinkText + vDescrizione;
            }
            // An empty link text becomes one space, so the paragraph is never empty.
            vLinkText = "".equalsIgnoreCase(vLinkText) ? " " : vLinkText;
            vRetPar = new UIStyledParagraph();
            if (vImg != null) {
                // The icon, when present, is lowered 5 points; the true flag lets it change the
                // line height.
                vRetPar.add(new Chunk(vImg, 0, -5, true));
            }
            // An HTM document function not yet in iDecOpened is fetched and inlined: the I( text
            // as a heading line, then its Contenuto converted by convertTag recursively. Adding
            // the function to iDecOpened before recursing keeps a document from inlining itself
            // again.
            if (vFunzione.startsWith("F(HTM;JATRE_34C;DOC)") && iDecOpened.indexOf(vFunzione) < 0) {
                String[] vArrayValori = new String[UIFunctionDecoder.MAX_INPUT_VALUE];
                vArrayValori[0] = vT + vP;
                vArrayValori[1] = vK;
                UIFunInputStructure vStruct = new UIFunctionDecoder(vFunzione, vArrayValori).getFunInput();
                Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(getDocXML(vStruct));
                iDecOpened.add(vFunzione);
                if (vDoc != null) {
                    Element vRoot = vDoc.getRootElement();
                    if (vRoot != null) {
                        Element vContentEl = vRoot.element("Contenuto");
                        vRetPar = new UIStyledParagraph(aStartingBlanks);
                        vRetPar.add(new UIStyledPhrase(vI, FONT_LINK));
                        vRetPar.add(new UIStyledPhrase("\n", FONT_LINK));
                        if (vContentEl != null) {
                            String vContentCData = UIXmlUtilities.getCDataFromElement(vContentEl);
                            if (vContentCData == null && MainApplication.DEBUG) {
                                LogManager.logSYSOUT("Contenuto nullo");
                            }
                            UIStyledParagraph[] vNestedArr = convertTag(vContentCData);
                            for (int i = 0; i < vNestedArr.length; i++) {
                                UIStyledParagraph paragraph = vNestedArr[i];
                                vRetPar.add(paragraph);
                            }
                        }
                    }
                }
            } else if (vTipo.equalsIgnoreCase("J1") && vParametro.startsWith("PATH")) {
                // J1 with a PATH parameter: an existing file becomes an anchor to its file URL,
                // shown with leading blanks and the link text.
                File vFile = FileUtility.getFile(vCodice);
                if (FileUtility.fileExists(vFile)) {
                    try {
                        Chunk vChunk = new Chunk(" " + (aStartingBlanks == null ? "" : aStartingBlanks) + vLinkText, FONT_LINK_EXT).setAnchor(vFile.toURL());
                        vRetPar.add(vChunk);
                    } catch (MalformedURLException ex) {
                        LogManager.error(ex);
                        vRetPar.add(new UIStyledParagraph(" " + aStartingBlanks + vLinkText, FONT_LINK_EXT));
                    }
                } else {
                    try {
                        URL vURL = null;
                        vCodice = vCodice.trim();
                        // Otherwise the code is read as an http or file URL, as a network path
                        // starting with two backslashes (prefixed with "file:"), or as a plain
                        // file path. The URL text itself is shown as the anchor.
                        if (vCodice.startsWith("http:") || vCodice.startsWith("HTTP:") || vCodice.startsWith("file:") || vCodice.startsWith("FILE:")) {
                            vURL = new URL(vCodice);
                        } else if (vCodice.startsWith("\\\\")) {
                            vURL = new URL("file:" + vCodice);
                        } else {
                            vURL = vFile.toURL();
                        }
                        String vProtocol = vURL.getProtocol();
                        if (vProtocol != null) {
                            Chunk vChunk = new Chunk(" " + aStartingBlanks + vURL, FONT_LINK_EXT).setAnchor(vURL);
                            vRetPar.add(vChunk);
                        } else {
                            vRetPar.add(new UIStyledParagraph(" " + aStartingBlanks + vLinkText, FONT_LINK_EXT));
                        }
                    } catch (MalformedURLException ex) {
                        LogManager.error(ex);
                        vRetPar.add(new UIStyledParagraph(" " + aStartingBlanks + vLinkText, FONT_LINK_EXT));
                    }
                }
            } else {
                // Any other object prints as plain text in FONT_LINK_SCH, without an anchor.
                vRetPar.add(new UIStyledParagraph(" " + aStartingBlanks + vLinkText, FONT_LINK_SCH));
            }
        }
        // Unless level explosion produced a linked PDF, the result is the single paragraph built
        // above.
        if (vRetParArr == null) {
            vRetParArr = new UIStyledParagraph[] { vRetPar };
        }
        return vRetParArr;
    }

    protected String getDocXML(UIFunInputStructure aStr) {
        UIXmlService vUIXmlService = new UIXmlService(aStr);
        // Requests the function's XML with the third requestXML argument set to true. decodeDEC
        // parses the result as a document with a Contenuto.
        String vXml = vUIXmlService.requestXML(MainGuiFrame.getClientSessionID(), MainGuiFrame.getServerSessionID(), true);
        return vXml;
    }

    /**
     * Table variant of the IMG decoder. It resolves the P( path and returns a borderless one-cell
     * table holding the image, or null when the image cannot be read.
     */
    protected PdfPTable decodeIMG(String aToDecode, String aCodeToClose, String aStartingBlanks, boolean aTabledImage) throws NumberFormatException {
        int vBRIndex = aCodeToClose == null ? aToDecode.indexOf("<br>") : aToDecode.indexOf(aCodeToClose);
        String vRealText = aToDecode;
        String vRest = "";
        if (vBRIndex > -1) {
            vRealText = aToDecode.substring(0, vBRIndex);
            vRest = aCodeToClose == null ? aToDecode.substring(vBRIndex) : aToDecode.substring(vBRIndex + aCodeToClose.length());
        }
        int vPIndex = aToDecode.indexOf("P(");
        int vHIndex = aToDecode.indexOf("H(");
        int vWIndex = aToDecode.indexOf("W(");
        int vRestoIndex = -1;
        String vP = "";
        String vH = "";
        String vW = "";
        String vResto = "";
        int vLastIndex = vPIndex;
        if (vPIndex > -1) {
            String vStringaSenzaF = aToDecode.substring(vPIndex + 2);
            vP = vStringaSenzaF.substring(0, vStringaSenzaF.indexOf(")"));
            int vCloseFIndex = vStringaSenzaF.indexOf(")");
            if (vCloseFIndex > -1) {
                vP = vStringaSenzaF.substring(0, vCloseFIndex);
            } else {
                vP = "";
            }
            vLastIndex = vCloseFIndex > -1 ? vPIndex + 2 + vCloseFIndex : vPIndex;
            vRestoIndex = vLastIndex;
            vLastIndex = vRestoIndex;
        }
        if (vHIndex > -1) {
            String vStringaSenzaL = aToDecode.substring(vHIndex + 2);
            vH = vStringaSenzaL.substring(0, vStringaSenzaL.indexOf(")"));
            int vCloseLIndex = vStringaSenzaL.indexOf(")");
            if (vCloseLIndex > -1) {
                vH = vStringaSenzaL.substring(0, vCloseLIndex);
            } else {
                vH = "";
            }
            vLastIndex = vCloseLIndex > -1 ? vHIndex + 2 + vCloseLIndex : vHIndex;
            vRestoIndex = vLastIndex;
            vLastIndex = vRestoIndex;
        }
        if (vWIndex > -1) {
            String vStringaSenzaT = aToDecode.substring(vWIndex + 2);
            int vCloseTIndex = vStringaSenzaT.indexOf(")");
            if (vCloseTIndex > -1) {
                vW = vStringaSenzaT.substring(0, vCloseTIndex);
            } else {
                vW = "";
            }
            vLastIndex = vCloseTIndex > -1 ? vWIndex + 2 + vCloseTIndex : vWIndex;
            vRestoIndex = vLastIndex;
        }
        if (vRestoIndex > -1) {
            int vCut = vRestoIndex + 1;
            if (aToDecode.length() > vCut) {
                if (aCodeToClose != null) {
                    vResto = aToDecode.substring(vCut, aToDecode.length());
                } else {
                    vResto = aToDecode.substring(vCut);
                }
            } else {
                vResto = "";
            }
        }
        PdfPTable vRetTable = null;
        try {
            File vFileImg = null;
            String vImgDir = UIVariableManager.getVarValue("DOC_IMG");
            // When the DOC_IMG variable is set, P( is taken relative to that directory. Otherwise
            // variables inside P( are resolved, and the result is used as a path.
            if (vImgDir != null) {
                vFileImg = FileUtility.getFile(vImgDir, vP);
            } else if (UIVariableManager.hasVariablesInside(vP)) {
                vP = UIVariableManager.resolveVariables(vP);
                vFileImg = FileUtility.getFile(vP);
            } else {
                vFileImg = FileUtility.getFile(vP);
            }
            if (vFileImg != null) {
                Image vImg = Image.getInstance(vFileImg.toURL());
                vRetTable = new PdfPTable(1);
                vRetTable.getDefaultCell().setBorder(PdfPCell.NO_BORDER);
                // addCell with an image fits it into the table's single cell.
                vRetTable.addCell(vImg);
            }
        } catch (BadElementException exc) {
            LogManager.error(exc);
        } catch (MalformedURLException ex) {
            LogManager.error(ex);
        } catch (IOException e) {
            LogManager.error(e);
        }
        return vRetTable;
    }

    /**
     * Returns the image at P(, scaled to W( by H( when both are non-zero, or null when the file
     * does not exist. W( and H( must be numeric, because new Float throws NumberFormatException;
     * convertTag relies on that to switch to decodeIMGWithManagedExc. Example: "IMG P(logo.png)
     * W(100) H(50)" scales the image to 100 by 50 points.
     */
    public Image decodeIMG(String aToDecode, String aCodeToClose, String aStartingBlanks) throws NumberFormatException {
        int vBRIndex = (aCodeToClose == null ? aToDecode.indexOf("<br>") : aToDecode.indexOf(aCodeToClose));
        String vRealText = aToDecode;
        String vRest = "";
        if (vBRIndex > -1) {
            vRealText = aToDecode.substring(0, vBRIndex);
            vRest = (aCodeToClose == null ? aToDecode.substring(vBRIndex) : aToDecode.substring(vBRIndex + aCodeToClose.length()));
        }
        // P(, H( and W( are each read as the text up to the next ")".
        int vPIndex = aToDecode.indexOf("P(");
        int vHIndex = aToDecode.indexOf("H(");
        int vWIndex = aToDecode.indexOf("W(");
        int vRestoIndex = -1;
        String vP = "";
        String vH = "";
        String vW = "";
        String vResto = "";
        int vLastIndex = vPIndex;
        if (vPIndex > -1) {
            String vStringaSenzaF = aToDecode.substring(vPIndex + 2);
            vP = vStringaSenzaF.substring(0, vStringaSenzaF.indexOf(")"));
            int vCloseFIndex = vStringaSenzaF.indexOf(")");
            if (vCloseFIndex > -1) {
                vP = vStringaSenzaF.substring(0, vCloseFIndex);
            } else {
                vP = "";
            }
            vLastIndex = vCloseFIndex > -1 ? vPIndex + 2 + vCloseFIndex : vPIndex;
            vRestoIndex = vLastIndex;
            vLastIndex = vRestoIndex;
        }
        if (vHIndex > -1) {
            String vStringaSenzaL = aToDecode.substring(vHIndex + 2);
            vH = vStringaSenzaL.substring(0, vStringaSenzaL.indexOf(")"));
            int vCloseLIndex = vStringaSenzaL.indexOf(")");
            if (vCloseLIndex > -1) {
                vH = vStringaSenzaL.substring(0, vCloseLIndex);
            } else {
                vH = "";
            }
            vLastIndex = vCloseLIndex > -1 ? vHIndex + 2 + vCloseLIndex : vHIndex;
            vRestoIndex = vLastIndex;
            vLastIndex = vRestoIndex;
        }
        if (vWIndex > -1) {
            String vStringaSenzaT = aToDecode.substring(vWIndex + 2);
            int vCloseTIndex = vStringaSenzaT.indexOf(")");
            if (vCloseTIndex > -1) {
                vW = vStringaSenzaT.substring(0, vCloseTIndex);
            } else {
                vW = "";
            }
            vLastIndex = vCloseTIndex > -1 ? vWIndex + 2 + vCloseTIndex : vWIndex;
            vRestoIndex = vLastIndex;
        }
        if (vRestoIndex > -1) {
            int vCut = vRestoIndex + 1;
            if (aToDecode.length() > vCut) {
                if (aCodeToClose != null) {
                    vResto = aToDecode.substring(vCut, aToDecode.length());
                } else {
                    vResto = aToDecode.substring(vCut);
                }
            } else {
                vResto = "";
            }
        }
        Image vRetImg = null;
        try {
            File vFileImg = null;
            // DOC_IMG, when set, is the base directory for P(; otherwise P( is resolved as a path,
            // with variables replaced.
            String vImgDir = UIVariableManager.getVarValue("DOC_IMG");
            if (vImgDir != null) {
                vFileImg = FileUtility.getFile(vImgDir, vP);
            } else {
                if (UIVariableManager.hasVariablesInside(vP)) {
                    vP = UIVariableManager.resolveVariables(vP);
                    vFileImg = FileUtility.getFile(vP);
                } else {
                    vFileImg = FileUtility.getFile(vP);
                }
            }
            if (vFileImg != null && FileUtility.fileExists(vFileImg)) {
                Image vImg = Image.getInstance(vFileImg.toURL());
                float vWFloat = (float) 0.0;
                float vHFloat = (float) 0.0;
                vWFloat = new Float(vW);
                vHFloat = new Float(vH);
                // A zero in either dimension keeps the image's natural size.
                if (vHFloat != (float) 0.0 && vWFloat != (float) 0.0) {
                    vImg.scaleAbsolute(vWFloat, vHFloat);
                }
                vRetImg = vImg;
            } else {
                if (vFileImg != null) {
                    if (MainApplication.DEBUG) {
                        LogManager.logSYSOUT("Non esiste " + vFileImg.toURL().toExternalForm());
                    }
                } else {
                    if (MainApplication.DEBUG) {
                        LogManager.logSYSOUT("File immagine nullo");
                    }
                }
            }
        } catch (BadElementException exc) {
            LogManager.error(exc);
        } catch (MalformedURLException ex) {
            LogManager.error(ex);
        } catch (IOException e) {
            LogManager.error(e);
        }
        return vRetImg;
    }

    /**
     * Same parsing as decodeIMG. When W( or H( is not a number, an image larger than the usable
     * page is scaled by the smaller of the two ratios so that it fits and keeps its proportions.
     */
    protected Image decodeIMGWithManagedExc(String aToDecode, String aCodeToClose, String aStartingBlanks) throws NumberFormatException {
        int vBRIndex = (aCodeToClose == null ? aToDecode.indexOf("<br>") : aToDecode.indexOf(aCodeToClose));
        String vRealText = aToDecode;
        String vRest = "";
        if (vBRIndex > -1) {
            vRealText = aToDecode.substring(0, vBRIndex);
            vRest = (aCodeToClose == null ? aToDecode.substring(vBRIndex) : aToDecode.substring(vBRIndex + aCodeToClose.length()));
        }
        int vPIndex = aToDecode.indexOf("P(");
        int vHIndex = aToDecode.indexOf("H(");
        int vWIndex = aToDecode.indexOf("W(");
        int vRestoIndex = -1;
        String vP = "";
        String vH = "";
        String vW = "";
        String vResto = "";
        int vLastIndex = vPIndex;
        if (vPIndex > -1) {
            String vStringaSenzaF = aToDecode.substring(vPIndex + 2);
            vP = vStringaSenzaF.substring(0, vStringaSenzaF.indexOf(")"));
            int vCloseFIndex = vStringaSenzaF.indexOf(")");
            if (vCloseFIndex > -1) {
                vP = vStringaSenzaF.substring(0, vCloseFIndex);
            } else {
                vP = "";
            }
            vLastIndex = vCloseFIndex > -1 ? vPIndex + 2 + vCloseFIndex : vPIndex;
            vRestoIndex = vLastIndex;
            vLastIndex = vRestoIndex;
        }
        if (vHIndex > -1) {
            String vStringaSenzaL = aToDecode.substring(vHIndex + 2);
            vH = vStringaSenzaL.substring(0, vStringaSenzaL.indexOf(")"));
            int vCloseLIndex = vStringaSenzaL.indexOf(")");
            if (vCloseLIndex > -1) {
                vH = vStringaSenzaL.substring(0, vCloseLIndex);
            } else {
                vH = "";
            }
            vLastIndex = vCloseLIndex > -1 ? vHIndex + 2 + vCloseLIndex : vHIndex;
            vRestoIndex = vLastIndex;
            vLastIndex = vRestoIndex;
        }
        if (vWIndex > -1) {
            String vStringaSenzaT = aToDecode.substring(vWIndex + 2);
            int vCloseTIndex = vStringaSenzaT.indexOf(")");
            if (vCloseTIndex > -1) {
                vW = vStringaSenzaT.substring(0, vCloseTIndex);
            } else {
                vW = "";
            }
            vLastIndex = vCloseTIndex > -1 ? vWIndex + 2 + vCloseTIndex : vWIndex;
            vRestoIndex = vLastIndex;
        }
        if (vRestoIndex > -1) {
            int vCut = vRestoIndex + 1;
            if (aToDecode.length() > vCut) {
                if (aCodeToClose != null) {
                    vResto = aToDecode.substring(vCut, aToDecode.length());
                } else {
                    vResto = aToDecode.substring(vCut);
                }
            } else {
                vResto = "";
            }
        }
        Image vRetImg = null;
        try {
            File vFileImg = null;
            String vImgDir = UIVariableManager.getVarValue("DOC_IMG");
            if (vImgDir != null) {
                vFileImg = FileUtility.getFile(vImgDir, vP);
            } else {
                if (UIVariableManager.hasVariablesInside(vP)) {
                    vP = UIVariableManager.resolveVariables(vP);
                    vFileImg = FileUtility.getFile(vP);
                } else {
                    vFileImg = FileUtility.getFile(vP);
                }
            }
            if (vFileImg != null && FileUtility.fileExists(vFileImg)) {
                Image vImg = Image.getInstance(vFileImg.toURL());
                try {
                    vImg.scaleAbsolute(new Float(vW), new Float(vH));
                } catch (NumberFormatException ex) {
                    // No valid size given: shrink the image to fit the page, keeping its ratio
                    float vHeight = vImg.plainHeight();
                    float vWidth = vImg.plainWidth();
                    float vNewHeight = vHeight;
                    float vNewWidth = vWidth;
                    // Only images taller or wider than the page area are resized. Smaller ones
                    // keep their natural size.
                    if ((vHeight > iDocument.top(iDocument.topMargin())) || (vWidth > iDocument.right(iDocument.rightMargin()))) {
                        LogManager.logSYSOUT("Cerco di far stare un'immagine nella pagina");
                        float vRatioW = iDocument.right(iDocument.rightMargin()) / vWidth;
                        float vRatioH = iDocument.top(iDocument.topMargin()) / vHeight;
                        // Example: an image of 1000 by 500 with 500 by 700 available gives ratios
                        // 0.5 and 1.4, so the result is 500 by 250.
                        vNewWidth = vRatioW < vRatioH ? iDocument.right(iDocument.rightMargin()) : vRatioH * vWidth;
                        vNewHeight = vRatioW < vRatioH ? vRatioW * vHeight : iDocument.top(iDocument.topMargin());
                        try {
                            vImg.scaleAbsolute(vNewWidth, vNewHeight);
                        } catch (NumberFormatException exc) {
                            LogManager.error(exc);
                            LogManager.error("Immagine con dimensioni non definite, la inserisco alle sue dimensioni");
                        }
                    }
                }
                vRetImg = vImg;
            } else {
                if (vFileImg != null) {
                    if (MainApplication.DEBUG) {
                        LogManager.logSYSOUT("Non esiste " + vFileImg.toURL().toExternalForm());
                    }
                } else {
                    if (MainApplication.DEBUG) {
                        LogManager.logSYSOUT("File immagine nullo");
                    }
                }
            }
        } catch (BadElementException exc) {
            LogManager.error(exc);
        } catch (MalformedURLException ex) {
            LogManager.error(ex);
        } catch (IOException e) {
            LogManager.error(e);
        }
        return vRetImg;
    }

    /**
     * INT tag: the text after the three-letter code is split on "<br>". The first line is the
     * heading in FONT_INT_TITLE, and the rest are joined with spaces in FONT_INT_BODY, after a
     * leading newline. Example: "INT Title<br>a<br>b" gives heading " Title" and body " a b".
     */
    protected Paragraph decodeINT(String aToDecode) {
        UIStyledParagraph vRetUIPdfPhrase = new UIStyledParagraph("\n");
        String vCleaned = aToDecode.substring(3);
        String[] vRows = vCleaned.split("<br>");
        String vRet = "";
        String vFirstRow = vRows[0];
        vRetUIPdfPhrase.add(new UIStyledPhrase(vFirstRow, FONT_INT_TITLE));
        vRet = "";
        for (int i = 1; i < vRows.length; i++) {
            vRet += " " + vRows[i];
        }
        vRetUIPdfPhrase.add(new UIStyledPhrase(vRet, FONT_INT_BODY));
        return vRetUIPdfPhrase;
    }

    protected com.lowagie.text.Element decodeTAB(String aToDecode, String aRestOfTag, String aStartingBlanks) {

        // TAB tags are decoded exactly like PAR.
        return decodePAR(aToDecode, aRestOfTag, aStartingBlanks);
    }
    
    /**
     * PAR tag: F( picks a style set from 01 to 04, L( a layout (empty for a paragraph, PUN, NUM or
     * LET for a list, TAB for a table) and T( a lead-in text. The rest becomes list items or table
     * rows. Fonts come from iParagraphTableDefinition entries such as PARX01, PARL01 or PART01,
     * falling back to FONT_R04 up to FONT_R07.
     */
    protected com.lowagie.text.Element decodePAR(String aToDecode, String aRestOfTag, String aStartingBlanks) {
        boolean vIsClosedTag = false;
        if (aToDecode.endsWith("PAR.END")) {
            vIsClosedTag = true;
        }
        // With a rest passed in, the whole token is the head and the rest is appended after it.
        // Without one, the token is cut at its first newline.
        int vBRIndex = aRestOfTag == null ? aToDecode.indexOf("\n") : aToDecode.length();
        String vRealText = aToDecode;
        String vRest = "";
        if (vBRIndex > -1) {
            vRealText = aToDecode.substring(0, vBRIndex);
            if (vIsClosedTag) {
                String vStripped = aToDecode.substring(vBRIndex, aToDecode.length() - "::PAR.END".length());
                vRest = vStripped;
            } else {
                vRest = (aRestOfTag != null ? aToDecode.substring(vBRIndex) + aRestOfTag : aToDecode.substring(vBRIndex));
            }
        }
        // leggo l'indice del paragrafo
        int vFIndex = aToDecode.indexOf("F(");
        int vLIndex = aToDecode.indexOf("L(");
        int vTIndex = aToDecode.indexOf("T(");
        int vRestoIndex = -1;
        String vF = "";
        String vL = "";
        String vT = "";
        String vResto = "";
        int vLastIndex = vFIndex;
        if (vFIndex > -1) {
            String vStringaSenzaF = aToDecode.substring(vFIndex + 2);
            vF = vStringaSenzaF.substring(0, vStringaSenzaF.indexOf(")"));
            int vCloseFIndex = vStringaSenzaF.indexOf(")");
            if (vCloseFIndex > -1) {
                vF = vStringaSenzaF.substring(0, vCloseFIndex);
            } else {
                vF = "";
            }
            vLastIndex = vCloseFIndex > -1 ? vFIndex + 2 + vCloseFIndex : vFIndex;
            vRestoIndex = vLastIndex;
            vLastIndex = vRestoIndex;
        }
        if (vLIndex > -1) {
            String vStringaSenzaL = aToDecode.substring(vLIndex + 2);
            vL = vStringaSenzaL.substring(0, vStringaSenzaL.indexOf(")"));
            int vCloseLIndex = vStringaSenzaL.indexOf(")");
            if (vCloseLIndex > -1) {
                vL = vStringaSenzaL.substring(0, vCloseLIndex);
            } else {
                vL = "";
            }
            vLastIndex = vCloseLIndex > -1 ? vLIndex + 2 + vCloseLIndex : vLIndex;
            vRestoIndex = vLastIndex;
            vLastIndex = vRestoIndex;
        }
        if (vTIndex > -1) {
            String vStringaSenzaT = aToDecode.substring(vTIndex + 2);
            int vCloseTIndex = vStringaSenzaT.indexOf(")");
            if (vCloseTIndex > -1) {
                vT = vStringaSenzaT.substring(0, vCloseTIndex);
            } else {
                vT = "";
            }
            vLastIndex = vCloseTIndex > -1 ? vTIndex + 2 + vCloseTIndex : vTIndex;
            vRestoIndex = vLastIndex;
        }
        if (vRestoIndex > -1) {
            int vCut = vRestoIndex + 1;
            if (aToDecode.length() > vCut) {
                if (aRestOfTag != null) {
                    vResto = new String(aToDecode.substring(vCut, aToDecode.length()));
                } else {
                    vResto = new String(aToDecode.substring(vCut));
                }
            } else {
                vResto = "";
            }
        }
        // The text after the last parsed argument is placed before the rest.
        vRest = vResto + vRest;
        Font vFont = FONT_R04;
        int vAlignmentInt = 0;
        float vIndentationLeftFloat = (float) 0.0;
        float vIndentationRightFloat = (float) 0.0;
        // Lists indent their symbols by 10 points unless a configured list definition gives its
        // own value.
        float vSymbolListIndent = (float) 10.0;
        if ("01".equalsIgnoreCase(vF)) {
            if ("".equalsIgnoreCase(vL)) {
                Paragraph vPar = (Paragraph) iParagraphTableDefinition.get("PARX01");
                if (vPar != null) {
                    vAlignmentInt = vPar.alignment();
                    vIndentationLeftFloat = vPar.indentationLeft();
                    vIndentationRightFloat = vPar.indentationRight();
                    vFont = vPar != null ? vPar.font() : FONT_R04;
                } else {
                    vFont = FONT_R04;
                }
            } else if ("PUN".equalsIgnoreCase(vL) || "NUM".equalsIgnoreCase(vL) || "LET".equalsIgnoreCase(vL)) {
                com.lowagie.text.List vPar = (com.lowagie.text.List) iParagraphTableDefinition.get("PARL01");
                if (vPar != null) {
                    vSymbolListIndent = vPar.symbolIndent();
                    vFont = vPar != null ? ((ListItem) vPar.getItems().get(0)).font() : FONT_R04;
                } else {
                    vFont = FONT_R04;
                }
            } else if ("TAB".equalsIgnoreCase(vL)) {
                PdfPTable vPar = (PdfPTable) iParagraphTableDefinition.get("PART01");
                if (vPar != null) {
                    PdfPCell vCell = vPar != null ? vPar.getDefaultCell() : null;
                    Phrase vCellPhrase = vCell != null ? vCell.getPhrase() : null;
                    vFont = vCellPhrase != null ? vCellPhrase.font() : FONT_R04;
                } else {
                    vFont = FONT_R04;
                }
            } else {
                vFont = FONT_R04;
            }
        } else if ("02".equalsIgnoreCase(vF)) {
            if ("".equalsIgnoreCase(vL)) {
                Paragraph vPar = (Paragraph) iParagraphTableDefinition.get("PARX02");
                if (vPar != null) {
                    vAlignmentInt = vPar.alignment();
                    vIndentationLeftFloat = vPar.indentationLeft();
                    vIndentationRightFloat = vPar.indentationRight();
                    vFont = vPar != null ? vPar.font() : FONT_R05;
                } else {
                    vFont = FONT_R05;
                }
            } else if ("PUN".equalsIgnoreCase(vL) || "NUM".equalsIgnoreCase(vL) || "LET".equalsIgnoreCase(vL)) {
                com.lowagie.text.List vPar = (com.lowagie.text.List) iParagraphTableDefinition.get("PARL02");
                if (vPar != null) {
                    vSymbolListIndent = vPar.symbolIndent();
                    vFont = vPar != null ? ((ListItem) vPar.getItems().get(0)).font() : FONT_R05;
                } else {
                    vFont = FONT_R05;
                }
            } else if ("TAB".equalsIgnoreCase(vL)) {
                PdfPTable vPar = (PdfPTable) iParagraphTableDefinition.get("PART02");
                if (vPar != null) {
                    vFont = vPar != null ? vPar.getDefaultCell().getPhrase().font() : FONT_R05;
                } else {
                    vFont = FONT_R05;
                }
            } else {
                vFont = FONT_R05;
            }
        } else if ("03".equalsIgnoreCase(vF)) {
            if ("".equalsIgnoreCase(vL)) {
                Paragraph vPar = (Paragraph) iParagraphTableDefinition.get("PARX03");
                if (vPar != null) {
                    vAlignmentInt = vPar.alignment();
                    vIndentationLeftFloat = vPar.indentationLeft();
                    vIndentationRightFloat = vPar.indentationRight();
                    vFont = vPar != null ? vPar.font() : FONT_R06;
                } else {
                    vFont = FONT_R06;
                }
            } else if ("PUN".equalsIgnoreCase(vL) || "NUM".equalsIgnoreCase(vL) || "LET".equalsIgnoreCase(vL)) {
                com.lowagie.text.List vPar = (com.lowagie.text.List) iParagraphTableDefinition.get("PARL" + vF);
                if (vPar != null) {
                    vSymbolListIndent = vPar.symbolIndent();
                    vFont = vPar != null ? ((ListItem) vPar.getItems().get(0)).font() : FONT_R06;
                } else {
                    vFont = FONT_R06;
                }
            } else if ("TAB".equalsIgnoreCase(vL)) {
                PdfPTable vPar = (PdfPTable) iParagraphTableDefinition.get("PART03");
                if (vPar != null) {
                    vFont = vPar != null ? vPar.getDefaultCell().getPhrase().font() : FONT_R06;
                } else {
                    vFont = FONT_R06;
                }
            } else {
                vFont = FONT_R06;
            }
        } else if ("04".equalsIgnoreCase(vF)) {
            if ("".equalsIgnoreCase(vL)) {
                Paragraph vPar = (Paragraph) iParagraphTableDefinition.get("PARX04");
                if (vPar != null) {
                    vAlignmentInt = vPar.alignment();
                    vIndentationLeftFloat = vPar.indentationLeft();
                    vIndentationRightFloat = vPar.indentationRight();
                    vFont = vPar != null ? vPar.font() : FONT_R07;
                } else {
                    vFont = FONT_R07;
                }
            } else if ("PUN".equalsIgnoreCase(vL) || "NUM".equalsIgnoreCase(vL) || "LET".equalsIgnoreCase(vL)) {
                com.lowagie.text.List vPar = (com.lowagie.text.List) iParagraphTableDefinition.get("PARL04");
                if (vPar != null) {
                    vSymbolListIndent = vPar.symbolIndent();
                    vFont = vPar != null ? ((ListItem) vPar.getItems().get(0)).font() : FONT_R07;
                } else {
                    vFont = FONT_R07;
                }
            } else if ("TAB".equalsIgnoreCase(vL)) {
                PdfPTable vPar = (PdfPTable) iParagraphTableDefinition.get("PART04");
                if (vPar != null) {
                    vFont = vPar != null ? vPar.getDefaultCell().getPhrase().font() : FONT_R07;
                } else {
                    vFont = FONT_R07;
                }
            } else {
                vFont = FONT_R07;
            }
        }
        if ("TAB".equalsIgnoreCase(vL)) {
            // TAB layout: getParPdfTable builds a table from the rest, with "-" as its marker
            // argument. When it yields no table, the rest is printed as text.
            PdfPTable vTabella = UIPdfDocGenerator.getParPdfTable(vRest, vL, "-", vFont);
            UIStyledParagraph vRetPar = new UIStyledParagraph((vTabella != null ? "\n" : "") + aStartingBlanks);
            vRetPar.add(vT, vFont);
            if (vTabella == null) {
                vRetPar.add(vRest, vFont);
            } else {
                vRetPar.add(vTabella);
            }
            return vRetPar;
        } else {
            // Other layouts: getParList builds a list from the rest. An empty or missing list
            // prints the rest as plain text after the lead-in.
            com.lowagie.text.List vLista = getParList(vRest, vL, "-", vFont, vSymbolListIndent, this);
            UIStyledParagraph vRetPar = new UIStyledParagraph(aStartingBlanks);
            vRetPar.add(vT, vFont);
            if ((vLista == null) || (vLista.getItems().size() == 0)) {
                vRetPar.add(vRest, vFont);
            } else {
                vLista.getItems().size();
                vRetPar.add(vLista);
            }
            return vRetPar;
        }
    }


  /**
   * Phrase variant of decodeRIG: same parsing and font choice as the Paragraph variant below,
   * building a UIStyledPhrase.
   */
  protected UIStyledPhrase decodeRIG(String aToDecode, String aCodeToClose, String aStartingBlanks, boolean aOriginal) {
	  
    // Initialization of the internal variables
    int     vBRIndex;
    String  vRealText;
    String  vRest;
    // The leading "R" is dropped, so the two digits of the row level come first.
    aToDecode  = aToDecode.substring(1);

    vBRIndex   = (aCodeToClose == null) ? aToDecode.indexOf("<br>") : aToDecode.indexOf(aCodeToClose);
    vRealText  = aToDecode;
    vRest      = "";
    if (vBRIndex > -1) {
      vRealText = aToDecode.substring(0, vBRIndex);
      vRest     = (aCodeToClose == null) ? aToDecode.substring(vBRIndex) : aToDecode.substring(vBRIndex + aCodeToClose.length());
    }
    UIStyledPhrase vRet = new UIStyledPhrase(vRealText);
    String   vTextToShow = vRealText.substring(2);
    if (vTextToShow.startsWith(" ")) {
      vTextToShow = vTextToShow.substring(1);
    }
    // Unknown levels keep DEFAULT_FONT with the raw text.
    Font vFontToUse = DEFAULT_FONT;
    Phrase vConfiguredRow = null;

    if (aToDecode.startsWith("01")) {
      vConfiguredRow = (Phrase) iPhraseTableDefinition.get("R01");
      if (vConfiguredRow != null) {
        vFontToUse = vConfiguredRow.font();
      }
      else {
        vFontToUse = FONT_R01;
      }
      vRet = new UIStyledPhrase(vTextToShow, vFontToUse);
    }
    else {
      if (aToDecode.startsWith("02")) {
        vConfiguredRow = (Phrase) iPhraseTableDefinition.get("R02");
        if (vConfiguredRow != null) {
          vFontToUse = vConfiguredRow.font();
        }
        else {
          vFontToUse = FONT_R02;
        }
        vRet = new UIStyledPhrase(vTextToShow, vFontToUse);
      }
      else {
        if (aToDecode.startsWith("03")) {
          vConfiguredRow = (Phrase) iPhraseTableDefinition.get("R03");
          if (vConfiguredRow != null) {
            vFontToUse = vConfiguredRow.font();
          }
          else {
            vFontToUse = FONT_R03;
          }
          vRet = new UIStyledPhrase(vTextToShow, vFontToUse);
        }
        else {
          if (aToDecode.startsWith("04")) {
            vConfiguredRow = (Phrase) iPhraseTableDefinition.get("R04");
            if (vConfiguredRow != null) {
              vFontToUse = vConfiguredRow.font();
            }
            else {
              vFontToUse = FONT_R04;
            }
            vRet = new UIStyledPhrase(vTextToShow, vFontToUse);
          }
          else {
            if (aToDecode.startsWith("05")) {
              vConfiguredRow = (Phrase) iPhraseTableDefinition.get("R05");
              if (vConfiguredRow != null) {
                vFontToUse = vConfiguredRow.font();
              }
              else {
                vFontToUse = FONT_R05;
              }
              vRet = new UIStyledPhrase(vTextToShow, vFontToUse);
            }
            else {
              if (aToDecode.startsWith("06")) {
                vConfiguredRow = (Phrase) iPhraseTableDefinition.get("R06");
                if (vConfiguredRow != null) {
                  vFontToUse = vConfiguredRow.font();
                }
                else {
                  vFontToUse = FONT_R06;
                }
                vRet = new UIStyledPhrase(vTextToShow, vFontToUse);
              }
              else
              {
                if (aToDecode.startsWith(" "))
                {
                  // Manage empty lines
                  vRet = new UIStyledPhrase(aToDecode.substring(1));
                }
              }
            }
          }
        }
      }
    }

    // The rest of the line follows a newline, preceded by the starting blanks when there are any.
    boolean  vIsStartingBlanks = (!"".equalsIgnoreCase(aStartingBlanks));
    // Manage the add of the reminder of the line
    vRet.add(new UIStyledPhrase("\n" + (vIsStartingBlanks ? aStartingBlanks : "") + vRest));

    if ((vConfiguredRow != null) && (vConfiguredRow.leadingDefined())) {
      vRet.setLeading(vConfiguredRow.leading());
    }

    return vRet;
  }

  /**
   * R0n tag. The first character is dropped, the text is cut at aCodeToClose or at "<br>", and the
   * next two characters select R01 to R06: the configured phrase font from iPhraseTableDefinition,
   * else FONT_R01 up to FONT_R06. The text after them, minus one leading blank, is shown. Example:
   * "R02 Hello" becomes "02 Hello", which shows "Hello" in the R02 font.
   */
  protected Paragraph decodeRIG(String aToDecode, String aCodeToClose, String aStartingBlanks)
  {
	  // Initialization of the internal variables
	    int     vBRIndex;
	    String  vRealText;
	    String  vRest;
	    aToDecode  = aToDecode.substring(1);

	    // When aCodeToClose is given, the closer itself is skipped and only what follows it
	    // becomes the rest.
	    vBRIndex   = (aCodeToClose == null) ? aToDecode.indexOf("<br>") : aToDecode.indexOf(aCodeToClose);
	    vRealText  = aToDecode;
	    vRest      = "";
	    if (vBRIndex > -1) {
	      vRealText = aToDecode.substring(0, vBRIndex);
	      vRest     = (aCodeToClose == null) ? aToDecode.substring(vBRIndex) : aToDecode.substring(vBRIndex + aCodeToClose.length());
	    }
	    UIStyledParagraph vRet = new UIStyledParagraph(vRealText);
	    String   vTextToShow = vRealText.substring(2);
	    if (vTextToShow.startsWith(" ")) {
	      vTextToShow = vTextToShow.substring(1);
	    }
	    Font vFontToUse = DEFAULT_FONT;
	    Phrase vConfiguredRow = null;

	    if (aToDecode.startsWith("01")) {
	      vConfiguredRow = (Phrase) iPhraseTableDefinition.get("R01");
	      if (vConfiguredRow != null) {
	        vFontToUse = vConfiguredRow.font();
	      }
	      else {
	        vFontToUse = FONT_R01;
	      }
	      vRet = new UIStyledParagraph(vTextToShow, vFontToUse);
	    }
	    else {
	      if (aToDecode.startsWith("02")) {
	        vConfiguredRow = (Phrase) iPhraseTableDefinition.get("R02");
	        if (vConfiguredRow != null) {
	          vFontToUse = vConfiguredRow.font();
	        }
	        else {
	          vFontToUse = FONT_R02;
	        }
	        vRet = new UIStyledParagraph(vTextToShow, vFontToUse);
	      }
	      else {
	        if (aToDecode.startsWith("03")) {
	          vConfiguredRow = (Phrase) iPhraseTableDefinition.get("R03");
	          if (vConfiguredRow != null) {
	            vFontToUse = vConfiguredRow.font();
	          }
	          else {
	            vFontToUse = FONT_R03;
	          }
	          vRet = new UIStyledParagraph(vTextToShow, vFontToUse);
	        }
	        else {
	          if (aToDecode.startsWith("04")) {
	            vConfiguredRow = (Phrase) iPhraseTableDefinition.get("R04");
	            if (vConfiguredRow != null) {
	              vFontToUse = vConfiguredRow.font();
	            }
	            else {
	              vFontToUse = FONT_R04;
	            }
	            vRet = new UIStyledParagraph(vTextToShow, vFontToUse);
	          }
	          else {
	            if (aToDecode.startsWith("05")) {
	              vConfiguredRow = (Phrase) iPhraseTableDefinition.get("R05");
	              if (vConfiguredRow != null) {
	                vFontToUse = vConfiguredRow.font();
	              }
	              else {
	                vFontToUse = FONT_R05;
	              }
	              vRet = new UIStyledParagraph(vTextToShow, vFontToUse);
	            }
	            else {
	              if (aToDecode.startsWith("06")) {
	                vConfiguredRow = (Phrase) iPhraseTableDefinition.get("R06");
	                if (vConfiguredRow != null) {
	                  vFontToUse = vConfiguredRow.font();
	                }
	                else {
	                  vFontToUse = FONT_R06;
	                }
	                vRet = new UIStyledParagraph(vTextToShow, vFontToUse);
	              }
	              else
	              {
	                // A token with a blank straight after the R prints as plain text without that
	                // blank.
	                if (aToDecode.startsWith(" "))
	                {
	                  // Manage empty lines
	                  vRet = new UIStyledParagraph(aToDecode.substring(1));
	                }
	              }
	            }
	          }
	        }
	      }
	    }

	    // The rest of the line follows a newline and the starting blanks.
	    boolean  vIsStartingBlanks = (!"".equalsIgnoreCase(aStartingBlanks));
	    // Manage the add of the reminder of the line
	    vRet.add(new UIStyledParagraph("\n" + (vIsStartingBlanks ? aStartingBlanks : "") + vRest));

	    // A configured leading overrides the paragraph's own.
	    if ((vConfiguredRow != null) && (vConfiguredRow.leadingDefined())) {
	      vRet.setLeading(vConfiguredRow.leading());
	    }

	    return vRet;
  }
  
  /**
   * HEA tags produce nothing: the result is always null.
   */
  protected com.lowagie.text.Element decodeHEA(String aToDecode, String aCodeToClose, String aStartingBlanks) {
    com.lowagie.text.Element vRet = null;
    
    return vRet;
  }
  
  /**
   * T0n tag: same scheme as decodeRIG with fonts T01 to T03, falling back to FONT_T01 up to
   * FONT_T03. The title is cut at "<br>" only, and the rest follows without a newline. Example:
   * "T01 Chapter" becomes "01 Chapter", which shows "Chapter" in the T01 font.
   */
  protected Phrase decodeTIT(String aToDecode, String aStartingBlanks) {
    // Initialization of the internal variables
   int     vBRIndex;
   String  vRealTitle;
   String  vRest;
   aToDecode = aToDecode.substring(1);

   vBRIndex  = aToDecode.indexOf("<br>");
   vRealTitle = aToDecode;
   vRest     = "";
   if (vBRIndex > -1) {
     vRealTitle = aToDecode.substring(0, vBRIndex);
     vRest     = aToDecode.substring(vBRIndex);
   }
   UIStyledPhrase vRet  = new UIStyledPhrase(vRealTitle);
   String   vTitleToShow = vRealTitle.substring(2);
   if (vTitleToShow.startsWith(" ")) {
     vTitleToShow = vTitleToShow.substring(1);
   }
   Font     vFontToUse = DEFAULT_FONT;
   Phrase   vConfiguredTit = null;

   if (aToDecode.startsWith("01")) {
     vConfiguredTit = (Phrase) iPhraseTableDefinition.get("T01");
     if (vConfiguredTit != null) {
       vFontToUse = vConfiguredTit.font();
     }
     else {
       vFontToUse = FONT_T01;
     }
     vRet = new UIStyledPhrase(vTitleToShow, vFontToUse);
   }
   else {
     if (aToDecode.startsWith("02")) {
       vConfiguredTit = (Phrase) iPhraseTableDefinition.get("T02");
       if (vConfiguredTit != null) {
         vFontToUse = vConfiguredTit.font();
       }
       else {
         vFontToUse = FONT_T02;
       }
       vRet = new UIStyledPhrase(vTitleToShow, vFontToUse);
     }
     else {
       if (aToDecode.startsWith("03")) {
         vConfiguredTit = (Phrase) iPhraseTableDefinition.get("T03");
         if (vConfiguredTit != null) {
           vFontToUse = vConfiguredTit.font();
         }
         else {
           vFontToUse = FONT_T03;
         }
         vRet = new UIStyledPhrase(vTitleToShow, vFontToUse);
       }
       else {
         if (aToDecode.startsWith("IT")) {
           vConfiguredTit = (Phrase) iPhraseTableDefinition.get("TIT");
           if (vConfiguredTit != null) {
             vFontToUse = vConfiguredTit.font();
           }
           else {
             vFontToUse = FONT_TITLE_PAGE;
           }
           vRet = new UIStyledPhrase(vTitleToShow, vFontToUse);
         }
         else {
           if (aToDecode.startsWith(" ")) {
             // Manage empty lines
             vRet = new UIStyledPhrase(vRealTitle.substring(1));
           }
         }
       }
     }
   }

   // Manage the add of the reminder of the line
   if (!"".equalsIgnoreCase(aStartingBlanks)) {
     // Starting blanks are appended after the title, before the rest.
     vRet.add(new UIStyledPhrase(aStartingBlanks));
   }
   vRet.add(new UIStyledPhrase(vRest));

   // A configured leading overrides the phrase's own.
   if ((vConfiguredTit != null) && (vConfiguredTit.leadingDefined())) {
     vRet.setLeading(vConfiguredTit.leading());
   }

   return vRet;
 }

  protected String decodeFLD(String aToDecode) {
    // Drops the three-letter code. Example: "FLDname" gives "name".
    aToDecode = aToDecode.substring(3);
    String vRet = aToDecode;
    return vRet;
  }

  protected String decodeCMD(String aToDecode) {
    // Drops the three-letter code and returns the rest unchanged.
    aToDecode = aToDecode.substring(3);
    String vRet = aToDecode;
    return vRet;
  }

  protected String decodeIF(String aToDecode) {
    // Drops the two-letter code IF and returns the rest unchanged.
    aToDecode = aToDecode.substring(2);
    String vRet = aToDecode;
    return vRet;
  }

  /**
   * Draws two horizontal rules across the full page width, 30 points from the top and bottom
   * edges, on the given template. It then places a logo scaled to fit 100 by 30 in the top-left
   * corner. A missing image is logged and the rules remain.
   */
  public PdfTemplate buildTemplate(PdfTemplate aTemplate) {
    // Initialization of the internal variables
    BaseFont     vBaseFont    = null;
    PdfTemplate  vDocTemplate = aTemplate;
    Rectangle    vPageRect    = iDocument.getPageSize();
    float        vHeight      = vPageRect.height();
    float        vWidth       = vPageRect.width();

    vDocTemplate.moveTo(0, vHeight - 30);
    vDocTemplate.lineTo(vWidth, vHeight - 30);
    vDocTemplate.moveTo(0, 30);
    vDocTemplate.lineTo(vWidth, 30);
    vDocTemplate.stroke();

    try {
      // Manage the image
      Image vImage   = Image.getInstance("C:/Telbetix_originale/WORK/smeasmall.jpg");
      vImage.scaleToFit(100, 30);
      vImage.setAbsolutePosition(10, vHeight - 30);
      vDocTemplate.addImage(vImage);
    }
    catch (Exception ex) {
      LogManager.error(ex);
    }

    return vDocTemplate;
  }

  public Object[] elaborateXML(Element aEl) {
	  
	    // Calls the elaborateXML method, treating the resulting
	    // matrix as being normal (not transposed).
	return elaborateXML(aEl, false);
  }
  
  public Object[] elaborateXML(Element aEl, boolean aReverse) {
	  
    // countTotCols gives the column count, which the filling method then increases by one.
    return elaborateXML(aEl, countTotCols(aEl, aReverse), aReverse);
  }

  /**
   * Transposed mode counts the NR columns in Griglia; normal mode counts Riga rows. A null element
   * gives 0.
   */
  private int countTotCols(Element aEl, boolean aReverse) {
    
	  // This is the method used to define the columns
	  // Initialization of the return value
    int      vRetInt     = 0;

    // Initialization of the XML dom
    if (aEl != null) {
      Element vRoot     = aEl;
      Element vGriglia  = vRoot.element("Griglia");
      Element vRighe    = vRoot.element("Righe");
      if (aReverse && (vGriglia != null)) {
        // Cycle on the columns
        for (java.util.Iterator vColIter = vGriglia.elementIterator("Colonna"); vColIter.hasNext(); ) {
          Element vItem = (Element) vColIter.next();
          if ("NR".equalsIgnoreCase(vItem.attributeValue("Ogg"))) {
            vRetInt++;
          }
        }
      }
      else if (vRighe != null) {
        vRetInt = vRighe.elements("Riga").size();
      }
    }

    return vRetInt;
  }

  public Object[] elaborateXML(Element aEl, int aTotCols) {
    return elaborateXML(aEl, aTotCols, false);
  }
  
  /**
   * Converts a Griglia and Righe grid into an Object array of two entries: [0] is a list of {code,
   * type} pairs and [1] the data strings. aTotCols is increased by one first; in transposed mode
   * that extra slot at the end collects the first-column labels.
   */
  public Object[] elaborateXML(Element aEl, int aTotCols, boolean aReverse)
  {
	  
	  // This is the method used to manage the population of the cells.
	  
	aTotCols++;

	  if (aReverse) {
	    // Initialization of the internal variables
	    ArrayList   vDatiList = new ArrayList();

	    // Initialization of the XML dom
	    Element  vRootElement       = aEl;
	    // Griglia must exist. Without Righe, null is returned after the columns have been read.
	    Element  vGrigliaElement    = vRootElement.element("Griglia");
	    Element  vRigheElement      = vRootElement.element("Righe");
	    Element  vLisOggElement     = vRootElement.element("LisOgg");
	    Hashtable  vLisOggTableDes  = new Hashtable();
	    Hashtable  vLisOggTableCod  = new Hashtable();
	    Iterator iter               = null;

	    // Initialization of the fields name
	    ArrayList   vColsName       = new ArrayList();

	    // Reads the column definitions
	    iter = vGrigliaElement.elementIterator("Colonna");
	    // vFirstRow lists the NR column names separated by commas.
	    String vFirstRow     = "";
	    Element item         = null;
	    int     vColIndex    = 0;
	    while (iter.hasNext()) {
	      item      = (Element) iter.next();
	      String vCod = item.attributeValue("Txt", "");
	      String vTyp = item.attributeValue("Ogg", "");
	      String[] vCodArr = new String[2];
	      vCodArr[0]  = vCod;
	      vCodArr[1]  = vTyp;
	      vColsName.add(vCodArr);
	      if ("NR".equalsIgnoreCase(vTyp)) {
	        if (iter.hasNext()) {
	          vFirstRow += vCod + ",";
	        } else {
	          vFirstRow += vCod;
	        }
	      }
	      vColIndex++;
	    }

	    // Gets the matrix dimension
	    if (vRigheElement == null) {
	      return null;
	    }

	    List      vRigheList   = vRigheElement.elements("Riga");
	    String[] vDatas       = new String[aTotCols];
	    for (int i=0; i < vDatas.length; i++) {
	      vDatas[i]   = "";
	    }
	    vDatiList.add(vFirstRow);

	    // Cycle on the rows which in this case are the columns
	    iter       = vRigheElement.elementIterator("Riga");
	    int     vRowIndex = 0;
	    StringTokenizer vTok = null;
	    while (iter.hasNext()) {
	      item      = (Element) iter.next();
	      String vField    = item.attributeValue("Fld");
	      vField      = StringUtility.change(vField, "||", "| |");
	      vField      = StringUtility.change(vField, "||", "| |");
	      // Thousands dots are removed and the decimal comma becomes a dot. Example: "1.234,5"
	      // becomes "1234.5".
	      vField      = StringUtility.change(vField, ".", "");
	      vField      = StringUtility.change(vField, ",", ".");
	      vTok       = new StringTokenizer(vField, "|");
	      // Cycle on the fields
	      String vTempValue   = "";
	      String vNewRow     = "";
	      int     vLoadedColsIndex = 0;
	      // Transposed example: columns Name, A (NR) and B (NR) with rows "x|1|2" and "y|3|4" give
	      // three slots: "1,3,", "2,4," and the labels "x,y,".
	      for (int vColsIndex = 0; (vTok.hasMoreTokens()) && (vLoadedColsIndex < aTotCols) && (vColsIndex < vColsName.size()); vColsIndex++) {
	        String vFounded = null;
	        vTempValue = vTok.nextToken();
	        String vColName    = ((String[]) vColsName.get(vColsIndex))[0];
	        String vColType    = ((String[]) vColsName.get(vColsIndex))[1];
	        // An empty or blank value counts as "0".
	        vFounded = vTempValue.trim();
	        if ("".equalsIgnoreCase(vFounded)) {
	          vFounded = "0";
	        }
	        if ("NR".equalsIgnoreCase(vColType)) {
	          vDatas[vLoadedColsIndex] += vFounded + ",";
	          vLoadedColsIndex++;
	        }
	        else {
	          // A non-NR first column feeds the last slot, which holds the labels.
	          if (vColsIndex == 0) {
	            vDatas[vDatas.length - 1] += vFounded + ",";
	          }
	        }
	      }
	      vRowIndex++;
	    }

	    Object[] vRet = new Object[2];
	    vRet[0]   = vColsName;
	    vRet[1]   = vDatas;

	    return vRet;
	  } else {
	    // Initialization of the internal variables
	    ArrayList   vDatiList = new ArrayList();

	    // Initialization of the XML dom
	    Element  vRootElement       = aEl;
	    Element  vGrigliaElement    = vRootElement.element("Griglia");
	    Element  vRigheElement      = vRootElement.element("Righe");
	    Element  vLisOggElement     = vRootElement.element("LisOgg");
	    Hashtable  vLisOggTableDes  = new Hashtable();
	    Hashtable  vLisOggTableCod  = new Hashtable();
	    Iterator iter               = null;

	    // Initialization of the fields name
	    ArrayList   vColsName       = new ArrayList();

	    // Reads the column definitions
	    iter = vGrigliaElement.elementIterator("Colonna");
	    String vFirstRow     = "";
	    Element item         = null;

	    // Normal mode names columns by Cod instead of Txt.
	    while (iter.hasNext()) {
	      item      = (Element) iter.next();
	      String vCod = item.attributeValue("Cod", "");
	      String vTyp = item.attributeValue("Ogg", "");
	      String[] vCodArr = new String[2];
	      vCodArr[0]  = vCod;
	      vCodArr[1]  = vTyp;
	      vColsName.add(vCodArr);
	      if ("NR".equalsIgnoreCase(vTyp)) {
	        if (iter.hasNext()) {
	          vFirstRow += vCod + ",";
	        } else {
	          vFirstRow += vCod;
	        }
	      }
	    }

	    // Gets the matrix dimension
	    if (vRigheElement == null) {
	      return null;
	    }

	    List      vRigheList   = vRigheElement.elements("Riga");
	    String[] vDatas       = new String[vRigheList.size()];
	    for (int i=0; i < vDatas.length; i++) {
	      vDatas[i]   = "";
	    }
	    vDatiList.add(vFirstRow);

	    // Cycle on the rows
	    iter       = vRigheElement.elementIterator("Riga");
	    int     vRowIndex = 0;
	    StringTokenizer vTok = null;
	    while (iter.hasNext()) {
	      item      = (Element) iter.next();
	      String vField    = item.attributeValue("Fld");
	      vField      = StringUtility.change(vField, "||", "| |");
	      vField      = StringUtility.change(vField, "||", "| |");
	      vField      = StringUtility.change(vField, ".", "");
	      vField      = StringUtility.change(vField, ",", ".");
	      // After number cleaning, the field separators become commas. Example: "x|1,5|2" turns
	      // into "x,1.5,2", and the row's data string becomes "1.5,2", everything after the first
	      // comma.
	      vField      = StringUtility.change(vField, "|", ",");
	      vTok       = new StringTokenizer(vField, "|");

	      String[] vCodArr = new String[2];
	      int vCommaIndex = vField.indexOf(",");
	      vCodArr[0]  = vField.substring(vCommaIndex);
	      vCodArr[1]  = "";
	      vColsName.add(vCodArr);
	      vField = vField.substring(vCommaIndex + 1);
	      vDatas[vRowIndex] = vField;

	      vRowIndex++;
	    }

	    Object[] vRet = new Object[2];
	    vRet[0]   = vColsName;
	    vRet[1]   = vDatas;

	    return vRet;
	  }
  }
/**
 * Classe per la generazione di documenti PDF (conforme con lo standard definito
 * per la scheda)
 */

	public void recursiveLayoutParsing(Element aSezEl, boolean aIsTitleSetted, Section aParagraphOrSection, Element aDataEl) throws DocumentException
	{
		// Font e interlinea dei titoli dalle definizioni di paragrafo, se presenti
		Phrase vParTCha = (Phrase) iPhraseTableDefinition.get("TCHA");
		// Renders one Layout Sez against the data, which is found under aDataEl as the data Sez
		// with the same Name. PrtLay="Side" renders it as a vertical flow table. A Sez without
		// child Sez turns each data Sub into a section. A Sez with children becomes a chapter at
		// top level, or reuses the parent section, and its children are handled recursively.
		float vParTChaLeading = -1; // inizialmente attivo quello di default
		Font vChapterTitleFont = UIDocGenerator.FONT_CHAPTER_TITLE;
		if (vParTCha != null)
		{
			vParTChaLeading = vParTCha.leading();
			vChapterTitleFont = vParTCha.font();
		}

		Phrase vParTSec = (Phrase) iPhraseTableDefinition.get("TSEC");
		float vParTSecLeading = -1; // inizialmente attivo quello di default
		Font vSectionTitleFont = UIDocGenerator.FONT_SECTION_TITLE;
		if (vParTSec != null)
		{
			vParTSecLeading = vParTSec.leading();
			vSectionTitleFont = vParTSec.font();
		}

		Element vSezEl = aSezEl;
		ArrayList vChildSezList = new ArrayList(vSezEl.elements("Sez"));

		Chapter vMainChapter = null;
		String vNameSezInLayout = vSezEl.attributeValue("Name");
		// Layout Sez and data Sez are matched by Name, which is placed into the XPath as it is. No
		// match leaves vDataEl null, and the no-children branch needs it to be non-null.
		Element vDataEl = (Element) aDataEl.selectSingleNode("Sez[@Name='" + vNameSezInLayout + "']");

		String vTitSez = vDataEl != null ? vDataEl.attributeValue("TitSez", "") : "";

		if (MainApplication.DEBUG)
			LogManager.logSYSOUT("Nome sezione= " + vNameSezInLayout);
		if (MainApplication.DEBUG)
			LogManager.logSYSOUT("Titolo sezione= " + vTitSez);
		String vLayout = vSezEl.attributeValue("PrtLay", "");

		// Side layout. At top level it makes a new chapter, with the counter increased first,
		// holding the title, a blank paragraph and the flow table. Under a parent, the last
		// Section added to the parent is retitled and reused, or a new one is added, followed by
		// the table.
		if ("Side".equalsIgnoreCase(vLayout))
		{
			// The flow table is built from the layout Sez and the data element, with mode 0.
			UIPdfSchVerticalFlowPTable vVertTable = new UIPdfSchVerticalFlowPTable(vSezEl, aDataEl, this, 0);
			String vSectionTextString = "";
			// Supporto scheda senza titoli
			if ("*NONE".equalsIgnoreCase(vSectionTextString))
			{
				if (MainApplication.DEBUG)
					LogManager.logSYSOUT("tit= *NONE --> lo sbianco");
				vSectionTextString = "";
			}
			String vStringTitle = null;
			if (vTitSez == null)
				vStringTitle = vSezEl.attributeValue("Name", "");
			else
				vStringTitle = vTitSez;
			// Supporto scheda senza titoli
			if ("*NONE".equalsIgnoreCase(vStringTitle))
			{
				if (MainApplication.DEBUG)
					LogManager.logSYSOUT("Name= *NONE --> lo sbianco");
				vStringTitle = "";
			}
			boolean vHasSub = false;
			UIStyledParagraph vTitle = null;
			vTitle = new UIStyledParagraph(vStringTitle, vChapterTitleFont, vParTChaLeading);

			if (aParagraphOrSection == null)
			{
				vMainChapter = new Chapter(vTitle, ++this.iChapterDocumentCounter);
				if (isSectionNumberVisible())
					vMainChapter.setNumberDepth(20);
				else
					vMainChapter.setNumberDepth(0);
				iDocument.add(vMainChapter);
				iDocument.add(new Paragraph(" "));
				iDocument.add(vVertTable.getTable()); // in case of flow is PTable
			} else
			{
				// Reads the last element added to the parent section, so the parent must not be
				// empty.
				int vLast = aParagraphOrSection.size();
				Object vLastAddedToSection = aParagraphOrSection.get(vLast - 1);
				Section vSection = null;
				if (vLastAddedToSection instanceof Section)
				{
					vSection = (Section) vLastAddedToSection;
					vSection.setTitle(vTitle);
				} else
					vSection = aParagraphOrSection.addSection(vTitle);
				iDocument.add(vSection);
				iDocument.add(vVertTable.getTable()); // in case of flow is PTable
			}

		} else if (vChildSezList.size() < 1)
		{
			if (MainApplication.DEBUG)
				LogManager.logSYSOUT("Questa sezione non ha sezioni figlie");
			// Each data Sub becomes a section. At top level the first Sub creates a chapter; once
			// elaborateXmlSectionElement reports that it added something, that chapter becomes the
			// parent for the remaining Subs. After a false result the next Sub starts another
			// chapter.
			ArrayList vSubList = new ArrayList(vDataEl.elements("Sub"));
			// Section numbering restarts at 1 for each layout Sez.
			int vSectionCounter = 1;

			for (int j = 0; j < vSubList.size(); j++)
			{
				Element vSubEl = (Element) vSubList.get(j);
				// A missing Tit reads "No Sez. Tit4", and *NONE blanks it.
				String vSectionTextString = vSubEl.attributeValue("Tit", "No Sez. Tit4");

				if (MainApplication.DEBUG)
					LogManager.logSYSOUT("Sottosezione " + j + ", tit= " + vSectionTextString);
				// Supporto scheda senza titoli
				if ("*NONE".equalsIgnoreCase(vSectionTextString))
				{
					if (MainApplication.DEBUG)
						LogManager.logSYSOUT("tit= *NONE --> lo sbianco");
					vSectionTextString = "";
				}
				UIStyledParagraph vSectionText = null;

				String vStringTitle = null;
				if (vTitSez == null)
					vStringTitle = "";
				else
					vStringTitle = vTitSez;
				// Supporto scheda senza titoli
				if ("*NONE".equalsIgnoreCase(vStringTitle))
				{
					if (MainApplication.DEBUG)
						LogManager.logSYSOUT("Name= *NONE --> lo sbianco");
					vStringTitle = "";
				}

				vSectionText = new UIStyledParagraph(vSectionTextString, vSectionTitleFont, vParTSecLeading);

				boolean vHasSub = false;
				UIStyledParagraph vTitle = vSectionText;

				if (aParagraphOrSection == null)
				{
					if (vTitle != null)
						vTitle = new UIStyledParagraph(vStringTitle, vChapterTitleFont, vParTChaLeading);

					// The chapter counter is increased before use, so chapters are numbered 1, 2,
					// 3 across the document.
					vMainChapter = new Chapter(vTitle, ++this.iChapterDocumentCounter);
					if (isSectionNumberVisible())
						vMainChapter.setNumberDepth(20);
					else
						vMainChapter.setNumberDepth(0);

					iDocument.add(vMainChapter);

					if (elaborateXmlSectionElement(vSubEl, vMainChapter, vSectionCounter, vSectionText))
					{ // it means that section has been added to parent sections
						aParagraphOrSection = vMainChapter;
						vSectionCounter++;
					}

				} else
				{
					if (vTitle != null)
						vTitle = new UIStyledParagraph(vStringTitle, vSectionTitleFont, vParTSecLeading);
					// Under a parent, number display is set on the parent itself, and each Sub
					// adds its section there. The counter advances only when something was added.
					Section vSubSection = aParagraphOrSection;
					if (isSectionNumberVisible())
						vSubSection.setNumberDepth(20);
					else
						vSubSection.setNumberDepth(0);

					if (elaborateXmlSectionElement(vSubEl, vSubSection, vSectionCounter, vSectionText))
					{// it means that section has been added to parent sections
						vSectionCounter++;
					}
				}

			}

		} // END *CHILD_COUNT < 1
		else
		{
			if (MainApplication.DEBUG)
				LogManager.logSYSOUT("Questa sezione ha figlie.");
			// Top level: one chapter per Sez, with the counter increased first and the title taken
			// from TitSez, or Name with *NONE blanked. Each child Sez is then handled with the
			// chapter as its parent.
			if (aParagraphOrSection == null) // Managing Chapters (they have no parents)
			{
				String vChapterTitle = null;
				if (vTitSez == null)
					vChapterTitle = vSezEl.attributeValue("Name", "");
				else
					vChapterTitle = vTitSez;
				if (MainApplication.DEBUG)
					LogManager.logSYSOUT("Name= " + vChapterTitle);
				// Supporto scheda senza titoli
				if ("*NONE".equalsIgnoreCase(vChapterTitle))
				{
					if (MainApplication.DEBUG)
						LogManager.logSYSOUT("name= *NONE --> lo sbianco");
					vChapterTitle = "";
				}
				UIStyledParagraph vChapTitle = null;
				this.iChapterDocumentCounter++;
				vChapTitle = new UIStyledParagraph(vChapterTitle, vChapterTitleFont, vParTChaLeading);

				vMainChapter = new Chapter(vChapTitle, this.iChapterDocumentCounter);
				if (isSectionNumberVisible())
					vMainChapter.setNumberDepth(20);
				else
					vMainChapter.setNumberDepth(0);
				iDocument.add(vMainChapter);

				for (int i = 0; i < vChildSezList.size(); i++)
				{
					Element vChild = (Element) vChildSezList.get(i);
					recursiveLayoutParsing(vChild, aIsTitleSetted, vMainChapter, aDataEl);
				}

			} else
			// MANAGING SUBSECTIONS
			{
				// Below top level this Sez makes no section of its own. Its children attach
				// directly to the parent.
				vTitSez = vSezEl.attributeValue("TitSez");

				Section vSubSection = aParagraphOrSection;
				if (isSectionNumberVisible())
					vSubSection.setNumberDepth(20);
				else
					vSubSection.setNumberDepth(0);

				for (int i = 0; i < vChildSezList.size(); i++)
				{
					Element vChild = (Element) vChildSezList.get(i);
					recursiveLayoutParsing(vChild, aIsTitleSetted, vSubSection, aDataEl);
				}

			}

		}

	}

	/**
	 * Classic layout entry. It expands dynamic content up to iMaxLevel, saves the expanded XML,
	 * colours the shared chapter and section title fonts, then runs recursiveLayoutParsing for
	 * each Sez of the Layout element. Without Layout nothing is rendered.
	 */
	public void elaborateXmlDocument(Element aElement, boolean aIsTitleSetted, Section aParagraphOrSection) throws DocumentException
	{
		// ----EFFETTUARE QUI LA RECURSIVE ELEMENT EXPLOSION DEL DOC STRING----------
		aElement = recursiveElementExplosion(aElement, 0, iMaxLevel);
		File vTemp = null;
		try
		{
			// A copy of the expanded XML is written to a session temporary file named
			// forpdf_sch_final. A failure is logged and layout continues.
			vTemp = FileUtility.createTempFile(MainGuiFrame.getServerSessionID(), "DOC", "forpdf_sch_final", ".xml");
		} catch (IOException ex)
		{
			LogManager.error(ex);
		}

		if (vTemp != null)
		{

			UIXmlUtilities.buildXmlFileFromDocument(UIXmlUtilities.buildDocumentFromXmlString(aElement.asXML()), vTemp);
		}
		// -----------------------------------------------------------------------
		Font vChapterTitleFont = UIDocGenerator.FONT_CHAPTER_TITLE;
		// setColor changes the shared FONT_CHAPTER_TITLE and FONT_SECTION_TITLE objects
		// themselves, so the colours stay for every later use in the process.
		vChapterTitleFont.setColor(TelbetixFormatUtility.colorCodeToColorObj(this.iChapterTitleFgColor));
		Font vSectionTitleFont = UIDocGenerator.FONT_SECTION_TITLE;
		vSectionTitleFont.setColor(TelbetixFormatUtility.colorCodeToColorObj(this.iSectionTitleFgColor));
		// -----------------------------------------------------------

		Chapter vMainChapter = null;

		// Both the layout Sez and the data Sez are read from aElement: Layout lists the structure,
		// and the Sez with the same names hold the data.
		Element vLayoutEl = aElement.element("Layout");

		ArrayList vLayoutSezList = new ArrayList();
		if (vLayoutEl != null)
			vLayoutSezList = new ArrayList(vLayoutEl.elements("Sez"));

		for (int i = 0; i < vLayoutSezList.size(); i++)
		{
			Element vSez = (Element) vLayoutSezList.get(i);
			recursiveLayoutParsing(vSez, aIsTitleSetted, aParagraphOrSection, aElement);
		}

	}

	/**
	 * New layout entry. It performs the same expansion and save, then renders each Layout Sez as a
	 * UIPdfSchVerticalFlowPTable built against iRootEl with mode 1, added with 10 points of space
	 * before it. Layout must exist here.
	 */
	public void elaborateXmlDocument(Element aElement, boolean aIsTitleSetted, Section aParagraphOrSection, boolean aNewOne) throws DocumentException
	{
		// ----EFFETTUARE QUI LA RECURSIVE ELEMENT EXPLOSION DEL DOC STRING----------
		aElement = recursiveElementExplosion(aElement, 0, iMaxLevel);
		File vTemp = null;
		try
		{
			vTemp = FileUtility.createTempFile(MainGuiFrame.getServerSessionID(), "DOC", "forpdf_sch_final", ".xml");
		} catch (IOException ex)
		{
			LogManager.error(ex);
		}

		if (vTemp != null)
		{

			UIXmlUtilities.buildXmlFileFromDocument(UIXmlUtilities.buildDocumentFromXmlString(aElement.asXML()), vTemp);
		}
		// -----------------------------------------------------------------------
		Phrase vParTCha = (Phrase) iPhraseTableDefinition.get("TCHA");
		// When TCHA or TSEC phrases are configured, their own font objects receive the title
		// colours; otherwise the shared default fonts do.
		Font vChapterTitleFont = vParTCha != null ? vParTCha.font() : UIDocGenerator.FONT_CHAPTER_TITLE;
		vChapterTitleFont.setColor(TelbetixFormatUtility.colorCodeToColorObj(this.iChapterTitleFgColor));

		Phrase vParTSec = (Phrase) iPhraseTableDefinition.get("TSEC");
		Font vSectionTitleFont = vParTSec != null ? vParTSec.font() : UIDocGenerator.FONT_SECTION_TITLE;
		vSectionTitleFont.setColor(TelbetixFormatUtility.colorCodeToColorObj(this.iSectionTitleFgColor));
		Chapter vMainChapter = null;

		Element vLayoutEl = aElement.element("Layout");

		ArrayList vLayoutSezList = new ArrayList(vLayoutEl.elements("Sez"));

		if (vLayoutSezList.size() > 0)
		{
			Element vValElement = ((Element) vLayoutSezList.get(0));
			String vChapterTitle = vValElement.attributeValue("Name", "");
			for (int i = 0; i < vLayoutSezList.size(); i++)
			{
				Element vSez = (Element) vLayoutSezList.get(i);
				// Built against iRootEl rather than aElement. recursiveElementExplosion returns
				// its argument, so the two are the same expanded tree whenever populateDocument
				// passed iRootEl.
				UIPdfSchVerticalFlowPTable vTable = new UIPdfSchVerticalFlowPTable(vSez, iRootEl, this, 1);
				PdfPTable vTableToAdd = vTable.getTable();
				// A Sez that yields no table adds nothing.
				if (vTableToAdd != null)
				{
					vTableToAdd.setSpacingBefore(10F);
					iDocument.add(vTableToAdd); // in case of flow is PTable
					vTableToAdd.setSplitRows(true);
				}
			}

		}

	}

	protected boolean isSplittedTable()
	{
		// Instance split flag read by the single-argument buildPTableFromXml and by
		// elaborateXmlSectionElement.
		return iIsSplittedTable;
	}

	/**
	 * Manual test entry. It builds a PDF in a temporary file from an XML file, adds the results of
	 * three table builders on separate pages, then opens the file. With no arguments, a dialog
	 * asks for landscape orientation.
	 */
	public static void main(String[] args)
	{
		File vOutputFile = null;
		try
		{
			vOutputFile = File.createTempFile("" + System.currentTimeMillis(), ".pdf");
		} catch (IOException ex1)
		{
			LogManager.error(ex1);
		}

		try
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e)
		{
			LogManager.error(e);
		}
		// The third argument is the XML path. With fewer than three arguments a built-in default
		// path is used.
		String vXmlTest = args.length > 2 ? args[2] : "C:/Documents and Settings/tester/Desktop/testtabelle.xml";
		String vOrient = "V";
		if (args.length < 1)
			vOrient = 0 == JOptionPane.showConfirmDialog(null, "Vuoi in landscape?", "Test selector", JOptionPane.YES_NO_OPTION) ? "H" : "V";
		// "H" rotates A4 to landscape.
		Rectangle vRect = PageSize.A4;
		if ("H".equalsIgnoreCase(vOrient))
			vRect = vRect.rotate();
		com.lowagie.text.Document vDocument = new com.lowagie.text.Document(vRect);
		vDocument.open();
		PdfWriter vWriter = null;
		try
		{
			vWriter = PdfWriter.getInstance(vDocument, new FileOutputStream(vOutputFile));
		} catch (FileNotFoundException ex1)
		{
			LogManager.error(ex1);
		} catch (DocumentException ex1)
		{
			LogManager.error(ex1);
		}
		vDocument.open();
		Document vXmlDoc = UIXmlUtilities.buildDocumentFromXmlFile(vXmlTest);
		// The test XML must have Dati/UiTelbetix directly under its root.
		UIGridXmlObject vGrid = new UIGridXmlObject(UIXmlUtilities.buildDocumentFromXmlString(vXmlDoc.getRootElement().element("Dati").element("UiTelbetix").asXML()));
		UIGridColumn[] vColsArr = vGrid.getVisibleColumns();

		String[] vColsName = new String[vColsArr.length];
		for (int i = 0; i < vColsName.length; i++)
			vColsName[i] = vColsArr[i].getTxt();

		UIGridRow[] vRows = vGrid.getRows();

		ArrayList vColsList = new ArrayList(Arrays.asList(vColsArr));
		ArrayList vRowsList = new ArrayList(Arrays.asList(vRows));

		// Column widths come from UIGridXmlObject and are converted to floats for the static
		// builder.
		double[] vWidths = vGrid.getColumnsWidth();
		float[] vFloatWidth = new float[vWidths.length];
		for (int i = 0; i < vFloatWidth.length; i++)
			vFloatWidth[i] = (float) vWidths[i];

		try
		{

			float vAvailableHeight = (vDocument.getPageSize().height() - vDocument.topMargin() - vDocument.bottomMargin());
			Font vCellFont = new Font(BaseFont.createFont("Helvetica", "Cp1252", true), Float.parseFloat("8"), Font.NORMAL, Color.black);
			Font vHeadFont = new Font(BaseFont.createFont("Helvetica", "Cp1252", true), Float.parseFloat("8"), Font.BOLD, Color.blue);
            // The static builder runs without an instance. Visible columns come from
            // UIGridXmlObject, and rows from every Riga in the file.
            PdfPTable vTable1 = buildCompletePTableFromXml(new ArrayList(vXmlDoc.selectNodes("//Colonna")),
                    new ArrayList(vXmlDoc.selectNodes("//Riga")), vColsArr.length, vRows.length, vColsName,
                    vColsName, vFloatWidth, vColsName, null,
                    -1, vCellFont, true, "8", Color.black, Color.white,
                    Color.orange, Color.red, vDocument.getPageSize().width() - vDocument.getPageSize().left(),
                    false, null);

			Document vDoc = UIXmlUtilities.buildDocumentFromXmlString("<Dati/>");
			vDoc.setRootElement(vXmlDoc.getRootElement().createCopy());
			// The same XML goes through the function-response builder with a 500-point available
			// width.
			TableFromFunctionResponse vResponse = buildPdfPTableFromXml(vDoc.getRootElement(), Color.black, Color.red, Color.lightGray, Color.white, Color.black, Color.black, Color.black, vHeadFont, vCellFont, 500, "");
			PdfPTable[] vTableArr2 = vResponse.getTableArr();
			// The old Table builder is the only one of the three that also works for HTML.
			Table[] vTableArr3 = UIDocGenerator.buildTableFromXml(vXmlDoc.getRootElement(), Color.black, Color.red, Color.lightGray, Color.white, Color.black, Color.black, Color.blue);
			vDocument.add(new Phrase("PdfPTable da buildCompletePTableFromXml supportata solo in PDF"));
			vDocument.add(vTable1);
			vDocument.newPage();
			vDocument.add(new Phrase("PdfPTable[] da buildPdfPTableFromXml supportata solo in PDF"));
			for (int i = 0; i < vTableArr2.length; i++)
			{
				try
				{
					vDocument.add(vTableArr2[i]);
				} catch (RuntimeException ex)
				{
					LogManager.error(ex);
				}
				vDocument.newPage();
			}
			vDocument.add(new Phrase("Table[] da buildTableFromXml supportata sia in HTML che in PDF"));
			for (int i = 0; i < vTableArr3.length; i++)
			{
                vDocument.add(vTableArr3[i]);
                vDocument.newPage();
			}

		} // END TRY
		catch (NumberFormatException ex)
		{
			LogManager.error(ex);
		} catch (DocumentException ex)
		{
			LogManager.error(ex);
		} catch (IOException ex)
		{
			LogManager.error(ex);
		}
		vDocument.close();
		// The finished PDF is opened with the platform's default viewer.
		FileOpener.openFile(vOutputFile);
	}

	protected Paragraph decodeDEC(String aToDecode, boolean aExplodeLevel, String aStartingBlanks, Section aParentSection, int aMaxLevel)
	{
		// This five-argument form always returns null.
		return null;
	}

	/**
	 * Opens the setup dialog and returns its result text. With aAskForReportType, the FRM setup
	 * editor shows nine S.FRM sections; otherwise the HTM setup editor opens. aIsEditable selects
	 * MODSET(W), writable, instead of MODSET(R), read-only.
	 */
	public String askForReportSetupElement(MainGuiFrame aMainGuiFrame, Document aSuggDoc, boolean aIsEditable, boolean aAskForReportType)
	{
		Document vSuggDoc = null;
		if (aSuggDoc != null)
			vSuggDoc = aSuggDoc;

		if (MainApplication.DEBUG && vSuggDoc != null)
			LogManager.log(iLogCode, "Suggerisco " + vSuggDoc.asXML());

		UIDialogSetupEngine vDlg = null;
		if (aAskForReportType)
		{
			// The nine sections, in order: DOC, FMT, COV, IDX, HEA, FOO, MOD, LAY, STY.
			String[] vSezArr = new String[9];
			vSezArr[0] = "S.FRM.DOC";
			vSezArr[1] = "S.FRM.FMT";
			vSezArr[2] = "S.FRM.COV";
			vSezArr[3] = "S.FRM.IDX";
			vSezArr[4] = "S.FRM.HEA";
			vSezArr[5] = "S.FRM.FOO";
			vSezArr[6] = "S.FRM.MOD";
			vSezArr[7] = "S.FRM.LAY";
			vSezArr[8] = "S.FRM.STY";

			// Asks for the stored FRM.SET configuration. A non-empty answer means a setup already
			// exists, and the suggestion is dropped so that the stored one is shown.
			String vExistenceTest = UIDialogSetupEngine.execAction((new UIFunctionDecoder("F(INT;JA_00_01;ACT.GET)1(RE;U-;FRM.SET)P(RIS(1))")).getFunInput());

			// a setup already exists: no suggestion is passed
			if (!UIG30Utility.isEmptyCfg(UIXmlUtilities.buildDocumentFromXmlString(vExistenceTest)))
			{
				vSuggDoc = null;
			}

			// XMLRS(3) for the FRM editor and XMLRS(0) for the HTM one are the only differences in
			// the parameter string besides the edit mode.
			String vParam = "RIS(1) XMLRS(3) MODSET(" + (aIsEditable ? "W)" : "R)");
            UIFunInputStructure vFun = SetupUtility.paramsToFun("GES.EDT", vParam, new Oggetto("RE", "U-", "FRM.SET", "Setup FRM"),
                    null, null, null, null, vSuggDoc != null ? vSuggDoc.asXML() : null,
                    new Oggetto("RE", "L-", "EDT_SCH", "Configuratore FRM"), vSezArr);

			vDlg = new UIDialogSetupEngine(aMainGuiFrame, MainGuiFrame.getFocusedGuiFrame(), vFun);
		} else
		{
			String vParam = "RIS(1) XMLRS(0) MODSET(" + (aIsEditable ? "W)" : "R)");
            UIFunInputStructure vFun = SetupUtility.paramsToFun("GES.EDT", vParam, new Oggetto("RE", "U-", "HTM.SET", "Setup HTM"),
                    null, null, null, null, vSuggDoc != null ? vSuggDoc.asXML() : null,
                    new Oggetto("RE", "L-", "SER_HTM", "Configuratore HTM"), null);

			vDlg = new UIDialogSetupEngine(aMainGuiFrame, MainGuiFrame.getFocusedGuiFrame(), vFun);
		}
		// The dialog's result text is returned to the caller.
		String vResult = vDlg.getResult();

		return vResult;

	}

	public boolean isNewSetup()
	{
		// Always reports the new setup format.
		return true;
	}

	protected String getGenCod()
	{
		// Generator code for this class.
		return "Pdf";
	}

}
