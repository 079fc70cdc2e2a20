/*
 * Turns an XML print request into a PDF or HTML file. It uses setup attributes that come either
 * from a setup dialog or from a setup completed without showing it. generate() loads the request,
 * gets the Setup element through askForReportSetupElement, and reads the output path, name,
 * format, orientation, cover and password options. It then flattens the request content into a
 * text source file, lets getGenerator pick a generator and runs it, and finally may merge cover
 * and back pages, encrypt, open or just log the result. work() runs generate followed by
 * endModuleCommunication, either in the calling thread or in a G53GenerationThread, and
 * endModuleCommunication reports success or failure to the event's listeners. The fields
 * iG53Setup, iContext, iGenerator and iOutputFile carry state between these steps, so
 * prepareCover, prepareBack and endModuleCommunication depend on generate having run first.
 */
package Telbetix.smeui.uig53;

import Telbetix.smec_s.businnesObj.oggetti.Oggetto;
import Telbetix.smec_s.utility.FileOpener;
import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.TelbetixUtility;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smedg.UIContinuousPDFGenerator;
import Telbetix.smedg.UIHTMGenerator;
import Telbetix.smedg.UIPDFGenerator;
import Telbetix.smedg.Utility;
import Telbetix.smeui.uicommand.uimessage.UIMessageObject;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlProvider;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlObject;
import Telbetix.smeui.uiform.UIDocGenerator;
import Telbetix.smeui.uiform.UIGeneratorInterface;
import Telbetix.smeui.uiform.page.UIDocBack;
import Telbetix.smeui.uiform.page.UIDocCover;
import Telbetix.smeui.uimainmodule.MainApplication;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.events.G53Event;
import Telbetix.smeui.uimainmodule.events.GenericGuiEvent;
import Telbetix.smeui.uimainmodule.events.GuiEventFinishedListener;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uiparg30.UIG30Utility;
import Telbetix.smeui.uireportmodule.ReportTemplate;
import Telbetix.smeui.uisetup.SetupUtility;
import Telbetix.smeui.uisetup.UIDialogSetupEngine;
import Telbetix.smeui.uisetup.UISetupIntegrator;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import com.lowagie.text.Rectangle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;
import java.util.UUID;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Holds the options of one generation request; generate overwrites most of these fields with
 * values read from the setup before using them.
 */
public class UIG53ModuleCustom implements UIGeneratorInterface {
	/**
	 * getGenerator's switch tests only HTML_GENERATOR; any other value falls to its default
	 * branch, where the content decides between continuous and plain PDF.
	 */
	public static final int UIPDFCONTINUOUS_GENERATOR = -2;
	public static final int HTML_GENERATOR = -1;	// generatore html
	public static final int PDF_GENERATOR = 0;
	public static final int UIPDF_GENERATOR = 1;
	/**
	 * Set by generate; prepareCover and prepareBack read its document page size, so they need a
	 * prior generate call that created it.
	 */
	UIPDFGenerator iGenerator = null;
	/**
	 * Defaults used until the setup's orientation and format attributes replace them.
	 */
	String iOrientamento="V";
	String iFormato="A4";
	/**
	 * Read only for new-style setups; with the old setup a Cover element in the request is merged
	 * whenever present.
	 */
	boolean iIsCovered=false;
	MainGuiFrame iFrame=null;
	UIFunInputStructure iStructure= null;
	String iSessionID=null;
	Document iXmlDocument=null;
	boolean iIsStatic=false;
	boolean iIsProtected=true;
	boolean iOpenAfterGen=true;
	/**
	 * When true the produced file is marked for deletion when the JVM exits.
	 */
	boolean iGenerateTempFile = true;
	GenericGuiEvent iEvent=null;
	File iOutputFile=null;
	/**
	 * True by default, which makes work run generation in the caller's thread.
	 */
	private boolean iIsSerialExecution = true;
	private String iPassword=null;
	/**
	 * Cached result of isNewSetup; the tested flag keeps the object lookup to one per instance.
	 */
	private boolean iIsNewSetup=false;
	private boolean iIsNewSetupTested=false;
	/**
	 * When true, the output is the temporary XML copy of the request instead of a generated
	 * document.
	 */
	private boolean iIsOnlyXmlView=false;
	/**
	 * True when the request's method is G53.INV; it enables getParametrizedPath on the output
	 * directory and is passed to the PDF generators.
	 */
	private boolean iIsInvFromAS=false;
	private int iGeneratorType = UIPDF_GENERATOR;
	File iLayoutDataFile=null;	
	/**
	 * Read once when the class loads; only the value "1", compared case-insensitively, turns it
	 * on, and it supplies the default for destination lock checking.
	 */
	public static boolean FILE_LOCK_CHECKING = "1".equalsIgnoreCase(UIVariableManager.getVarValue("FILE_LOCK_CHECKING"));

	/**
	 * variabile che tiene traccia della sezione di impostazioni da 
	 * editare nel nuovo setup.
	 */
	private Element iG53Setup = null;
	/**
	 * variabile che mantiene il contesto utilizzato per recuperare il setup
	 */
	private String iContext = null;

	/**
	 * Uses the server session ID so callers without their own session can build the module.
	 */
	public UIG53ModuleCustom(MainGuiFrame aFrame, UIFunInputStructure aFunInputStructure, Document aXmlDocument,boolean aStatic,boolean aIsProtected) {		
		this(aFrame, aFunInputStructure, MainGuiFrame.getServerSessionID(), aXmlDocument, aStatic, aIsProtected);		
	}

	/**
	 * Null arguments leave the matching fields at their defaults; with no input structure the
	 * G53.INV flag stays false and generate later asks UIXmlProvider only if no document was
	 * given.
	 */
	public UIG53ModuleCustom(MainGuiFrame aFrame, UIFunInputStructure aFunInputStructure, String aSessionID, Document aXmlDocument,boolean aStatic,boolean aIsProtected) {
		if (aFunInputStructure!=null) {
			iStructure=aFunInputStructure;
			iIsInvFromAS="G53.INV".equalsIgnoreCase(iStructure.getMetodo());
		}
		if (aFrame!=null) {
			iFrame=aFrame;
		}
		if (aSessionID!=null) {
			iSessionID=aSessionID;
		}
		if (aXmlDocument!=null) {
			iXmlDocument=aXmlDocument;
		}
		iIsStatic=aStatic;
		iIsProtected=aIsProtected;
	}

	public UIPDFGenerator getGenerator() {
		return iGenerator;
	}

	/**
	 * Serial execution blocks the caller until generation and the listener callbacks finish;
	 * otherwise the same two calls run in order on a new thread.
	 */
	public void work() {
		if (isSerialExecution()) {
			generate();
			endModuleCommunication();
		}
		else {
			G53GenerationThread vThread = new G53GenerationThread(this);
			vThread.start();
		}
	}

	/**
	 * Gets the attribute value evaluating variables.
	 *
	 * @param aEl the element
	 * @param aAttrName the attribute name
	 * @return the attribute value
	 */
	public static String getAttributeValue(Element aEl,String aAttrName) {
		return getAttributeValue(aEl, aAttrName, null);
	}

	/**
	 * Gets the attribute value evaluating variables.
	 *
	 * @param aEl the element
	 * @param aAttrName the attribute name
	 * @param aDefaultValue the default value for the attribute
	 * @return the attribute value
	 */
	public static String getAttributeValue(Element aEl, String aAttrName, String aDefaultValue) {
		String vRet=null;
		if (aEl!=null&&aAttrName!=null) {
			vRet=aEl.attributeValue(aAttrName, aDefaultValue);
		}
		if (vRet!=null&&UIVariableManager.hasVariablesInside(vRet)) {
			vRet = UIVariableManager.resolveVariables(vRet);
		}
		return vRet;
	}

	/**
	 * Runs the whole pipeline: setup, output file choice, source text, generation, cover merge,
	 * encryption, event notification and opening. Returning early leaves iOutputFile unset.
	 */
	public void generate() {	
		// One random number names every file of this run: the XML copy, the default PDF name, the
		// .inv source and the layout data file.
		long vRandom = Math.abs(new java.util.Random().nextLong());
		// The default output directory is unique for each call because it ends in a UUID with its
		// dashes stripped.
		File vDefaultDestDir = new File(System.getProperty("java.io.tmpdir"), "H53Service/" + UUID.randomUUID().toString().replace("-", ""));
		String vDefaultDestFile = "G53_" + vRandom + ".pdf";
		if (iXmlDocument == null) {
			//cerco l'xml nel motore client/server
			String vXml = UIXmlProvider.readXml(iStructure);
			iXmlDocument = UIXmlUtilities.buildDocumentFromXmlString(vXml);
		}
		File vOutFile = null;
		String vNameFile = null;
		String vOutDirPath = null;
		String vFormat = null;
		String vOrient = null;
		String vPasswordMaster = null;
		UIPDFGenerator.setLoocupRunning(true);
		if (iXmlDocument == null) {
			// non ho un invito di stampa
			return;
		}
		//creo un temp file x l'xml
		File vTempXmlFile = null;
		vTempXmlFile = new File(vDefaultDestDir, vRandom + ".xml");
		if (vTempXmlFile == null) {
			return;
		}
		// The XML copy is written before the setup is read so it can serve as the output when only
		// the XML is wanted.
		UIXmlUtilities.buildXmlFileFromDocument(iXmlDocument, vTempXmlFile);
		Element vRoot = iXmlDocument.getRootElement();
		Element vDataEl = vRoot.element("Contenuto");
		iG53Setup = null;
		Element vSetup = vRoot.element("Setup");
		Document vSuggDoc = null;
		boolean vShowSetup=true;
		boolean vIsEditableSetup=true;
		String vMode=null;
		if (iStructure!=null) {
			vMode=iStructure.getModoGrafico();
		}
		// Batch mode, meaning the BCH graphical mode or globally disabled messages, later stops
		// the file from opening and the wait dialog from appearing.
		boolean vIsBatchMode=UIFunInputStructure.GRAPH_MODE_BCH.equals(vMode)||MainApplication.isMessagesDisabled();
		Element vSetupProgram=vSetup!=null?vSetup.element("Program"):null;
		// Show defaults to "No", so a Program element without Show hides the setup dialog; with no
		// Program element at all the dialog is shown.
		if (vSetupProgram!=null) {
			vShowSetup=UIXmlUtilities.isPositiveAttribute(vSetupProgram.attributeValue("Show", "No"));
		}
		// No suggestion document is passed here and the setup is always editable; a null result
		// ends generation.
		iG53Setup = askForReportSetupElement(iFrame, vSuggDoc, vIsEditableSetup, vMode,vShowSetup);
		if (iG53Setup == null) {
			// se non dovesse trovare il setup esco
			return;
		}
		// New-style setups use the attribute names OpenDoc, PathDir, NameFile, Format and
		// Orientation, while the old branch below reads OutDir, OutFile, For, Ori and Open.
		if (isNewSetup()) {	
			iOpenAfterGen=UIXmlUtilities.isPositiveAttribute(this.getAttributeValue(iG53Setup,"OpenDoc","Yes"));
			vOutDirPath=this.getAttributeValue(iG53Setup,"PathDir",vDefaultDestDir.getAbsolutePath());
			// A path that validation turns empty falls back to the per-call temporary directory.
			vOutDirPath=FileUtility.validateStringAsCompletePath(vOutDirPath);
			if (StringUtility.isEmptyString(vOutDirPath)) {
				vOutDirPath=vDefaultDestDir.getAbsolutePath();
			}
			if (iIsInvFromAS) {
				vOutDirPath=getParametrizedPath(vOutDirPath);
			}
			vNameFile=this.getAttributeValue(iG53Setup,"NameFile",vDefaultDestFile);
			if (StringUtility.isEmptyString(vNameFile)) {
				vNameFile=vDefaultDestFile;
			}
			// aggiungo .pdf se il nome file non termina con .pdf o .html
			if (!vNameFile.toLowerCase().endsWith(".pdf")&&!vNameFile.toLowerCase().endsWith(".html")) {
				vNameFile=vNameFile+".pdf";
			}
			iPassword=this.getAttributeValue(iG53Setup,"PWDMaster",null);
			boolean vOverwriteGen=UIXmlUtilities.isPositiveAttribute(this.getAttributeValue(iG53Setup,"OvrwGenF","Yes"));			
			// AvoidFLck falls back to the class-wide FILE_LOCK_CHECKING flag when the setup does
			// not set it.
			boolean vAvoidFileLocking=UIXmlUtilities.isPositiveAttribute(this.getAttributeValue(iG53Setup,"AvoidFLck",FILE_LOCK_CHECKING?"Yes":"No"));
			if(vAvoidFileLocking) LogManager.logSYSOUT("Richiesta generazione G53 con controllo allocazione file destinazione");
			// If the file helper returns null, vOutFile stays null for the later destination
			// check.
			if (vOverwriteGen) {
				File vFile=FileUtility.getFile(vOutDirPath, vNameFile, vAvoidFileLocking);
				if (vFile!=null) {
					vOutFile=vFile;
				}				
			} else {
				File vFile=FileUtility.getNonOverwriteFile(vOutDirPath, vNameFile);
				if (vFile!=null) {
					vOutFile=vFile;
				}				
			}
			if (vIsBatchMode) {
				iOpenAfterGen=false;
			}
			String vTempDest=this.getAttributeValue(iG53Setup,"Temp","Yes");
			iGenerateTempFile = UIXmlUtilities.isPositiveAttribute(vTempDest);
			vFormat=this.getAttributeValue(iG53Setup,"Format","A4");
			iFormato=vFormat;
			vOrient=this.getAttributeValue(iG53Setup,"Orientation","V");
			iOrientamento=vOrient;
			// The English attribute Cover wins; the Italian Copertina is read only when Cover is
			// absent.
			String vCoverValue=this.getAttributeValue(iG53Setup,"Cover");
			if (vCoverValue==null) {
				vCoverValue=this.getAttributeValue(iG53Setup,"Copertina","No");
			}
			iIsCovered=UIXmlUtilities.isPositiveAttribute(vCoverValue);
			iIsOnlyXmlView=UIXmlUtilities.isPositiveAttribute(UIVariableManager.resolveVariables(this.getAttributeValue(iG53Setup,"OnlyXml","No")));
		} else if (iG53Setup != null) {
			vOutDirPath=this.getAttributeValue(iG53Setup,"OutDir",vDefaultDestDir.getAbsolutePath());			
			vNameFile=this.getAttributeValue(iG53Setup,"OutFile",vDefaultDestFile);
			vPasswordMaster = this.getAttributeValue(iG53Setup, "PWDMaster");
			iPassword = vPasswordMaster;
			if (vNameFile != null) {
				if (!vNameFile.toLowerCase().endsWith(".pdf")) {
					vNameFile = vNameFile + ".pdf";
				}
				vOutFile=FileUtility.getFile(vOutDirPath, vNameFile, FILE_LOCK_CHECKING);
			}
			vFormat=this.getAttributeValue(iG53Setup,"For","A4");
			iFormato=vFormat;
			vOrient=this.getAttributeValue(iG53Setup,"Ori","V");
			iOrientamento=vOrient;
			String vOpenDoc=this.getAttributeValue(iG53Setup,"Open","Yes");
			iOpenAfterGen=UIXmlUtilities.isPositiveAttribute(vOpenDoc);
			if (vIsBatchMode) {
				iOpenAfterGen=false;
			}
			String vTempDest=this.getAttributeValue(iG53Setup,"Temp","Yes");
			iGenerateTempFile = UIXmlUtilities.isPositiveAttribute(vTempDest);
		}
		// In only-XML mode generation is skipped and the temporary XML copy becomes the output.
		if (!iIsOnlyXmlView) {
			// genero il documento
			String vDataString = "";
			// Without a Contenuto element, each Riga under Righe is turned into one line of source
			// text.
			if (vDataEl == null) {
				//se non c'è il contenuto cerco le righe
				vDataEl = iXmlDocument.getRootElement().element("Righe");
				if (vDataEl != null) {
					ArrayList vList = new ArrayList(vDataEl.elements("Riga"));
					Iterator iter = vList.iterator();
					while(iter.hasNext()) {
						Element vRiga = (Element) iter.next();
						String vOper = getAttributeValue(vRiga, "Ope", "ROW");
						String vCoord = getAttributeValue(vRiga, "Coo");
						String vTxt = this.getAttributeValue(vRiga, "Txt", "");
						String vPar = this.getAttributeValue(vRiga, "Par", "");
						// The first separator found, checked in the order semicolon, comma, caret,
						// must also end the coordinate; for example "10;20" becomes "10;20;",
						// while a value with none of them is kept as it is.
						if (vCoord != null) {
							if (vCoord.indexOf(";") > -1) {
								if (!vCoord.endsWith(";")) {
									vCoord += ";";
								}
							}
							else if (vCoord.indexOf(",") > -1) {
								if (!vCoord.endsWith(",")) {
									vCoord += ",";
								}
							}
							else if (vCoord.indexOf("^") > -1) {
								if (!vCoord.endsWith("^")) {
									vCoord += "^";
								}	
							}
						}
						else {
							vCoord = "";
						}
						// The operation and parameter are padded with dots to 24 characters; for
						// example Ope "ROW" and Par "X" give "ROWX" followed by 20 dots, and
						// longer heads are kept unpadded.
						String vRowString = vOper + vPar;
						String vFiller = "..........................................................";
						if (vRowString.length() < 24) {
							vRowString += vFiller.substring(0, 24 - vRowString.length());
						}
						vDataString += (vRowString == null ? "" : vRowString + vCoord + vTxt + "\n");
					}
				}
				else {
					// Neither Contenuto nor Righe means there is nothing to print, so generation
					// ends with no output.
					return;
				}
			}
			else {
				// Contenuto already holds the source text, taken from its CDATA as it is.
				vDataString = UIXmlUtilities.getCDataFromElement(vDataEl);
			}
			// Only an .html destination selects the HTML generator; every other extension asks for
			// the PDF type, which getGenerator may still turn into the continuous one.
			if (FileUtility.getFileExtension(vOutFile, false).toLowerCase().equalsIgnoreCase("html")) {
				iGeneratorType = HTML_GENERATOR;
			}
			else {
				iGeneratorType = UIPDF_GENERATOR;
			}
			this.iGenerator = getGenerator(iGeneratorType, vDataString, iFormato, iOrientamento,iIsInvFromAS);
			//controllo se è possibile scrivere il file di destinazione
			if (!UIContinuousPDFGenerator.checkDestinationAvailable(vOutFile)) {
				String message = "Problemi con il file di destinazione: "+vOutFile.getAbsolutePath()+". Verificare percorso";
				LogManager.logSYSOUT(message);
				throw new RuntimeException(message);
			}
			// Scrivo l'invito in un file temporaneo perchè il generatore ha bisogno di un file come sorgente
			File vSourceFile = null;
			// The source file is grouped by session, environment and user inside the temporary
			// folder.
			vSourceFile = FileUtility.getFile(FileUtility.getLoocupTempFolder(MainGuiFrame.getServerSessionID(),"/G53/"+MainGuiFrame.getDescAmbiente()+"/"+MainGuiFrame.getUser()+"/" ), vRandom + ".inv");
			if (!MainApplication.DEBUG) {
				vSourceFile.deleteOnExit();
			}
			// The generators read from a file, so the text is written to the .inv file first.
			vSourceFile = getSourceFile(vSourceFile, vDataString, vFormat, vOrient);
			// The HTML generator receives only the source and destination, without the password
			// arguments.
			if (this.iGenerator instanceof UIHTMGenerator) {
				((UIHTMGenerator)this.iGenerator).pdfIt(vSourceFile, vOutFile);
			}
			else {
				if (!vIsBatchMode){
					MainGuiFrame.activateWaitDialog(iFrame);
				}
				this.iGenerator.pdfIt(vSourceFile, vOutFile, "--mpw" + iPassword, "--upw*NONE");
				// The continuous generator exposes its composed layout statically; it is saved as
				// layoutdata_<random>.xml and exposed through getLayoutDataFile.
				if (this.iGenerator instanceof UIContinuousPDFGenerator) {
					UIGridXmlObject  vLayoutDataGrid =  UIContinuousPDFGenerator.getXmlLayoutData();
					iLayoutDataFile = FileUtility.getFile(FileUtility.getLoocupTempFolder(MainGuiFrame.getServerSessionID(),"G53/"+MainGuiFrame.getDescAmbiente()+"/"+MainGuiFrame.getUser() ) , "layoutdata_"+vRandom+".xml");
					UIXmlUtilities.buildXmlFileFromDocument(UIXmlUtilities.buildDocumentFromXmlString(vLayoutDataGrid.getXml()), iLayoutDataFile);
				}
				MainGuiFrame.deactivateWaitDialog();
			}
			// The generator's own reported path is used from here on, not the vOutFile chosen
			// above.
			iOutputFile = iGenerator.getGeneratedFilePath();
		}
		else {
			//voglio solo l'xml
			iOutputFile=vTempXmlFile;
		}
		// A zero-length output is only logged: there is no cover merge, encryption, event entry or
		// opening.
		if(iOutputFile.length()>0){
			if (iIsOnlyXmlView) {
				iOutputFile=vTempXmlFile;
			}
			else {
				// se esiste una copertina la unisco al file ottenuto dal generatore	
				Element vCoverEl=iXmlDocument.getRootElement().element("Cover");	
				// The cover is merged when the request has a Cover element and either the old
				// setup is in use or the new setup enabled Cover or Copertina.
				if (vCoverEl != null && (!isNewSetup() || iIsCovered)) {	
					String vCoverPath = prepareCover(vCoverEl);	
					String vBackPath = prepareBack(vCoverEl);	
					if (vCoverPath != null) {	
						File vCover=FileUtility.getFile(vCoverPath);
						File vBack=vBackPath==null?null:FileUtility.getFile(vBackPath);
						if (FileUtility.fileExists(vCover)) {
							// devo fare una copia del file generato a cui mettere avanti la copertina
							File vCopyGenerated = FileUtility.getFile(iOutputFile.getParent(),"copy_"+iOutputFile.getName()); 
							vCopyGenerated.deleteOnExit();
							try {
								FileUtility.copy(iOutputFile, vCopyGenerated);
							} 
							catch (IOException ex) {
								vCopyGenerated = null;
								LogManager.error(ex);
							}
							String[] arguments=null;
							if (vBack!=null) {
								arguments=new String[]{vCover.getAbsolutePath(),vCopyGenerated.getAbsolutePath(),vBack.getAbsolutePath()};
							}
							else {
								arguments=new String[]{vCover.getAbsolutePath(),vCopyGenerated.getAbsolutePath()};
							}	
							Utility.concatenate(arguments, iOutputFile.getAbsolutePath()); // concateno copertina e file generato	
							// The copy and the cover file are deleted after merging; the back page
							// file is left in place.
							vCopyGenerated.delete(); // cancello la copia del file generato x pulire il leoocup	
							vCover.delete(); // cancello la copertina	
						}	
					}	
				}	
				//Protezione del file generato, se la password non è vuota o pari a *NONE
				if ((iPassword != null) && (!"".equalsIgnoreCase(iPassword)) && (!"*NONE".equalsIgnoreCase(iPassword))) {
					String vOutFileDir = iOutputFile.getParentFile().getAbsolutePath();
					String vOutFileName = iOutputFile.getName();
					File vNewOutFile = FileUtility.getFile(vOutFileDir, vOutFileName.concat("_pwd.pdf"));
					
					try {

						UIDocGenerator.encryptPdf(iOutputFile, 
																		  new FileOutputStream(vNewOutFile),
																		  iPassword, 
																		  "", 
																		  new int[] {
																		  							16, 
																		  							2052 }, 
																		  true);
						
						//Copy del file crittografato sulla posizione del file originale.
						iOutputFile.delete();
						FileUtility.copy(vNewOutFile, iOutputFile);
					}
					catch (FileNotFoundException ex) {
						LogManager.error(ex);
					}
					catch (IOException ex) {
						LogManager.error(ex);
					}
				}
			}
			// The event keeps the list of produced files so listeners can reach them.
			if(iEvent!=null){
				((G53Event) iEvent).addGeneratedFile(iOutputFile);
			}
			if(iOutputFile != null && iGenerateTempFile) {
				iOutputFile.deleteOnExit();
			}
			// Opening is skipped in batch mode because generate cleared iOpenAfterGen earlier.
			if (iOpenAfterGen) {
				FileOpener.openFile(iOutputFile);
			}
			else{
				LogManager.logSYSOUT("File "+iOutputFile.getAbsolutePath()+" generato!");
			}
		}	
		else {		
			LogManager.logSYSOUT(iOutputFile.getAbsolutePath()+" vuoto!");
		}
	}//public void generate()


	/**
	 * Mostra il setup G53 e ritorna l'elemento Setup della risposta.
	 */
	public static Element askForReportSetupElement_NEW(MainGuiFrame aMainGuiFrame, Document aSuggDoc, boolean aIsEditable, String aMode) {
		Document vSuggDoc = null;
		if (aSuggDoc != null) {
			vSuggDoc = aSuggDoc;
		}
		String[] vSezArr = new String[1];
		vSezArr[0] = "G.FRM.G53";
		// For example, a read-only, non-batch call produces "RIS(1) XMLRS(8) MODSET(R)"; batch
		// mode appends EXEC_MODE with the mode value.
		String vParam = "RIS(1) XMLRS(8) MODSET(" + (aIsEditable?"W)":"R)");
		if(UIFunInputStructure.GRAPH_MODE_BCH.equals(aMode)) {
			vParam += " EXEC_MODE("+aMode+")";
		}
		UIFunInputStructure vFun = SetupUtility.paramsToFun("GES.EDT", 
				vParam, 
				new Oggetto("RE", "U-", "G.FRM.G53", "Setup G53"), null, null, null, null, vSuggDoc != null ? vSuggDoc.asXML() : null, new Oggetto("RE", "L-", "EDT_SCH", "Configuratore G53"), vSezArr);
		UIDialogSetupEngine vDlg = new UIDialogSetupEngine(aMainGuiFrame,aMainGuiFrame, vFun);
		String vResult = vDlg.getResult();
		// On Linux every backslash in the whole answer XML becomes a slash, so Windows-style paths
		// in the setup remain usable.
		if(MainApplication.IS_OS_LINUX) {
			vResult = convertToLinuxPath(vResult);
		}
		if (UIG30Utility.isEmptyCfg(UIXmlUtilities.buildDocumentFromXmlString(vResult))) {
			return null;
		}
		Document vRespDoc=UIXmlUtilities.buildDocumentFromXmlString(vResult);
		Element vRespEl=null;
		if(vRespDoc != null) {
			if (MainApplication.DEBUG) {
				UIXmlUtilities.buildXmlFileFromDocument(vRespDoc, FileUtility.getLoocupTempFolder(MainGuiFrame.getServerSessionID(), "G53") + "/respg30.xml", true);
			}
			if(vRespDoc.getRootElement().element("SecList") != null) {
				vRespEl = vRespDoc.getRootElement().element("SecList").element("Setup");
			}
			return vRespEl;
		}
		return null;
	}

	/**
	 * Recupera il setup G53 (mostrandolo se richiesto) e ritorna l'elemento Setup della risposta.
	 */
	public Element askForReportSetupElement(MainGuiFrame aMainGuiFrame, Document aSuggDoc, boolean aIsEditable, String aMode, boolean aShowSetup) {
		Document vSuggDoc = null;
		if (aSuggDoc != null) {
			vSuggDoc = aSuggDoc;
		}
		String[] vSezArr = new String[1];
		vSezArr[0] = "SET";
		String vParam = "RIS(1) XMLRS(8) MODSET(" + (aIsEditable?"W)":"R)");
		if(UIFunInputStructure.GRAPH_MODE_BCH.equals(aMode)) {
			vParam += " EXEC_MODE("+aMode+")";
		}
		UIDialogSetupEngine vDlg = null;
		String vResult = null;
		if (isNewSetup()) {
			vSezArr[0] = "G.FRM.G53";
			Element vSetupEl=iXmlDocument.getRootElement().element("Setup");
			Element vFrmSetupEl=null;
			//setto il contesto di default
			setContext("");
			if (vSetupEl!=null) {
				Element vProgramEl=vSetupEl.element("Program");
				if (vProgramEl!=null) {
					vFrmSetupEl=vProgramEl.element("G53");
					setContext(vProgramEl.attributeValue("Context",""));
				}
			}
			Element vCompletedSetup=null;
			if (vFrmSetupEl!=null) {
				vCompletedSetup=UISetupIntegrator.getCompletedSetup(aMainGuiFrame, "FRM.G53",getContext(),vFrmSetupEl);
			} else  {
				// When the request carries no G53 setup, a minimal G53 element is completed
				// instead, so stored values can still be suggested.
				vCompletedSetup=UISetupIntegrator.getCompletedSetup(aMainGuiFrame, "FRM.G53",getContext(),UIXmlUtilities.buildElementFromString("<G53 Type=\"G53\"/>"));
			}
			if (vSuggDoc==null) {
				vSuggDoc = UIXmlUtilities.buildDocumentFromXmlString("<UiTelbetix/>");	
			}
			if (vCompletedSetup!=null) {
				// The completed setup is flat, while the dialog's suggestion wants the nested
				// format, hence the conversion before it is appended to the suggestion root.
				Element vNestedSuggEl=ReportTemplate.flatToNestedFormat(vCompletedSetup);
				if (vNestedSuggEl!=null) {
					vSuggDoc.getRootElement().add(vNestedSuggEl.createCopy());
				}
			}
			LogManager.logSYSOUT("Suggerisco "+vSuggDoc.asXML());
			if (aShowSetup) {
				UIFunInputStructure vFun = SetupUtility.paramsToFun("GES.EDT", 
						vParam, 
						new Oggetto("RE", "U-", "G.FRM.G53", "Setup G53"), null, null, null, null, vSuggDoc != null ? vSuggDoc.asXML() : null, new Oggetto("RE", "L-", "EDT_SCH", "Configuratore G53"), vSezArr);
				if (iStructure!=null) {
					// The request's graphical setup is carried into the dialog's input structure.
					vFun.setSetupGrafico(iStructure.getSetupGrafico());
				}
				vDlg = new UIDialogSetupEngine(aMainGuiFrame,aMainGuiFrame, vFun);
				vResult=vDlg.getResult();
				if(MainApplication.IS_OS_LINUX) {
					vResult = convertToLinuxPath(vResult);
				}
			}
			else {
				if (vCompletedSetup!=null) {
					// Without the dialog, the completed setup is wrapped as SecList/Setup so the
					// same parsing below reads it; if nothing was completed, the result stays null
					// and null is returned.
					Document vDoc=UIXmlUtilities.buildDocumentFromXmlString("<UiSmeup><SecList/></UiSmeup>");
					Element vCopiedEl=vCompletedSetup.createCopy();
					vCopiedEl.setName("Setup");
					vDoc.getRootElement().element("SecList").add(vCopiedEl);
					vResult = vDoc.asXML();
					if(MainApplication.IS_OS_LINUX) {
						vResult = convertToLinuxPath(vResult);
					}
				}
			}
		}//if (isNewSetup())
		else {
			// Old-style setups use section SET and the EDT_G53 objects.
			UIFunInputStructure vFun = SetupUtility.paramsToFun("GES.EDT", 
					vParam, 
					new Oggetto("RE", "U-", "EDT_G53", "Setup G53"), null, null, null, null, vSuggDoc != null ? vSuggDoc.asXML() : null, new Oggetto("RE", "L-", "EDT_G53", "Configuratore G53"), vSezArr);
			vDlg = new UIDialogSetupEngine(aMainGuiFrame,aMainGuiFrame, vFun);
			vResult = vDlg.getResult();
			if(MainApplication.IS_OS_LINUX) {
				vResult = convertToLinuxPath(vResult);
			}
		}//if (isNewSetup()) else
		// An empty or null answer yields null, which makes generate stop; otherwise the Setup
		// under SecList is returned, or null if SecList is missing.
		if (vResult != null && !UIG30Utility.isEmptyCfg(UIXmlUtilities.buildDocumentFromXmlString(vResult))) {
			Document vRespDoc=UIXmlUtilities.buildDocumentFromXmlString(vResult);
			Element vRespEl=null;
			if(vRespDoc != null) {
				if (MainApplication.DEBUG) {
					UIXmlUtilities.buildXmlFileFromDocument(vRespDoc, FileUtility.getLoocupTempFolder(MainGuiFrame.getServerSessionID(), "G53") + "/respg30.xml", true);
				}
				if(vRespDoc.getRootElement().element("SecList") != null) {
					vRespEl = vRespDoc.getRootElement().element("SecList").element("Setup");
				}
				return vRespEl;
			}
			return null;
		}
		return null;
	}//public Element askForReportSetupElement(...)

	public boolean isSerialExecution() {
		return iIsSerialExecution;
	}

	public void setSerialExecution(boolean aYesOrNo) {
		this.iIsSerialExecution = aYesOrNo;
	}

	/**
	 * Loads the XML request named by the first argument and runs it with no frame or input
	 * structure, serially.
	 */
	public static void main(String[] aArgs) {
		if (aArgs.length>0) {
			Document vDoc=UIXmlUtilities.buildDocumentFromXmlFile(aArgs[0]);
			if (vDoc!=null) {
				UIG53ModuleCustom vModule=new UIG53ModuleCustom(null, null, vDoc,false,true);
				vModule.work();
			}
		}
	}

	/**
	 * Converts each attribute of the element into a Dom/Ris pair under one Sec element. For
	 * example, For="A4" becomes a Dom with Code "For" holding a Ris with Code "A4", all inside
	 * Base/SecList/Sec with Lev 0, Frm EDT_G53 and Code Layout.
	 */
	public static Document getSuggDomRisFormat(Element aSuggEl) {
		Document vRespDoc=UIXmlUtilities.buildDocumentFromXmlString("<Base/>");
		Element vSecEl=vRespDoc.getRootElement().addElement("SecList").addElement("Sec");
		vSecEl.addAttribute("Lev","0");
		vSecEl.addAttribute("Frm", "EDT_G53");
		vSecEl.addAttribute("Code", "Layout");
		Iterator vAttrIter=aSuggEl.attributeIterator();
		while (vAttrIter.hasNext()) {
			Attribute vAttr=(Attribute) vAttrIter.next();
			String vName=vAttr.getName();
			String vValue=vAttr.getValue();
			Element vDomEl=vSecEl.addElement("Dom");
			vDomEl.addAttribute("Code",vName);
			Element vRisEl=vDomEl.addElement("Ris");
			vRisEl.addAttribute("Code",vValue);
		}
		return vRespDoc;
	}

	public void setGuiEvent(GenericGuiEvent aManagedEvent) {
		this.iEvent=aManagedEvent;
	}

	/**
	 * Every listener of the event receives its own response built for the same outcome. Success
	 * means only that the output file exists; in that case the used setup is stored for FRM.G53
	 * under the current context, so the next run can complete from it.
	 */
	public void endModuleCommunication() {
		//ritorno addMessage, stato lancio funzione e output generato
		if (this.iEvent!=null) {
			ArrayList vList=iEvent.getGuiEventFinishedListenerList();
			Iterator iter=vList.iterator();
			while(iter.hasNext()) {
				GuiEventFinishedListener vListener=(GuiEventFinishedListener)iter.next();
				Document vNullDoc=UIXmlUtilities.buildNullResponseAsDocument("Generazione H53","",iStructure);
				boolean vEsito=FileUtility.fileExists(iOutputFile);
				UIXmlUtilities.setEsito(vNullDoc, vEsito);				
				if (!vEsito) {
					UIXmlUtilities.addMessage(vNullDoc,"Generazione H53", "Fallita generazione file "+(iOutputFile!=null?iOutputFile.getAbsolutePath():"")+" da funzione "+iStructure,90,UIMessageObject.TYPE.INFORMATION);
				} 
				else {
					UISetupIntegrator.setCompletedFun(iFrame,"FRM.G53", getContext(), iG53Setup);
					UIXmlUtilities.addMessage(vNullDoc,"Generazione H53", "Eseguita generazione file "+iOutputFile.getAbsolutePath()+" da funzione "+iStructure,20,UIMessageObject.TYPE.INFORMATION);
				}
				Document vRespDoc = vNullDoc;
				// ritorno l'xml creato
				String vFormattedResponse = null;
				if (vRespDoc != null) {
					vFormattedResponse = vRespDoc.asXML();
				}
				vListener.onFinishedGuiEvent(iEvent, vFormattedResponse);
			}
		}
	}

	/**
	 * Requires that generate created the generator and that the module has a request document.
	 */
	public String prepareCover() {
		return prepareCover(iXmlDocument.getRootElement().element("Cover"));
	}

	public String prepareCover(Element aCoverAttr) {
		String vRet=null;
		Element vCoverEl=aCoverAttr;
		if (vCoverEl != null) {
			// The cover takes the generator's page dimensions so its pages match the generated
			// body when concatenated.
			Rectangle vFoglio=iGenerator.getDocument().getPageSize();	
			Rectangle vPageSize=new Rectangle(vFoglio.width(), vFoglio.height());
			UIDocCover vCover=new UIDocCover(vCoverEl, vPageSize);
			vCover.buildFile();
			File vCoverFile=vCover.getOutputFile();
			if (vCoverFile!=null) {
				vRet=vCoverFile.getAbsolutePath();
			}
		}
		return vRet;
	}

	public String prepareBack() {
		return prepareBack(iXmlDocument.getRootElement().element("Cover"));
	}

	/**
	 * Builds the back page with the same page size rule as the cover; a null element gives null.
	 */
	public String prepareBack(Element aCoverAttr) {
		String vRet=null;
		Element vCoverEl=aCoverAttr;
		if (vCoverEl != null) {
			Rectangle vFoglio=iGenerator.getDocument().getPageSize();	
			Rectangle vPageSize=new Rectangle(vFoglio.width(), vFoglio.height());
			UIDocBack vCoverBack=new UIDocBack(vCoverEl, vPageSize);
			vCoverBack.buildFile();
			File vCoverFile=vCoverBack.getOutputFile();
			if (vCoverFile!=null) {
				vRet=vCoverFile.getAbsolutePath();
			}
		}
		return vRet;
	}

	/**
	 * Runs the same two steps as serial work, in the same order, on its own thread.
	 */
	class G53GenerationThread extends Thread {
		UIG53ModuleCustom iModule=null;

		public G53GenerationThread(UIG53ModuleCustom aModule) {
			this.iModule=aModule;
		}

		@Override
		public void run() {
			iModule.generate();
			iModule.endModuleCommunication();
		}
	}

	public File getOutputFile() {
		return iOutputFile;
	}


	public boolean isOpenProduced() {
		return iOpenAfterGen;
	}

	/**
	 * Always returns null.
	 */
	public Element manageSetup(MainGuiFrame aMainGuiFrame, Document aDocument) {
		return null;
	}

	/**
	 * Entry point for callers that treat the module as a runnable; it behaves exactly like work.
	 */
	public void run() {
		work();
	}

	public void setOpenProduced(boolean aFlag) {
		this.iOpenAfterGen=aFlag;
	}

	/**
	 * Decides between the new and old setup by checking once whether the object EDT_SCH/G.FRM.G53
	 * exists for the client session; the answer is kept for this instance.
	 */
	public boolean isNewSetup() {
		boolean vRet=iIsNewSetup;
		if (!iIsNewSetupTested) {
			Oggetto vOggetto=new Oggetto("OG", "J5", "EDT_SCH/G.FRM.G53", "");
			iIsNewSetup=TelbetixUtility.existObject(MainGuiFrame.getClientSessionID(), vOggetto);
			iIsNewSetupTested=true;
			vRet=iIsNewSetup;
		}
		return vRet;
	}

	/**
	 * Prefixes the part after the first slash with the SME.IFS value and switches its slashes to
	 * backslashes. For "C:/dir/x" the candidate is SME.IFS plus "\dir\x", and the result is "C:"
	 * followed by that candidate, but only if the candidate exists. A path without a slash, or an
	 * empty SME.IFS, is returned unchanged.
	 */
	public static String getParametrizedPath(String aPath) {
		String vRet=aPath;
		String vSmeIFS=UIVariableManager.getSolvedVarValue("SME.IFS");
		if (StringUtility.isNotEmptyString(vSmeIFS)) {
			// antepongo il percorso SME.IFS alla parte che segue il primo /
			String vTemp=aPath;
			if (vTemp!=null) { 
				int vIndex=vTemp.indexOf("/");
				if (vIndex>-1) {
					String vPre=vTemp.substring(0,vIndex);
					String vPath=vTemp.substring(vIndex);
					String vNewPath=vSmeIFS.concat(StringUtility.replace(vPath,"/","\\"));
					if (FileUtility.fileExists(vNewPath)) {
						String vNewTemp=vPre.concat(vNewPath);
						LogManager.logSYSOUT("Gestione percorsi G53 migrati da INV AS400, trasformo "+vTemp+" in "+vNewTemp);
						vTemp=vNewTemp;
					}
					else {
						LogManager.logSYSOUT("Gestione percorsi G53 migrati da INV AS400, non esiste "+vNewPath+" quindi mantengo "+vTemp);						
					}
				}
				vRet=vTemp;
			}
		}
		return vRet;
	}

	/**
	 * Ritorna il generatore adatto al tipo richiesto e al contenuto
	 * (continuo se una riga inizia con BDY o STY).
	 */
	public static UIPDFGenerator getGenerator(int aGeneratorType, String aDataString, String aFormato, String aOrientamento, boolean aIsInvFromAS) {
		UIPDFGenerator vGenerator = null;
		BufferedReader vReader = null;
		boolean vIsContinuousGenerator = false;
		if(aDataString != null) {
			vReader = new BufferedReader(new StringReader(aDataString));
			String vLine = null;
			try {
				vLine = vReader.readLine();
				while (vLine != null && !vIsContinuousGenerator) {
					vIsContinuousGenerator = (vLine.trim().toUpperCase().startsWith("BDY") || vLine.trim().toUpperCase().startsWith("STY"));
					if (vIsContinuousGenerator) {
						break;
					}
					vLine = vReader.readLine();
				}
			}
			catch(IOException vEx) {
				LogManager.error(vEx);
			}
		}
		switch(aGeneratorType) {
		case UIG53ModuleCustom.HTML_GENERATOR:
			vGenerator = new UIHTMGenerator(aOrientamento, aFormato);
			break;
		default:
			if (vIsContinuousGenerator) {
				vGenerator = new UIContinuousPDFGenerator(aOrientamento, aFormato, aIsInvFromAS);
			} 
			else {
				vGenerator = new UIPDFGenerator(aOrientamento, aFormato, aIsInvFromAS);
			}
		break;
		}
		return vGenerator;
	}

	/**
	 * Scrive l'invito nel file sorgente indicato e lo ritorna.
	 */
	public static File getSourceFile(File aDestSourceFile, String aDataString,String aFormat, String aOrientation) {
		String vDataString = aDataString;
		File vSourceFile = aDestSourceFile;
		if (!MainApplication.DEBUG) {
			vSourceFile.deleteOnExit();
		}
		if (!FileUtility.fileExists(vSourceFile.getParentFile()) && !vSourceFile.getParentFile().mkdirs()) {
			return null;
		}
		try {
			FileUtility.writeNoExceptionCatch(vDataString, vSourceFile, Charset.defaultCharset().name(), false);
		}
		catch (FileNotFoundException ex) {
			LogManager.error(ex);
		}
		catch (IOException ex) {
			LogManager.error(ex);
		}	
		return vSourceFile;
	}

	/**
	 * Ritorna il file xml contenente il layout conposto
	 * 
	 * @return
	 */
	public File getLayoutDataFile() {
		return iLayoutDataFile;
	}

	/**
	 * ritorna il contesto del programma utilizzato
	 * 
	 * @return
	 */
	public String getContext() {
		return iContext;
	}

	/**
	 * setta il contesto del programma utilizzato
	 */
	public void setContext(String aContext) {
		this.iContext = aContext;
	}

	/*
	 * Modify the path to be linux friendly.
	 */
	private static String convertToLinuxPath(String path) {
		return path.replace('\\', '/');
	}

}//class UIG53ModuleCustom
