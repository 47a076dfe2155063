package garrilor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

/**
 * Runs a command line through the system's shell (cmd /c on Windows, sh -c elsewhere) in the
 * output folder, logs its output and ends it when it runs past its timeout.
 */
public class CommandProcessor {

	private final static String CLASSNAME = "CommandProcessor";
	private ZipFolder folder;
	private String osName;
	private Logger logger;

	/** The flag is false from every caller and changes nothing here. */
	public CommandProcessor(ZipFolder folder, boolean flag, String osName, Logger logger) {
		this.folder = folder;
		this.osName = osName;
		this.logger = logger;
	}

	/** Runs commandLine and waits for it at most timeout seconds. */
	public void run(String commandLine, int timeout) throws Exception {
		String[] shell = osName.equals("Windows") ? new String[] {"cmd", "/c", commandLine} : new String[] {"sh", "-c", commandLine};
		logger.log(CLASSNAME, "running: " + commandLine);
		final Process p = new ProcessBuilder(shell).directory(new File(folder.toString())).redirectErrorStream(true).start();
		Thread reader = new Thread() {
			public void run() {
				try (BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
					String line;
					while ((line = out.readLine()) != null) {
						logger.log(CLASSNAME, "output: " + line);
					}
				} catch (IOException e) {
					logger.log(CLASSNAME, "output lost: " + e.getMessage());
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
		if (!p.waitFor(timeout, TimeUnit.SECONDS)) {
			logger.log(CLASSNAME, "ended after " + timeout + " seconds: " + commandLine, true);
			p.descendants().forEach(ProcessHandle::destroyForcibly);
			p.destroyForcibly();
		}
		reader.join(timeout * 1000L);
		logger.log(CLASSNAME, "exit code " + p.waitFor() + ": " + commandLine);
	}
}
