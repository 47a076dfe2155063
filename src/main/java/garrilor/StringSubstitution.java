package garrilor;

/**
 * Replaces the WorkDir:: and ZIP:: placeholders in command argument lines
 * and makes strings safe for use on the command line.
 */
public class StringSubstitution {

	public final static String SCCSID = "@(#) MQMBID sn=p000-L140429.1 su=__5vfYM-cEeO_HtnMnOFx7g pn=java/com.ibm.mq.tools.ras/src/garrilor/StringSubstitution.java";
	private static String wdir = "WorkDir::";
	private static String zip = "ZIP::";

	protected Registry reg;
	protected Logger logger;

	public StringSubstitution(Registry reg) {
		this.reg = reg;
		logger = Logger.getInstanceOf();
	}

	public String processArgLine(String theArgLine, String async_workingDir, String zldir) {
		String cmd = replace(theArgLine, wdir, async_workingDir);
		return replace(cmd, zip, zldir);
	}

	/**
	 * thePattern is used as a regular expression. The WorkDir:: and ZIP:: tokens contain no
	 * metacharacters.
	 */
	protected String replace(String theArgLine, String thePattern, String theReplaceText) {
		String newText = theArgLine;
		String replaceText = theReplaceText;

		if (reg.isWindows()) {
			//Double up the backslashes for windows.
			//replaceAll treats backslashes in the replacement text as escapes.
			replaceText = replaceText.replaceAll("\\\\", "\\\\\\\\");
		}

		// Repeats until no occurrence of the pattern remains.
		while (newText.indexOf(thePattern) != -1) {
			newText = newText.replaceAll(thePattern, replaceText);
		}

		return newText;
	}

	/**
	 * The unsafe set is exactly '/', '%' and '&'.
	 */
	private boolean isUnsafeChar (char theChar) {
		boolean unsafeChar = false;

		if ("/%&".indexOf(theChar) != -1) {
			unsafeChar = true;
		}
		return unsafeChar;
	}

	/** Makes a string safe to be used in the output directory on the command line.
	 *
	 * @param theString The String to make output safe
	 * @return The same string, except with no '/',  '&' or '%' characters.
	 * Unsafe characters are replaced with '_'.
	 */
	public String makeOutputSafe(String theString) {
		String safeString = "";
		char chars[] = theString.toCharArray();

		/* scan the given String for any chars in the dangerous list */
		for (int i = 0; i < chars.length; i++) {
			if (isUnsafeChar(chars[i])) {
				// Each unsafe character is replaced one for one, so the length never changes. For
				// example, "a/b&c" becomes "a_b_c".
				safeString = safeString + "_";
			} else { /* Copy the char across unchanged */
				safeString = safeString + chars[i];
			}
		}

		logger.log("Output string: '" + theString + "'. Returned output string: '" + safeString + "'");
		return safeString;
	}

	/**
	 * Escapes unsafe characters so the string can be used as a name on the command line.
	 *
	 * @param theString The String to make name safe
	 * @return The same string, with unsafe characters escaped by '^' on Windows or '\' elsewhere.
	 */
	public String makeNameSafe(String theString) {
		String safeString = "";
		char chars[] = theString.toCharArray();

		/* scan the given String for any chars in the dangerous list */
		for (int i = 0; i < chars.length; i++) {
			if (isUnsafeChar(chars[i])) {
				if ( reg.isWindows() ) {
					// Each unsafe character gains one escape character. For example, "a&b" becomes
					// "a^&b" on Windows and "a\&b" elsewhere.
					safeString = safeString + "^" + chars[i];
				} else {
					safeString = safeString + '\\' + chars[i];
				}
			} else { /* Copy the char across unchanged */
				safeString = safeString + chars[i];
			}
		}

		logger.log("Name string: '" + theString + "'. Returned name string: '" + safeString + "'");
		return safeString;
	}
}
