package Telbetix.smeui.uiform.sch;
import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.TelbetixFormatUtility;
import Telbetix.smeui.uiform.UIDocGenerator;
import Telbetix.smeui.uiform.UIFormModule;
import Telbetix.smeui.uiform.UIStyledParagraph;
import Telbetix.smeui.uiform.UIStyledPhrase;
import Telbetix.smeui.uimainmodule.MainApplication;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uiutilities.TelbetixImageUtility;
import Telbetix.smeui.uiutilities.UIXmlUtilities;
import com.lowagie.text.Cell;
import com.lowagie.text.Chapter;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Phrase;
import com.lowagie.text.Section;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.Element;

public class UIPdfSchGenerator extends UIDocGenerator {

    public void parseXmlDocument(Element aElement, boolean aFlat, Section aSectionToAddTo) throws DocumentException {
	// The element is expanded to at most iMaxLevel before anything is read, so the Sez/Sub
	// children walked below are the exploded ones, not the raw input.
	aElement = recursiveElementExplosion(aElement, 0, iMaxLevel);

	File vTemp = null;
	
	try {
	    vTemp = FileUtility.createTempFile(MainGuiFrame.getServerSessionID(), "DOC", "forpdf_sch_final",".xml");
	} catch (IOException ex) {
	    LogManager.error(ex);
	}
	// When the temp file cannot be created the exception is only logged and the dump is skipped;
	// PDF generation still continues.
	if (vTemp != null) {
	    UIXmlUtilities.buildXmlFileFromDocument(UIXmlUtilities.buildDocumentFromXmlString(aElement.asXML()), vTemp);
	}

	Phrase vParTCha = (Phrase) iPhraseTableDefinition.get("TCHA");

	// Without a TCHA phrase definition the leading falls back to -1 and the title font to
	// FONT_CHAPTER_TITLE.
	float vParTChaLeading = vParTCha != null ? vParTCha.leading() : -1.0f;
	Font vChapterTitleFont = vParTCha != null ? vParTCha.font() : FONT_CHAPTER_TITLE;

	Phrase vParTSec = (Phrase) iPhraseTableDefinition.get("TSEC");
	float vParTSecLeading = vParTSec != null ? vParTSec.leading() : -1.0f;
	Font vSectionTitleFont = vParTSec != null ? vParTSec.font() : FONT_SECTION_TITLE;


	Chapter vMainChapter = null;
	//Level 1
	ArrayList vSezList = new ArrayList(aElement.elements("Sez"));
	int vSezCounter = 0;
	for (int i = 0; i < vSezList.size(); i++) {
	    Element vEl = (Element) vSezList.get(i);
	    Element vPrecEl = i!=0 ? (Element) vSezList.get(i-1) : null;

	    ArrayList vSubList = new ArrayList(vEl.elements("Sub"));
	    boolean vHasSub = false;

	    // The attribute is read with an empty default, so this value is never null here and the
	    // Name branch of the next line cannot be taken.
	    String vTitSez = vEl.attributeValue("TitSez", "");
	    String vChapterTitle = vTitSez==null ? vEl.attributeValue("Name", "") : vTitSez;

	    UIStyledParagraph vChapTitle = null;
	    Section vChapter = null;
	    Section vSubSection = null;

	    boolean vRetAddChapter = true;

	    // A null target section means top level: each Sez becomes, or joins, a Chapter added
	    // directly to iDocument. Otherwise each Sez becomes a nested section of aSectionToAddTo.
	    if (aSectionToAddTo==null)  {
		iChapterDocumentCounter++;
		int vSectionCounter = 1; // reset section counter for each section element

		//if there are no sub-sections we have to create a chapter here otherwise the chapter is created at sub level 1
		if ( vEl.elements("Sub").size() < 1 ) {

		    // Throws StringIndexOutOfBoundsException if the title is empty, because the substring
		    // end is -1. When the title minus its last character differs from the previous Sez
		    // Name, the counter bump is undone and no chapter is made.
		    if (vPrecEl!=null && !vChapterTitle.substring(0, vChapterTitle.length() - 1).equalsIgnoreCase(vPrecEl.attributeValue("Name", ""))) {

			iChapterDocumentCounter--;

		    } else {

			// Unlike the first read, this has no default, so a missing TitSez now falls back to
			// Name.
			vTitSez = vEl.attributeValue("TitSez");
			vChapterTitle = vTitSez==null ? vEl.attributeValue("Name", "") : vTitSez;

			vChapTitle = new UIStyledParagraph(vChapterTitle, vChapterTitleFont, vParTChaLeading);


			vMainChapter = new Chapter(vChapTitle, iChapterDocumentCounter);
			// A depth of 20 shows every numbering level; 0 hides chapter and section numbers
			// altogether.
			if (isSectionNumberVisible()) {
			    vMainChapter.setNumberDepth(20);
			} else {
			    vMainChapter.setNumberDepth(0);
			}
			// The chapter is added to the document as soon as it is built, before any sub-sections
			// are attached to it.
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

			// Only the first Sub of the whole run builds a chapter. vMainChapter lives outside the
			// Sez loop, so later Sez elements with Subs keep attaching to that same chapter.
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
			    iDocument.add(vMainChapter);

			}
			
			
			// Only the result of the last Sub is kept, and nothing reads it afterward.
			vRetAddChapter = elaborateXmlSectionElement(vSubEl, vMainChapter, vSectionCounter, vSectionText);
                    
			vSectionCounter++;
		    }
		}
	    }
	    else {

		vChapTitle = new UIStyledParagraph(vChapterTitle, vChapterTitleFont, vParTChaLeading);
		// The nested section reuses iChapterDocumentCounter as its number; the counter is not
		// advanced on this path.
		vSubSection = aSectionToAddTo.addSection(vChapTitle,iChapterDocumentCounter);

		if (isSectionNumberVisible()) {vSubSection.setNumberDepth(20);} else {vSubSection.setNumberDepth(0);}

		// Section numbering restarts at 1 for every Sez, so Subs are numbered 1, 2, 3 within their
		// parent.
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

    public com.lowagie.text.Document parseXmlDocument(com.lowagie.text.Document aDoc, Element aElement) throws DocumentException {
	com.lowagie.text.Document vDoc = aDoc;
	if (MainApplication.DEBUG) {
	    UIXmlUtilities.buildXmlFileFromDocument(UIXmlUtilities.buildDocumentFromXmlString(aElement.asXML()), UIFormModule.BASE_TMP_DIR+"recursive.xml", true);
	}
	// In flat mode the table layout below is skipped entirely and content goes through the
	// chapter/section builder instead.
	if (FLAT_DOC) {

	    parseXmlDocument(aElement, FLAT_DOC, null);
	    return vDoc;

	}

	//Creo la tabella documento da aggiungere al doc
	aElement = recursiveElementExplosion(aElement, 0, iMaxLevel);

	// The table has two columns, so cells fill left to right and a new row starts after every
	// second cell.
	Table vDocTable = new Table(2);

	vDocTable.setWidth(100);
	// No header rows are declared, so header repetition across pages does not apply.
	vDocTable.endHeaders();
	Iterator vSezIter = aElement.elementIterator("Sez");
	while (vSezIter.hasNext()) {

	    Element vEl = (Element) vSezIter.next();
	    Iterator vSubIter = vEl.elementIterator("Sub");
	    boolean vHasSub = false;
	    // Each Sub produces at most one table cell, chosen by the first tag that matches in the
	    // order IMG, LAB, IML, MAT, HTM, SCH, TXT, CHA, DYN. A LAB goes straight into the document
	    // rather than into the table.
	    while (vSubIter.hasNext()) {
		Element vSubEl = (Element) vSubIter.next();
		String vTitle = vSubEl.attributeValue("Tit", "No Tit");

		UIStyledPhrase vUIPdfPhrase = null;
		Cell vCell = null;

		if (vSubEl.element("IMG") != null) {
		    vHasSub = true;
		    String vXmlString = vSubEl.asXML();

		    // This phrase is built but never placed; only the image table ends up in the cell.
		    vUIPdfPhrase = new UIStyledPhrase(vXmlString, FontFactory.getFont("Helvetica", 10, Font.ITALIC, iFilteredColor.getColor(Color.yellow)));


		    PdfPTable vImg = buildImageFromXml(vSubEl.element("IMG"))[0];
		    vCell = new Cell(vImg);
		    vCell.setBorderColor(iFilteredColor.getColor(Color.green));
		    vDocTable.addCell(vCell);
		}
		else if (vSubEl.element("LAB") != null) {
		    String vXmlString = vSubEl.asXML();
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
			// A non-empty Funzione replaces the markup with XML fetched through retrieveXml.
			// Otherwise the Dati element itself is shown.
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

		    vCell = new Cell(buildPChartFromXml(vSubEl.element("CHA"))[0]);

		    vCell.setBorderColor(iFilteredColor.getColor(Color.blue));
		    vDocTable.addCell(vCell);

		}
		else if (vSubEl.element("DYN") != null) {
		    vHasSub = true;
		    String vXmlString = vSubEl.asXML();

		    // Unlike HTM and SCH, a DYN without Dati or Funzione is not guarded and fails with an
		    // exception here.
		    Element vDataEl = vSubEl.element("DYN").element("Dati");
		    String vFunz = vDataEl.attributeValue("Funzione");
		    vXmlString = retrieveXml(vFunz).asXML();

		    vUIPdfPhrase = new UIStyledPhrase(vXmlString, FontFactory.getFont("Helvetica", 10, Font.ITALIC, iFilteredColor.getColor(Color.blue)));


		    vCell = new Cell(vUIPdfPhrase);
		    vCell.setBorderColor(iFilteredColor.getColor(Color.red));
		    vDocTable.addCell(vCell);
		}
		else {
		    // An unrecognised Sub still takes a cell, so the two-column layout keeps its order.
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

	// The table is added once, after every Sez has been processed, so it follows any labels
	// already added.
	vDoc.add(vDocTable);

	return vDoc;
    }
    protected PdfPTable[] buildImageFromXml(Element aEl) {

	// Requires a Dati child; if it is missing, the first call throws NullPointerException. An
	// Oggetto child is also required for the attribute reads.
	Element vDatiEl  = aEl.element("Dati").element("Base");
	Element vOggEl   =  aEl.element("Dati").element("Oggetto");
	String vTipo    = vOggEl.attributeValue("Tipo", "");
	String vParam   = vOggEl.attributeValue("Parametro");
	String vTesto   = vOggEl.attributeValue("Testo");
	String vCodice  = vOggEl.attributeValue("Codice");

	String vAltezza  = vOggEl.attributeValue("Altezza");
	String vLarghezza  = vOggEl.attributeValue("Larghezza");

	// The parent's PrtH/PrtW always override the Oggetto sizes, even when they are absent. In that
	// case both become null and the image is sized automatically.
	if (aEl!=null && aEl.getParent()!=null) {

	    vAltezza = aEl.getParent().attributeValue("PrtH");
	    vLarghezza = aEl.getParent().attributeValue("PrtW");

	}
	if (vDatiEl==null) {
	    vDatiEl = aEl.element("Dati").element("UiTelbetix");
	}
	String vListMargin = "5";
	String vListSpacing = "5";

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

		// A value of 0 or more counts as an explicit size. -1 marks a value that is missing or
		// unparsable.
		if (vAltF > -1 && vLargF > -1) {
		    vRetImg.scaleAbsolute(vLargF, vAltF);
		}
		else if (vLargF > -1) {
		    vRetImg.scaleAbsoluteWidth(vLargF);
		}
		else if (vAltF > -1) {
		    vRetImg.scaleAbsoluteHeight(vAltF);
		}

		// Automatic sizing narrows the table to the image width as a share of the page width. For
		// example, a 300 wide image on a 600 wide page gives 50%; an image as wide as the page or
		// wider stays at 100%.
		if (vAltezza==null && vLarghezza==null) {
		    float vWidth = vRetImg.width();
		    float vDocWidth = iDocument.getPageSize().width();

		    if ( vWidth < vDocWidth ) vPercentage = 100f*vWidth/vDocWidth;


		    vRetTable.setWidthPercentage(vPercentage);

		    // true fits the image to the cell; false keeps the explicit scale set above.
		    vCell = new PdfPCell(vRetImg, true);
		}
		else {

		    vCell = new PdfPCell(vRetImg, false);

		}

		vCell.setBorder(PdfPCell.NO_BORDER);
	    }

	    PdfPTable vTableCell = new PdfPTable(1);



	    if (vIsTabbedImage) {
		PdfPCell vTabCell = new PdfPCell(new Phrase(vTesto));
		vTabCell.setBorder(PdfPCell.NO_BORDER);
		vTableCell.addCell(vTabCell);
	    }

	    vRetTable.getDefaultCell().setBorder(PdfPCell.NO_BORDER);
	    vRetTable.getDefaultCell().setHorizontalAlignment(com.lowagie.text.Element.ALIGN_CENTER);
	    vRetTable.getDefaultCell().setVerticalAlignment(com.lowagie.text.Element.ALIGN_BOTTOM);

	    // If no image could be loaded, vCell is still null here. The resulting failure is caught
	    // and logged, and the returned array then holds a one-column table with no rows.
	    vTableCell.addCell(vCell);
	    vRetTable.addCell(vTableCell);

	} catch (Exception ex) {

	    LogManager.error(ex);

	}

	return new PdfPTable[] {vRetTable};

    }


    protected PdfPTable[] buildLabelFromXml(Element aEl) {
	
	Element vSetupEl = aEl.element("Setup");
	Element vDatiEl  = aEl.element("Dati");

	Element vUiTelbetixEl   =  vDatiEl.element("UiTelbetix");
	Element vOggettoEl = vUiTelbetixEl==null ? vDatiEl.element("Oggetto"):vUiTelbetixEl.element("Oggetto");
	
	
	String vOggettoText = vOggettoEl!=null ? vOggettoEl.attributeValue("Testo", "LAB senza testo"):aEl.asXML();
	String vFontName = vSetupEl!=null ? vSetupEl.attributeValue("FontName", "Helvetica") : "Helvetica";
	// With Setup present but FontColor unset the default is blue; with no Setup at all it is
	// black.
	String vFontColor = vSetupEl!=null ? vSetupEl.attributeValue("FontColor", "000;000;255") : "000;000;000";
	String vBackColor = vSetupEl!=null ? vSetupEl.attributeValue("BackColor", "255;255;255") : "255;255;255";
	
	String vFontSize = vSetupEl!=null ? vSetupEl.attributeValue("FontSize", "12") : "12";
	String vAlign = vSetupEl!=null ? vSetupEl.attributeValue("Align", "LEFT") : "LEFT";

	int vAlignH = getAlignment(vAlign, true);
	PdfPTable vRetTable = null;

	int[] vRGBArr = Telbetix.smec_s.utility.TelbetixFormatUtility.colorCodeToInt(vFontColor);
	int[] vBgRGBArr = Telbetix.smec_s.utility.TelbetixFormatUtility.colorCodeToInt(vBackColor); 
	// This parse sits outside the try, so a non-numeric FontSize throws to the caller instead of
	// being logged.
	float vFontSizeFloat = Float.parseFloat(vFontSize);
	try {

	    vRetTable = new PdfPTable(1);
	    vRetTable.setWidthPercentage(100f);
	    PdfPCell vCell = new PdfPCell(new UIStyledPhrase(vOggettoText, FontFactory.getFont( vFontName, vFontSizeFloat, Font.NORMAL, new Color(vRGBArr[0], vRGBArr[1], vRGBArr[2]))));
	    vRetTable.getDefaultCell().setHorizontalAlignment(vAlignH);
	    vRetTable.getDefaultCell().setVerticalAlignment(com.lowagie.text.Element.ALIGN_BOTTOM);
	    vCell.setBackgroundColor( new Color(vBgRGBArr[0], vBgRGBArr[1], vBgRGBArr[2]) );
	    vRetTable.addCell(vCell);

	} catch (Exception ex) {

	    LogManager.error(ex);
	}

	return new PdfPTable[] {vRetTable};

    }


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

		    // An explicit non-empty ImgPath wins over the path built from Tipo, Parametro and
		    // Codice.
		    if (vPath!=null && !"".equalsIgnoreCase(vPath)) {
			vImgPath = vPath;
		    }
		    else {
			TelbetixImageUtility.initImagePath();
			vImgPath = TelbetixImageUtility.getImageUrl(vTipo, vParametro, vCodice, "");
		    }

		    try {

			Image vImg = Image.getInstance(vImgPath);
			// 1 is Element.ALIGN_CENTER.
			vImg.setAlignment(1);
			vRetImg = vImg;
		    } catch (Exception ex) {

			// A load failure is logged and yields null, so callers must handle a missing image.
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

   }
