package Telbetix.smeui.uiform.sch;

import Telbetix.smec_s.businnesObj.oggetti.Oggetto;
import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.TelbetixIconUtility;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlService;
import Telbetix.smeui.uiform.UIDocGenerator;
import Telbetix.smeui.uiform.UIStyledParagraph;
import Telbetix.smeui.uiform.UIStyledPhrase;
import Telbetix.smeui.uiform.doc.UIPdfDocGenerator;
import Telbetix.smeui.uimainmodule.MainApplication;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uiutilities.TelbetixImageUtility;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Chunk;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.dom4j.Document;
import org.dom4j.Element;

public class UIPdfSchGenerator extends UIDocGenerator {

    protected UIStyledParagraph[] decodeDEC(String aToDecode, boolean aExplodeLevel, String aStartingBlanks) {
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
        String vI = "No Intest ";
        String vD = "No Desc ";
        String vX = "";
        String vO = "";
        String vResto = "";
        // vLastIndex follows the last code found in the fixed order T, P, K, I, D, X, O, not the
        // rightmost one in the text; in the X branch it is set to a relative offset instead of a
        // position.
        int vLastIndex = vTIndex;
        if (vTIndex > -1) {
            String vStringaSenzaT = aToDecode.substring(vTIndex + 2);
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
            // When a '}' is present the X( value is taken from the second character up to that
            // brace, skipping the first character after "X(", and the nested-parenthesis scan is
            // not used.
            if (vStringaSenzaX.indexOf("}") > -1) {
                vRestoIndex = vStringaSenzaX.indexOf("}") + 1;
                vX = vStringaSenzaX.substring(1, vStringaSenzaX.indexOf("}"));
                vLastIndex = vRestoIndex;
            } else {
                // Find the parenthesis that closes X(, skipping nested ones
                char[] vBuff = vStringaSenzaX.toCharArray();
                int vBraceDepthCounter = 0;
                int vIndex;
                // The loop starts at depth 0 and stops once a ')' drives the depth to -1, so
                // vIndex ends one past the closing parenthesis of X(; for "F(A)1(B))rest" it stops
                // at 9 and vX becomes "F(A)1(B)".
                for (vIndex = 0; vBraceDepthCounter > -1 && vIndex < vBuff.length; vIndex++) {
                    if (vBuff[vIndex] == '(') {
                        vBraceDepthCounter++;
                    } else if (vBuff[vIndex] == ')') {
                        vBraceDepthCounter--;
                    }
                }
                vRestoIndex = vIndex;
                // vIndex - 1 drops the closing parenthesis itself; if no unmatched ')' exists the
                // loop runs to the end and the last character is cut instead.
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
        // vI is compared with the default of vD, not its own "No Intest " default, so this branch
        // runs only if the I( value literally reads "No Desc ".
        if ("No Desc ".equalsIgnoreCase(vI)) {
            vI = "".equalsIgnoreCase(vK) ? vK : " ";
        }
        if (vRestoIndex > -1) {
            // vRestoIndex is relative to the substring after the last parsed code, so the cut adds
            // back that code's start plus two for the "x(" prefix plus one for the closing mark;
            // for "T(A) K(B)rest" with K last at 5 and ')' at 1, the cut is 9.
            int vCut = vLastIndex + 2 + vRestoIndex + 1;
            if (aToDecode.length() > vCut) {
                vResto = aToDecode.substring(vCut);
            } else {
                vResto = "";
            }
        }
        // An explicit X( function wins; otherwise type MB builds an HTM document request and any
        // other type builds an EXD request, both carrying T;P;K as the first input.
        String vFunzione = !"".equalsIgnoreCase(vX) ? vX : "MB".equalsIgnoreCase(vT) ? "F(HTM;JATRE_34C;DOC)1(" + vT + ";" + vP + ";" + vK + ")2(;;)3(OJ;*FILE;DOC)4(;;)5(;;)6(;;)P()" : "F(EXD;*SCO;)1(" + vT + ";" + vP + ";" + vK + ")2(;;)3(;;)4(;;)5(;;)6(;;)P()";
        UIStyledParagraph vRetPar = null;
        UIStyledParagraph[] vRetParArr = null;
        // In explode mode a document link is expanded into a separate PDF at most once per
        // function, and every other link is shown as unresolvable text.
        if (aExplodeLevel) {
            if (vFunzione.startsWith("F(HTM;JATRE_34C;DOC)")) {
                if (!isManagedDec(vFunzione)) {
                    String[] vArrayValori = new String[UIFunctionDecoder.MAX_INPUT_VALUE];
                    vArrayValori[0] = vT + vP;
                    vArrayValori[1] = vK;
                    UIFunInputStructure vStruct = new UIFunctionDecoder(vFunzione, vArrayValori).getFunInput();
                    Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(getDocXML(vStruct));
                    // The function is marked as managed before the PDF is generated, so a document
                    // that links back to itself is reported as unresolvable instead of recursing
                    // forever.
                    addToManagedDec(vFunzione);
                    if (vDoc != null) {
                        // iMaxLevel is post-decremented: the child generator gets the current
                        // level and this generator's level drops by one for later links.
                        UIPdfDocGenerator vGen = new UIPdfDocGenerator(iMainFrame, iOrientamento, vDoc, FLAT_DOC, iMaxLevel--, iDocumentType, iSetupElement);
                        vGen.start();
                        File vPdfLinkFile = vGen.getOutputFile();
                        if (vPdfLinkFile != null) {
                            // The generated file is rendered through a recursive call as a
                            // J1/PATHFILE link with layout "GK", so the result is a link to the
                            // child PDF showing its path.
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
            String vTipo = UIVariableManager.resolveVariables(vT);
            String vParametro = UIVariableManager.resolveVariables(vP);
            String vCodice = UIVariableManager.resolveVariables(vK);
            String vIntestazione = UIVariableManager.resolveVariables(vI);
            String vDescrizione = UIVariableManager.resolveVariables(vD);
            String vLayout = UIVariableManager.resolveVariables(vO);
            Image vImg = null;
            URL vImgPath = null;
            // With an empty object or a layout without G, an image is looked up only when the
            // layout asks for J and the object is not empty; otherwise the object's own icon is
            // used.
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
            String vLinkText = "";
            // The layout string picks which parts form the link text, always in the order T, P, K,
            // I, D, joined by " - "; the code part keeps a trailing blank.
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
            // A single blank replaces empty link text so the paragraph never ends up with an empty
            // label.
            vLinkText = "".equalsIgnoreCase(vLinkText) ? " " : vLinkText;
            vRetPar = new UIStyledParagraph();
            if (vImg != null) {
                vRetPar.add(new Chunk(vImg, 0, -5, true));
            }
            // Outside explode mode a document is inlined only the first time its function is seen;
            // it is added to iDecOpened before conversion, so repeated or circular links fall
            // through to plain link text.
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
                            // If the CDATA is null it is still passed to convertTag; the null
                            // check above only logs in debug mode.
                            UIStyledParagraph[] vNestedArr = convertTag(vContentCData);
                            for (int i = 0; i < vNestedArr.length; i++) {
                                UIStyledParagraph paragraph = vNestedArr[i];
                                vRetPar.add(paragraph);
                            }
                        }
                    }
                }
            } else if (vTipo.equalsIgnoreCase("J1") && vParametro.startsWith("PATH")) {
                File vFile = FileUtility.getFile(vCodice);
                if (FileUtility.fileExists(vFile)) {
                    try {
                        // Only this branch guards against a null aStartingBlanks; the other link
                        // branches concatenate it directly and would print "null".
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
                        // Only lowercase or all-uppercase http: and file: prefixes are taken as
                        // URLs; a code starting with a double backslash is read as a UNC path
                        // under file:, anything else as a local file.
                        if (vCodice.startsWith("http:") || vCodice.startsWith("HTTP:") || vCodice.startsWith("file:") || vCodice.startsWith("FILE:")) {
                            vURL = new URL(vCodice);
                        } else if (vCodice.startsWith("\\\\")) {
                            vURL = new URL("file:" + vCodice);
                        } else {
                            vURL = vFile.toURL();
                        }
                        String vProtocol = vURL.getProtocol();
                        if (vProtocol != null) {
                            // The visible text here is the URL itself rather than the
                            // layout-driven link text.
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
                vRetPar.add(new UIStyledParagraph(" " + aStartingBlanks + vLinkText, FONT_LINK_SCH));
            }
        }
        if (vRetParArr == null) {
            // Every path except a generated child PDF returns a one-element array holding vRetPar.
            vRetParArr = new UIStyledParagraph[] { vRetPar };
        }
        return vRetParArr;
    }

    /**
     * Requests the document XML for the given function input using the current client and server
     * session IDs.
     */
    protected String getDocXML(UIFunInputStructure aStr) {
        UIXmlService vUIXmlService = new UIXmlService(aStr);
        String vXml = vUIXmlService.requestXML(MainGuiFrame.getClientSessionID(), MainGuiFrame.getServerSessionID(), true);
        return vXml;
    }

    /**
     * Builds a one-cell borderless table holding the image named by P(; returns null when the
     * image cannot be loaded.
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
            // This substring throws when P( has no closing parenthesis, before the check below is
            // reached; the same holds for H(.
            vP = vStringaSenzaF.substring(0, vStringaSenzaF.indexOf(")"));
            int vCloseFIndex = vStringaSenzaF.indexOf(")");
            if (vCloseFIndex > -1) {
                vP = vStringaSenzaF.substring(0, vCloseFIndex);
            } else {
                vP = "";
            }
            // Unlike decodeDEC, positions here are absolute: vRestoIndex points at the closing
            // parenthesis of the last code parsed in the order P, H, W.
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
            // When DOC_IMG is set, the P( value is resolved against that folder and its variables
            // are not expanded; otherwise variables in the path are resolved first.
            String vImgDir = UIVariableManager.getVarValue("DOC_IMG");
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
                // A single-column table lets the image be placed as a cell with the default cell
                // border removed.
                vRetTable = new PdfPTable(1);
                vRetTable.getDefaultCell().setBorder(PdfPCell.NO_BORDER);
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
}
