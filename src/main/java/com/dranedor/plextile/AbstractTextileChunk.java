/*
 * Subclasses supply an iText Element, a string form and their TextileBlock.
 */
package com.dranedor.plextile;

import com.lowagie.text.Element;

public abstract class AbstractTextileChunk {

	public abstract Element getChunk();
	
	public abstract String toString();
	
	public abstract TextileBlock getBlock();
	
}
