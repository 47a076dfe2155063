package garrilor;

import java.io.File;

/** The output folder that the collected files are written to; created when it is made. */
public class ZipFolder {

	private File folder;

	public ZipFolder(String path) {
		folder = new File(path).getAbsoluteFile();
		folder.mkdirs();
	}

	public String toString() {
		return folder.getPath();
	}
}
