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

	/**
	 * The HTML that the renderer gives at each event of the block, in order.
	 */
	static String html(String text)
	{
		TextileParser parser = new TextileParser();
		TextileBlock block = new TextileBlock(text);
		ComplexBlockRenderer r = new ComplexBlockRenderer(block, parser, false);
		String data = block.getData();
		parser.ParseTextile(data, r);

		String html = "";
		for (int p=0;p<data.length()+2;p++)
			if (r.isEvent(p))
				html += r.getHTML(p);
		return html;
	}

	static String text(ArrayList chunks)
	{
		String out = "";
		for (int i=0;i<chunks.size();i++)
			out += ((Chunk) chunks.get(i)).getContent();
		return out;
	}
}
