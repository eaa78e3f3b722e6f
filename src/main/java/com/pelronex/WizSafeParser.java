/*
 * Pulls element texts out of XML held as a list of lines by text search alone: the lines are
 * joined, and each opening tag is paired with the next closing tag after it.
 */
package com.pelronex;

import java.util.ArrayList;

public class WizSafeParser {

	// The text of the first element named by tag (e.g. "<RESULT_CD>"), null where there is none
	public static String xmlParser_String(ArrayList<String> xml, String tag) {
		ArrayList<String> values = xmlParser_List(xml, tag);
		return values.isEmpty() ? null : values.get(0);
	}

	// The texts of every element named by tag, in order, however the lines break
	public static ArrayList<String> xmlParser_List(ArrayList<String> xml, String tag) {
		StringBuilder text = new StringBuilder();
		for (String line : xml) {
			text.append(line).append('\n');
		}
		// Dropping the tag's first character gives the closer: "<USERIDX>" becomes "</USERIDX>".
		String closeTag = "</" + tag.substring(1);
		ArrayList<String> values = new ArrayList<String>();
		int start = text.indexOf(tag);
		while (start >= 0) {
			int end = text.indexOf(closeTag, start);
			// An element with no closer ends the scan, so it and anything after it are left out.
			if (end < 0) {
				break;
			}
			// Trimming removes the joining newlines, so "<USERIDX>", "17", "</USERIDX>" gives
			// "17".
			values.add(text.substring(start + tag.length(), end).trim());
			start = text.indexOf(tag, end);
		}
		return values;
	}
}
