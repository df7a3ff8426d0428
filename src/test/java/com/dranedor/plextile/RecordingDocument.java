package com.dranedor.plextile;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Paragraph;

import java.util.ArrayList;

/**
 * A Document that keeps the elements it is handed, so tests can read back what was rendered.
 */
class RecordingDocument extends Document {

	ArrayList Paragraphs = new ArrayList();

	public boolean add(Element element)
	{
		if (element instanceof Paragraph)
			Paragraphs.add(element);
		return true;
	}

	static ArrayList parse(String text)
	{
		RecordingDocument doc = new RecordingDocument();
		new PdfParser().parseTextile(text, doc);
		return doc.Paragraphs;
	}

	static Paragraph first(String text)
	{
		return (Paragraph) parse(text).get(0);
	}

	/**
	 * The first chunk whose text, trimmed, is the given text; fails when there is none.
	 */
	static Chunk chunk(ArrayList chunks, String text)
	{
		for (int i=0;i<chunks.size();i++)
		{
			Chunk c = (Chunk) chunks.get(i);
			if (c.getContent().trim().equals(text))
				return c;
		}
		throw new AssertionError("no chunk [" + text + "] in " + chunks);
	}

	static String text(ArrayList chunks)
	{
		String out = "";
		for (int i=0;i<chunks.size();i++)
			out += ((Chunk) chunks.get(i)).getContent();
		return out;
	}
}
