package com.dranedor.plextile;

public class TagMetaData {
	
	private TextileBlock MetaBlock = null;
	private int skip = 0;
	private int position = 0;
	
	/**
	 * position is the tag offset, skip the count of characters to skip there.
	 */
	public TagMetaData(TextileBlock b,int position,int skip)
	{
		MetaBlock = b;
		this.position = position;
		this.skip = skip;

	}
	
	public TextileBlock getBlock()
	{
		return MetaBlock;
	}
	
	public int getPosition()
	{
		return position;
	}
	
	public int getSkip()
	{
		return skip;
	}

}
