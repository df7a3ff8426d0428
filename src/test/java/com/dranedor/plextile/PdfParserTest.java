/*
 * Checks PdfParser's output through RecordingDocument, which keeps each Paragraph the parser adds.
 * Tests parse short Textile strings and read back fonts, alignment, indentation, link actions,
 * destinations and lists from the iText elements. Lookups by chunk text fail the test when no
 * chunk's trimmed content matches.
 */
package com.dranedor.plextile;

import static com.dranedor.plextile.RecordingDocument.chunk;
import static com.dranedor.plextile.RecordingDocument.first;
import static com.dranedor.plextile.RecordingDocument.html;
import static com.dranedor.plextile.RecordingDocument.parse;
import static com.dranedor.plextile.RecordingDocument.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.Chunk;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.List;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfName;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.Test;

public class PdfParserTest {

	/**
	 * Font of the chunk with the given text in the first paragraph.
	 */
	private static Font font(String text, String find)
	{
		return chunk(first(text).getChunks(), find).getFont();
	}

	private static String url(Chunk c)
	{
		// Reads the URI from the PdfAction stored under Chunk.ACTION; a chunk with no action fails
		// the test with an exception.
		PdfAction action = (PdfAction) c.getAttributes().get(Chunk.ACTION);
		return action.get(PdfName.URI).toString();
	}

	@Test
	public void blockTags()
	{
		for (int level=1;level<=6;level++)
		{
			Font f = font("h" + level + ". Title", "Title");
			assertTrue(f.isBold());
			// Heading sizes run from 17 for h1 down to 12 for h6, the same size as a plain
			// paragraph.
			assertEquals(18 - level, f.getSize(), 0);
		}
		Font plain = font("p. Plain", "Plain");
		assertFalse(plain.isBold());
		assertEquals(12, plain.getSize(), 0);
		assertEquals(50, first("bq. Quoted").getIndentationLeft(), 0);
		// bc. is taken whole, in Courier, with no inline markup
		assertEquals("Courier", font("bc. a *b*", "a *b*").getFamilyname());
		// The first ten characters show that the pre text keeps a space on each side.
		assertEquals(" pre text ", text(first("pre. pre text").getChunks()).substring(0, 10));
		// a word that starts like a tag is text
		assertEquals("people say hi. Then", text(first("people say hi. Then").getChunks()).trim());
		assertEquals("preview it. Now", text(first("preview it. Now").getChunks()).trim());
	}

	@Test
	public void blockAttributes()
	{
		assertEquals(Element.ALIGN_RIGHT, first("p>. R").getAlignment());
		assertEquals(Element.ALIGN_CENTER, first("p=. C").getAlignment());
		assertEquals(Element.ALIGN_JUSTIFIED, first("p<>. J").getAlignment());
		assertEquals(Element.ALIGN_CENTER, first("pre=. C").getAlignment());
		// Two '(' give a left indent of 16.
		assertEquals(16, first("p((. Padded").getIndentationLeft(), 0);

		Paragraph p = first("p(cls#anchor)[en]. Tagged");
		// "#anchor" becomes a local destination on the first chunk, and the class in parentheses
		// adds no indentation.
		assertEquals("anchor", ((Chunk) p.getChunks().get(0)).getAttributes().get(Chunk.LOCALDESTINATION));
		assertEquals(0, p.getIndentationLeft(), 0);

		assertEquals(Color.RED, font("p{color:red}. Red", "Red").getColor());
		// Hex #FF8000 is read as red 255, green 128, blue 0.
		assertEquals(new Color(255, 128, 0), font("p{color:#FF8000}. Orange", "Orange").getColor());
		Paragraph green = first("p{color:rgb(0,128,0)}. Green");
		assertEquals(new Color(0, 128, 0), chunk(green.getChunks(), "Green").getFont().getColor());
		assertEquals(0, green.getIndentationLeft(), 0);
		// Spaces inside rgb() are accepted as well.
		assertEquals(new Color(0, 128, 0), font("p{color:rgb(0, 128, 0)}. Spaced", "Spaced").getColor());
	}

	@Test
	public void inlinePhrases()
	{
		// Every inline markup kind in one paragraph; each is found by its bare text, so the
		// delimiters must be gone.
		ArrayList c = first("*strong* _em_ -del- +ins+ ^sup^ ~sub~ @code@ %{color:red}span% **b** __i__ ??cite??").getChunks();
		assertTrue(chunk(c, "strong").getFont().isBold());
		assertTrue(chunk(c, "em").getFont().isItalic());
		assertTrue(chunk(c, "del").getFont().isStrikethru());
		assertTrue(chunk(c, "ins").getFont().isUnderlined());
		// Superscript and subscript both drop to size 8, rising by 5 and by -3 respectively.
		assertEquals(8, chunk(c, "sup").getFont().getSize(), 0);
		assertEquals(5f, chunk(c, "sup").getTextRise(), 0);
		assertEquals(8, chunk(c, "sub").getFont().getSize(), 0);
		assertEquals(-3f, chunk(c, "sub").getTextRise(), 0);
		assertEquals("Courier", chunk(c, "code").getFont().getFamilyname());
		assertEquals(Color.RED, chunk(c, "span").getFont().getColor());
		assertTrue(chunk(c, "b").getFont().isBold());
		assertTrue(chunk(c, "i").getFont().isItalic());
		assertTrue(chunk(c, "cite").getFont().isItalic());

		// markup after an embedded tag
		assertTrue(font("Plain text <b>*bold*</b> and more", "bold").isBold());
	}

	@Test
	public void links()
	{
		// Blank lines split this into paragraphs in order: the links, the alias definition, the
		// named link, the footnote, and the alias followed by a tag.
		ArrayList blocks = parse("Go \"home\":http://example.com/a and \"there(A title)\":http://example.com/b ABC(A Big Cat) note[1]\n\n"
				+ "[alias]http://example.com/c\n\n\"named\":alias\n\nfn1. The note\n\n[d]http://example.com/d<br>\"dee\":d");
		ArrayList c = ((Paragraph) blocks.get(0)).getChunks();
		assertEquals("http://example.com/a", url(chunk(c, "home")));
		// Link text is coloured pure blue.
		assertEquals(new Color(0, 0, 255), chunk(c, "home").getFont().getColor());
		assertEquals("http://example.com/b", url(chunk(c, "there")));
		// An acronym with its title stays one literal chunk.
		chunk(c, "ABC(A Big Cat)");
		Chunk note = chunk(c, "1");
		// The footnote reference "1" jumps to "fn1" and is raised like superscript.
		assertEquals("fn1", note.getAttributes().get(Chunk.LOCALGOTO));
		assertEquals(5f, note.getTextRise(), 0);

		assertEquals("http://example.com/c", url(chunk(((Paragraph) blocks.get(2)).getChunks(), "named")));
		Paragraph fn = (Paragraph) blocks.get(3);
		// The "fn1." paragraph carries the destination that the reference jumps to.
		assertEquals("fn1", ((Chunk) fn.getChunks().get(0)).getAttributes().get(Chunk.LOCALDESTINATION));
		chunk(fn.getChunks(), "The note");

		// an alias right before a tag keeps its last character
		ArrayList tagged = ((Paragraph) blocks.get(4)).getChunks();
		assertEquals("http://example.com/d", url(chunk(tagged, "dee")));
		// The tag stays in the text, and the alias in front of it still resolves.
		assertEquals("<br>dee", text(tagged).trim());
	}

	@Test
	public void images() throws Exception
	{
		// A real 4×4 PNG on disk, so the parser has an image it can load.
		File png = File.createTempFile("plextile", ".png");
		png.deleteOnExit();
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);

		// The image is the second chunk, after "A ".
		Chunk image = (Chunk) first("A !" + png.toURI() + "! here").getChunks().get(1);
		assertNotNull(image.getImage());
		assertEquals(4, image.getImage().getWidth(), 0);

		File missing = new File(png.getPath() + ".gone");
		// An image that can't be loaded becomes a blue chunk whose text is its URI.
		Chunk link = chunk(first("A !" + missing.toURI() + "! here").getChunks(), missing.toURI().toString());
		assertNull(link.getImage());
		assertEquals(new Color(0, 0, 255), link.getFont().getColor());
	}

	@Test
	public void lists()
	{
		// The nested "##" line becomes a List inside the outer list, taking the third of its four
		// items.
		List numbered = (List) first("# one\n# two\n## nested\n# three").get(0);
		assertTrue(numbered.isNumbered());
		assertEquals(4, numbered.getItems().size());
		List inner = (List) numbered.getItems().get(2);
		assertTrue(inner.isNumbered());
		assertEquals("nested", text(inner.getChunks()).trim());

		List bullets = (List) first("* a\n** b\n* c").get(0);
		assertFalse(bullets.isNumbered());
		List innerBullets = (List) bullets.getItems().get(1);
		assertFalse(innerBullets.isNumbered());
		assertEquals("b", text(innerBullets.getChunks()).trim());
		assertEquals("c", text(((Element) bullets.getItems().get(2)).getChunks()).trim());

		// open levels close innermost first
		assertEquals("<ol ><li><ul><li></li></ul></li></ol>", html("# a\n** b "));
	}

	@Test
	public void noFilterTakesEscapedText()
	{
		RecordingDocument doc = new RecordingDocument();
		// The unfiltered path takes the text as already escaped, so "&quot;" turns into curly
		// quotes and "&#10;" into a line feed.
		new PdfParser().parseTextileNoFilter("Say &quot;hi&quot;&#10;next", doc);
		assertEquals("Say \u201chi\u201d\nnext", text(((Paragraph) doc.Paragraphs.get(0)).getChunks()).trim());
	}

	@Test
	public void rawTextComesThroughTheFilter()
	{
		ArrayList blocks = parse("<b>x</b> & \"q\" caf\u00e9 \u2014 na\u00efve\r\nwait... (c) \\*\r\n\r\nnext");
		assertEquals(2, blocks.size());
		assertEquals("<b>x</b> & \u201cq\u201d caf\u00e9 \u2014 na\u00efve\nwait\u2026 \u00a9 *",
				text(((Paragraph) blocks.get(0)).getChunks()).trim());
		assertEquals("next", text(((Paragraph) blocks.get(1)).getChunks()).trim());
	}

	@Test
	public void unclosedMarkupStaysText()
	{
		// A lone '*' leaves the whole line as one non-bold chunk.
		ArrayList c = first("An *unclosed star").getChunks();
		assertEquals(1, c.size());
		assertFalse(chunk(c, "An *unclosed star").getFont().isBold());
	}

	@Test
	public void emptyAndBlankInput()
	{
		assertEquals("", text(first("").getChunks()).trim());
		// Two line feeds reduce to one in a block's data.
		assertEquals("\n", new TextileBlock("\n\n").getData());

		// Only the first and last paragraphs are checked; the count between them is left open.
		ArrayList blocks = parse("a\n\n\n\n\n\nb");
		assertEquals("a", text(((Paragraph) blocks.get(0)).getChunks()).trim());
		assertEquals("b", text(((Paragraph) blocks.get(blocks.size() - 1)).getChunks()).trim());
	}
}
