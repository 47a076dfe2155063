/*
 * Holds one queue manager's values exactly as MqIniFile found them; there are no setters, so the
 * values stay as they were built.
 */
package garrilor;

/** A queue manager: its name, data path, directory (mangled name), log path and installation. */
public class QM {

	private String name;
	private String dataPath;
	private String directory;
	private String logpath;
	private String installationName;

	public QM(String name, String dataPath, String directory, String logpath, String installationName) {
		this.name = name;
		this.dataPath = dataPath;
		this.directory = directory;
		this.logpath = logpath;
		this.installationName = installationName;
	}

	public String getName() {
		return name;
	}
	public String getDataPath() {
		return dataPath;
	}
	public String getLogpath() {
		return logpath;
	}
	public String getInstallationName() {
		return installationName;
	}
	/**
	 * The mangled name is the stanza's Directory value: for QM.2 in the tests it is QM!2.
	 */
	public String getMangledName() {
		return directory;
	}
}
