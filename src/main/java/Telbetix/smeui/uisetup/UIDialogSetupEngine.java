/*
 * Loads, edits, lists, saves and deletes the stored setups (configurations) of a form through a
 * server channel, and leaves the resulting setup XML in iXmlSetup for getResult. Every constructor
 * ends in exec, directly or through setOggetti or manageWizardObject, so all work runs while the
 * object is being built. exec resolves the three-part key (context, user, name), picks a branch
 * from the method code and calls readers, savers or dialogs. The editor path reads the form
 * structure with getXmlForm and opens a UIG30Dialog on it. The static execAction reads, saves or
 * deletes without opening dialogs, through a shared static channel.
 */
package Telbetix.smeui.uisetup;

import Telbetix.djava.cfweb.CfWebComunication;
import Telbetix.djava.utility.GenericXmlToG30Xml;
import Telbetix.smec_s.businnesObj.oggetti.Oggetto;
import Telbetix.smec_s.net.AbstractNetServer;
import Telbetix.smec_s.utility.Chronograph;
import Telbetix.smec_s.utility.ExtendedOptionPane;
import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.TelbetixUtility;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smec_s.utility.SwingWorker;
import Telbetix.smec_s.utility.XmlResponseType;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smeui.uicommand.UIDialogSave;
import Telbetix.smeui.uicommand.UISaveInfo;
import Telbetix.smeui.uicommand.uimessage.UIMessageAdministrator;
import Telbetix.smeui.uicommand.uimessage.UIMessageInfo;
import Telbetix.smeui.uicommon.XmlDebug;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlProvider;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlService;
import Telbetix.smeui.uimainmodule.AbstractModulePanel;
import Telbetix.smeui.uimainmodule.MainApplication;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.events.FunctionToGuiEventDecoder;
import Telbetix.smeui.uimainmodule.events.GenericGuiEvent;
import Telbetix.smeui.uimainmodule.events.GuiEventFinishedListener;
import Telbetix.smeui.uimainmodule.events.GuiEventListener;
import Telbetix.smeui.uimainmodule.session.SessionManager;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uiobjectselection.UIObjSelectionException;
import Telbetix.smeui.uiobjectselection.UIObjectSelectionDialog;
import Telbetix.smeui.uiparg30.UIG30Dialog;
import Telbetix.smeui.uiparg30.UIG30Utility;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Registers itself as GuiEventFinishedListener; onFinishedGuiEvent keeps the response text in
 * iSelectedSetup.
 */
public class UIDialogSetupEngine implements GuiEventFinishedListener {
    public static final String PATH_CONFIGURATORI_SETUP = "." + File.separator + "LOOCUP_SET" + File.separator + "QUE";
    public static final String PATH_CONFIGURAZIONI_SETUP = "." + File.separator + "LOOCUP_SET" + File.separator + "RIS";
    /**
     * Compared with the MODE parameter in exec; when it matches, iIsAdvancedMode turns on and
     * getQuery builds "+ADV" list queries instead of "+BASE." ones.
     */
    private static final String ADVANCED_MODE = "ADV";
    private static final long serialVersionUID = -4512085699642589546L;
    /**
     * Fallback document used whenever a read, parse or serialisation fails, and by getResult when
     * nothing was produced; the Service element is empty.
     */
    public static final String EMPTY_XML = "<?xml version=\"1.0\" encoding=\"" + MainApplication.ENCODING + "\"?><UiSmeup><Service></Service></UiSmeup>";
    /**
     * Empty root that chooseSetup fills with one Setup element per configuration when all
     * configurations are listed with their content.
     */
    final static String XML_LIS_SETUP = "<?xml version=\"1.0\" encoding=\"" + MainApplication.ENCODING + "\"?><UiSmeup></UiSmeup>";
    public static final String SECTION_LIST = "SECLS";
    /**
     * Prefix test in exec: any method starting with "ACT" that no earlier branch handles opens the
     * setup manager dialog, or yields EMPTY_XML when messages are disabled.
     */
    public static final String FUN_ACT = "ACT";
    public static final String MET_ACT_SAVE = "ACT.SAV";
    public static final String MET_ACT_SAVE_AS = "ACT.SAS";
    public static final String MET_ACT_DELETE = "ACT.DEL";
    public static final String MET_ACT_NEW = "ACT.NEW";
    public static final String MET_ACT_EDIT = "ACT.EDT";
    public static final String MET_ACT_CFG_LIST = "ACT.LIS";
    public static final String MET_ACT_CFG_LIST_ALL = "ACT.LIS.ALL";
    public static final String MET_CFG_LIS_ALL = "LIS.ALL";
    public static final String MET_ACT_GET = "ACT.GET";
    public static final String MET_ACT_GET_VIEW = "ACT.GTW";
    public static final String MET_ACT_GET_KEY = "ACT.GTK";
    public static final String MET_ACT_CHOOSE_AND_GET = "ACT.LGT";
    public static final String MET_ACT_OPEN_GET = "ACT.OPN";
    public static final String MET_ACT_CHOOSE_AND_VIEW = "ACT.LGW";
    public static final String MET_GES_GES = "GES.GES";
    public static final String MET_GES = "GES";
    public static final String MET_GES_EDT = "GES.EDT";
    public static final String MET_VER_MSG = "VER.MSG";
    public static final String MET_VER_EDT = "VER.EDT";
    public static final String MET_GES_NO_WINDOW = "GES.NOW";
    public static final String MET_ACT_DBG = "ACT.DBG";
    final static String CONTEXT_DESC = "DESCT";
    final static String VIEW_CONTEXT = "VISCT";
    public static final String XML_RESPONSE_TYPE = "XMLRS";
    final static String VIEW_CFG_NAME = "VISNM";
    final static String VIEW_CONTEXT_DESC = "VISDC";
    private static final String ESEGUI_RISALITA = "RIS";
    public static final String EXEC_MODE = "EXEC_MODE";
    public static final String HIDE_BUTTONS = "HIDEB";
    private static final String DESCRIZIONE = "DES";
    /**
     * The "**" value fills any key part the caller leaves empty once the environment and user
     * fallbacks have been tried; isDefaultCfgLoaded and isBtnSetAsDefaultEnabled test the name
     * part against it.
     */
    final static String DEFAULT_CFG_NAME = "**";
    final static String DEFAULT_USER_NAME = "**";
    final static String DEFAULT_CONTEXT = "**";
    public static final String SETUP_MODE = "MODSET";
    public static final String SETUP_GRAFICO = "SG";
    public static final String MANAGE_BTN = "MNGBTN";
    /**
     * These three names, together with LODEF, are the only parameters that getG30Params forwards
     * to the editor dialog.
     */
    public static final String APPIATTISCI_DOMANDE = "RFLAT";
    /**
     * usaSchedaComeGestoreSetup returns true for ordinary forms when the variable named by
     * USA_SCHEDA_VAR holds exactly this value.
     */
    public static final String USA_SCHEDA = "1";

    public static final String USA_SCHEDA_VAR = "ENABLENEWSETUP";

    /**
     * The value of this parameter is passed through decodeParameter, so parentheses can travel
     * inside it encoded, and then handed to the form-structure filter in getXmlForm.
     */
    public static final String SP_PARAM = "PARAMSP";

    /**
     * Read once when the class loads; when the variable holds "1", editCfg logs extra details and
     * writes the form and result XML to files under c:/temp/setup.
     */
    private static boolean DEBUG_SETUP = "1".equals(UIVariableManager.getVarValue("*SETUPDBG"));

    /**
     * Incremented each time editCfg opens an editor with a non-null parent; its value only goes
     * into the debug file names.
     */
    static int Count = 0;
		
    /**
     * Labels of the three key fields in K1, K2, K3 order, resolved at class load; getSaveInfo
     * hands them to every UISaveInfo it builds.
     */
    private static String[] GROUP_NAME_LIST = { LangManager.getMessage("LAB.0181"), LangManager.getMessage("LAB.0048"),
	    LangManager.getMessage("LAB.0046") };
    private static String DIALOG_TITLE = LangManager.getMessage("TIT.0028");
    private static String DIALOG_TITLE_ERROR = LangManager.getMessage("TIT.0028") + " - ERROR -";

    /**
     * Shared by the static methods and created lazily by whichever of getXmlSetupModule or
     * execAction runs first; only the one created by execAction has setNoMessageControl(true)
     * applied.
     */
    private static CfWebComunication iComObj = null;
    Oggetto iOggForm = null;
    Oggetto iOggFormTipo = null;
    Oggetto iOggCfg = null;
    /**
     * Current setup XML: each branch of exec and the dialog helpers overwrite it, and getResult
     * formats and returns it.
     */
    String iXmlSetup = null;
    String iContextDesc = null;
    boolean iIsBtnSaveCfgEnabled = true;
    boolean iIsBtnSaveAsCfgEnabled = true;
    boolean iIsBtnDeleteCfgEnabled = true;
    /**
     * Setup as first read or supplied in exec; buildDialogSetup restores it when the manager is
     * cancelled from the GES.EDT flow and no configuration had been edited before.
     */
    String iXmlSetupReceived = null;
    /**
     * Key of the configuration being worked on; codes 1, 2 and 3 hold context, user and name, and
     * it also carries the list query used by the selection dialogs.
     */
    UISaveInfo iSaveInfo = null;
    /**
     * Last server response of a save-as: the REC.LET re-read after a successful REC.NEW, or
     * EMPTY_XML on failure; saveAs, getKeyResponse and getNewOggCfg read it.
     */
    private Document iAS400XmlResponse = null;
    CfWebComunication iCom = null;
    AbstractModulePanel iAbstractModulePanel = null;
    private UIFunInputStructure iFunInput = null;
    String iFunzione = null;
    String iMetodo = null;
    String iParametro = null;
    /**
     * True only while a lock taken by editCfg with REC.LEV may still be held; manageAsResponse and
     * freeCurrCfg clear it when they send REC.SBL.
     */
    private boolean iUnlockCfg = false;
    MainGuiFrame iFramePrincipale = null;
    GuiEventListener iGuiEventListener = null;
    private Oggetto iOggScript = null; // oggetto per recuperare la struttura
				       // completa
    private String[] iArraySezioniForm = null; // array di sezioni da
					       // utilizzare per filtrare la
					       // struttura da passare al g30
    UIDialogSetup iDialogSetup = null;
    Window iParent = null;
    /**
     * -1 means not yet decided: exec then decodes it from XMLRS and editCfg infers it from the
     * document; the values 0, 1, 3, 5 and 8 drive how answers are read and converted.
     */
    int iXmlRespType = -1;
    UIG30Dialog iDialogG30 = null;
    /**
     * Set by showDialogSetup; when buildDialogEdit leaves its loop with this flag up, it resets it
     * and reopens the manager in GES.EDT mode.
     */
    private boolean iShowDialogSetup;
    /**
     * Copy of the first configuration opened in GES.EDT, so that cancelling the manager reopens
     * the editor on it instead of on whatever was chosen later.
     */
    Oggetto iOggFirstCfgEdited = null;
    private boolean iIsAdvancedMode = false;
    /**
     * Outcome code: 1 when a setup was obtained, the editor's result code after editCfg, -1 while
     * the editor is open; manageWizardObject tests it for 1.
     */
    private int iExitMode;
    /**
     * Loop guard for buildDialogEdit; showDialogSetup opens the manager right away only while it
     * is true.
     */
    private boolean iIsEditModeEnded = true;
    private boolean iIsEditable = true; // modalità R oppure W
    /**
     * Key found inside the loaded setup; exec sets it to null when its three codes equal those of
     * iSaveInfo.
     */
    private UISaveInfo iKeyCurrCfg = null;
    private String iLock = new String("Questo \u00e8 il lock su UIDialogSetupEngine");
		private volatile boolean LOCKED = false;

    /**
     * Filled by onFinishedGuiEvent.
     */
    private String iSelectedSetup;

    /**
     * Value of CGr taken from the setup-setup string in exec; the scheda functions append it as
     * SS(CGr(...)), and manageSetupWithScheda keeps only the Setup element when it is null or
     * "G30".
     */
    private String iComponente;

    /**
     * MODSET value, or "N" when MODSET is empty and LODEF is "No"; passed to
     * getXmlFormFilteredBySectionArray with the form filter.
     */
    private String iIsAllFreeFields;

		/**
		 * Decoded PARAMSP value, passed to the same form filter.
		 */
		private String iParameterSP;

    /**
     * Every constructor that takes a UIFunInputStructure copies its function, method and parameter
     * and then calls setOggetti, which runs exec; callers read getResult after construction.
     */
    public UIDialogSetupEngine(Dialog aDialog, UIFunInputStructure aFunInput) {
	LogManager.log(LogManager.LOGGER.SET,1,"Costruttore 3" + aFunInput);
	iParent = aDialog;
	iFunzione = aFunInput.getFunzione();
	iMetodo = aFunInput.getMetodo();
	iParametro = aFunInput.getParametro();
	iFunInput = aFunInput;
	setOggetti(aFunInput);
    }

    public UIDialogSetupEngine(Dialog aParent, GuiEventListener aGuiEventListener, UIFunInputStructure aFunInput) {
	iParent = aParent;
	iGuiEventListener = aGuiEventListener;
	iFramePrincipale = MainGuiFrame.getFocusedGuiFrame();
	iFunzione = aFunInput.getFunzione();
	iMetodo = aFunInput.getMetodo();
	iParametro = aFunInput.getParametro();
	iFunInput = aFunInput;
	setOggetti(aFunInput);
    }

    public UIDialogSetupEngine(Frame aParent, GuiEventListener aGuiEventListener, UIFunInputStructure aFunInput) {
	iParent = aParent;
	iGuiEventListener = aGuiEventListener;
	iFunzione = aFunInput.getFunzione();
	iMetodo = aFunInput.getMetodo();
	iParametro = aFunInput.getParametro();
	iFunInput = aFunInput;
	setOggetti(aFunInput);
    }

    /**
     * aFather is not stored: iParent stays null here and exec later replaces it with
     * iFramePrincipale, taken from the panel when one is given.
     */
    public UIDialogSetupEngine(Frame aFather, AbstractModulePanel aPanel, UIFunInputStructure aFunInput) {
	LogManager.log(LogManager.LOGGER.SET,1,"Costruttore 4" + aFunInput);
	iAbstractModulePanel = aPanel;
	if (iAbstractModulePanel != null) {
	    iFramePrincipale = iAbstractModulePanel.getMainFrame();
	} else {
	    iFramePrincipale = MainGuiFrame.getFocusedGuiFrame();
	}
	iFunzione = aFunInput.getFunzione();
	iMetodo = aFunInput.getMetodo();
	iParametro = aFunInput.getParametro();
	iFunInput = aFunInput;
	setOggetti(aFunInput);
    }

    public UIDialogSetupEngine(Frame aFather, UIFunInputStructure aFunInput) {
	LogManager.log(LogManager.LOGGER.SET,1,"Costruttore 5" + aFunInput);
	iFramePrincipale = MainGuiFrame.getFocusedGuiFrame();
	iFunzione = aFunInput.getFunzione();
	iMetodo = aFunInput.getMetodo();
	iParametro = aFunInput.getParametro();
	iFunInput = aFunInput;
	setOggetti(aFunInput);
    }

    /**
     * Shortcut that opens the GES.EDT flow on form RE/L-/aFormCode, using the same object as
     * script; a null aModoGrafico gives the parameter "RIS(1) EXEC_MODE()".
     */
    public UIDialogSetupEngine(Frame aParent, String aFormCode, String aModoGrafico) {
	this(aParent, "GES.EDT", "RIS(1) EXEC_MODE(" + (aModoGrafico == null ? "" : aModoGrafico) + ")", null,
		new Oggetto("RE", "L-", aFormCode, ""), null, null, null, null, null, new Oggetto("RE", "L-", aFormCode,
			""), null);
    }

    private UIDialogSetupEngine(Dialog aParent, String aFormCode, String aModoGrafico) {
	this(aParent, "GES.EDT", "RIS(1) EXEC_MODE(" + (aModoGrafico == null ? "" : aModoGrafico) + ")", null,
		new Oggetto("RE", "L-", aFormCode, ""), null, null, null, null, null, new Oggetto("RE", "L-", aFormCode,
			""), null);
    }

    /**
     * Opens GES.EDT on aForm, using the script RE/L-/aCodiceScript and the given sections to build
     * the editor structure.
     */
    private UIDialogSetupEngine(Frame aParent, GuiEventListener aGuiEventListener, Oggetto aForm, String aCodiceScript,
	    String[] aListaSezioni) {
	this(aParent, "GES.EDT", "RIS(1)", aGuiEventListener, aForm, null, null, null, null, null, new Oggetto("RE",
		"L-", aCodiceScript, ""), aListaSezioni);
    }

    private UIDialogSetupEngine(Dialog aParent, GuiEventListener aGuiEventListener, Oggetto aForm, String aCodiceScript,
	    String[] aListaSezioni) {
	this(aParent, "GES.EDT", "RIS(1)", aGuiEventListener, aForm, null, null, null, null, null, new Oggetto("RE",
		"L-", aCodiceScript, ""), aListaSezioni);
    }

    /**
     * The four private constructors differ only in parent type and in whether a description and an
     * initial setup are passed; each falls back to the main frame as listener and then runs exec.
     */
    private UIDialogSetupEngine(Frame aParent, String aMetodo, String aParametro, GuiEventListener aGuiEventListener,
	    Oggetto aForm, String aContesto, String aUtente, String aNomeSetup, Oggetto aFormDaFiltrare,
	    String[] aListaSezioni) {
	iParent = aParent;
	if (aGuiEventListener != null) {
	    iGuiEventListener = aGuiEventListener;
	} else {
	    iGuiEventListener = MainGuiFrame.getFramePrincipale();
	}
	LogManager.log(LogManager.LOGGER.SET,1,"Costruttore 7: aMetodo=" + aMetodo + " Parametro=" + aParametro + " Form=" + aForm
		+ " Contesto=" + aContesto + " utente=" + aUtente + " NomeSetup=" + aNomeSetup
		+ " Form da filtrare=" + aFormDaFiltrare + " lista sezioni= " + aListaSezioni);
	exec(aMetodo, aParametro, aForm, aContesto, aUtente, aNomeSetup, null, null, aFormDaFiltrare, aListaSezioni,
		null);
    }

    private UIDialogSetupEngine(Frame aParent, String aMetodo, String aParametro, GuiEventListener aGuiEventListener,
	    Oggetto aForm, String aContesto, String aUtente, String aNomeSetup, String aCfgDesc, String aSetup,
	    Oggetto aFormDaFiltrare, String[] aListaSezioni) {
	iParent = aParent;
	if (aGuiEventListener != null) {
	    iGuiEventListener = aGuiEventListener;
	} else {
	    iGuiEventListener = MainGuiFrame.getFramePrincipale();
	}
	LogManager.log(LogManager.LOGGER.SET,1,"Costruttore 8: aMetodo=" + aMetodo + " Parametro=" + aParametro + " Form=" + aForm
		+ " Contesto=" + aContesto + " utente=" + aUtente + " NomeSetup=" + aNomeSetup
		+ " Form da filtrare=" + aFormDaFiltrare + " lista sezioni= " + aListaSezioni);
	exec(aMetodo, aParametro, aForm, aContesto, aUtente, aNomeSetup, aCfgDesc, aSetup, aFormDaFiltrare,
		aListaSezioni, null);
    }

    private UIDialogSetupEngine(Dialog aParent, String aMetodo, String aParametro, GuiEventListener aGuiEventListener,
	    Oggetto aForm, String aContesto, String aUtente, String aNomeSetup, Oggetto aFormDaFiltrare,
	    String[] aListaSezioni) {
	iParent = aParent;
	if (aGuiEventListener != null) {
	    iGuiEventListener = aGuiEventListener;
	} else {
	    iGuiEventListener = MainGuiFrame.getFramePrincipale();
	}
	LogManager.log(LogManager.LOGGER.SET,1,"Costruttore 9: aMetodo=" + aMetodo + " Parametro=" + aParametro + " Form=" + aForm
		+ " Contesto=" + aContesto + " utente=" + aUtente + " NomeSetup=" + aNomeSetup
		+ " Form da filtrare=" + aFormDaFiltrare + " lista sezioni= " + aListaSezioni);
	exec(aMetodo, aParametro, aForm, aContesto, aUtente, aNomeSetup, null, null, aFormDaFiltrare, aListaSezioni,
		null);
    }

    private UIDialogSetupEngine(Dialog aParent, String aMetodo, String aParametro, GuiEventListener aGuiEventListener,
	    Oggetto aForm, String aContesto, String aUtente, String aNomeSetup, String aDescCfg, String aSetup,
	    Oggetto aFormDaFiltrare, String[] aListaSezioni) {
	iParent = aParent;
	if (aGuiEventListener != null) {
	    iGuiEventListener = aGuiEventListener;
	} else {
	    iGuiEventListener = MainGuiFrame.getFramePrincipale();
	}
	LogManager.log(LogManager.LOGGER.SET,1,"Costruttore 10: aMetodo=" + aMetodo + " Parametro=" + aParametro + " Form=" + aForm
		+ " Contesto=" + aContesto + " utente=" + aUtente + " DescCfg=" + aDescCfg + " NomeSetup="
		+ aNomeSetup + " Form da filtrare=" + aFormDaFiltrare + " lista sezioni= " + aListaSezioni);
	exec(aMetodo, aParametro, aForm, aContesto, aUtente, aNomeSetup, aDescCfg, aSetup, aFormDaFiltrare,
		aListaSezioni, null);
    }

    /**
     * Edits a setup already held as documents: aXmlResp becomes the initial setup text and
     * aFunzioneMetodo is used as the context key part.
     */
    public UIDialogSetupEngine(Frame aParent, String aMetodo, GuiEventListener aGuiEventListener,
	    Oggetto aForm_Servizio, String aFunzioneMetodo, String aCodiceSetup, Document aXmlForm, Document aXmlResp,
	    int aXmlRespType) {
	iParent = aParent;
	if (aGuiEventListener != null) {
	    iGuiEventListener = aGuiEventListener;
	} else {
	    iGuiEventListener = MainGuiFrame.getFramePrincipale();
	}
	iXmlRespType = aXmlRespType;
	// iIsEditable is still true at this point, so the parameter is "XMLRS(3)MODSET(W)";
	// getValoreParametro finds each name without needing a space between them.
	String aParametro = "XMLRS(3)" + "MODSET(" + (iIsEditable ? "W" : "R") + ")";
	String aSetup = null;
	try {
	    aSetup = UIXmlUtilities.writeToStringFromDocument(aXmlResp);
	} catch (IOException e) {
	    aSetup = null;
	}
	Oggetto vFormOgg = aForm_Servizio;
	// Registers the supplied structure for the service object through UIG30Utility.addForm, so
	// getXmlForm can find it without a server read.
	if (aXmlForm != null) {
	    UIG30Utility.addForm(vFormOgg, aXmlForm, true);
	}
	exec(aMetodo, aParametro, vFormOgg, aFunzioneMetodo, null, aCodiceSetup, "", aSetup, null, null, null);
    }

    public UIDialogSetupEngine(Dialog aParent, String aMetodo, GuiEventListener aGuiEventListener,
	    Oggetto aForm_Servizio, String aFunzioneMetodo, String aCodiceSetup, Document aXmlForm, Document aXmlResp,
	    int aXmlRespType) {
	iParent = aParent;
	if (aGuiEventListener != null) {
	    iGuiEventListener = aGuiEventListener;
	} else {
	    iGuiEventListener = MainGuiFrame.getFramePrincipale();
	}
	iXmlRespType = aXmlRespType;
	String aParametro = "XMLRS(3)" + "MODSET(" + (iIsEditable ? "W" : "R") + ")";
	String aSetup = null;
	try {
	    aSetup = UIXmlUtilities.writeToStringFromDocument(aXmlResp);
	} catch (IOException e) {
	    aSetup = null;
	}
	Oggetto vFormOgg = aForm_Servizio;
	if (aXmlForm != null) {
	    UIG30Utility.addForm(vFormOgg, aXmlForm, true);
	}
	exec(aMetodo, aParametro, vFormOgg, aFunzioneMetodo, null, aCodiceSetup, "", aSetup, null, null, null);
    }

    /**
     * Central dispatcher: reads the parameters, builds the form copy and key, then chooses one
     * branch by method code (read, edit, save-as, list, new, manager or message) and leaves the
     * result in iXmlSetup and iSaveInfo.
     */
    private void exec(String aMetodo, String aParametro, Oggetto aForm, String aContesto, String aUtente,
	    String aNomeCfg, String aDescrizioneCfg, String aSetup, Oggetto aFormDaFiltrare, String[] aListaSezioni,
	    String aSetupSetup) {
	// Any exception thrown while building the log line is swallowed, so logging cannot stop the
	// dispatch.
	try{
    	    LogManager.log(LogManager.LOGGER.SET,1,"Metodo=" + aMetodo + " Parametro=" + aParametro + " Form=" + aForm + " contesto=" + aContesto + " utente="
    		    + aUtente + " nomeCfg=" + aNomeCfg + " descCfg=" + aDescrizioneCfg + " Form da filtrare="
    		    + aFormDaFiltrare + " listaSez=" + aListaSezioni + "Setup="
    		    +StringUtility.replace(aSetup, "\n", " "));
	}catch(Exception e){
	    
	}
	iParametro = aParametro;

	// aSetupSetup is a parameter string; only its CGr value is kept, for the scheda functions.
	if (aSetupSetup != null) {
	    Hashtable<String, String> vParamVarList = UIFunInputStructure.buildParamVarsList(aSetupSetup);
	    iComponente = vParamVarList.get("CGr");
	}

	boolean vIsLoadDefault = !"No".equals(getValoreParametro(iParametro, "LODEF"));
		
		boolean vIsBatchMode = false;
		String vExecMode = getValoreParametro(iParametro, EXEC_MODE); 
		// Batch mode when EXEC_MODE equals the batch mode constant ignoring case, or when messages
		// are globally disabled; it sends errors to the log only and makes any method except
		// ACT.GTK take the plain read branch.
		vIsBatchMode = UIFunInputStructure.GRAPH_MODE_BCH.equalsIgnoreCase(vExecMode) || MainApplication.isMessagesDisabled();
		
	String vSetupMode = getValoreParametro(iParametro, Telbetix.smeui.uisetup.UIDialogSetupEngine.SETUP_MODE);
	// Only the exact value "R" makes the setup read-only; a missing MODSET leaves it editable.
	iIsEditable = !"R".equals(vSetupMode);
	iIsAllFreeFields = vSetupMode;
	// Example: parameter "LODEF(No)" with no MODSET gives iIsAllFreeFields "N"; the check here
	// ignores case.
	if (StringUtility.isEmpty(iIsAllFreeFields) && "No".equalsIgnoreCase(getValoreParametro(iParametro, "LODEF"))) {
	    iIsAllFreeFields ="N";
	}
	// getValoreParametro stops at the first ')', so a value with parentheses can only arrive
	// encoded; decodeParameter turns __openPar__ and __closePar__ back into them.
	iParameterSP = decodeParameter(getValoreParametro(iParametro, SP_PARAM));
	if (aMetodo != null)
	    iMetodo = aMetodo;
	else
	    iMetodo = "GES.EDT";
	// A fresh copy is kept so later changes to iOggForm do not touch the caller's object.
	if (aForm != null) {
	    iOggForm = new Oggetto(aForm.getTipo(), aForm.getParametro(), aForm.getCodice(), aForm.getDescrizione());
	    iOggFormTipo = new Oggetto("OG", "RE", iOggForm.getParametro(), "");
	}
	// When the form object cannot be found on the server the result is EMPTY_XML and exec returns
	// before the channel iCom is created.
	if (!TelbetixUtility.existObject(MainGuiFrame.getClientSessionID(), iOggForm)) {
	    showErrorMessageOrLog(this, iFramePrincipale, vIsBatchMode, LangManager.getMessage("LAB.0196"));
	    iXmlSetup = EMPTY_XML;
	    return;
	}
	// A type set by a constructor or by manageWizardObject is kept; only -1 is decoded from XMLRS.
	if (iXmlRespType == -1) {
	    String vRespType = getValoreParametro(iParametro, Telbetix.smeui.uisetup.UIDialogSetupEngine.XML_RESPONSE_TYPE);
	    iXmlRespType = XmlResponseType.decodeXmlRespType(vRespType);
	}
	// The script object supplies the structure in getXmlForm and takes part in the scheda test; it
	// falls back to the form itself when no script code is given.
	if (aFormDaFiltrare != null && StringUtility.isNotEmpty(aFormDaFiltrare.getCodice())) {
	    iOggScript = aFormDaFiltrare;
	} else {
	    iOggScript = iOggForm;
	}
	iArraySezioniForm = aListaSezioni;

	// Computed before any default is filled in, so it records whether the caller named any key
	// part at all.
	boolean vKeyIsEmpty = StringUtility.isEmpty(aContesto) && StringUtility.isEmpty(aUtente)
		&& StringUtility.isEmpty(aNomeCfg);
	// Context falls back to the environment description and then to "**"; the user falls back to
	// the logged-in user and then to "**"; the name goes straight to "**".
	if (StringUtility.isEmpty(aContesto)) {
	    aContesto = MainGuiFrame.getDescAmbiente();
	}
	if (StringUtility.isEmpty(aContesto)) {
	    aContesto = DEFAULT_CONTEXT;
	}
	if (StringUtility.isEmpty(aUtente)) {
	    aUtente = MainGuiFrame.getUser();
	}
	if (StringUtility.isEmpty(aUtente)) {
	    aUtente = DEFAULT_USER_NAME;
	}
	if (StringUtility.isEmpty(aNomeCfg)) {
	    aNomeCfg = DEFAULT_CFG_NAME;
	}
	
	// Unless the scheda manager is used, each key part is cut to 15 characters, e.g. a
	// 17-character user name keeps its first 15.
	if (!usaSchedaComeGestoreSetup()) {
	    if (aContesto.length() > 15)
		aContesto = aContesto.substring(0, 15);
	    if (aUtente.length() > 15)
		aUtente = aUtente.substring(0, 15);
	    if (aNomeCfg.length() > 15)
		aNomeCfg = aNomeCfg.substring(0, 15);
	}
	if (iParent == null) {
	    iParent = iFramePrincipale;
	}
	// The channel is bound to the client session with an empty server session id and the CFSER_02
	// function; every later read and save goes through it.
	String vServerSessionID = "";
	iCom = new CfWebComunication(MainGuiFrame.getClientSessionID(), vServerSessionID, "CFSER_02");
	// A "?" name becomes an empty string; this runs after the "**" default, so only an explicit
	// "?" is affected.
	if ("?".equals(aNomeCfg)) {
	    aNomeCfg = "";
	}
	// Branch order matters: ACT.GTK is checked before batch mode, so a batch ACT.GTK still reads
	// by configuration object, and ACT.EDT reaches this second branch only when iOggCfg exists on
	// the server.
	if (MET_ACT_GET_KEY.equals(iMetodo)) {
	    iXmlSetup = readCfg(iOggForm, iOggCfg, false);
	} else if (MET_ACT_GET.equals(iMetodo) || MET_ACT_GET_VIEW.equals(iMetodo) || vIsBatchMode) {
	    // Decodifica in caso di struttura multilivello.
	    iXmlSetup = getXmlSetup(aSetup, iOggForm, iOggCfg, aContesto, aUtente, aNomeCfg);
	    // Conversion acts only when the response type is 8; other types return the text unchanged.
	    iXmlSetup = convertiFormatoRisposte(iXmlSetup, iXmlRespType);
	    // Exit mode 1 tells manageWizardObject that a setup was obtained.
	    iExitMode = 1;
	} else if (MET_ACT_EDIT.equals(iMetodo) && TelbetixUtility.existObject(MainGuiFrame.getClientSessionID(), iOggCfg)) {
	    // apri editor risposte con valorizzazione delle risposte presenti
	    // nella configurazione
	    String vG30Params = getG30Params();
	    // Opens the editor with a lock (aWithLock true, so the read uses REC.LEV) on the existing
	    // configuration.
	    EditResult vEditResult = editCfg(iParent, iOggForm, iOggCfg, true, vG30Params, false);
	    String vSetup = vEditResult.getSetup();
	    Document vCfgDoc = UIXmlUtilities.buildDocumentFromXmlString(vSetup);
	    if (iIsEditable) {
		// Salva setup..
		if (vSetup != null) {
		    // Result 1 is the confirmed exit; only then is the edited setup saved back under the
		    // same configuration object.
		    if (vEditResult.getResult() == 1) {
			boolean vResult = saveCfg(vSetup, iOggForm, iOggCfg, iContextDesc, aUtente, aNomeCfg);
			if (!vResult) {
			    ExtendedOptionPane.showErrorDialog(iParent, LangManager.getMessage("MSG.0002"), LangManager
				    .getMessage("MSG.0186", new String[]{iOggCfg.toString()}));
			}
		    }
		}
	    }
	    try {
		iXmlSetup = UIXmlUtilities.writeToStringFromDocument(vCfgDoc);
				// The key comes from the Key element of the edited setup; when it has none, the
				// key parts resolved above are used.
				iSaveInfo = getSaveInfoFromSetup(iXmlSetup);
				if (iSaveInfo == null)
					iSaveInfo = getSaveInfo(aContesto, aUtente, aNomeCfg, aDescrizioneCfg, iParametro, iIsAdvancedMode);
	    } catch (IOException e) {
		iXmlSetup = EMPTY_XML;
		}
	} else if (MET_ACT_SAVE_AS.equals(iMetodo)) {
	    // The supplied setup is used as is; only when none is given is it read from the server.
	    iXmlSetup = aSetup;
	    if (iXmlSetup == null) {
		iXmlSetup = getXmlSetup(aSetup, iOggForm, iOggCfg, aContesto, aUtente, aNomeCfg);
	    }
	    // When the caller named no key part, the key is taken from the setup; otherwise from the
	    // resolved parts. saveAs then asks the user and returns the re-read result or EMPTY_XML.
	    if (vKeyIsEmpty) {
		iSaveInfo = getSaveInfoFromSetup(iXmlSetup);
	    } else {
		iSaveInfo = getSaveInfo(aContesto, aUtente, aNomeCfg, aDescrizioneCfg, iParametro, iIsAdvancedMode);
	    }
	    iXmlSetup = saveAs(iXmlSetup, iOggForm, iSaveInfo);
	} else {
	    // Reads from the server only when no setup was supplied and the method is not a list,
	    // save-as or new.
	    boolean vReadSetup = StringUtility.isEmpty(aSetup) && !MET_ACT_CFG_LIST.equals(iMetodo)
		    && !MET_ACT_CFG_LIST_ALL.equals(iMetodo) && !MET_CFG_LIS_ALL.equals(iMetodo)
		    && !MET_ACT_SAVE_AS.equals(iMetodo) && !MET_ACT_NEW.equals(iMetodo);
	    if (vReadSetup) {
		iXmlSetup = getXmlSetup(aSetup, iOggForm, iOggCfg, aContesto, aUtente, aNomeCfg);
		iXmlSetupReceived = iXmlSetup;
	    }
	    // A supplied setup goes through getXmlSetup as well, which parses and re-serialises it, or
	    // keeps the text when it cannot be parsed.
	    if (aSetup != null) {
		iXmlSetup = getXmlSetup(aSetup, iOggForm, iOggCfg, aContesto, aUtente, aNomeCfg);
		iXmlSetupReceived = iXmlSetup;
	    }

	    // When the caller gave a key, iSaveInfo follows it and iKeyCurrCfg holds the key of the
	    // setup actually loaded, which may differ after a fallback read.
	    if (!vKeyIsEmpty) {
		iSaveInfo = getSaveInfo(aContesto, aUtente, aNomeCfg, aDescrizioneCfg, aParametro, iIsAdvancedMode);
		iKeyCurrCfg = getSaveInfoFromSetup(iXmlSetup);
	    } else {
		iSaveInfo = getSaveInfoFromSetup(iXmlSetup);
				if (iSaveInfo == null)
					iSaveInfo = getSaveInfo(aContesto, aUtente, aNomeCfg, aDescrizioneCfg, aParametro, iIsAdvancedMode);
	    }
	    // se il contesto, utente e nome cfg fornite coincidono con quelle
	    // della cfg corrente iKeyCurrCfg viene assegnato a null
	    if (iSaveInfo != null && iKeyCurrCfg != null
		    && StringUtility.equals(iKeyCurrCfg.getCodice1(), iSaveInfo.getCodice1())
		    && StringUtility.equals(iKeyCurrCfg.getCodice2(), iSaveInfo.getCodice2())
		    && StringUtility.equals(iKeyCurrCfg.getCodice3(), iSaveInfo.getCodice3())) {
		// Keys match on all three codes, so no separate current key is kept.
		iKeyCurrCfg = null;
	    }
	    // Derives a CF object from the setup when the given one is absent or unknown; see
	    // getOggCfgFromKey4.
	    if (!TelbetixUtility.existObject(MainGuiFrame.getClientSessionID(), iOggCfg)) {
		iOggCfg = getOggCfgFromKey4(iOggForm, iXmlSetup,aDescrizioneCfg);
	    }
	    // The MODE parameter is read only here, after the getSaveInfo calls above, which therefore
	    // used the previous value of iIsAdvancedMode.
	    String vMode = iFunInput != null ? iFunInput.getParamValue("MODE") : "";
	    iIsAdvancedMode = ADVANCED_MODE.equals(vMode);
	    // The list query and object type are stored in iSaveInfo so the selection dialogs list
	    // this form's configurations.
	    String vQuery = getQuery(aContesto, aUtente);
	    iSaveInfo.setListObjectParameters(iOggCfg.getTipo(), iOggCfg.getParametro(), vQuery);

	    iSaveInfo.setTitleListObject(LangManager.getMessage("LAB.0198"));
	    iSaveInfo.setFocusOnFirstEmptyField(true);
	    if (StringUtility.isEmpty(iContextDesc)) {
			iContextDesc = getValoreParametro(iParametro, Telbetix.smeui.uisetup.UIDialogSetupEngine.CONTEXT_DESC);
	    }
	    // List methods put the list (or the list with contents) in iXmlSetup and open no editor.
	    if (MET_ACT_CFG_LIST.equals(iMetodo) || MET_ACT_CFG_LIST_ALL.equals(iMetodo)
		    || MET_CFG_LIS_ALL.equals(iMetodo)) {
		chooseSetup();
	    } else {
		// Reached only with an empty method string, since a null method became GES.EDT earlier.
		if (StringUtility.isEmpty(iMetodo)) {
		    if (!MainApplication.isMessagesDisabled()) {
			buildDialogSetup();
		    }
		} else if (MET_ACT_EDIT.equals(iMetodo)) {
		    // Here the lock follows editability: a read-only setup is opened without REC.LEV and
		    // is never saved.
		    EditResult vEditResult = editCfg(iParent, iOggForm, iOggCfg, iIsEditable, getG30Params(), false);
		    String vSetup = vEditResult.getSetup();			
		    if (vSetup != null && iIsEditable) {
			if (vEditResult.getResult() == 1) {
			    boolean vResult = saveCfg(vSetup, iOggForm, iOggCfg, iContextDesc, aUtente, aNomeCfg);
			    if (!vResult) {
				ExtendedOptionPane.showErrorDialog(iParent, LangManager.getMessage("MSG.0002"),
					LangManager.getMessage("MSG.0186", new String[]{iOggCfg.toString()}));
			    }
			}
		    }
		    iXmlSetup = vSetup;
		}else if (MET_ACT_NEW.equals(iMetodo)) {
		    // With messages disabled nothing can be asked, so the result is EMPTY_XML.
		    if (MainApplication.isMessagesDisabled()) {
			iXmlSetup = EMPTY_XML;
		    } else {
			    // aIsNew true opens the editor with no configuration document, so every field
			    // starts blank.
			    EditResult vEditResult = editCfg(iParent, iOggForm, null, false, getG30Params(), true);
			    String vSetup = vEditResult.getSetup();			
			    if ( vSetup != null && vEditResult.getResult() == 1) {
				UIDialogSave vDlgSave = null;
				// iSaveInfo is rebuilt from its own codes and description before the save dialog;
				// the dialog's parent type follows iParent.
				iSaveInfo = getSaveInfo(iSaveInfo.getCodice1(), iSaveInfo.getCodice2(), iSaveInfo.getCodice3(), iSaveInfo.getDescrizione(), iParametro, iIsAdvancedMode);
				if(iParent == null){
				    vDlgSave = new UIDialogSave(iFramePrincipale,iSaveInfo);
				}else if (iParent instanceof Dialog){
				    vDlgSave = new UIDialogSave((Dialog)iParent,iSaveInfo);
				}else{
				    vDlgSave = new UIDialogSave((Frame)iParent,iSaveInfo);
				}
				
				iSaveInfo = vDlgSave.getResponse();
				if (iSaveInfo != null ) {
				    // A null answer from the save dialog skips saving; otherwise
				    // saveAsCfgCurrentSaveInfo handles overwrite questions and the server calls.
				    boolean vResult = saveAsCfgCurrentSaveInfo(vSetup, iParent);
				    if (!vResult) {
					ExtendedOptionPane.showErrorDialog(iParent, LangManager.getMessage("MSG.0002"),
						LangManager.getMessage("MSG.0186", new String[]{iOggCfg.toString()}));
				    }
				}
			}
			
		    }
		} else if (StringUtility.startsWith(iMetodo, FUN_ACT)) {
		    // With messages disabled no dialog can open, so an unhandled ACT method yields
		    // EMPTY_XML.
		    if (MainApplication.isMessagesDisabled()) {
		    	iXmlSetup = EMPTY_XML;
		    } else {
		    	// caso di azione non gestita, forza l'apertura del setup come se
		    	// si trattasse di un gestione
		    	buildDialogSetup();
		    }
		} else if (MET_GES.equals(iMetodo) || MET_GES_GES.equals(iMetodo)) {
		// The scheda replaces the manager dialog whenever usaSchedaComeGestoreSetup allows it.
		if(usaSchedaComeGestoreSetup()){
			manageSetupWithScheda();
		}else{
			buildDialogSetup();
		}
		} else if (MET_GES_EDT.equals(iMetodo)) {
		    // The argument is true only when the caller gave no key and no setup was loaded.
		    buildDialogEdit(vKeyIsEmpty && iXmlSetup == null);
		} else if (!MET_GES_NO_WINDOW.equals(iMetodo)) {
		    // Any other method except GES.NOW produces an informational message naming the
		    // function and method; GES.NOW ends here with no window.
		    showMessage(iFramePrincipale, iParent, LangManager.getMessage("MSG.0202",
			    new String[]{iFunzione, iMetodo}), DIALOG_TITLE, JOptionPane.INFORMATION_MESSAGE);
		}
	    }
	}
    }

		/**
		 * Indica se usare la scheda come gestore dei setup
		 */
	public static boolean usaSchedaComeGestoreSetup(Oggetto aOggForm, Oggetto aOggScp) {
		// Checks in order: no form gives false; the three L- forms GRA_EMU, GRA_EXD and GRA_G30
		// give false; one specific script code with a U-/A form gives true; otherwise the
		// USA_SCHEDA_VAR variable decides.
		if (aOggForm == null)
			return false;
		else if ("L-".equalsIgnoreCase(aOggForm.getParametro()) && "GRA_EMU".equalsIgnoreCase(aOggForm.getCodice())
			|| "L-".equalsIgnoreCase(aOggForm.getParametro()) && "GRA_EXD".equalsIgnoreCase(aOggForm.getCodice())
			|| "L-".equalsIgnoreCase(aOggForm.getParametro()) && "GRA_G30".equalsIgnoreCase(aOggForm.getCodice()))
			return false;
		else if (aOggScp != null && "B\u00a3EQRY".equals(aOggScp.getCodice())
			&& "U-".equalsIgnoreCase(aOggForm.getParametro()) && "A".equalsIgnoreCase(aOggForm.getCodice()))
			return true;
		else
			return USA_SCHEDA.equals(UIVariableManager.getVarValue(USA_SCHEDA_VAR));
	}
	
	/**
	 * Instance form of the test, using the current form and script objects.
	 */
	public boolean usaSchedaComeGestoreSetup() {
		return usaSchedaComeGestoreSetup(iOggForm, iOggScript);
	}

    private boolean manageSetupWithScheda_TEST() {
	SwingWorker worker = new SwingWorker() {
	    public Object construct() {
		manageSetupWithScheda();
		return iIsSetupSelectedByScheda;
	    }
	};
	worker.start();
	return iIsSetupSelectedByScheda;
    }

    /**
     * Null until manageSetupWithScheda finds a Setup element in the returned XML, then TRUE.
     */
    private Boolean iIsSetupSelectedByScheda = null;

    /**
     * Apre la gestione dei setup in scheda
     * 
     * @return true se un setup \u00e8 stato scelto, false altrimenti
     */
    public boolean manageSetupWithScheda() {
	boolean vSetupSelected = false;
	iIsSetupSelectedByScheda = null;
	LOCKED = true;
	// The structure string is the script code followed by "/" and the sections joined by commas,
	// e.g. code "ABC" with sections {"S1","S2"} gives "ABC/S1,S2"; with no sections it is just
	// "ABC".
	String vStruttura = iOggScript.getCodice();
	if (iArraySezioniForm != null && iArraySezioniForm.length > 0) {
	    for (int i = 0; i < iArraySezioniForm.length; i++) {
		if (i == 0)
		    vStruttura += "/";
		vStruttura += iArraySezioniForm[i];
		if (i + 1 < iArraySezioniForm.length)
		    vStruttura += ",";
	    }
	}
	// Requires iSaveInfo to be set, since its first code supplies the context Con(...).
	String funScelta = "A(EMU;LOA20_SE;SCH) P(Str(" + vStruttura + ") Con(" + iSaveInfo.getCodice1() + ")) W(Yes)";
	if (iComponente == null && iFunInput != null) {
	    LogManager.logSYSOUT("open Sch setup: " + iFunInput);
	}
	if (StringUtility.isNotEmpty(iComponente)) {
	    funScelta += " SS(CGr(" + iComponente + "))";
	}
	UIFunctionDecoder vFunDec = new UIFunctionDecoder(funScelta);
	UIFunInputStructure vFunInput = vFunDec.getFunInput();
	// Type 8 setups are already in attribute-value form; other types are flattened before being
	// passed as input.
	if (iXmlSetup != null) {
	    String vSetupFormatoAttributoValore = null;
	    if (iXmlRespType == 8) {
		vSetupFormatoAttributoValore = iXmlSetup;
	    } else {
		vSetupFormatoAttributoValore = UIG30Utility.convertMultiLevelCfg2FlatCfg(iXmlSetup);
	    }
	    vFunInput.setInput(vSetupFormatoAttributoValore);
	}
	LogManager.log(LogManager.LOGGER.SET,1,"apertura scheda LOA20. F invocata:" + vFunInput);
	String vXmlSelected = null;
	if (iFramePrincipale != null) {
	    vXmlSelected = UIXmlProvider.readXml(iFramePrincipale,vFunInput);
	} else {
	    vXmlSelected = UIXmlProvider.readXml(MainGuiFrame.getFramePrincipale(), vFunInput);
	}

	LogManager.log(LogManager.LOGGER.SET,1,"XML setup restituito da scheda: " + vXmlSelected);
	try {
	    // An empty answer or the text "XMLFINE" counts as no selection and leaves iXmlSetup
	    // unchanged.
	    if (StringUtility.isNotEmpty(vXmlSelected) && vXmlSelected != null && !"XMLFINE".equals(vXmlSelected.trim())) {
		try {
		    Document vSelectedRow = UIXmlUtilities.buildDocumentFromXmlString(vXmlSelected);
		    Element vSetup = (Element) vSelectedRow.selectSingleNode("/Setup/Program/*/Setup");
		    if (vSetup != null) {
			vSetupSelected = true;
			// In editing methods without a component, or with G30, only the chosen Setup element
			// is kept, wrapped in Base/SecList so the editor reads it like a stored SecList;
			// otherwise the whole answer is kept.
			if (isEditingMode(iMetodo) && (iComponente == null || "G30".equals(iComponente))) {
			    iXmlSetup = vSetup.asXML();
			    iXmlSetup = "<Base><SecList>" + iXmlSetup + "</SecList></Base>";
			    iIsSetupSelectedByScheda = new Boolean(true);
			} else {
			    iIsSetupSelectedByScheda = new Boolean(true);
			    iXmlSetup = vXmlSelected;
			}
		    }
		} catch (Exception exc) {
		    LogManager.error(exc);
		}
	    }
	} catch (Exception e) {
	    LogManager.error(e);
	}
	return vSetupSelected;
    }

		/**
		 * Salva il setup con la scheda LOA20_SE
		 */
		public boolean saveSetupWithLOA20_SE(String aName, String aXmlSetup) {
			// Builds the structure string the same way as manageSetupWithScheda.
			iIsSetupSelectedByScheda = null;
			String vStruttura = iOggScript.getCodice();
			if (iArraySezioniForm != null && iArraySezioniForm.length > 0) {
				for (int i = 0; i < iArraySezioniForm.length; i++) {
					if (i == 0)
						vStruttura += "/";
					vStruttura += iArraySezioniForm[i];
					if (i + 1 < iArraySezioniForm.length)
						vStruttura += ",";
				}
			}

	// The write function carries structure, context, current user and name, with "**" when aName
	// is null or blank.
	StringBuilder funSalvataggio = new StringBuilder ("A(EMU;LOA20_SE;WRI)");
				funSalvataggio.append(	" P(");
				funSalvataggio.append(  "Str(" + vStruttura +") ");
				funSalvataggio.append(  "Con(" + iSaveInfo.getCodice1()+") ");
				funSalvataggio.append(  "Ute(" + MainGuiFrame.getUser() + ") ");
				funSalvataggio.append(  "Nam(" + (aName != null && aName.trim().length() != 0 ? aName : "**") + ") ");
				funSalvataggio.append(  "GesCon(1) NRis(1))");
				funSalvataggio.append(" G(DLG)");

	if (StringUtility.isNotEmpty(iComponente)) {
	    funSalvataggio.append(" SS(CGr(" + iComponente + "))");
	}

	// When aXmlSetup is null nothing is sent, yet true is returned.
	if (aXmlSetup != null) {
	    iXmlSetup = aXmlSetup;
	    String vSetupFormatoAttributoValore = null;
	    if (iXmlRespType == 8) {
		vSetupFormatoAttributoValore = iXmlSetup;
	    } else {
		vSetupFormatoAttributoValore = UIG30Utility.convertMultiLevelCfg2FlatCfg(iXmlSetup);
	    }
	    funSalvataggio.append(" INPUT(").append(vSetupFormatoAttributoValore).append(")");

	    UIFunctionDecoder vFunDec = new UIFunctionDecoder(funSalvataggio.toString());
	    UIFunInputStructure vFunInput = vFunDec.getFunInput();
	    LogManager.log(LogManager.LOGGER.SET,1,"Salvataggio setup con scheda LOA20. F invocata:" + vFunInput);
	    MainGuiFrame vFramePrincipale = iFramePrincipale != null ? iFramePrincipale : MainGuiFrame.getFramePrincipale();
	    // The function is handed to the main frame as text; its outcome is not read here.
	    vFramePrincipale.guiActionRequested(vFunInput.toString());
	}
	return true;
    }

    /**
     * Methods that open the editor; manageSetupWithScheda uses this to decide how much of the
     * chosen XML to keep.
     */
    private boolean isEditingMode(String metodo) {
	return MET_GES.equals(metodo) || MET_GES_EDT.equals(metodo) || MET_GES_GES.equals(metodo)
		|| MET_ACT_EDIT.equals(metodo);
    }

    /**
     * Parses, converts and re-serialises; on any exception the input string is returned unchanged.
     */
    public static String convertiFormatoRisposte(String xmlSetup, int xmlRespType) {
	String vResult = xmlSetup;
	try {
	    Document vDocSetup = UIXmlUtilities.buildDocumentFromXmlString(xmlSetup);
	    vDocSetup = convertiFormatoRisposte(vDocSetup, xmlRespType);
	    vResult = UIXmlUtilities.writeToStringFromDocument(vDocSetup);
	} catch (Exception exc) {
	    LogManager.error(exc);
	}
	return vResult;
    }

    /**
     * Acts only for type 8 when no SecList/Setup exists yet, and turns the answers into a single
     * Setup element whose attributes are question codes with their answers.
     */
    public static Document convertiFormatoRisposte(Document aDocSetup, int xmlRespType) {
	try {
	    Element vSecList = (Element) aDocSetup.selectSingleNode("/*/SecList");
	    Element vSetup = (Element) aDocSetup.selectSingleNode("/*/SecList/Setup");
	    List vRisposte = aDocSetup.selectNodes("/*/Risposte/Risposta");
	    if (xmlRespType == 8 && vSetup == null) {
		// A SecList holding one child: that child is copied under the name Setup and the original
		// removed.
		if (vSecList != null && vSecList.elements().size() == 1) {
		    Element vNode = (Element) vSecList.elements().get(0);
		    vSecList.add(vNode.createCopy("Setup"));
		    vNode.detach();
		} else if (vRisposte != null && vRisposte.size() > 0) {
		    // Answers in the Risposte form: each <Risposta Dom="A" Ris="1"/> becomes attribute
		    // A="1" on a new Setup element, with SecList created if missing.
		    if (vSecList == null)
			vSecList = aDocSetup.getRootElement().addElement("SecList");
		    vSetup = vSecList.addElement("Setup");
		    // ciclo all'inverso per mantenere l'ordine in SecList
		    for (int i = vRisposte.size() - 1; i >= 0; i--) {
			Element vRis = (Element) vRisposte.get(i);
			vSetup.addAttribute(vRis.attributeValue("Dom"), vRis.attributeValue("Ris"));
			vRis.detach();
		    }
		    // The emptied Risposte container is removed too, so only the SecList form remains.
		    aDocSetup.getRootElement().element("Risposte").detach();
		} else if (vSecList != null && vSecList.elements().size() > 1) {
		    // trasformazione in formato dati lista
		    List vDomList = vSecList.selectNodes("//Dom");
		    // The Dom list was gathered with a path starting with //, which matches Dom elements
		    // anywhere in the document, not only under SecList.
		    vSetup = vSecList.addElement("Setup");
		    for (int j = 0; j < vDomList.size(); j++) {
			Element vDomElem = (Element) vDomList.get(j);
			Element vRis = vDomElem.element("Ris");
			// A Dom without Ris adds nothing; a Ris without Code adds an empty value.
			if (vRis != null)
			    vSetup.addAttribute(vDomElem.attributeValue("Code"), vRis.attributeValue("Code", ""));
		    }
		    // elimina i vecchi elementi di SecList
		    List vElemList = vSecList.elements();
		    // Walking backwards keeps the remaining indexes valid as detached elements leave the
		    // list.
		    for (int i = vElemList.size() - 1; i >= 0; i--) {
			Element vElem = (Element) vElemList.get(i);
			if (!"Setup".equals(vElem.getName())) {
			    vElem.detach();
			}
		    }
		}
	    }
	} catch (Exception exc) {
	    LogManager.error(exc);
	}
	return aDocSetup;
    }

    private Oggetto getOggCfgFromKey4(Oggetto aOggForm, String aXmlSetup, String aDescrizioneCfg) {
	Oggetto vOggCfg = new Oggetto("CF", "", "", "");
	vOggCfg.setParametro(aOggForm.getParametro() + aOggForm.getCodice());
	if (aXmlSetup != null && aXmlSetup.indexOf("<Key") > 0) {
	    Document vSetupDoc = UIXmlUtilities.buildDocumentFromXmlString(aXmlSetup);
	    if (vSetupDoc != null) {
		Element vKey4 = (Element) vSetupDoc.selectSingleNode("/*/Key/K4");
		if (vKey4 != null) {
		    vOggCfg.setCodice(vKey4.attributeValue("Codice", ""));
		    if(StringUtility.isEmpty(aDescrizioneCfg)){
			aDescrizioneCfg = vKey4.attributeValue("Testo", "");
		    }
		}
	    }
	}
	return vOggCfg;
    }

    /**
     * Shows the save dialog unless messages are disabled, in which case aSaveInfo is used as
     * given; a null key yields EMPTY_XML without contacting the server.
     */
    public String saveAs(String aSetup, Oggetto iOggForm, UISaveInfo aSaveInfo) {
	String vXmlSetup = null;
	if (!MainApplication.isMessagesDisabled()) {
	    UIDialogSave vDlgSave = new UIDialogSave(iFramePrincipale, aSaveInfo);
	    aSaveInfo = vDlgSave.getResponse();
	}
	if (aSaveInfo == null) {
	    vXmlSetup = EMPTY_XML;
	    return vXmlSetup;
	}
	iSaveInfo = aSaveInfo;
	saveAsCfgCurrentSaveInfo(aSetup, null);
	// After the save, iAS400XmlResponse holds either the REC.LET re-read or EMPTY_XML, and that
	// document becomes the result.
	try {
		vXmlSetup = UIXmlUtilities.writeToStringFromDocument(iAS400XmlResponse);
	} catch (IOException e) {
	    LogManager.error("Xml non valido: " + (iAS400XmlResponse != null ? iAS400XmlResponse.asXML() : "NULLO"));
	    if (MainApplication.DEBUG) {
		LogManager.error(e);
	    }
	    vXmlSetup = EMPTY_XML;
	} catch (Exception exc) {
	    LogManager.error("Xml non valido: " + (iAS400XmlResponse != null ? iAS400XmlResponse.asXML() : "NULLO"));
	    if (MainApplication.DEBUG) {
		LogManager.error(exc);
	    }
	    vXmlSetup = EMPTY_XML;
	}
	return vXmlSetup;
    }

    /**
     * Costruisce una struttura SaveInfo a partire dall'elemento Key dell'xml
     * di setup.
     * 
     * @param aSetup
     * @return SaveInfo costruito dalla chiave ma NULLO se Key non presente o
     *         non valorizzata!!
     */
    public UISaveInfo getSaveInfoFromSetup(String aSetup) {
	Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(aSetup);
	UISaveInfo vSaveInfo = null;
	if (vDoc != null) {
	    Element vKey = (Element) vDoc.selectSingleNode("/*/Key");
	    // A Key element with no children also gives null.
	    if (vKey != null && vKey.elements().size() > 0) {
		vSaveInfo = new UISaveInfo(vKey);
	    }
	}
	return vSaveInfo;
    }

    /**
     * A supplied setup wins: it is parsed and re-serialised, or returned as raw text when
     * unparsable. Otherwise the setup is read from the server, by configuration object when it
     * exists, else by context, user and name.
     */
    private String getXmlSetup(String aSetup, Oggetto aOggForm, Oggetto aOggCfg, String aContesto, String aUtente,
	    String aNomeCfg) {
	String vXmlSetup = null;
	Document vCfgDoc = null;
	// The early return skips the G30 removal and the GTW viewer below.
	if (aSetup != null && StringUtility.isNotEmpty(aSetup)) {
	    vCfgDoc = UIXmlUtilities.buildDocumentFromXmlString(aSetup);
	    if (vCfgDoc != null) {
		try {
		    vXmlSetup = UIXmlUtilities.writeToStringFromDocument(vCfgDoc);
		} catch (IOException e) {
		    vXmlSetup = EMPTY_XML;
		}
	    } else {
		LogManager.error("Errore nella definizione dell'XML di setup fornito.");
		vXmlSetup = aSetup;
	    }
	    return vXmlSetup;
	} else {
	    vXmlSetup = EMPTY_XML;
	}
	// With an empty form code no read happens and EMPTY_XML is returned.
	if (StringUtility.isNotEmpty(aOggForm.getCodice())) {
	    if (TelbetixUtility.existObject(MainGuiFrame.getClientSessionID(), aOggCfg)) {
		// legge cfg partendo dal suo oggetto..(K4=tipo/param/codice
		// dell'oggetto)
		vCfgDoc = iCom.readConfig("REC.LET", aOggForm, null, null, null, aOggCfg);
	    } else {
		// Parameter RIS(1) switches the key read to REC.LET.R; any other value keeps REC.LET.
		String vMetodoLettura = "REC.LET";
		if ("1".equals(getValoreParametro(iParametro, "RIS")))
		    vMetodoLettura += ".R"; 
		vCfgDoc = iCom.readConfig(vMetodoLettura, aOggForm, new Oggetto("**", "", aContesto, ""), new Oggetto("OJ",
			"*USRPRF", aUtente, ""), new Oggetto("**", "", aNomeCfg, ""), null);
	    }
	    try {
		Element vSetupG30 = (Element) vCfgDoc.selectSingleNode("/*/Setup/Program/G30");
		if (vSetupG30 != null) {
		    vSetupG30.detach();
		}
		vXmlSetup = UIXmlUtilities.writeToStringFromDocument(vCfgDoc);
	    } catch (IOException e) {
		vXmlSetup = EMPTY_XML;
	    } catch (NullPointerException exc) {
		// A null document from readConfig lands here and also yields EMPTY_XML.
		vXmlSetup = EMPTY_XML;
	    }
	}
	// ACT.GTW also shows the (formatted) setup in an XML viewer.
	if (MET_ACT_GET_VIEW.equals(iMetodo)) {
	    XmlDebug vXmlDebug = new XmlDebug();
	    vXmlDebug.showXml(formatSetup(vXmlSetup));
	}

	return vXmlSetup;
    }

    private void chooseSetupSCH() {
	LOCKED = true;
	String vFunLista = "F(EXB;JA_00_01;ACT.LIS) " + "1(RE;" + iOggForm.getParametro()
		+ ";" + iOggForm.getCodice() + ")" + " 2(" + DEFAULT_CONTEXT + ";;" + iSaveInfo.getCodice1() + ")"
		+ " 3(OJ;*USRPRF;" + iSaveInfo.getCodice2() + ")";
	String funScelta = "F(EXD;*SCO;) 1(;;)" + "2(MB;SCP_SCH;LOCEXB_SCE)" + " P(Fun(" + vFunLista + ")) G(DLG)";
	FunctionToGuiEventDecoder funDec = new FunctionToGuiEventDecoder(this);
	GenericGuiEvent vEvt = funDec.getGuiEvent(funScelta);
	vEvt.addGuiEventFinishedListener(this);
	if (iGuiEventListener != null) {
	    iGuiEventListener.guiActionRequested(vEvt);
	} else {
	    SessionManager.getInstance().getTransaction().guiActionRequested(vEvt);
	}
	try {
	    synchronized (iLock) {
		if (LOCKED) {
		    LogManager.logSYSOUT("********* chooseSetupSCH - Loccato in attesa della risposta ******** ");
		    iLock.wait();
		}
	    }
	} catch (InterruptedException e) {
	}
	try {
	    if (iSelectedSetup != null) {
		Document vSelectedRow = UIXmlUtilities.buildDocumentFromXmlString(iSelectedSetup);
		Element vRow = vSelectedRow.getRootElement();
		String vFld = vRow.attributeValue("Fld", "");
		String vCodice = vFld.substring(0, vFld.indexOf('|'));
		iOggCfg.setCodice(vCodice);
		Document vTmp = iCom.readConfig("REC.LET", iOggForm, null, null, null, iOggCfg);
		iXmlSetup = UIXmlUtilities.writeToStringFromDocument(vTmp);
	    } else {
		iXmlSetup = EMPTY_XML;
	    }
	} catch (IOException e) {
	    LogManager.error(e);
	    iXmlSetup = EMPTY_XML;
	}

    }

    /**
     * Lists this form's configurations through a UIObjectSelectionDialog built from the list
     * parameters in iSaveInfo, and keeps the grid XML as the result.
     */
    private void chooseSetup() {
	try {
	    boolean DBG_LIS_ALL = false;
	    if (DBG_LIS_ALL) {
		Chronograph.reset();
	    }
	    UIObjectSelectionDialog iObjectSelectionDialog = new UIObjectSelectionDialog(MainGuiFrame.getFramePrincipale(),
		    iGuiEventListener, iSaveInfo.getListObjectTipo(), iSaveInfo.getListObjectParametro(),
		    iSaveInfo.getListObjectQuery());
	    // lista le configurazioni presenti per la gestione
	    iXmlSetup = iObjectSelectionDialog.getTablePanel().getGridXmlObject().getXml();
	    if (DBG_LIS_ALL) {
		Chronograph.printPartialTime("fine lettura lista oggetti");
	    }
	    // The LIS.ALL variants replace the plain list with the content of each listed
	    // configuration.
	    if (MET_ACT_CFG_LIST_ALL.equals(iMetodo) || MET_CFG_LIS_ALL.equals(iMetodo)) {
		Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(iXmlSetup);
		if (vDoc != null) {
		    // modifico il file di setup inserendo anche tutte le
					// configurazioni associate all'oggetto
		    Document vMasterDoc = UIXmlUtilities.buildDocumentFromXmlString(XML_LIS_SETUP);
		    Element vSetupList = vMasterDoc.getRootElement();
		    List<Element> vRowList = vDoc.selectNodes("/*/Righe/Riga");
		    for (int i = 0; i < vRowList.size(); i++) {
			Element vRow = vRowList.get(i);
			// leggo il codice della cfg dall'attributo Fld
			// (codice|descrizione)
			String vFld = vRow.attributeValue("Fld", "");
			// Fld holds "code|description"; the code is the text before the first '|', e.g.
			// "C01|Main" gives "C01".
			String vCodice = vFld.substring(0, vFld.indexOf('|'));
			// iOggCfg is reused as the read key for each row, so afterwards it holds the last
			// listed code.
			iOggCfg.setCodice(vCodice);
			Document vTmp = iCom.readConfig("REC.LET", iOggForm, null, null, null, iOggCfg);
			if (vTmp != null) {
			    Element vRoot = vTmp.getRootElement();
			    Element vK3 = (Element) vRoot.selectSingleNode("Key/K3");
			    Element vSetup = (Element) vRoot.selectSingleNode("SecList/Setup");
			    // Rows whose read has no Key/K3 or SecList/Setup are skipped; the others get Name
			    // set to the K3 code.
			    if (vK3 != null && vSetup != null) {
				// modifico il setup aggiungendo il nome
				vSetup.addAttribute("Name", vK3.attributeValue("Codice"));
				// detach moves the Setup out of the read document into the collecting root.
				vSetupList.add(vSetup.detach());
			    }
			}
		    }

		    try {
			iXmlSetup = UIXmlUtilities.writeToStringFromDocument(vMasterDoc);
		    } catch (IOException e) {
			LogManager.error(e);
			iXmlSetup = XML_LIS_SETUP;
		    }

		}
		if (DBG_LIS_ALL) {
		    Chronograph.printPartialTime("fine lettura lista CFG");
		}
	    }
	    if (MainApplication.DEBUG) {
		LogManager.logSYSOUT("lista setup:=" + iXmlSetup);
	    }
	} catch (UIObjSelectionException e) {
	    LogManager.error(e);
	}
    }

    /**
     * Turns the function's objects into form, script, sections and configuration, then runs exec
     * with object 2, 3 and 4 codes as context, user and name and the input as setup.
     */
    private void setOggetti(UIFunInputStructure aFunInput) {
	Oggetto vOggForm = new Oggetto(aFunInput.getTipoOggetto1(), aFunInput.getParametroOggetto1(), aFunInput
		.getCodiceOggetto1(), "");
	Oggetto vOggScript = null;
	// J5 objects follow the wizard path instead, which calls exec itself.
	if("J5".equals(aFunInput.getTipoOggetto1())){
	    // e' una scheda J5
	    // deve essere passato il codice form (RE/L-) e da qui si va a cercare la struttura
	    manageWizardObject(aFunInput);
	    return;
	}
	// Object 6 names the script; empty type and parameter default to RE and L-.
	if (StringUtility.isNotEmpty(aFunInput.getCodiceOggetto6())) {
	    String vT = aFunInput.getTipoOggetto6();
	    String vP = aFunInput.getParametroOggetto6();
	    vT = StringUtility.isEmpty(vT) ? "RE" : vT;
	    vP = StringUtility.isEmpty(vP) ? "L-" : vP;
	    vOggScript = new Oggetto(vT, vP, aFunInput.getCodiceOggetto6(), "");
	}
	String[] vArraySezioniForm = null;
	// SECLS "A,B" gives the array {"A","B"}.
	String vSecList = aFunInput.getParamValue(SECTION_LIST);
	if (vSecList != null && vSecList.length() > 0) {
	    // scomponi la lista e costruisci l'array per la versione attuale
	    // del g30
	    vArraySezioniForm = vSecList.split(",");
	}
	// Object 5 gives the configuration when both type and code are set; otherwise a lone CF object
	// in position 2, with 3, 4 and 5 empty, is used.
	if (StringUtility.isNotEmpty(aFunInput.getTipoOggetto5()) && StringUtility.isNotEmpty(aFunInput.getCodiceOggetto5()) ) {
	    iOggCfg = new Oggetto(aFunInput.getTipoOggetto5(), aFunInput.getParametroOggetto5(), aFunInput.getCodiceOggetto5(), "");
	} else if (StringUtility.isEmpty(aFunInput.getCodiceOggetto5()) && StringUtility.isEmpty(aFunInput.getCodiceOggetto4()) && StringUtility.isEmpty(aFunInput.getCodiceOggetto3()) && "CF".equals(aFunInput.getTipoOggetto2()) && StringUtility.isNotEmpty(aFunInput.getCodiceOggetto2())){
	    iOggCfg = new Oggetto(aFunInput.getTipoOggetto2(), aFunInput.getParametroOggetto2(), aFunInput.getCodiceOggetto2(), "");
	    // Object 2 is cleared so exec does not take the CF code as the context; the context then
	    // falls back to the environment.
	    aFunInput.setTipoOggetto2("");
	    aFunInput.setParametroOggetto2("");
	    aFunInput.setCodiceOggetto2("");
	}
	
	LogManager.log(LogManager.LOGGER.SET, 1, "UIDialogSetupEngine.setOggetti: aFunInput = " +aFunInput.toString() + aFunInput.getInput());
	// The DES parameter supplies the configuration description.
	exec(aFunInput.getMetodo(), aFunInput.getParametro(), vOggForm, aFunInput.getCodiceOggetto2(), aFunInput
		.getCodiceOggetto3(), aFunInput.getCodiceOggetto4(), aFunInput.getParamValue(DESCRIZIONE), aFunInput
		.getInput(), vOggScript, vArraySezioniForm, aFunInput.getSetupSetup() );
    }

    /**
     * Repeats the editor until it closes with a result other than 8; result 8 opens the scheda or
     * the manager and then the editor again.
     */
    private void buildDialogEdit(boolean aKeyIsEmpty) {
	String vSetup = null;
	// Only the first configuration is recorded, for restoring after a cancelled manager.
	if (iOggCfg != null && StringUtility.isNotEmpty(iOggCfg.getCodice()) && iOggFirstCfgEdited == null) {
	    iOggFirstCfgEdited = new Oggetto(iOggCfg.getTipo(), iOggCfg.getParametro(), iOggCfg.getCodice(), iOggCfg
		    .getDescrizione());
	}
	iIsEditModeEnded = false;
	// The editor opens without a lock here; saved configurations are freed with REC.SBL
	// afterwards.
	while (!iIsEditModeEnded) {
	    EditResult vEditResult = editCfg(iParent, iOggForm, iOggCfg, false, getG30Params(), aKeyIsEmpty);
	    // apertura del gestore setup
	    if (vEditResult.getResult() == 8) {
			if(usaSchedaComeGestoreSetup()){
			if(manageSetupWithScheda()){
			    // A scheda selection puts the chosen setup in iXmlSetup; clearing iOggCfg makes
			    // the next editCfg parse that text instead of reading the old configuration.
			    iOggCfg = null;
			}
			}else{
			    buildDialogSetup();
			}
	    } else {
		iIsEditModeEnded = true;
		// Saving needs both an editable setup and the confirmed result 1.
		if (iIsEditable && vEditResult.getResult() == 1) {
		    vSetup = vEditResult.getSetup();
		    boolean vResult = false;
		    
		    // With a configuration code, save by object and, on success, free its lock; without
		    // it, save by the key in iSaveInfo.
		    if (iOggCfg != null && !StringUtility.isEmpty(iOggCfg.getCodice())) {
			vResult = saveCfg(vSetup, iOggForm, iOggCfg, iContextDesc, iSaveInfo.getCodice2(), iSaveInfo
				.getCodice3());
			if (vResult) {
			    //free della configurazione se eseguita con successo	
			    freeCfg(iOggForm,iOggCfg);
			}
		    } else {
			// se non \u00e8 stato passato l'oggetto cfg salva il setup
			// tramite la chiave
			vResult = saveCfg(vSetup, iOggForm, iSaveInfo, null);
			// The key save sets iOggCfg from the response's K4, so the first saved configuration
			// can be recorded here.
			if (vResult && iOggFirstCfgEdited == null && iOggCfg != null) {
			    // memorizza l'oggetto dell'ultima cfg salvata
			    iOggFirstCfgEdited = new Oggetto(iOggCfg.getTipo(), iOggCfg.getParametro(), iOggCfg
				    .getCodice(), iOggCfg.getDescrizione());
			}
		    }
		}
		if (iDialogG30 != null){
		    iDialogG30 = null;
		}
		// A pending showDialogSetup request reopens the manager once the edit ends.
		if (iShowDialogSetup) {
		    iShowDialogSetup = false;
		    buildDialogSetup(MET_GES_EDT);
		} else {
		    // Result 0 clears the setup, so getResult returns EMPTY_XML.
		    if (vEditResult.getResult() == 0) {
			iXmlSetup = null;
		    }
		}
	    }
	}
    }

    private void buildDialogSetup() {
	buildDialogSetup(iMetodo);
    }

    /**
     * Opens the setup manager for aMetodo and takes its result; any exception yields EMPTY_XML.
     */
    private void buildDialogSetup(String aMetodo) {

	try {
	    // The list query is built once, from the current context and user, if no earlier step set
	    // it.
	    if (iSaveInfo.getListObjectQuery() == null) {
		String vQuery = getQuery(iSaveInfo.getCodice1(), iSaveInfo.getCodice2());
		iSaveInfo.setListObjectParameters(iOggCfg.getTipo(), iOggCfg.getParametro(), vQuery);
	    }
	    iDialogSetup = new UIDialogSetup(iFramePrincipale, iGuiEventListener, this, iSaveInfo, iContextDesc,
		    aMetodo, iXmlSetup, iOggForm, iOggCfg, iFunInput, iOggScript, iArraySezioniForm);
	    iXmlSetup = iDialogSetup.getResult();
	    if (StringUtility.isEmpty(iXmlSetup)) {
		iXmlSetup = EMPTY_XML;
	    }
	    String vActionRequested = iDialogSetup.iActionRequested;
			// On OK with a chosen configuration, iOggCfg and iSaveInfo follow the manager's choice
			// and the exit mode becomes 1.
			if ("OK".equals(vActionRequested) && iDialogSetup.iOggCfg != null ){
				iOggCfg = new Oggetto(iDialogSetup.iOggCfg.getTipo(),iDialogSetup.iOggCfg.getParametro(),iDialogSetup.iOggCfg.getCodice(),iDialogSetup.iOggCfg.getDescrizione());
				String vContext = iDialogSetup.iContext;
				String vUser= iDialogSetup.iUser;
				String vNomeCfg = iDialogSetup.iCfgName;
				iSaveInfo = getSaveInfo(vContext, vUser,vNomeCfg,iOggCfg.getDescrizione(), iParametro, iIsAdvancedMode);
				iExitMode = 1;
			}
	    iDialogSetup.dispose();
	    iDialogSetup = null;
	    // Cancel inside the GES.EDT flow goes back to the editor instead of ending.
	    if (MET_GES_EDT.equals(aMetodo)) {
		if (!"OK".equals(vActionRequested)) {
		    if ("Cancel".equals(vActionRequested)) {
			// Prefers the first edited configuration; otherwise restores the setup first received
			// and clears the configuration code so the editor uses that text.
			if (iOggFirstCfgEdited != null) {
			    iOggCfg = new Oggetto(iOggFirstCfgEdited.getTipo(), iOggFirstCfgEdited.getParametro(),
				    iOggFirstCfgEdited.getCodice(), iOggFirstCfgEdited.getDescrizione());
			} else if (iXmlSetupReceived != null) {
			    iXmlSetup = iXmlSetupReceived;
			    iOggCfg.setCodice("");
			    iOggCfg.setDescrizione("");
			}
			// buildDialogEdit and this method can call each other repeatedly as the user moves
			// between editor and manager.
			buildDialogEdit(false);
		    }
		}
	    }
	} catch (Exception e) {
	    LogManager.error(e);
	    iXmlSetup = EMPTY_XML;
	}
    }

    /**
     * Requires a form code, a loaded setup and a name (third key code) other than "**".
     */
    boolean isBtnSetAsDefaultEnabled() {
	return StringUtility.isNotEmpty(iOggForm.getCodice()) && StringUtility.isNotEmpty(iXmlSetup)
		&& !DEFAULT_USER_NAME.equals(iSaveInfo.getCodice3());
    }

    /**
     * True when a form, a setup and a configuration code are present and the name is "**".
     */
    boolean isDefaultCfgLoaded() {
	return StringUtility.isNotEmpty(iOggForm.getCodice()) && StringUtility.isNotEmpty(iXmlSetup)
		&& StringUtility.isNotEmpty(iOggCfg.getCodice()) && DEFAULT_USER_NAME.equals(iSaveInfo.getCodice3());
    }

    /**
     * Requests the configuration list of aForm through a CFSER_01 LIS.CF service call and parses
     * the reply.
     */
    static Document readCfgList(Oggetto aForm) {
	UIXmlService vService = new UIXmlService();
	vService.setTipoMessaggio("JS");
	vService.setMessaggio("FUN");
	vService.setProgramma("TRE");
	vService.setFunzione("CFSER_01");
	vService.setMetodo("LIS.CF");
	vService.setTipo1(aForm.getTipo());
	vService.setParametro1(aForm.getParametro());
	vService.setCodice1(aForm.getCodice());
	String vXml = vService.requestXML(MainGuiFrame.getClientSessionID(), AbstractNetServer.getInstance().getServerSessionID(
		MainGuiFrame.getClientSessionID()));
	return UIXmlUtilities.buildDocumentFromXmlString(vXml);
    }

    /**
     * apre la scheda della configurazione corrente
     */
    void openSchedaCfg() {
	// Example: configuration parameter "L-ABC" and code "C01" give "F(EXD;*SCO;) 1(CF;L-ABC;C01)
	// G(NFI)".
	String vFunction = "F(EXD;*SCO;) 1(CF;" + iOggCfg.getParametro() + ";" + iOggCfg.getCodice() + ") G(NFI)";
	if (iFramePrincipale != null) {
	    iFramePrincipale.guiActionRequested(vFunction);
	} else {
	    SessionManager.getInstance().getTransaction().guiActionRequested(vFunction);
	}
    }

    /**
     * mostra l'indicazione nella finestra dei setup se visibile, altrimenti
     * la registra in debug
     * 
     * @param string
     *                indicazione da comunicare all'utente
     */
    void outKey(String string) {
	if (iDialogSetup != null && iDialogSetup.isVisible()) {
	    iDialogSetup.outKey(string);
	} else if (MainApplication.DEBUG) {
	    LogManager.logSYSOUT(string);
	}
    }

    /**
     * Shows the text in the manager when it is visible; it is also logged in debug mode or for one
     * specific user code.
     */
    void out(String string) {
	if (iDialogSetup != null && iDialogSetup.isVisible()) {
	    iDialogSetup.out(string);
	}
	if (MainApplication.DEBUG || "DEV01".equals(MainGuiFrame.getUser())) {
	    LogManager.logSYSOUT(string);
	}
    }

    /**
     * Overlays the non-empty key parts given on iSaveInfo, requires all three codes to be present,
     * then saves under that key.
     */
    public boolean saveAsCfg(String aXmlSetup, Oggetto aOggForm, String aContext, String aContextDesc, String aUser,
	    String aCfgName, String aCfgDesc, Window aDialogSetup) {
	out("Salva Con Nome (saveAsCfg)");
	Window vWindow = null;
	if (aDialogSetup != null) {
	    vWindow = aDialogSetup;
	} else {
	    vWindow = iFramePrincipale;
	}
	// An empty setup is refused with a warning and nothing is sent.
	if (StringUtility.isEmpty(aXmlSetup)) {
	    showMessage(iFramePrincipale, vWindow, LangManager.getMessage("LAB.0186"), DIALOG_TITLE,
		    JOptionPane.WARNING_MESSAGE);
	    return false;
	}

	// A lock still held on the old configuration is released before the key changes.
	if (iSaveInfo.getExitWithoutSave() && iUnlockCfg) {
	    freeCurrCfg();
	}

	// inserisco i nuovi campi
	if (StringUtility.isNotEmpty(aContext)) {
	    // Empty arguments keep the current value of that key part.
	    iSaveInfo.setCodice1(aContext);
	}
	if (StringUtility.isNotEmpty(aUser)) {
	    iSaveInfo.setCodice2(aUser);
	}
	if (StringUtility.isNotEmpty(aCfgName)) {
	    iSaveInfo.setCodice3(aCfgName);
	}
	if (StringUtility.isNotEmpty(aCfgDesc)) {
	    iSaveInfo.setDescrizione(aCfgDesc);
	}
	String vErrMsg = "";
	boolean vK1Def = StringUtility.isNotEmpty(iSaveInfo.getCodice1());
	boolean vK2Def = StringUtility.isNotEmpty(iSaveInfo.getCodice2());
	boolean vK3Def = StringUtility.isNotEmpty(iSaveInfo.getCodice3());
	// With all three codes present, the setup becomes iXmlSetup and the save-as flow runs.
	if (vK1Def && vK2Def && vK3Def) {
	    outKey("salva con nome:", iSaveInfo);
	    out("Salva con nome, xml cfg=" + aXmlSetup);
	    iXmlSetup = aXmlSetup;
	    return saveAsCfgCurrentSaveInfo(aXmlSetup, aDialogSetup);
	} else {
	    // The warning lists the label of each missing key part, one per HTML line.
	    vErrMsg = "<html>" + LangManager.getMessage("MSG.137");
	    if (!vK1Def)
		vErrMsg += "<br>" + LangManager.getMessage("LAB.0181");
	    if (!vK2Def)
		vErrMsg += "<br>" + LangManager.getMessage("LAB.0048");
	    if (!vK3Def)
		vErrMsg += "<br>" + LangManager.getMessage("LAB.0046");
	    vErrMsg += "</html>";

	    showMessage(iFramePrincipale, vWindow, vErrMsg, DIALOG_TITLE, JOptionPane.WARNING_MESSAGE);
	    return false;
	}
    }

    /**
     * Saves aXmlSetup as a new configuration under iSaveInfo with REC.NEW, asking before
     * overwriting, then re-reads it into iAS400XmlResponse.
     */
    private boolean saveAsCfgCurrentSaveInfo(String aXmlSetup, Window aDialogSetup) {
	// Loops while the key already exists and overwrite was not pre-approved, so each key entered
	// after "No" is checked again.
	while (!iSaveInfo.getOverwrite() && existCfg(iOggForm, iSaveInfo)) {
	    // Without messages no question can be asked, so an existing key aborts the save.
	    if (MainApplication.isMessagesDisabled()) {
		return false;
	    }
	    // la chiave esiste, richiedo la conferma di sovrascrivere
	    String vMsg = "<html>" + LangManager.getMessage("MSG.0138") + "<br>"
		    + LangManager.getMessage("LAB.0046") + " " + iSaveInfo.getCodice3() + "<br>"
		    + LangManager.getMessage("VAL.0031") + " " + iSaveInfo.getDescrizione() + "<br>"
		    + LangManager.getMessage("LAB.0201") + " " + iSaveInfo.getCodice2() + "</html>";
	    int vResponse = -1;
	    if (aDialogSetup != null) {
		vResponse = ExtendedOptionPane.showQuestionDialog(aDialogSetup, DIALOG_TITLE, vMsg, JOptionPane.YES_NO_CANCEL_OPTION, 0);
	    } else {
		vResponse = ExtendedOptionPane.showQuestionDialog(iFramePrincipale, DIALOG_TITLE, vMsg, JOptionPane.YES_NO_CANCEL_OPTION,
			0);
	    }

	    // No asks for another key; closing that dialog aborts.
	    if (vResponse == JOptionPane.NO_OPTION) {
		// scelta no: richiede una nuova chiave
		UIDialogSave vDlgSave = null;
		// A fresh save info is built from the current codes before the new dialog, with the
		// dialog's parent following aDialogSetup's type.
		iSaveInfo = getSaveInfo(iSaveInfo.getCodice1(), iSaveInfo.getCodice2(), iSaveInfo.getCodice3(),
			iSaveInfo.getDescrizione(), iParametro, iIsAdvancedMode);
		if(aDialogSetup == null){
		    vDlgSave = new UIDialogSave(iFramePrincipale,iSaveInfo);
		}else if (aDialogSetup instanceof Dialog){
		    vDlgSave = new UIDialogSave((Dialog)aDialogSetup,iSaveInfo);
		}else{
		    vDlgSave = new UIDialogSave((Frame)aDialogSetup,iSaveInfo);
		}
		iSaveInfo = vDlgSave.getResponse();
		if (iSaveInfo == null) {
		    return false;
		}
	    } else if (vResponse == JOptionPane.CANCEL_OPTION){
		// Cancel aborts without saving.
		return false;
	    } else {
		// Any other answer, Yes included, overwrites.
		break;
	    }
	}

	try {
	    // Except for type 0, the SecList/Setup element gets Name set to the configuration name;
	    // errors here are logged and the original text is saved.
	    if (iXmlRespType != 0) {
		// imposta come Name del setup il nome della configurazione
		Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(aXmlSetup);
		Element vSetup = (Element) vDoc.selectSingleNode("/*/SecList/Setup");
		if (vSetup != null) {
		    vSetup.addAttribute("Name", iSaveInfo.getCodice3());
		    aXmlSetup = UIXmlUtilities.writeToStringFromDocument(vDoc);
		}
	    }
	} catch (Exception exc) {
	    LogManager.log(LogManager.LOGGER.SET,1,"CONTROLLED EXCEPTION raised by UIDialogSetupEngine.saveAsCfg(): " + exc.getMessage());
	    LogManager.logSYSOUT("CONTROLLED EXCEPTION raised by UIDialogSetupEngine.saveAsCfg(): " + exc.getMessage());
	    if (MainApplication.DEBUG) {
		LogManager.error(exc);
	    }
	}

	// Same 15-character limit as in exec, applied to codes 1 to 3.
	if (!usaSchedaComeGestoreSetup()) {
	    String vK;
	    for (int i = 1; i < 4; i++) {
		vK = iSaveInfo.getCodice(i);
		if (vK != null && vK.length() > 15) {
		    iSaveInfo.setCodice(i, vK.substring(0, 15));
		}
	    }
	}

	iAS400XmlResponse = iCom.readFromAs400("REC.NEW", iOggForm, iSaveInfo, aXmlSetup);
	if (MainApplication.DEBUG) {
	    LogManager.log(LogManager.LOGGER.SET,1,"UIDialogSetupEngine.saveAsCfg : SaveInfo=" + iSaveInfo.getCodice3() + "\nXML=\n"
		    + aXmlSetup + " \n\nRisposta AS400=\n" + iAS400XmlResponse.asXML());
	    LogManager.logSYSOUT("UIDialogSetupEngine.saveAsCfg : SaveInfo=" + iSaveInfo.getCodice3() + "\nXML=\n"
		    + aXmlSetup + " \n\nRisposta AS400=\n" + iAS400XmlResponse.asXML());
	}
	// manageAsResponse also sends REC.SBL for this key when the answer is not an error.
	boolean vResult = manageAsResponse(LangManager.getMessage("LAB.0013"), iAS400XmlResponse, iSaveInfo, LangManager
		.getMessage("LAB.0187"), LangManager.getMessage("LAB.0188"));
	// The re-read gives callers the stored version, key included, for getKeyResponse and
	// getNewOggCfg.
	if (vResult) {
	    iAS400XmlResponse = iCom.readFromAs400("REC.LET", iOggForm, iSaveInfo, null);
	} else {
	    iAS400XmlResponse = UIXmlUtilities.buildDocumentFromXmlString(EMPTY_XML);
	}
	return vResult;
    }

    /**
     * Ottiene l'elemento chiave corrente
     * 
     * @return elemento chiave della configurazione corrente
     */
    Element getKeyResponse() {
	Element vKey = null;
	if (iAS400XmlResponse != null) {
	    vKey = (Element) iAS400XmlResponse.selectSingleNode("/*/Key");
	}
	return vKey;
    }

    /**
     * Ottiene l'oggetto CF della nuova configurazione identificata dalla
	 * risposta del server
     * 
     * @return oggetto configurazione
     */
    Oggetto getNewOggCfg() {
	// Finds the new configuration from the last response: first from Key/K4, then from the text of
	// the first message, then by reading back with the K1 to K3 codes.
	Oggetto vCfg = null;
	if (iAS400XmlResponse != null) {
	    Element vK4 = (Element) iAS400XmlResponse.selectSingleNode("/*/Key/K4");
	    if (vK4 != null) {
		vCfg = new Oggetto(vK4.attributeValue("Tipo", ""), vK4.attributeValue("Parametro", ""), vK4
			.attributeValue("Codice", ""), vK4.attributeValue("Testo", ""));
	    } else {
		Element vMessaggio = (Element) iAS400XmlResponse.selectSingleNode("/*/Messaggi/Messaggio");
		if (vMessaggio != null) {
		    String vTxt = vMessaggio.attributeValue("Testo");
		    // The code is taken with substring from the first space up to the second, e.g. text "A
		    // B C" gives " B", starting at the first space itself.
		    int vPos1 = vTxt.indexOf(' ');
		    int vPos2 = vTxt.indexOf(' ', vPos1 + 1);
		    String vCfgCode = vTxt.substring(vPos1, vPos2);
		    if (iOggCfg != null) {
			vCfg = new Oggetto(iOggCfg.getTipo(), iOggCfg.getParametro(), vCfgCode, "");
		    } else {
			vCfg = new Oggetto("CF", "", vCfgCode, "");
		    }
		    String vCfgDesc = TelbetixUtility.decodeObject(MainGuiFrame.getClientSessionID(), vCfg);
		    vCfg.setDescrizione(vCfgDesc);
		} else {
		    // Without K4 or a message, the K1 to K3 codes are used to read the configuration again
		    // and take its K4.
		    Element vKey = (Element) iAS400XmlResponse.selectSingleNode("/*/Key");
		    // DEVO CERCARE TRA LE CHIAVI L'OGGETTO DELLA
				// CONFIGURAZIONE
		    if (vKey != null) {
			// The key must contain K1, K2 and K3 elements, as read below.
			Element[] vKeys = new Element[]{vKey.element("K1"), vKey.element("K2"), vKey.element("K3")};
			if (!usaSchedaComeGestoreSetup()) {
			    String vK;
			    for (int i = 0; i < vKeys.length; i++) {
				vK = vKeys[i].attributeValue("Codice");
				if (vK != null && vK.length() > 15) {
				    vKeys[i].addAttribute("Codice", vK.substring(0, 15));
				}
			    }
			}
			Document vCfgDoc = iCom.readConfig("REC.LET", iOggForm, new Oggetto("**", "", vKeys[0]
				.attributeValue("Codice"), ""), new Oggetto("OJ", "*USRPRF", vKeys[1]
				.attributeValue("Codice"), ""), new Oggetto("**", "", vKeys[2].attributeValue("Codice"),
				""), null);
			if (vCfgDoc != null) {
			    vK4 = (Element) vCfgDoc.selectSingleNode("/*/Key/K4");
			    if (vK4 != null) {
				vCfg = new Oggetto(vK4.attributeValue("Tipo", ""), vK4.attributeValue("Parametro", ""),
					vK4.attributeValue("Codice", ""), vK4.attributeValue("Testo", ""));
			    }
			    if (vCfg != null) {
				String vCfgDesc = TelbetixUtility.decodeObject(MainGuiFrame.getClientSessionID(), vCfg);
				vCfg.setDescrizione(vCfgDesc);
			    } else {
				LogManager.error("UDialogSetupEngine. ricevuto xml: "+vCfgDoc.asXML());
			    }
			}
		    } else {
			LogManager.error("UDialogSetupEngine. ricevuto xml: "+iAS400XmlResponse.asXML());
		    }
		}
	    }
	}
	return vCfg;
    }

    /**
     * Writes the label and key only in debug mode.
     */
    void outKey(String string, UISaveInfo saveInfo) {
	if (MainApplication.DEBUG) {
	    LogManager.logSYSOUT(string + saveInfo.toString());
	}

    }

    /**
     * Shortcut: no configuration object, no message on success, error message shown.
     */
    boolean manageAsResponse(String aAction, Document aResponse, UISaveInfo aSaveInfo, String aAlternativeOkMsg,
	    String aAlternativeNoOkMsg) {
	return manageAsResponse(aAction, aResponse, aSaveInfo, null, aAlternativeOkMsg, aAlternativeNoOkMsg, false, true);
    }

    /**
     * Gestisce il messaggio restituito dal server (OK o ERRORE)
     * 
     * @return true se la risposta \u00e8 di OK, false altrimenti
     */
    boolean manageAsResponse(String aAction, Document aResponse, UISaveInfo aSaveInfo, Oggetto aCfg,
	    String aAlternativeOkMsg, String aAlternativeNoOkMsg, boolean aShowOkMessage, boolean aShowErrorMessage) {
	// Only an Esito with Stato ERRORE counts as failure; a response without Esito counts as
	// success. Any exception, a null response included, leaves the result false.
	boolean vOkResponse = false;
	try {
	    out(aAction + ": risposta ricevuta da AS400=  =" + UIXmlUtilities.writeToStringFromDocument(aResponse));
	    Element vEsito = (Element) aResponse.selectSingleNode("/*/Messaggi/Esito");
	    Element vMsg = (Element) aResponse.selectSingleNode("/*/Messaggi/Messaggio");
	    Component vParent = null;
	    if (iDialogSetup != null && iDialogSetup.isVisible()) {
		vParent = iDialogSetup;
			}else{
		vParent = iFramePrincipale;
			}
	    // The server's message text is preferred; the alternative text is used when there is none.
	    if (vEsito != null && StringUtility.equals(vEsito.attributeValue("Stato"), "ERRORE")) {
		if (aShowErrorMessage) {
		    if (vMsg != null) {
			showMessage(iFramePrincipale,vParent, vMsg.attributeValue("Testo", aAlternativeNoOkMsg), DIALOG_TITLE_ERROR,
				JOptionPane.ERROR_MESSAGE);
		    } else {
			showMessage(iFramePrincipale,vParent, aAlternativeNoOkMsg, DIALOG_TITLE_ERROR,
				JOptionPane.ERROR_MESSAGE);
		    }
		}
	    } else {
		vOkResponse = true;
		if (aShowOkMessage) {
		    if (vMsg != null) {
			showMessage(iFramePrincipale,vParent, vMsg.attributeValue("Testo", aAlternativeOkMsg), DIALOG_TITLE,
				JOptionPane.INFORMATION_MESSAGE);
		    } else {
			showMessage(iFramePrincipale,vParent, aAlternativeOkMsg, DIALOG_TITLE, JOptionPane.INFORMATION_MESSAGE);
		    }
		}
		// On success the lock is released with REC.SBL, by key when aSaveInfo is given, otherwise
		// by configuration object.
		if (aSaveInfo != null) {
		    iUnlockCfg = false;
		    iCom.readFromAs400("REC.SBL", iOggForm, aSaveInfo, null);
		} else if (aCfg != null) {
		    iUnlockCfg = false;
		    iCom.readFromAs400("REC.SBL", iOggForm, aCfg, null);
		}
	    }
	} catch (Exception e){
	    
	}
	return vOkResponse;
    }

    /**
     * Deletes aCfg of aForm with REC.DEV after a yes/no confirmation; on success the configuration
     * lock is also released through manageAsResponse.
     */
    public boolean deleteCfg(Oggetto aForm, Oggetto aCfg) {
	out("Elimina configurazione");
	Component vMsgDlgParent = null;
	if (iDialogSetup != null && iDialogSetup.isVisible()) {
	    vMsgDlgParent = iDialogSetup;
	}else{
	    vMsgDlgParent = iFramePrincipale;
	}
	// A form and a configuration code are required; otherwise a warning is shown and false
	// returned.
	if (aForm == null || StringUtility.isEmpty(aForm.getCodice())) {
	    showMessage(iFramePrincipale,vMsgDlgParent, LangManager.getMessage("LAB.0194"), DIALOG_TITLE, JOptionPane.WARNING_MESSAGE);
	    return false;
	}
	if (aCfg == null || StringUtility.isEmpty(aCfg.getCodice())) {
	    showMessage(iFramePrincipale,vMsgDlgParent, LangManager.getMessage("LAB.0189"), DIALOG_TITLE,
		    JOptionPane.WARNING_MESSAGE);
	    return false;
	}
		
	// The confirmation names the configuration by description, or by code when the description is
	// empty.
	String vDescCfg = aCfg.getDescrizione();
	if (StringUtility.isEmptyString(vDescCfg)) {
	    vDescCfg = aCfg.getCodice();
	}
	int vUserResp = ExtendedOptionPane.showQuestionDialog(vMsgDlgParent, DIALOG_TITLE, LangManager.getMessage(
		"LAB.0190", new String[]{vDescCfg}), JOptionPane.YES_NO_OPTION, 0);
	// Only an explicit No stops the delete.
	if (vUserResp == JOptionPane.NO_OPTION) {
	    return false;
	}

	outKey("Elimina:");
	Document vResp = iCom.readFromAs400("REC.DEV", aForm, aCfg, null);
	return manageAsResponse(LangManager.getMessage("LAB.0191") + ":", vResp, null, aCfg, LangManager
		.getMessage("LAB.0192"), LangManager.getMessage("LAB.0193"), false, true);
    }

    /**
     * Opens a fixed help function in the main frame, or in the focused frame when this engine has
     * none.
     */
    void help() {
	out("help");
	String vFunction = "F(EXD;*SCO;) 1(V3;ASE;JA_00_01) G(NFI)";
	if (iFramePrincipale != null) {
	    iFramePrincipale.guiActionRequested(vFunction);
	} else {
	    MainGuiFrame.getFocusedGuiFrame().guiActionRequested(vFunction);
	}
    }

    /**
     * Opens the editor for aOggForm and returns its result and setup. It reads the configuration
     * (locked with REC.LEV when aWithLock), sets button states, infers the response type when
     * unknown, and releases the lock when done.
     */
    EditResult editCfg(Window aParent, Oggetto aOggForm, Oggetto aCfg, boolean aWithLock, String aG30Params,
	    boolean aIsNew) {
	if (MainApplication.DEBUG) {
	    Chronograph.printPartialTime("Wizard", "UIDialogSetupEngine - inizio modifica tag");
	}
	out("editCfg");
	if (DEBUG_SETUP) {
	    LogManager.error("Edit CFG:" + (aParent == null ? " NULLO " : ""));
	}
	Component vParent = null;
	if (aParent == null) {
	    vParent = iFramePrincipale;
	} else {
	    vParent = aParent;
	}
	// Without a form code the editor does not open and result 100 is returned, which callers treat
	// as not confirmed.
	if (aOggForm == null || StringUtility.isEmpty(aOggForm.getCodice())) {
	    showMessage(iFramePrincipale,vParent, "Prego selezionare un questionario", DIALOG_TITLE, JOptionPane.WARNING_MESSAGE);
	    return new EditResult(100);
	}
	Document vXmlCfg = null;
	// A new setup has no document; otherwise the configuration is read by object, or iXmlSetup is
	// parsed when there is no configuration code.
	if (!aIsNew) {
	    if (aCfg != null && !StringUtility.isEmpty(aCfg.getCodice())) {
			vXmlCfg = readCfgAsDoc(aOggForm, aCfg, aWithLock);
	    } else {
		vXmlCfg = UIXmlUtilities.buildDocumentFromXmlString(iXmlSetup);
	    }
	    // The key comes from the document's Key element only when no key was set before.
	    if (iSaveInfo == null) {
		// inizializza iSaveInfo da vXmlCfg (chiave cfg)
		try {
		    iSaveInfo = getSaveInfoFromSetup(UIXmlUtilities.writeToStringFromDocument(vXmlCfg));
		} catch (IOException e) {
		    LogManager.error(e);
		}
	    }
	}
	// Only a new setup has no document here, so the lock on aCfg is released before editing blank.
	if (vXmlCfg == null && aWithLock) {
	    //free della cfg precedente
	    freeCfg(aOggForm, aCfg);	    
	}
	// With no document, Save and Delete are disabled and Save as stays enabled.
	setButtonF6_F7_F16_Status(vXmlCfg);
	// The lock is marked for release only when it was requested and the stored setup allows both
	// Save and Delete.
	if (aWithLock && iIsBtnSaveCfgEnabled && iIsBtnDeleteCfgEnabled) {
	    iUnlockCfg = true;
	} else {
	    iUnlockCfg = false;
	}
	
	// A dialog left from an earlier edit is disposed before a new one opens.
	if (iDialogG30 != null){
	    iDialogG30.dispose();
	}
	iExitMode = -1;
	if (DEBUG_SETUP) {
	    out("UDialogSetupEngine.caricato form da oggetto: " + iOggForm);
	}
	// Infers the type from the document: SecList with children but no Sec, or form GRA_EMU, gives
	// 5; SecList holding only an empty Setup gives 8; any other SecList 3; Risposte/Risposta 0;
	// Risposte/Dati 1; nothing 3.
	if (iXmlRespType == -1) {
	    // determina il formato delle risposte dal setup
	    Element vSecList = null;
	    Element vRisposta = null;
	    Element vDati = null;
	    if (vXmlCfg != null) { 
	    vSecList = (Element) vXmlCfg.selectSingleNode("/*/SecList");
	    if (vSecList == null) {
		vRisposta = (Element) vXmlCfg.selectSingleNode("/*/Risposte/Risposta");
		if (vRisposta == null) {
		    vDati = ((Element) vXmlCfg.selectSingleNode("/*/Risposte/Dati"));
		}
	    }
	    }
	    if (vSecList != null) {
		// && binds tighter than ||, so the GRA_EMU form gives 5 on its own.
		if (vSecList.element("Sec") == null && !vSecList.elements().isEmpty() || "GRA_EMU".equals(aOggForm.getCodice()) ) {
		    iXmlRespType = 5;
		} else if (vSecList.element("Setup") != null && vSecList.elements().size() == 1 && vSecList.element("Setup").elements().size() <= 0) {
		    // A SecList holding only a childless Setup is the attribute-value form used by type 8.
		    iXmlRespType = 8;
		} else {
		    iXmlRespType = 3;
		}
	    } else if (vRisposta != null) {
		// Checked only when there is no SecList.
		iXmlRespType = 0;
	    } else if (vDati != null) {
		iXmlRespType = 1;
	    } else {
		iXmlRespType = 3;
	    }
	}
	// Read-only setups open the dialog with type 1000.
	int vDialogType = 0;
	if (!iIsEditable) {
	    vDialogType = 1000;
	}
	// recupera la struttura del questionario
	Document vXmlForm = getXmlForm(iOggForm);
	
	if (MainApplication.DEBUG) {
	    Chronograph.printPartialTime("Wizard", "UIDialogSetupEngine - lettura XML questionario");
	}

	// LODEF(NO), matched case-sensitively, removes every Risposta from the structure, so no
	// default answers are preset.
	Hashtable<String, String> vParams = UIFunInputStructure.buildParamVarsList(aG30Params);
	String vLoadDef = vParams.get("LODEF");
	if("NO".equals(vLoadDef)) {
	    List<Element> vRisposte = vXmlForm.selectNodes("//Risposta");
	    for (Element vRisposta : vRisposte) {
		vRisposta.detach();
	    }
	}
	// A parent that is not a Frame is cast to Dialog; a null parent uses the main frame and the
	// constructor with two extra null arguments.
	if(aParent != null){
	    Count ++;
	    if (aParent != null && !(aParent instanceof Frame)) {
				iDialogG30 = new UIG30Dialog((Dialog) aParent, vXmlForm, vXmlCfg, vDialogType, iXmlRespType, new Dimension(900, 1000),
					this);
		
	    }else {
				iDialogG30 = new UIG30Dialog((Frame) aParent, vXmlForm, vXmlCfg, vDialogType, iXmlRespType, new Dimension(900, 1000),
					this);
		
	    }
	}else{
	    iDialogG30 = new UIG30Dialog(iFramePrincipale, vXmlForm, vXmlCfg, vDialogType, iXmlRespType, new Dimension(900, 1000),
		    null, null, this);
	}
	if (MainApplication.DEBUG) {
	    Chronograph.printPartialTime("Wizard", "UIDialogSetupEngine - fine modifica tag");
	}
	String vSetup = null;

	// The exit mode becomes the editor's result code, e.g. 1 on confirm and 8 when the manager is
	// requested.
	EditResult vEditResult = new EditResult(iDialogG30.getResult(), iDialogG30.getExitMode());
	vSetup = vEditResult.getSetup();
	iExitMode = vEditResult.getResult();
	if (vSetup != null) {
	    if (DEBUG_SETUP) {
		UIXmlUtilities.buildXmlFileFromDocument(getXmlForm(aOggForm), FileUtility.getFile("c:/temp/setup/_"
			+ Count + "d_form_after.xml"));
		FileUtility.write(vSetup, "c:/temp/setup/_" + Count + "d_cfg_after.xml", false);
		LogManager.logSYSOUT("salvato file =c:/temp/setup/_" + Count + "d_cfg_after.xml");
	    }
	    // The edited setup becomes the current setup even before callers decide whether to save
	    // it.
	    iXmlSetup = vSetup;
			try {
				Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(iXmlSetup);
				// An empty configuration gets an EsitoG30 element with Stato OK; parse errors here
				// are ignored.
				if (UIG30Utility.isEmptyCfg(vDoc)) {
					// configurazione vuota inserisco esito ok
					vDoc.getRootElement().addElement("EsitoG30").addAttribute("Stato", "OK");
					iXmlSetup = UIXmlUtilities.writeToStringFromDocument(vDoc);
					vEditResult.setSetup(iXmlSetup);
				}
			} catch (Exception vExc) {
			}
	    out("XML Setup modificato:" + iXmlSetup);
	}
	// The lock is released as soon as the editor closes; callers that save send REC.AGG
	// afterwards.
	if (iUnlockCfg) {
	    //free della configurazione secondo caso
	    freeCfg(aOggForm,aCfg);
	}		
	if (DEBUG_SETUP) {
	    LogManager.error("UDialogSetupEngine.EditCfg: " + vEditResult);
	}
	return vEditResult;
    }

    public String getWaitParameter() {
	if (iFunInput != null) {
	    return iFunInput.getWaitParameter();
	}
	return null;
    }

    public UISaveInfo getCurrentSaveInfo() {
	return iSaveInfo;
    }

    /**
     * Returns the attribute text of the Setup element prefixed with "::" and the first section,
     * e.g. <Setup A="1"/> with section S1 gives ::S1 A="1". Needs iArraySezioniForm with at least
     * one entry.
     */
    String formatSetupAsWizard(Document aSetupInSecList) {
	if (aSetupInSecList == null) {
	    return null;
	}
	try {
	    out("Estratto dal Setup \n" + UIXmlUtilities.writeToStringFromDocument(aSetupInSecList));
	} catch (IOException e) {
	    LogManager.error(e);
	}
	String vSetupAsString = null;
	// With no SecList/Setup the result is an empty string.
	Element vSetup = (Element) aSetupInSecList.selectSingleNode("/*/SecList/Setup");
	if (vSetup != null) {
	    try {
		vSetupAsString = UIXmlUtilities.writeToStringFromDocument(aSetupInSecList);
	    } catch (IOException e) {
		LogManager.error(e);
	    }
	}
	if (vSetupAsString != null) {
	    // 7 is the length of "<Setup ", so the text starts right after it and ends before
	    // "</Setup>" or, without one, before the next "/>".
	    int vPosInizio = StringUtility.indexOf(vSetupAsString, "<Setup ");
	    int vPosFine = -1;
	    if (vPosInizio >= 0) {
				vPosFine = StringUtility.indexOf(vSetupAsString, "</Setup>");
		if (vPosFine < 0) {
					vPosFine = StringUtility.indexOf(vSetupAsString, "/>", vPosInizio);
		}
	    }
	    if (vPosInizio < 0 || vPosFine <= vPosInizio) {
		vSetupAsString = "";
	    } else {
		vSetupAsString = "::" + iArraySezioniForm[0] + " " + vSetupAsString.substring(vPosInizio + 7, vPosFine);
	    }
	}
	if (vSetupAsString == null) {
	    vSetupAsString = "";
	}
	out("\nla configurazione =\n" + vSetupAsString);
	return vSetupAsString;
    }

    /**
     * Reverse of formatSetupAsWizard: replaces the Setup attribute text inside aXMLSetupAsString
     * with aSetup minus its "::section" prefix; returns "" when no Setup element is found.
     */
    String getDocumentFromString(String aSetup, String aXMLSetupAsString) {
	String vResult = "";
	String vSetupAsString = aXMLSetupAsString;
	if (vSetupAsString == null) {
	    return vResult;
	}
	// Both markers are searched from the start of the Setup element.
	int vPosInizio = StringUtility.indexOf(vSetupAsString, "<Setup ");
	int vPosFine = -1;
	if (vPosInizio >= 0) {
			vPosFine = StringUtility.indexOf(vSetupAsString, "</Setup>", vPosInizio);
	    if (vPosFine < 0) {
				vPosFine = StringUtility.indexOf(vSetupAsString, "/>", vPosInizio);
	    }
	}
	if (vPosInizio < 0 || vPosFine <= vPosInizio) {
	    vResult = "";
	} else {
			// Example: aSetup "::S1 A=\"3\"" with <x><Setup A="1"/></x> gives <x><Setup
			// A="3"/></x>, since the space after the prefix is kept.
			vResult = vSetupAsString.substring(0, vPosInizio + 7)
					+ aSetup.substring(("::" + iArraySezioniForm[0]).length()) + vSetupAsString.substring(vPosFine);
	}
	return vResult;
    }

    /**
     * A null setup becomes EMPTY_XML; the formatted text is stored back into iXmlSetup and
     * returned.
     */
    public String getResult() {
	if (iXmlSetup == null) {
	    iXmlSetup = EMPTY_XML;
	}
	iXmlSetup = formatSetup(iXmlSetup);
	LogManager.log(LogManager.LOGGER.SET,iXmlSetup);
	return iXmlSetup;
    }

    /**
     * Null messages are ignored; others are added to the message administrator as a group.
     */
    void addErrorMessage(String aErrorMessage) {
	if (aErrorMessage != null) {
	    UIMessageInfo vMsgInfo = new UIMessageInfo(30,this,aErrorMessage,null);
	    UIMessageAdministrator.getInstance().addMessagesGroup(vMsgInfo.getMessageAsXml());
	}
    }

    /**
     * Reads without fallback (RIS off).
     */
    public static Document getXmlSetupModule(Oggetto aModule, String aContesto, String aUtente) {
	return getXmlSetupModule(aModule, aContesto, aUtente, false);
    }

    /**
     * Reads a module's setup for a context and user, with the name fixed to "**"; a missing module
     * or code gives null, and so does any exception.
     */
    public static Document getXmlSetupModule(Oggetto aModule, String aContesto, String aUtente, boolean aConRisalita) {
	Document vSetup = null;
	UIFunInputStructure vFunInput = new UIFunInputStructure();
	if (aModule != null && StringUtility.isNotEmpty(aModule.getCodice())) {
	    if (StringUtility.isEmpty(aContesto)) {
		aContesto = DEFAULT_CONTEXT;
	    }
	    if (StringUtility.isEmpty(aUtente)) {
		aUtente = DEFAULT_USER_NAME;
	    }
	    // Context and user are cut to 15 characters unless the scheda manager applies to the
	    // module.
	    if (!usaSchedaComeGestoreSetup(aModule,null)) {
		if (aContesto.length() > 15)
		    aContesto = aContesto.substring(0, 15);
		if (aUtente.length() > 15)
		    aUtente = aUtente.substring(0, 15);
	    }

	    vFunInput.setMessaggio("FUN");
	    vFunInput.setProgramma("G30");
	    vFunInput.setFunzione("CFSER_02");
	    if (aConRisalita)
		vFunInput.setProgramma("REC.LET.R");
	    else
		vFunInput.setProgramma("REC.LET");
	    vFunInput.setTipoOggetto1(aModule.getTipo());
	    vFunInput.setParametroOggetto1(aModule.getParametro());
	    vFunInput.setCodiceOggetto1(aModule.getCodice());
	    vFunInput.setTipoOggetto2("**");
	    vFunInput.setParametroOggetto2("");
	    vFunInput.setCodiceOggetto2(aContesto);
	    vFunInput.setTipoOggetto3("OJ");
	    vFunInput.setParametroOggetto3("*USRPRF");
	    vFunInput.setCodiceOggetto3(aUtente);
	    vFunInput.setTipoOggetto4("**");
	    vFunInput.setParametroOggetto4("");
	    vFunInput.setCodiceOggetto4("**");

	    // Lazily creates the shared static channel; later calls reuse it.
	    if (iComObj == null) {
		iComObj = new CfWebComunication(MainGuiFrame.getClientSessionID(),
			MainGuiFrame.getServerSessionID(), null);
	    }
	    try {
		// aConRisalita selects REC.LET.R instead of REC.LET.
		vSetup = iComObj.readFromAs400(aConRisalita ? "REC.LET.R" : "REC.LET", vFunInput, null, null);
	    } catch (Exception exc) {
		vSetup = null;
	    }

	}
	return vSetup;
    }

    boolean isContestoOpen() {
	return true;
    }

    boolean isUserOpen() {
	boolean vIsUserOpen = MET_ACT_DBG.equals(iMetodo);
	vIsUserOpen = true; //! non gestito
	if (vIsUserOpen) {
	    return vIsUserOpen;
	}
	try {
	    vIsUserOpen = "1".equals(getValoreParametro(iParametro, "OPNUT"));
	} catch (Exception e) {
	    vIsUserOpen = false;
	}
	return vIsUserOpen;
    }

    /**
     * True for any ACT method or ACT.DBG; otherwise only SRCST(1) enables search, and an exception
     * enables it.
     */
    boolean isSearchSetupEnabled() {
	boolean vIsSearchSetupEnabled = StringUtility.startsWith(iMetodo, FUN_ACT) || MET_ACT_DBG.equals(iMetodo);
	if (vIsSearchSetupEnabled) {
	    return vIsSearchSetupEnabled;
	}
	try {
	    vIsSearchSetupEnabled = "1".equals(getValoreParametro(iParametro, "SRCST"));
	} catch (Exception e) {
	    vIsSearchSetupEnabled = true;
	}
	return vIsSearchSetupEnabled;
    }

    /**
     * Imposta lo stato dei bottoni Salva, Salva Con Nome e Cancella in base
     * al setup ricevuto
     * 
     * @param aDoc
     */
    void setButtonF6_F7_F16_Status(Document aDoc) {
	// All three start enabled; with a document, each stays enabled only if Buttons holds a Button
	// with that Name and Status 1.
	iIsBtnSaveCfgEnabled = iIsBtnSaveAsCfgEnabled = iIsBtnDeleteCfgEnabled = true;
	if (aDoc == null) {
	    iIsBtnSaveCfgEnabled = iIsBtnDeleteCfgEnabled = false;
	} else {
	    Element vBtnSave = (Element) aDoc.selectSingleNode("/*/Buttons/Button[@Name='Salva' and @Status='1']");
	    Element vBtnSaveAs = (Element) aDoc
		    .selectSingleNode("/*/Buttons/Button[@Name='Salva con nome' and @Status='1']");
	    Element vBtnDelete = (Element) aDoc.selectSingleNode("/*/Buttons/Button[@Name='Cancella' and @Status='1']");
	    iIsBtnSaveCfgEnabled = vBtnSave != null;
	    iIsBtnSaveAsCfgEnabled = vBtnSaveAs != null;
	    iIsBtnDeleteCfgEnabled = vBtnDelete != null;
	}
    }

    public boolean isDlgG30ButtonSaveEnabled() {
	return iIsBtnSaveCfgEnabled;
    }

    public boolean isDlgG30ButtonSaveAsEnabled() {
	return iIsBtnSaveAsCfgEnabled;
    }

    public boolean isDlgG30ButtonDeleteEnabled() {
	return iIsBtnDeleteCfgEnabled;
    }

    /**
     * Releases the lock on the current key with REC.SBL and clears the release flag.
     */
    public void freeCurrCfg() {
	iUnlockCfg = false;
	iCom.readFromAs400("REC.SBL", iOggForm, getCurrentSaveInfo(), null);
    }
    
    public static void a1(Object obj) {
	obj = null;
	obj = new Object();
	obj = null;
    }

    public static void a2(Object obj) {
	if(obj == null){
	    LogManager.logSYSOUT("NULLO");
	}else{
	    LogManager.logSYSOUT("non nullo");
	}
	obj = null;
    }

    public static void main(String[] aArgs) {
	String s = "Mod(C) Conf(No) Show(Yes) Edit(Yes) Fun(F(TRE;*TBL;) 1(TA;B\u00a3A;) NOTIFY(YES) W(VAR(__TR) IGN(YES)) G(DLGR)) Nom(EDT_SCH/G.DBM.EJD) Out(PAR)";
		String ep = UIDialogSetupEngine.encodeParameter(s);
		 LogManager.logSYSOUT("encodato = " +ep);
		String dp = UIDialogSetupEngine.decodeParameter(ep);
		if (s.equals(dp)) {
			LogManager.logSYSOUT("SUCCESSO!!!");
				} else {
			LogManager.error("Errore");
			LogManager.logSYSOUT(s);
			LogManager.logSYSOUT(ep);
			LogManager.logSYSOUT(dp);
		}
	SessionManager.getInstance().manageSystemExit(-1);
	Object obj = new Object();
	UIDialogSetupEngine.a1(obj);
	UIDialogSetupEngine.a2(obj);
	if(obj == null){
	    LogManager.logSYSOUT("NULLO");
	}else{
	    LogManager.logSYSOUT("non nullo");
	}
	String line = "1\n";
	String[] parts = line.split("\n");
	for (int i = 0; i < parts.length; i++) {
		LogManager.logSYSOUT("a2[" + i + "]=" + parts[i]);
	    }
	    SessionManager.getInstance().manageSystemExit(-1);
	try {
	    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	} catch (Exception e) {
	}
	AbstractNetServer.getInstance().connect(MainGuiFrame.getClientSessionID(), "as400.example", "UIDEV01", "<PASSWORD>", "", "*LIBL", "JAJAC0", true, -1);
			if (AbstractNetServer.getInstance().isConnected()) {
	    LogManager.logSYSOUT("Connessione OK");
			} else {
	    LogManager.logSYSOUT("Connessione fallita");
	    SessionManager.getInstance().manageSystemExit(0);
	}
	if (TelbetixUtility.existObject(MainGuiFrame.getClientSessionID(), "A8", "", "12/12/2005")){
	    LogManager.logSYSOUT("esiste 1");
	}
	if (TelbetixUtility.existObject(MainGuiFrame.getClientSessionID(), "A8", "", "12122005")){
	    LogManager.logSYSOUT("esiste 2");
	}
	if (TelbetixUtility.existObject(MainGuiFrame.getClientSessionID(), "A8", "", "20051212"))
	    {LogManager.logSYSOUT("esiste 3");}
	SessionManager.getInstance().disconnectAll();
	SessionManager.getInstance().manageSystemExit(-1);
	
    }

    /**
     * Same as the two-argument form with no frame.
     */
    public static String execAction(UIFunInputStructure aFunInput) {
	return execAction(null, aFunInput);
    }

    /**
     * Esegue direttamente l'azione richiesta sulla configurazione
     * 
     * @param aFunInput
     *                funzione da eseguire
     * @return risposta dal server o EMPTY_XML in caso di errore
     */
    public static String execAction(MainGuiFrame aFather, UIFunInputStructure aFunInput) {
	// The shared static channel is created on first use with message control off.
	Document vResp = null;
	if (iComObj == null) {
	    iComObj = new CfWebComunication(MainGuiFrame.getClientSessionID(), MainGuiFrame.getServerSessionID(), null);
	    iComObj.setNoMessageControl(true);
	}
	UIFunInputStructure vFunInput = null;
	try {
	    // Works on a clone, so the caller's function structure is not changed.
	    vFunInput = aFunInput.cloneIt();
	    // Key defaults apply only when object 2 is not a CF object and object 5 has no code, i.e.
	    // when the configuration is addressed by key.
	    if (!"CF".equals(vFunInput.getTipoOggetto2()) && StringUtility.isEmpty(vFunInput.getCodiceOggetto5())) {
		// gli oggetti contesto e utente di default non sono impostati..
		// forzo a "**"
		if (StringUtility.isEmpty(vFunInput.getTipoOggetto2())) {
		    vFunInput.setTipoOggetto2("**");
		}
		// Same fallback chain as exec: given value, then environment or user, then "**"; the
		// 15-character cut is skipped for scheda forms.
		String vContesto = vFunInput.getCodiceOggetto2();
		if (StringUtility.isEmpty(vContesto)) {
		    vContesto = MainGuiFrame.getDescAmbiente();
		}
		if (StringUtility.isEmpty(vContesto)) {
		    vContesto = DEFAULT_CONTEXT;
		}
		vFunInput.setCodiceOggetto2(vContesto);
		if (StringUtility.isEmpty(vFunInput.getTipoOggetto3())) {
		    vFunInput.setTipoOggetto3("OJ");
		}
		if (StringUtility.isEmpty(vFunInput.getParametroOggetto3())) {
		    vFunInput.setParametroOggetto3("*USRPRF");
		}
		String vUtente = vFunInput.getCodiceOggetto3();
		if (StringUtility.isEmpty(vUtente)) {
		    vUtente = MainGuiFrame.getUser();
		}
		if (StringUtility.isEmpty(vUtente)) {
		    vUtente = DEFAULT_USER_NAME;
		}
		vFunInput.setCodiceOggetto3(vUtente);
		if (StringUtility.isEmpty(vFunInput.getTipoOggetto4())) {
		    vFunInput.setTipoOggetto4("**");
		}
		String vNomeCfg = vFunInput.getCodiceOggetto4();
		if (StringUtility.isEmpty(vNomeCfg)) {
		    vNomeCfg = DEFAULT_CFG_NAME;
		}
				if(!usaSchedaComeGestoreSetup(vFunInput.getOggetto(1), vFunInput.getOggetto(6))){
		if (vContesto.length() > 15) {
		    vContesto = vContesto.substring(0, 15);
		}
		if (vUtente.length() > 15) {
		    vUtente = vUtente.substring(0, 15);
		}
		if (vNomeCfg.length() > 15) {
		    vNomeCfg = vNomeCfg.substring(0, 15);
			}
		}
		vFunInput.setCodiceOggetto4(vNomeCfg);
	    }
	    boolean vResult = false;
	    String vMetodo = vFunInput.getMetodo();
			// ACT.GET reads with fallback when RIS(1); otherwise by object 5, by a lone CF object
			// in position 2, or by key, in that order.
			if (MET_ACT_GET.equals(vMetodo)) {
		if (getEseguiRisalita(vFunInput.getParametro())) {
		    vResp = iComObj.readFromAs400("REC.LET.R", vFunInput, null, null);
		} else {
		    Oggetto vForm = new Oggetto(vFunInput.getTipoOggetto1(), vFunInput.getParametroOggetto1(),
			    vFunInput.getCodiceOggetto1(), "");
		    Oggetto vCfg = null;
		    // se il K5 non \u00e8 vuoto significa che \u00e8 stato
					// passato un oggetto CF
					if (StringUtility.isNotEmpty( vFunInput.getTipoOggetto5()) && StringUtility.isNotEmpty( vFunInput.getCodiceOggetto5()) ) {
			// Object 5 with type and code set is read as the configuration object.
			vCfg = new Oggetto(vFunInput.getTipoOggetto5(), vFunInput.getParametroOggetto5(), vFunInput
				.getCodiceOggetto5(), "");
			vResp = iComObj.readFromAs400("REC.LET", vForm, vCfg, null);
		    } else if (StringUtility.isEmpty( vFunInput.getCodiceOggetto5()) && StringUtility.isEmpty( vFunInput.getCodiceOggetto4()) && StringUtility.isEmpty( vFunInput.getCodiceOggetto3()) && "CF".equals(vFunInput.getTipoOggetto2()) && StringUtility.isNotEmpty(vFunInput.getCodiceOggetto2())){
			// se il K5 \u00e8 vuoto ed \u00e8 impostato solo il K2 con oggetto cf
			vCfg = new Oggetto(vFunInput.getTipoOggetto2(), vFunInput.getParametroOggetto2(), vFunInput
				.getCodiceOggetto2(), "");
			vResp = iComObj.readFromAs400("REC.LET", vForm, vCfg, null);
		    } else {
			// No configuration object given: read by the function's key.
			vResp = iComObj.readFromAs400("REC.LET", vFunInput, null, null);
		    }
		}
			} else if (MET_ACT_SAVE.equals(vMetodo)) {
		// The setup to save is the function's input, or an empty string.
		String vInput = vFunInput.getInput();
		if (vInput == null) {
		    vInput = "";
		}
				// Codes 2 to 4 (context, user, name) are cut to 15 characters unless the scheda
				// manager applies.
				if(!usaSchedaComeGestoreSetup(vFunInput.getOggetto(1), vFunInput.getOggetto(6))){
			for (int i = 2; i < 5; i++) {		
				String vK = vFunInput.getCodiceOggetto(i);
				if(vK != null && vK.length() > 15){
					vFunInput.setCodiceOggetto(i, vK.substring(0, 15));
				}
			}
		}
		// The function's parameter string goes along with the save request.
		vResp = iComObj.readFromAs400("REC.AGG", vFunInput, vInput, vFunInput.getParametro());
		vResult = manageAsResponse(null, vResp, vFunInput, "OK", "ERRORE");
		// A successful save is followed by a re-read, so the result is the stored setup.
		if (vResult) {
		    vResp = iComObj.readFromAs400("REC.LET", vFunInput, null, null);
		}
			} else if (MET_ACT_DELETE.equals(vMetodo)) {
		// Delete result: the response is returned as is and the lock is released on success.
		vResp = iComObj.readFromAs400("REC.DEL", vFunInput, null, null);
		vResult = manageAsResponse(null, vResp, vFunInput, "OK", "ERRORE");
	    }
	} catch (Exception e) {
	}
	// Exceptions above are swallowed; a serialisation failure here gives EMPTY_XML.
	String vResult = null;
	try {
	    if (vResp != null) {
		LogManager.log(LogManager.LOGGER.SET,vResp.asXML());
	    }
	    // The FMT parameter of the function decides any extra formatting.
	    formatSetup(vResp, vFunInput);
	    vResult = UIXmlUtilities.writeToStringFromDocument(vResp);
	} catch (Exception exc) {
	    if (MainApplication.DEBUG) {
		LogManager.error(exc);
	    }
	    vResult = EMPTY_XML;
	}
	LogManager.log(LogManager.LOGGER.SET,1, vResult);
	return vResult;
    }

    /**
     * Without FMT the text is returned unchanged; otherwise it is parsed, formatted and
     * serialised, and a serialisation failure returns null.
     */
    private String formatSetup(String aXmlSetup) {
	String vFormato = null;
	if (iFunInput != null)
	    vFormato = iFunInput.getParamValue("FMT");
	if (vFormato == null || StringUtility.isEmpty(vFormato)) {
	    return aXmlSetup;
	}
	Document vSetup = UIXmlUtilities.buildDocumentFromXmlString(aXmlSetup);
	formatSetup(vSetup, iFunInput);
	String vResult = null;
	try {
	    vResult = UIXmlUtilities.writeToStringFromDocument(vSetup);
	} catch (Exception exc) {
	    vResult = null;
	}
	return vResult;
    }

    /**
     * Adds a copy of Service named OriginalService, and for FMT HTM a CDATA Contenuto with the
     * document as received; then sets Service's Funzione attribute. Errors are only logged in
     * debug mode.
     */
    private static void formatSetup(Document aSetup, UIFunInputStructure aFunInput) {
	if (aSetup == null || aFunInput == null)
	    return;
	String vFormato = aFunInput.getParamValue("FMT");
	if (vFormato == null || StringUtility.isEmpty(vFormato)) {
	    return;
	}
	try {
	    Element vRoot = aSetup.getRootElement();
	    // Serialised before any change, so Contenuto holds the document as it arrived.
	    String vContenutoStr = UIXmlUtilities.writeToStringFromDocument(aSetup);
	    Element vService = (Element) aSetup.selectSingleNode("/*/Service");
	    vRoot.add(vService.createCopy("OriginalService"));
	    UIFunInputStructure vFunInput = new UIFunInputStructure(aFunInput);
	    // HTM replaces the program in the copied function and embeds content only when Setup has
	    // children or a SecList exists.
	    if ("HTM".equals(vFormato)) {
		vFunInput.setProgramma(vFormato);
		Element vSetupContent = (Element) vRoot.selectSingleNode("Setup/*");
		if (vSetupContent != null) {
		    Element vContenuto = vRoot.addElement("Contenuto");
		    vContenuto.addCDATA(vContenutoStr);
		} else {
		    vSetupContent = (Element) vRoot.selectSingleNode("SecList");
		    if (vSetupContent != null) {
			Element vContenuto = vRoot.addElement("Contenuto");
			vContenuto.addCDATA(vContenutoStr);
		    }
		}
	    }
	    vService.addAttribute("Funzione", vFunInput.toString());

	} catch (Exception exc) {
	    if (MainApplication.DEBUG) {
		LogManager.error("********** EXCEPTION CONTROLLED ************");
		LogManager.error(exc);
		LogManager.error("*** END ** EXCEPTION CONTROLLED ** END *****");
	    }
	}

    }

    /**
     * Returns the text between "NAME(" and the next ')', e.g. "RIS(1) XMLRS(3)" with XMLRS gives
     * "3" and "EXEC_MODE()" gives ""; empty inputs or a missing name give null.
     */
    static String getValoreParametro(String aFunInputParametro, String aVariabile) {
	if (StringUtility.isEmpty(aFunInputParametro) || StringUtility.isEmptyString(aVariabile)) {
	    return null;
	}
	String vValore = null;
	// Plain substring search, so the first "NAME(" wins even inside a longer name ending in NAME.
	int vPosInizio = aFunInputParametro.indexOf(aVariabile + "(");
	if (vPosInizio >= 0) {
	    int vVarLength = aVariabile.length() + 1;
	    int vPosFine = aFunInputParametro.indexOf(')', vPosInizio + vVarLength);
	    if (vPosFine > 0 && vPosFine + vVarLength >= vPosInizio) {
			// estraggo il valore
				vValore = aFunInputParametro.substring(vPosInizio + vVarLength, vPosFine);
	    }
	}
	return vValore;
    }

    static String getDescrizione(String aFunInputParametro) {
	return getValoreParametro(aFunInputParametro, DESCRIZIONE);
    }

    /**
     * Only the exact value "1" enables the fallback read.
     */
    static boolean getEseguiRisalita(String aFunInputParametro) {
	return "1".equals(getValoreParametro(aFunInputParametro, ESEGUI_RISALITA));
    }

    /**
     * Static counterpart used by execAction: true unless Messaggi holds Esito with Stato ERRORE;
     * on success the lock is released for the function's key, and any exception gives false.
     */
    private static boolean manageAsResponse(String aAction, Document aResponse, UIFunInputStructure aFunInput,
	    String aAlternativeOkMsg, String aAlternativeNoOkMsg) {
	boolean vResult = true;
	try {
	    Element vRoot = aResponse.getRootElement();
	    Element vMessaggi = vRoot.element("Messaggi");
	    if (vMessaggi != null && vMessaggi.selectSingleNode("Esito[@Stato = 'ERRORE']") != null) {
		vResult = false;
	    }
	    if (vResult) {
		iComObj.readFromAs400("REC.SBL", aFunInput, null, null);
	    }
	} catch (Exception ex) {
	    vResult = false;
	}
	return vResult;
    }

    /**
     * REC.LEV reads with a lock, REC.LET without; a null response becomes EMPTY_XML as a document.
     */
    public Document readCfgAsDoc(Oggetto aForm, Oggetto aCfg, boolean aWithLock) {
	Document vCfgDoc;
	String vMetodo = aWithLock?"REC.LEV":"REC.LET";
	vCfgDoc = iCom.readFromAs400(vMetodo, aForm, aCfg, null);
	// elimina il nodo G30 dal setup letto
	if (vCfgDoc == null) {
	    vCfgDoc = UIXmlUtilities.buildDocumentFromXmlString(EMPTY_XML);
	} else {
	    Node vNode = vCfgDoc.selectSingleNode("/*/Setup/Program/G30");
	    if (vNode != null) {
		vNode.detach();
			}
		}
	return vCfgDoc;
	}

    /**
     * Same read, serialised; on an IOException the result stays EMPTY_XML.
     */
    public String readCfg(Oggetto aForm, Oggetto aCfg, boolean aWithLock){
	String vXml = EMPTY_XML;
	Document vCfgDoc = readCfgAsDoc(aForm, aCfg, aWithLock);
	try {
	    vXml = UIXmlUtilities.writeToStringFromDocument(vCfgDoc);
	} catch (IOException e) {
	}
	return vXml;
    }

    /**
     * restituisce la query da utilizzare nella scelta dei setup
     * 
     * @return la query per la lista dei setup
     */
    String getQuery(String aContesto, String aUtente) {
	String vQuery = null;
	// Examples with user U1 and context C1: advanced gives "+ADV.U1,**.C1,**", basic
	// "+BASE.U1,**.C1,**"; a "**" user gives "+ADV.." or "+BASE."; a "**" or empty context adds
	// nothing.
	if (iIsAdvancedMode) {
	    vQuery = "+ADV";
	    if ("**".equals(aUtente)) {
		vQuery += "..";
			} else if (StringUtility.isNotEmpty( aUtente)) {				
		// Values containing a dot are wrapped in double quotes, e.g. user A.B gives "A.B",**.
		if(aUtente.indexOf('.') >= 0){
		    vQuery +=("."+"\""+aUtente+"\""+","+"**"+".");
		}else{
		    vQuery +=("."+aUtente+","+"**"+".");
		}
	    } else {
		vQuery += "..";
	    }
	    if (!DEFAULT_CONTEXT.equals(aContesto) && StringUtility.isNotEmpty(aContesto)) {
			if(aContesto.indexOf('.') >= 0){
		    vQuery += ("\""+aContesto+"\""+","+"**");
		    }else{
		    vQuery += (aContesto+","+"**");
		    }
		}
	} else {
	    vQuery = "+BASE.";
	    if (!DEFAULT_USER_NAME.equals(aUtente) && StringUtility.isNotEmpty(aUtente)) {
		if(aUtente.indexOf('.') >= 0){
		    vQuery +=("\""+aUtente+"\""+","+"**"+".");
		}else{
		    vQuery +=(aUtente+","+"**"+".");
		}
	    } else {
		vQuery += ".";
	    }
	    if (!DEFAULT_CONTEXT.equals(aContesto) && StringUtility.isNotEmpty(aContesto)) { 
		if(aContesto.indexOf('.') >= 0){
		    vQuery += ("\""+aContesto+"\""+","+"**");
		    }else{
		    vQuery +=(aContesto+","+"**");
		}
	    }
	}
	return vQuery;
    }


    /**
     * restituisce la query da utilizzare nella scelta dei setup
     * 
     * @return la query per la lista dei setup
     */
    String getQuery_TEST(String aContesto, String aUtente) {
	String vQuery = null;
	if (iIsAdvancedMode) {
	    vQuery = "+ADV";
	    if ("**".equals(aUtente)) {
		vQuery += "..";
			} else if (StringUtility.isNotEmpty( aUtente)) {
		vQuery += "."+aUtente+","+"**"+".";
	    } else {
		vQuery += "..";
	    }
	    if (!DEFAULT_CONTEXT.equals(aContesto) && StringUtility.isNotEmpty(aContesto)) {
		vQuery += aContesto+","+"**";
		}
	} else {
	    vQuery = "+BASE(";
	    if (!DEFAULT_USER_NAME.equals(aUtente) && StringUtility.isNotEmpty(aUtente)) {
		vQuery += aUtente+","+"**"+".";
	    } else {
		vQuery += ".";
	    }
	    if (!DEFAULT_CONTEXT.equals(aContesto) && StringUtility.isNotEmpty(aContesto)) {
		vQuery += aContesto+","+"**";
		}
	}
	return vQuery;
    }
    
    /**
     * Sends REC.SBL only when both form and configuration have a code; otherwise nothing happens.
     */
    public void freeCfg(Oggetto aOggForm, Oggetto aOggCfg){
	if (aOggForm != null && StringUtility.isNotEmpty(aOggForm.getCodice()) && aOggCfg != null && StringUtility.isNotEmpty(aOggCfg.getCodice()) ){
	    iCom.readFromAs400("REC.SBL", aOggForm, aOggCfg, null);
	}
    }

    /**
     * Saves by configuration object with REC.AGG; on success the lock is released and iSaveInfo
     * takes aUser and aNameCfg as codes 2 and 3.
     */
    public boolean saveCfg(String aXmlSetup, Oggetto aOggForm, Oggetto aCfg, String aContextDesc, String aUser,
	    String aNameCfg) {
	out("salva (saveCfg)");
	if (aOggForm == null || StringUtility.isEmpty(aOggForm.getCodice())) {
	    showMessage(iFramePrincipale,iParent, LangManager.getMessage("LAB.0196"), DIALOG_TITLE, JOptionPane.WARNING_MESSAGE);
	    return false;
	}
	// Needs a setup and a configuration code; otherwise a warning is shown and false returned.
	if (StringUtility.isEmpty(aXmlSetup) || aCfg == null || StringUtility.isEmpty(aCfg.getCodice())) {
	    showMessage(iFramePrincipale,iParent, LangManager.getMessage("LAB.0186"), DIALOG_TITLE, JOptionPane.WARNING_MESSAGE);
	    return false;
	}
	out("Salva, xml cfg=" + aXmlSetup);
	Document vResp = iCom.readFromAs400("REC.AGG", aOggForm, aCfg, aXmlSetup);
	boolean vResult = manageAsResponse(LangManager.getMessage("LAB.0012"), vResp, null, aCfg, LangManager
		.getMessage("LAB.0187"), LangManager.getMessage("LAB.0188"), false, true);
	if (vResult) {
	    // aggiorna le chiavi k2 e k3
	    if (iSaveInfo != null) {
		iSaveInfo.setCodice2(aUser);
		iSaveInfo.setCodice3(aNameCfg);
	    }
	}
	return vResult;
    }

    /**
     * Saves by key with REC.AGG; all three codes are required, and on success iOggCfg is taken
     * from the response's K4 and iXmlSetup becomes the saved setup.
     */
    public boolean saveCfg(String aXmlSetup, Oggetto aOggForm, UISaveInfo aSaveInfo, String aContextDesc) {
	out("salva (saveCfg)");
	if (aOggForm == null || StringUtility.isEmpty(aOggForm.getCodice())) {
	    showMessage(iFramePrincipale,iParent, LangManager.getMessage("LAB.0196"), DIALOG_TITLE, JOptionPane.WARNING_MESSAGE);
	    return false;
	}
	if (StringUtility.isEmpty(aXmlSetup) || aSaveInfo == null
		|| StringUtility.isEmpty(aSaveInfo.getCodice1()) || StringUtility.isEmpty(aSaveInfo.getCodice2())
		|| StringUtility.isEmpty(aSaveInfo.getCodice3())) {
	    showMessage(iFramePrincipale,iParent, LangManager.getMessage("LAB.0186"), DIALOG_TITLE, JOptionPane.WARNING_MESSAGE);
	    return false;
	}
		// The 15-character cut changes the aSaveInfo object passed in.
		if(!usaSchedaComeGestoreSetup(aOggForm, iOggScript)){
	    String vK;
	    for (int i = 1; i < 4; i++) {
		vK = aSaveInfo.getCodice(i);
		if(vK != null && vK.length() > 15){
			aSaveInfo.setCodice(i, vK.substring(0, 15));
			}
		}
	}
	Document vResp = iCom.readFromAs400("REC.AGG", aOggForm, aSaveInfo, aXmlSetup);
	boolean vResult = manageAsResponse(LangManager.getMessage("LAB.0012"), vResp, aSaveInfo, null, LangManager
		.getMessage("LAB.0187"), LangManager.getMessage("LAB.0188"), false, true);
	// A response without K4 leaves iOggCfg as it was.
	if (vResult) {
			Element vK4 = (Element) vResp.selectSingleNode("/*/Key/K4");
			if (vK4 != null) {
				iOggCfg = new Oggetto(vK4.attributeValue("Tipo"), vK4.attributeValue("Parametro"),
						vK4.attributeValue("Codice"), "");
			}
			this.iXmlSetup = aXmlSetup;
	}
	return vResult;
    }

    public static UISaveInfo getSaveInfo(String aContesto, String aUtente, String aNomeCfg, String aDescrizioneCfg, String aParametro, boolean aIsAdvancedMode) {
	Element vKey = DocumentHelper.createElement("Key");
	Element vK = vKey.addElement("K1");
	vK.addAttribute("Tipo", "**");
	vK.addAttribute("Parametro", "");
	vK.addAttribute("Codice", aContesto);
	vK.addAttribute("Testo", "Contesto");
	vK.addAttribute("Obb", String.valueOf(1));
	vK.addAttribute("Mod", String.valueOf(2));
	vK = vKey.addElement("K2");
	vK.addAttribute("Tipo", "OJ");
	vK.addAttribute("Parametro", "*USRPRF");
	vK.addAttribute("Codice", aUtente);
	vK.addAttribute("Testo", "Utente");
	vK.addAttribute("Obb", String.valueOf(1));
	// Mod 3 on the user field applies only outside advanced mode with OPNUT(0); otherwise it is 2
	// like the others.
	if (!aIsAdvancedMode && "0".equals(getValoreParametro(aParametro, "OPNUT"))) {
	    vK.addAttribute("Mod", String.valueOf(3)); // sola
				// visualizzazione
			} else {
	    vK.addAttribute("Mod", String.valueOf(2));
		}

	vK = vKey.addElement("K3");
	vK.addAttribute("Tipo", "**");
	vK.addAttribute("Parametro", "");
	vK.addAttribute("Codice", aNomeCfg);
	vK.addAttribute("Testo", "Nome");
	vK.addAttribute("Obb", String.valueOf(1));
	vK.addAttribute("Mod", String.valueOf(2));
	// The remaining calls set per-field display options of UISaveInfo for fields 1 to 3;
	// GROUP_NAME_LIST supplies their labels.
	UISaveInfo vSaveInfo = new UISaveInfo(vKey, true, true);
	vSaveInfo.setCodice1(aContesto);
	vSaveInfo.setCodice2(aUtente);
	vSaveInfo.setCodice3(aNomeCfg);
	vSaveInfo.setMaiuscoloMinuscolo(1, true);
	vSaveInfo.setMaiuscoloMinuscolo(3, true);
	vSaveInfo.setMaiuscoloMinuscoloEnabled(1, false);
	vSaveInfo.setMaiuscoloMinuscoloEnabled(2, false);
	vSaveInfo.setMaiuscoloMinuscoloEnabled(3, false);
	vSaveInfo.setShowOnlyCodeField(1, true);
	vSaveInfo.setShowOnlyCodeField(2, true);
	vSaveInfo.setShowOnlyCodeField(3, true);
	vSaveInfo.hideCheckBoxExitAfterSave();
	vSaveInfo.setDescrizione(aDescrizioneCfg);
	vSaveInfo.setAcceptOnlyValid(2, false);
	vSaveInfo.setObjGroupNames(GROUP_NAME_LIST);
	vSaveInfo.setFocusOnFirstEmptyField(true);
	return vSaveInfo;
    }

    /**
     * Verifica l'esistenza del setup in formato XML tramite la chiave estesa
     * 
     * @param aSaveInfo
     *                info per l'identificazione del setup
     * 
     * @return true se la configurazione esiste, false altrimenti
     */
    public boolean existCfg(Oggetto aOggForm, UISaveInfo aSaveInfo) {
	// Reads by key with REC.LET; the configuration exists when the reply has a SecList or a
	// Risposte element, and a null reply means it does not.
	boolean vExistCfg = false;
		// The cut changes the aSaveInfo passed in, so the later save uses the same shortened
		// codes.
		if(!usaSchedaComeGestoreSetup(aOggForm, iOggScript)){
	    String vK;
	    for (int i = 1; i < 4; i++) {
		vK = aSaveInfo.getCodice(i);
		if(vK != null && vK.length() > 15){
			aSaveInfo.setCodice(i, vK.substring(0, 15));
		}
	    }
		}
	Document vResp = iCom.readFromAs400("REC.LET", aOggForm, aSaveInfo, null);
	if (vResp != null) {
	    vExistCfg = vResp.selectSingleNode("/*/SecList") != null;
			if (!vExistCfg)
		vExistCfg = vResp.selectSingleNode("/*/Risposte") != null;
	}
	return vExistCfg;
    }

	
    /**
     * Opens the manager with the current method.
     */
    public void showManager() {
	buildDialogSetup();
    }

    /**
     * restituisce la descrizione del setup corrente se presente
     * 
     * @return descrizione del setup corrente o la descrizione predefinita
     */
    public String getSetupDesc() {
	// Prefers the configuration object's description, then the key's, then a default label.
	String vSetupDesc = "";
	if (iOggCfg != null) {
	    vSetupDesc = iOggCfg.getDescrizione();
	}
	if (StringUtility.isEmpty(vSetupDesc) && iSaveInfo != null) {
	    vSetupDesc = iSaveInfo.getDescrizione();
	}
	if (vSetupDesc == null) {
	    vSetupDesc = LangManager.getMessage("LAB.0086");
	}
	return vSetupDesc;
    }

    public void showDialogSetup(boolean show) {
	// With show true, the manager opens now when the method is GES.NOW or no edit loop is running;
	// the flag is also kept so a running edit loop reopens it.
	if (show && (iMetodo == MET_GES_NO_WINDOW || iIsEditModeEnded)) {
	    showManager();
	}
	iShowDialogSetup = show;
    }

    public boolean isAdvancedMode() {
	return iIsAdvancedMode;
    }

    /**
     * Copies RFLAT, MNGBTN, MODSET and LODEF in that order from the parameter list, e.g. a list
     * holding MODSET=R and LODEF=NO gives "MODSET(R) LODEF(NO)"; null when none is present.
     */
    public String getG30Params() {
	if (iParametro == null)
	    return null;
	String vParametro = null;
	Hashtable<String, String> vParamList = UIFunInputStructure.buildParamVarsList(iParametro);
	String vValue = vParamList.get(APPIATTISCI_DOMANDE);
	if (vValue != null) {
	    vParametro = APPIATTISCI_DOMANDE + "(" + vValue + ")";
	}
	vValue = vParamList.get(MANAGE_BTN);
	if (vValue != null) {
	    if (vParametro != null) {
		vParametro += " " + MANAGE_BTN + "(" + vValue + ")";
	    } else {
		vParametro = MANAGE_BTN + "(" + vValue + ")";
	    }
	}

	vValue = vParamList.get(SETUP_MODE);
	if (vValue != null) {
	    if (vParametro != null) {
		vParametro += " " + SETUP_MODE + "(" + vValue + ")";
	    } else {
		vParametro = SETUP_MODE + "(" + vValue + ")";
	    }
	}
	
	vValue = vParamList.get("LODEF"); // caricamento setup default
	if (vValue != null) {
	    if (vParametro != null) {
		vParametro += " " + "LODEF" + "(" + vValue + ")";
	    } else {
		vParametro = "LODEF" + "(" + vValue + ")";
	    }
	}
	
	return vParametro;
    }

    public int getExitMode() {
	return iExitMode;
    }

    public Oggetto getOggForm() {
	return iOggForm;
    }

    /**
     * Mode 0, the same mode decodeCfg uses for format P.
     */
    public static String setupDoc2String(Document aSetupDoc) {
	return UIG30Utility.setupDoc2String(aSetupDoc, 0);
    }

    /**
     * Drops the cached structures of both the script and the form, so the next getXmlForm reads
     * them again; needs a script object.
     */
    public void cleanFormCache() {
	UIG30Utility.clearXmlForm(iOggScript.getTipo(), iOggScript.getParametro(), iOggScript.getCodice());
	UIG30Utility.clearXmlForm(iOggForm.getTipo(), iOggForm.getParametro(), iOggForm.getCodice());

    }

    /**
     * salva la configurazione con il SaveInfo corrente
     * 
     * @param aXmlSetup
     *                xml di setup
     * @return risposta positiva "true", negativa "false"
     */
    public boolean saveCfg(String aXmlSetup) {
	// Unlike the four-argument overload, it returns false silently for a null setup or an
	// incomplete key.
	if (aXmlSetup == null)
	    return false;
	if (iSaveInfo == null)
	    return false;
	if (iOggForm == null || StringUtility.isEmpty(iOggForm.getCodice())) {
	    return false;
	} else if (StringUtility.isEmpty(iSaveInfo.getCodice1())) {
	    return false;
	} else if (StringUtility.isEmpty(iSaveInfo.getCodice2())) {
	    return false;
	} else if (StringUtility.isEmpty(iSaveInfo.getCodice3())) {
	    return false;
	}
	// The key's description is passed as the context description.
	return saveCfg(aXmlSetup, iOggForm, iSaveInfo, iSaveInfo.getDescrizione());
    }

    private Document getXmlForm(Oggetto aForm) {
		// Returns a copy of the form structure, filtered by sections, PARAMSP and the free-field
		// flag; looks first by script, then by form, and reads from the server with STR.LET only
		// when neither is found and no script code exists.
		if (aForm == null || StringUtility.isEmpty(aForm.getCodice())) {
			return null;
		} else {
	    // se in cache restituisci la struttura dalla cache
			Document vXmlForm = null;
			if(iOggScript != null && StringUtility.isNotEmpty(iOggScript.getCodice())){
				vXmlForm = UIG30Utility.getXmlFormFilteredBySectionArray(iOggScript.getTipo(), iOggScript.getParametro(), iOggScript.getCodice(), iArraySezioniForm, null, iParameterSP,iIsAllFreeFields );
			}else{
				vXmlForm = UIG30Utility.getXmlFormFilteredBySectionArray(aForm.getTipo(), aForm.getParametro(), aForm.getCodice(), iArraySezioniForm, null, iParameterSP,iIsAllFreeFields );
			}
			// A miss with a script object tries the script again and, if found, registers it under
			// aForm with addForm.
			if (vXmlForm == null) {
				// la struttura non \u00e8 in cache
				if(iOggScript != null && StringUtility.isNotEmpty(iOggScript.getCodice())){
					// controlla in cache l'oggetto chiave script
					out("Letta struttura form Tipo=" + iOggScript.getTipo() + " Parametro= " + iOggScript.getParametro() + " Codice= " + iOggScript.getCodice());
					vXmlForm = UIG30Utility.getXmlFormFilteredBySectionArray(iOggScript.getTipo(), iOggScript.getParametro(), iOggScript.getCodice(), iArraySezioniForm, null, iParameterSP,iIsAllFreeFields);
					if(vXmlForm != null){
						UIG30Utility.addForm(aForm, vXmlForm, false);
					}
				}else{
					// 	Carica dal server la struttura
					iOggForm = aForm;					
					// iOggForm is replaced by aForm before the server read.
					out("Letta struttura form Tipo=" + iOggForm.getTipo() + " Parametro= " + iOggForm.getParametro() + " Codice= " + iOggForm.getCodice());
					vXmlForm = iCom.readFromAs400("STR.LET", iOggForm, new Oggetto("", "", "", ""), "");
 					// converte la struttura in formato G30
					GenericXmlToG30Xml vG30 = new GenericXmlToG30Xml(vXmlForm,false);
					// The server structure is converted to the layout the editor expects.
					vXmlForm = vG30.getG30Xml();
					
				}
					
			}
			// User answers are removed from the document and a clone is returned, so changes by
			// the caller do not reach the document UIG30Utility returned.
			if (vXmlForm != null) {
				UIG30Utility.removeUserResponse(vXmlForm, null);
				// restituisce la struttura
				return (Document) vXmlForm.clone();
			} else {
				return null;
			}
	    
		}

    }

    public Oggetto getOggCfg() {
	return iOggCfg;
    }

    @Override
    public void onFinishedGuiEvent(GenericGuiEvent finishedEvent, String aResponse) {
	if (MainApplication.DEBUG || MainGuiFrame.getUser().equals("DEV01")) {
	    LogManager.logSYSOUT("UISectionSelector - onFinishedGuiEvent. restituito:" + aResponse);
	}
	// Keeps the response text of the finished event.
	iSelectedSetup = aResponse;
    }

	
    /**
     * Handles J5 objects: the parameter reads "FORM/SECTION;FORMAT", e.g. "F1/S1;P" gives form F1,
     * section S1, format P; "F1;F" gives form F1, format F. Builds a response from the code, runs
     * exec, and with a wait parameter replaces the result.
     */
    private void manageWizardObject(UIFunInputStructure aFunInput) {
	String vParametro = aFunInput.getParametroOggetto1();
	
	// An empty object parameter is taken from SCP; an empty code from the input. With neither
	// parameter nothing happens.
	if(StringUtility.isEmpty(vParametro)){
	    // recupera il parametro da SCP
	    vParametro = aFunInput.getParamValue("SCP");
	}
	
	String vCodice = aFunInput.getCodiceOggetto1();	
	if(StringUtility.isEmpty(vCodice)){
	    vCodice = aFunInput.getInput();
	}
	
	if(StringUtility.isEmpty(vParametro))
	    return;
	
	String vResponse = null;
	String vFormCode = null;
	String vSectionCode = null;
	String vFormato = null;
	// Only a '/' or ';' after position 0 counts as a separator.
	int vPos = vParametro.indexOf('/');
	int vPosFormat = vParametro.indexOf(';');
	if(vPos > 0){
	    vFormCode = vParametro.substring(0,vPos);
	    vSectionCode = vParametro.substring(vPos + 1);
	    if(vPosFormat > 0){
		vSectionCode = vParametro.substring(vPos + 1,vPosFormat);
		if((vPosFormat +1) <=  vParametro.length())
		    vFormato = vParametro.substring(vPosFormat + 1);
	    }else{
		vSectionCode = vParametro.substring(vPos + 1);
	    }
	}else{
	    vFormCode = vParametro;
	    if(vPosFormat > 0){
		vFormCode = vParametro.substring(0,vPosFormat);
		if((vPosFormat +1) <=  vParametro.length())
		    vFormato = vParametro.substring(vPosFormat + 1);
	    }
	}
	
	// SEC and FORJ5 parameters override the section and format from the object parameter.
	if(StringUtility.isNotEmpty(aFunInput.getParamValue("SEC")))
	    vSectionCode = aFunInput.getParamValue("SEC");

	if(StringUtility.isNotEmpty(aFunInput.getParamValue("FORJ5")))
	    vFormato = aFunInput.getParamValue("FORJ5");

	// The form must exist as RE/L-; a given format must exist as V2/FORJ5; otherwise an error is
	// shown and nothing else happens.
	if(StringUtility.isEmpty(vFormCode) || !TelbetixUtility.existObject(MainGuiFrame.getClientSessionID(),"RE","L-",vFormCode)){
	    showErrorMessageOrLog(this, iFramePrincipale, false , LangManager.getMessage("LAB.0196"));
	    return;	    
	}
		
	boolean vFormatoPassatoNelParametro = !StringUtility.isEmpty(vFormato);	
	
	// No format given: P is used.
	if(!vFormatoPassatoNelParametro){
	    vFormato = "P"; //valore di default del formato
	}else{
	    if(!TelbetixUtility.existObject(MainGuiFrame.getClientSessionID(),"V2","FORJ5",vFormato)){
		showErrorMessageOrLog(this, iFramePrincipale, false , LangManager.getMessage("MSG.0395", new String[]{vFormato}));
		return;	    
	    }
	}
		
	
	// A code that parses as XML, or an empty code, is passed on as the setup unchanged.
	Document vCfgDoc = UIXmlUtilities.buildDocumentFromXmlString(vCodice);
		
	if(vCfgDoc != null || StringUtility.isEmpty(vCodice)){
	    vResponse = vCodice;
	}else{

	    // A code of one character gives no response.
	    if(vCodice != null && vCodice.length() > 1){

		// One leading '!', '+' or '?' is dropped before the code is converted.
		if(vCodice.startsWith("!") || vCodice.startsWith("+") || vCodice.startsWith("?"))
		    vCodice = vCodice.substring(1);

		// Format F wraps the code as CDATA; other formats convert it through
		// buildResponseSEC_VAR_VAL.
		if("F".equalsIgnoreCase(vFormato)){
		    vResponse = UIG30Utility.buildResponseCDATA(vCodice);
		}else{
		    vResponse = UIG30Utility.buildResponseSEC_VAR_VAL(vCodice,vFormato);
		}

		if(vResponse == null)
		    LogManager.error("Errore nella conversione Configurazione -> XML");
	    }
	}

	String vUtente = MainGuiFrame.getUser();
	String vAmbiente = MainGuiFrame.getDescAmbiente();
	
	// Type 8 for attribute-value setups, 1 for format F; set before exec so it is not decoded from
	// XMLRS.
	iXmlRespType = 8;
	if("F".equalsIgnoreCase(vFormato)){
	    iXmlRespType = 1;
	}
				
	Oggetto vOggForm = null;
	Oggetto vOggScript = null;
	String[] vArraySezioniForm = null;
			// With a section the form becomes RE/U-/section, the script RE/L-/form, and the
			// section list holds just that section.
			if (vSectionCode != null) {
		vOggForm = new Oggetto("RE", "U-", vSectionCode, "");
		vOggScript = new Oggetto("RE", "L-", vFormCode, "");
		vArraySezioniForm = new String[1];
		vArraySezioniForm[0] = vSectionCode;
	}else{
		vOggForm = new Oggetto("RE", "L-", vFormCode, "");
	}	

	// Runs with the environment as context, the current user and the "**" name.
	exec(aFunInput.getMetodo(), aFunInput.getParametro(), vOggForm, vAmbiente, vUtente, DEFAULT_CFG_NAME, aFunInput.getParamValue(DESCRIZIONE), vResponse,vOggScript,vArraySezioniForm,aFunInput.getSetupSetup());
	// in attesa: restituisce il setup decodificato o "*NONE" se il gestore
	// setup viene chiuso
			if (StringUtility.isNotEmpty(aFunInput.getWaitParameter())) {
				// With a wait parameter, exit mode 1 in one of the listed methods returns the
				// decoded setup as CDATA; any other exit mode returns "*NONE".
				if (iExitMode == 1) {
		if(MET_ACT_CHOOSE_AND_GET.equals(aFunInput.getMetodo()) || MET_ACT_EDIT.equals(aFunInput.getMetodo()) || MET_ACT_GET.equals(aFunInput.getMetodo()) || MET_ACT_GET_VIEW.equals(aFunInput.getMetodo()) || MET_GES.equals(aFunInput.getMetodo()) || MET_GES_EDT.equals(aFunInput.getMetodo()) || MET_GES_GES.equals(aFunInput.getMetodo())){
		    iXmlSetup = decodeCfg(vFormato);
		    iXmlSetup = UIG30Utility.buildResponseCDATA(iXmlSetup);
		}
	    }else{
				iXmlSetup = "*NONE";
	    }
	}

    }

    /**
     * Risposta in formato dati o variabili comprendendo la modalita' "P"
     * 
     * @param vFormato
     * @return
     */
    private String decodeCfg(String vFormato) {
	// An empty configuration gives null.
	Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(iXmlSetup);
	String vResult = null;
	if (!UIG30Utility.isEmptyCfg(vDoc)) {
	    // P uses string mode 0, F returns the text of Risposte/DATI, any other format uses mode 1.
	    if ("P".equalsIgnoreCase(vFormato)) {
		vResult = UIG30Utility.setupDoc2String(vDoc, 0);
	    } else if ("F".equalsIgnoreCase(vFormato)) {
		Element vDati = (Element) vDoc.selectSingleNode("/*/Risposte/DATI");
		if(vDati != null){
		    vResult = (String) vDati.getData();
		}
		LogManager.logSYSOUT("restituito" + vDoc.asXML());
	    } else {
		vResult = UIG30Utility.setupDoc2String(vDoc, 1);
	    }
	}
	    return vResult; 	
    }

	
    public Oggetto getOggScp() {
	return iOggScript;
    }
    
    /**
     * Visualizza un messaggio e lo registra nel log
     * @param aMessaggio
     * @param aTitolo
     * @param aMsgType
     */
    public static void showMessage(MainGuiFrame aParent,Component aComponent, String aMessaggio, String aTitolo, int aMsgType) {
	// Log level follows the message type: 2 for warnings, 5 for errors, 1 otherwise.
	int p = 1;
	switch (aMsgType) {
	case JOptionPane.WARNING_MESSAGE :
	    p = 2;
	    break;
	case JOptionPane.ERROR_MESSAGE :
	    p = 5;
	    break;
	default :
	    break;
	}
	LogManager.log(LogManager.LOGGER.SET,p,aTitolo+": "+aMessaggio);
	UIG30Utility.showMessage(aComponent, aMessaggio, aTitolo, aMsgType);
	// The message is shown twice: through UIG30Utility on aComponent and as a message info,
	// anchored to aParent only when it is visible.
	new UIMessageInfo(90,aComponent,aTitolo + ": " +aMessaggio,null).showMessage(aParent != null && aParent.isVisible() ? aParent : null,true);
    }
    
    private static void showErrorMessageOrLog(Object aSource, Component aParent, boolean aIsBatchMode, String message) {
	// Logged at level 5 in every case; a popup appears only outside batch mode with messages
	// enabled, otherwise it also goes to the error log.
	LogManager.log(LogManager.LOGGER.SET,5,"UIDialogSetupEngine. Errore: " + message);
	if (!aIsBatchMode && ! MainApplication.isMessagesDisabled()) {
	    new UIMessageInfo(90, aSource, message, null).showMessage(aParent != null && aParent.isVisible() ? aParent : null, true);
	} else {
	    LogManager.error("UIDialogSetupEngine. Errore: " + message);
	}	
    }

    /**
     * Apre il setup degli elementi di un report
     * @param aSuggDoc
     * @param aIsEditable
     * @param aAskForReportType
     * @return
     */
		private String askForReportSetupElement(MainGuiFrame aMainGuiFrame, Document aSuggDoc, boolean aIsEditable,
				boolean aAskForReportType) {
	Document vSuggDoc = null;
	if(aSuggDoc != null) 
	    vSuggDoc = aSuggDoc;
	UIDialogSetupEngine vDlg = null;
	if (aAskForReportType){
	    String[] vSezArr = {"S.FRM.DOC","S.FRM.FMT","S.FRM.COV" ,"S.FRM.IDX"  ,"S.FRM.HEA"  ,"S.FRM.FOO"  ,"S.FRM.MOD"  ,"S.FRM.LAY" ,"S.FRM.STY" };
			String vExistenceTest = execAction(new UIFunctionDecoder("F(INT;JA_00_01;ACT.GET) 1(RE;U-;FRM.SET)P(RIS(1))").getFunInput());
			if(!UIG30Utility.isEmptyCfg(UIXmlUtilities.buildDocumentFromXmlString(vExistenceTest))){
			    vSuggDoc = null;
		}
		String vParam = "RIS(1) XMLRS(3) MODSET(" + (aIsEditable ? "W)" : "R)");		
		vDlg = new UIDialogSetupEngine(aMainGuiFrame, MET_GES_EDT, vParam, MainGuiFrame.getFocusedGuiFrame(), new Oggetto("RE", "U-", "FRM.SET", "Setup FRM"), null, null, null, null,
			vSuggDoc != null ? vSuggDoc.asXML() : null, new Oggetto("RE", "L-", "EDT_SCH", "Configuratore FRM"), vSezArr);
			    }else{
		String vParam = "RIS(1) XMLRS(0) MODSET(" + (aIsEditable ? "W)" : "R)");
		vDlg = new UIDialogSetupEngine(aMainGuiFrame, MET_GES_EDT, vParam, MainGuiFrame.getFocusedGuiFrame(), new Oggetto("RE", "U-", "HTM.SET", "Setup HTM"), null, null, null, null,
			vSuggDoc != null ? vSuggDoc.asXML() : null, new Oggetto("RE", "L-", "SER_HTM", "Configuratore HTM"), null);
			    }
	return vDlg.getResult();
	    }
    
    /**
     * Codifica le parentesi tonde del parametro come __openPar__ e
     * __closePar__
     * 
     * @param param
     *                parametro da codificare
     * @return parametro codificato
     */
    public static String encodeParameter(String param) {
	// Example: "A(B)" becomes "A__openPar__B__closePar__"; null stays null.
	if (param == null) {
	    return null;
	}
	// "[(]" is a one-character class, so each literal '(' is replaced without escaping.
	String r = param.replaceAll("[(]", "__openPar__");
	return  r.replaceAll("[)]", "__closePar__");
    }

    /**
     * Reverse of encodeParameter; marker text already present in the input also turns into
     * parentheses, so the round trip holds only for input without the markers.
     */
    public static String decodeParameter(String param) {
	if (param == null) {
	    return null;
	}
	
	String r = param.replaceAll("__openPar__", "(");
	return r.replaceAll("__closePar__", ")");
    }

    public UIFunInputStructure getFunInput() {
    	return iFunInput;
    }  
}
