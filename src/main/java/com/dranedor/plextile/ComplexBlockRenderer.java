/*
 * Gathers one Textile block's text chunks, lists and tables into a single iText Paragraph and
 * writes it to a Document. buildComplexElements takes the block text one position at a time and
 * runs two scanners: one opens and closes TextileList objects at '#' or '*' markers, and the other
 * opens and closes TextileTable objects at '|'. Both register skip ranges with the shared
 * TextileParser. The closed lists and tables let add route each later chunk into the one whose
 * range holds its position, and let isEvent report their boundaries. render then emits what was
 * gathered, in order.
 */
package com.dranedor.plextile;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;

import java.util.ArrayList;

public class ComplexBlockRenderer extends BlockRenderer {

	/**
	 * Top-level paragraph items in order: chunks outside any list or table, plus each list or
	 * table at the point where its first chunk arrived.
	 */
	private ArrayList Chunks = new ArrayList();
	private Paragraph p;
    private TextileBlock MyTextileBlock;
    private TextileParser MyTextileParser;
    
    private int lastEvent = -1;
	
    /**
     * Closed lists; TableChunks below holds closed tables. add and isEvent search the lists before
     * the tables.
     */
    private ArrayList ListChunks = new ArrayList();
    
    private ArrayList TableChunks = new ArrayList();
    
	public ComplexBlockRenderer(TextileBlock block,TextileParser MyTextileParser,boolean nopar) {
		
		this.MyTextileParser = MyTextileParser;
		this.MyTextileBlock = block;
		
		// add the next paragraph.
		if (!nopar)
		{
			p = new Paragraph();
		
			p.setIndentationLeft(block.getLeftPadding());
			p.setIndentationRight(block.getRightPadding());
			
			// A non-empty ID is registered with the parser as {id, ""} and anchored by a one-space
			// chunk that carries it as a local destination.
			if (block.getID().length()>0)
			  {
                 String dest[] = new String[2];
                 dest[0] = block.getID();
                 dest[1] = "";
                 MyTextileParser.addDestination(dest);
			 	 p.add(new Chunk(" ").setLocalDestination(block.getID()));
			  }
       
			// Any value other than the four alignments keeps the Paragraph default.
			int alignment = block.getAlignment();
		
			if (alignment==TextileBlock.LEFT)
		   	 p.setAlignment(Paragraph.ALIGN_LEFT);
         
			if (alignment==TextileBlock.CENTER)
			 p.setAlignment(Paragraph.ALIGN_CENTER);
		
			if (alignment==TextileBlock.RIGHT)
			 p.setAlignment(Paragraph.ALIGN_RIGHT);
		
			if (alignment==TextileBlock.JUSTIFY)	
			 p.setAlignment(Paragraph.ALIGN_JUSTIFIED);
		}	
	}
	
	private boolean inList = false;
	private TextileList TL = null;
	private int start = 0;
	private int type;
	/**
	 * Token arrays hold {depth index, type}; type is TextileList.NUMERIC or TextileList.BULLET.
	 */
	private int[] StartToken,EndToken;
	private TextileTable TB;
	private TextileBlock CellStyle;
	private boolean inTable;
	private String tableParse = "";
	/**
	 * Line text before the first '|', including the newline on later rows; it is used as the row
	 * style when longer than one character.
	 */
	private String parseRowStyle = "";
	/**
	 * cellcount is 1 after a row's first '|' and rises with each closed cell; rowcount counts
	 * finished rows.
	 */
	private int cstart,rstart,cellcount,rowcount;
	/**
	 * A '|' opens a table only while this holds: an unbracketed space clears it and a newline
	 * restores it.
	 */
	private boolean validTableStart = true;
	
	/**
	 * Tracks one open '{', '(' or '[' at a time, so spaces inside attributes keep validTableStart;
	 * nesting isn't counted.
	 */
	private boolean inBrackets;
	private char openBracket = ' ';
	
	/**
	 * Outside a list, a marker at position opens a TextileList whose attributes begin after the
	 * marks: depth index plus 1 at the start of text with no leading newline, plus 2 elsewhere.
	 * Inside a list, a newline with no marker after it, or the last character, closes the list,
	 * while another marker closes the current item and starts the next. Returns parseTable's
	 * answer for the same character.
	 */
	synchronized public boolean buildComplexElements(char data,int position,String Text)
	{
		
		if (inList)
		{
			
			 // next element is not a token therefore
				// save the list
			 if ((Text.charAt(position)=='\n' && (EndToken=checkForToken(position,Text))==null) || position==Text.length()-1)
 {
          ListChunks.add(TL);
          
          if (Text.charAt(position)=='\n')
        	TL.insertElement(StartToken[0],start,position-2,StartToken[1]);
          else
          {
        	TL.insertElement(StartToken[0],start,position-1,StartToken[1]);  
          }  
          
		  TL.setStop(position);
		  inList = false;
 }
			 else
             if(( EndToken=checkForToken(position,Text)) != null)
               {
				// there is another element in the list
                // therefore we need to keep this one too.
				int sk[] = new int[2];
                // The skip covers the newline and all the marks, depth index plus 2 characters: 3
                // for "\n## ".
                sk[0] = position;
                sk[1] = EndToken[0]+2;
                MyTextileParser.addSkip(sk);
			   TL.insertElement(StartToken[0],start,position-1,StartToken[1]);
			   start = position;
			   StartToken = EndToken;
		       }
			
		}
		else
		{
		if ((StartToken=checkForToken(position,Text))!= null)
		 {
		  if (position==0)
		    {  
			 if (Text.charAt(0)!='\n')  
			  TL = new TextileList(getListAttrib(position,position+StartToken[0]+1,Text),MyTextileParser,StartToken[1],StartToken[0]);	
		    else
		     TL = new TextileList(getListAttrib(position,position+StartToken[0]+2,Text),MyTextileParser,StartToken[1],StartToken[0]);
			}
         else
		    TL = new TextileList(getListAttrib(position,position+StartToken[0]+2,Text),MyTextileParser,StartToken[1],StartToken[0]);
			
		TL.setStart(position);	
		
		inList = true;
		start = position;
		}
		}
		  
		return parseTable(data,position,Text);
	}
	
	
	public int[] checkForToken(int position,String data)
	{
		int tmp;
		if ((tmp=isNumericToken(position,data)) >= 0)
		  {
			int[] ret = new int[2];
			ret[0] = tmp;
			ret[1] = TextileList.NUMERIC;
			return ret;
		  }
		else
	 	if ((tmp=isBulletToken(position,data)) >=0)
	 	  {
	 		int[] ret = new int[2];
			ret[0] = tmp;
			ret[1] = TextileList.BULLET;
			return ret;
	 	  }
		
		return null;
	}
    /**
     * Asks findString for one to eight '#' marks followed by a space, '(', '[' or '{', shortest
     * first, and returns the number of marks minus one, so "## " gives 1, or -1 if none match.
     * Patterns begin with a newline except at position 0 of text that doesn't start with one.
     */
    private int isNumericToken(int position,String data)
    {
        char start = data.charAt(position);
     	
    	String number = "#";
    	
    	for (int i=0; i<8;i++)
    	{
    		String st1 = "";
    	 
    	if (position==0&&data.charAt(0)!='\n')  
    	 st1 = number;	
        else
    	 st1 ="\n"+number;
    	if (MyTextileParser.findString(position,start,data,st1+" ")!=null)
			return i;
  		
    	if (MyTextileParser.findString(position,start,data,st1+"(")!=null)
			return i;
			
    	if (MyTextileParser.findString(position,start,data,st1+"[")!=null)
			return i;
			
    	if (MyTextileParser.findString(position,start,data,st1+"{")!=null)
			return i;
		
    	number=number+"#";
    	}
        return -1;
    }
   
    /**
     * Same search, using '*' marks.
     */
    private int isBulletToken(int position,String data)
    {
        char start = data.charAt(position);
     	
    	String number = "*";
    	
    	for (int i=0; i<8;i++)
    	{
    		String st1 = "";
    	 
    	if (position==0&&data.charAt(0)!='\n')  
    	 st1 = number;	
        else
    	 st1 ="\n"+number;
   		
    	if (MyTextileParser.findString(position,start,data,st1+" ")!=null)
    	 return i;
  		
    	if (MyTextileParser.findString(position,start,data,st1+"(")!=null)
    	 return i;
			
    	if (MyTextileParser.findString(position,start,data,st1+"[")!=null)
    	 return i;
			
    	if (MyTextileParser.findString(position,start,data,st1+"{")!=null)
    	 return i;
		
    	number=number+"*";
    	}
        return -1;
    }
    
    /**
     * Parses attributes at position into a new TextileBlock and registers a skip from start over
     * the marks and attributes: start 5, position 8 and "(x)" give {5, 2+3} = {5, 5}. With null
     * attributes the skip is position-start and parseAttrib isn't called.
     */
    public TextileBlock getListAttrib(int start,int position,String data)
    {
    	TextileBlock Bl = new TextileBlock();
    	
    	String att = MyTextileParser.parseAttrib(position,data);
    	
    	int sk[] = new int[2];
    	sk[0] = start;
    	
    	if (att != null&&att.length() != 0)
         sk[1] = sk[1]+att.length()-1;
    	
    	sk[1] = sk[1]+(position-start);
    	
    	MyTextileParser.addSkip(sk);
    	
    	if (att!=null)
    	 Bl.parseAttrib(att);
    	
    	return Bl;
    }
    

    /**
     * Returns true for every character inside a table, including the '|' that opens it and the
     * character that closes it. Outside tables it tracks brackets, validTableStart and the
     * row-style prefix.
     */
    private boolean parseTable(char data,int position,String Text)
    {
         
    		if (inTable)
    		{
        	if (data=='\n'||position==Text.length()-1)
    		   {
    			
    			// The table goes on only if the next line starts with '|'. Otherwise it ends at
    			// this position when a '|' precedes it, or at the last cell start, which leaves
    			// trailing text outside.
    			if (position==Text.length()-1||Text.charAt(position+1)!='|')
    			  {
    			   if (Text.charAt(position-1)=='|') {
    				   inTable = false;
    				   TB.setStop(position);
    		           TB.addRow(rstart,position);
    			   }else
    			   {
    				 inTable = false;
    		         TB.setStop(cstart);
    		         TB.addRow(rstart,cstart);
    			   }
    		         TableChunks.add(TB);
    			  }
    			else
    			{
    		     TB.addRow(rstart,position);
    		     rstart = position;
    			}
    			tableParse ="";
    	         cstart = position+1;
    	         cellcount = 0;
    	         parseRowStyle = "";
    	         rowcount++;
    		   }
    	         else
    	        if (data=='|'&&cellcount!=0)
    	         {
    	        	
    	         // A later '|' closes a cell: attributes are parsed from tableParse past its
    	         // leading '|', and a skip hides that '|' together with any attribute and
    	         // row-style text. For "|a|" at 0 with no attributes, the skip is {0, 1} and the
    	         // cell is 0..2.
    	         CellStyle = new TextileBlock();
    	          
    	         String CStyle = null;
    	         
    	         if (tableParse.charAt(0)!='\n')
    	           CStyle = MyTextileParser.parseAttribComplex(1,tableParse);
    	         else
      	           CStyle = MyTextileParser.parseAttribComplex(2,tableParse);
     	         
    	    	 int sk[] = new int[2];
    	         sk[0] = cstart;
    	       	
    	         if (CStyle!=null&&CStyle.length()>0)
    	            sk[1] = CStyle.length();
    	    
    	         
    	       	 if (parseRowStyle.length()>1)
    	       		 TB.setRowStyle(parseRowStyle);
    	       	 
    	       	 // Other cells widen the skip by the row-style length minus one. The first cell of
    	       	 // the first row, whose style text comes before the table start, also moves the
    	       	 // skip start back by that amount.
    	       	 if (parseRowStyle.length()>0&&!(cellcount==1&&rowcount==0))
    	       		sk[1] = sk[1]+parseRowStyle.length()-1;
    	       	 else 
    	       	  if (cellcount==1&&rowcount==0&&parseRowStyle.length()>0)
    	       	  {
    	       		sk[0] = sk[0]-(parseRowStyle.length()-1);
    	       		sk[1] = sk[1]+parseRowStyle.length()-1;
    	       	  }
    	       	  
    	       	 // Stepping the start back one and widening by one puts the '|' before the cell
    	       	 // inside the skip; at 0 only the width grows.
    	       	 if (sk[0]>0)
    	       	  sk[0]--;
    	       	   
    	       	 sk[1]++;
    	     
    	        
    	       	 // The first cell of a later row, or of a styled first row, skips one more
    	       	 // character.
    	       	 if (cellcount==1&&(rowcount!=0||parseRowStyle.length()>0))
    	       		sk[1]++;
    	         
    	       	 
    	       	 MyTextileParser.addSkip(sk);
    	         
    	         if (CStyle!=null)
    	         {
    	        	 CStyle = CStyle.substring(0,CStyle.length()-1)+" ";
    	            
    	          CellStyle.parseAttrib(CStyle);
    	          
    	         }
    	         
    	          TB.addCell(cstart,position,CellStyle);
    	       
    	          tableParse = "";
    	          cstart = position+1;
    	          cellcount++;
    	           
    	          parseRowStyle = "";
    	          
    	         }
                else
    	         if (cellcount==0&&data=='|')
    	         { 
    	        	 cellcount++;
    	         }
    		    
    	   // Before a later row's first '|', characters collect as row style, starting with the
    	   // newline; after it they collect as cell text.
    	   if (cellcount==0&&rowcount!=0)
    			    parseRowStyle +=data;
    		 
    	   if (cellcount>0)
    		  tableParse +=data;
    	   
    	   return true;
    		 
    		}
    	else
    		{
    		if (data=='|'&&validTableStart)
    		  {
    			TB = new TextileTable(MyTextileParser);
    			TB.setStart(position);
    	      
    		   	cstart = position;
    	       	rstart = 	position;
    	       	rowcount = 0;	
    	        cellcount = 1;
    	       	inTable = true;
    	       	tableParse = "|";
    	       	
    	        return true;
    		  }
    	    else
    	     if (data=='{'&&!inBrackets)
    		   {
    	    	inBrackets = true;
    	    	openBracket = '{';
    		   }	 
    	     else
    		  if (data=='('&&!inBrackets)
    		  {
    		  	inBrackets = true;
    		  	openBracket = '(';
    		  }
    		  else
    		   if (data=='['&&!inBrackets)
    		   {
    		   	inBrackets = true;
    		   	openBracket = '[';    
    		   }
    		   else
    		  	if (data=='}'&&openBracket=='{')
    		   	 inBrackets = false;
    		  	else
    		  	 if (data==')'&&openBracket=='(')
    			  inBrackets = false;
    		  	 else 
    			  if (data==']'&&openBracket=='[')
    			  inBrackets = false;
    			  
    		// A newline re-arms table detection and starts the new row-style text with itself.
    		if (data==' '&&!inBrackets)
    		  {
    			parseRowStyle = "";
    			validTableStart = false;
    		  }
    		else
    		 if (data=='\n')
    		  {
    		  validTableStart = true;
    		  parseRowStyle = "";
    		  }
    		
    		if (validTableStart)
    		 parseRowStyle+=data;
    		
    		}
    	return false;
    }
    
    
	
	/**
	 * Routes a chunk by position. The first list whose range holds the position takes the chunk
	 * and then stands in for it, so a list inside a table is passed to the table. A chunk in no
	 * list or table goes straight into Chunks. Otherwise the list or table itself goes into Chunks
	 * if it isn't yet marked handled, and is marked then.
	 */
	public void add(AbstractTextileChunk chunk, int position) {
		
		boolean isList = false;
        
		TextileList TL = null;
		for (int i=0;i<ListChunks.size();i++)
		{
		  TL = (TextileList)ListChunks.get(i);
		  
		   if (TL.inList(position))
			{
		      TL.addChunk(position,chunk);
		      isList = true;
			}
		   
		   if (isList)
		 	{
			   chunk = TL;
			   break;
		 	}
		}
       
		TextileTable TB = null;
		
		for (int i=0;i<TableChunks.size();i++)
		{
			TB = (TextileTable) TableChunks.get(i);
			
			if (TB.inTable(position))
			{
			  TB.addChunk(position,chunk);
			  isList = true;
			  TL = null;
			}
			
			if (isList)
				break;
		}
		
		
		if (isList == false)
		              Chunks.add(chunk);
		else
			if (TL!=null&&!TL.isHandled())
		     {
		      TL.setHandled(true);
		      Chunks.add(TL);
		     }	else
		    if (TB!=null&&!TB.isHandled())
		    {
		    	TB.setHandled(true);
		        Chunks.add(TB);
		    } 
		
	}

	/**
	 * Checks every list, then every table. The first non-negative code goes to lastEvent and that
	 * object's HTML to currentHTML. With no event both stay unchanged and the result is false.
	 */
	public boolean isEvent(int position) {
		int val=-1;
		
		for (int i=0;i<ListChunks.size();i++)
		{
		   TextileList TL = (TextileList)ListChunks.get(i);
		   if ((val=TL.isEvent(position))>=0)
		     {
			  currentHTML = TL.getHTML(); 
			  lastEvent = val;
		      return true;
		     }
		}
		
		for (int i=0;i<TableChunks.size();i++)
		{
			TextileTable TB = (TextileTable) TableChunks.get(i);
			if ((val=TB.isEvent(position))>=0)
			 {
				currentHTML = TB.getHTML();
			    lastEvent = val;
				return true;   
			 }
		}
		return false;
	}
	private String currentHTML="";
	public String getHTML(int position) {
		
		return currentHTML;
	}
	

	/**
	 * Adds the iText element of each AbstractTextileChunk in Chunks to the paragraph in order,
	 * skipping other objects, then writes the paragraph and a newline. Exceptions are printed and
	 * swallowed, so a failure ends this block without stopping the caller's later blocks.
	 */
	public void render(Document document) {
		
		try
		{
		for (int i=0;i<Chunks.size();i++)
		 {
		 Object chunk = Chunks.get(i);
		 
		 if (chunk instanceof AbstractTextileChunk)
		  {
		  AbstractTextileChunk tmp = (AbstractTextileChunk) chunk;	 
		  p.add(tmp.getChunk());
		  }
		 }
		
		document.add(p);
		document.add(Chunk.NEWLINE);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public int lastEvent()
	{
		return lastEvent;
	}

	

}
