/*
 * Holds one range's depth, start, stop and type, fixed at construction, plus a list of chunks that
 * setData appends to and getData returns as the same list object.
 */
package ZenteTec.element.Textile;

import java.util.ArrayList;

import com.dranedor.plextile.AbstractTextileChunk;

class DataMap
{
	private ArrayList Chunks = new ArrayList();
	
	private int depth = 0;
	private int start = 0;
	private int stop = 0;
	private int type = 0;
	
	public DataMap(int depth,int start,int stop,int type)
	{
		this.depth = depth;
		this.start = start;
		this.stop = stop;
		this.type = type;
	}
	public void setData(AbstractTextileChunk data)
	{
		Chunks.add(data);
	}
	public int getDepth()
	{
		return depth;
	}
	public ArrayList getData()
	{
		return Chunks;
	}
	public int getStart()
	{
		return start;
	}
	public int getStop()
	{
		return stop;
	}
	public int getType()
	{
		return type;
	}
}
