/*
 * Fetches the XML reply for a UI function request and post-processes it before handing it back.
 * Each static readXml overload builds a fresh instance and calls the six-argument instance
 * readXml. That method first tries a connector inherited by the thread; otherwise it runs the
 * private read pipeline, then logs timing and statistics and strips control characters. read
 * completes the function, routes it to a remote node, the cache, a blocking GUI event, an internal
 * service or the request service, and then handles messages, a returned RFunction and history. The
 * wait path shares LOCKED, iLock and iWaitingResult with onFinishedGuiEvent, so a fresh instance
 * per static call keeps that wait state apart between requests.
 */
package Telbetix.smeui.uicommon.uixmlservice;

import Telbetix.djava.utility.XmlUtility;
import Telbetix.smec_s.utility.LogLoocup;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smeui.uicommand.uimessage.UIMessageAdministrator;
import Telbetix.smeui.uicommand.uimessage.UIMessageShower;
import Telbetix.smeui.uicommand.uimessage.UIMessageUtilities;
import Telbetix.smeui.uiflow.FlowHistoryManager;
import Telbetix.smeui.uiflow.UIFlowService;
import Telbetix.smeui.uimainmodule.EncodingManager;
import Telbetix.smeui.uimainmodule.MainApplication;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.UIFunctionCompletion;
import Telbetix.smeui.uimainmodule.events.FunctionToGuiEventDecoder;
import Telbetix.smeui.uimainmodule.events.GenericGuiEvent;
import Telbetix.smeui.uimainmodule.events.GuiEventFinishedListener;
import Telbetix.smeui.uimainmodule.internalservices.UIInternalServiceManager;
import Telbetix.smeui.uimainmodule.session.SessionManager;
import Telbetix.smeui.uimainmodule.session.funstat.FunStatManager;
import Telbetix.smeui.uimainmodule.session.stat.SessionStatManager;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uiserverside.LoocupServerDispatcherException;
import Telbetix.smeui.uisetup.UIGraphicSetupManager;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import com.telbetix.kokos.h53.me.connectors.FUNConnector;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.swing.SwingUtilities;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Implements GuiEventFinishedListener so an instance can register itself on the GUI event it
 * raises for a wait parameter and be woken when that event finishes.
 */
public class UIXmlProvider implements GuiEventFinishedListener
{
	static final String[] SETUPABLE_COMPONENTS_ARR = { "G53", "REP", "FRM" };

	/**
	 * XML delivered by onFinishedGuiEvent and read by read once the wait ends; it stays null if
	 * the wait is interrupted before a result arrives.
	 */
	private String iWaitingResult = null;
	/**
	 * Monitor on which read blocks and onFinishedGuiEvent notifies.
	 */
	private Object iLock = new Object();
	/**
	 * Volatile because onFinishedGuiEvent tests it before taking iLock; it is true from just
	 * before the GUI event is raised until a finished event clears it.
	 */
	private volatile boolean LOCKED = false;
	/**
	 * Event that triggered this request, if any; its finished-listeners are copied onto any wait
	 * event, and its flow ID drives message handling.
	 */
	private GenericGuiEvent iGuiEvent = null;

	/** funConnector */
	public static InheritableThreadLocal<FUNConnector> funConnector = new InheritableThreadLocal<FUNConnector>();

	/**
	 * read xml
	 * @param aFunInputStructure  
	 * @return String   
	 */
	public static String readXml( UIFunInputStructure aFunInputStructure, Document aStaticDoc )
	{
		// Uses the main frame with message control on and no XML cut; a non-null document takes
		// the static-document branch of read.
		return new UIXmlProvider().readXml( MainGuiFrame.getFramePrincipale(), aFunInputStructure, false, aStaticDoc, false, null );
	}

	/**
	 * read xml
	 * @param aFunInputStructure 
	 * @return String 
	 */
	public static String readXml( UIFunInputStructure aFunInputStructure )
	{
		// Plain request: main frame, message control on, no static document, no cut, no triggering
		// event.
		return new UIXmlProvider().readXml( MainGuiFrame.getFramePrincipale(), aFunInputStructure, false, null, false, null );
	}

	/**
	 * read xml
	 * @param aFunInputStructure 
	 * @param aNoMessage 
	 * @return String 
	 */
	public static String readXml( UIFunInputStructure aFunInputStructure, boolean aNoMessage )
	{
		return new UIXmlProvider().readXml( MainGuiFrame.getFramePrincipale(), aFunInputStructure, true, null, false, null );
	}

	/**
	 * read xml
	 * @param aMainFrame 
	 * @param aEvt 
	 * @return String 
	 */
	public static String readXml( MainGuiFrame aMainFrame, GenericGuiEvent aEvt )
	{
		// Takes only the function input from the event; the event itself is not forwarded, so
		// iGuiEvent stays null and no listeners or flow handling are carried over.
		return new UIXmlProvider().readXml( aMainFrame, aEvt.getFunInputStructure(), false, null, false, null );
	}

	/**
	 * read xml
	 * @param aMainFrame 
	 * @param aFunInputStructure 
	 * @return String 
	 */
	public static String readXml( MainGuiFrame aMainFrame, UIFunInputStructure aFunInputStructure )
	{
		return new UIXmlProvider().readXml( aMainFrame, aFunInputStructure, false, null, false, null );
	}

	/**
	 * read xml
	 * @param aMainFrame 
	 * @param aFunInputStructure 
	 * @param aEvt 
	 * @return String 
	 */
	public static String readXml( MainGuiFrame aMainFrame, UIFunInputStructure aFunInputStructure, GenericGuiEvent aEvt )
	{
		// Only static overload that forwards the triggering event, letting read copy its
		// finished-listeners and apply flow-step message handling.
		return new UIXmlProvider().readXml( aMainFrame, aFunInputStructure, false, null, false, aEvt );
	}

	/**
	 * read xml
	 * @param aMainFrame 
	 * @param aFunInputStructure 
	 * @param aXmlDocument  
	 * @return String 
	 */
	public static String readXml( MainGuiFrame aMainFrame, UIFunInputStructure aFunInputStructure, Document aXmlDocument )
	{
		// Supplying aXmlDocument makes read use it as the reply instead of running setup and a
		// request.
		return new UIXmlProvider().readXml( aMainFrame, aFunInputStructure, false, aXmlDocument, false, null );
	}

	/**
	 * read xml
	 * @param aMainFrame 
	 * @param aFunInputStructure 
	 * @param aNoMessageControl 
	 * @return String 
	 */
	public static String readXml( MainGuiFrame aMainFrame, UIFunInputStructure aFunInputStructure, boolean aNoMessageControl )
	{
		// Lets the caller turn off the message step of read, which otherwise registers, shows or
		// rewrites Messaggi found in the reply.
		return new UIXmlProvider().readXml( aMainFrame, aFunInputStructure, aNoMessageControl, null, false, null );
	}

	/**
	 * read xml
	 * @param aMainFrame 
	 * @param aFunInputStructure 
	 * @param aNoMessageControl 
	 * @param aXmlDocument 
	 * @return String 
	 */
	public static String readXml( MainGuiFrame aMainFrame,
			UIFunInputStructure aFunInputStructure,
			boolean aNoMessageControl,
			Document aXmlDocument )
	{
		return new UIXmlProvider().readXml( aMainFrame, aFunInputStructure, aNoMessageControl, aXmlDocument, false, null );
	}
	
	/**
	 * read xml
	 * @param aMainFrame 
	 * @param aFunInputStructure 
	 * @param aNoMessageControl 
	 * @param aXmlDocument 
	 * @return String 
	 */
	public static String readXml( MainGuiFrame aMainFrame,
			UIFunInputStructure aFunInputStructure,
			boolean aNoMessageControl,
			Document aXmlDocument,
			boolean aUseXmlCut )
	{
		// aUseXmlCut is forwarded only to the request service call in read.
		return new UIXmlProvider().readXml( aMainFrame, aFunInputStructure, aNoMessageControl, aXmlDocument, aUseXmlCut, null );
	}

	/**
	 * read xml
	 * @param aMainFrame 
	 * @param aFunInputStructure 
	 * @param aXmlDocument  
	 * @return String 
	 */
	public static String readXml( MainGuiFrame aMainFrame, UIFunInputStructure aFunInputStructure, Document aXmlDocument, boolean aUseXmlCut )
	{
		// Always runs with message control off, so messages in the reply are left untouched by
		// read.
		return new UIXmlProvider().readXml( aMainFrame, aFunInputStructure, true, aXmlDocument, aUseXmlCut, null );
	}

	/**
	 * Count of readXml calls over all instances, formatted to ten characters for the timing log
	 * and statistics.
	 */
	private static int iRequestCount = 0;
	private static Object LOCK = new Object();
	/**
	 * Pattern yields ten digits used to build a fallback IdFun when the reply carries none.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat( "MMddhhmmss" );

	/**
	 * read xml
	 * @param aMainFrame 
	 * @param aFunInputStructure 
	 * @param aNoMessageControl 
	 * @param aEvt 
	 * @return String 
	 */
	public String readXml( MainGuiFrame aMainFrame, UIFunInputStructure aFunInputStructure, boolean aNoMessageControl, Document aXmlDocument, boolean aUseXmlCut, GenericGuiEvent aEvt )
	{
		// Elapsed time covers the connector or the full read pipeline, including any blocking wait
		// and nested readXml calls.
		long t0 = System.currentTimeMillis();
		String aXml = null;
		//controllo connettore
		if ( funConnector.get() != null )
		{
			aXml = funConnector.get().read( aFunInputStructure );
		}
		// Reached when no connector is set or the connector returned null for this function.
		if ( aXml == null )
		{
			aXml = read( aMainFrame, aFunInputStructure, aNoMessageControl, aXmlDocument, aUseXmlCut, aEvt );
		}

		//produzione eventuale info (IdFun + NumSes)
		String idFun = null;
		// The log attribute list starts with the reply length, 0 for a null reply.
		StringBuilder vAttrList = new StringBuilder( "XMLSIZE=\"" ).append( aXml == null ? 0 : aXml.length() ).append( "\"" );

		if ( aXml != null )
		{
			// Pulls the IdFun attribute, plus NumSes when it follows, out of the raw text. For
			// `<Base IdFun="X1" NumSes="7"/>` NumSes is found, the end marker is "/>", and the
			// slice is ` IdFun="X1" NumSes="7"`; without NumSes the slice stops at the next space
			// after the attribute start, giving ` IdFun="X1"`.
			int pIdFun = aXml.indexOf( " IdFun=\"" );

			if ( pIdFun > 0 )
			{
				//gestione anche attributo NumSes opzionale
				String searchStr = "/>";

				if ( aXml.indexOf( " NumSes=\"", pIdFun ) < 0 ) // Ho un attributo di tipo Id
					searchStr = " ";

				int vFinFun = aXml.indexOf( searchStr, pIdFun + 1 );
				// Also rejects -1 when the end marker is not found.
				if ( vFinFun > pIdFun )
				{
					idFun = aXml.substring( pIdFun, vFinFun );

					if ( idFun != null )
						vAttrList.append( " " ).append( idFun.trim() );
				}
			}
		}
		long delta = System.currentTimeMillis() - t0;
		// The counter is shared by every instance and thread, so the increment is synchronized on
		// the static LOCK.
		synchronized ( LOCK )
		{
			iRequestCount++;
		}
		// With no IdFun in the reply, a synthetic one is built from "G", the start-time stamp and
		// the current server session ID (empty when null), and it is used both in the log and in
		// the statistics.
		if ( idFun == null )
		{
			String vServerSesId = SessionManager.getInstance().getTransaction().getServerSessionID();
			idFun = " IdFun=\"G" + sdf.format( new Date( t0 ) ) + "\" NumSes=\"" + ( vServerSesId == null ? "" : vServerSesId ) + "\"";
			vAttrList.append( " " ).append( idFun );
		}
		// The function is rendered with a size argument of 100 in server mode and 1024 otherwise;
		// a null function logs as an empty string.
		String vFun = aFunInputStructure != null ? aFunInputStructure.toString( false, MainApplication.SERVER ? 100 : 1024 ) : "";
		String vRequestCount = StringUtility.toSizedString( iRequestCount, 10 );
		// Log record type "TF" with padded counter, elapsed milliseconds, attributes and function
		// text.
		LogManager.logExt( LogManager.LOGGER.TMNGFUN.getCode(), 2,
				"TF",
				vRequestCount, "" + delta,
				vAttrList.toString(), vFun );

		// Global and per-session counters both get the same elapsed time.
		FunStatManager.getInstance().incrementNumManagedFun( delta );
		SessionStatManager.getInstance().incrementNumManagedFun( SessionManager.getInstance().getTransaction(), delta );
		FunStatManager.getInstance().addFunExecInfo( vFun,
				SessionManager.getInstance().getTransaction(),
				aXml == null ? 0 : aXml.length(),
				delta,
				vRequestCount, idFun );

		// Only a non-null reply is filtered; null is returned as it is.
		if ( aXml != null )
		{
			//rimozione caratteri non stampabili dall'XML ricevuto
			return XmlUtility.removeControlCharacters( aXml );
		}

		return aXml;
	}

	/**
	 * read xml
	 * @param aMainFrame 
	 * @param aFunInputStructure 
	 * @param aNoMessageControl 
	 * @param aEvt 
	 * @return String 
	 */
	private String read( MainGuiFrame aMainFrame,
			UIFunInputStructure aFunInputStructure,
			boolean aNoMessageControl,
			Document aXmlDocument,
			boolean aUseXmlCut,
			GenericGuiEvent aEvt )
	{
		// Stored on the instance so the wait step and the message step below can reach the
		// triggering event.
		iGuiEvent = aEvt;
		String vXml = null;
		// Cleared only when the normal request service produced the reply, so that reply is not
		// added to history at the end of read.
		boolean vAddToHistory = true;

		// A null document means the function must be executed; otherwise the supplied document is
		// the reply.
		if ( aXmlDocument == null )
		{
			UIGraphicSetupManager vGraphSetup = new UIGraphicSetupManager( aMainFrame );

			// Each setup step can replace the function or return null to cancel; once null, later
			// steps and the dispatch block are skipped and vXml stays null.
			if ( aFunInputStructure.hasSetupGrafico() )
			{
				UIFunInputStructure vTmpFun = vGraphSetup.doSlowF( aFunInputStructure );

				if ( vTmpFun == null )
				{
					vXml = null;
					aFunInputStructure = null;
				}
				else
					aFunInputStructure = vTmpFun;
			}
			
			/* Se richiesta funzione di tipo request/response eseguo il doSetup */
			if ( aFunInputStructure != null && ( aFunInputStructure.hasOpenFields() || aFunInputStructure.hasSetupFunzione() ) )
			{
				// Fills open fields or runs the function setup; the same null-cancels rule
				// applies.
				UIFunctionCompletion vFunComp = new UIFunctionCompletion( aMainFrame, aMainFrame );
				UIFunInputStructure vTmpFun = vFunComp.complete( aFunInputStructure );

				if ( vTmpFun == null )
				{
					vXml = null;
					aFunInputStructure = null;
				}
				else
					aFunInputStructure = vTmpFun;
			}

			if ( aFunInputStructure != null && aFunInputStructure.hasSetupGrafico() ) // devo andare in cache con la fun compilata
			{
				UIFunInputStructure vTmpFun = vGraphSetup.doCache( aFunInputStructure );

				if ( vTmpFun == null )
				{
					vXml = null;
					aFunInputStructure = null;
				}
				else
					aFunInputStructure = vTmpFun;
			}


			// Runs before dispatch; it returns at once for a null function or one without a
			// chronology value.
			manageChronology( aFunInputStructure );

			if ( aFunInputStructure != null )
			{
				String vResult = "";
				// A non-empty client value routes the request to another node instead of handling
				// it here.
				String vClient = aFunInputStructure.getClient();

				if ( StringUtility.isNotEmptyString( vClient ) )
				{
					// Neither client nor server mode: only clients starting with "SERVER." (any
					// case) go to the dispatcher with an argument of 60; other clients fall
					// through to local handling below. A dispatcher exception is logged and yields
					// null.
					if ( !MainApplication.CLIENT && !MainApplication.SERVER )
					{
						if ( vClient.toUpperCase().startsWith( "SERVER." ) )
						{
							try
							{
								vResult = MainApplication.getServerDispatcher().sendCommand( aFunInputStructure,
																							 60 );
							}
							catch ( LoocupServerDispatcherException vExc )
							{
								LogManager.error( vExc );
								vResult = null;
							}

							// Only a non-null reply is added to history, and the return skips
							// cache, message, RFunction and final history handling.
							if ( vResult != null )
								UIGlobalHistoryManager.getInstance().getHistoryManager().addXML( aFunInputStructure, vResult );

							return vResult;
						}
					}
					else
					{
						// Client mode asks the connected peer; with no peer, program EXB gets a
						// null response and any other program gets a Base document with one
						// Oggetto whose Testo holds a localized message and whose other attributes
						// are empty.
						if ( MainApplication.CLIENT )//client
						{
							if ( MainApplication.getLoocupClient() != null )
								vResult = MainApplication.getLoocupClient().requestXML( aFunInputStructure );
							else
								if ( "EXB".equalsIgnoreCase( aFunInputStructure.getProgramma() ) )
									vResult = UIXmlUtilities.buildNullResponse( "", "", aFunInputStructure );
								else
								{
									Document vDoc = UIXmlUtilities.buildLoocupDocument( "Base", aFunInputStructure );
									vDoc.getRootElement().addElement( "Oggetto" ).
									addAttribute( "Nome", "" ).
									addAttribute( "Tipo", "" ).
									addAttribute( "Parametro", "" ).
									addAttribute( "Codice", "" ).
									addAttribute( "Testo", LangManager.getMessage( "MSG.0338" ) ).
									addAttribute( "Fld", "" ).
									addAttribute( "Leaf", "" );

									try
									{
										vResult = UIXmlUtilities.writeToStringFromDocument( vDoc );
									}
									catch ( IOException e )
									{
										if ( MainApplication.DEBUG )
										{
											LogManager.error( "Exception controlled:", e );
										}
										else
										{
											LogManager.error( "Exception controlled:" + ( e.getMessage() != null ? e.getMessage() + "\n" : "" ) + e.toString() + "\n More information in debug mode." );
										}

										vResult = null;
									}
								}
						}
						else
						{
							// Server mode forwards the function to the node named by vClient, with
							// the same fallbacks when no server is available.
							if ( MainApplication.SERVER )//server, lato dialogo con client
							{
								if ( MainApplication.getLoocupServer() != null )
									vResult = MainApplication.getLoocupServer().requestXmlToNode( vClient, aFunInputStructure );
								else
									if ( "EXB".equalsIgnoreCase( aFunInputStructure.getProgramma() ) )
										vResult = UIXmlUtilities.buildNullResponse( "", "", aFunInputStructure );
									else
									{
										Document vDoc = UIXmlUtilities.buildLoocupDocument( "Base", aFunInputStructure );
										vDoc.getRootElement().addElement( "Oggetto" ).
										addAttribute( "Nome", "" ).
										addAttribute( "Tipo", "" ).
										addAttribute( "Parametro", "" ).
										addAttribute( "Codice", "" ).
										addAttribute( "Testo", LangManager.getMessage( "MSG.0340" ) ).
										addAttribute( "Fld", "" ).
										addAttribute( "Leaf", "" );

										try
										{
											vResult = UIXmlUtilities.writeToStringFromDocument( vDoc );
										}
										catch ( IOException e )
										{
											if ( MainApplication.DEBUG )
											{
												LogManager.error( "Exception controlled:", e );
											}
											else
											{
												LogManager.error( "Exception controlled:" + ( e.getMessage() != null ? e.getMessage() + "\n" : "" ) + e.toString() + "\n More information in debug mode." );
											}

											vResult = null;
										}
									}
							}
						}

						// Both client and server routes return here, bypassing the rest of read.
						if ( vResult != null )
							UIGlobalHistoryManager.getInstance().getHistoryManager().addXML( aFunInputStructure, vResult );

						return vResult;
					}
				}

				// Cache is read only when the setup value Cache is Yes (default No) and an entry
				// exists for the function.
				if ( aFunInputStructure.getSGValue( "Cache", "No" ).equalsIgnoreCase( "Yes" ) && UIGraphicSetupManager.isInCache( aFunInputStructure ) )
				{
					LogLoocup.log( LogManager.LOGGER.QUE, 2, "1", "UIXmlProvider", "", "", "Cache: load from cache" );
					vXml = UIGraphicSetupManager.getFromCache( aFunInputStructure );
				}
				else
				{
					String vWaitPar = aFunInputStructure.getWaitParameter();
					Hashtable<String, String> vTable = null;
					boolean vIgnore = true;

					// An IMG function with no wait parameter gets one built from the current
					// *NOWMILLIS value, which sends it down the GUI-event wait path below.
					if ( "IMG".equalsIgnoreCase( aFunInputStructure.getModoGrafico() ) && StringUtility.isEmptyString( vWaitPar ) )
					{
						aFunInputStructure.setWaitParameter( "VAR(" + UIVariableManager.getVarValue( "*NOWMILLIS" ) + ")" );
						vWaitPar = aFunInputStructure.getWaitParameter();
					}

					if ( StringUtility.isNotEmptyString( vWaitPar ) )
					{
						vTable = UIFunInputStructure.buildParamVarsList( vWaitPar );
						// vIgnore starts true so a missing wait parameter means no wait; a present
						// one waits unless it contains IGN(YES).
						vIgnore = StringUtility.contains( vWaitPar, "IGN(YES)", true );
					}

					if ( StringUtility.isNotEmptyString( vWaitPar ) && !vIgnore )
					{
						LogLoocup.log( LogManager.LOGGER.QUE, 2, "2", "UIXmlProvider", "", "", "Gestione W:" + vWaitPar );
						// Set before the event is raised, so a finished callback that arrives
						// before the wait loop still clears it and the loop is skipped.
						LOCKED = true;
						FunctionToGuiEventDecoder vDecod = new FunctionToGuiEventDecoder( aMainFrame );

						// Appending IGN(YES) means any later pass of this function through read
						// finds the marker and does not start another wait.
						String vRebuild = vWaitPar + " IGN(YES)";
						aFunInputStructure.setWaitParameter( vRebuild );
						String vGraphicMode = aFunInputStructure.getModoGrafico();

						// Graphic modes not starting with NF, DLG, the batch mode or IMG, and an
						// empty mode, are forced to NFI; "GRD" becomes NFI while "DLGX" is kept.
						if ( StringUtility.isEmptyString( vGraphicMode ) ||
								!( vGraphicMode.toUpperCase().startsWith( "NF" ) ||
										vGraphicMode.toUpperCase().startsWith( "DLG" ) ||
										vGraphicMode.toUpperCase().startsWith( UIFunInputStructure.GRAPH_MODE_BCH ) ||
										vGraphicMode.toUpperCase().startsWith( "IMG" ) ) )
							aFunInputStructure.setModoGrafico( "NFI" );

						GenericGuiEvent vEvt = vDecod.getGuiEvent( aFunInputStructure );

						// Copying the triggering event's finished-listeners means they are also
						// told when the new event finishes.
						if ( iGuiEvent != null && iGuiEvent.getGuiEventFinishedListenerList().size() > 0 )
						{
							ArrayList<GuiEventFinishedListener> vListenerToPass = iGuiEvent.getGuiEventFinishedListenerList(); // recupero la lista dei listener in cerca di finestre parent
							Iterator<GuiEventFinishedListener> iterator = vListenerToPass.iterator();
							while ( iterator.hasNext() )
							{
								GuiEventFinishedListener vListener = iterator.next();
								vEvt.addGuiEventFinishedListener( vListener );
							}
						}
						// Added last; its onFinishedGuiEvent ends the wait below.
						vEvt.addGuiEventFinishedListener( this );
						aMainFrame.guiActionRequested( vEvt );

						try
						{
							// LOCKED is re-checked under iLock after every wake-up, so only a real
							// delivery ends the loop. Blocking on the Swing event thread stops it
							// from processing the raised event, hence the warning.
							synchronized ( iLock )
							{
								while ( LOCKED ) // la condizione è stata soddisfatta...
								{
									if ( SwingUtilities.isEventDispatchThread() )
										LogManager.error( "WARNING: lock in an event dispatch thread into UIXmlProvider.readXml(" + aFunInputStructure.toString() + ")" );

									LogLoocup.log( LogManager.LOGGER.QUE, 2, "3", "UIXmlProvider", "", "", "Loccato in UIXmlProvider su " + iLock.toString() );
									iLock.wait();
								}
							}
						}
						catch ( InterruptedException vExc )
						{
							// An interrupted wait is logged and processing continues with whatever
							// iWaitingResult holds, possibly null.
							LogManager.error( vExc );
						}


						LogLoocup.log( LogManager.LOGGER.QUE, 2, "4", "UIXmlProvider", "", "", "Proseguo oltre il lock " + iLock.toString() );
						vXml = iWaitingResult;
					}
					else
					{
						// controllo se la funzione richiesta è un servizio interno
						if ( UIInternalServiceManager.isLoocupInternalService( aFunInputStructure ) )
							vXml = UIInternalServiceManager.manageInternalservice( aMainFrame, aFunInputStructure, aXmlDocument, getInternalServiceRequestCount() );
						else
							if ( aFunInputStructure.getMessaggio().equals( "AZI" ) && StringUtility.isEmptyString( aFunInputStructure.getServer() ) )
							{
								if ( MainApplication.STANDALONE )
								{
								}

								// Functions with message AZI and no server go through
								// UIRequestXmlService.
								UIRequestXmlService vSetupFunctionRequester = new UIRequestXmlService( aMainFrame, aFunInputStructure );
								vXml = vSetupFunctionRequester.readXml();
							}
							else // funzione normale di tipo request/response 
							{
								String vService = aFunInputStructure.getFunzione();

								if ( isInternalFunForServer( aFunInputStructure ) )
								{
									// Rewrites a server-bound internal function: "JA_AB_CD"
									// becomes function "JA_00_CD" with server "AB".
									String vServer = vService.substring( 3, 5 );
									vService = vService.substring( 0, 3 ) + "00" + vService.substring( 5 );
									aFunInputStructure.setFunzione( vService );
									aFunInputStructure.setServer( vServer );
								}

								if ( vXml == null )
								{
									UIXmlService vXmlService = new UIXmlService( aMainFrame, aFunInputStructure );

									// Passes both session IDs and the cut flag; the other
									// arguments are fixed at false, -1L and -1.
									vXml = vXmlService.requestXML( MainGuiFrame.getClientSessionID(),
											MainGuiFrame.getServerSessionID(),
											false,
											-1L,
											-1,
											aUseXmlCut );
									vAddToHistory = false;
								}
							}
					}

					// Stores the result of any branch above (wait, internal service or request)
					// when the setup asks for caching.
					if ( aFunInputStructure.getSGValue( "Cache", "No" ).equalsIgnoreCase( "Yes" ) )
					{
						LogManager.info( LogManager.LOGGER.QUE, "Cache: save in cache" );
						UIGraphicSetupManager.addToCache( aFunInputStructure, vXml );
					}
				}
			}
		}
		else // aXmlDocument != null
		{
			// The supplied document is the default reply; a wait or internal service below can
			// replace it.
			vXml = aXmlDocument.asXML();

			if ( aFunInputStructure != null )
			{
				String vWaitPar = aFunInputStructure.getWaitParameter();
				Hashtable<String, String> vTable = null;
				boolean vIgnore = true;

				if ( "IMG".equalsIgnoreCase( aFunInputStructure.getModoGrafico() ) && StringUtility.isEmptyString( vWaitPar ) )
				{
					aFunInputStructure.setWaitParameter( "VAR(" + UIVariableManager.getVarValue( "*NOWMILLIS" ) + ")" );
					vWaitPar = aFunInputStructure.getWaitParameter();
				}

				if ( StringUtility.isNotEmptyString( vWaitPar ) )
				{
					vTable = UIFunInputStructure.buildParamVarsList( vWaitPar );
					vIgnore = StringUtility.contains( vWaitPar, "IGN(YES)", true );
				}

				if ( StringUtility.isNotEmptyString( vWaitPar ) && !vIgnore )
				{
					// Same wait logic as the execution branch, but the event also carries the
					// static document and an interrupted wait is ignored without logging.
					LOCKED = true;
					FunctionToGuiEventDecoder vDecod = new FunctionToGuiEventDecoder( aMainFrame );

					String vRebuild = vWaitPar + " IGN(YES)";
					aFunInputStructure.setWaitParameter( vRebuild );
					String vGraphicMode = aFunInputStructure.getModoGrafico();

					if ( StringUtility.isEmptyString( vGraphicMode ) ||
							!( vGraphicMode.toUpperCase().startsWith( "NF" ) ||
									vGraphicMode.toUpperCase().startsWith( "DLG" ) ||
									vGraphicMode.toUpperCase().startsWith( UIFunInputStructure.GRAPH_MODE_BCH ) ||
									vGraphicMode.toUpperCase().startsWith( "IMG" ) ) )
						aFunInputStructure.setModoGrafico( "NFI" );

					GenericGuiEvent vEvt = vDecod.getGuiEvent( aFunInputStructure );

					if ( iGuiEvent != null && iGuiEvent.getGuiEventFinishedListenerList().size() > 0 )
					{
						ArrayList<GuiEventFinishedListener> vListenerToPass = iGuiEvent.getGuiEventFinishedListenerList(); // recupero la lista dei listener in cerca di finestre parent
						Iterator<GuiEventFinishedListener> iterator = vListenerToPass.iterator();
						while ( iterator.hasNext() )
						{
							GuiEventFinishedListener vListener = iterator.next();
							vEvt.addGuiEventFinishedListener( vListener );
						}
					}
					// Hands the supplied document to the event so it is shown without being
					// requested again.
					vEvt.setStaticXML( aXmlDocument );
					vEvt.addGuiEventFinishedListener( this );
					aMainFrame.guiActionRequested( vEvt );

					try
					{
						synchronized ( iLock )
						{
							while ( LOCKED ) // la condizione è stata soddisfatta...
							{
								if ( SwingUtilities.isEventDispatchThread() )
									LogManager.error( "WARNING: lock in an event dispatch thread into UIXmlProvider.readXml( )" );

								LogManager.info( LogManager.LOGGER.QUE, "Loccato in UIXmlProvider su " + iLock.toString() + " -------- " );

								iLock.wait();
							}
						}
					}
					catch ( InterruptedException vExc )
					{
					}


					LogManager.info( LogManager.LOGGER.QUE, UIVariableManager.getVarValue( "*NOWMILLIS" ) + ": Proseguo oltre il lock " + iLock.toString() + " su UIXmlProvider" );
					vXml = iWaitingResult;
				}
				else
					if ( UIInternalServiceManager.isLoocupInternalService( aFunInputStructure ) )
						vXml = UIInternalServiceManager.manageInternalservice( aMainFrame, aFunInputStructure, aXmlDocument, getInternalServiceRequestCount() );
			}

			// A Service element in the supplied document replaces the function with the one
			// decoded from its Funzione attribute, so message handling and history below use that
			// function.
			Element vService = aXmlDocument.getRootElement().element( "Service" );

			if ( vService != null )
			{
				String vF = vService.attributeValue( "Funzione" );
				UIFunctionDecoder vFunDec = new UIFunctionDecoder( vF );
				aFunInputStructure = vFunDec.getFunInput();
			}
		}

		// Holds a parsed form of vXml so it is parsed at most once; it is reset whenever vXml is
		// replaced by text it was not built from.
		Document vReadDocument = null;
		// A _TESTMSGLEVEL parameter injects a test message when the reply has none; a value that
		// is not an integer makes parseInt throw out of read.
		String vMsgLevel = aFunInputStructure == null
							? null
							: aFunInputStructure.getParamValue( "_TESTMSGLEVEL" );

		if ( vMsgLevel != null && !UIXmlProvider.existMessages( vXml ) )
		{ // aggiunta messaggio di test
			String vMsgTest = aFunInputStructure == null
								? null
								: aFunInputStructure.getParamValue( "_TESTMSG" );
			LogManager.warn( LogManager.LOGGER.ALL, "********** AGGIUNTO MESSAGGIO DI TEST *************" );
			boolean vReadDocumentIsNull = vReadDocument == null;
			if ( vReadDocumentIsNull )
				vReadDocument = UIXmlUtilities.buildDocumentFromXmlString( vXml );

			int level = Integer.parseInt( vMsgLevel );
			String vMsg = ( vMsgTest == null
							? "Questo è un messaggio di TEST!"
							: vMsgTest ) + " Livello Messaggio= " + vMsgLevel;
			UIXmlUtilities.addMessage( level, vMsg, vReadDocument );
			try
			{
				vXml = UIXmlUtilities.writeToStringFromDocument( vReadDocument );
				// Reset so later steps parse the rewritten text again rather than reuse this
				// document.
				if ( vReadDocumentIsNull )
					vReadDocument = null;
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}
		}

		boolean test_messaggi = false;

		if ( test_messaggi && vXml.indexOf( "Gravity=\"" ) > 0 )
		{
			Document doc = UIXmlUtilities.buildDocumentFromXmlString( vXml );
			List vmsg = doc.getRootElement().selectNodes( "//Messaggi/Messaggio" );

			for ( int i = 0; i < vmsg.size(); i++ )
			{
				Element m = (Element)vmsg.get( i );
				m.remove( m.attribute( "Gravity" ) );
				m.remove( m.attribute( "Mode" ) );
			}
			try
			{
				vXml = UIXmlUtilities.writeToStringFromDocument( doc );
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}
		}

		// Becomes false only when messages exist, the mode is not batch and none of the
		// internal-handling tests match; then RFunction chaining is skipped and the Gravity update
		// at the end may apply.
		boolean manageRFunctionInternally = true;
		boolean addGravityAttribute = false;

		if ( !aNoMessageControl )
		{
			Element vMessaggiEl = null;

			// existMessages is a cheap text test; the document is parsed only when it passes.
			if ( existMessages( vXml ) )
			{
				if ( vReadDocument == null )
					vReadDocument = UIXmlUtilities.buildDocumentFromXmlString( vXml );

				if ( vReadDocument != null )
				{
					vMessaggiEl = vReadDocument.getRootElement().element("Messaggi");
					
					// A Messaggi element counts if it has Messaggio children or any attributes;
					// the group is then registered and the tray icon flagged.
					if ( vMessaggiEl != null && ( vMessaggiEl.elements(
							"Messaggio" ).size() > 0 || vMessaggiEl.attributes().size() > 0 ) )
					{
						UIMessageAdministrator.getInstance().addMessagesGroup( vMessaggiEl );
						try
						{
							if ( MainApplication.TRAY_ICON != null )
								MainApplication.TRAY_ICON.setMessageExist( true );
						}
						catch ( InterruptedException ex )
						{
							LogManager.error( ex );
						}
					}
				}

				if ( vMessaggiEl != null &&
						( vMessaggiEl.elements( "Messaggio" ).size() > 0 || vMessaggiEl.attributes().size() > 0 ) )
				{
					boolean vHasMessage = false;
					String vNewXml = "";

					// Batch means the batch graphic mode or messages disabled application-wide.
					boolean vIsBatchMode = UIFunInputStructure.GRAPH_MODE_BCH.equalsIgnoreCase( aFunInputStructure != null ? aFunInputStructure.getModoGrafico() : "" ) || MainApplication.isMessagesDisabled();
					String vFlowID = null;

					// In a flow step the messages are recorded against the flow ID, and having a
					// flow ID forces them to be shown here.
					if ( iGuiEvent != null && iGuiEvent.isFlowStep() )
					{
						vFlowID = iGuiEvent.getFlowID();

						if ( vFlowID != null )
							FlowHistoryManager.setMessage( vFlowID, vMessaggiEl );
					}

					if ( !vIsBatchMode )
					{
						// Messages are shown here for internally managed functions, flow steps,
						// internal services, server-bound internal functions, INT and Java
						// components; otherwise they stay in the XML for the caller.
						if ( UIMessageAdministrator.isMessageManagedInternally( aFunInputStructure ) || ( vFlowID != null ) || UIInternalServiceManager.isLoocupInternalService( aFunInputStructure ) || isInternalFunForServer( aFunInputStructure ) || isINTComponent( aFunInputStructure ) || isJavaComponent( aFunInputStructure ) )
						{
							UIMessageShower vMsgShower = new UIMessageShower( aMainFrame );
							Iterator<Element> vIterator = vMessaggiEl.elementIterator( "Messaggio" );

							// vNewXml starts as "" so the first message is examined; the loop
							// stops once a shown message returns null or *EXIT.
							while ( vIterator.hasNext() && vNewXml != null && !"*EXIT".equalsIgnoreCase( vNewXml ) )
							{
								Element vSingleMessage = vIterator.next();

								// Set for every Messaggio, even one already holding a Result
								// attribute that is not shown.
								vHasMessage = true;
								String vActualResult = vSingleMessage.attributeValue( "Result" );

								if ( vActualResult == null )
									vNewXml = vMsgShower.displaySingleMessage(
											vSingleMessage, iGuiEvent );
							}
							Document vNewDoc = null;

							// When any message existed, the reply becomes the last dialog result
							// if it parses, else null.
							if ( vHasMessage )
							{
								if ( vNewXml != null )
									try
									{
										vNewDoc = UIXmlUtilities.parseText( vNewXml );
									}
									catch ( DocumentException e )
									{
										vNewDoc = null;
										vXml = null;
									}

								if ( vNewDoc != null )
									vXml = vNewXml;
								else
									vXml = null;

								// Cleared because vXml no longer matches the parsed document.
								vReadDocument = null;

								// A flow is stopped after its messages were shown; a failure there
								// is only logged.
								if ( vFlowID != null )
								{
									try
									{
										UIFlowService.getManager( vFlowID ).stopFlow();
									}
									catch ( Exception e )
									{
										LogManager.error( "Errore nell'arresto del flusso " + vFlowID, e );
									}
								}
							}
						}
						else
							manageRFunctionInternally = false;
					}
					else // Gestione messaggi batch solo server
						if ( MainApplication.SERVER )
							addGravityAttribute = true;
				}
			}
		}
		try
		{
			// Parses only when no document is cached and the text contains an RFunction element.
			if ( vReadDocument == null && ( manageRFunctionInternally &&
					StringUtility.contains( vXml, "<RFunction>" ) //$NON-NLS-1$
					) )
				vReadDocument = UIXmlUtilities.parseText( vXml );
		}
		catch ( DocumentException e )
		{
			// Non dovrebbe mai passare di qui.
		}

		// A returned RFunction chains into a new request: its text is decoded and passed to the
		// four-argument static readXml with the same message flag, and that reply replaces vXml.
		// The nested call uses a fresh instance, so its wait state is separate; any exception is
		// logged at debug level and keeps the current reply.
		if ( manageRFunctionInternally && vReadDocument != null )
			try
			{
				Element vRFunctionNode = vReadDocument.getRootElement().element( "RFunction" ); //$NON-NLS-1$

				if ( vRFunctionNode != null && vRFunctionNode.getText() != null )
				{
					String vFunction = vRFunctionNode.getText();
					UIFunctionDecoder vFunDec = new UIFunctionDecoder( vFunction );
					UIFunInputStructure vFunInpStr = vFunDec.getFunInput();
					vXml = readXml( aMainFrame, vFunInpStr, aNoMessageControl, null );
				}
			}
			catch ( Exception exc )
			{
				LogManager.debug( LogManager.LOGGER.ALL, "Errore controllato in gestione RFUCTION.", exc );
			}
		// History is skipped for a null function and for replies from the request service.
		if ( vAddToHistory && aFunInputStructure != null )
			try
			{
				UIGlobalHistoryManager.getInstance().getHistoryManager().addXML( aFunInputStructure, vXml );
			}
			catch ( Exception e )
			{
				LogManager.debug( LogManager.LOGGER.ALL, "Errore controllato in gestione History.", e );
			}

		// Aggiungo infine, se necessario, l'attributo Gravity a tutti i messaggi presenti nell'xml da restituire.
		if ( !manageRFunctionInternally || // messaggi non gestiti internamente
				addGravityAttribute ) // Lato server in modalità batch
			if ( "2".equals( UIVariableManager.getVarValue( "*MSGMODE" ) ) )
				vXml = UIMessageUtilities.updateMessageElement( vXml );

		// Null comes back when a setup step cancelled, a dialog result did not parse, or a wait
		// ended without a delivered result.
		return vXml;
	}

	/**
	 * Count of internal service calls over all instances, giving each call a distinct
	 * ten-character ID.
	 */
	private static long iInternalServiceRequestCount = 0; // contatore delle richieste ai servizi interni

	private static String iInternalServiceRequestCountStr = null;

	/**
	 * Static synchronized, so the increment and the formatted string always match for the calling
	 * thread.
	 */
	private static synchronized String getInternalServiceRequestCount()
	{
		iInternalServiceRequestCount++;
		iInternalServiceRequestCountStr = StringUtility.toSizedString( iInternalServiceRequestCount, 10 );
		return iInternalServiceRequestCountStr;
	}

	/**
	 * get empty response
	 * @param aFunInputStructure
	 * @param aXmlDocument
	 * @return String
	 */
	private String getEmptyResponse( UIFunInputStructure aFunInputStructure, Document aXmlDocument )
	{
		Document d = null;

		if ( aFunInputStructure != null )
			d = UIXmlUtilities.buildLoocupDocument( aFunInputStructure );
		else
			if ( aXmlDocument != null )
				d = aXmlDocument;

		if ( d != null )
			try
			{
				return UIXmlUtilities.writeToStringFromDocument( d );
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}

		return "<?xml version=\"1.0\" encoding=\"" + MainApplication.ENCODING + "\"?>\r\n</Base>";
	}

	/**
	 * Is java component
	 * @param aFunInputStructure 
	 * @return boolean 
	 */
	private boolean isJavaComponent( UIFunInputStructure aFunInputStructure )
	{
		if ( aFunInputStructure != null &&
				( "EDT".equalsIgnoreCase( aFunInputStructure.getProgramma() ) ||
						"G30".equalsIgnoreCase( aFunInputStructure.getProgramma() ) ) )
			return true;

		return false;
	}

	/**
	 * Is I N T component
	 */
	private boolean isINTComponent( UIFunInputStructure aFunInputStructure )
	{
		try
		{
			return "INT".equalsIgnoreCase( aFunInputStructure.getProgramma() );
		}
		catch ( Exception e )
		{
			return false;
		}
	}

	/**
	 * Is internal fun for server
	 * @param aFunInputStructure 
	 * @return boolean 
	 */
	private boolean isInternalFunForServer( UIFunInputStructure aFunInputStructure )
	{
		if ( aFunInputStructure == null )
			return false;

		String vService = aFunInputStructure.getFunzione();

		if ( vService.matches( "JA_.._.." ) )
			if ( StringUtility.isEmptyString( aFunInputStructure.getServer() ) ||
					( aFunInputStructure.getServer() != null && aFunInputStructure.getServer().equalsIgnoreCase(
					vService.substring( 3, 5 ) ) ) )
				return true;

		return false;
	}

	/**
	 *  Manage Chronology
	 *  @param aFunInputStructure 
	 */
	private void manageChronology( UIFunInputStructure aFunInputStructure )
	{
		if ( aFunInputStructure == null )
			return;

		if ( StringUtility.isEmpty( aFunInputStructure.getCronologia() ) )
			return;

		UIFunInputStructure vFunToSaveCronologia = new UIFunInputStructure();
		vFunToSaveCronologia.setCompServFunMetodo( "FBK", EncodingManager.filterForbiddenChars( "B\u00a3SER_39" ), "WRI" );

		//scrivo sul file di cronologia la funzione con i parametri.
		StringBuilder vInputBuffer = new StringBuilder();
		vInputBuffer.append( "CRO(" ).append( aFunInputStructure.getCronologia() ).append( ") " );
		vInputBuffer.append( "FUN(" ).append( aFunInputStructure.toStringNoCro() ).append( ") " );
		vFunToSaveCronologia.setInput( vInputBuffer.toString() );

		String vEsito = readXml( vFunToSaveCronologia );

		LogManager.log( LogManager.LOGGER.BAS, "Scrittura cronologia:" + vEsito );
	}

	/**
	 * Plain text search for "<Messaggi"; null gives false, and no parsing is done.
	 */
	public static boolean existMessages( String aXml )
	{
		try
		{
			return aXml != null && aXml.indexOf( "<Messaggi" ) >= 0;
		}
		catch ( Exception e )
		{
			return false;
		}
	}

	/**
	 * Called when the GUI event raised for a wait parameter finishes. It clears LOCKED, so only the
	 * first finished event delivers a result. LOCKED is cleared, the result stored and the waiting
	 * thread woken all while holding iLock, so the waiter reads iWaitingResult only after it is set.
	 */
	public void onFinishedGuiEvent( GenericGuiEvent aFinishedEvent, String aXML )
	{
		if ( LOCKED )
		{
			synchronized ( iLock )
			{
				LOCKED = false;
				iWaitingResult = aXML;
				iLock.notify();
				LogManager.info( LogManager.LOGGER.QUE, UIVariableManager.getVarValue( "*NOWMILLIS" ) + ": Sbloccato evento su " + iLock.toString() );
			}
		}
	}

	private static void dumpStackTrace( UIFunInputStructure aFunInputStructure )
	{
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

		StringBuilder sb = new StringBuilder();

		sb.append( "** Dump stacktrace FUN: " + aFunInputStructure );
		for ( StackTraceElement element : stackTrace )
		{
			sb.append( element.toString() ).append( "\n" );
		}

		sb.append( "** End dump" );

		System.err.println( sb );
	}
}
