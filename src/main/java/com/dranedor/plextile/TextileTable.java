/*
 * Collects a Textile table's layout from the parser and later replays it while the text is
 * scanned. Cells are first added with addCell, and each addRow closes the row in progress, taking
 * the style given by setRowStyle. setStart and setStop give the table's own offsets. While
 * scanning, isEvent maps offsets to event codes and leaves the matching HTML for getHTML, and
 * addChunk routes each chunk into the cell whose offset range holds it. getChunk then lays every
 * cell out on a grid that honours colspan and rowspan and builds an iText Table.
 */
package com.dranedor.plextile;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Cell;
import com.lowagie.text.Element;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Phrase;
import com.lowagie.text.Table;

import java.util.ArrayList;

/**
 * A Textile table: rows of cells, each cell holding the chunks placed in it, rendered as an
 * iText Table.
 */
public class TextileTable extends AbstractTextileChunk {

  /**
   * An empty block whose tag metadata forms the opening table tag; getBlock also returns it.
   */
  private TextileBlock TB = new TextileBlock();
  private TextileParser MyTextileParser = null;
  private int start = 0;
  private int stop = 0;

  /**
   * Event codes: 7 at the table's start, so the text before it is flushed outside, 9 at the
   * first character of each cell's text, 8 at each row's stop and 10 at the table's stop, which
   * is also the last row's stop.
   */
  public static final int TABLE_START = 7;
  public static final int ROW_STOP = 8;
  public static final int CELL_START = 9;
  public static final int TABLE_STOP = 10;

  /**
   * Finished TableRow objects in the order addRow received them; findCell, isEvent and getChunk
   * all walk this list.
   */
  private ArrayList Rows = new ArrayList();
  private ArrayList Cells = new ArrayList(); // cells of the row being parsed
  /**
   * Style for the row still being parsed; null means the row has no style of its own, and addRow
   * resets it.
   */
  private TextileBlock RowStyle = null;

  /**
   * start and stop form an inclusive offset range that findCell matches, while first is the offset
   * that isEvent reports as CELL_START.
   */
  private class TableCell {
    private ArrayList Chunks = new ArrayList();
    private int start = 0;
    private int stop = 0;
    private int first = 0;
    private TextileBlock style = null;
    public TableCell(int start, int stop, int first, TextileBlock style) {
      this.start = start;
      this.stop = stop;
      this.first = first;
      this.style = style;
    }
  }

  /**
   * stop is the offset where isEvent closes this row, and also the table when it equals the
   * table's stop.
   */
  private class TableRow {
    private ArrayList Cells = null;
    private int stop = 0;
    private TextileBlock style = null;
    public TableRow(ArrayList Cells, int stop, TextileBlock style) {
      this.Cells = Cells;
      this.stop = stop;
      this.style = style;
    }
  }

  public TextileTable(TextileParser parser) {
    MyTextileParser = parser;
  }

  public void setStart(int start) {
    this.start = start;
  }

  public void setStop(int stop) {
    this.stop = stop;
  }

  /**
   * The first cell of a row starts at its opening '|', so its text starts one further on.
   */
  public void addCell(int start, int stop, TextileBlock style) {
    int first = start;
    // For a row "|a|b|" whose first cell starts on the '|' at offset 0, first becomes 1, which is
    // the 'a'.
    if (Cells.size() == 0) first++;
    Cells.add(new TableCell(start, stop, first, style));
  }

  public void addRow(int start, int stop) {
    // The Cells list itself goes into the row, so a new list must replace it for the next row.
    // Clearing RowStyle keeps a row style from spreading to later rows.
    Rows.add(new TableRow(Cells, stop, RowStyle));
    Cells = new ArrayList();
    RowStyle = null;
  }

  /**
   * Takes the text before the row's first '|', such as "(cls)." or "{color:red}.".
   */
  public void setRowStyle(String style) {
    String att = style.trim();
    // Only one trailing '.' is cut, so "{color:red}." becomes "{color:red}" before parsing, with a
    // space appended.
    if (att.endsWith(".")) att = att.substring(0, att.length() - 1);
    RowStyle = new TextileBlock();
    RowStyle.parseAttrib(att + " ");
  }

  /**
   * Linear scan over every cell of every row, so the first cell whose range contains i wins. It
   * returns null when no finished row's cell contains i.
   */
  private TableCell findCell(int i) {
    for (int r = 0; r < Rows.size(); r++) {
      ArrayList cells = ((TableRow) Rows.get(r)).Cells;
      for (int j = 0; j < cells.size(); j++) {
        TableCell cell = (TableCell) cells.get(j);
        if ((i >= cell.start) && (i <= cell.stop))
          return cell;
      }
    }
    return null;
  }

  public boolean inTable(int i) {
    return findCell(i) != null;
  }

  public void addChunk(int scanner, AbstractTextileChunk c) {
    TableCell cell = findCell(scanner);
    // A chunk at an offset outside every cell is dropped here.
    if (cell != null)
      cell.Chunks.add(c);
  }

  private String cellTag(TableCell cell) {
    if (cell.style.isHeader()) return "th";
    return "td";
  }

  public int isEvent(int i) {
    // Cleared first, so an offset that is no event leaves getHTML returning "".
    currentHTML = "";
    // The table start is checked before any row or cell, so this offset always reports
    // TABLE_START.
    if (i == start) {
      currentHTML = "<table" + MyTextileParser.applyTagMeta(TB) + ">";
      return TABLE_START;
    }

    for (int r = 0; r < Rows.size(); r++) {
      TableRow row = (TableRow) Rows.get(r);
      // A row's stop is checked before its cells. It closes the row's last cell tag and the row,
      // and also the table when this is the table's stop.
      if (row.stop == i) {
        if (row.Cells.size() > 0)
          currentHTML = "</" + cellTag((TableCell) row.Cells.get(row.Cells.size() - 1)) + ">";
        currentHTML += "</tr>";
        if (i == stop) {
          currentHTML += "</table>";
          return TABLE_STOP;
        }
        return ROW_STOP;
      }
      for (int j = 0; j < row.Cells.size(); j++) {
        TableCell cell = (TableCell) row.Cells.get(j);
        if (cell.first == i) {
          // The first cell opens the row with the row's style, and each later cell first closes
          // the tag of the cell before it.
          if (j == 0) {
            currentHTML = "<tr";
            if (row.style != null) currentHTML += MyTextileParser.applyTagMeta(row.style);
            currentHTML += ">";
          }
          else currentHTML = "</" + cellTag((TableCell) row.Cells.get(j - 1)) + ">";
          currentHTML += "<" + cellTag(cell) + MyTextileParser.applyTagMeta(cell.style) + ">";
          return CELL_START;
        }
      }
    }
    // -1 marks an offset that is no event.
    return -1;
  }

  private boolean handled = false;

  public boolean isHandled() {
    return handled;
  }

  public void setHandled(boolean tmp) {
    handled = tmp;
  }

  /**
   * A colspan or rowspan below 1 counts as 1.
   */
  private static int span(int n) {
    if (n < 1) return 1;
    return n;
  }

  /**
   * Places each cell at the first free column of its row; a rowspan keeps its columns taken in
   * the rows below.
   */
  public Element getChunk() {
    // Summing every cell's colspan bounds how far any row can reach. Every column left of col is
    // already taken when a cell is placed, so col plus its colspan never passes width.
    int width = 0;
    for (int r = 0; r < Rows.size(); r++) {
      ArrayList cells = ((TableRow) Rows.get(r)).Cells;
      for (int j = 0; j < cells.size(); j++)
        width += span(((TableCell) cells.get(j)).style.getColspan());
    }
    boolean taken[][] = new boolean[Rows.size()][width + 1];
    ArrayList Places = new ArrayList();
    int columns = 1;

    for (int r = 0; r < Rows.size(); r++) {
      ArrayList cells = ((TableRow) Rows.get(r)).Cells;
      int col = 0;
      for (int j = 0; j < cells.size(); j++) {
        TableCell cell = (TableCell) cells.get(j);
        while (taken[r][col]) col++;
        int colspan = span(cell.style.getColspan());
        // The rowspan is clipped to the rows left, so a span on the last of two rows covers one
        // row and stays inside taken.
        int rowspan = Math.min(span(cell.style.getRowspan()), Rows.size() - r);
        for (int y = r; y < r + rowspan; y++)
          for (int x = col; x < col + colspan; x++)
            taken[y][x] = true;
        // Each entry holds row, column, colspan and rowspan, in the same order the cells are
        // walked again below, so the counter n picks each cell's own place.
        Places.add(new int[] {r, col, colspan, rowspan});
        col += colspan;
        // columns is the widest right edge seen, at least 1. With rows of 1+1 and 1+2 columns it
        // becomes 3.
        if (col > columns) columns = col;
      }
    }

    try {
      Table table = new Table(columns);
      table.setAutoFillEmptyCells(true);
      table.setPadding(3);
      int n = 0;
      for (int r = 0; r < Rows.size(); r++) {
        TableRow row = (TableRow) Rows.get(r);
        for (int j = 0; j < row.Cells.size(); j++) {
          TableCell cell = (TableCell) row.Cells.get(j);
          int[] place = (int[]) Places.get(n++);

          TextileBlock style = cell.style;
          // A cell with no colour of its own takes its row's style instead, while a cell colour
          // always wins over the row.
          if (!style.isColorSet() && row.style != null) style = row.style;

          Phrase ph = new Phrase();
          for (int k = 0; k < cell.Chunks.size(); k++) {
            AbstractTextileChunk c = (AbstractTextileChunk) cell.Chunks.get(k);
            TextileBlock b = c.getBlock();
            int[] color = null;
            boolean bold = false;
            // The chunk's block is shared with the rest of the paragraph, so the cell's colour
            // and bold apply only while this chunk is made.
            if (b != null) {
              color = b.getColor();
              bold = b.isBold();
              if (style.isColorSet()) style.merge(b);
              // Header cells set bold on each chunk's block for as long as that chunk is made.
              if (cell.style.isHeader()) b.setBold(true);
            }
            Element e = c.getChunk();
            if (b != null) {
              b.setColor(color);
              b.setBold(bold);
            }
            // A chunk that yields no element adds nothing to the cell.
            if (e != null) ph.add(e);
          }

          Cell pc = new Cell(ph);
          pc.setColspan(place[2]);
          pc.setRowspan(place[3]);
          // Each cell goes at the explicit row and column found above, with iText filling any gaps
          // left as empty cells.
          table.addCell(pc, place[0], place[1]);
        }
      }
      return table;
    } catch (BadElementException ex) {
      // The checked iText exception is rethrown unchecked, so callers of getChunk need no throws
      // clause.
      throw new ExceptionConverter(ex);
    }
  }

  /**
   * The HTML left by the latest isEvent call.
   */
  private String currentHTML = "";
  public String getHTML() {
    return currentHTML;
  }

  public TextileBlock getBlock() {
    return TB;
  }

  public String toString() {
    return "";
  }

}
