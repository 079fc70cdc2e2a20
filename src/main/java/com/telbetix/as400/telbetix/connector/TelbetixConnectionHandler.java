package com.telbetix.as400.telbetix.connector;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.ProgramCall;
import com.ibm.as400.access.ProgramParameter;
import com.ibm.as400.access.QSYSObjectPathName;
import com.ibm.as400.access.SecureAS400;
import com.telbetix.telbetix.connector.fun.FUN;

import java.beans.PropertyVetoException;
import java.text.MessageFormat;
import java.util.Arrays;

import org.slf4j.LoggerFactory;

/**
 * Opens and closes a host session by calling JAJAC0, then talks to it through a QueueHandler.
 */
public class TelbetixConnectionHandler {

  /** Default library list used by the JAJAC0 program (from doc) */
  private static final String DEFAULT_LIBRARIES = "*LIBL";
  /** Name of the program started with context creation */
  private static final String DEFAULT_PROGRAM = "JAJAC0";

  private String server;
  private String user;
  private String password;
  private String env;

  private AS400 as400;

  private SSLStatus sslStatus = SSLStatus.SSL_DISABLED;;

  private QueueHandler queueHandler;
  private static final org.slf4j.Logger LOGGER = LoggerFactory.getLogger(TelbetixConnectionHandler.class);
  private String responseFromChangeEnv;
  private Integer CCSID;
  /** Default time out (from doc) */
  private static final int PROGRAM_CALL_TIME_OUT = 30;
  /** Current program version */
  private static final String VERSION = "V4R1M151024";

  /** Arguments of the JAJAC0 program called for session creation */
  private static final String[] CREATION_PARAMS = new String[] {

		  String.format("%1$-" + 10 + "s", "JA"),
		  String.format("%1$-" + 10 + "s", "DATSES"),
		  String.format("%1$-" + 10 + "s", "CON"),
		  String.format("%1$-" + 10 + "s", "MAS"),
		  String.format("%1$-" + 15 + "s", ""),
		  String.format("%1$-" + 15 + "s", ""),
		  String.format("%1$-" + 512 + "s", ""),
		  String.format("%1$-" + 128 + "s", ""),
		  String.format("%1$-" + 62 + "s", "")
  };
  /** Arguments of the JAJAC0 program called for session destruction */
  private static final String[] DESTRUCTION_PARAMS_TEMPLATE = Arrays.copyOf(CREATION_PARAMS, CREATION_PARAMS.length);
  static{
	  //TODO: Make an API to manage a param array
	  DESTRUCTION_PARAMS_TEMPLATE[2] = "DIS       ";
  };
  /** Path name of the program called for session creation */
  private static final QSYSObjectPathName PROGRAM_PATH_NAME = new QSYSObjectPathName(DEFAULT_LIBRARIES, DEFAULT_PROGRAM, "PGM");
  /**
   * A string of 256 '0' characters.
   */
  private static final String TWO_HUNDRED_AND_FIFTY_SIX_ZEROS = String.format("%0" + 256 + "d", 0);
  /** This string calc the functsion for the initial env change from the given values */
  private static final String CHG_ENV_FUNCTION_STRING = 
		  "C(COL;CHG;)" +
		  " 1(IU;{0};{1})" +
		  " P(" + TWO_HUNDRED_AND_FIFTY_SIX_ZEROS + ")" +
		  " INPUT(<UITelbetix>" +
		  "<Setup>" +
		  "<LO version=\"" + VERSION + "\"></LO>" +
		  "</Setup>" +
		  "</UITelbetix>)";

  /**
   * Handler costruction
   * @param sessionId Session identificative to generate queue names
   * @return QueueHandler
   */
  private QueueHandler buildQueueHandler(String sessionId) {
    QueueHandler qh = new QueueHandler();
    qh.setAs400(as400);
    qh.setId(sessionId);
    qh.init();
    return qh;
  }

  /**
   * Method to change environment calling the "COL" function
   * @param queueHandler Queue handler of the current session
   * @return void
   * @throws CommunicationException Thrown in case of I/O queue error
   */
  private void changeEnvironment(QueueHandler queueHandler) throws CommunicationException {
    Request request = new Request();
    // The template has no quotes, so MessageFormat leaves its other characters as they are.
    request.setFun(MessageFormat.format(CHG_ENV_FUNCTION_STRING, getUser(), getEnv()));
    queueHandler.writeToQueue(request);
    String response = queueHandler.readFromQueue(request);
    setResponseFromChangeEnv(response);
  }

  /**
   * Creates a session
   * @return void
   * @throws ConnectionException Thrown in case of connect error
   */
  public void connect() throws ConnectionException {
	// A single handler holds only one session; disconnect resets the queue handler and allows a
	// new connect.
	if (null != queueHandler)
		throw new ConnectionException("Handler already connected");
    try {
      init();
      ProgramCall call = createCall(createParameterList(CREATION_PARAMS));
      // Set programs timeout
      call.setTimeOut(PROGRAM_CALL_TIME_OUT);
      boolean exitStatus = call.run();
      if (!exitStatus) {
        if (null != queueHandler)
          disconnect();
        throw new Exception("Program call to: " + DEFAULT_PROGRAM + " failed");
      } else {
    	  //TODO: Controllare meglio le eccezioni in quanto il max id è 8 caratteri in effetti
        String sessionId = new AS400Text(CREATION_PARAMS[8].length(), getCalculateCCSID()).toObject(call.getParameterList()[8].getOutputData()).toString().substring(30, 36);
        queueHandler = buildQueueHandler(sessionId);
      }
      LOGGER.trace(printParameterList(call.getParameterList()));

      if (null != getEnv()) {
        try {
          changeEnvironment(queueHandler);
        } catch (CommunicationException ex) {
          disconnect();
          throw new ConnectionException(ex);
        } catch (Exception ex) {
          disconnect();
          throw new ConnectionException(ex);
        }
      }
    } catch (Exception ex) {
      if (null != queueHandler)
        disconnect();
      throw new ConnectionException(ex);
    } finally {
      // The command service is always released; the data queue service stays for queue traffic.
      as400.disconnectService(AS400.COMMAND);
    }
  }

  private AS400Text[] createAS400Texts() {
    AS400Text[] txts = new AS400Text[CREATION_PARAMS.length];
    int i = 0;
    int ccsid = getCalculateCCSID();
    for (String param : CREATION_PARAMS) {
      txts[i] = new AS400Text(param.length(), ccsid);
      i++;
    }
    return txts;
  }

  /**
   * Crea il programma call
   * @param programParameters Lista di parametri del chiamante
   * @return ProgramCall
   * @throws PropertyVetoException Exception 
   */
  private ProgramCall createCall(ProgramParameter[] programParameters) throws PropertyVetoException {
    ProgramCall call = new ProgramCall();
    call.setSystem(as400);
    call.setProgram(PROGRAM_PATH_NAME.getPath());
    call.setParameterList(programParameters);
    return call;
  }

  /**
   * Method to create parameters list
   * @param params Text parameters of the program called
   * @return ProgramParameter[]
   */
  private ProgramParameter[] createParameterList(String[] params) {
    ProgramParameter[] programParameters = new ProgramParameter[params.length];
    int i = 0;
    AS400Text[] texts = createAS400Texts();
    for (String param : params) {
      // Every parameter is both input and output, with output length equal to its field width.
      programParameters[i] = new ProgramParameter(texts[i].toBytes(param), param.length());
      i++;
    }
    return programParameters;
  }

  /**
   * Disconnect the handler
   * @return void
   * @throws ConnectionException Exception
   */
  public void disconnect() throws ConnectionException {
    try {
		// Puts the six-character session id at positions 35 to 40 of the 512-character field,
		// keeping the field length. This needs a connected queueHandler.
		String paramSixText = DESTRUCTION_PARAMS_TEMPLATE[6].substring(0, 35) + queueHandler.getId() + DESTRUCTION_PARAMS_TEMPLATE[6].substring(41);
		ProgramParameter[] programParameters = createParameterList(DESTRUCTION_PARAMS_TEMPLATE);
	  programParameters[6].setInputData(new AS400Text(paramSixText.length(), getCalculateCCSID()).toBytes(paramSixText));
      ProgramCall call = createCall(programParameters);
      // Set programs timeout
      call.setTimeOut(PROGRAM_CALL_TIME_OUT);
      call.run();
      queueHandler = null;
    } catch (Exception ex) {
      throw new ConnectionException(ex);
    } finally {
      // Releases every service, even when the end call fails.
      as400.disconnectAllServices();
    }
  }

  public Integer getCCSID() {
    return CCSID;
  }

  public String getEnv() {
    return env;
  }

  private String getPassword() {
    return password;
  }

  public String getResponseFromChangeEnv() {
    return responseFromChangeEnv;
  }

  public String getServer() {
    return server;
  }

  public String getUser() {
    return user;
  }

  /**
   * Init AS400 system
   * 
   * @throws PropertyVetoException Exception
   */
  private void init() throws PropertyVetoException {
    // SSL takes effect only if it is set before connect.
    if (sslStatus.equals(SSLStatus.SSL_ENABLED))
      as400 = new SecureAS400(getServer());
    else
      as400 = new AS400(getServer());
    as400.setUserId(getUser());
    as400.setPassword(getPassword());
    if (null != getCCSID())
      as400.setCcsid(getCCSID());
    // Runs the host communication on separate threads, with no sign-on prompts.
    as400.setThreadUsed(true);
    as400.setGuiAvailable(false);
  }

  /**
   * An explicit CCSID wins; otherwise the system's value is used. This is null before init, when
   * no system exists yet.
   */
  private Integer getCalculateCCSID() {
    Integer ccsid = getCCSID();
    if (null == ccsid && null != as400)
      ccsid = as400.getCcsid();
    return ccsid;
  }

  private String printParameterList(ProgramParameter[] programParameters) {
    String s = "{";
    for (int i = 0; i < programParameters.length; i++) {
      ProgramParameter programParameter = programParameters[i];
      // Decodes each output buffer with the session CCSID, for trace logging only.
      s += "{" + new AS400Text(programParameter.getOutputData().length, getCalculateCCSID()).toObject(programParameter.getOutputData()) + "}";
      if (i < programParameters.length - 1)
        s += ", ";
    }
    s += "}";
    return s;
  }

  /** 
   * Method to read from queue 
   * @return String
   * @throws CommunicationException Thrown in case of I/O queue error  
   * @deprecated, please use the overloaded read method with param Request
   */
  @Deprecated
  public String readFromQueue() throws CommunicationException {
    Request request = new Request();
    FUN fun = new FUN();
    request.setFunAsObject(fun);
    return queueHandler.readFromQueue(request);
  }

  /** 
   * Method to read from queue 
   * @param request Request
   * @return String
   * @throws CommunicationException Thrown in case of I/O queue error  
   */
  public String readFromQueue(Request request) throws CommunicationException {
	return queueHandler.readFromQueue(request);
  }

  public void setCCSID(Integer CCSID) {
    this.CCSID = CCSID;
  }

  public void setEnv(String env) {
    this.env = env;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  private void setResponseFromChangeEnv(String responseFromChangeEnv) {
    this.responseFromChangeEnv = responseFromChangeEnv;
  }

  public void setServer(String server) {
    this.server = server;
  }

  public void setUser(String user) {
    this.user = user;
  }

  /** 
   * Method to write to queue 
   * @param fun FUN string
   * @return void
   * @throws CommunicationException Thrown in case of I/O queue error  
   * @deprecated, please use the overloaded write method with param Request
   */
  @Deprecated
  public void writeToQueue(String fun) throws CommunicationException {
    Request request = new Request();
    request.setFun(fun);
    queueHandler.writeToQueue(request);
  }
  
  /** 
   * Method to write to queue 
   * @param request Request
   * @return void
   * @throws CommunicationException Thrown in case of I/O queue error  
   */
  public void writeToQueue(Request request) throws CommunicationException {
	queueHandler.writeToQueue(request);
  }

/**
 * Needs a connected session, because the logger lives on the queue handler.
 */
public Logger getLogger() {
	return queueHandler.getLogger();
}

public void setLogger(Logger logger) {
	queueHandler.setLogger(logger);
}

public SSLStatus getSslStatus() {
	return sslStatus;
}

public void setSslStatus(SSLStatus status) {
  this.sslStatus = status;
}

public AS400 getAs400() {
	return as400;
}


/**
 * The id of the connected session, which names its data queues.
 */
public String getSessionId() {
	return queueHandler.getId();
}

/**
 * Takes over a session opened before, by its id, on the given system: its queues can then be
 * written and read, and disconnect ends it.
 */
public void attach(AS400 as400, String sessionId) {
	this.as400 = as400;
	queueHandler = buildQueueHandler(sessionId);
}

}
