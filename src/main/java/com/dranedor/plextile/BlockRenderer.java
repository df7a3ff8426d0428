package com.dranedor.plextile;

import com.lowagie.text.Document;

/**
 * A parsed Textile block that knows how to place itself in a Document.
 */
public abstract class BlockRenderer {

	public abstract void render(Document document);
	
}
