package Telbetix.smeui.uiform.sch;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smeui.uiform.UIDocGenerator;
import Telbetix.smeui.uiform.UIStyledParagraph;
import Telbetix.smeui.uiform.UIStyledPhrase;
import Telbetix.smeui.uimainmodule.MainApplication;

import com.lowagie.text.BadElementException;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Section;
import com.lowagie.text.pdf.PdfPCell;

import org.dom4j.Element;

/**
 * Builds PDF sections from scheda XML elements, choosing a builder from the child tag each section
 * contains.
 */
public class UIPdfSchGenerator extends UIDocGenerator {

    /**
     * Returns true when the section is hidden or its content was added to iDocument, false when
     * nothing was added. Only the first matching child tag in the order IMG, LAB, IML, MAT,
     * HTM/PDF, TXT, CHA, GAU, SEM, TRE, TRA, DYN, SCH, Sez is processed; any other child tags are
     * ignored.
     */
    public boolean elaborateXmlSectionElement(Element aElement, Section aToAddTo, int aLevel, UIStyledParagraph aSectionTitleText) throws BadElementException {
        boolean vRetIfAddChapter = true;
        Element vSubEl = aElement;
        Section vSection = null;

        UIStyledPhrase vUIPdfPhrase = null;
        PdfPCell vCell = null;

        com.lowagie.text.Element[] vElToAdd = null;

        // Serialised once up front so the unmanaged fallbacks and the debug output all show the
        // whole incoming element, not just the child that was matched.
        String vXmlString = vSubEl.asXML();
        // Hidden sections are skipped but still count as handled
        if ("Hide".equalsIgnoreCase(vSubEl.attributeValue("PrtVis", ""))) {
            return true;
        }

        // A "*NONE" title is blanked so the section is added with an empty title instead of the
        // literal marker.
        String vSubTit = vSubEl.attributeValue("Tit", "");
        if ("*NONE".equalsIgnoreCase(vSubTit)) {
            if (MainApplication.DEBUG) {
                LogManager.logSYSOUT("vSubTit= *NONE ---> lo sbianco");
            }
            vSubTit = "";
        }

        // The "TSEC" phrase definition, when present, supplies the font and leading for section
        // titles. Without it the default section font is used with a leading of -1.
        Phrase vParTSec = (Phrase) iPhraseTableDefinition.get("TSEC");
        Font vTitleFont = (vParTSec != null) ? vParTSec.font() : FONT_SECTION_TITLE;
        float vParTSecLeading = (vParTSec != null) ? vParTSec.leading() : -1f;

        if (vSubEl.element("IMG") != null) {
            // addSection attaches the new section to aToAddTo. A number depth of 20 shows the full
            // section numbering, while 0 hides the numbers.
            vSection = aToAddTo.addSection(aSectionTitleText, aLevel);
            if (isSectionNumberVisible()) {
                vSection.setNumberDepth(20);
            } else {
                vSection.setNumberDepth(0);
            }
            // A caller-supplied title takes precedence over the element's own Tit attribute.
            if (aSectionTitleText != null) {
                vSection.setTitle(aSectionTitleText);
            } else {
                vSection.setTitle(new UIStyledParagraph(vSubTit, vTitleFont, vParTSecLeading));
            }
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
            // Document types 1 and 2 use the plain builders. Every other type uses the P variants.
            if (iDocumentType == 1 || iDocumentType == 2) {
                vElToAdd = buildImageListFromXml(vSubEl.element("IML"));
            } else {
                vElToAdd = buildImagePListFromXml(vSubEl.element("IML"));
            }
        } else if (vSubEl.element("MAT") != null) {
            // The split-table flag is read once here and handed to the table builder.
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
                // If the table builder throws, vElToAdd stays null. The section is then not
                // written and the method returns false.
                try {
                    vElToAdd = buildPTableFromXml(vSubEl.element("MAT"), vSection, vSplittedTable);
                } catch (Exception ex) {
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
            // HTM is preferred over PDF when both are present.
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
                            // An empty URL leaves vElToAdd null, so the section is skipped and
                            // false is returned.
                            if (!"".equalsIgnoreCase(vLinkAttr)) {
                                // The link URL is passed as the K() value of the decode string.
                                // For example, URL "a.pdf" gives "T(J1) P(PATHFILE) K(a.pdf)
                                // O(GK)".
                                vElToAdd = decodeDEC("T(J1) P(PATHFILE) K(" + vLinkAttr + ") O(GK)");
                            }
                        } else {
                            // Any structure not handled above is printed as raw XML through
                            // getUnmanagedParagraph, so it still appears in the output.
                            vElToAdd = getUnmanagedParagraph(vXmlString);
                        }
                    } else {
                        vElToAdd = getUnmanagedParagraph(vXmlString);
                    }
                } else if (vDatiEl.element("Base") != null || vDatiEl.element("UiForm") != null) {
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
            vElToAdd = buildTextFromXml(vSubEl.element("TXT"));
        } else if (vSubEl.element("CHA") != null) {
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
            if (iDocumentType == 1 || iDocumentType == 2) {
                vElToAdd = buildTreeFromXml(vSubEl.element("TRE"));
            } else {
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
            // Throws if DYN has no Dati child. The output is only a placeholder: raw XML in debug
            // mode, otherwise a fixed message.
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

            // The nested scheda writes into aToAddTo itself. vElToAdd stays null here, so this
            // method returns false for SCH.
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
            // A nested Sez is processed with the same level and caller title.
            vRetIfAddChapter = elaborateXmlSectionElement(vSubEl.element("Sez"), aToAddTo, aLevel, aSectionTitleText);
        } else {
            // Unrecognised content shows a marker only in debug mode. Otherwise nothing is added
            // and false is returned.
            if (MainApplication.DEBUG) {
                vUIPdfPhrase = new UIStyledPhrase("Elemento non riconosciuto", vTitleFont, vParTSecLeading);
                vElToAdd = new UIStyledParagraph[] { new UIStyledParagraph(vUIPdfPhrase) };
            } else {
                vElToAdd = null;
            }
        }
        // Content is written only when both a section and its elements exist. The section must be
        // added before its elements so the elements follow its title.
        if (vElToAdd != null && vSection != null) {
            try {
                // PrtNewPage is compared case-insensitively: "before" breaks the page ahead of the
                // section, and "after" breaks it after the content. Page-break failures are logged
                // and the section is still written.
                String vNPCondition = vSubEl.attributeValue("PrtNewPage", "");
                if ("before".equalsIgnoreCase(vNPCondition)) {
                    try {
                        iDocument.newPage();
                    } catch (DocumentException ex) {
                        LogManager.error(ex);
                    }
                }
                iDocument.add(vSection);
                // A blank paragraph separates the section title from its content.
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
            vRetIfAddChapter = false;
        }
        // Recorded even when vSection is null, so after a TRE or unrecognised element the last
        // managed section is null.
        setLastManagedSection(vSection);
        return vRetIfAddChapter;
    }

    /**
     * Expands a nested scheda into aToAddTo. aSubSchEl must have a Dati child, otherwise this
     * throws at the Funzione lookup. Only the first child of Dati is processed.
     */
    public void elaborateSubSCHElement(Element aSubSchEl, Section aToAddTo, UIStyledParagraph aSectionTitleText, String aSubTit, int aLevel) {

        Element vSubEl = aSubSchEl;
        // The element tree is expanded before any of its data is read.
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
                // The flag passed as true marks this call as a nested document elaboration.
                // Document errors are logged and not rethrown.
                elaborateXmlDocument((Element) vSubEl.element("Dati").elements().get(0), true, aToAddTo);
            }
        } catch (DocumentException ex) {
            LogManager.error(ex);
        }
    }

    protected Section getLastManagedSection() {
        return iLastManagedSection;
    }

    protected void setLastManagedSection(Section aSection) {
        iLastManagedSection = aSection;
    }

    /**
     * Renders raw text in 10-point bold red Helvetica, so unmanaged content stands out in the
     * generated PDF.
     */
    public UIStyledParagraph[] getUnmanagedParagraph(String aRawText) {
        String vXmlString = aRawText;
        UIStyledPhrase vUIPdfPhrase = new UIStyledPhrase(vXmlString, FontFactory.getFont(FontFactory.HELVETICA, 10, com.lowagie.text.Font.BOLD, java.awt.Color.red));
        return new UIStyledParagraph[] { new UIStyledParagraph(vUIPdfPhrase) };
    }
}
