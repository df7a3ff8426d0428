/*
 * Builds tables from Textile with RecordingDocument.first, finds the iText Table inside the
 * paragraph and reads cells by row and column. The cases cover grid size, header and colour
 * styles, colspan, row styles, text before and after the table, markup inside cells, an unclosed
 * last row and the HTML produced at each table event.
 */
package com.dranedor.plextile;

import static com.dranedor.plextile.RecordingDocument.chunk;
import static com.dranedor.plextile.RecordingDocument.first;
import static com.dranedor.plextile.RecordingDocument.html;
import static com.dranedor.plextile.RecordingDocument.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.Cell;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Table;

import java.awt.Color;

import org.junit.Test;

public class TextileTableTest {

	private static Table table(Paragraph p)
	{
		for (int i=0;i<p.size();i++)
			if (p.get(i) instanceof Table)
				return (Table) p.get(i);
		throw new AssertionError("no table in " + p);
	}

	private static Cell cell(Table t, int row, int column)
	{
		return (Cell) t.getElement(row, column);
	}

	private static String cellText(Table t, int row, int column)
	{
		return text(cell(t, row, column).getChunks()).trim();
	}

	@Test
	public void rowsAndCells()
	{
		Table t = table(first("|a|b|\n|c|d|"));
		// Two columns, and size counts the two rows.
		assertEquals(2, t.getColumns());
		assertEquals(2, t.size());
		assertEquals("a", cellText(t, 0, 0));
		assertEquals("b", cellText(t, 0, 1));
		assertEquals("c", cellText(t, 1, 0));
		assertEquals("d", cellText(t, 1, 1));

		// one column at the very start of the text: the row's closing '|' must not show
		Table single = table(first("|a|\n|b|"));
		assertEquals(1, single.getColumns());
		assertEquals("a", cellText(single, 0, 0));
		assertEquals("b", cellText(single, 1, 0));
	}

	@Test
	public void cellStyles()
	{
		Table t = table(first("|_. Name|_. Value|\n|{color:red}. one|\\2. two|"));
		// The second row spans three columns, one cell plus a colspan of 2, so it sets the width
		// over the header row's two.
		assertEquals(3, t.getColumns());
		assertTrue(chunk(cell(t, 0, 0).getChunks(), "Name").getFont().isBold());
		assertTrue(chunk(cell(t, 0, 1).getChunks(), "Value").getFont().isBold());
		assertEquals(Color.RED, chunk(cell(t, 1, 0).getChunks(), "one").getFont().getColor());
		assertFalse(chunk(cell(t, 1, 0).getChunks(), "one").getFont().isBold());
		assertEquals(2, cell(t, 1, 1).getColspan());
		// The colspan cell has no colour of its own, and its row has none, so its text stays
		// black.
		assertEquals(Color.BLACK, chunk(cell(t, 1, 1).getChunks(), "two").getFont().getColor());

		// the style before a row's first '|' colours that row alone
		Table rowStyled = table(first("{color:red}.|a|b|\n|c|d|"));
		assertEquals(Color.RED, chunk(cell(rowStyled, 0, 1).getChunks(), "b").getFont().getColor());
		assertEquals(Color.BLACK, chunk(cell(rowStyled, 1, 0).getChunks(), "c").getFont().getColor());
	}

	@Test
	public void textAroundTheTable()
	{
		Paragraph before = first("Intro\n|a|b|");
		assertEquals("Intro", text(before.getChunks()).trim());
		assertEquals("a", cellText(table(before), 0, 0));

		// the line after the table is text again, pipes and all
		Paragraph after = first("|a|b|\nAfter |c|");
		Table t = table(after);
		assertEquals(1, t.size());
		assertEquals("b", cellText(t, 0, 1));
		// Something follows the table inside the paragraph, which here is the "After |c|" text.
		assertTrue(after.indexOf(t) < after.size() - 1);
		assertEquals("After |c|", text(after.getChunks()).trim());
	}

	@Test
	public void markupInsideACell()
	{
		Paragraph p = first("| *bold* |x|");
		Table t = table(p);
		assertTrue(chunk(cell(t, 0, 0).getChunks(), "bold").getFont().isBold());
		assertEquals("x", cellText(t, 0, 1));
		// Text inside a cell goes only into that cell, leaving the paragraph's own chunks empty.
		assertEquals("", text(p.getChunks()).trim());
	}

	@Test
	public void openLastRow()
	{
		Paragraph p = first("|a|b");
		assertEquals("a", cellText(table(p), 0, 0));
		// Without a closing '|', "b" stays paragraph text while "a" still forms a cell.
		assertEquals("b", text(p.getChunks()).trim());
	}

	@Test
	public void htmlAtEachEvent()
	{
		// th for the "_." header cell, and the cell's colour as an inline style on its td.
		assertEquals("<table><tr><th></th><td style=\"color:red;\"></td></tr><tr><td></td><td></td></tr></table>",
				html("|_. a|{color:red}. b|\n|c|d| "));
	}
}
