/*
 * Edits a CSS file as an array of lines. load reads the file and splits it on line breaks; the
 * find, replace and comment-out methods scan those lines in place; save joins them with newlines
 * and writes them back. Each scan looks for the first line that begins with the selector followed
 * by an opening brace, then searches the lines after it for the property, stopping at a line that
 * contains a closing brace. load must succeed before any scan, and save clears the lines, so edits
 * after a save need a new load.
 */
package app.util;

import androidx.annotation.Nullable;

import app.core.App;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Helper class that can manipulate CSS properties */
public class StyleSheet {
	private String[] lines;
	private String path;

	/**
	 * Comments out the property, or writes it back uncommented when {@code uncomment} is set.
	 * @return True if the property was found and rewritten
	 */
	public boolean commentOutProperty(String selector, String property, boolean uncomment) {
		// Selector and property are placed into the patterns as regular expressions, and the
		// lookbehind keeps "color" from matching inside "background-color".
		final Pattern rgxSelector = Pattern.compile(String.format("^\\s*%s\\s*\\{", selector)),
			rgxProperty = Pattern.compile(String.format("(?<![\\w-])%s\\s*:\\s*([^\\s;\\*]+);?", property));
		boolean inRule = false;
		for (int src = 0; src < lines.length; src++) {
			final String s = lines[src];
			if (inRule) {
				Matcher m = rgxProperty.matcher(s);
				if (m.find()) {
					lines[src] = String.format(uncomment? "\t%s" : "/* %s */", m.group(0));
					return true;
				} else if (s.contains("}"))
					return false;
			} else {
				Matcher m = rgxSelector.matcher(s);
				if (m.lookingAt())
					inRule = true;
			}
		}
		return false;
	}

	@Nullable
	public String findPropertyValue(String selector, String property) {
		final Pattern rgxSelector = Pattern.compile(String.format(App.locale, "^\\s*%s\\s*\\{", selector)),
				rgxProperty = Pattern.compile(String.format(App.locale, "(?<![\\w-])%s\\s*:\\s*([^\\s;\\*]+);?", property));

		boolean inRule = false;
		for (String s : lines) {
			if (inRule) {
				Matcher m = rgxProperty.matcher(s);
				if (m.find())
					return m.group(1);
				else if (s.contains("}"))
					return null;
			} else {
				Matcher m = rgxSelector.matcher(s);
				if (m.lookingAt())
					inRule = true;
			}
		}
		return null;
	}

	public boolean load(String file) {
		String text = FileUtils.readText(file);
		if (text == null) {
			lines = null;
			return false;
		}
		path = file;
		lines = text.split("\r?\n");
		return true;
	}

	/**
	 * @return True if the property was found and replaced
	 */
	public boolean replaceProperty(String selector, String property, String value) {
		final Pattern rgxSelector = Pattern.compile(String.format(App.locale, "^\\s*%s\\s*\\{", selector)),
				rgxProperty = Pattern.compile(String.format(App.locale, "(?<![\\w-])%s\\s*:\\s*([^\\s;\\*]+);?", property));

		boolean inRule = false;
		for (int src = 0; src < lines.length; src++) {
			final String s = lines[src];
			if (inRule) {
				Matcher m = rgxProperty.matcher(s);
				if (m.find()) {
					// Only the captured value is swapped and the rest of the line is kept, so "
					// color: red;" with value "blue" becomes "  color: blue;".
					lines[src] = String.format("%s%s%s", s.substring(0, m.start(1)), value, s.substring(m.end(1)));
					return true;
				} else if (s.contains("}"))
					return false;
			} else {
				Matcher m = rgxSelector.matcher(s);
				if (m.lookingAt())
					inRule = true;
			}
		}
		return false;
	}

	/** @return True if successfully saved, false on error */
	public boolean save() {
		if (lines == null) return false;
		final StringBuilder builder = new StringBuilder();
		for (String s : lines) {
			builder.append(s);
			builder.append('\n');
		}
		lines = null;
		return FileUtils.writeText(path, builder.toString(), 1);
	}
}
