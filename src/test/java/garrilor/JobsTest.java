/*
 * Drives the program end to end: each test lays out mqs.ini and qm.ini files in a temporary
 * folder, then runs through start(), which sets os.name and returns standard error as the trace,
 * with standard output kept in shown. The assertions check the trace for install facts and queue
 * manager lines, and shown for what reached the user. Two tests run the classes from a jar placed
 * inside a made-up install tree. The system property garrilor.cs is set only around the first
 * test's run, so CS reports not OK in every other test.
 */
package garrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** What the last capture showed the user on standard output. */
	private String shown;

	/** Runs the start as a user would, with os.name set for the run; returns the trace. */
	private String start(String osName, final Callable<Object> main) throws Exception {
		// os.name and both streams are restored in finally, so a main that throws leaves them
		// unchanged for later tests; shown then keeps its earlier value.
		String realOsName = System.getProperty("os.name");
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream shownBytes = new ByteArrayOutputStream(), trace = new ByteArrayOutputStream();
		System.setProperty("os.name", osName);
		// Autoflush is on, so each println reaches the byte buffers at once.
		System.setOut(new PrintStream(shownBytes, true));
		System.setErr(new PrintStream(trace, true));
		try {
			main.call();
		} finally {
			System.setProperty("os.name", realOsName);
			System.setOut(out);
			System.setErr(err);
		}
		shown = shownBytes.toString();
		return trace.toString();
	}

	private String start(String osName, final String... args) throws Exception {
		// args[0] is the output folder, args[1] the queue manager list, and any further entries
		// are command lines.
		return start(osName, () -> { Main.main(args); return null; });
	}

	private static File write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
		return file;
	}

	/** A qm.ini for the queue manager in dataPath, with its log in /log/NAME. */
	private static void qmIni(File dataPath, String name) throws Exception {
		// MqIniFile.stanzas skips the leading # line as a comment and trims the indented keys, so
		// QmIniFile finds LogPath=/log/NAME.
		write(new File(dataPath, "qm.ini"), "#* qm.ini *#\nLog:\n   LogPrimaryFiles=3\n   LogPath=/log/" + name + "\n");
	}

	/**
	 * f.get(null) works only for static fields, so only private static String fields can be read
	 * this way.
	 */
	private static String hidden(Class c, String field) throws Exception {
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		return (String)f.get(null);
	}

	@Test
	public void startFiltersTheCommonServicesQueueManagersAndRunsTheCommandLines() throws Exception {
		File data = tmp.newFolder("data");
		// Both stanzas resolve through Prefix/qmgrs/Directory; QM.2's Directory value, QM!2,
		// becomes its mangled name.
		write(new File(data, "mqs.ini"), "QueueManager:\n   Name=QM1\n   Prefix=" + data + "\n   Directory=QM1\n"
				+ "QueueManager:\n   Name=QM.2\n   Prefix=" + data + "\n   Directory=QM!2\n   InstallationName=Inst1\n");
		qmIni(new File(data, "qmgrs/QM1"), "QM1");
		qmIni(new File(data, "qmgrs/QM!2"), "QM.2");
		File facts = write(new File(tmp.getRoot(), "cs.properties"), "install_directory=/inst\nexe_directory=/inst/bin\nmq_directory=" + data + "\nmq_ver=9.1.0.0\n");
		String out = tmp.getRoot() + "/out";
		System.setProperty("garrilor.cs", facts.getPath());
		String trace;
		try {
			// The list QM.2,,QMX leaves out the unlisted QM1 and carries an empty name and an
			// unknown QMX; the expected output warns only of QMX. WorkDir:: and ZIP:: become the
			// output folder, so echo writes out/a.txt and ls lists it.
			trace = start("Linux", out, "QM.2,,QMX", "echo hello > WorkDir::/a.txt", "ls ZIP::");
		} finally {
			// Cleared in finally, so later tests construct CS with no properties file named.
			System.clearProperty("garrilor.cs");
		}
		assertTrue(trace, trace.contains("MQ Version = 9.1.0.0\n") && trace.contains("MQ Install Directory = /inst\n")
				&& trace.contains("MQ Exe Directory = /inst/bin\n") && trace.contains("MQ General Directory = " + data + "\n"));
		assertTrue(trace, trace.contains("Qm: QM.2, DataPath: " + data + "/qmgrs/QM!2, LogPath: /log/QM.2, Installation: Inst1, MangledName: QM!2\n"));
		assertFalse(trace, trace.contains("Qm: QM1,"));
		assertEquals("Running on Linux\nWARNING: A specified Queue Manager was not found: QMX\n", shown);
		assertEquals("hello\n", new String(Files.readAllBytes(new File(out, "a.txt").toPath())));
		assertTrue(trace, trace.contains("output: a.txt\n"));
	}

	/** Runs the start from the built classes in a jar that stands where Registry looks for it. */
	private String startFromInstall(File install, String osName, String out) throws Exception {
		// The jar name is taken from the indexOf("....jar") literal in Registry's source; find()
		// fails the test when there is no such literal.
		Matcher jarName = Pattern.compile("indexOf\\(\"([^\"]+\\.jar)\"\\)").matcher(new String(Files.readAllBytes(new File("src/main/java/garrilor/Registry.java").toPath())));
		assertTrue(jarName.find());
		File jar = new File(install, "java/lib/" + jarName.group(1));
		jar.getParentFile().mkdirs();
		try (JarOutputStream classes = new JarOutputStream(new FileOutputStream(jar))) {
			// Copies each file at the top level of the compiled garrilor class folder into the jar
			// under garrilor/.
			for (File c : new File(Registry.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toPath().resolve("garrilor").toFile().listFiles()) {
				classes.putNextEntry(new JarEntry("garrilor/" + c.getName()));
				classes.write(Files.readAllBytes(c.toPath()));
			}
		}
		// The null parent keeps the test's class path out, so Main and Registry are loaded from
		// the jar, and that jar is their code source. System still comes from the bootstrap
		// loader, so start() captures their output.
		final URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, null);
		// The cast makes invoke pass the array as one argument instead of spreading it.
		return start(osName, () -> loader.loadClass("garrilor.Main").getMethod("main", String[].class).invoke(null, (Object)new String[] {out}));
	}

	@Test
	public void hpNonStopFindsTheInstallFromTheJarAndTheDataBesideIt() throws Exception {
		// The space in the folder name makes every path below contain a space.
		File prefix = tmp.newFolder("pre fix");
		File install = new File(prefix, "opt/mqm"), data = new File(prefix, "var/mqm");
		write(new File(data, "mqs.ini"), "AllQueueManagers:\n   DefaultPrefix=/var/mqm\nQueueManager:\n   Name=QM1\n   Directory=QM1\n   DataPath=" + data + "/q1\n"
				+ "QueueManager:\n   Name=NOLOG\n   Prefix=" + data + "\n   Directory=NOLOG\n");
		qmIni(new File(data, "q1"), "QM1");
		write(new File(data, "qmgrs/NOLOG/qm.ini"), "Log:\n   LogPrimaryFiles=3\nService:\n   LogPath=/not/this\n");
		String trace = startFromInstall(install, "NONSTOP_KERNEL", tmp.getRoot() + "/out");
		assertTrue(trace, trace.contains("MQ Install Directory = " + install + "\n") && trace.contains("MQ Exe Directory = " + install + "/bin\n")
				&& trace.contains("MQ General Directory = " + data + "\n") && trace.contains("MQ Version = unknown\n"));
		assertTrue(trace, trace.contains("Qm: QM1, DataPath: " + data + "/q1, LogPath: /log/QM1,"));
		assertFalse(trace, trace.contains("Qm: NOLOG"));
	}

	@Test
	public void lightEditionTakesItsDataFromBesideTheInstall() throws Exception {
		File install = new File(tmp.newFolder("light"), "opt/mqm");
		String data = install + "/../appdata/mqm";
		// Creates an empty file under properties/version, named from the private mqLightSwTagRegex
		// with each .* replaced by 1.0. The assertions below expect the product type mqlight and
		// the data folder install/../appdata/mqm.
		write(new File(install, "properties/version/" + hidden(Registry.class, "mqLightSwTagRegex").replace(".*", "1.0")), "");
		write(new File(data, "mqs.ini"), "QueueManager:\n   Name=QML\n   Prefix=" + data + "\n   Directory=QML\n");
		qmIni(new File(data, "qmgrs/QML"), "QML");
		// Keeps the machine's real os.name.
		String trace = startFromInstall(install, System.getProperty("os.name"), tmp.getRoot() + "/out");
		assertTrue(trace, trace.contains("MQ Product Type = mqlight\n") && trace.contains("MQ General Directory = " + data + "\n"));
		assertTrue(trace, trace.contains("Qm: QML, DataPath: " + data + "/qmgrs/QML, LogPath: /log/QML,"));
	}

	@Test
	public void os400UsesItsFixedPathsAndWarnsOfEveryListedNameWhenNoneIsFound() throws Exception {
		// No files are made for OS/400; the fixed paths are expected in the trace, and QMA is
		// warned of as not found.
		String trace = start("OS/400", tmp.getRoot() + "/out", "QMA");
		assertTrue(trace, trace.contains("MQ Install Directory = /QIBM/ProdData/mqm\n") && trace.contains("MQ Exe Directory = /QSYS.LIB/QMQM.LIB\n")
				&& trace.contains("MQ General Directory = /QIBM/UserData/mqm\n"));
		assertTrue(shown, shown.contains("WARNING: A specified Queue Manager was not found: QMA\n"));
	}

	@Test
	public void windowsReadsTheWorkPathAndQueueManagersFromTheRegistryExports() throws Exception {
		// The root key names are read from WinRegistry's private fields. The environment variable
		// WINREG_FILE must name a writable file, which receives the export text.
		String newRoot = hidden(WinRegistry.class, "REGKEY_NEWROOT"), oldRoot = hidden(WinRegistry.class, "REGKEY_OLDROOT");
		File work = tmp.newFolder("work"), reg = new File(System.getenv("WINREG_FILE"));
		String newKeys = "[" + newRoot + "]\n\"WorkPath\"=\"" + work + "\"\n\"LogDefaultPath\"=\"C:\\\\log\"\n\n[" + newRoot + "\\Installation]\n\"Name\"=\"x\"\n\n";
		// QM1 resolves through Prefix and Directory under the work folder and QM2 through
		// DataPath; each gets its qm.ini below.
		write(reg, newKeys + oldRoot + "]\n\"WorkPath\"=\"C:\\\\old\"\n\n" + oldRoot + "\\Configuration]\n\n"
				+ oldRoot + "\\Configuration\\QueueManager]\n\n" + oldRoot + "\\Configuration\\QueueManager\\QM1]\n\"Name\"=\"QM1\"\n\"Flags\"=dword:00000001\n\"Prefix\"=\"" + work + "\"\n\"Directory\"=\"QM1\"\n\n"
				+ oldRoot + "\\Configuration\\QueueManager\\QM1\\Log]\n\"LogPath\"=\"C:\\\\log\\\\QM1\"\n\n" + oldRoot + "\\Configuration\\Services]\n\n"
				+ oldRoot + "\\Configuration\\QueueManager\\QM2]\n\"Name\"=\"QM2\"\n\"DataPath\"=\"" + work + "/d2\"\n\"Directory\"=\"QM2\"\n");
		qmIni(new File(work, "qmgrs/QM1"), "QM1");
		qmIni(new File(work, "d2"), "QM2");
		new ProcessBuilder("true").start().waitFor();
		String out = tmp.getRoot() + "/out";
		String trace = start("Windows 10", out);
		assertTrue(trace, trace.contains("MQ General Directory = " + work + "\n") && new File(out, "reg.out").exists());
		// QM1's expected path is joined with File.separator, while QM2's keeps the / written in
		// its DataPath.
		assertTrue(trace, trace.contains("Qm: QM1, DataPath: " + work + File.separator + "qmgrs" + File.separator + "QM1, LogPath: /log/QM1,"));
		assertTrue(trace, trace.contains("Qm: QM2, DataPath: " + work + "/d2, LogPath: /log/QM2,"));

		// Files.write replaces the export with the new-root keys only, so the queue managers now
		// have to come from mqs.ini in WorkPath. QM3 shares QM2's d2 qm.ini and so its /log/QM2.
		write(reg, newKeys);
		write(new File(work, "mqs.ini"), "QueueManager:\n   Name=QM3\n   DataPath=" + work + "/d2\n");
		// A fresh output folder is used for the second run.
		trace = start("Windows 10", out + "2");
		assertTrue(trace, trace.contains("Qm: QM3, DataPath: " + work + "/d2, LogPath: /log/QM2,") && !trace.contains("Qm: QM1"));
	}

	@Test
	public void aCommandThatRunsPastItsTimeoutIsEnded() throws Exception {
		final ZipFolder folder = new ZipFolder(tmp.getRoot() + "/out");
		long began = System.currentTimeMillis();
		// The 1 second timeout ends sleep 30 long before it finishes; the 10 second bound leaves
		// room for the kill and the reader join.
		String trace = start("Linux", () -> { new CommandProcessor(folder, false, "Linux", Logger.getInstanceOf()).run("echo started; sleep 30; echo never", 1); return null; });
		assertTrue(System.currentTimeMillis() - began < 10000);
		assertTrue(trace, trace.contains("output: started\n") && !trace.contains("output: never"));
		// CommandProcessor logs the timeout with toUser set, so the message shows in shown as well
		// as in the trace.
		assertTrue(shown, shown.contains("ended after 1 seconds"));
	}

	@Test
	public void unsafeCharactersAreReplacedForOutputAndEscapedForNames() throws Exception {
		start("Linux", () -> {
			// Built inside start() so that Registry's trace goes to the buffers; it gets no queue
			// manager list and a 5 second timeout.
			StringSubstitution s = new StringSubstitution(new Registry(new ZipFolder(tmp.getRoot() + "/out"), false, null, 5));
			// Expected: each of /, & and % becomes _ for output, but gets a leading backslash for
			// names.
			assertEquals("a_b_c_d", s.makeOutputSafe("a/b&c%d"));
			assertEquals("a\\/b\\&c\\%d", s.makeNameSafe("a/b&c%d"));
			return null;
		});
	}
}
