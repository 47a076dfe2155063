package garrilor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/** Reads a queue manager's qm.ini. */
public class QmIniFile {

	/** The LogPath of the Log stanza; throws where the file can't be read or has none. */
	public static String getLogDirectory(String qmIniPath, Logger logger) throws IOException {
		ArrayList logStanzas = MqIniFile.stanzas(qmIniPath, "Log");
		String logPath = logStanzas.isEmpty() ? null : (String)((HashMap)logStanzas.get(0)).get("LogPath");
		if (logPath == null) {
			throw new IOException("no LogPath in the Log stanza of " + qmIniPath);
		}
		logger.log("QmIniFile", "found log path " + logPath + " in " + qmIniPath);
		return logPath;
	}
}
