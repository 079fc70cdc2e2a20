package Telbetix.smeui.uiform.sch;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlService;
import Telbetix.smeui.uiform.UIDocGenerator;
import Telbetix.smeui.uiform.UIStyledParagraph;
import Telbetix.smeui.uimainmodule.MainApplication;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import com.lowagie.text.BadElementException;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.Section;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Builds PDF sections for SCH forms. Each looped object's function is executed remotely, and the
 * XML it returns is wrapped into a Sub element that the inherited section renderer turns into PDF
 * content.
 */
public class UIPdfSchGenerator extends UIDocGenerator
{

    /**
     * For each object element of the looping element runs its Exec function,
     * fetches the resulting XML and adds it to the given section.
     */
    public void processLoopSection(Element aLoopingElement, Section aSectionToAddTo, boolean aNewPageOnLoop)
    {
        // ".//Oggetto" collects Oggetto elements at any depth below the looping element, in
        // document order, so nested objects are processed too and each gets its own request.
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
                String vExec = vXmlObj.attributeValue("Exec", "");

                // Objects with no Exec, or an empty one, produce nothing and are skipped.
                if ("".equalsIgnoreCase(vExec) == false)
                {
                    String vFunzione = vExec;
                    if (vFunzione != null)
                    {
                        // Replace the SCH object placeholders in the function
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
                            // EDT and HTM functions are both rerouted to the same HTM program,
                            // function and method before the request. Any other program is sent as
                            // decoded.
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
                            // A null response skips this object entirely: no page break, no
                            // content and no log entry.
                            String vDataXml = vDataXmlService.requestXML(MainGuiFrame.getClientSessionID(), MainGuiFrame.getServerSessionID());

                            if (vDataXml != null)
                            {
                                // i counts every Oggetto, not only those that produced data, so an
                                // object after one that was skipped or returned nothing still
                                // starts a new page. Only the very first object never does.
                                if (aNewPageOnLoop && i > 0)
                                {
                                    try
                                    {
                                        // A failed page break is only logged. The object's content
                                        // is still added on the current page.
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
                                    // The response root still belongs to vDoc, and dom4j refuses
                                    // to add an element that already has a parent, so a detached
                                    // copy is what goes under Dati.
                                    Element vRootCopy = vRoot.createCopy();
                                    Element vSubEl = DocumentHelper.createElement("Sub");
                                    Document vSubDoc = DocumentHelper.createDocument(vSubEl);
                                    Element vDatiParent = vSubEl.addElement("Parent");
                                    Element vDatiEl = vDatiParent.addElement("Dati");
                                    vDatiParent.getName();
                                    vDatiEl.add(vRootCopy);
                                    // The container name is chosen from the function text, not
                                    // from vFunInputStructure. A function rerouted to HTM above
                                    // therefore keeps its EDT or HTM prefix here and still maps to
                                    // TXT. If no prefix matches, the element keeps the name
                                    // "Parent".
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

                                        // The title is read from the Service element directly
                                        // under the response root. Without it no title is passed.
                                        Element vEl = vRoot.element("Service");
                                        UIStyledParagraph vTit = null;
                                        if (vEl != null)
                                        {
                                            // For SCH content the title is forced to an empty,
                                            // non-null string, so a paragraph is still built but
                                            // carries no text. For other types a missing Titolo2
                                            // gives null and no title paragraph at all.
                                            String vTitString = "SCH".equalsIgnoreCase(vDatiParent.getName()) ? "": vEl.attributeValue(
                                                    "Titolo2");
                                            if (vTitString != null)
                                            {
                                                Phrase vParTSec = (Phrase) iPhraseTableDefinition.get("TSEC");
                                                // -1 is passed as the leading when no TSEC phrase is
                                                // defined, together with the default section title
                                                // font.
                                                float vParTSecLeading = vParTSec != null ? vParTSec.leading(): -1f;

                                                Font vTitleFont = vParTSec != null ? vParTSec.font(): FONT_SECTION_TITLE;
                                                vTit = new UIStyledParagraph(vTitString, vTitleFont, vParTSecLeading);
                                            }
                                        }
                                        // The wrapper Sub element is passed, not the raw response,
                                        // so the section renderer sees the Sub, then the
                                        // type-named parent, then Dati, then the response root.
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
        String vExec = null;
        String vWhere = null;
        String vTargetFunzione = null;

        if (aLoopingElement != null)
        {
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
                        Element vParentEl = aLoopingElement.getParent();
                        // This walk up to the root is used only for the debug log below.
                        while (!vParentEl.isRootElement())
                        {
                            vParentEl = vParentEl.getParent();
                        }
                        if (MainApplication.DEBUG)
                        {
                            LogManager.logSYSOUT(vParentEl.getName());
                        }
                        // The XPath starts with "//", so the search covers the whole document this
                        // element belongs to, not just the looping element. The Where value is
                        // inserted into the expression as it is.
                        Element vTarget = (Element) aLoopingElement.selectSingleNode("//Sub[@Id='" + vWhere + "']");
                        if (vTarget == null)
                        {
                            // If no Sub matches by Id, the Where value is tried against the Tit
                            // attribute.
                            vTarget = (Element) aLoopingElement.selectSingleNode("//Sub[@Tit='" + vWhere + "']");
                        }
                        if (vTarget != null)
                        {
                            // Only the first Dati below the target Sub is used, and its Funzione
                            // attribute becomes the function template.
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
                // When the target provided a function, it is replaced here by the object's own
                // Exec, or by an empty string when Exec is missing. When no target function was
                // found, vExec stays null and the check below skips every object.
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
                            // EDT and HTM functions are rerouted here exactly as in
                            // processLoopSection.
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
                                // As in processLoopSection, the page break depends on the object
                                // index, not on how many objects actually produced output.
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
                                    // The copy is needed because the response root is still
                                    // attached to vDoc.
                                    Element vRootCopy = vRoot.createCopy();
                                    Element vSubEl = DocumentHelper.createElement("Sub");
                                    Document vSubDoc = DocumentHelper.createDocument(vSubEl);
                                    Element vDatiParent = vSubEl.addElement("Parent");
                                    Element vDatiEl = vDatiParent.addElement("Dati");
                                    vDatiParent.getName();
                                    vDatiEl.add(vRootCopy);
                                    // The parent name is taken from the function text after
                                    // substitution, so the placeholder values never affect the
                                    // prefix checks unless they appear at the very start.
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
                                            // SCH content gets an empty title, while other types
                                            // take Titolo2 from Service when it is present.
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

}
