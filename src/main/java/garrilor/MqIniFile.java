/*
 * Builds the queue manager list by reading the QueueManager stanzas of mqs.ini through stanzas(),
 * then reading each one's qm.ini through QmIniFile, which parses it with the same stanzas()
 * method. If a qm.ini can't be read or has no LogPath in its Log stanza, that queue manager is
 * logged and skipped, so the list can be shorter than the stanza count. Parsing is line by line,
 * with leading and trailing spaces trimmed.
 */
package garrilor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Reads the queue managers from mqs.ini: a QM for each QueueManager stanza whose qm.ini gives a
 * log path. The data path is DataPath, or else Prefix/qmgrs/Directory.
 */
public class MqIniFile {

	private final static String CLASSNAME = "MqIniFile";
	private ArrayList qm_list = new ArrayList();

	public MqIniFile(String mqsIniPath, Logger logger) throws IOException {
		Iterator it = stanzas(mqsIniPath, "QueueManager").iterator();
		while (it.hasNext()) {
			HashMap stanza = (HashMap)it.next();
			String name = (String)stanza.getOrDefault("Name", "");
			String directory = (String)stanza.getOrDefault("Directory", "");
			String dataPath = (String)stanza.getOrDefault("DataPath", "");
			if ("".equals(dataPath)) {
				// With Prefix=/var/mqm and Directory=QM!2 this gives /var/mqm/qmgrs/QM!2 where the
				// separator is /; with no Prefix the path starts with the separator.
				dataPath = stanza.getOrDefault("Prefix", "") + File.separator + "qmgrs" + File.separator + directory;
			}
			try {
				String logPath = QmIniFile.getLogDirectory(dataPath + File.separator + "qm.ini", logger);
				qm_list.add(new QM(name, dataPath, directory, logPath, (String)stanza.getOrDefault("InstallationName", "")));
			} catch (Exception exc) {
				logger.log(CLASSNAME, "Exception reading QM.ini - skipping qmgr " + name + ": " + exc.getMessage());
			}
		}
	}

	/**
	 * Callers get the field itself, not a copy, so any change they make shows here too.
	 */
	public ArrayList getQueueManagers() {
		return qm_list;
	}

	/** The key=value pairs of each stanza called name in an ini file, in file order. */
	static ArrayList stanzas(String iniPath, String name) throws IOException {
		ArrayList found = new ArrayList();
		HashMap stanza = null;
		try (BufferedReader in = new BufferedReader(new FileReader(iniPath))) {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				int eq = line.indexOf('=');
				// Comment lines are tested first, so a line like "#x:" is never taken as a header.
				if (line.startsWith("#") || line.startsWith(";")) {
					continue;
				} else if (eq < 0 && line.endsWith(":")) {
					// Every header line resets the current stanza; a header with another name sets
					// it to null, so that stanza's keys are dropped. Each repeat of the wanted
					// header adds a new map.
					stanza = line.equals(name + ":") ? new HashMap() : null;
					if (stanza != null) {
						found.add(stanza);
					}
				} else if (stanza != null && eq > 0) {
					// eq > 0 needs a key before the '='. The value keeps any later '=' characters,
					// and a repeated key overwrites the earlier one.
					stanza.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
				}
			}
		}
		return found;
	}
}
