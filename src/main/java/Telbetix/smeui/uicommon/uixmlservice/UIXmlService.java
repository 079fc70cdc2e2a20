/*
 * Sends one function request and returns the XML reply as a string, or null when no back end can
 * be reached. The request comes from the inherited request fields or from a UIFunInputStructure.
 * requestXML tries each path in turn: a FUNConnector bound to the thread, forwarding to a remote
 * node, the response cache, and then one of three back ends. Those back ends are the session's
 * send and receive queue pair, the in-process internal services, or an external server wrapper
 * chosen by server code. Queue traffic for one session runs under a per-session lock. A request
 * counter and LAST_WRITTEN_XML are static and shared by all instances.
 */
package Telbetix.smeui.uicommon.uixmlservice;

import Telbetix.djava.utility.XmlUtility;
import Telbetix.smec_s.net.AbstractNetServer;
import Telbetix.smec_s.net.NetCommunicationException;
import Telbetix.smec_s.net.PingException;
import Telbetix.smec_s.utility.ExtendedOptionPane;
import Telbetix.smec_s.utility.LogLoocup;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.MutexProvider;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smeui.uicommand.uimessage.UIMessageUtilities;
import Telbetix.smeui.uicommon.UIXMLQueueService;
import Telbetix.smeui.uicommon.UIXmlQueueRead;
import Telbetix.smeui.uicommon.uiexternalservices.UIAbstractExternalServerWrapper;
import Telbetix.smeui.uicommon.uiexternalservices.UIExternalServersManager;
import Telbetix.smeui.uimainmodule.MainApplication;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.internalservices.UIInternalServiceManager;
import Telbetix.smeui.uimainmodule.session.LoocupSession;
import Telbetix.smeui.uimainmodule.session.SessionManager;
import Telbetix.smeui.uimainmodule.session.funstat.FunStatManager;
import Telbetix.smeui.uimainmodule.session.stat.SessionStatManager;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uiutilities.UICacheEngine;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import com.telbetix.kokos.h53.me.connectors.FUNConnector;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.dom4j.Document;

/**
 * Request fields such as messaggio, programma, funzione and the six tipo/parametro/codice triples,
 * plus the queue write and read calls, come from UIXMLQueueService.
 */
public class UIXmlService extends UIXMLQueueService {

	/**
	 * Hands out one mutex object per key string. Keys used here are the session id plus "_SRV_"
	 * plus the client, and the server session id plus "_PLU_" plus the server code.
	 */
	private static MutexProvider lockObjProvider = new MutexProvider();
	/**
	 * Each prefix is joined to the server session id to name that session's queues. For id "S01"
	 * the send queue is "ECTSS01" and the receive queue is "ESTCS01".
	 */
	public static final String SND_QUEUE_PREFIX = "ECTS";
	public static final String RCV_QUEUE_PREFIX = "ESTC";
	/**
	 * Either passed to the constructor or built on the first requestXML from the inherited fields.
	 * Once set it is never rebuilt, so field changes made after that first call do not reach it.
	 */
	private UIFunInputStructure iFunInpStr = null;
	/**
	 * When empty, requestXML uses the queue or internal-service path; when set, it selects an
	 * external server.
	 */
	private String iServerCode = null;

	/**
	 * Passed to the internal service manager; when it is null, that manager receives null.
	 */
	private MainGuiFrame iMainGuiFrame = null;

	private static Hashtable<String, ReentrantLock> lockHashtable = new Hashtable<String, ReentrantLock>();

	
	/**
	 * Static and shared by all instances, so it holds whatever any instance wrote last. It holds
	 * the raw input after writeOnXMLQueue, but only a comment with the function description after
	 * the queue path of requestXML.
	 */
	public static String LAST_WRITTEN_XML = null;
	/**
	 * Because the value is inheritable, threads started from a thread that set a connector see the
	 * same connector. While it is set, requestXML hands every request to it and skips all other
	 * routing.
	 */
	public static InheritableThreadLocal<FUNConnector> funConnector = new InheritableThreadLocal<FUNConnector>();
	/**
	 * Only the frame is set here; the request fields must be filled through the inherited setters,
	 * and iFunInpStr is built from them on the first requestXML.
	 */
	public UIXmlService() {
			iMainGuiFrame = MainGuiFrame.getFramePrincipale();
	}

	public UIXmlService(UIFunInputStructure aFunInpStr) {
		this(MainGuiFrame.getFramePrincipale(), aFunInpStr);
	}

	/**
	 * aFunInpStr must not be null, since it is read straight away. Every field is copied into the
	 * inherited request fields, with message type "JS". After that, in server mode, the session
	 * device is added to the setup.
	 */
	public UIXmlService(MainGuiFrame aMainGuiFrame,
			UIFunInputStructure aFunInpStr) {
		iMainGuiFrame = aMainGuiFrame;
		iFunInpStr = aFunInpStr;
		setTipoMessaggio("JS");
		setInput(aFunInpStr.getInput());
		setMessaggio(aFunInpStr.getMessaggio());
		setProgramma(aFunInpStr.getProgramma());
		setFunzione(aFunInpStr.getFunzione());
		setMetodo(aFunInpStr.getMetodo());
		setTipo1(aFunInpStr.getTipoOggetto1());
		setParametro1(aFunInpStr.getParametroOggetto1());
		setCodice1(aFunInpStr.getCodiceOggetto1());
		setTipo2(aFunInpStr.getTipoOggetto2());
		setParametro2(aFunInpStr.getParametroOggetto2());
		setCodice2(aFunInpStr.getCodiceOggetto2());
		setTipo3(aFunInpStr.getTipoOggetto3());
		setParametro3(aFunInpStr.getParametroOggetto3());
		setCodice3(aFunInpStr.getCodiceOggetto3());
		setTipo4(aFunInpStr.getTipoOggetto4());
		setParametro4(aFunInpStr.getParametroOggetto4());
		setCodice4(aFunInpStr.getCodiceOggetto4());
		setTipo5(aFunInpStr.getTipoOggetto5());
		setParametro5(aFunInpStr.getParametroOggetto5());
		setCodice5(aFunInpStr.getCodiceOggetto5());
		setTipo6(aFunInpStr.getTipoOggetto6());
		setParametro6(aFunInpStr.getParametroOggetto6());
		setCodice6(aFunInpStr.getCodiceOggetto6());
		setParametro(aFunInpStr.getParametro());
		setModoGrafico(aFunInpStr.getModoGrafico());
		setSetupSetup(aFunInpStr.getSetupSetup());
		
		// The device check runs only in server mode and is skipped for the method "XXX.YYY.TI".
		boolean vCheckDevice =  (MainApplication.SERVER && !"XXX.YYY.TI".equals(aFunInpStr.getMetodo()));
		// A "DV(device)" token is added unless the setup already contains "DV(". For example,
		// setup "AB" with device "D1" becomes "AB DV(D1)", and an empty setup becomes "DV(D1)".
		if (vCheckDevice && (StringUtility.isEmpty(getSetupSetup()) || getSetupSetup().indexOf("DV(")<0)) {
			LoocupSession ls = SessionManager.getInstance().getTransaction(); 
			// No session, or the default connection, leaves the setup untouched; an empty device
			// is only logged.
			if(ls!=null && !ls.isDefaultConnection()) {
				if (StringUtility.isNotEmpty(ls.getDevice())) {
					if (StringUtility.isEmpty(getSetupSetup())) {
						setSetupSetup("DV("+ls.getDevice()+")");
					} else {
						setSetupSetup(getSetupSetup()+" DV("+ls.getDevice()+")");
					}
					LogLoocup.log(LogManager.LOGGER.QUE, "C1.1", "UIXmlService", "", "Setup Setup", "AGGIUNTO DEVICE "+ls.getDevice()+" a oggetto comunicazione. fun: "+(aFunInpStr.toString()));
				} else {
					LogLoocup.log(LogManager.LOGGER.QUE, "C1.2", "UIXmlService", "", "Setup Setup", "DEVICE NULLO. fun: "+(aFunInpStr.toString()));
				}
			}
		}
		iServerCode = aFunInpStr.getServer();
	}

	/**
	 * One-way write to the send queue: there is no lock, no reply read, no cache and no history.
	 * When the net server is not connected it does nothing.
	 */
	public void writeOnXMLQueue(String aSessionID, String aServerSessionID) {
		if (AbstractNetServer.getInstance().isConnected()) {
			writeOnQueueWithBlocks(aSessionID, SND_QUEUE_PREFIX+ aServerSessionID);

			LAST_WRITTEN_XML = StringUtility.isEmptyString(getInput()) ? ""
					: getInput();

		}
	}

	/**
	 * Messaggio, programma and funzione, in that order. The cache engine uses them to decide
	 * whether caching applies and as data stored with the entry.
	 */
	public String[] getRequestData() {
		String[] vRetArr = new String[3];
		vRetArr[0] = getMessaggio();
		vRetArr[1] = getProgramma();
		vRetArr[2] = getFunzione();
		return vRetArr;
	}

	/**
	 * Defaults: the cache is consulted, cache time and level are -1 (the engine's own add is
	 * used), there is no XML cut, and the wait is -1.
	 */
	public String requestXML(String aSessionID, String aServerSessionID) {
		return requestXML(aSessionID, aServerSessionID, false, -1, -1);
	}

	public String requestXML(String aSessionID, String aServerSessionID,
			boolean aForceNoCache) {
		return requestXML(aSessionID, aServerSessionID, aForceNoCache, -1, -1);
	}

	public String requestXML(String aSessionID, String aServerSessionID,
			boolean aForceNoCache, long aCacheTime, int aCacheLevel) {
		return requestXML(aSessionID, aServerSessionID, aForceNoCache, aCacheTime, aCacheLevel,false);
	}

	
	public String requestXML(String aSessionID, String aServerSessionID,
			boolean aForceNoCache, long aCacheTime, int aCacheLevel, boolean aUseXMLCut) {
		return requestXML(aSessionID, aServerSessionID, aForceNoCache, aCacheTime, aCacheLevel,aUseXMLCut,-1);
	}

	
	
	/**
	 * The order of steps decides the result. First come the connector, then remote forwarding,
	 * then the connection check (null when not connected), then the cache lookup. After those, the
	 * queue, internal or external back end runs, followed by message rewriting, the cache store
	 * and the history. aWait is in seconds, as used by tryLock below.
	 */
	public String requestXML(String aSessionID, String aServerSessionID, boolean aForceNoCache, long aCacheTime, int aCacheLevel, boolean aUseXMLCut, int aWait) {

		// This path builds the structure the same way as below but returns the connector's reply
		// directly. It does no logging, cache handling or history.
		if (funConnector.get() != null) {
			
			if (iFunInpStr == null) {
				iFunInpStr = new UIFunInputStructure();
				iFunInpStr.setServer(iServerCode);
				iFunInpStr.setMessaggio(getMessaggio());
				iFunInpStr.setProgramma(getProgramma());
				iFunInpStr.setFunzione(getFunzione());
				iFunInpStr.setMetodo(getMetodo());
				iFunInpStr.setTipoOggetto1(getTipo1());
				iFunInpStr.setParametroOggetto1(getParametro1());
				iFunInpStr.setCodiceOggetto1(getCodice1());
				iFunInpStr.setTipoOggetto2(getTipo2());
				iFunInpStr.setParametroOggetto2(getParametro2());
				iFunInpStr.setCodiceOggetto2(getCodice2());
				iFunInpStr.setTipoOggetto3(getTipo3());
				iFunInpStr.setParametroOggetto3(getParametro3());
				iFunInpStr.setCodiceOggetto3(getCodice3());
				iFunInpStr.setTipoOggetto4(getTipo4());
				iFunInpStr.setParametroOggetto4(getParametro4());
				iFunInpStr.setCodiceOggetto4(getCodice4());
				iFunInpStr.setTipoOggetto5(getTipo5());
				iFunInpStr.setParametroOggetto5(getParametro5());
				iFunInpStr.setCodiceOggetto5(getCodice5());
				iFunInpStr.setTipoOggetto6(getTipo6());
				iFunInpStr.setParametroOggetto6(getParametro6());
				iFunInpStr.setCodiceOggetto6(getCodice6());
				iFunInpStr.setParametro(getParametro());
				iFunInpStr.setSetupFunzione(getSetupRichiesto());
				iFunInpStr.setModoGrafico(getModoGrafico());
				iFunInpStr.setSetupSetup(getSetupSetup());
				iFunInpStr.setInput(getInput());
			}
			
			return funConnector.get().read(iFunInpStr);
		}
		
		// Entry time of the call. logRXMLT reports TWAIT as the gap between this and the start of
		// the timed call.
		long tIngressoMetodo = System.currentTimeMillis();
		
		// Increments the shared counter; the returned string labels every log line of this call.
		String vRequestCount = getRequestCount(); 
		
		logRequest("01.INI", vRequestCount, "Wait=" + aWait, iFunInpStr == null ? "NULL" : iFunInpStr.toString(false,1024));
			
		// Forward the request to the remote node when running as client or server
		if ((MainApplication.CLIENT || MainApplication.SERVER) && iFunInpStr != null && StringUtility.isNotEmptyString(iFunInpStr.getClient())) {
			String vResult = "";
			String vClient = iFunInpStr.getClient();
			
			// Requests from the same session to the same client node are serialized by this mutex.
			// getNotEmptyId prefers the server session id over the client one.
			synchronized (lockObjProvider.getMutex(getNotEmptyId(aServerSessionID, aSessionID) + "_SRV_"+vClient)) {
				
				long t0 = System.currentTimeMillis();
				
				// If both flags are set, the CLIENT branch wins.
				if (MainApplication.CLIENT) {
					vResult = MainApplication.getLoocupClient().requestXML(iFunInpStr);
					logRequest("02.CLI", vRequestCount, "mode=\"CLIENT\" XMLSIZE=\"" + (vResult != null ? vResult.length(): 0) +"\"", vResult);
				} else if (MainApplication.SERVER){
					vResult = MainApplication.getLoocupServer().requestXmlToNode(vClient, iFunInpStr);
					logRequest("02.SER", vRequestCount, "mode=\"SERVER\" XMLSIZE=\"" + (vResult != null ? vResult.length(): 0) +"\"", vResult);
				}

				logRXMLT("R1", vRequestCount, System.currentTimeMillis() - t0, vResult, t0, tIngressoMetodo);
				
				UIGlobalHistoryManager.getInstance().getHistoryManager().addXML(iFunInpStr, vResult);
			
			}
			// Control characters are stripped only on this forwarding path. The reply is added to
			// history above but is not cached.
			return XmlUtility.removeControlCharacters(vResult);
		}
		

		// Without a connection the call returns null, so every caller must accept a null reply.
		if (!AbstractNetServer.getInstance().isConnected()) {
			long vStartTime = System.currentTimeMillis();
			String vFunInputStr = iFunInpStr != null ? iFunInpStr.toString(false,2048) : "";
			
			log(5, "03.ERR.NC", "XML_REQ", vRequestCount, "SERVER=\"UNDEFINED\" REQ_SIZE=\""+vFunInputStr.length()+"\"", "ERROR: requestXML in class UIXmlservice. There isn't a valid connection. REQUEST="+vFunInputStr);
			return null;
		}

		String[] vRequestData = getRequestData();
		String[] vCacheKey = getCacheKey();

		// aForceNoCache only skips this lookup. The fresh reply is still stored further down,
		// which replaces the cached entry. An empty cached string counts as a miss.
		if (!aForceNoCache && UICacheEngine.isCachingEnabled(vRequestData)) {
			String vResult = UICacheEngine.getElement(vCacheKey, vRequestData);
			if (vResult != null && !"".equalsIgnoreCase(vResult)) {
				long t0 = System.currentTimeMillis();
				
				if (LogManager.isLogComEnabled()) {
					logRequest("04.CHE", vRequestCount, "mode=\"CACHE\" KEY=\"" + vCacheKey + "\" XMLSIZE=\"" + (vResult != null ? vResult.length(): 0) +"\"", vResult);
				}
				
				logRXMLT("R2", vRequestCount, System.currentTimeMillis() - t0, "mode=\"CACHE\" KEY=\"" + vCacheKey + "\"", vResult, t0, tIngressoMetodo);

				return vResult;
			}

		}
		String vXml = "";
		UIXmlQueueRead vXmlQueueRead = null;
		// Built from the inherited fields only when no structure was given. The setup is copied
		// here, before the server-mode device tagging below changes the inherited setup.
		if (iFunInpStr == null) {
			iFunInpStr = new UIFunInputStructure();
			iFunInpStr.setServer(iServerCode);
			iFunInpStr.setMessaggio(getMessaggio());
			iFunInpStr.setProgramma(getProgramma());
			iFunInpStr.setFunzione(getFunzione());
			iFunInpStr.setMetodo(getMetodo());
			iFunInpStr.setTipoOggetto1(getTipo1());
			iFunInpStr.setParametroOggetto1(getParametro1());
			iFunInpStr.setCodiceOggetto1(getCodice1());
			iFunInpStr.setTipoOggetto2(getTipo2());
			iFunInpStr.setParametroOggetto2(getParametro2());
			iFunInpStr.setCodiceOggetto2(getCodice2());
			iFunInpStr.setTipoOggetto3(getTipo3());
			iFunInpStr.setParametroOggetto3(getParametro3());
			iFunInpStr.setCodiceOggetto3(getCodice3());
			iFunInpStr.setTipoOggetto4(getTipo4());
			iFunInpStr.setParametroOggetto4(getParametro4());
			iFunInpStr.setCodiceOggetto4(getCodice4());
			iFunInpStr.setTipoOggetto5(getTipo5());
			iFunInpStr.setParametroOggetto5(getParametro5());
			iFunInpStr.setCodiceOggetto5(getCodice5());
			iFunInpStr.setTipoOggetto6(getTipo6());
			iFunInpStr.setParametroOggetto6(getParametro6());
			iFunInpStr.setCodiceOggetto6(getCodice6());
			iFunInpStr.setParametro(getParametro());
			iFunInpStr.setSetupFunzione(getSetupRichiesto());
			iFunInpStr.setModoGrafico(getModoGrafico());
			iFunInpStr.setSetupSetup(getSetupSetup());
			iFunInpStr.setInput(getInput());
		}

		
		// The current transaction session may be null. It feeds the device checks, the timeout and
		// the execution-time records.
		LoocupSession ls = SessionManager.getInstance().getTransaction(); 
		if (MainApplication.SERVER) {

			// The warnings in this block only log; they change nothing.
			if(ls == null) {
				log(LogManager.LEVEL.WARN.ordinal(), "05.WRN", "UIXmlService", vRequestCount, "Setup Setup", "ATTENZIONE! LoocupSession NULLA. Cod.Con: "+aSessionID);
			} else {
				if (ls.isDefaultConnection()) {
					if (StringUtility.isNotEmpty(ls.getDevice())) {
						log(LogManager.LEVEL.WARN.ordinal(), "06.W.1", "UIXmlService", vRequestCount, "Setup Setup", "ATTENZIONE! SULLA CONNESSIONE DI DEFAULT RICHIESTA FUN CON DEVICE: "+ls.getDevice());
					}
				} else if (ls.isDeviceCheckEnbled() && StringUtility.isEmpty(ls.getDevice())) {
					log(LogManager.LEVEL.WARN.ordinal(), "06.W.2", "UIXmlService", vRequestCount, "Setup Setup", "ATTENZIONE! SULLA CONNESSIONE "+aSessionID+" RICHIESTA FUN CON DEVICE VUOTO!");
				}
			}

			// Same "DV(device)" tagging as in the constructor, for instances that did not go
			// through it.
			if (ls != null && !ls.isDefaultConnection() && StringUtility.isNotEmpty(ls.getDevice()) 
					&& (StringUtility.isEmpty(getSetupSetup()) || getSetupSetup().indexOf("DV(")<0)) {
				if (StringUtility.isEmpty(getSetupSetup())) {
					setSetupSetup("DV("+ls.getDevice()+")");
				} else {
					setSetupSetup(getSetupSetup()+" DV("+ls.getDevice()+")");
				}
				logRequest("07.SS.1", vRequestCount,"Setup Setup", "MODIFICATO SETUP SETUP aggiunto device: "+ls.getDevice()+" SS="+getSetupSetup());
			}
			
			// Log-only checks for sessions without a device; function "LOA37_SE" is exempt.
			if (ls != null && !ls.isDefaultConnection() && StringUtility.isEmpty(ls.getDevice()) 
					&& !"LOA37_SE".equals(iFunInpStr.getFunzione())) {
				logRequest("07.SS.2", vRequestCount,"Setup Setup", "SESSIONE CON DEVICE NULLO! "+(iFunInpStr.toString(false,2048)));
			}
			
			if (ls != null && !ls.isDefaultConnection() && (getSetupSetup() == null || getSetupSetup().indexOf("DV(")<0) 
					&& !"LOA37_SE".equals(iFunInpStr.getFunzione())) {
				logRequest("07.SS.3", vRequestCount,"Setup Setup", "SESSIONE CON DEVICE NULLO! "+(iFunInpStr.toString(false,2048)));
			}
			
		}


		// A non-negative aWait is used as is. On the server a negative wait takes the session
		// timeout, and if that is also negative it takes 300. For example, aWait -1 with a session
		// timeout of -1 gives 300. On a client a negative wait stays negative and leads to the
		// blocking lock below.
		int timeout = aWait;
		
		if (timeout < 0 && MainApplication.SERVER) {
			timeout = ls != null ? ls.getTimeout() : -1;
			
			if (timeout < 0) {
				log(LogManager.LEVEL.WARN.ordinal(), "08.WRN", "UIXmlService", vRequestCount, "", "FORZATO TIMEOUT A 300");
				timeout = 300;
			}
		}
		
		
		long vStartTime = -1;
		// An empty server code means the local queue or internal-service path; any other code goes
		// to the external server branch.
		if (StringUtility.isEmptyString(iServerCode)) {
			if (!UIInternalServiceManager.isLoocupInternalService(iFunInpStr)) {
				boolean useLockObject = true;
				// Enabled only when variable *NUMSEQ is "1" and the variables are initialized.
				boolean checkRead = isCheckNumSequenceReadEnabled();
				String vNumSeq = null;
				if (checkRead) {
					// The counter modulo 1000, sized to three characters; a counter of 12345 gives
					// 345. It is set on the request so the reply can be checked against it.
					vNumSeq = generateSequenceNumber();
					setNumeroSequenza(vNumSeq);
				}
				
				if (useLockObject) {
					// One lock per session id, with the server id preferred, so that each write
					// and its matching read are not interleaved with another request on the same
					// queues.
					UIXmlServiceLock lock = UIXmlServiceLockManager.getInstance().getLock(getNotEmptyId(aServerSessionID, aSessionID));
					// With a negative timeout the thread waits without limit for the lock.
					if (timeout < 0) {
						try {
							// The lock is taken inside try, so the finally block below releases it
							// whatever happens during the write or read.
							lock.lock();
							String vSndQueueName = SND_QUEUE_PREFIX + aServerSessionID;
							String vRcvQueueName = RCV_QUEUE_PREFIX	+ aServerSessionID;
							StringBuffer vLastWritten = new StringBuffer("<!-- Funzione richiesta:").append(iFunInpStr.toString()).append("-->");
							LAST_WRITTEN_XML = vLastWritten.toString();
							if (LogManager.isLogComEnabled()) {
								vStartTime = System.currentTimeMillis();
							}

							// For a session that is not valid nothing is sent. vXml then keeps its
							// initial empty string, which is what the method returns and caches.
							if (SessionManager.getInstance().isValidSession(aSessionID)) {

								long t0 = System.currentTimeMillis();
								// Write and read happen under the same lock, so the reply read
								// from the receive queue belongs to this request.
								writeOnQueueWithBlocks(aSessionID, vSndQueueName, aUseXMLCut);
								vXmlQueueRead = ciclicXmlReadFromQueue(aSessionID, vRcvQueueName, timeout);
								vXml = vXmlQueueRead != null ? vXmlQueueRead.getXml():null;
								long delta = System.currentTimeMillis() - t0;
								logRXMLT("R3", vRequestCount, delta, vXml, t0, tIngressoMetodo);
								if (ls != null) {
									ls.addFunExecTime(iFunInpStr, delta, vXml==null?0:vXml.length());
								}
							}

							// When the reply's sequence number differs from the one sent, the
							// error is logged and message 90 (MSG.1146) is added to the reply
							// document, so the caller sees a communication error. If the reply
							// cannot be parsed, vXml stays as it was read.
							if (checkRead && vNumSeq != null && vXml != null	&& !checkXmlRead(vXmlQueueRead, vNumSeq)) {
								long vEndTime = System.currentTimeMillis();
								String vFound = vXmlQueueRead.getSeqNum() == null ? "NULL": vXmlQueueRead.getSeqNum();
								log(LogManager.LEVEL.ERR.ordinal(), "09.ERR", "AS400 XML_RES", getLastRequestCount(), "TIME=\""+ (vEndTime - vStartTime) + "\" RESP_SIZE=\"" + (vXml != null ? vXml.length(): 0) + "\"", 
										"DIFFERENCE SEQ. NUMBER. " + vFound + " REQUIRED: " + vNumSeq + " XML: " + (vXml != null ? vXml : "NULL_XML"));
								try {									
									Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(vXml);
									UIXmlUtilities.addMessage(90,LangManager.getMsgDef("MSG.1146","Errore di comunicazione: chiudere la sessione e ricollegarsi.", new String[] {}), vDoc);
									vXml = UIXmlUtilities.writeToStringFromDocument(vDoc);
								} catch (Exception exc) {
									LogManager.error(exc);
								}
							} else if (LogManager.isLogComEnabled()) {
								long vEndTime = System.currentTimeMillis();
								logRequest("09.RES", vRequestCount, "TIME=\""+ (vEndTime - vStartTime) + "\" RESP_SIZE=\"" + (vXml != null ? vXml.length(): 0) + "\"", vXml != null ? vXml : "NULL_XML");
							}
						} finally {
							// Releases the lock only if this thread holds it, so an exception
							// before the lock was taken does not cause an unlock error.
							if (lock.isLocked() && lock.isHeldByCurrentThread()) {
								lock.unlock();
							}
						}
					} else {

						try {

							// Waits up to timeout seconds. If the lock is not obtained, nothing is
							// sent and vXml stays the empty string.
							if (lock.tryLock(timeout, TimeUnit.SECONDS)) {

								String vSndQueueName = SND_QUEUE_PREFIX + aServerSessionID;
								String vRcvQueueName = RCV_QUEUE_PREFIX	+ aServerSessionID;
								StringBuffer vLastWritten = new StringBuffer("<!-- Funzione richiesta:").append(iFunInpStr.toString()).append("-->");
								LAST_WRITTEN_XML = vLastWritten.toString();
								if (LogManager.isLogComEnabled()) {
									vStartTime = System.currentTimeMillis();
									logRequest("10.REQ", vRequestCount,	"REQ_SIZE=\""+ (vLastWritten != null ? vLastWritten.length(): 0) + "\"", "");
								}

								// Programma "COL" with funzione "CHG" is sent even when the
								// session is not valid, and checkXmlRead also accepts its reply
								// whatever its sequence number.
								if (SessionManager.getInstance().isValidSession(aSessionID) || ("COL".equals(iFunInpStr.getProgramma()) && "CHG".equals(iFunInpStr.getFunzione()))) {
									
									long t0 = System.currentTimeMillis();
									writeOnQueueWithBlocks(aSessionID, vSndQueueName, aUseXMLCut);
									vXmlQueueRead = ciclicXmlReadFromQueue(aSessionID, vRcvQueueName, timeout);
									vXml = vXmlQueueRead != null ? vXmlQueueRead.getXml():null;
									long delta = System.currentTimeMillis() - t0;
									logRXMLT("R4", vRequestCount, delta, vXml, t0, tIngressoMetodo);
									if (ls != null) {
										ls.addFunExecTime(iFunInpStr, delta, vXml==null?0:vXml.length());
									}
								}

								if (checkRead && vNumSeq != null && vXml != null && !checkXmlRead(vXmlQueueRead, vNumSeq)) {
									long vEndTime = System.currentTimeMillis();
									log(LogManager.LEVEL.ERR.ordinal(), "10.ERR", "AS400 XML_RES", getLastRequestCount(), "TIME=\""+ (vEndTime - vStartTime) + "\" RESP_SIZE=\""+ (vXml != null ? vXml.length(): 0) + "\"",
											"DIFFERENCE SEQ. NUMBER. REQUIRED: " + vNumSeq + " XML: " + (vXml != null ? vXml: "NULL_XML"));
									try {
										Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(vXml);
										UIXmlUtilities.addMessage(90,LangManager.getMsgDef("MSG.1146","Errore di comunicazione: chiudere la sessione e ricollegarsi.", new String[] {}), vDoc);
										vXml = UIXmlUtilities.writeToStringFromDocument(vDoc);
									} catch (Exception exc) {
										LogManager.error(exc);
									}
								} else if (LogManager.isLogComEnabled()) {
									long vEndTime = System.currentTimeMillis();
									logRequest("10.RES", vRequestCount, "TIME=\"" + (vEndTime - vStartTime) + "\" RESP_SIZE=\"" + (vXml != null ? vXml.length() : 0) + "\"", vXml != null ? vXml : "NULL_XML");
								}								
							}
						} catch (InterruptedException e) {
							// An interrupt while waiting for the lock is reported to
							// SessionManager as a PingException naming the send queue; vXml stays
							// empty.
							String vQueueName = SND_QUEUE_PREFIX + aServerSessionID;
							log(5, "11.ERR", "UIXmlService", getLastRequestCount(), SND_QUEUE_PREFIX+ aServerSessionID, "Error: LOCK timeout expired. Cannot read from queue "+ vQueueName + " on connection "+ aSessionID);
							PingException exc = new PingException(new NetCommunicationException("Errore: lock timeout nella lettura sulla coda "+ vQueueName + ", connessione "+ aSessionID),aSessionID, vQueueName);
							SessionManager.getInstance().managePingException(exc);
						} finally {
							// Same guarded release as in the blocking branch.
							if (lock.isLocked() && lock.isHeldByCurrentThread()) {
								lock.unlock();
							}
						}

					}
				}

				if (!useLockObject) {
					MutexProvider.Mutex mutex = lockObjProvider.getMutex(getNotEmptyId(aServerSessionID, aSessionID));
					synchronized (mutex) {
						
						String vSndQueueName = SND_QUEUE_PREFIX + aServerSessionID;
						String vRcvQueueName = RCV_QUEUE_PREFIX + aServerSessionID;
						StringBuffer vLastWritten = new StringBuffer("<!-- Funzione richiesta:").append(iFunInpStr.toString()).append("-->").append(StringUtility.isEmptyString(getInput()) ? "": getInput());
						LAST_WRITTEN_XML = vLastWritten.toString();
						if (LogManager.isLogComEnabled()) {
							vStartTime = System.currentTimeMillis();
							logRequest("12.REQ", vRequestCount, "REQ_SIZE=\""	+ (vLastWritten != null ? vLastWritten.length() : 0) + "\"", "");
						}

						writeOnQueueWithBlocks(aSessionID, vSndQueueName, aUseXMLCut);
						vXmlQueueRead = ciclicXmlReadFromQueue(aSessionID, vRcvQueueName, timeout);
						vXml = vXmlQueueRead != null ? vXmlQueueRead.getXml():null;
						
						if (LogManager.isLogComEnabled()) {
							long vEndTime = System.currentTimeMillis();
							logRequest("12.RES", vRequestCount,
									"TIME=\"" + (vEndTime - vStartTime)
											+ "\" RESP_SIZE=\""
											+ (vXml != null ? vXml.length() : 0)
											+ "\"", vXml == null ? "NULL_XML"
											: vXml);
						}
					}
				}

			} else {

				
				// Internal services are handled in process with the frame; the timing feeds the
				// logs and the session's execution times.
				if (iMainGuiFrame != null) {

					if (LogManager.isLogComEnabled()) {
						vStartTime = System.currentTimeMillis();
						String vFunInputStr = iFunInpStr.toString();
						logExt("13.REQ", "INT XML_REQ", vRequestCount, "SERVER=\"LO\" REQ_SIZE=\""+vFunInputStr.length()+"\"", "");
					}

					long t0 = System.currentTimeMillis();
					vXml = UIInternalServiceManager.manageInternalservice(iMainGuiFrame, iFunInpStr, vRequestCount);
					long delta = System.currentTimeMillis() - t0;
					logRXMLT("R5", vRequestCount, delta, vXml, t0, tIngressoMetodo);
					if (ls != null) {
						ls.addFunExecTime(iFunInpStr, delta, vXml==null?0:vXml.length());
					}

					if (LogManager.isLogComEnabled()) {
						long vEndTime = System.currentTimeMillis();
						logExt("13.RES", "INT XML_RES", vRequestCount, "TIME=\"" + (vEndTime - vStartTime)	+ "\" RESP_SIZE=\""	+ (vXml != null ? vXml.length() : 0) + "\"", vXml != null ? vXml : "NULL_XML");
					}

				} else {

					if (LogManager.isLogComEnabled()) {
						vStartTime = System.currentTimeMillis();
						String vFunInputStr = iFunInpStr.toString();
						logExt("14.REQ", "INT XML_REQ", vRequestCount, "SERVER=\"LO\" REQ_SIZE=\""+vFunInputStr.length()+"\"", "");
					}

					// Without a frame, any exception from the internal service is logged and
					// swallowed, and vXml keeps its previous value.
					try {
						long t0 = System.currentTimeMillis();
						vXml = UIInternalServiceManager.manageInternalservice(null, iFunInpStr , vRequestCount);
						long delta = System.currentTimeMillis() - t0;
						logRXMLT("R6", vRequestCount, delta, vXml, t0, tIngressoMetodo);
						ls.addFunExecTime(iFunInpStr, delta, vXml==null?0:vXml.length());

					} catch (Exception e) {

						LogManager.error(e);
					}

					if (LogManager.isLogComEnabled()) {
						long vEndTime = System.currentTimeMillis();
						logExt("15.RES", "INT XML_RES", vRequestCount, "TIME=\"" + (vEndTime - vStartTime)	+ "\" RESP_SIZE=\"" + (vXml != null ? vXml.length() : 0) + "\"", vXml != null ? vXml	: "NULL_XML");
					}

				}
			}

		} else {

			// Waits up to four times two seconds, eight seconds in all, for the external servers
			// to initialize; an interrupt is ignored and the loop goes on.
			for (int vI = 0; vI < 4 && !(UIExternalServersManager
					.wasServersInitialized()); vI++) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
				}
			}
			// If they are still not initialized, the call returns null without showing a dialog.
			if (!(UIExternalServersManager.wasServersInitialized())) {
				if (MainApplication.DEBUG || LogManager.isLogComEnabled()) {
					String vFunInputStr = iFunInpStr.toString();
					logExt(5, "16.REQ", "EXT XML_REQ", vRequestCount,
							"SERVER=\"EXT\" REQ_SIZE=\""
									+ vFunInputStr.length() + "\"",
							"Servers Not Initialized. REQUEST: "
									+ vFunInputStr);
				}
				return null;
			} else if (UIExternalServersManager.getServer(iServerCode) == null) {
				// An unknown server code shows error MSG.0076 with the code and returns null.
				ExtendedOptionPane.showErrorDialog(null, LangManager
						.getMessage("MSG.0002"), LangManager.getMessage(
						"MSG.0076",
						new String[] {
							iServerCode
						}));
				if (MainApplication.DEBUG || LogManager.isLogComEnabled()) {
					vStartTime = System.currentTimeMillis();
					String vFunInputStr = iFunInpStr.toString();
					log(5, "17B.ERR", "EXT XML_REQ", vRequestCount,
							"SERVER=\"" + iServerCode + "\" REQ_SIZE=\""
									+ vFunInputStr.length() + "\"",
							"ERROR: "
									+ LangManager.getMessage("MSG.0076",
											new String[] {
												iServerCode
											}) + " REQUEST=" + vFunInputStr);
				}
				return null;
				
			} else if (!(UIExternalServersManager.getServer(iServerCode)
					.isServerEnabled())) {
				// A server that is present but disabled shows its own error message and returns
				// null.
				ExtendedOptionPane.showErrorDialog(null, LangManager
						.getMessage("MSG.0002"), UIExternalServersManager
						.getServer(iServerCode).getErrorMessage());
				if (MainApplication.DEBUG || LogManager.isLogComEnabled()) {
					vStartTime = System.currentTimeMillis();
					String vFunInputStr = iFunInpStr.toString();
					log(5, "17A.ERR", "EXT XML_REQ", vRequestCount,
							"SERVER=\"" + iServerCode + "\" REQ_SIZE=\""
									+ vFunInputStr.length() + "\"",
							"ERROR: "
									+ UIExternalServersManager.getServer(
											iServerCode).getErrorMessage()
									+ " REQUEST=" + vFunInputStr);
				}
				return null;
			}

			UIAbstractExternalServerWrapper vExtWrapper = UIExternalServersManager
					.getWrapperForServer(iServerCode);
			
			if (vExtWrapper != null) {
				
				if (LogManager.isLogComEnabled()) {
					vStartTime = System.currentTimeMillis();
					String vFunInputStr = iFunInpStr.toString();
					logExt("17.REQ", "EXT XML_REQ", vRequestCount, "SERVER=\""+iServerCode+"\" REQ_SIZE=\""+vFunInputStr.length()+"\"", "REQUEST="+vFunInputStr);
				}				
				
				// Calls to the same external server from the same server session run one at a time
				// under this mutex.
				synchronized (lockObjProvider.getMutex(aServerSessionID+"_PLU_"+iServerCode)) {
					long t0 = System.currentTimeMillis();
					vXml = vExtWrapper.readExtServiceXml(iFunInpStr);
					long delta = System.currentTimeMillis() - t0;
					logRXMLT("R7", vRequestCount, delta, vXml, t0, tIngressoMetodo);
					if (ls != null) {
						ls.addFunExecTime(iFunInpStr, delta, vXml==null?0:vXml.length());
					}
				}
				// Only a non-null reply updates the server's last event time.
				if (vXml != null) {
					vExtWrapper.getServer().setLastEventTime(
							System.currentTimeMillis());
				}
				
				if (LogManager.isLogComEnabled()) {
					long vEndTime = System.currentTimeMillis();
					logExt("17.RES", "EXT XML_RES", vRequestCount, "TIME=\"" + (vEndTime - vStartTime)+ "\" RESP_SIZE=\""+ (vXml != null ? vXml.length() : 0) + "\"", vXml != null ? vXml : "NULL_XML");
				}

			} else {
				if (MainApplication.DEBUG || LogManager.isLogComEnabled()) {
					vStartTime = System.currentTimeMillis();
					String vFunInputStr = iFunInpStr.toString();
					log(5, "17.ERR", "EXT XML_REQ", vRequestCount,
							"SERVER=\"" + iServerCode + "\" REQ_SIZE=\""
									+ vFunInputStr.length() + "\"",
							"ERROR: "
									+ UIExternalServersManager.getServer(
											iServerCode).getErrorMessage()
									+ " REQUEST=" + vFunInputStr);
				}
				ExtendedOptionPane.showErrorDialog(null, LangManager
						.getMessage("MSG.0002"), UIExternalServersManager
						.getServer(iServerCode).getErrorMessage());
				vXml = null;
			}
		}

		// When variable *MSGMODE is "2", message elements in the reply are rewritten before
		// caching and history.
		if (vXml != null
				&& "2".equals(UIVariableManager.getVarValue("*MSGMODE"))) {
			vXml = UIMessageUtilities.updateMessageElement(vXml);
		}

		// The reply is stored even when it is null or empty. A cache time of -1 uses the engine's
		// default add; otherwise the given time and level are used.
		if (UICacheEngine.isCachingEnabled(vRequestData)) {
			if (aCacheTime != -1) {
				UICacheEngine.addElement(vCacheKey, aCacheTime, aCacheLevel,
						vXml, vRequestData);
			} else {
				UICacheEngine.addElement(vCacheKey, vXml, vRequestData);
			}
		}

		// History skips funzione "LOSER_05" and metodo "LIS.ALS", and records a null or empty
		// reply as "".
		if (iFunInpStr != null && !"LOSER_05".equalsIgnoreCase(iFunInpStr.getFunzione()) && ! "LIS.ALS".equalsIgnoreCase(iFunInpStr.getMetodo())) {
			String vLastXml = StringUtility.isEmptyString(vXml)?"":vXml;
			UIGlobalHistoryManager.getInstance().getHistoryManager().addXML(iFunInpStr, vLastXml);
		}
		
		return vXml;
	}
	
	private void testWait(int msMin, int msMax) {
		if (msMin<=0 || msMax<=0) {
			return;
		}
		long millis = 0;
		do {
			millis = (long)(Math.random()*msMax)+msMin;
		} while (millis<msMin || millis>msMax);
		try {
			Thread.currentThread().sleep(millis);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Same as the full form with no extra attribute.
	 */
	private void logRXMLT(String aLevel, String aRequestCount, long delta, String aXml, long t0, long tIngressoMetodo) {
		logRXMLT(aLevel, aRequestCount, delta, null, aXml, t0, tIngressoMetodo);
	}
	
	/**
	 * Used only for a generated IdFun. hh is the 12-hour clock, so 14 March at 14:05:09 gives
	 * "0314020509".
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("MMddhhmmss");
	/**
	 * Builds the attribute list: XMLSIZE, the optional extra, an IdFun taken from the reply or
	 * generated from t0, and TWAIT. It writes them to the RXMLT logger and then adds the timing to
	 * the function and session statistics.
	 */
	private void logRXMLT(String aLevel, String aRequestCount, long delta, String aExtraAttribute, String aXml, long t0, long tIngressoMetodo) {
		StringBuilder vAttrList = new StringBuilder("XMLSIZE=\"").append(aXml==null?0:aXml.length()).append("\"");
		
		if (aExtraAttribute != null) {
			vAttrList.append(" ").append(aExtraAttribute);
		}
		
		String idFun = null;
		if (aXml!=null) {
			// The match must be at an index above 0. If ' NumSes="' follows, the text runs to
			// "/>", otherwise to the next space. For example, `<R IdFun="A1" T="2"/>` yields `
			// IdFun="A1"`, while `<R IdFun="A1" NumSes="5"/>` yields ` IdFun="A1" NumSes="5"`.
			int pIdFun = aXml.indexOf(" IdFun=\"");
			if (pIdFun>0) {
				String searchStr =  "/>";
				if (aXml.indexOf(" NumSes=\"", pIdFun)<0) {
					searchStr = " ";
				}
				int vFinFun = aXml.indexOf(searchStr,pIdFun+1);
				if (vFinFun>pIdFun) {
					idFun = aXml.substring(pIdFun, vFinFun);
					if (idFun != null) {
						vAttrList.append(" ").append(idFun.trim());
					}
				}
			}
		}
		if (idFun == null) {
			idFun = " IdFun=\"G"+sdf.format(new Date(t0))+"\"";
			vAttrList.append(" ").append(idFun);
		}
		
		// TWAIT is t0 minus the method entry time, for example the time spent waiting for a lock
		// before the timed call.
		vAttrList.append(" TWAIT=\"").append(t0-tIngressoMetodo).append("\"");
		
		// The second argument is 100 in server mode and 1024 otherwise. The same text is used for
		// the log line and as the statistics key passed to addXmlExecInfo.
		String vFun = iFunInpStr.toString(false,MainApplication.SERVER?100:1024);
		
		LogManager.logExt(LogManager.LOGGER.RXMLT.getCode(), 2, aLevel, aRequestCount, ""+delta, vAttrList.toString(), vFun);
		
		FunStatManager.getInstance().incrementNumManagedService(delta, t0-tIngressoMetodo);
		SessionStatManager.getInstance().incrementNumManagedService(SessionManager.getInstance().getTransaction(), delta, t0-tIngressoMetodo);
		
		FunStatManager.getInstance().addXmlExecInfo(vFun, SessionManager.getInstance().getTransaction(), aXml==null?0:aXml.length(), delta, aRequestCount, idFun, t0, tIngressoMetodo);
		
	}
	

	private void logRXMLT_test(String aLevel, String aRequestCount, long delta, String aExtraAttribute, String aXml, long t0, long tIngressoMetodo) {
		StringBuilder vAttrList = new StringBuilder("XMLSIZE=\"").append(aXml==null?0:aXml.length()).append("\"");
		if (aExtraAttribute != null) {
			vAttrList.append(" ").append(aExtraAttribute);
		}
		
		String idFun = null;
		if (aXml!=null) {
			int pIdFun = aXml.indexOf(" IdFun=\"");
			if (pIdFun>0) {
				String searchStr =  "/>";
				if (aXml.indexOf(" NumSes=\"", pIdFun)<0) {
					searchStr = " ";
				}
				int vFinFun = aXml.indexOf(searchStr,pIdFun+1);
				if (vFinFun>pIdFun) {
					idFun = aXml.substring(pIdFun, vFinFun);
					if (idFun != null) {
						vAttrList.append(" ").append(idFun.trim());
					}
				}
			}
		}
		if (idFun == null) {
			idFun = " IdFun=\"G"+sdf.format(new Date(t0))+"\"";
			vAttrList.append(" ").append(idFun);
		}
		
		String vFun = iFunInpStr.toString(false,MainApplication.SERVER?100:1024);
		
		LogManager.logExt(LogManager.LOGGER.RXMLT.getCode(), 2, aLevel, aRequestCount, ""+delta, vAttrList.toString(), vFun);
		
		FunStatManager.getInstance().incrementNumManagedService(delta, t0-tIngressoMetodo);
		SessionStatManager.getInstance().incrementNumManagedService(SessionManager.getInstance().getTransaction(), delta, t0-tIngressoMetodo);
		
		FunStatManager.getInstance().addXmlExecInfo(vFun, SessionManager.getInstance().getTransaction(), aXml==null?0:aXml.length(), delta, aRequestCount, idFun, t0, tIngressoMetodo);
		
	}
	
	/**
	 * Returns the server id if it is not empty, else the client id, else null. For example, ("",
	 * "C7") gives "C7".
	 */
	private String getNotEmptyId(String aServerSessionID, String aClientSessionID) {
		
		if (StringUtility.isNotEmpty(aServerSessionID)) {
			return aServerSessionID;
		} 
		if (StringUtility.isNotEmpty(aClientSessionID)) {
			return aClientSessionID;
		} 
		return null; 
	}
		
	
	/**
	 * Every logging helper writes to the QUE logger. This form joins message and detail with a
	 * space and uses "UIXmlService" as key.
	 */
	private void logExt(String level, String aAttribute, String vRequestCount, String aMessage, String aDetail) {
		LogLoocup.log(LogManager.LOGGER.QUE, level, "UIXmlService", vRequestCount, aAttribute, aMessage + " " + aDetail);		
	}

	private void logExt(int ordinal, String level, String vRequestCount, String aAttribute, String aMessage, String aDetail) {
		LogLoocup.log(LogManager.LOGGER.QUE, ordinal, level, "UIXmlService", vRequestCount, aAttribute, aMessage + " " + aDetail);		
	}

	/**
	 * Logs at fixed severity 1 under key "UIXmlService".
	 */
	private void logRequest(String level, String vRequestCount, String aAttribute, String aMessage) {
		LogLoocup.log(LogManager.LOGGER.QUE, 1, level, "UIXmlService", vRequestCount, aAttribute, aMessage);		
	}
	
	/**
	 * The caller chooses the severity and the key, as in the "XML_REQ" and "AS400 XML_RES" error
	 * lines.
	 */
	private void log(int tErr, String level, String aKey1, String vRequestCount, String aAttribute, String aMessage) {
		LogLoocup.log(LogManager.LOGGER.QUE, tErr, level, aKey1, vRequestCount, aAttribute, aMessage);		
	}

	Hashtable<String,Long> htTime = new Hashtable<String,Long>();
	private synchronized long __getT0(String vRequestCount) {
		Long t0 = htTime.get(vRequestCount);
		if(t0!=null) {
			return t0;
		}
		return 0;
	}
	
	private synchronized void __setT0(String vRequestCount) {
		htTime.put(vRequestCount, System.currentTimeMillis());
	}
	
	
	/**
	 * Returns true, meaning the reply is accepted, when there was no read, the reply has no
	 * sequence number, or none was expected. It also returns true for programma "COL" with
	 * funzione "CHG". Otherwise it compares the numbers, so "345" against "346" gives false.
	 */
	private boolean checkXmlRead(UIXmlQueueRead aXmlQueueRead, String aNumSeq) {

		if ((aXmlQueueRead == null || aXmlQueueRead.getSeqNum() == null) || (aNumSeq == null)) {
			return true;
		} else if(iFunInpStr!=null && "COL".equals(iFunInpStr.getProgramma()) && "CHG".equals(iFunInpStr.getFunzione())) {
			return true;
		}

		return aXmlQueueRead.getSeqNum().equals(aNumSeq);
	}

	/**
	 * Sequence checking stays off until the variable manager is initialized.
	 */
	private boolean isCheckNumSequenceReadEnabled() {
		if (UIVariableManager.isVariablesInitialized()) {
			return "1".equals(UIVariableManager.getVarValue("*NUMSEQ"));
		} else {
			return false;
		}
	}

	/**
	 * Static, so the count runs across all instances and threads; iRequestCountStr holds the last
	 * string generated.
	 */
	private static long iRequestCount = 0;
	private static String iRequestCountStr = null;
	/**
	 * Synchronized increment, sized to 10 characters.
	 */
	private static synchronized String getRequestCount() {
		iRequestCount++;
		iRequestCountStr = StringUtility.toSizedString(iRequestCount, 10);
		return iRequestCountStr;
	}

	private static synchronized String generateSequenceNumber() {
		long numSeq = iRequestCount % 1000;
		return StringUtility.toSizedString(numSeq, 3);
	}
	
	/**
	 * Returns the most recently generated count from any call, not necessarily this call's own;
	 * the error logs use it.
	 */
	private static String getLastRequestCount() {
		return iRequestCountStr;
	}
	
	/**
	 * Null until a structure is given to the constructor or built by requestXML.
	 */
	public UIFunInputStructure getFunInpStructure() {
		return this.iFunInpStr;
	}
	
	/**
	 * Shows the function description once a structure exists, otherwise the default Object text.
	 */
	@Override
	public String toString() {
		if(getFunInpStructure()!=null) {
			return getFunInpStructure().toString();
		}
		return super.toString();
	}
	
	private String getEmptyResponse(UIFunInputStructure aFunInputStructure) {
		
		Document d = null;
			
		if (aFunInputStructure!=null) {
			d = UIXmlUtilities.buildLoocupDocument(aFunInputStructure);
		}
			
		if(d==null) {
			return "<?xml version=\"1.0\" encoding=\""+MainApplication.ENCODING+"\"?>\r\n</Base>";
		}
			
		try {
			return UIXmlUtilities.writeToStringFromDocument(d);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "<?xml version=\"1.0\" encoding=\""+MainApplication.ENCODING+"\"?>\r\n</Base>";
	}
	
	
}
