package ch.beldador.et.lib.pdf;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits a text into lines that fit a width in the font of a graphics.
 */
public final class TextWrapper {

	private TextWrapper() {
	}

	/**
	 * Breaks the text at its line breaks and between words so that each line fits the width; the
	 * lines after the first of a paragraph begin with the indent. A word wider than the width
	 * stands on a line of its own.
	 */
	public static String[] wrap(Graphics2D g, String text, int width, String indent) {
		FontMetrics metrics = g.getFontMetrics();
		List<String> lines = new ArrayList<String>();
		for (String paragraph : String.valueOf(text).split("\r?\n", -1)) {
			String line = "";
			for (String word : paragraph.split(" ")) {
				String candidate = line.length() == 0 ? word : line + " " + word;
				if (line.length() > 0 && metrics.stringWidth(candidate) > width) {
					lines.add(line);
					line = indent + word;
				} else {
					line = candidate;
				}
			}
			lines.add(line);
		}
		return lines.toArray(new String[0]);
	}
}
