package garrilor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a UTF-16 "reg EXPORT" file with a line-by-line state machine. For REGKEY_NEWROOT only
 * WorkPath is read. For any other root, WorkPath and the queue manager stanzas are read.
 */
public class WinRegistry{

	public final static String SHORT_COPYRIGHT_STRING = "(c) Copyright IBM Corporation 2005, 2011";
	public final static String SCCSID = "@(#) MQMBID sn=p000-L140429.1 su=__5vfYM-cEeO_HtnMnOFx7g pn=java/com.ibm.mq.tools.ras/src/garrilor/WinRegistry.java";
	private final static String CLASSNAME = "WinRegistry";
	public final static String LONG_COPYRIGHT_STRING = "Licensed Materials - Property of IBM 63H9336 (c) Copyright IBM Corp. 2005, 2008. All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	private Logger logger;

	private static String REGKEY_NEWROOT = "HKEY_LOCAL_MACHINE\\SOFTWARE\\IBM\\WebSphere MQ";
	private static String REGKEY_OLDROOT = "[HKEY_LOCAL_MACHINE\\SOFTWARE\\IBM\\MQSeries\\CurrentVersion";
	private static String REGKEY_OLDROOTBASE = REGKEY_OLDROOT + "]";
	private static String REGKEY_CONFIGBASE = REGKEY_OLDROOT + "\\Configuration";
	private static String REGKEY_CONFIGQMGR = REGKEY_OLDROOT + "\\Configuration\\QueueManager";
	private static String REGKEY_CONFIGQMGRBASE = REGKEY_CONFIGQMGR + "]";
	private static String REGKEY_CONFIGQMGRSTEM = REGKEY_CONFIGQMGR + "\\";
	private String regkey_CONFIGQMGR_NAME = "";
	private String regkey_CONFIGQMGR_NAMELOG = "";

	private ArrayList qm_list;
	private String work_path = "";

	public String getWork_path(){return work_path;}
	private void setWork_path(String thePath){
		work_path = thePath;
		logger.log(CLASSNAME, "found work path "+thePath, 'V');
	}



	public WinRegistry (String regFile, String regRoot, Logger loggerArg) throws Exception{
		logger = loggerArg;

		qm_list = new ArrayList();
		BufferedReader f = null;
		try{
			// "UTF-16" honours the byte order mark that reg EXPORT writes at the start of the
			// file.
			f = new BufferedReader (new InputStreamReader (new FileInputStream (regFile), "UTF-16"));
		}catch(FileNotFoundException fnfe){
			// A missing file is fatal only for REGKEY_NEWROOT. For any other root nothing is
			// parsed and the list stays null.
			if(regRoot.equals(REGKEY_NEWROOT)){
				//can't live without that
				throw fnfe;
			}else{
				qm_list = null;
			}
		}

		if(f!=null){
			logger.log(CLASSNAME, "opened file "+regFile);

			String reg_input = "";

			boolean regReading = true;
			boolean found_Configuration = false;
			boolean in_qmgr_stanza = false;
			boolean found_LogPath = false;
			String cur_qm_name = "";
			String cur_prefix = "";
			String cur_directory = "";
			String cur_logpath = "";
			String cur_datapath = "";
			String cur_installationName = "";
			String cur_section = "";

			// States: 0 finds the old root; 1 reads its options until the QueueManager key; 2
			// finds the next queue manager key; 3 reads its settings; 4 reads LogPath under its
			// Log key; 5 skips to another queue manager key; 6 ends; 7 finds the new root; 8 reads
			// its options.
			int state = 0;
			boolean doReadline = true;

			if(regRoot.equals(REGKEY_NEWROOT)) {
				state = 7;
			}

			while (regReading){
				if(doReadline){
					reg_input = f.readLine();
				}else{
					doReadline=true;
				}

				logger.log(CLASSNAME, "read line: "+reg_input, 'V');

				if(reg_input==null) {
					// End of file closes an open queue manager stanza as another key would, and
					// then state 6 stops the loop.
					if (state == 3 || state == 4) {
						reg_input = "[";
						state = 3;
					} else {
						state = 6;
					}
				} else {
					reg_input = reg_input.trim ();
					// The continue skips the switch, so blank lines never change state.
					if (reg_input.equals("")) {
						// skip blank lines
						continue;
					}
					// The last key header seen is kept so that state 3 can tell main-stanza values
					// from values in subkeys.
					if (reg_input.startsWith("["))
						cur_section = reg_input;
				}

				switch(state){
				case 0:
					//looking for [...\MQSeries\CurrentVersion]
					if(0 == reg_input.compareTo(REGKEY_OLDROOTBASE)){
						logger.log(CLASSNAME, "found ..\\Configuration]", 'V');
						state++;
					}
					break;
				case 1:
					//looking for the Options for the current key - score the WorkPath, move on
					Pattern p = Pattern.compile("\\s*\"(.+)\"=\"(.+)\"\\s*");
					Matcher m = p.matcher(reg_input);
					if(m.matches()){
						logger.log(CLASSNAME, "found "+reg_input);
						if(0 == m.group(1).compareToIgnoreCase("WorkPath")){
							setWork_path(m.group(2).replace("\\\\", "\\"));
						}
					}else{
						//not key="value".  
                        if(reg_input.startsWith(REGKEY_CONFIGQMGRBASE)){
                            //found the end of the Configuration options
                            state++;
                            logger.log(CLASSNAME+":", " moving to state "+state+" input="+reg_input);
                        }
					}
					break;
				
				case 2:
					//just found the end of the Configuration/Options, so make sure found_Configuration is true (don't want to lose it when we recycle state)
					if(!found_Configuration && reg_input.startsWith(REGKEY_CONFIGBASE)){
						found_Configuration = true;
					}

					if(reg_input.startsWith(REGKEY_CONFIGQMGRSTEM)){
                        if (validLine(reg_input)) {
                            //Only take lines that start a new queue manager stanza,
                            //not the sub keys of the current queue manager
                            
							String strremaining = reg_input.substring(reg_input.lastIndexOf('\\') + 1);
							in_qmgr_stanza = true;
							logger.log(CLASSNAME, "found configuration for QueueManager " + strremaining);
							// The key header without its closing bracket. The Log key is that plus
							// "\Log", since this parser is only used on Windows, where
							// File.separator is a backslash.
							regkey_CONFIGQMGR_NAME = reg_input.substring(0, reg_input.lastIndexOf(']'));
							regkey_CONFIGQMGR_NAMELOG = regkey_CONFIGQMGR_NAME
									+ File.separator + "Log";
							state++;
							logger.log(CLASSNAME+":", " moving to state "+state+" input="+reg_input);
							logger.log(CLASSNAME, "qmgrName = " + regkey_CONFIGQMGR_NAME);
							logger.log(CLASSNAME, "qmgrLog = " + regkey_CONFIGQMGR_NAMELOG);
						}
					}
					break;
				case 3:
					// looking for the Settings for the current key - can't assume
					// that they'll be in a particular nice order. Don't assume
					// we're on an empty set.
					Pattern p2 = Pattern.compile("\\s*\"(.+)\"=\"(.+)\"\\s*");
					Matcher m2 = p2.matcher(reg_input);
					if(m2.matches()){
						logger.log(CLASSNAME, "found "+reg_input);
						// Stanza info should ONLY be grabbed for the queue
						// manager whose main stanza name matches
	            		// regkey_CONFIGQMGR_NAME.

						if (cur_section.equals(regkey_CONFIGQMGR_NAME + "]")) {
							if(0 == m2.group(1).compareToIgnoreCase("Name")){
								cur_qm_name = m2.group(2);
								logger.log(CLASSNAME, "found qm="+cur_qm_name);
							}else if(0 == m2.group(1).compareToIgnoreCase("Prefix")){
								cur_prefix = m2.group(2).replace("\\\\", "\\");
							}else if(0 == m2.group(1).compareToIgnoreCase("DataPath")){
								cur_datapath = m2.group(2).replace("\\\\", "\\");
							}else if(0 == m2.group(1).compareToIgnoreCase("Directory")){
								cur_directory = m2.group(2).replace("\\\\", "\\");
							}else if(m2.group(1).equalsIgnoreCase("InstallationName")){
								cur_installationName = m2.group(2);
							}
						} else {
							logger.log(CLASSNAME, "Ignoring name=value as not in QueueManager main stanza: " + reg_input, 'V');
						}
					} else if (reg_input.startsWith("[")) {
						// Look for ..\QueueManager\NAME\Log

						if(reg_input.startsWith(regkey_CONFIGQMGR_NAMELOG)){
							state++;
							logger.log(CLASSNAME+":", " moving to state "+state+" input="+reg_input);
						} else {
							// A header outside the current queue manager's keys closes its stanza.
							if ((!reg_input.startsWith(regkey_CONFIGQMGR_NAME+"]")) &&
									(!reg_input.startsWith(regkey_CONFIGQMGR_NAME+"\\")) ) {
							// For the current QueueManager stanza this is
								// either another QueueManager stanza,
								// Configuration\QueueManager stanza, or some
								// other unexpected stanza.

							// Set cur_datapath, if it hasn't already been
								// set...

								if ("".equals(cur_datapath)) {
									// For example, Prefix C:\mqm and Directory QM1 give
									// C:\mqm\qmgrs\QM1.
									cur_datapath = cur_prefix + File.separator
											+ "qmgrs" + File.separator
											+ cur_directory;
								}

								if (!found_LogPath)
								{
								// Attempt to obtain the log path from qm.ini
									try {
										// When LogPath was not found in the registry, qm.ini is
										// tried. If that fails, the queue manager is not added.
										cur_logpath = QmIniFile.getLogDirectory(cur_datapath
												+ File.separator + "qm.ini", logger);

										// If we got this far then we record that
										// we found a log folder.
										found_LogPath = true;
								} catch (Exception exc) {
									logger.log("Exception reading QM.ini - skipping qmgr");
								}
							}

								// We have the stanza details and a Log path,
								// so add the QM to our list.
								if ((in_qmgr_stanza) && (found_LogPath)) {
									addQm(cur_qm_name, cur_datapath,
											cur_directory, cur_logpath, cur_installationName);

									// reset bools
								in_qmgr_stanza = false;
									found_LogPath = false;
								}

								cur_qm_name = "";
								cur_prefix = "";
								cur_directory = "";
								cur_logpath = "";
								cur_installationName = "";
								cur_datapath = "";

								// Another queue manager key returns to state 2 and re-reads the
								// same line, so its header is not skipped. Any other key moves to
								// state 5.
								if (reg_input.startsWith(REGKEY_CONFIGQMGR)
										&& (!reg_input
												.startsWith(REGKEY_CONFIGQMGRBASE))) {
								// It's Configuration\QueueManager\QM
								state = 2;
									// Skip the next readline, so the current
								// reg_input is examined again
									doReadline = false;
								logger.log(CLASSNAME+":", " moving to state "+state+" input="+reg_input);
								} else{
									state += 2;
								logger.log(CLASSNAME+":", " moving to state "+state+" input="+reg_input);
								}
							}
						}
					}
					break;
				case 4:
					// looking for the LogPath for the current key
					if (!found_LogPath)
					{
					Pattern p3 = Pattern.compile("\\s*\"(.+)\"=\"(.+)\"\\s*");
					Matcher m3 = p3.matcher(reg_input);
					if(m3.matches())
						{
						logger.log(CLASSNAME, "found "+reg_input);
						if(0 == m3.group(1).compareToIgnoreCase("LogPath"))
							{
							cur_logpath = m3.group(2).replace("\\\\", "\\");
							found_LogPath = true;
							}
						}
					}
					else
					{
					state--;
						// State 3 examines this line again, as it may be the next key's header.
						doReadline = false;
						logger.log(CLASSNAME+":", " moving back to state "+state+" input="+reg_input);
					}
					break;

				case 5:
					// If the regkey is another queue manager key, then
					// move back to state 2.
					if(reg_input.startsWith(REGKEY_CONFIGQMGR) &&
							(!reg_input.startsWith(REGKEY_CONFIGQMGRBASE))){
						// It's Configuration\QueueManager\QM
						state = 2;
						// State 2 examines the header again to start its stanza.
						doReadline = false;
						logger.log(CLASSNAME+":", " moving to state "+state+" input="+reg_input);
					}
					break;
				case 6:
					regReading = false;
					break;

				case 7:
					//looking for [...\Websphere MQ]
					if(reg_input.equals("["+REGKEY_NEWROOT+"]")){
						logger.log(CLASSNAME, "found ..\\WebSphere MQ]", 'V');
						state++;
						logger.log(CLASSNAME+":", " moving to state "+state+" input="+reg_input);
					}
					break;
				case 8:
					//looking for the Options for the current key - score the WorkPath, then finish
					Pattern p4 = Pattern.compile("\\s*\"(.+)\"=\"(.+)\"\\s*");
					Matcher m4 = p4.matcher(reg_input);
					if(m4.matches()){
						logger.log(CLASSNAME, "found "+reg_input);
						if(m4.group(1).equalsIgnoreCase("WorkPath")){
							setWork_path(m4.group(2).replace("\\\\", "\\"));
						}
					}else{
						//not key="value".  So this is the end of the Configuration options
						regReading= false;
					}
					break;
				}//case
			}//while

			f.close();

			// An old-root export with no Configuration key yields a null list, not an empty one.
			if(!regRoot.equals(REGKEY_NEWROOT) && !found_Configuration){
				logger.log("Did not find Configuration in registry - previous values must be from primary");
				logger.log("qm_list has "+qm_list.size()+" entries in it (should be 0)");
				qm_list = null;
			}
		}//if f
	}

	private void addQm (String qm, String datapath, String directory, String logpath, String installationName) {
		logger.log(CLASSNAME, "adding qm: "+qm + ", inst: "+installationName+", data: "+datapath+", log: "+logpath);
		QM q = new QM (qm, datapath, directory, logpath, installationName);
		qm_list.add(q);
	}

	public ArrayList getQueueManagers() {
		return qm_list;
	}

    /**
     * Until the first queue manager is found, every line is accepted. After that, for a current
     * key "...\QM1", "...\QM1\Log]" and "...\QM2]" are accepted, while "...\QM1\Other]" is
     * rejected.
     */
    private boolean validLine(String _reg_input){
        
        //no current queue manager yet, so let things proceed as normal
        if(regkey_CONFIGQMGR_NAME.equalsIgnoreCase("") || regkey_CONFIGQMGR_NAMELOG.equalsIgnoreCase("")){
            return true;
        }
        
        //reject sub keys of the current queue manager, other than its Log key
        if(_reg_input.startsWith(regkey_CONFIGQMGR_NAME+File.separator) && (!_reg_input.equalsIgnoreCase(regkey_CONFIGQMGR_NAMELOG+"]"))){
            return false;
        }
        
        //It's a new QueueManager entry and needs to be processed
        return true;
    }
	
}
