package garrilor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/** The names of a comma-separated list, in order; ",," leaves an empty name in its place. */
public class CommaSeparatedList {

	private ArrayList names;

	public CommaSeparatedList(String list) {
		names = new ArrayList(Arrays.asList(list.split(",", -1)));
	}

	public boolean listContains(String name) {
		return names.contains(name);
	}

	public Iterator iterator() {
		return names.iterator();
	}
}
