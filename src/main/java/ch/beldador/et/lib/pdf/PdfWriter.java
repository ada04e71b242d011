/*
 * The constructor does all the work. It opens a PDF document (com.lowagie library) with one page
 * the size of the page format and zero margins, then draws page index 0 of the printable onto it.
 */
package ch.beldador.et.lib.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;

import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes page 0 of a printable into a PDF file of the page format's size.
 */
public class PdfWriter {

	/**
	 * @throws FileNotFoundException when the file cannot be written
	 */
	public PdfWriter(String path, PageFormat pageFormat, Printable printable)
			throws FileNotFoundException, PrinterException {
		float width = (float) pageFormat.getWidth();
		float height = (float) pageFormat.getHeight();
		FileOutputStream out = new FileOutputStream(path);
		Document document = new Document(new Rectangle(width, height), 0, 0, 0, 0);
		com.lowagie.text.pdf.PdfWriter writer;
		try {
			// If the writer cannot be created, the stream is closed before rethrowing so the file
			// handle is not left open; a close failure is ignored so the original exception
			// propagates.
			writer = com.lowagie.text.pdf.PdfWriter.getInstance(document, out);
		} catch (RuntimeException e) {
			try {
				out.close();
			} catch (IOException ignored) {
			}
			throw e;
		}
		// The document must be open before its direct content can be drawn on.
		document.open();
		Graphics2D g = writer.getDirectContent().createGraphics(width, height);
		try {
			printable.print(g, pageFormat, 0);
		} finally {
			// Runs even when print throws, so the document and its file are closed either way.
			// Dispose comes first so the drawing is finished before the document closes.
			g.dispose();
			document.close();
		}
	}
}
