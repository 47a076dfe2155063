package garrilor;

/**
 * The program's trace: every line goes to standard error with its level and source, and a line
 * marked for the user is also shown on standard output.
 */
public class Logger {

	private static Logger instance = new Logger();

	public static Logger getInstanceOf() {
		return instance;
	}

	public void log(String msg) {
		log("", msg, 'I', false);
	}

	public void log(String msg, boolean toUser) {
		log("", msg, 'I', toUser);
	}

	public void log(String source, String msg) {
		log(source, msg, 'I', false);
	}

	public void log(String source, String msg, char level) {
		log(source, msg, level, false);
	}

	public void log(String source, String msg, boolean toUser) {
		log(source, msg, 'I', toUser);
	}

	private synchronized void log(String source, String msg, char level, boolean toUser) {
		System.err.println(level + " " + (source.length() > 0 ? source + ": " : "") + msg);
		if (toUser) {
			System.out.println(msg);
		}
	}
}
