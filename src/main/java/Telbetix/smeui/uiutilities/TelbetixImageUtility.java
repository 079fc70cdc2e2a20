/*
 * Resolves the file path or URL of the image for an object given by type, parameter and code, and
 * keeps the indexes of the image folders that the lookup uses. A request enters through
 * getImageUrl. If a thread-bound downloader is set it defers to that, otherwise it consults the
 * image cache and, on a miss, runs getImageFileURL. That method tries per-type special cases, then
 * a remote service, then a cascade over the standard folder and three configured folders under
 * ever broader relative paths, ending at a fixed default image. Each folder probe goes through
 * searchImage, which tries each extension and checks either a remote resource or a local file via
 * the folder indexes. Hits and misses can be recorded in a caller-supplied list for tracing.
 */
package Telbetix.smeui.uiutilities;

import Telbetix.smec_s.businnesObj.oggetti.Oggetto;
import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.ImageSearchPathInfo;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.LogManager.LOGGER;
import Telbetix.smec_s.utility.TelbetixUtility;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smec_s.utility.SystemUtils;
import Telbetix.smec_s.utility.filesystemcache.FileSystemManager;
import Telbetix.smec_s.utility.filesystemcache.Node;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlProvider;
import Telbetix.smeui.uiimage.UICalculatedImageProducer;
import Telbetix.smeui.uimainmodule.MainApplication;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.session.SessionManager;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uiresource.connector.ResourceURI;
import Telbetix.smeui.uiresource.utility.UIResourceUtility;
import Telbetix.smeui.uiutilities.cache.UICacheUtility;
import Telbetix.smeui.uiutilities.cache.UICacheUtility.TYPE;

import com.telbetix.kokos.h53.me.connectors.URLProvider;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JFileChooser;

import org.dom4j.Document;
import org.dom4j.Element;

public class TelbetixImageUtility {
	
    /**
     * When a thread has a provider set, every lookup in getImageFileURLinCache asks it alone and
     * skips both cache and folders. Because it is inheritable, threads started afterwards by that
     * thread see the same provider.
     */
    public static InheritableThreadLocal<URLProvider> telbetixImagesDownloader = new InheritableThreadLocal<URLProvider>();
	/**
	 * Index of the standard image folder, kept per transaction of the current session. When it is
	 * null, existImage falls back to direct file checks.
	 */
	private static Node<File> getDefaultImagePathIdx() {
		return SessionManager.getInstance().getTransaction().getDefaultImagePathIdx();
	}
	
	
	public static String DEFAULT_IMAGE_PATH = "LOOCUP_IMG";
	/**
	 * Names of the variables that hold the image folder roots. They are resolved through
	 * UIVariableManager and are also sent to the image service.
	 */
	private static final String IMG_STD = "IMG.STD";
	private static final String IMG_001 = "IMG.001"; 
	private static final String IMG_002 = "IMG.002"; 
	private static final String IMG_003 = "IMG.003";	
	/**
	 * As a Java literal this is two backslashes followed by "_NON DEFINITA". The cascade skips a
	 * folder whose resolved value starts with it, and service answers containing it are ignored.
	 */
	private static final String NON_DEFINITA = "\\\\_NON DEFINITA";
	/**
	 * Order matters: searchImage tries the extensions in this order and returns the first hit, so
	 * a .png shadows a .gif or .jpg with the same name.
	 */
	public static final String[] IMAGE_EXT = {".png", ".gif", ".jpg"};

	/**
	 * Per-transaction folder paths, stored in reverse of their names: slot 0 holds IMG.003, slot 1
	 * IMG.002 and slot 2 IMG.001.
	 */
	private static String[] getImageDirsList() {
		return SessionManager.getInstance().getTransaction().getImageDirsList();
	}

 	/**
 	 * Indexes of the three configured folders, in the same slot order as getImageDirsList. The
 	 * array is static, so all sessions in the JVM share it, unlike the folder paths. A null slot
 	 * makes existImage also check the disk directly.
 	 */
 	private static final Node<File>[] IMAGE_DIRS_LIST_IDX           = new Node[3];	
	private static JFileChooser FILE_CHOOSER = null;
	
 	/**
 	 * Overloads that fill in the defaults: a null trace list when none is given, and aConRisalita
 	 * true when it is omitted.
 	 */
 	public static String getImageUrl(String aTipo, String aParametro, String aCodice, String aIndex){
 	   return getImageUrl(aTipo, aParametro, aCodice, aIndex, null);
 	}
    
	public static String getImageUrl(String aTipo, String aParametro, String aCodice, String aIndex, LinkedList<ImageSearchPathInfo> aInfo){
		return getImageUrl(aTipo, aParametro, aCodice, aIndex, true, aInfo);
	}
	
	public static String getImageUrl(String aTipo, String aParametro, String aCodice, String aIndex, boolean aConRisalita){
		return getImageUrl(aTipo, aParametro, aCodice, aIndex, aConRisalita, null);
	}
	
	/**
	 * With aConRisalita false, an empty or blank code returns "" at once instead of starting a
	 * search.
	 */
	public static String getImageUrl(String aTipo, String aParametro, String aCodice, String aIndex, boolean aConRisalita, LinkedList<ImageSearchPathInfo> aInfo){
	   return getImageFileURLinCache(aTipo, aParametro, aCodice, aIndex, aConRisalita, aInfo);
	}
	
	/**
	 * Returns the downloader's URL, "" for a blank code without risalita, a cached path, or the
	 * result of getImageFileURL, which may be null. Only non-null results are cached, so a miss is
	 * searched again on every call.
	 */
	private static String getImageFileURLinCache(String aTipo, String aParametro, String aCodice, String aIndex, boolean aConRisalita, LinkedList<ImageSearchPathInfo> aSearchPathList) {
        
	    URLProvider imagesDownloader = telbetixImagesDownloader.get();
	    // The downloader answers null when the platform has no image for the object.
	    if (imagesDownloader != null) {
	        java.net.URL vUrl = imagesDownloader.getImageUrl(aTipo, aParametro, aCodice);
	        return vUrl == null ? null : vUrl.toString();
	    }
	
	    // t0 is stored in the cache trace entry and also gives the elapsed time in the final log
	    // line.
	    long t0 = System.currentTimeMillis();
        if (LogManager.isDebugMode()) LogManager.logSYSOUT("Ricerca immagine per oggetto: " + aTipo + "-" + aParametro + "-" + aCodice);
        if (!aConRisalita && (aCodice == null || StringUtility.isEmptyString(aCodice.trim()))) {
        	LogManager.debug(LOGGER.ALL, "Not Found image for " + getImageInfo(aTipo, aParametro, aCodice));
        	return "";
        }
	    
        // Cache key is the code plus "_" and the index when the index is non-empty. For example,
        // code "A1" with index "2" gives "A1_2", and without an index it is just "A1".
        String vCodice = aCodice + (StringUtility.isNotEmpty(aIndex) ? "_"+aIndex : "");
        
	    // Caching is switched on per type and parameter, so objects of other kinds go to the full
	    // search on every call.
	    boolean isCacheEnabled = UICacheUtility.getInstance().isEnabled(aTipo, aParametro, TYPE.IMG);
	    if (isCacheEnabled) {
	         ImagePathInfo info = (ImagePathInfo) UICacheUtility.getInstance().getObject(aTipo, aParametro, vCodice, TYPE.IMG);
	         if (info != null) return info.getPath();
	         // A list is created here even when the caller passed none, so the cached
	         // ImagePathInfo always carries the search trace for getImageSearchPathInfo to read
	         // back.
	         if (aSearchPathList == null) aSearchPathList =  new LinkedList<ImageSearchPathInfo>();
	    }	
	    
	    // The search appends its steps to the same list, so the trace records every probe in the
	    // order it was made.
	    String path = getImageFileURL(aTipo, aParametro, aCodice, aIndex, aConRisalita, aSearchPathList);
	    if (isCacheEnabled && path != null) {
	        // The "CAH" entry is appended after all search steps, and the whole list is stored
	        // together with the path.
	        addSearchInfo(aSearchPathList, new ImageSearchPathInfo(aTipo + aParametro, "CAH", aCodice, path, "", true, t0));
	        ImagePathInfo info = new ImagePathInfo(path, aSearchPathList);
	        UICacheUtility.getInstance().putObject(aTipo, aParametro, vCodice, info, TYPE.IMG);
	    }
	    long t1 = System.currentTimeMillis();
	    LogManager.debug(LOGGER.ALL, path == null ? "NOT Found image for " + getImageInfo(aTipo, aParametro, aCodice) + " in " + (t1-t0) + "ms" : "Found Image for " + getImageInfo(aTipo, aParametro, aCodice) + " in " + (t1-t0) + "ms, path=" + path);
	    return path;
	}
	
	
	/**
	 * Builds a short label for logs, with null parts left empty. For example, type "TA", parameter
	 * "B£A" and code "X1" give "TP=TAB£A K=X1".
	 */
	private static String getImageInfo(String aTipo, String aParametro, String aCodice) {     
	    StringBuilder b = new StringBuilder();
	    b.append("TP=").append(aTipo == null ? "" : aTipo).append(aParametro == null ? "" : aParametro).append(" K=").append(aCodice == null ? "" : aCodice);
	    return b.toString();
	}

	/**
	 * Returns only what an earlier cached lookup stored, or null if caching was off or no image
	 * was found. This key appends "_" and the index whenever the index is non-null.
	 */
	public static LinkedList<ImageSearchPathInfo> getImageSearchPathInfo(String aTipo, String aParametro, String aCodice, String aIndex) { 
	    String vCodice = aCodice + (aIndex != null ? "_"+aIndex : "");
	    ImagePathInfo info = (ImagePathInfo) UICacheUtility.getInstance().getObject(aTipo, aParametro, vCodice, TYPE.IMG);
	    if (info != null) return info.getImageSearchPathInfo(); else
	        return null; 
	}
    
	/**
	 * Stores the new path in slot 2 even when it contains variables. The index is rebuilt only
	 * when the path has no variables, differs from the old one ignoring case, and slot 2 already
	 * holds an index. A folder that cannot be indexed clears the slot, which makes existImage fall
	 * back to direct file checks.
	 */
	public static void setIMG001(String aPath) {
        String vPath = getImageDirsList()[2];
		getImageDirsList()[2] = aPath;
		
		if (!UIVariableManager.hasVariablesInside(aPath) && !aPath.equalsIgnoreCase(vPath)) {
		   try {
			    if (null != IMAGE_DIRS_LIST_IDX[2]) {
			    	IMAGE_DIRS_LIST_IDX[2] = new FileSystemManager().getFileSystemStructure(new File(getIMG001()));	
	    		}
			} catch (IllegalArgumentException vExc) {
				LogManager.error(vExc);
				
	    		IMAGE_DIRS_LIST_IDX[2] = null; 
	    		LogManager.logSYSOUT("WARNING: Indicizzazione cartella [" + IMG_001 + "] disattivata");
	    	}
		}
		
	}
	
	/**
	 * Expands variables in the stored path, so a value holding a bracketed variable such as
	 * [SME.IMG] comes back as a concrete folder.
	 */
	public static String getIMG001() {
		return UIVariableManager.resolveVariables(getImageDirsList()[2]);
	}
	
	/**
	 * Same steps as setIMG001, applied to slot 1, the IMG.002 folder.
	 */
	public static void setIMG002(String aPath) {
        String vPath = getImageDirsList()[1];
		getImageDirsList()[1] = aPath;
		
		if (!UIVariableManager.hasVariablesInside(aPath)  && !aPath.equalsIgnoreCase(vPath)) {
	    	try {
		        if (null != IMAGE_DIRS_LIST_IDX[1]) {
		        	IMAGE_DIRS_LIST_IDX[1] = new FileSystemManager().getFileSystemStructure(new File(getIMG002()));	
	    		}
			} catch (IllegalArgumentException vExc) {
				LogManager.error(vExc);
				
	    		IMAGE_DIRS_LIST_IDX[1] = null; 
	    		LogManager.logSYSOUT("WARNING: Indicizzazione cartella [" + IMG_002 + "] disattivata");
	    	}		
		}
		
	}

	public static String getIMG002() {
		return UIVariableManager.resolveVariables(getImageDirsList()[1]);
	}
	
	/**
	 * Same steps as setIMG001, applied to slot 0, the IMG.003 folder.
	 */
	public static void setIMG003(String aPath) {
        String vPath = getImageDirsList()[0];
		getImageDirsList()[0] = aPath;
		
		if (!UIVariableManager.hasVariablesInside(aPath) && !aPath.equalsIgnoreCase(vPath)) {		
			try {
		        if (null != IMAGE_DIRS_LIST_IDX[0]) {
		        	IMAGE_DIRS_LIST_IDX[0] = new FileSystemManager().getFileSystemStructure(new File(getIMG003()));	
	    		}
	    	} catch (IllegalArgumentException vExc) {
				LogManager.error(vExc);
				
	    		IMAGE_DIRS_LIST_IDX[0] = null; 
	    		LogManager.logSYSOUT("WARNING: Indicizzazione cartella [" + IMG_003 + "] disattivata");
	    	}		

		}
		
				
	}
	
	public static String getIMG003() {
		return UIVariableManager.resolveVariables(getImageDirsList()[0]);
	}
	
	/**
	 * Publishes the absolute form of the default image path as the variable IMG.STD, which the
	 * cascade and refreshIMGSTD resolve.
	 */
	public static void initImagePath() {
		UIVariableManager.setVarValue("IMG.STD", new File(getDefaultImagePath()).getAbsolutePath());
	}
	
	public static String getDefaultImagePath() {
		return SessionManager.getInstance().getTransaction().getDefaultImagePath();
	}
	
  
  /**
   * Tries, in order: per-type shortcuts, then the image service, then three rounds of folder
   * probes. The rounds use the relative paths type/parameter/code+index, then OG/type/parameter,
   * then OG/OG/type. Each round visits IMG.STD first for standard images, then IMG.003, IMG.002
   * and IMG.001, then IMG.STD for the rest. If everything fails it returns OG/OG/OG from IMG.STD,
   * or null when even that is missing. aTipoOgg must be non-null, since it is dereferenced before
   * the emptiness check further down.
   */
  private static String getImageFileURL(String aTipoOgg, String aParametroOgg, String aCodiceOgg, String aIndex, boolean aConRisalita, LinkedList<ImageSearchPathInfo> aInfo) {
	 long t0 = System.currentTimeMillis();
	 if(MainApplication.SERVER){LogManager.info(LOGGER.SERVICEPROVIDER, "TelbetixImageUtility.getImageFileURL: codcon="+ SessionManager.getInstance().getTransaction().getClientSessionID() + " aCodiceOgg="+aCodiceOgg);};
  	 String vTipo = aTipoOgg;
  	 String vParametro = aParametroOgg;
  	 String vCodice = aCodiceOgg;
  	 String vUrlImage = null;
  	 // vIndex is appended only to the code in the first folder round; the OG rounds ignore it.
  	 String vIndex = "";
  	 if (!StringUtility.isEmptyString(aIndex)) {
  		 vIndex = "_"+aIndex;
  	 }
  	 
  	 // For the yes/no flag, every code except "1" becomes "-". So "0", "S" or an empty code all
  	 // look up the image named "-".
  	 if("V2".equalsIgnoreCase(vTipo)&&"SI/NO".equalsIgnoreCase(vParametro)){
  		 if(StringUtility.isEmptyString(aCodiceOgg)) vCodice="-";
  		 if(!"1".equalsIgnoreCase(vCodice)) vCodice="-";
  	 }
	   	 	   	 
  	 // A J1 PATHFILE code is itself a path. After its variables are resolved, it is returned only
  	 // if it names a non-empty regular file; otherwise the miss is traced and the general rules
  	 // continue.
  	 if (vTipo.equalsIgnoreCase("J1") && vParametro.equalsIgnoreCase("PATHFILE") && StringUtility.isNotEmpty(vCodice)) {
  	     if (UIVariableManager.hasVariablesInside(vCodice)) {
    			vCodice = UIVariableManager.resolveVariables(vCodice);
  	     }
	     try {
	 	     if (StringUtility.isNotEmptyString(vCodice)) {
	 	         File f = FileUtility.getFile(vCodice);
	 	         if (f != null && f.isFile() && f.exists() && f.length() > 0) {
	 	             addSearchInfo(aInfo, new ImageSearchPathInfo("J1PATHFILE","RIS", vCodice, vCodice, "", true, t0));
	 	             LogManager.logTime(LOGGER.ALL, "TelbetixImageUtility. Recuperata immagine path=" + vCodice,t0);
	 	             return vCodice;
	 	         } else {
	 	             addSearchInfo(aInfo, new ImageSearchPathInfo("J1PATHFILE","RIS", vCodice, vCodice, "", false, t0));
	 	         }
	 	     }
	     } catch (Exception exc) {  LogManager.error(exc); }
	 	     
	  }
  	 // For J1 PATHDIR the code is a folder, and the image is looked up in it under the name
  	 // j1pathdir (as its description is in j1pathdir.txt), such as "dir/j1pathdir.png".
  	 if (vTipo.equalsIgnoreCase("J1") && vParametro.equalsIgnoreCase("PATHDIR") && FileUtility.getFile(vCodice).isDirectory()) {
  	        vUrlImage = searchImage(vCodice, "", "j1pathdir", aInfo);
  	        if (!StringUtility.isEmptyString(vUrlImage)) {
  	            LogManager.logTime(LOGGER.ALL, "TelbetixImageUtility. Recuperata immagine path=" + vUrlImage,t0);
  		        return vUrlImage;
  	        }
  	 	     
  	 }
  	  // For V3 with a parameter such as "F.ABCD", vApp is "AB" and vMod is "ABCD". Code "X01" is
  	  // then looked up as TAB£A/AB/ABCD/X01 under the PER.IMG root, while codes not starting with
  	  // X use SME.IMG. The parameter needs at least four characters, or substring throws.
  	  if (vTipo.equalsIgnoreCase("V3") && vParametro.startsWith("F.")){
  		  String vRootPath = "";
  		  String vRootPathVar="";
  		  String vApp = vParametro.substring(2,4);
  		  String vMod = vParametro.substring(2);
  		  if (vCodice.startsWith("X")){
    			   vRootPath = UIVariableManager.resolveVariables("[PER.IMG]");
    			   vRootPathVar = "PER.IMG";
    		   }
    		   else {
    			   vRootPath = UIVariableManager.resolveVariables("[SME.IMG]");
    			   vRootPathVar = "SME.IMG";
    		   }
  		   vUrlImage = searchImage(vRootPath, vRootPathVar,"TAB£A"+File.separator+vApp+
				   File.separator+vMod+File.separator+vCodice, aInfo);
  	      if (StringUtility.isNotEmpty(vUrlImage)) {
	            LogManager.logTime(LOGGER.ALL, "TelbetixImageUtility. Recuperata immagine path=" + vUrlImage,t0);
    	        return vUrlImage;
      }
  		   
  		  }

	 	// For an empty type everything below is skipped except the final default image.
	 	String vRootPath = null;
    		String vDirSep = SystemUtils.FILE_SEPARATOR;
    		   if (StringUtility.isNotEmptyString(vTipo)) {
    		   		
    			// Objects of these kinds get their image from UICalculatedImageProducer rather
    			// than from a file, but only when the object exists for the current client
    			// session. Whatever the producer returns, even null, ends the search.
    			if (TelbetixUtility.existObject(MainGuiFrame.getClientSessionID(), aTipoOgg, aParametroOgg, aCodiceOgg)  && 
    					(("J4".equalsIgnoreCase(aTipoOgg) && "BRC".equalsIgnoreCase(aParametroOgg)) ||
    					("J4".equalsIgnoreCase(aTipoOgg) && "PIE".equalsIgnoreCase(aParametroOgg)) ||
    					("J4".equalsIgnoreCase(aTipoOgg) && "BAR".equalsIgnoreCase(aParametroOgg)) ||
    					("J1".equalsIgnoreCase(aTipoOgg) && "COL".equalsIgnoreCase(aParametroOgg)) ||
    					("J1".equalsIgnoreCase(aTipoOgg) && "FUN".equalsIgnoreCase(aParametroOgg) && StringUtility.isNotEmptyString(aCodiceOgg)) ||
    					"NR".equalsIgnoreCase(aTipoOgg))) {    Oggetto vOggetto = new Oggetto(aTipoOgg, aParametroOgg, aCodiceOgg, "");
                    
                    vUrlImage = new UICalculatedImageProducer().getImagePath(vOggetto);
                                   
                    LogManager.logTime(LOGGER.ALL, "TelbetixImageUtility. Recuperata immagine path=" + vUrlImage,t0);
  			return vUrlImage;
    			}
    			// For MB objects whose parameter starts with DOC, the result is a documentation
    			// page address built from the upper-cased type and parameter and the code, with
    			// every "£" in the code replaced by "X". No file is checked.
    			if ("MB".equalsIgnoreCase(aTipoOgg) && StringUtility.isNotEmptyString(aParametroOgg) && aParametroOgg.startsWith("DOC")) {
    				vUrlImage = "http://wikidoc.vendor.example/Wiki.jsp?page=" + aTipoOgg.toUpperCase() + aParametroOgg.toUpperCase() + "-" + aCodiceOgg.replaceAll("£", "X");
    				LogManager.logTime(LOGGER.ALL, "TelbetixImageUtility. Recuperata immagine path=" + vUrlImage,t0);
    				return vUrlImage;
    			}
    			if ("IN".equalsIgnoreCase(aTipoOgg) && StringUtility.isNotEmptyString(aParametroOgg) && aParametroOgg.startsWith("WEB")) {
    				vUrlImage = aCodiceOgg;
    				if (vUrlImage != null && !vUrlImage.toLowerCase().startsWith("http://") && !vUrlImage.toLowerCase().startsWith("https://")) {
    					vUrlImage = "http://" + vUrlImage;
    				}
    				LogManager.logTime(LOGGER.ALL, "TelbetixImageUtility. Recuperata immagine path=" + vUrlImage,t0);
    				return vUrlImage;
    			}

     		   // K09_IMG controls the service: "NO" skips it, "YES" makes its answer final without
     		   // folder probing, and any other value asks it first and falls back to the folders.
     		   String vK09Img = UIVariableManager.getVarValue("K09_IMG");
     		   
     		   if (!"NO".equalsIgnoreCase(vK09Img))
     			   vUrlImage = getImageFileURLByService(aTipoOgg, aParametroOgg, aCodiceOgg, aConRisalita, aInfo); 
     		   
         		   if (vUrlImage != null || "YES".equalsIgnoreCase(vK09Img)) {
         			   
         			   // With K09_IMG set to "YES" and no service answer, only the standard folder
         			   // is tried, and only for standard images. The method then returns, possibly
         			   // null, without reaching the default image.
         			   if (vUrlImage == null) {
		   		        	vTipo = FileUtility.validateStringAsPath(vTipo);
		   		        	vParametro = FileUtility.validateStringAsPath(vParametro);
		   		        	vCodice = FileUtility.validateStringAsPath(vCodice);
		   		        	if (isStandardImage(vTipo, vParametro, vCodice)) {
			   					vRootPath = UIVariableManager.getSolvedVarValue(IMG_STD);			   				
			   					vUrlImage = searchImage(vRootPath, IMG_STD, vTipo+vDirSep+vParametro+vDirSep+StringUtility.rightTrim(vCodice)+vIndex, aInfo);
			   					if (!StringUtility.isEmptyString(vUrlImage)) {
			         	            LogManager.logTime(LOGGER.ALL, "TelbetixImageUtility. Recuperata immagine path=" + vUrlImage,t0);
			         		        return vUrlImage;
			         	        }
				   					  
		   		        	}
         			    }
         			   LogManager.logTime(LOGGER.ALL, "TelbetixImageUtility. Recuperata immagine path=" + vUrlImage,t0);
         			   return vUrlImage;
         		   }
		   		        // Each part goes through validateStringAsPath before being joined into a
		   		        // relative path.
		   		        vTipo = FileUtility.validateStringAsPath(vTipo);
		   		        vParametro = FileUtility.validateStringAsPath(vParametro);
		   		        vCodice = FileUtility.validateStringAsPath(vCodice);
		   		        // First round uses type/parameter/code+index, with rightTrim applied to
		   		        // the code. For example, type "TA", parameter "B£A", code "A1" and index
		   		        // "2" give TA/B£A/A1_2 with the system separator. Standard images try
		   		        // IMG.STD first.
		   		        if (isStandardImage(vTipo, vParametro, vCodice)) {
			   				vRootPath = UIVariableManager.getSolvedVarValue(IMG_STD);			   				
			   				vUrlImage = searchImage(vRootPath, IMG_STD, vTipo+vDirSep+vParametro+vDirSep+StringUtility.rightTrim(vCodice)+vIndex, aInfo);
			   				if (!StringUtility.isEmptyString(vUrlImage)) {
			         	        LogManager.logTime(LOGGER.ALL, "TelbetixImageUtility. Recuperata immagine path=" + vUrlImage,t0);
			         		    return vUrlImage;
			         	    }
		   		        }
			 	        // The configured folders are tried from IMG.003 down to IMG.001. A folder
			 	        // whose variable resolves to null or to the not-defined marker is skipped.
			 	        vRootPath = UIVariableManager.getSolvedVarValue(IMG_003);
	   					if (vRootPath != null && !StringUtility.startsWith(vRootPath,NON_DEFINITA)) {
	   						vUrlImage = searchImage(vRootPath, IMG_003, vTipo+vDirSep+vParametro+vDirSep+StringUtility.rightTrim(vCodice)+vIndex, aInfo);
	   						if ((!StringUtility.isEmptyString(vUrlImage))) {
	         	                LogManager.logTime(LOGGER.ALL, "TelbetixImageUtility. Recuperata immagine path=" + vUrlImage,t0);
	         	                return vUrlImage;
	         	            }   		   
	   					} 
	     				vRootPath = UIVariableManager.getSolvedVarValue(IMG_002);
	   					if (vRootPath != null && !StringUtility.startsWith(vRootPath,NON_DEFINITA)) {
	   						vUrlImage = searchImage(vRootPath, IMG_002, vTipo+vDirSep+vParametro+vDirSep+StringUtility.rightTrim(vCodice)+vIndex, aInfo);
	   						if ((!StringUtility.isEmptyString(vUrlImage))) {
	         	                LogManager.logTime(LOGGER.ALL, "TelbetixImageUtility. Recuperata immagine path=" + vUrlImage,t0);
	         	                return vUrlImage;
	         	            }     		   
	   					} 
	     				vRootPath = UIVariableManager.getSolvedVarValue(IMG_001);
	   					if (vRootPath != null &&  !StringUtility.startsWith(vRootPath,NON_DEFINITA)) {
	   						vUrlImage = searchImage(vRootPath, IMG_001, vTipo+vDirSep+vParametro+vDirSep+StringUtility.rightTrim(vCodice)+vIndex, aInfo);
	   						if ((!StringUtility.isEmptyString(vUrlImage))) {
	         	                LogManager.logTime(LOGGER.ALL, "TelbetixImageUtility. Recuperata immagine path=" + vUrlImage,t0);
	         	                return vUrlImage;
	         	            }     		   
	   					} 
	   					
	   					// Non-standard images reach the standard folder only after the configured
	   					// folders, so for them an image in a configured folder takes precedence
	   					// over one in IMG.STD.
	   					if (!isStandardImage(vTipo, vParametro, vCodice)) {
		   					vRootPath = UIVariableManager.getSolvedVarValue(IMG_STD);
		   					vUrlImage = searchImage(vRootPath, IMG_STD, vTipo+vDirSep+vParametro+vDirSep+StringUtility.rightTrim(vCodice)+vIndex, aInfo);
		   					if ((!StringUtility.isEmptyString(vUrlImage))) {
		         	            LogManager.logTime(LOGGER.ALL, "TelbetixImageUtility. Recuperata immagine path=" + vUrlImage,t0);
		         		        return vUrlImage;
		         	        } 
	   					}
	   				// Second round uses OG/type/parameter, for example OG/TA/B£A, with the same
	   				// folder order.
	   				if (isStandardImage("OG", vTipo, vParametro)) {
	   					vRootPath = UIVariableManager.getSolvedVarValue(IMG_STD);
	   					vUrlImage = searchImage(vRootPath, IMG_STD, "OG"+vDirSep+vTipo+vDirSep+vParametro, aInfo);
	   					if (!StringUtility.isEmptyString(vUrlImage)) {
	         	            LogManager.logTime(LOGGER.ALL, "TelbetixImageUtility. Recuperata immagine path=" + vUrlImage,t0);
	         		        return vUrlImage;
	         	        }
	   				}
	     				vRootPath = UIVariableManager.getSolvedVarValue(IMG_003);
	   					if (vRootPath != null && !StringUtility.startsWith(vRootPath,NON_DEFINITA)) {
	   						vUrlImage = searchImage(vRootPath, IMG_003, "OG"+vDirSep+vTipo+vDirSep+vParametro.trim(), aInfo);
	   						if ((!StringUtility.isEmptyString(vUrlImage))) {
	         	                LogManager.logTime(LOGGER.ALL, "TelbetixImageUtility. Recuperata immagine path=" + vUrlImage,t0);
	         	                return vUrlImage;
	         	            }  		   
	   					} 
	     				vRootPath = UIVariableManager.getSolvedVarValue(IMG_002);
	   					if (vRootPath != null && !StringUtility.startsWith(vRootPath,NON_DEFINITA)) {
	   						vUrlImage = searchImage(vRootPath, IMG_002, "OG"+vDirSep+vTipo+vDirSep+vParametro.trim(), aInfo);
	   						if ((!StringUtility.isEmptyString(vUrlImage))) {
	         	                LogManager.logTime(LOGGER.ALL, "TelbetixImageUtility. Recuperata immagine path=" + vUrlImage,t0);
	         	                return vUrlImage;
	         	            }  		   
	   					} 
	     				vRootPath = UIVariableManager.getSolvedVarValue(IMG_001);
	   					if (vRootPath != null && !StringUtility.startsWith(vRootPath,NON_DEFINITA)) {
	   						vUrlImage = searchImage(vRootPath, IMG_001, "OG"+vDirSep+vTipo+vDirSep+vParametro.trim(), aInfo);
	   						if ((!StringUtility.isEmptyString(vUrlImage))) {
	         	                LogManager.logTime(LOGGER.ALL, "TelbetixImageUtility. Recuperata immagine path=" + vUrlImage,t0);
	         	                return vUrlImage;
	         	            }   		   
	   					}
	   				if (!isStandardImage("OG", vTipo, vParametro)) {
	   					vRootPath = UIVariableManager.getSolvedVarValue(IMG_STD);
	   					vUrlImage = searchImage(vRootPath, IMG_STD, "OG"+vDirSep+vTipo+vDirSep+vParametro.trim(), aInfo);
	   					if ((!StringUtility.isEmptyString(vUrlImage))) {
	         	            LogManager.logTime(LOGGER.ALL, "TelbetixImageUtility. Recuperata immagine path=" + vUrlImage,t0);
	         		        return vUrlImage;
	         	        } 
	   				}
	    			// Third round uses OG/OG/type, for example OG/OG/TA, again with the same
	    			// folder order.
	    			if (isStandardImage("OG", "OG", vTipo)) {
	   					vRootPath = UIVariableManager.getSolvedVarValue(IMG_STD);
	   					vUrlImage = searchImage(vRootPath, IMG_STD, "OG"+vDirSep+"OG"+vDirSep+vTipo, aInfo);
	   					if ((!StringUtility.isEmptyString(vUrlImage))) {
	         	            LogManager.logTime(LOGGER.ALL, "TelbetixImageUtility. Recuperata immagine path=" + vUrlImage,t0);
	         		        return vUrlImage;
	         	        } 
	   				}
	     				vRootPath = UIVariableManager.getSolvedVarValue(IMG_003);
	   					if (vRootPath != null &&  !StringUtility.startsWith(vRootPath,NON_DEFINITA)) {
	   						vUrlImage = searchImage(vRootPath, IMG_003, "OG"+vDirSep+"OG"+vDirSep+vTipo.trim(), aInfo);
	   						if ((!StringUtility.isEmptyString(vUrlImage))) {
	         	                LogManager.logTime(LOGGER.ALL, "TelbetixImageUtility. Recuperata immagine path=" + vUrlImage,t0);
	         	                return vUrlImage;
	         	            } 
	   					} 
	     				vRootPath = UIVariableManager.getSolvedVarValue(IMG_002);
	   					if (vRootPath != null && !StringUtility.startsWith(vRootPath,NON_DEFINITA)) {
	   						vUrlImage = searchImage(vRootPath, IMG_002, "OG"+vDirSep+"OG"+vDirSep+vTipo.trim(), aInfo);
	   						if ((!StringUtility.isEmptyString(vUrlImage))) {
	         	                LogManager.logTime(LOGGER.ALL, "TelbetixImageUtility. Recuperata immagine path=" + vUrlImage,t0);
	         	                return vUrlImage;
	         	            } 
	   					} 
	     				vRootPath = UIVariableManager.getSolvedVarValue(IMG_001);
	   					if (vRootPath != null && !StringUtility.startsWith(vRootPath,NON_DEFINITA)) {
	   						vUrlImage = searchImage(vRootPath, IMG_001, "OG"+vDirSep+"OG"+vDirSep+vTipo.trim(), aInfo);
	   						if ((!StringUtility.isEmptyString(vUrlImage))) {
	         	                LogManager.logTime(LOGGER.ALL, "TelbetixImageUtility. Recuperata immagine path=" + vUrlImage,t0);
	         	                return vUrlImage;
	         	            }   		   
	   					}
	   				if (!isStandardImage("OG", "OG", vTipo)) {
	   					vRootPath = UIVariableManager.getSolvedVarValue(IMG_STD);
	   					vUrlImage = searchImage(vRootPath, IMG_STD, "OG"+vDirSep+"OG"+vDirSep+vTipo.trim(), aInfo);
	   					if ((!StringUtility.isEmptyString(vUrlImage))) {
	         	            LogManager.logTime(LOGGER.ALL, "TelbetixImageUtility. Recuperata immagine path=" + vUrlImage,t0);
	         		        return vUrlImage;
	         	        } 
	   				}
    		   }
    		   // Last resort for every path that gets here, including an empty type: the generic
    		   // OG/OG/OG image in IMG.STD. If it is absent, that is logged as a logic error and
    		   // the result is null.
    		   vRootPath = UIVariableManager.getSolvedVarValue(IMG_STD);
  			   vUrlImage = searchImage(vRootPath, IMG_STD, "OG"+vDirSep+"OG"+vDirSep+"OG",aInfo);
			   if (!StringUtility.isEmptyString(vUrlImage)) {
					  LogManager.logTime(LOGGER.ALL, "TelbetixImageUtility. Recuperata immagine path=" + vUrlImage,t0);
			          return vUrlImage;
		       } else {
		      		LogManager.error("ERRORE LOGICO: non trovata l'immagine di default: " + vRootPath + "OG"+vDirSep+"OG"+vDirSep+"OG(.gif, .jpg o .png)");
		      		return null;
		       }
	      
  }
  
	private static String getImageFileURLInCahce(String aTipo, String aParametro, String aCodice, String aIndex) {
	   String vCodice = aCodice;  
	   if (StringUtility.isNotEmpty(aIndex))
	       vCodice = vCodice + "_" + aIndex;
	   return UICacheUtility.getInstance().get(aTipo, aParametro, vCodice, TYPE.IMG);
	}
  
  
  /**
   * Tracing is optional: with a null list the entry is simply dropped.
   */
  private static void addSearchInfo(LinkedList<ImageSearchPathInfo> aInfo, ImageSearchPathInfo imageSearchPathInfo) {
     if (aInfo != null) aInfo.add(imageSearchPathInfo);
  }


  /**
   * Cached for the whole JVM after the first check, so later sessions reuse the answer given to
   * the session that asked first.
   */
  private static Boolean exists = null;
  public static boolean existServiceJaser12() {
  	  if (exists == null)
  		  exists = new Boolean(TelbetixUtility.existObject(MainGuiFrame.getClientSessionID(), "OJ", "*PGM", "JASER_12"));
      return exists;
  }
  
  
  /**
   * Asks the JASER_12 service (IMG.LIS) for candidate image locations of the object. The input
   * carries the current unresolved values of the four folder variables, as "IMG001(...)
   * IMG002(...) IMG003(...) IMGSTD(...)". Candidates are tried in document order and the first
   * usable one is returned. The result is null when the service is absent, there is no answer, the
   * outcome is ERRORE, no candidate is usable, or any exception occurs.
   */
  private static String getImageFileURLByService(String aTipo, String aParametro, String aCodice, boolean aConRisalita, LinkedList<ImageSearchPathInfo> aInfo){
		if (!existServiceJaser12()) return null;
	    UIFunInputStructure vFun = new UIFunInputStructure();
	    
  		vFun.setCompServFunMetodo("TRE","JASER_12","IMG.LIS");
  		vFun.setOggetto(1,aTipo, aParametro, aCodice);
  		StringBuilder vInput = new StringBuilder();
  		vInput.append("IMG001(").append(UIVariableManager.getVarValue(IMG_001)).append(") ");
  		vInput.append("IMG002(").append(UIVariableManager.getVarValue(IMG_002)).append(") ");
  		vInput.append("IMG003(").append(UIVariableManager.getVarValue(IMG_003)).append(") ");
  		vInput.append("IMGSTD(").append(UIVariableManager.getVarValue(IMG_STD)).append(") ");
  		vFun.setInput(vInput.toString());
  	
  	try {
  	
  		// A null reply ends the service lookup with null, which lets the caller fall back to the
  		// folders unless K09_IMG is "YES".
  		String vXml = UIXmlProvider.readXml(vFun, true);
  		if (vXml == null) return null;
  		Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(vXml);
  		if (vDoc == null || vDoc.selectSingleNode("//Esito[@Stato='ERRORE']")!=null)	return null;
  		List vOggetti = vDoc.selectNodes("//Oggetto"); 
  		for (int i = 0; i < vOggetti.size(); i++) {
  			 long t0 = System.currentTimeMillis();
             Element vOggetto = (Element)vOggetti.get(i);
             String vTipo = vOggetto.attributeValue("Tipo");
             String vParametro = vOggetto.attributeValue("Parametro");
             String vCodiceVar = vOggetto.attributeValue("Codice"); 
             // Candidates carrying the not-defined marker are skipped both before and after
             // variable resolution, since the marker may come from a variable's value.
             if (vCodiceVar != null && vCodiceVar.indexOf(NON_DEFINITA) >= 0) continue;  

             String vCodice = UIVariableManager.resolveVariables(vCodiceVar);
             if (vCodice != null && vCodice.indexOf(NON_DEFINITA) >= 0) continue; 	

             String vUrl = null;
             // Resource addresses are decoded and fetched through getRemoteImagePath. Anything
             // else is treated as a local path that must name an existing, non-empty file.
             if (UIResourceUtility.isValidTelbetixUrl(vCodice)) {
            	 if(MainApplication.SERVER){LogManager.info(LOGGER.SERVICEPROVIDER, "TelbetixImageUtility.getImageFileURLByService: codcon="+ SessionManager.getInstance().getTransaction().getClientSessionID() + " path="+vCodice);};
                ResourceURI vResUri = UIResourceUtility.decodeFileUri(vCodice);
            	// The remote lookup receives the decoded form, not the raw code, and a miss
            	// records that decoded form.
            	vCodice = vResUri.toString();
          	    vUrl = getRemoteImagePath(vCodice);
                if (vUrl != null) {
          		    addSearchInfo(aInfo, new ImageSearchPathInfo("J9FIL", "SER", vCodiceVar, vUrl, "", true, t0));
                    return vUrl;
                } else 
          		    addSearchInfo(aInfo, new ImageSearchPathInfo("J9FIL", "SER", vCodiceVar, vCodice, "", false, t0));
            } else {
            	vCodice = FileUtility.validateStringAsCompletePath(vCodice);
            	File f = FileUtility.getFile(vCodice);
                if (f != null && f.exists()  && f.isFile() && f.length() > 0) {
                    vUrl = f.getAbsolutePath();
                    addSearchInfo(aInfo, new ImageSearchPathInfo(vTipo+vParametro, "SER", vCodiceVar, vUrl, "", true, t0));

             	    return vUrl;
                } else{
               		// File names on Linux are case-sensitive, so an all-upper-case extension is
               		// retried in lower case. For example, "/img/A1.PNG" becomes "/img/A1.png";
               		// only the extension changes.
               		if (SystemUtils.IS_OS_LINUX) {
               			String vExtension =  FileUtility.getFileExtension(f,false);
               			if (vExtension != null && vExtension.toUpperCase().equals(vExtension)) {
               				vCodice = vCodice.substring(0, vCodice.length()-vExtension.length()) + vExtension.toLowerCase();
               				f = FileUtility.getFile(vCodice);
               				if (f != null && f.exists()  && f.isFile() && f.length() > 0) {
							vUrl = f.getAbsolutePath();
            				    addSearchInfo(aInfo, new ImageSearchPathInfo(vTipo+vParametro, "SER", vCodiceVar, vUrl, "", true, t0));
                         return vUrl;
               				}               				              			 
               			}
               		}
            		// The trace records the miss under the service's own object type and
            		// parameter, with the unresolved code.
            		addSearchInfo(aInfo, new ImageSearchPathInfo(vTipo+vParametro, "SER", vCodiceVar, vCodice, "", false, t0));
            	}
            }
  		}
  		return null;

    } catch (Exception exc) {
    	LogManager.error(exc);
    }
	return null;	    
  }

  /**
   * True for every OG object, for V2, for VO unless the parameter starts with COD_SEL, and for TA
   * with a parameter starting "B£A" and a code not starting with X. For example,
   * ("TA","B£AMO","A1") is true and ("TA","B£AMO","X1") is false. The parameter must be non-null
   * for TA and VO, and the code must be non-null for TA with a B£A parameter.
   */
  private static boolean isStandardImage(String aTipo, String aParametro, String aCodice) {
	  return "OG".equalsIgnoreCase(aTipo)||
		"TA".equalsIgnoreCase(aTipo)&&aParametro.startsWith("B£A")&&!aCodice.startsWith("X")||
		"TA".equalsIgnoreCase(aTipo)&&aParametro.startsWith("B£AMO")&&!aCodice.startsWith("X")||
		("V2".equalsIgnoreCase(aTipo))||
		("VO".equalsIgnoreCase(aTipo)&&!aParametro.startsWith("COD_SEL"));

  }

  /**
   * Checks that the "£" in the source text is read as U+00A3. The first and third calls must count
   * as standard, and the second, with a different character in that place, must not. Each mismatch
   * prints ERR to standard error.
   */
  public static void main(String[] args) {
	  if (!isStandardImage("TA","B£A","test")) System.err.println("ERR - u00A3"); else System.out.println("OK - u00A3 encoding £ (\\u00A3)");
	  if (isStandardImage("TA","BœA","test")) System.err.println("ERR - u0153"); else  System.out.println("OK - u0153 NO encoding £ (\\u00A3)");
	  if (!isStandardImage("TA","B£A","test")) System.err.println("ERR - £"); else System.out.println("OK - £ encoding £ (\\u00A3)");
  }
  
  
	/**
	 * Joins root and relative path with one separator, adding none if the root already ends with
	 * it, then tries each extension in turn. For example, root "/img" and "OG/OG/OG" give
	 * "/img/OG/OG/OG.png", then .gif, then .jpg. Returns the first hit, remote or local, else
	 * null. Every attempt is traced, with the root shown as its variable name in brackets.
	 */
	private static String searchImage(String aRootPath, String aRootPathVar, String aRelativeImagePath, LinkedList<ImageSearchPathInfo> aInfo) {
	    long t0 = System.currentTimeMillis();

		String vPath = null;
		String vSubPath = null;
		if (aRootPath.endsWith(SystemUtils.FILE_SEPARATOR)) {
			vSubPath = aRelativeImagePath;
		} else {
			vSubPath = SystemUtils.FILE_SEPARATOR + aRelativeImagePath; 
		}

      for (int i=0;i<IMAGE_EXT.length;i++) {
         String vUrl = aRootPath + vSubPath + IMAGE_EXT[i];
		 vPath = null;

         // A resource URL is resolved by the service to a path that must be a non-empty file.
         // Ordinary paths are normalised with validateStringAsCompletePath and checked by
         // existImage.
         if (UIResourceUtility.isValidTelbetixUrl(vUrl)) {
       		  vPath = getRemoteImagePath(vUrl);
       		  if (vPath != null) {
  	  		     addSearchInfo(aInfo, new ImageSearchPathInfo("J9FIL", "RIS",  StringUtility.isEmptyString(aRootPathVar) ? "" :  "[" + aRootPathVar  + "]"  + SystemUtils.FILE_SEPARATOR + vSubPath , vPath, IMAGE_EXT[i], true, t0));
       			return vPath;
			  } else {
			     addSearchInfo(aInfo, new ImageSearchPathInfo("J9FIL", "RIS",  StringUtility.isEmptyString(aRootPathVar) ? "" :  "[" + aRootPathVar  + "]"  + SystemUtils.FILE_SEPARATOR + vSubPath , vUrl, IMAGE_EXT[i], false, t0));
			  }
		 } else {
	   		 vPath = FileUtility.validateStringAsCompletePath(vUrl);
	   	     long t1 = System.currentTimeMillis();
	   	     if (existImage(vPath)) {
		   		addSearchInfo(aInfo, new ImageSearchPathInfo("J1PATHFILE", "RIS",  StringUtility.isEmptyString(aRootPathVar) ? "" :  "[" + aRootPathVar  + "]"  + SystemUtils.FILE_SEPARATOR + vSubPath, vPath, IMAGE_EXT[i], true, t0));
		   		return vPath;
	   	     } else {
	         	 addSearchInfo(aInfo, new ImageSearchPathInfo("J1PATHFILE", "RIS",  StringUtility.isEmptyString(aRootPathVar) ? "" :  "[" + aRootPathVar  + "]"  + SystemUtils.FILE_SEPARATOR + vSubPath, vPath, IMAGE_EXT[i], false, t0));
	         	 // Reset so that a miss on the last extension makes the method return null.
	         	 vPath = null;
	   	     }
         }
	   }		   

		return vPath;
	}
	
	/**
	 * Asks the JA_00_55 GET service about the address and returns the Codice attribute of the
	 * root's Oggetto element, but only if it names a non-empty regular file. A missing element,
	 * empty value, missing file or any exception gives null and a debug log.
	 */
	private static String getRemoteImagePath(String aRemoteImageURL) {
		UIFunInputStructure vFun = new UIFunInputStructure();
		vFun.setCompServFunMetodo("TRE","JA_00_55", "GET");
		vFun.setCodiceOggetto1(aRemoteImageURL);		
		try {
			Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(UIXmlProvider.readXml(vFun,true));
            if (vDoc == null || vDoc.getRootElement() == null || vDoc.getRootElement().element("Oggetto") == null) {
            	StringBuilder b = new StringBuilder("getRemoteImagePath(");
            	b.append(aRemoteImageURL).append(" ) NOT FOUND.");
            	LogManager.debug(LOGGER.BAS, b.toString());
            	return null;
            }	    
			String vPath = vDoc.getRootElement().element("Oggetto").attributeValue("Codice");
			if (!StringUtility.isNotEmpty(vPath)) return null;
			
			File f = FileUtility.getFile(vPath);
			if (f == null || !f.isFile() || f.length() <= 0) return null;    	        	  
			
			return vPath;
		} catch (Exception e) {
        	StringBuilder b = new StringBuilder("getRemoteImagePath(");
        	b.append(aRemoteImageURL).append(" ) NOT FOUND.");
        	LogManager.debug(LOGGER.BAS, b.toString(), e);
			return null;
		}
	}
    
    /**
     * Consults the standard folder index first, then each configured folder index in slot order.
     * The disk is checked directly only when at least one index is missing and no index has
     * matched.
     */
    private static boolean existImage(String aURL) {
		boolean vResult = false;
		boolean vOldSearch = false;
		
		if (MainApplication.DEBUG) LogManager.logSYSOUT("TelbetixImageUtility: looking for.. " + aURL);

	 	FileSystemManager vFileSystemManager  = new FileSystemManager();
	 	if (null != getDefaultImagePathIdx()) {
	 		if (null != vFileSystemManager.findFile(getDefaultImagePathIdx(), new File(aURL))) {
	 			vResult = true;
	 		}
		} else {
	 		vOldSearch = true;
	 	}
	   	
		if (!vResult) {
		    for (Node<File> vRootFile : IMAGE_DIRS_LIST_IDX) {
				if (null != vRootFile) {
			 		if (null != vFileSystemManager.findFile(vRootFile, new File(aURL))) {
			 			vResult = true;
			 			break;
			 		}
				} else {
					vOldSearch = true;
				}
			}
		}
	   
		if (!vResult && vOldSearch) {
	   	    vResult = FileUtility.fileExists(aURL);
		}

    	return vResult;
    }

    

 	/**
 	 * Rebuilds the index from the resolved folder only when no variables are left in it, and returns
 	 * it (else the given one). A folder that cannot be indexed is logged as disabled.
 	 */
 	private static Node<File> refreshIMG(Node<File> index, String aImgVar) {
		String vIMG = UIVariableManager.getSolvedVarValue(aImgVar);
		if (!UIVariableManager.hasVariablesInside(vIMG)) {		
	    	try {
		        index = new FileSystemManager().getFileSystemStructure(new File(vIMG));	
			} catch (Exception vExc) {
	    		// Clearing the index makes existImage fall back to direct file checks for this
	    		// folder.
	    		index = null;

	    		LogManager.logSYSOUT("WARNING: Indicizzazione cartella [" + aImgVar + "] disattivata");
	    	}		
	     }
		return index;
 	}
 	
	/**
	 * Rebuilds the standard folder index stored in the session's transaction. Unlike the other
	 * refresh methods, it runs without first checking that a path is configured.
	 */
	public static void refreshIMGSTD() {
		SessionManager.getInstance().getTransaction().setDefaultImagePathIdx(refreshIMG(getDefaultImagePathIdx(), IMG_STD));
	}
	
	/**
	 * Rebuilds the IMG.001 index in slot 2, but only when a path for it is set in the transaction.
	 * Unlike setIMG001, this also builds an index that did not exist before.
	 */
	public static void refreshIMG001() {
	    if (null != getImageDirsList()[2])
              IMAGE_DIRS_LIST_IDX[2] = refreshIMG(IMAGE_DIRS_LIST_IDX[2], IMG_001);
	}
		 
	/**
	 * Same as refreshIMG001, for slot 1 and the IMG.002 folder.
	 */
	public static void refreshIMG002() {
	    if (null != getImageDirsList()[1])
           IMAGE_DIRS_LIST_IDX[1] = refreshIMG(IMAGE_DIRS_LIST_IDX[1], IMG_002);
	 }
		
	/**
	 * Same as refreshIMG001, for slot 0 and the IMG.003 folder.
	 */
	public static void refreshIMG003() {
	    if (null != getImageDirsList()[0])
	        IMAGE_DIRS_LIST_IDX[0] = refreshIMG(IMAGE_DIRS_LIST_IDX[0], IMG_003);
	}
	
	public static void buildFileSystemIndexes() {
    	
	}

	public static boolean isDefaultImages() {
		return SessionManager.getInstance().getTransaction().isDefaultImages();
	}	
 	
}
