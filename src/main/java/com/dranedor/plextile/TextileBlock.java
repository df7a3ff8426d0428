package com.dranedor.plextile;

/**
 * Each Paragraph in a Document can have its own Alignment, Color,
 * Spacing properties, and tags.
 */
public class TextileBlock {
	/**
	 * Table cell flags. Only parseAttrib sets them, from the "_", backslash-number and
	 * slash-number modifiers.
	 */
	private boolean isHeader = false;
	private int colspan = 0;
	private int rowspan = 0;

	private String data = "";
	private String blocktag = "p";
	private int alignment = 0;
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int CENTER = 2;
	public static final int JUSTIFY = 3;

	/**
	 * Black by default. The array is passed by reference through getColor, setColor, merge and the
	 * copy constructor. parseColor writes hex and RGB values into it in place, so blocks sharing
	 * it change together.
	 */
	private int[] color = {0,0,0};
	private int fontsize = 12;
	private int leftpadding = 0;
	private int rightpadding = 0;

	/**
	 * Matched to ColorValue by index. parseColor tries the names in this order and takes the first
	 * one found in the color value, so the order matters: "DARK BLUE" comes before "BLUE".
	 */
	public static final String[] ColorName = {"DARK BLUE","DARK RED","BLUE","RED","GREEN","PURPLE","GRAY","PINK"};
	public static final int[][] ColorValue = {{0,0,153},{153,0,0},{0,0,255},{255,0,0},{51,153,0},{153,51,153},{204,204,204},{255,51,255}};

	private boolean bold = false;
	private boolean mono = false;
	private boolean colorset = false;
	private String  style = "";
	private String  language = "";
	private String  Class = "";
	private String  id = "";
	private boolean footnote = false;

	/**
	 * Creates an empty paragraph block with default attributes.
	 */
	public TextileBlock() {

	}

    /** This method allows you to copy an existing TextileBlock object and apply its attributes
     * to a new object.
     * @param TB The TextileBlock to clone
     */
    public TextileBlock(TextileBlock TB) {
	// breakcount keeps its default: getData puts the leading newline in front of the text, so
	// the copy holds it inside its data.
	data = TB.getData();
	blocktag = TB.getTag();
	alignment = TB.getAlignment();
	// The same array is shared, not copied.
	color = TB.getColor();
	fontsize = TB.getFontSize();
	leftpadding = TB.getLeftPadding();
	rightpadding = TB.getRightPadding();
	footnote = TB.footnote;
	isHeader = TB.isHeader();
	colspan = TB.getColspan();
	rowspan = TB.getRowspan();
	bold = TB.isBold();
	mono = TB.isMono();
	colorset = TB.isColorSet();
	style = TB.getStyle();
	language = TB.getLanguage();
	Class = TB.getBlockClass();
	id = TB.getID();

    }
    /**
     * Zero or one, because a whole run of leading newlines counts once. For "\n\n\np. Hi"
     * breakcount is 1, and getData restores a single newline.
     */
    private int breakcount = 0;
/**
	 * The data in this version of plextile is stored with the tag it contains, so this
	 * object parses the data string and, if it is in fact a paragraph block, will parse
	 * out the tag and the rest of the paragraph data
	 *
	 * @param data String containing the paragraph data
	 */
	public TextileBlock(String data) {

	  int leading = 0;

	  // Null or empty input keeps every default, including the empty data string.
	  if (data == null || data.length() == 0) {
	    return;
	  }

	  while(leading < data.length() && data.charAt(leading) == '\n') {
	    leading++;
	  }

	  if (leading > 0) {
	    breakcount++;
	    data = data.substring(leading,data.length());
	  }

	  // Any exception here is swallowed. Fields already assigned keep their values and the rest
	  // stay at their defaults.
	  try {
	    // Shared by every branch below. Each branch whose tag matches appends what it reads
	    // before the first '.'.
	    String attrib = "";

	    // Input shorter than three characters is never treated as a tag.
	    if (data.length()>=3) {
	      //	Blockquote
	      boolean hit = false;

	      // Characters after the tag and before the first '.' are attributes, and everything after
	      // that '.' is the text, leading space included. "bq(note). Hi" gives attrib "(note)" and
	      // data " Hi". Without a '.' the branch sets nothing.
	      if (isTag(data,"bq")) {
		boolean hit2 = false;
		String bquote = "";
		for (int x=0;x<data.length();x++) {
		  if (hit2) {
		    bquote = bquote + data.charAt(x);
		  } else {
		    if (x > 1 && (data.charAt(x)!='.')) {
		      attrib = attrib + data.charAt(x);
		    }
		  }
		  if (data.charAt(x) == '.') {
		    hit2 = true;
		  }
		}

		if (hit2) {
		  leftpadding = 50;
		  this.data = bquote;
		  hit = true;
		  blocktag = "blockquote";
		}

	      }

	      //	Monospaced
	      if (isTag(data,"bc")) {
		boolean hit2 = false;
		String pre = "";

		for (int x=0;x<data.length();x++) {
		  if (hit2) {
		    pre = pre + data.charAt(x);
		  } else {
		    if (x > 1 && (data.charAt(x)!='.')) {
		      attrib = attrib + data.charAt(x);
		    }
		  }

		  if (data.charAt(x) == '.') {
		    hit2 = true;
		  }

		}

		if (hit2) {
		  this.data = pre;
		  hit = true;
		  blocktag = "bc";
		  mono = true;
		}
	      }

	      //	Paragraph
	      if (isTag(data,"p")) {

		boolean hit2 = false;
		String para = "";

		int x=0;

		for (x=0;x<data.length();x++) {
		  if (hit2) {
		    para = para + data.charAt(x);
		  } else {
		    if (x > 0 && (data.charAt(x)!='.')) {
		      attrib = attrib + data.charAt(x);
		    }
		  }
		  if (data.charAt(x) == '.') {
		    hit2 = true;
		  }
		}

		if (hit2) {
		  this.data = para;
		  hit = true;
		  blocktag = "p";
		}
	      }

	      //	Preformat
	      if (isTag(data,"pre")) {
		boolean hit2 = false;
		String pre = "";

		for (int x=0;x<data.length();x++) {
		  if (hit2) {
		    pre = pre + data.charAt(x);
		  } else {
		    if (x > 2 && (data.charAt(x)!='.')) {
		      attrib = attrib + data.charAt(x);
		    }
		  }

		  if (data.charAt(x) == '.') {
		    hit2 = true;
		  }

		}

		if (hit2) {
		  this.data = pre;
		  hit = true;
		  blocktag = "pre";
		}
	      }

	      // Headers
	      String substring;

	      // Only h0 to h6 are recognized. Font size drops with the level: h1 gives 18-1 = 17 and
	      // h6 gives 12.
	      for (int x=0;x<7;x++) {
		if (isTag(data,"h" + x)) {
		  boolean hit2 = false;
		  String head = "";

		  for (int y=0;y<data.length();y++) {
		    if (hit2) {
		      head = head + data.charAt(y);
		    } else {
		      if (y > 1 && (data.charAt(y)!='.')) {
			attrib = attrib + data.charAt(y);
		      }
		    }

		    if (data.charAt(y) == '.') {
		      hit2 = true;
		    }

		  }

		  if (hit2) {
		    this.data = head;
		    fontsize = 18-x;
		    bold = true;
		    hit = true;
		    blocktag = "h" + x;
		    break;
		  }

		}
	      }

	      // HIGH END Footnotes (100 - 255)
	      if ((hit == false) && (data.length()>=6)) {
		substring = data.substring(0,5);

		for (int x=100;x<256;x++) {
		  if (substring.equals("fn" + x)) {
		    boolean hit2 = false;
		    String para = "";

		    for (int y=0;y<data.length();y++) {
		      if (hit2) {
			para = para + data.charAt(y);
		      } else {
			if (y > 4 && (data.charAt(y)!='.')) {
			  attrib = attrib + data.charAt(y);
			}
		      }
		      if (data.charAt(y) == '.') {
			hit2 = true;
		      }
		    }

		    if (hit2) {
		      this.data = para;
		      hit = true;
		      // The footnote flag also changes how parseAttrib counts padding parentheses.
		      id = "fn" + x;
		      Class = "footnote";
		      footnote = true;
		      blocktag = "p";
		      break;
		    }
		  }
		}
	      }
	      // MID RANGE Footnotes (10 - 99)
	      if ((hit==false) && data.length()>=5) {
		substring = data.substring(0,4);

		for (int x=10;x<100;x++) {

		  if (substring.equals("fn" + x)) {
		    boolean hit2 = false;
		    String para = "";

		    for (int y=0;y<data.length();y++) {
		      if (hit2) {
			para = para + data.charAt(y);
		      } else {
			if (y > 3 && (data.charAt(y)!='.')) {
			  attrib = attrib + data.charAt(y);
			}
		      }
		      if (data.charAt(y) == '.') {
			hit2 = true;
		      }
		    }

		    if (hit2) {
		      this.data = para;
		      hit = true;
		      id = "fn" + x;
		      Class = "footnote";
		      footnote = true;
		      blocktag = "p";
		      break;
		    }
		  }
		}
	      }
	      // LOW RANGE Footnotes (1 - 9)
	      if ((hit==false) && data.length()>=4) {
		substring = data.substring(0,3);

		for (int x=1;x<10;x++) {
		  if (substring.equals("fn" + x)) {

		    boolean hit2 = false;
		    String para = "";

		    for (int y=0;y<data.length();y++) {
		      if (hit2) {
			para = para + data.charAt(y);
		      } else {
			if (y > 2 && (data.charAt(y)!='.')) {
			  attrib = attrib + data.charAt(y);
			}
		      }
		      if (data.charAt(y) == '.') {
			hit2 = true;
		      }
		    }

		    if (hit2) {
		      this.data = para;
		      hit = true;
		      id = "fn" + x;
		      Class = "footnote";
		      footnote = true;
		      blocktag = "p";
		      break;
		    }
		  }
		}
	      }



	      // Unrecognized input keeps its full text and the default "p" tag.
	      if (hit == false) {
		this.data = data;
	      }

	    } else {
	      this.data = data;
	    }

	    if (attrib.length() > 0) {
	      // The trailing space stops String.split from dropping the last piece. Without it, "[en]"
	      // splits on "]" into a single piece and the language is lost.
	      parseAttrib(attrib + " ");
	    }

	  } catch(Exception ex) {
	  }
	}
	/**
	 * True when data starts with the tag followed by an attribute or the '.' that ends it, so
	 * text such as "people say hi." or "preview it." is not read as a tag.
	 */
	private boolean isTag(String data,String tag) {
		return data.startsWith(tag)&&data.length()>tag.length()&&"({[&=).".indexOf(data.charAt(tag.length()))>-1;
	}

   /** Gives the passed block this block's color, unless that block
	* already has its own color set.
	* @param TB The TextileBlock to receive the color
	*/
	public void merge(TextileBlock TB) {
		// Hands over this block's array itself. A block whose color was already parsed keeps its
		// own.
		if (!(TB.isColorSet())) {
			TB.setColor(color);
		}
	}


	/** This method parses the HTML attributes for this paragraph block,
	 * if there are any
	 * @param attrib A String set to the attributes for this paragraph
	 */
	public void parseAttrib(String attrib) {

		// These locals shadow the fields. A field is overwritten only when its local ends up
		// non-empty, except alignment, which is always written.
		String language = "";
		String style = "";
		String Class = "";
		String id = "";

		int alignment = 0;

		/*
		 * 	Column Span
		 *	Row Span
		 */
		// Counted down, so "\12" is read as 12 before "\1" can match it.
		for (int x=19;x>0;x--) {
			if (attrib.indexOf("\\" + x) > -1) {
				colspan = x;
				attrib = attrib.replaceAll("\\\\" + x,"");
			}

			if (attrib.indexOf("/" + x) > -1) {
				rowspan = x;
				attrib = attrib.replaceAll("/" + x,"");
			}
		}

		// 	TABLE: Header
		if (attrib.indexOf("_") >-1) {
			attrib = attrib.replaceAll("_","");
			isHeader = true;
		}
		
		//	Vertical Modifiers
		if (attrib.indexOf("~") >-1) {
			attrib = attrib.replaceAll("~","");
			style = style + "vertical-align:bottom;";

		}

		if (attrib.indexOf("^") >-1) {
			// '^' is a regex anchor and needs the escape; '~' and '_' do not.
			attrib = attrib.replaceAll("\\^","");
			style = style + "vertical-align:top;";

		}


	    try {
			/*	Language Modifiers	*/
			String texts[] = attrib.split("\\[");

			// The first bracketed text is the language: "[fr]" gives "fr".
			if (texts.length > 1) {
			  for (int y=0;y<texts.length;y++) {
				String texts2[] = texts[y].split("]");
				if (texts2.length > 1) {
					language = texts2[0];
					break;
				}
			  }
			  }

			/*	CSS Style Modifiers	*/
			texts = attrib.split("\\{");
			// Only the first braced block is kept, appended after any vertical-align rules.
			if (texts.length > 1) {
			  for (int y=0;y<texts.length;y++) {
				String texts2[] = texts[y].split("\\}");
				if (texts2.length > 1) {
					style = style + texts2[0];
					break;
				}
			  }
			}

			/*	Class and ID modifiers */
			String classAndId="";
			boolean capture = false;
			for (int y=0;y<attrib.length();y++) {
		 		 if ((attrib.charAt(y)==')')&&capture) {
					capture = false;
					break;
				 }

				  if (capture) {
					 classAndId = classAndId + attrib.charAt(y);
					}
				  // A '(' directly after 'b' or 'B' does not open a class, so "rgb(" inside a
				  // style is passed over. Capture runs to the next ')'; one left open names nothing.
				  if ((attrib.charAt(y)=='(')&&(y==0||((attrib.charAt(y-1)!='b')&&attrib.charAt(y-1)!='B')))
					{
				 		capture = true;

				}
			}

			// "(big)" sets class "big", "(#top)" sets id "top", and "(big#top)" sets both.
			if (classAndId.length()>0&&!capture) {
				if (classAndId.charAt(0)=='#') {
					id = classAndId.substring(1,classAndId.length());
				} else {
                    texts = classAndId.split("#");
                    if (texts.length>1) {
                        Class = texts[0];
                        id = texts[1];
                        } else {
                    Class = classAndId;
				}
				}
			}

			/*	Left/Right/Center/Justify	*/
			boolean go = true;
			String mydata = "";

			// Keeps only the characters outside (), [] and {}, spaces dropped.
			for (int i=0;i<attrib.length();i++) {

				if ((attrib.charAt(i)=='(')||
				(attrib.charAt(i)=='[')||
				(attrib.charAt(i)=='{')) { go=false; }

				if ((attrib.charAt(i)==')')||
				(attrib.charAt(i)==']')||
				(attrib.charAt(i)=='}')) { go=true; }

				if (go && (attrib.charAt(i)!=')')
				&&
				(attrib.charAt(i)!=']')
				&&
				(attrib.charAt(i)!='}')
				&&
				(attrib.charAt(i)!='(')&&
				(attrib.charAt(i)!='[')&&
				(attrib.charAt(i)!='{')&&
				(attrib.charAt(i)!=' ')

				) {
					mydata = mydata + attrib.charAt(i);
				}
			}

			// Alignment markers arrive HTML-escaped
			if (mydata.equals("&lt;")) {
				// The leftover text must equal a marker exactly; anything else leaves alignment at
				// LEFT with no text-align rule. Each rule starts with ';', so "{color:red}="
				// becomes "color:red;text-align:center".
				alignment = LEFT;
				style = style + ";text-align:left";
			} else if (mydata.equals("&gt;")) {
				alignment = RIGHT;
				style = style + ";text-align:right";
			} else if (mydata.equals("=")) {
				alignment = CENTER;
				style = style + ";text-align:center";
			} else if (mydata.equals("&lt;&gt;")) {
				alignment = JUSTIFY;
				style = style + ";text-align:justify";
			}

			//	Right and Left Padding Modifiers
			int lefttabs = 0;
			int righttabs = 0;

			// Each '(' outside {} adds one em of left padding and 8 to leftpadding, and each ')'
			// does the same on the right. "((" gives padding-left:2em and +16.
			boolean inStyle = false;
			for (int y=0;y<attrib.length();y++) {
				if (attrib.charAt(y)=='{') { inStyle = true; }
				if (attrib.charAt(y)=='}') { inStyle = false; }
				if (inStyle) { continue; }

				if (attrib.charAt(y)=='(') {
					lefttabs++;
				}

				if (attrib.charAt(y)==')') {
					righttabs++;
				}
			}

			// The parentheses around a class or id are not padding, so one of each is subtracted,
			// and "(big)(" leaves one em on the left. For footnotes nothing is subtracted.
			if ((Class.length()>0)||
			(id.length()>0)) {
				if (footnote==true) {

				} else {
					lefttabs--;
					righttabs--;
				}
			}

			if (lefttabs > 0) {
			  leftpadding+=(8*lefttabs);
			  style = style + ";padding-left:" + lefttabs + "em";
			}
			if (righttabs > 0) {
			  rightpadding+=(8*righttabs);
			  style = style + ";padding-right:" + righttabs + "em";
			}
			if (Class.length()>0) {
			  this.Class = Class;
			}

			if (id.length()>0) {
			  this.id = id;
			}
			if (style.length()>0) {
			  this.style = style;
			}
			this.alignment = alignment;
			if (language.length()>0) {
			  this.language = language;
			}
			/*	Scan for Basic Colors	*/
			if (style.length()>0) {

			  // The COLOR: key and the color names are matched in upper case.
			  parseColor(style.toUpperCase() + " ");
			}            // Uppercase data

		} catch (Exception ex) {

		}
	}



   /** This method scans an upper-cased style string for a COLOR: setting,
   * given as a hex value, an RGB() value or a color name, and stores it
   * as this block's color.
   * @param data The upper-cased style data to scan.
   */
   public void parseColor(String data) {

	try {
	String mybuffer = "";

	// "BACKGROUND-COLOR:" and the like are not the text color.
	String rgbs[] = data.split("(?<!-)COLOR:");

	if (rgbs.length <= 1) {
		return;
	}

	// Set before the value is checked, so even an unreadable color counts as set and merge will
	// not overwrite it.
	colorset = true;
	// Only the value after the first "COLOR:", up to its ';', is searched for a hex, RGB or name.
	mybuffer = rgbs[1].split(";")[0];

	rgbs = mybuffer.split("#");

	if (rgbs.length > 1) {

		mybuffer = rgbs[1];

		if(mybuffer.length()<6) {
		    return;
		}

		String twoDigit = "";
		int hit = 0;

		// Two hex digits per channel. Letters are shifted down by 7, so 'A' (65) lands at 58, ten
		// above '0'. "#FF8000" gives 255, 128, 0. Only upper-case digits work, which is why the
		// input is upper-cased.
		for (int y=0;y<6;y++) {
		  twoDigit = twoDigit + mybuffer.charAt(y);

		  if (((y+1) % 2) == 0) {

		    char highChar = twoDigit.charAt(0);
		    char lowChar = twoDigit.charAt(1);

		    if (highChar >= 65) { highChar -= 7; }
		    if (lowChar >= 65) { lowChar -= 7; }

		    int highValue = highChar - 48;
		    int lowValue = lowChar - 48;
		    color[hit] = (highValue * 16) + lowValue;

		    twoDigit = "";
		    hit++;                    // increase to next set of rgb
		  }
		}

		return;

	}

	rgbs = mybuffer.split("RGB\\(");

	if (rgbs.length <= 1) {

	  for (int x=0;x<ColorName.length;x++) {

	    // The table row itself is stored, so this block's color is that shared row.
	    int hit = mybuffer.indexOf(ColorName[x]);
	    if (hit != -1) {
	      this.color = ColorValue[x];
	      break;
	    }
	  }

	  return;

	}

	// Valid RGB() color found

	int hit=0;
	mybuffer = rgbs[1];
	String v = "";

	// Values are split on ',' and end at ')'. A value that does not parse is skipped but still
	// uses up its channel.
	for (int x=0;x<mybuffer.length();x++) {

	  if ((mybuffer.charAt(x)!=',') && (mybuffer.charAt(x)!=')')) {
	    v = v + mybuffer.charAt(x);
	  }

	  if ((mybuffer.charAt(x)==',') || (mybuffer.charAt(x)==')')) {
	    try {
	      color[hit] = Integer.parseInt(v.trim());
	    } catch (Exception ex) {

	    }
	    v = "";
	    hit++;

	    if (mybuffer.charAt(x)==')') {
	      break;
	    } else {
	      continue;
	    }

	  }
	}

	return;
	} catch(Exception ex) {

	}
    }


	//	Public Accessor Methods


	public int getAlignment() {
		return this.alignment;
	}

	public String getStyle() {
		return this.style;
	}

	public String getLanguage() {
		return this.language;
	}

	public int getFontSize() {
		return fontsize;
	}

	public void setFontSize(int fontsize) {
		this.fontsize = fontsize;
	}

	public int getLeftPadding() {
		return leftpadding;
	}

	public void setLeftPadding(int leftpadding) {
		this.leftpadding = leftpadding;
	}

	public int getRightPadding() {
		return rightpadding;
	}

	public void setRightPadding(int rightpadding) {
		this.rightpadding = rightpadding;
	}

	public String getData() {

	  // Puts back the leading newline counted by the string constructor.
	  StringBuffer buffer = new StringBuffer(data.length()+50);

	    for(int x=0;x<breakcount;x++) {
	      buffer.append("\n");
	    }

	    buffer.append(data);
	    return buffer.toString();
	}

	public String getTag() {
		return blocktag;
	}

	public int[] getColor() {
		return color;
	}

	public void setColor(int[] color) { this.color = color; }

	public boolean isBold() {
		return bold;
	}

	public void setBold(boolean bold) {
	    this.bold = bold;
	}
	public boolean isMono() {
		return mono;
	}

	public void setMono(boolean mono) {
	    this.mono = mono;
	}

	public boolean isColorSet() {
		return colorset;
	}

	public String getID() {
		return id;
	}

	public String getBlockClass() {
		return Class;
	}

	public boolean isHeader() {
		return isHeader;
	}
	
	public int getColspan() {
		return colspan;
	}
	
	public int getRowspan() {
		return rowspan;
	}

}
