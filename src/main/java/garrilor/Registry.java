package garrilor;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Works out the MQ install, executables, data and error directories, the version, the product type
 * and the queue manager list. It uses CS when CS reports OK, and otherwise uses the class
 * location, registry exports and mqs.ini.
 */
public class Registry {

	public final static String SHORT_COPYRIGHT_STRING = "(c) Copyright IBM Corporation 2005, 2008";
	public final static String SCCSID = "@(#) MQMBID sn=p000-L140429.1 su=__5vfYM-cEeO_HtnMnOFx7g pn=java/com.ibm.mq.tools.ras/src/garrilor/Registry.java";
    public final static String LONG_COPYRIGHT_STRING = "Licensed Materials - Property of IBM 63H9336 (c) Copyright IBM Corp. 2005, 2008. All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	public static String ERROR_DIR  = File.separator + "errors";
	private static final String mqLightSwTagRegex = "IBM_MQ_Light-.*swtag";
	private static final String OS400_PATH = "/QIBM/UserData/mqm/mqs.ini";
	
	private String      install_directory;  /** MQ's installation directory as a Java path (may have backslashes) */
	private String      unix_style_install_directory;  /** MQ's installation directory as a Unix path (forward slashes) */
	private String      error_directory;    /** MQ's error directory */
	private String      mq_directory = null;       /** MQ's general directory (containing errors directory) */
	private String      mq_ver;             /** MQ's installation version */
	private String      exe_directory;      /** MQ's installation executables directory */
	private String      prodType;           /** MQ or MQ Light **/
	public static String OS_NAME;           /** Operating system being run on */
	private boolean isWindows = false;      /** Whether the OS is Windows or not */
	private boolean isHPNS    = false;      /** Whether the OS is HPNS  */
	private Logger logger;
	private CommaSeparatedList suppliedQMList;

	private boolean demoMode; /** Whether we are working in demo mode */

	/** A list of all the queue managers being used on the system */
	private ArrayList qm_list;

	/** Constructor */
	public Registry (ZipFolder folder, boolean demoMode, CommaSeparatedList suppliedQMList, int pipeTimeout) throws Exception {
		logger = Logger.getInstanceOf();
		// OS_NAME is static, so every construction overwrites it. Later code compares it with
		// "OS/400" and "AIX" ignoring case.
		OS_NAME = System.getProperty("os.name");
		logger.log("", "running on "+ OS_NAME);
		
		this.suppliedQMList = suppliedQMList;
		this.demoMode = demoMode;

		// Every "Windows ..." variant is folded to the single name "Windows", which is what
		// CommandProcessor receives.
		if (OS_NAME.startsWith("Windows ") ) {
		    OS_NAME = "Windows";
		    isWindows = true;
		} else if (OS_NAME.equals("NONSTOP_KERNEL")) {
	          isHPNS = true;
		}
		logger.log("Running on " + OS_NAME, true);

		CS cs = new CS();
		boolean iscs = cs.isOk();
		if ( iscs ) {
			logger.log ("Using commonservices");
			mq_directory = cs.getMq_directory();
			mq_ver = cs.getMq_ver();
			exe_directory = cs.getExe_directory();
			install_directory = cs.getInstall_directory();
			unix_style_install_directory = install_directory.replaceAll("\\\\", "/").replaceAll(" ", "%20");
			qm_list = cs.getQm_list();
			error_directory = mq_directory + ERROR_DIR;
		} else {
			logger.log ("error from commonservices: " + cs.getError());

			String miniFilePath = "";

			if ( 0 == OS_NAME.compareToIgnoreCase("OS/400") ) {
				miniFilePath = OS400_PATH;
				unix_style_install_directory = "/QIBM/ProdData/mqm";
				install_directory = "/QIBM/ProdData/mqm";
				exe_directory = "/QSYS.LIB/QMQM.LIB";
				mq_directory = "/QIBM/UserData/mqm";
			} else {
				// Based on the assumption that they're running on the machine which they
				// want a dump for, determine the install directory.

				File instDirFile = null;
				String fileString;

				// First find the location of the jar that this class lives in.
				String resource = Registry.class.getName().replace('.', '/') + ".class";
				ClassLoader loader = Registry.class.getClassLoader();
				if (loader == null) {
					logger.log("Cannot load class loader");
				} else {
					URL url = loader.getResource(resource);
					if (url != null) {
					    try {
                            // When the class sits inside a jar, the URL has the jar: scheme and is
                            // not hierarchical, so new File(URI) throws. The fallback path then
                            // keeps the "file:" prefix and the "!/..." entry suffix.
                            instDirFile = new File(url.toURI());
                        } catch (Exception e) {
                            //Fallback for when the URI is invalid
                            instDirFile = new File(url.getPath().replace("%20", " "));
                        }
					}
				}

				if (instDirFile != null) {
					fileString = instDirFile.toString();

					logger.log("Filestring for class: '" + fileString + "'");

					// Strip off the beginning of the string if the file string was obtained from a URL not a file
					fileString = fileString.replace("file:\\", "");
					fileString = fileString.replace("file:", "");

					// Move back 2 directories (bypassing com.ibm.mq.tools.ras.jar in the filestring)
					// to find the installation dir
					int idx = fileString.indexOf("com.ibm.mq.tools.ras.jar");
					// For example, "/opt/mqm/java/lib/" plus "../.." becomes the canonical path
					// "/opt/mqm". If the jar name is absent, install_directory stays null and the
					// defaults below apply.
					if (idx > -1) {
						String instDirFileString = fileString.substring(0, idx) + ".." + File.separator + "..";
						logger.log("Filestring for install directory: '" + instDirFileString + "'");
						install_directory = new File(instDirFileString).getCanonicalPath();

						unix_style_install_directory = install_directory.replaceAll("\\\\", "/").replaceAll(" ", "%20");
						exe_directory = install_directory + File.separator + "bin";

					}
				}

				if (install_directory == null) {
					// Didn't manage to get it from the location of our class, so have a guess of some locations.

					logger.log("Unable to obtain current location - using defaults");

					if (isWindows) {
						install_directory = "C:\\Program Files\\IBM\\WebSphere MQ";
						unix_style_install_directory = "C:/Program%20Files/IBM/WebSphere%20MQ";
					} else if (0 == OS_NAME.compareToIgnoreCase("AIX")) {
						unix_style_install_directory = "/usr/mqm";
						install_directory = "/usr/mqm";
					} else {
						unix_style_install_directory = "/opt/mqm";
						install_directory = "/opt/mqm";
					}

					exe_directory = install_directory + File.separator + "bin";
				}

				// Exports the registry key to reg.out and parses it only if the export produced a
				// file, because WinRegistry throws on a missing file for this root.
				if (isWindows) {
					// Generate the output and root strings.
					String out = folder.toString()  + File.separator + "reg.out";
					String root = "HKEY_LOCAL_MACHINE\\SOFTWARE\\IBM\\WebSphere MQ";
					String cmd = "reg EXPORT \"" + root + "\" \"" + out + "\"";

		             // Do an export of the current registry
					CommandProcessor cp = new CommandProcessor(folder, false, OS_NAME, logger);
					cp.run(cmd, pipeTimeout);

					if (new File(out).exists()) {
						WinRegistry wreg = new WinRegistry(out, root, logger);
						mq_directory = wreg.getWork_path();
					}

					out = folder.toString()  + File.separator + "oldreg.out";
					root = "HKEY_LOCAL_MACHINE\\SOFTWARE\\IBM\\MQSeries";
					cmd = "reg EXPORT \"" + root + "\" \"" + out + "\"";

					cp.run(cmd, pipeTimeout);
					// Built before the existence check, because for this root a missing file only
					// leaves its queue manager list null.
					WinRegistry oldreg = new WinRegistry(out, root, logger);

					if (new File(out).exists()) {
						qm_list = oldreg.getQueueManagers();
						// The older key's work path is used only when the first export gave none.
						if ( mq_directory == null || mq_directory.equals("") ) {
							mq_directory = oldreg.getWork_path();
						}
					}
				} else if (isHPNS) {
					File id = new File(install_directory) ;
					String md = "" ;
					/* For HPNS we want to calculate the mq_directory */
					/* from the path which contains the install_directory. */
					if ( install_directory.endsWith("/opt/mqm") ) {
						/* start from /opt/mqm and go up 2 levels, to get the prefix */
						md = id.getParentFile().getParent() ;
					}
					mq_directory = md + "/var/mqm" ;
				} else {
					mq_directory = "/var/mqm";
				}

				miniFilePath = mq_directory + File.separator + "mqs.ini";
			}

			// Now parse the mq ini file to find out what queue managers are on this
			// machine
			if ( qm_list == null && new File(miniFilePath).exists() ) {
				MqIniFile mqini = new MqIniFile(miniFilePath, logger);
				qm_list = mqini.getQueueManagers();
			}

			mq_ver = "unknown";
			error_directory = mq_directory + ERROR_DIR;
		}

		//Determine whether this is an MQ installation or an MQ Light installation
		prodType = "mq"; //Default to assuming it's a normal WebSphere MQ installation

		// This path must already be URI-escaped, because new URI throws on illegal characters and
		// the exception leaves the constructor.
		File version_directory = new File(new URI("file:///" + unix_style_install_directory + "/properties/version/"));
		//Sometimes this won't exist or have swtags in it
		File[] files = version_directory.listFiles();
		if (files != null)
		{
			for (File f : files)
			{
				if (f.getName().matches(mqLightSwTagRegex)) {
					logger.log("This is an MQ Light installation");
					prodType = "mqlight";

					// The data path is overridden only when CS was not used. The queue manager
					// list is rebuilt from that location's mqs.ini, replacing any earlier list,
					// and stays null if that file is absent.
					if (!iscs) {
						logger.log("Checking for a data directory override");

						String dataPathOverride = System.getenv("MQ_OVERRIDE_DATA_PATH");
						if (dataPathOverride != null) {
							logger.log("Overriding mq_directory with " + dataPathOverride);
							mq_directory = dataPathOverride;
						} else {
							logger.log("Data directory is relative to the install directory");
							mq_directory = install_directory + File.separator + ".." + File.separator + "appdata" + File.separator + "mqm";
						}

						error_directory = mq_directory + ERROR_DIR;

						String miniFilePath = mq_directory + File.separator + "mqs.ini";
						// Now parse the mq ini file to find out what queue managers are on this
						// machine
						logger.log("Searching again for queue managers in " + miniFilePath);
						qm_list = null;
						if (new File(miniFilePath).exists()) {
							MqIniFile mqini = new MqIniFile(miniFilePath, logger);
							qm_list = mqini.getQueueManagers();
						}
					}

					// One matching swtag file is enough.
					break;
				}
			}
		}

		logger.log("Summary");
   		logger.log("-------");
   		logger.log("MQ Version = " + mq_ver);
   		logger.log("MQ Install Directory = " + install_directory);
   		logger.log("MQ Exe Directory = " + exe_directory);
   		logger.log("MQ General Directory = " + mq_directory);
   		logger.log("MQ Product Type = " + prodType);

		// Filtering must run before the list is logged and exposed through getQM_list.
		sortQMList();

		// The list is null when neither the registry nor mqs.ini supplied queue managers.
		if ( qm_list != null ) {
			Iterator it = qm_list.iterator();

			while( it.hasNext() ) {
			QM q = (QM)it.next();
			logger.log ( "Qm: " + q.getName() + ", " +
							"DataPath: " + q.getDataPath() + ", " +
							"LogPath: " + q.getLogpath() + ", " +
							"Installation: " + q.getInstallationName() + ", " +
							"MangledName: " + q.getMangledName() );
			}
		}
	}

	public boolean isDemoMode() {
		return demoMode;
	}
	public boolean isWindows() {
		return isWindows;
	}
	public String getProdType() {
		return prodType;
	}
	/** Returns MQ's installation directory */
	public String getInstall_directory() {
		return install_directory;
	}
	/** Returns MQ's version */
	public String getMq_ver() {
		return mq_ver;
	}
	/** Returns MQ's exe directory */
	public String getExe_directory() {
		return exe_directory;
	}
	public void setError_directory (String ed) {
		error_directory = ed;
	}
	public ArrayList getQM_list() {
		return qm_list;
	}
	public String getErrorDirectory() {
		return error_directory;
	}

	public String getMqDirectory() {
		return mq_directory;
	}

	/**
	 * With no supplied list, every discovered queue manager is kept. Otherwise only the discovered
	 * ones named in the supplied list are kept, in discovery order. Supplied names that were not
	 * found are only warned about.
	 */
	private void sortQMList() {
		ArrayList tmpList = getQM_list();
		ArrayList finalList = new ArrayList();
		String qmName = "";
		StringBuilder localList = new StringBuilder();

		if ( suppliedQMList == null ) {
			logger.log ("No QM list supplied by user.");
			finalList = tmpList;
		} else {
			// No queue managers were found: every supplied name is then warned about below.
			Iterator it2 = tmpList == null ? finalList.iterator() : tmpList.iterator();
			while ( it2.hasNext() ) {
				QM q = (QM)it2.next();
				qmName = q.getName();
				// The discovered names are joined with commas so that the warning pass can reuse
				// CommaSeparatedList lookups.
				localList.append( localList.length() == 0 ? qmName : "," + qmName );

				if ( suppliedQMList.listContains(qmName) ) {
					logger.log ("Registry", "Adding QM: '" + qmName + "' to sorted list");
					finalList.add(q);
				} else {
					logger.log ("Registry", "Removing QM: '" + qmName + "' from qm_list");
				}
			}

			//Now warn if we specified any queue managers which didn't exist
			CommaSeparatedList runningList = new CommaSeparatedList(localList.toString());
			String qmLookedFor = "";
			Iterator it3 = suppliedQMList.iterator();
			while (it3.hasNext() ) {
				qmLookedFor = (String)it3.next();
				// If a queue manager name was ",," it could cause list to contain an empty string
				if ( qmLookedFor.length() > 0 ) {
					if ( ! runningList.listContains(qmLookedFor) ) {
						logger.log ("Registry", "WARNING: A specified Queue Manager was not found: " + qmLookedFor, true);
					}
				}
			}
		}

		qm_list = finalList;
	}
}
