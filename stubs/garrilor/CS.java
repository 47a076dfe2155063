package garrilor;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Stand-in for the product's native common services, which can't be had on this machine. It
 * reports OK with the install_directory, exe_directory, mq_directory and mq_ver of the properties
 * file that the system property garrilor.cs names, and the queue managers of that mq_directory's
 * mqs.ini; with no file named or readable, it is not OK and getError() says why.
 */
public class CS {

	private Properties facts = new Properties();
	private ArrayList qm_list;
	private String error;

	public CS() {
		String file = System.getProperty("garrilor.cs");
		try {
			if (file == null) {
				throw new Exception("no common services here (system property garrilor.cs names none)");
			}
			try (FileReader in = new FileReader(file)) {
				facts.load(in);
			}
			String[] keys = {"install_directory", "exe_directory", "mq_directory", "mq_ver"};
			for (int i = 0; i < keys.length; i++) {
				if (facts.getProperty(keys[i]) == null) {
					throw new Exception(keys[i] + " missing from " + file);
				}
			}
			qm_list = new MqIniFile(getMq_directory() + File.separator + "mqs.ini", Logger.getInstanceOf()).getQueueManagers();
		} catch (Exception e) {
			error = e.toString();
		}
	}

	public boolean isOk() {
		return error == null;
	}
	public String getError() {
		return error;
	}
	public String getInstall_directory() {
		return facts.getProperty("install_directory");
	}
	public String getExe_directory() {
		return facts.getProperty("exe_directory");
	}
	public String getMq_directory() {
		return facts.getProperty("mq_directory");
	}
	public String getMq_ver() {
		return facts.getProperty("mq_ver");
	}
	public ArrayList getQm_list() {
		return qm_list;
	}
}
