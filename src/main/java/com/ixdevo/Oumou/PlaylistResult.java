/*
 * Parses playlist text into parallel lists of stream URLs and titles. One pass over the lines
 * gathers .pls entries by number, or .m3u entries in order. A second step then appends the .pls
 * entries sorted by number.
 */
package com.ixdevo.Oumou;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The streams that a .pls or .m3u playlist lists, with their titles ("" where none is given).
 */
public class PlaylistResult {

	/** A .pls entry line: FileN= or TitleN=. */
	private static final Pattern PLS_ENTRY = Pattern.compile("(?i)(file|title)(\\d+)=(.*)");

	public final List<String> files = new ArrayList<String>();
	public final List<String> titles = new ArrayList<String>();

	/** Reads a .pls playlist (it has a [playlist] section) or else an .m3u one. */
	static PlaylistResult parse(String text) {
		PlaylistResult result = new PlaylistResult();
		// One "[playlist]" anywhere, in any case, switches the whole text to .pls parsing, and
		// .m3u lines are then ignored.
		boolean pls = text.toLowerCase(Locale.ROOT).contains("[playlist]");
		// TreeMap orders the entries by number, so File2 comes before File10.
		Map<Integer, String[]> plsEntries = new TreeMap<Integer, String[]>();
		String title = "";
		for (String line : text.split("\r?\n")) {
			line = line.trim();
			if (pls) {
				Matcher m = PLS_ENTRY.matcher(line);
				if (m.matches()) {
					plsEntries.computeIfAbsent(Integer.valueOf(m.group(2)), n -> new String[] { "", "" })
							["file".equalsIgnoreCase(m.group(1)) ? 0 : 1] = m.group(3).trim();
				}
			} else if (line.startsWith("#EXTINF:")) {
				// #EXTINF:length,title names the entry on the next line.
				title = line.indexOf(',') < 0 ? "" : line.substring(line.indexOf(',') + 1).trim();
			} else if (line.length() > 0 && !line.startsWith("#")) {
				result.files.add(line);
				result.titles.add(title);
				// Reset, so an #EXTINF applies only to the entry right after it.
				title = "";
			}
		}
		for (String[] entry : plsEntries.values()) {
			// A number with a title but no file is dropped.
			if (entry[0].length() > 0) {
				result.files.add(entry[0]);
				result.titles.add(entry[1]);
			}
		}
		return result;
	}
}
