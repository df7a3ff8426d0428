package com.dranedor.plextile;

import com.lowagie.text.Chunk;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.dranedor.plextile.util.HTMLFilter;

import java.awt.Color;

/**
 * The Textile class contains info and methods
 * for a single chunk of text
 */
public class TextileChunk extends AbstractTextileChunk {
    /**
     * Style switches, read in getChunk: 0 and 8 bold; 1, 9 and 10 italic; 2 strikethrough; 3
     * underline; 4 superscript; 5 subscript; 6 monospace. Any value above zero means on.
     */
    private int[] settings = new int[11];
    private String data = "";
    private TextileBlock TB = null;
    private TextileParser MyTextileParser = null;

    /**
     * Constructor initializer, this object is used by the TextileParser for
     * parsing Textile-Marked data.
     */

    public TextileChunk(int[] settings, String data, TextileBlock TB, TextileParser MyTextileParser) {

        // Copies the first 11 entries. The caller's array must hold at least that many, and later
        // changes to it do not reach this chunk.
        for (int n = 0; n < 11; n++) {
            this.settings[n] = settings[n];
        }

        this.data = data;

        this.TB = TB;
        this.MyTextileParser = MyTextileParser;
    }

    /** This method returns the Chunk object for iText to display, set text attributes
     * based on Textile style being used.  One TextileChunk is one piece of text between
     * a start and stop Textile tag.
     * @return Returns an iText Element representing the Element object
     */
    @Override
    public Element getChunk() {
        String value = data;

        // Text in "bc" blocks skips quote conversion; the other two passes always run.
        if (!(TB.getTag().equals("bc"))) {
            value = MyTextileParser.quoteConversion(value);
        }

        value = MyTextileParser.finalReplacement(value);
        value = HTMLFilter.reconvertString(value);

        Chunk textChunk = new Chunk(value);
        Font font = null;
        int size = TB.getFontSize();
        boolean boldface = TB.isBold();

        //	Underlined
        if (settings[3] > 0) {
            // Underline beats strikethrough, and both drop bold and italic. Block bold applies
            // only when neither is set.
            font = new Font(Font.TIMES_ROMAN, size, Font.UNDERLINE);
        } else {

			//	Strikethrough
			if (settings[2] > 0) {
                font = new Font(Font.TIMES_ROMAN, size, Font.STRIKETHRU);
            } else if ((settings[0] > 0 || settings[8] > 0) || boldface) {

				//	Bold and italic
				if ((settings[1] > 0 || settings[9] > 0) || settings[10] > 0) {
					font = new Font(Font.TIMES_ROMAN, size, Font.BOLDITALIC);
                } else {
                    font = new Font(Font.TIMES_ROMAN, size, Font.BOLD);
                }
            } else {

				//	Italic
				if (settings[1] > 0 || settings[9] > 0 || settings[10] > 0) {
					font = new Font(Font.TIMES_ROMAN, size, Font.ITALIC);
                } else {
                    font = new Font(Font.TIMES_ROMAN, size, Font.NORMAL);
                }
            }
        }

        //	Set the Correct Color
        int[] t = TB.getColor();
        // The block's color needs three values from 0 to 255, as java.awt.Color requires.
        Color myColor = new Color(t[0], t[1], t[2]);
        font.setColor(myColor);

        //	For Super/Subscript
        if (settings[4] > 0) {
            textChunk.setTextRise(5f);
            // Both scripts shrink the font by 4 points, for example 12 to 8. If both are set, the
            // subscript rise of -3 wins because it is applied last.
            font.setSize(size - 4);

        }
        if (settings[5] > 0) {
            textChunk.setTextRise(-3f);
            font.setSize(size - 4);

        }

        if ((settings[6] > 0 || TB.isMono())) {
            // Only the family changes, so the bold or italic style chosen above is kept.
            font.setFamily("Courier");
        }

        textChunk.setFont(font);

        return textChunk;

    }

    /** Returns the paragraph block this chunk belongs to.
     * @return Returns the TB variable set to the TextileBlock for this TextileChunk.
     */
    @Override
    public TextileBlock getBlock() {
        return TB;
    }

    /** The toString() method is used for debugging, showing the data
     * string of this chunk.
     * @return Returns this TextileChunk represented as a String.
     */
    @Override
    public String toString() {
        return "CHUNK: [" + data + "]";
    }
}
