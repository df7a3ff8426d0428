/*
 * Turns Textile markup into iText PDF content block by block. parseTextile first runs the input
 * through HTMLFilter. Both entry points then decode three character entities, pass the text
 * through makeCodeSafe and findLinkAliases, and split it at blank lines. parseTextileBlock turns
 * each piece into a ComplexBlockRenderer, and rendering starts only after every piece is parsed.
 * One TextileParser serves all blocks and calls, and its links and skips are reset for each block.
 */
package com.dranedor.plextile;

import com.lowagie.text.Document;
import com.dranedor.plextile.util.HTMLFilter;

import java.util.ArrayList;

public class PdfParser {
  
	private TextileParser MyTextileParser;
	
	public PdfParser()
	{
		MyTextileParser = new TextileParser();
	}
	
	/**
	 * "&amp;" is decoded first, so "&amp;#10;" also ends up as a newline.
	 */
	public void parseTextile(String in,Document pdf)
	   {
		  in = HTMLFilter.filter(HTMLFilter.convertString(in));
		  
		  in = in.replaceAll("&amp;","&");
		  in = in.replaceAll("&#10;","\n");
		  in = in.replaceAll("&#13;","");

		 
		  
		  // make code safe.
		  in = MyTextileParser.makeCodeSafe(in);
		  
		  // find reference like links first.
	 	  in = MyTextileParser.findLinkAliases(in+" ");
		
		  // splits blocks.
		  String Blocks[] = in.split("\n\n");
		   
		  // parse each of the blocks	 
		  ArrayList blocks = new ArrayList();
		  // String.split drops trailing empty pieces, and a run of three newlines leaves one
		  // newline at the front of the next piece: "a\n\n\nb" gives "a" and "\nb".
		  for (int i = 0; i < Blocks.length; i++) {
		  blocks.add(parseTextileBlock(Blocks[i]));
		 	}		
		
		  // renders all of the parsed blocks....
		  for (int i=0;i<blocks.size();i++)
		   {
		    BlockRenderer r = (BlockRenderer) blocks.get(i);
		    r.render(pdf);
		   } 
		  
	   }
	
	/**
	 * Same steps as parseTextile without the HTMLFilter pass.
	 */
	public void parseTextileNoFilter(String in,Document pdf)
	   {
		  in = in.replaceAll("&amp;","&");
		  in = in.replaceAll("&#10;","\n");
		  in = in.replaceAll("&#13;","");

		 
		  
		  // make code safe.
		  in = MyTextileParser.makeCodeSafe(in);
		  
		  // find reference like links first.
	 	  in = MyTextileParser.findLinkAliases(in+" ");
		
		  // splits blocks.
		  String Blocks[] = in.split("\n\n");
		   
		  // parse each of the blocks	 
		  ArrayList blocks = new ArrayList();
		  for (int i = 0; i < Blocks.length; i++) {
		  blocks.add(parseTextileBlock(Blocks[i]));
		 	}		
		
		  // renders all of the parsed blocks....
		  for (int i=0;i<blocks.size();i++)
		   {
		    BlockRenderer r = (BlockRenderer) blocks.get(i);
		    r.render(pdf);
		   } 
		  
	   }
	
	/**
	 * A "bc" block becomes one chunk of its whole data. Otherwise ParseTextile is given the
	 * renderer and returns the tag events, and the tag-free text is walked one character at a
	 * time. buffer collects visible characters, and each tag event, link, or list or table
	 * boundary flushes it as a TextileChunk at its position. skip counts the characters to hide.
	 */
	private BlockRenderer parseTextileBlock(String In)
	{
		// reset the array for link aliases.
		MyTextileParser.resetLinks();
		
    	MyTextileParser.resetSkip();
		
    	TextileBlock block = new TextileBlock(In+" ");
    	
		String Data = block.getData();
		
		// nopar is false, so the renderer has a paragraph to render into.
		ComplexBlockRenderer Rs = new ComplexBlockRenderer(block,MyTextileParser,false);
	    
	    // nesting count
	    int count[] = new int[11]; 
	    for (int i = 0; i<count.length;i++)
	    	count[i] = 0;
	    
	    // modifiers
	    String c[] = { "strong" , "em" , "del",
	    		       "ins", "sup", "sub", 
	    		       "code", "span", "b", "i" , "cite" };
	    
	    
        if (block.getTag().equals("bc"))
            Rs.add(new TextileChunk(count,Data,block,MyTextileParser),0);
        else
        {
	    ArrayList events = MyTextileParser.ParseTextile(Data,Rs);
	    Data = MyTextileParser.getTagFreeData();
	    
	    String buffer = "";
	     
	    // parse all the links in before we run through.
	    ArrayList links = MyTextileParser.parseLinks(Data,block.getFontSize());

	    // skip 0 modifies how the renderer handles the text.
	    int skip = 0;
	    // if the color is being set.
	    boolean setColor = false;
	    // span
	    boolean inSpan = false;
	    int[] color = null;
		try
		{
	    for (int p=0;p<Data.length();p++)
	    { 
	    	// Inside a table cell, a row or table stop at the next position hides one more
	    	// character.
	    	if (inSpan&&Rs.isEvent(p+1))
	    	{
	    		if (Rs.lastEvent()==TextileTable.TABLE_STOP||Rs.lastEvent()==TextileTable.ROW_STOP)
                 	skip++;
	    	}

	    	if (Rs.isEvent(p)&&p!=0)
	    	{
	         int eve = Rs.lastEvent();
	          	
	         // Codes 0 through 4 flush the buffer together with the current character, placed at
	         // p-2 for codes 2 and 3 and at p-1 for the rest.
	         if(eve==1||eve==0||eve==2||eve==3||eve==4)
	 		 {
	           if (eve == 3 || eve == 2)
	 			 Rs.add(new TextileChunk(count,buffer+Data.charAt(p),block,MyTextileParser),p-2);
	 		   else	
	           Rs.add(new TextileChunk(count,buffer+Data.charAt(p),block,MyTextileParser),p-1);
	             buffer = "";
	 		 }
	    	 if (eve==TextileTable.CELL_START)
	    	 {
	    		inSpan = true;
	    		Rs.add(new TextileChunk(count,buffer,block,MyTextileParser),p-1);
	            buffer = "";
	    	 }
	    	 else
	    	 if (eve==TextileTable.ROW_STOP||
		         eve==TextileTable.TABLE_STOP||
		         eve==TextileTable.TABLE_START)
	    	 {
	    		Rs.add(new TextileChunk(count,buffer,block,MyTextileParser),p-1); 
          		buffer = "";
	    	 }
	    	 
	    	 
	    	}
	    	
	    	// determine if we want to skip the parsed data
         if (MyTextileParser.getSkip(p)>0)
          {skip+=MyTextileParser.getSkip(p);
         
          }
	    	
	     int val[][];
	     // Closing events are matched in reverse order. The buffer is flushed with a copy of the
	     // block, coloured when the opening tag set a colour, and the modifier's count drops but
	     // never below zero. When it reaches zero, a skip of 1 hides the character at p.
	     for (int i=events.size()-1;i>=0;i--)
	     {
	     val = (int[][]) events.get(i);
         if (val[0][1]==p)
      	  {
        TextileBlock tmpTextileBlock = new TextileBlock (block); 
        if (setColor)
        tmpTextileBlock.setColor(color);
        Rs.add(new TextileChunk(count,buffer,tmpTextileBlock,MyTextileParser),p);
      	 buffer = "";
      	 if (count[val[1][0]]>0)
      	  count[val[1][0]]--;
        if (count[val[1][0]]==0) // resume the parser.
      	  skip = 1;
      	  
        setColor = false;
      	  }
	     }
	    
	     for (int i=0;i<events.size();i++)
	     {
	      val = (int[][]) events.get(i);
	     	  
	      // An opening event drops the last buffered character, takes the skip and any colour from
	      // the tag's attributes, and flushes the buffer before raising the modifier's count.
	      if (val[0][0]==p) // parsed section this does not mean insert html yet.
	     	{
	    	 if (buffer.length()-1>=0)
	    	   buffer = buffer.substring(0,buffer.length()-1);
	         TagMetaData bit = MyTextileParser.hasAttrib(p);
	         
	         if (bit!=null)
	         {
	     	 skip = bit.getSkip();
	     	  if (bit.getBlock().isColorSet())
	     	   {
	     		color = bit.getBlock().getColor();
	     		setColor = true;
	     	   }
	         }
	         Rs.add(new TextileChunk(count,buffer,block,MyTextileParser),p);
	         buffer = "";
	     	 count[val[1][0]]++;
	     	}
	    	}
	     // A skip of n hides n characters starting with this one: set to 3 at p, characters p to
	     // p+2 stay out of buffer.
	     if (skip == 0)  
	      buffer+=Data.charAt(p);
	     
	     
	     if (skip>0)
	      skip--;
	     
	     // add Links in.
	     for (int a=0;a<links.size();a++)
	     {
	      TextileLink link = (TextileLink) links.get(a);	 
	      // A link at p replaces the last buffered character. The text before it is flushed at
	      // p-1, the link is added at p, and the link's skip then hides that many characters after
	      // p.
	      if (link.getPosition()==p)
	       {
		 	skip = link.getSkip();
		    if (buffer.length()>0)
		     Rs.add(new TextileChunk(count,buffer.substring(0,buffer.length()-1),block,MyTextileParser),p-1);
		    else
		     Rs.add(new TextileChunk(count,buffer,block,MyTextileParser),p-1);
		     
		    Rs.add(link,p);
		    buffer = "";
		   }
	     }
	    }
       }catch(Exception e){e.printStackTrace();}
	    
	    
	     
	   // An exception ends the walk after being printed, but whatever remains in buffer is still
	   // flushed at the end of the data.
	   if (buffer.length()>0)
	    Rs.add(new TextileChunk(count,buffer,block,MyTextileParser),Data.length());
        }
	    // returns the renderer required to render it.
	   return Rs;
	}
	
}
