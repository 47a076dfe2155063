package garrilor;

/**
 * The start: Main OUTPUT_FOLDER [queue manager list] [command line ...]. Finds the installation
 * and its queue managers, then runs each command line in the output folder, with WorkDir:: and
 * ZIP:: replaced by that folder.
 */
public class Main {

	private final static int TIMEOUT = 60;

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: Main OUTPUT_FOLDER [queue manager list] [command line ...]");
			System.exit(2);
		}
		ZipFolder folder = new ZipFolder(args[0]);
		CommaSeparatedList qmList = args.length > 1 && args[1].length() > 0 ? new CommaSeparatedList(args[1]) : null;
		Registry reg = new Registry(folder, false, qmList, TIMEOUT);
		StringSubstitution substitution = new StringSubstitution(reg);
		CommandProcessor cp = new CommandProcessor(folder, false, Registry.OS_NAME, Logger.getInstanceOf());
		for (int i = 2; i < args.length; i++) {
			cp.run(substitution.processArgLine(args[i], folder.toString(), folder.toString()), TIMEOUT);
		}
	}
}
