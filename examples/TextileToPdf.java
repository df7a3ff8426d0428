/*
 * Reads a Textile file as UTF-8 and opens an iText Document bound to a PdfWriter on the output
 * path. It then passes the text to PdfParser and closes the document to finish the PDF.
 */
import com.dranedor.plextile.PdfParser;
import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfWriter;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Turns a Textile file into a PDF: TextileToPdf in.textile out.pdf [--nofilter]
 */
public class TextileToPdf {

	public static void main(String[] args) throws Exception
	{
		if (args.length < 2)
		{
			System.err.println("usage: TextileToPdf in.textile out.pdf [--nofilter]");
			System.exit(2);
		}
		String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
		
		Document document = new Document();
		PdfWriter.getInstance(document, new FileOutputStream(args[1]));
		document.open();
		
		// Only an exact "--nofilter" as the third argument selects the unfiltered parse; any other
		// third argument falls back to parseTextile.
		if (args.length > 2 && args[2].equals("--nofilter"))
			new PdfParser().parseTextileNoFilter(text, document);
		else
			new PdfParser().parseTextile(text, document);
		
		document.close();
	}
}
