package Telbetix.smeui.uiform.sch;

import Telbetix.smec_s.datiBase.OggettoTelbeTix;
import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.ImageUtilities;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlProvider;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlService;
import Telbetix.smeui.uiform.UIDocGenerator;
import Telbetix.smeui.uimainmodule.MainApplication;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIExternalInvoker;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.UISocketServer;
import Telbetix.smeui.uimainmodule.events.ExternalEvent;
import Telbetix.smeui.uimainmodule.events.FunctionToGuiEventDecoder;
import Telbetix.smeui.uimainmodule.events.GenericGuiEvent;
import Telbetix.smeui.uisetup.UISetupIntegrator;
import Telbetix.smeui.uiutilities.TelbetixImageUtility;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Cell;
import com.lowagie.text.Image;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.Element;

public class UIPdfSchGenerator extends UIDocGenerator {

    /**
     * Upper bound, in milliseconds, for waiting on the external image response in
     * retrieveImageFileFromObject.
     */
    static long MAX_CHART_GEN_TIME = 15000;

    /**
     * Builds a single-table array holding one image cell per "Oggetto" under Dati/Base, or
     * Dati/UiTelbetix when Base is absent. Direction "H" makes one column per object, anything else a
     * single column. Margin and Spacing must be integer text or parseInt throws. Returns null if
     * the table cannot be configured.
     */
    protected Table[] buildImageListFromXml(Element aEl) {
        Element vSetupEl = aEl.element("Setup");
        Element vDatiEl = null;
        vDatiEl = aEl.element("Dati").element("Base");
        if (vDatiEl == null) {
            vDatiEl = aEl.element("Dati").element("UiTelbetix");
        }
        String vListOrientation = vSetupEl.attributeValue("Direction", "H");
        String vListMargin = vSetupEl.attributeValue("Margin", "5");
        String vListSpacing = vSetupEl.attributeValue("Spacing", "5");

        int vListMarginInt = Integer.parseInt(vListMargin);
        int vListSpacingInt = Integer.parseInt(vListSpacing);

        Table vRetTable = null;

        try {
            if ("H".equalsIgnoreCase(vListOrientation)) {
                // With zero "Oggetto" elements the column count is 0, which the table constructor
                // rejects; that path is logged and null is returned.
                vRetTable = new Table(vDatiEl.elements("Oggetto").size());
            } else {
                vRetTable = new Table(1);
            }
            vRetTable.setBorder(Table.NO_BORDER);
            vRetTable.setDefaultHorizontalAlignment(Table.ALIGN_CENTER);
            vRetTable.setDefaultVerticalAlignment(Table.ALIGN_MIDDLE);
            vRetTable.setDefaultCellBorder(Table.NO_BORDER);
            vRetTable.setPadding(vListMarginInt);
            vRetTable.setSpacing(vListSpacingInt);
        } catch (BadElementException ex) {
            LogManager.error(ex);
            return null;
        }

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

            // Objects whose image cannot be loaded are skipped, so in horizontal mode the row can
            // have fewer filled cells than columns.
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
     * PdfPTable variant: each image is wrapped in its own one-column table, preceded by the
     * "Testo" caption when Tabbed is "Si" (the default, case-insensitive). Returns null if the
     * outer table cannot be created.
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
        boolean vIsTabbedImage = vSetupEl.attributeValue("Tabbed", "Si").equalsIgnoreCase("Si");

        int vListMarginInt = Integer.parseInt(vListMargin);
        int vListSpacingInt = Integer.parseInt(vListSpacing);

        PdfPTable vRetTable = null;

        try {

            if ("H".equalsIgnoreCase(vListOrientation)) {
                vRetTable = new PdfPTable(vDatiEl.elements("Oggetto").size());
            } else {
                vRetTable = new PdfPTable(1);
            }

            vRetTable.getDefaultCell().setBorder(PdfPCell.NO_BORDER);
            vRetTable.getDefaultCell().setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
            vRetTable.getDefaultCell().setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
            vRetTable.getDefaultCell().setPadding(vListMarginInt);
            vRetTable.getDefaultCell().setPaddingBottom(vListSpacingInt);
            vRetTable.getDefaultCell().setPaddingLeft(vListSpacingInt);
            vRetTable.getDefaultCell().setPaddingRight(vListSpacingInt);
            vRetTable.getDefaultCell().setPaddingTop(vListSpacingInt);

        } catch (Exception ex) {
            LogManager.error(ex);
            return null;
        }

        // These values are computed from the current document but are not used further in this
        // method.
        float vDocHeightAvailable = iDocument.top() - iDocument.bottomMargin();
        float vDocWidthAvailable = iDocument.right() - iDocument.leftMargin();

        Iterator i = vDatiEl.elementIterator("Oggetto");
        while (i.hasNext()) {
            Element vOggEl = (Element) i.next();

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

                    // The true flag makes the image scale to fit the cell width.
                    PdfPCell vCell = new PdfPCell(vRetImg, true);

                    vCell.setPadding(vListMarginInt);
                    vCell.setPaddingBottom(vListSpacingInt);
                    vCell.setPaddingLeft(vListSpacingInt);
                    vCell.setPaddingRight(vListSpacingInt);
                    vCell.setPaddingTop(vListSpacingInt);

                    PdfPTable vTableCell = new PdfPTable(1);

                    if (vIsTabbedImage) {
                        PdfPCell vTabCell = new PdfPCell(new Phrase(vTesto));
                        vTabCell.setBorder(PdfPCell.NO_BORDER);
                        vTableCell.addCell(vTabCell);
                    }

                    // The defaults are reapplied before each addCell because the nested table is
                    // added through the default cell, which takes its border, alignment and
                    // padding.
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
        UIFunInputStructure vFunInputStructure = new UIFunctionDecoder(aFunction).getFunInput();

        if (vFunInputStructure != null) {
            UIXmlService vDataXmlService = new UIXmlService(vFunInputStructure);

            vDataXmlService.setTipoMessaggio("JS");
            vDataXmlService.setMessaggio("FUN");

            String vDataXml = vDataXmlService.requestXML(MainGuiFrame.getClientSessionID(), MainGuiFrame.getServerSessionID());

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
                // A copy is returned so that callers get an element that does not belong to the
                // parsed document.
                Element vRootCopy = (Element) vRoot.createCopy();
                return vRootCopy;
            }
            return UIXmlUtilities.buildDocumentFromXmlString("").getRootElement();
        }
        return UIXmlUtilities.buildDocumentFromXmlString("").getRootElement();
    }

    protected Image retrieveChartImageFromSch(Element aElement) {
        return retrieveChartImageFromSch(aElement.asXML(), isBlackAndWhite());
    }

    public static Image retrieveImageFromFunction(Boolean aIsBlackAndWhite, String aLoocupFunction, String aComponent) {
        return retrieveImageFromFunction(aIsBlackAndWhite, null, aLoocupFunction, aComponent);
    }

    public static File retrieveImageFileFromFunction(Boolean aIsBlackAndWhite, String aLoocupFunction, String aComponent, File aFile) {
        return retrieveImageFileFromFunction(aIsBlackAndWhite, null, aLoocupFunction, aComponent, aFile);
    }

    /**
     * Produces an image file for a function. External events get their setup completed and are
     * wrapped in an element named aComponent for chart generation. Internal events are re-run in
     * "IMG" graphic mode, and the "Codice" of the returned Oggetto is taken as the file path.
     * Returns null when the function syntax is invalid or nothing is produced.
     */
    public static File retrieveImageFileFromFunction(Boolean aIsBlackAndWhite, String aSetup, String aLoocupFunction, String aComponent, File aFile) {
        File vRetImg = null;

        UIFunctionDecoder vDecoder = new UIFunctionDecoder(aLoocupFunction);
        UIFunInputStructure vStructure = null;

        if (UIFunctionDecoder.isValidSyntaxFormat(aLoocupFunction)) {
            vStructure = vDecoder.getFunInput();
        }

        if (vStructure != null) {

            String vFunctionComponent = vStructure.getProgramma();

            GenericGuiEvent vEvt = new FunctionToGuiEventDecoder(new Object()).getGuiEvent(vStructure);
            if (vEvt instanceof ExternalEvent) {
                if (MainApplication.DEBUG) {
                    LogManager.logSYSOUT("Richiesta immagine da evento esterno: " + vStructure.toString());
                }
                String vXml = UIXmlProvider.readXml(vStructure);
                Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(vXml);
                String vContext = "";

                if (vDoc != null) {

                    // The root is detached so it can be appended below the new aComponent element.
                    Element vEl = (Element) vDoc.getRootElement().detach();

                    Element vSetupProgramComponentEl = null;
                    Element vSetupProgramEl = null;
                    Element vSetupEl = null;

                    if (vEl != null) {
                        vSetupEl = vEl.element("Setup");
                        if (vSetupEl != null) {
                            vSetupProgramEl = vSetupEl.element("Program");
                            if (vSetupProgramEl != null) {
                                vContext = vSetupProgramEl.attributeValue("Context", "");
                                vSetupProgramComponentEl = vSetupProgramEl.element(vFunctionComponent);
                            }
                        }
                    }

                    String vSetComponent = vFunctionComponent;

                    // EXB and EXA take their setup from the MAT and CHA setup nodes, but the
                    // completed setup is attached under an element named after the original
                    // component.
                    if ("EXB".equalsIgnoreCase(vFunctionComponent)) {
                        vSetComponent = "MAT";
                    } else if ("EXA".equalsIgnoreCase(vFunctionComponent)) {
                        vSetComponent = "CHA";
                    }

                    Element vNewSetup = UISetupIntegrator.getCompletedSetup(MainGuiFrame.getFocusedGuiFrame(), "SET." + vSetComponent, vContext, vSetupProgramComponentEl);
                    Element vSetupToAttach = null;
                    if (vNewSetup != null) {
                        vSetupToAttach = (Element) vNewSetup.createCopy();
                        vSetupToAttach.setName("Setup");
                        // Missing Setup or Program nodes are created, so the completed setup
                        // always has a place to go; the old component node is removed to avoid
                        // duplicates.
                        if (vSetupEl == null) {
                            vSetupEl = vEl.addElement("Setup");
                        }
                        if (vSetupProgramEl == null) {
                            vSetupProgramEl = vSetupEl.addElement("Program");
                        }
                        if (vSetupProgramComponentEl != null) {
                            vSetupProgramComponentEl.detach();
                        }
                        if (!("EXA".equalsIgnoreCase(vFunctionComponent)) && !("EXB".equalsIgnoreCase(vFunctionComponent))) {
                            vSetupProgramEl.add(vSetupToAttach.createCopy());
                        } else {
                            vSetupProgramEl.addElement(vFunctionComponent).add(vSetupToAttach.createCopy());
                        }
                    }

                    Element vDatiEl = UIXmlUtilities.buildElementFromString("<" + aComponent + "/>");

                    Element vSetup = aSetup != null ? UIXmlUtilities.buildElementFromString(aSetup) : null;

                    if (vSetup != null) {
                        vDatiEl.add(vSetup);
                    }

                    vDatiEl.add(vEl);

                    // A null colour flag is treated as black and white.
                    vRetImg = retrieveChartImageFileFromSch(vDatiEl.asXML(), aIsBlackAndWhite != null ? aIsBlackAndWhite.booleanValue() : true);
                }
            } else {

                if (MainApplication.DEBUG) {
                    LogManager.logSYSOUT("Richiesta immagine da evento interno: " + vStructure.toString());
                }

                String vResp = null;

                String vXml = UIXmlProvider.readXml(vStructure);
                Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(vXml);

                Element vService = vDoc.getRootElement().element("Service");
                if (vService != null) {
                    String vF = vService.attributeValue("Funzione");
                    UIFunctionDecoder vFunDec = new UIFunctionDecoder(vF);

                    UIFunInputStructure vFunInputStructure = null;
                    vFunInputStructure = vFunDec.getFunInput();
                    // The service function is rewritten in IMG graphic mode so the server returns
                    // an image instead of data.
                    vFunInputStructure.setModoGrafico("IMG");
                    vService.addAttribute("Funzione", vFunInputStructure.toString());
                }

                Element vEl = vDoc.getRootElement();

                Element vSetupProgramComponentEl = null;
                Element vSetupProgramEl = null;
                Element vSetupEl = null;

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
                // For SPC the setup node name comes from the type, for example Type "fre" gives
                // "SPC.FRE".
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
                        
                        // Because SPC's own Setup child was detached, the SPC element is looked up
                        // again and the new setup goes inside it. If there is no SPC element the
                        // setup is not attached at all.
                        vSetupProgramComponentEl = vSetupProgramEl.element(vFunctionComponent);
                        if(vSetupProgramComponentEl != null) {
                            vSetupProgramComponentEl.add(vSetupToAttach.createCopy());
                        }
                        
                    } else {
                       vSetupProgramEl.add(vSetupToAttach.createCopy()); 
                    }
                }

                // The structure passed to readXml must also be in IMG mode, whatever the function
                // originally asked for.
                if (!"IMG".equalsIgnoreCase(vStructure.getModoGrafico())) {
                    vStructure.setModoGrafico("IMG");
                }
                if (MainApplication.DEBUG) {
                    LogManager.logSYSOUT("Genero l'immagine con:");
                    LogManager.logSYSOUT(vDoc.asXML());
                }

                String vXmlResp = UIXmlProvider.readXml(vStructure, vDoc);
                Document vXmlDocResult = UIXmlUtilities.buildDocumentFromXmlString(vXmlResp);

                if (vXmlDocResult != null) {
                    Element vRoot = vXmlDocResult.getRootElement();
                    if (vRoot != null) {
                        Element vOgg = vRoot.element("Oggetto");
                        if (vOgg != null) {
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
                    vRetImg = FileUtility.getFile(vResp);
                }
            }
        }

        return vRetImg;
    }

    /**
     * Loads the file from retrieveImageFileFromObject as a PDF image. A null aIsBlackAndWhite
     * causes a NullPointerException when it is unboxed. The grey AWT image is computed but not
     * returned; both branches load the original file.
     */
    public static Image retrieveImageFromObject(Boolean aIsBlackAndWhite, OggettoTelbeTix aOggetto) {
        Image vRetImg = null;
        java.awt.Image vResp = null;

        File vRetrievedFile = retrieveImageFileFromObject(aIsBlackAndWhite, aOggetto);
        if (vRetrievedFile == null) {
            return null;
        }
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

    /**
     * Asks the tray service over SMETRAY_PORT for the object's image and waits for the
     * asynchronous reply tied to the returned token. The reply text is taken as a file path.
     * Returns null for a null object or when no reply arrives in time.
     */
    public static File retrieveImageFileFromObject(Boolean aIsBlackAndWhite, OggettoTelbeTix aOggetto) {

        if (aOggetto == null) {
            return null;
        }

        UIExternalInvoker vExternalInvoker = new UIExternalInvoker(MainGuiFrame.SMETRAY_PORT, null);

        String vResult = null;

        File vRetImg = null;

        try {

            MainGuiFrame vFramePrinc = MainGuiFrame.getFramePrincipale();

            // The request text is "IMG:" followed by type, parameter and code separated by
            // semicolons; a null part is concatenated as the text "null".
            String vXmlAsString = "IMG:" + aOggetto.getTipo() + ";" + aOggetto.getParametro() + ";" + aOggetto.getCodice();

            if (MainApplication.DEBUG) {
                LogManager.logSYSOUT("Richiesto a Smetray immagine oggetto: " + aOggetto);
            }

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
                // The response is removed only after it has been read, so the same token is never
                // left behind in the socket server once consumed.
                UISocketServer.getInstance().removeExternalResponse(vResult);
                vRetImg = new File(vResp);
            }

        } catch (Exception exc) {
            LogManager.logSYSOUT("Errore esecuzione vExternalInvoker.functionRequestManager()");
            LogManager.error(exc);

            // On any failure the token is discarded and the method returns whatever vRetImg held,
            // which is null unless the file had already been built.
            vResult = null;
        }

        return vRetImg;
    }

}
