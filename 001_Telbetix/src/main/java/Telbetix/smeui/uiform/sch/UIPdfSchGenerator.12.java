package Telbetix.smeui.uiform.sch;

import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smeui.uiform.UIDocGenerator;
import Telbetix.smeui.uiform.UIStyledParagraph;
import Telbetix.smeui.uiform.UIStyledPhrase;
import Telbetix.smeui.uiform.doc.UIPdfDocGenerator;
import Telbetix.smeui.uimainmodule.MainApplication;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.ListItem;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;
import org.dom4j.Element;

public class UIPdfSchGenerator extends UIDocGenerator {

    /**
     * Reads an image tag such as "P(path) H(120) W(80)": P( gives the file, H( the height, W( the
     * width. Each value runs up to the first ')' after its opening marker. The return is null when
     * the file is missing or the image cannot be loaded.
     */
    public Image decodeIMG(String aToDecode, String aCodeToClose, String aStartingBlanks) throws NumberFormatException {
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
        // vRestoIndex ends at the closing parenthesis of the last marker handled in P, H, W order,
        // not of the marker that sits furthest right in the text.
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
            // When the DOC_IMG variable is set, the P( value is taken as a name inside that
            // directory and any variables in it are left unresolved; only without DOC_IMG are
            // variables in the path resolved first.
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
            // A path that does not resolve to an existing file gives a null return, and the reason
            // is logged only in DEBUG mode.
            if (vFileImg != null && FileUtility.fileExists(vFileImg)) {
                Image vImg = Image.getInstance(vFileImg.toURL());
                float vWFloat = (float) 0.0;
                float vHFloat = (float) 0.0;
                // An empty or non-numeric W( or H( value makes new Float throw
                // NumberFormatException, which leaves this method as the signature declares, so an
                // image without both sizes never reaches the caller here.
                vWFloat = new Float(vW);
                vHFloat = new Float(vH);
                // The image is scaled only when both sizes are non-zero; a zero in either one
                // keeps the image at its natural size.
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
     * Reads the same P( H( W( tag as decodeIMG, but a missing or non-numeric size does not stop
     * the image. The image is then fitted inside the page area and keeps its proportions.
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
                    // Scaling happens only when the image is taller than the top limit or wider
                    // than the right limit; a smaller image keeps its natural size.
                    if ((vHeight > iDocument.top(iDocument.topMargin())) || (vWidth > iDocument.right(iDocument.rightMargin()))) {
                        LogManager.logSYSOUT("Cerco di far stare un'immagine nella pagina");
                        // The smaller ratio decides which side touches the limit. Example: with a
                        // right limit of 500, a top limit of 800 and a 1000x400 image, ratioW is
                        // 0.5 and ratioH is 2, so the image becomes 500x200.
                        float vRatioW = iDocument.right(iDocument.rightMargin()) / vWidth;
                        float vRatioH = iDocument.top(iDocument.topMargin()) / vHeight;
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
     * The first three characters are dropped as the tag prefix, so input shorter than three
     * characters throws StringIndexOutOfBoundsException. The first <br> row becomes the title and
     * the other rows are joined with single spaces into the body. Example: "INTTitle<br>a<br>b"
     * gives the title "Title" and the body " a b".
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

    /**
     * Table tags are parsed exactly like paragraph tags; decodePAR tells the two apart by the L(
     * value.
     */
    protected com.lowagie.text.Element decodeTAB(String aToDecode, String aRestOfTag, String aStartingBlanks) {

        return decodePAR(aToDecode, aRestOfTag, aStartingBlanks);
    }
    
    /**
     * Parses a paragraph tag with the markers F( (format level 01 to 04), L( (blank for plain
     * text, PUN/NUM/LET for a list, TAB for a table) and T( (the title). The text after the
     * markers becomes the paragraph body, a list or a table.
     */
    protected com.lowagie.text.Element decodePAR(String aToDecode, String aRestOfTag, String aStartingBlanks) {
        boolean vIsClosedTag = false;
        if (aToDecode.endsWith("PAR.END")) {
            vIsClosedTag = true;
        }
        // When aRestOfTag is given, the whole input counts as the first line and the rest of the
        // tag is appended after it.
        int vBRIndex = aRestOfTag == null ? aToDecode.indexOf("\n") : aToDecode.length();
        String vRealText = aToDecode;
        String vRest = "";
        if (vBRIndex > -1) {
            vRealText = aToDecode.substring(0, vBRIndex);
            if (vIsClosedTag) {
                // A tag ending in PAR.END has its "::PAR.END" suffix removed, which is nine
                // characters, so the closing marker never shows up in the body.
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
        // The text after the closing parenthesis of the last marker handled is moved in front of
        // vRest. For "F(01) L(PUN) T(Titolo) testo" this gives " testo".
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
        vRest = vResto + vRest;
        // An F( value other than 01 to 04 keeps FONT_R04, no alignment, no indents and a symbol
        // indent of 10.
        Font vFont = FONT_R04;
        int vAlignmentInt = 0;
        float vIndentationLeftFloat = (float) 0.0;
        float vIndentationRightFloat = (float) 0.0;
        float vSymbolListIndent = (float) 10.0;
        // Each level looks up its style under "PARX", "PARL" or "PART" followed by the level, and
        // falls back to FONT_R04 through FONT_R07 for levels 01 through 04 when that definition is
        // missing.
        if ("01".equalsIgnoreCase(vF)) {
            if ("".equalsIgnoreCase(vL)) {
                // Only plain paragraphs take alignment and indents from their definition; lists
                // take only the symbol indent and the font of their first item.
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
                    // The list definition must hold at least one item, since the font is read from
                    // item 0.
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
        // When no table can be built, the body is added as plain text. The leading newline is
        // added only when a table is present.
        if ("TAB".equalsIgnoreCase(vL)) {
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
            com.lowagie.text.List vLista = getParList(vRest, vL, "-", vFont, vSymbolListIndent, this);
            UIStyledParagraph vRetPar = new UIStyledParagraph(aStartingBlanks);
            vRetPar.add(vT, vFont);
            // A null or empty list falls back to the body as plain text, so the content is never
            // dropped.
            if ((vLista == null) || (vLista.getItems().size() == 0)) {
                vRetPar.add(vRest, vFont);
            } else {
                vLista.getItems().size();
                vRetPar.add(vLista);
            }
            return vRetPar;
        }
    }

}
