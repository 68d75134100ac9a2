/*
 * Text helpers that accept null or empty text: an emptiness test, joining, splitting on a literal
 * separator, and removal that ignores case.
 */
package core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StringUtils {
	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}

	public static String join(List<String> list, String separator) {
		return String.join(separator, list);
	}

	/** Empty text gives an empty list. */
	public static ArrayList<String> split(String text, String separator) {
		ArrayList<String> list = new ArrayList<>();
		if (!isEmpty(text)) {
			// The separator is quoted, so "." or "|" split literally. String.split drops trailing
			// empty pieces, so "a,b,," gives [a, b].
			list.addAll(Arrays.asList(text.split(java.util.regex.Pattern.quote(separator))));
		}
		return list;
	}

	/** Removes every entry equal to text, ignoring case. */
	public static void removeFrom(List<String> list, String text) {
		list.removeIf(entry -> entry.equalsIgnoreCase(text));
	}
}
