package com.dranedor.plextile;

public class TagMetaData {
	
	private TextileBlock MetaBlock = null;
	private int skip = 0;
	private int position = 0;
	
	/**
	 * pos is kept as the skip count, position as the tag offset.
	 */
	public TagMetaData(TextileBlock b,int position,int pos)
	{
		MetaBlock = b;
		this.position = position;
		skip = pos;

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
