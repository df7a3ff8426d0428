package com.dranedor.plextile;

import java.net.URL;
import java.util.ArrayList;

public class TextileParser
{

  private String freedata; // Main store for parsed text
  private TextileParser ExternalParser; // parser handed on to the links this parser creates
  private ArrayList Destination; // label/URL pairs collected from link aliases
  private ArrayList AttribList; // Storage for all the attributes applied to text while the textil is rendered to HTML
  private ArrayList SkipList; // List of Format tags to skip during each phase.

  public TextileParser () {
    freedata = "";
    Destination = new ArrayList();
    AttribList = new ArrayList();
    SkipList = new ArrayList();
    ExternalParser = null;
  }

  public void setExternalParser ( TextileParser NewParser ) {
    ExternalParser = NewParser;
  }

  // checks whether a destination is stored for the label, ignoring case
  public boolean destinationExists ( String label ) {
    label = label.toUpperCase();
    for ( int i = 0; i < Destination.size(); i++ ) {
      String[] tmp = ( String[] ) Destination.get( i );
      if ( tmp[ 0 ].toUpperCase().equals( label ) ) {
        return true;
      }
    }

    return false;
  }

  // returns the URL stored for the label, or an empty string when there is none
  public String getDestination ( String label ) {
    label = label.toUpperCase();
    for ( int i = 0; i < Destination.size(); i++ ) {
      String[] tmp = ( String[] ) Destination.get( i );
      tmp[ 0 ] = tmp[ 0 ].toUpperCase();
      if ( tmp[ 0 ].equals( label ) ) {
        return tmp[ 1 ];
      }
    }

    return "";
  }

  // each entry of this structure is a label-URL pair
  public synchronized void addDestination ( String[] s ) {
    Destination.add( s );
  }

  // registers a tag/value pair that getSkip looks up
  public void addSkip ( int[] t ) {
    SkipList.add( t );
  }

  // flush all previous skip list settings
  public void resetSkip () {
    SkipList = new ArrayList();
  }

  // check if this is an exception to a particular rule
  public int getSkip ( int tag ) {
    for ( int i = 0; i < SkipList.size(); i++ ) {
      int[] t = ( int[] ) SkipList.get( i );
      if ( tag == t[ 0 ] ) {
        return t[ 1 ];
      }
    }
    return 0;
  }

  // adds metadata to the attribute list
  protected void registerAttrib ( int P, String s ) {
    TextileBlock metaBlock = new TextileBlock();
    metaBlock.parseAttrib( s );

    // Transfer the metadata to a new instance
    TagMetaData tgmeta = new TagMetaData( metaBlock, P, ( s.length() - 1 ) );
    AttribList.add( tgmeta );
  }

  // check if there is an attribute for the current point in our text.
  public TagMetaData hasAttrib ( int pos ) {
    for ( int i = 0; i < AttribList.size(); i++ ) {
      TagMetaData tgmeta = ( TagMetaData ) AttribList.get( i );
      if ( tgmeta.getPosition() == pos ) {
        return tgmeta;
      }
    }
    return null;
  }

  public String getTagFreeData () {
    return freedata;
  }

  // Converts escaped characters into HTML entity codes
  public String applyEscape ( String data ) {
    boolean complete = true;
    int q =0;
    StringBuffer output = new StringBuffer( data.length() );

    for( int i = 0; i < data.length(); i++ ) {
      char lastc = data.charAt( i );
      if ( findString( i, lastc, data, "\\&quot;" ) != null ) {
        output.insert( q, "&#34;" );
        i+=6;
        q+=5;
      }
      else
      {
        if ( ( lastc!='\\')||( complete==false )||( i==data.length()-1 )||( isAlphaNumeric( data.charAt( i + 1 ) ) ) ) {
          if ( complete==false ) {
            String insert = "&#" + ( int ) lastc + ";";
            output.insert( q, insert );
            q+=insert.length();
            complete = true;
          } else {
            output.insert( q, lastc );
            q++;
          }
      } else {
          complete = false;
        }
      }
    }

    return output.substring( 0, q );
  }

  // replace "..." with "&#8230;"  etc.. also (c)replaced by copyright etc
  private int templength = 0;

  public String replaceSpecial ( String data ) {
    int q =0;
    StringBuffer output = new StringBuffer( data.length() );

    for( int i = 0; i < data.length(); i++ ) {
      char lastc = data.charAt( i );
      if ( findString( i, lastc, data, "..." ) != null ) {
        String insert = "&#8230;";
        output.insert( q, insert );
        q+=insert.length();
        i+=2;
      } else if ( findString( i, lastc, data, " - " ) != null ) {
        String insert = " &#8211; ";
        output.insert( q, insert );
        q+=insert.length();
        i+=2;
      } else if ( findString( i, lastc, data, " x " ) != null ) {
        String insert = " &#215; ";
        output.insert( q, insert );
        q+=insert.length();
        i+=2;
      } else if ( findString( i, lastc, data, "--" ) != null ) {
        String insert = "&#8212;";
        output.insert( q, insert );
        q+=insert.length();
        i+=1;
      } else if ( findString( i, lastc, data, "(tm)" ) != null ) {
        String insert = "&#8482;";
        output.insert( q, insert );
        q+=insert.length();
        i+=3;
      } else if ( findString( i, lastc, data, "(r)" ) != null ) {
        String insert = "&#174;";
        output.insert( q, insert );
        q+=insert.length();
        i+=2;
      } else if ( findString( i, lastc, data, "(c)" ) != null ) {
        String insert = "&#169;";
        output.insert( q, insert );
        q+=insert.length();
        i+=2;
      } else {
        output.insert( q, lastc );
        q++;
      }
    }

    templength = q;
    return output.substring( 0, q );
  }

  // Turns encoded line feeds back into newlines and drops encoded carriage returns
  public String initialEscape ( String data ) {
    StringBuffer output = new StringBuffer( data.length() );
    int q = 0;
    for( int i = 0; i < data.length(); i++ ) {
      char lastc = data.charAt( i );
      if ( findString( i, lastc, data, "&#10;" ) != null ) {
        output.insert( q, '\n' );
        i+=4;
        q+=1;
      } else if ( findString( i, lastc, data, "&#13;" ) != null ) {
        i+=4;
      } else {
        output.insert( q, lastc );
        q++;
      }
    }

    return output.substring( 0, q );
  }

  // Locates the inline markup ranges outside HTML tags, collecting links and attributes on the way.
  // Returns the ranges sorted by their start position.
  public synchronized ArrayList ParseTextile ( String data, ComplexBlockRenderer Tables ) {
    ComplexBlockRenderer TempBlock = new ComplexBlockRenderer( null, this, true );

    ArrayList spans = getParseList( data + " " );

    boolean text = true;
    String lastspan = null;
    char tags[] = {
      '*', '_', '-', '+', '^', '~', '@', '%', '>', '<', 127
    }; // markup characters we are seeking
    ArrayList GroupRef = new ArrayList();
    int ispan[] = new int[spans.size()];
    char lastc = '\u0000';
    int btquot = 0;
    int Tag[] = new int[2];
    int q = 0;

    StringBuffer output = new StringBuffer( data.length() );
    for( int i = 0; i < spans.size(); i++ ) {

      if ( !( i%2>0 ) ) {
        lastspan = applyEscape( ( String ) spans.get( i ) );
        btquot = 0;

        for( int p = 0; p < lastspan.length(); p++ ) {
          lastc = lastspan.charAt( p );
          if ( ( p < lastspan.length() - 1 ) && ( lastc == '?' ) && ( lastspan.charAt( p + 1 ) == '?' ) && ( btquot == 0 ) ) {
            output.insert( q, '\177' ); // placeholder for ??
            q++;
            p++;
          } else
          if ( ( p < lastspan.length() - 1 ) && ( lastc == '_' ) && ( lastspan.charAt( p + 1 ) == '_' ) && ( btquot == 0 ) ) {
            output.insert( q, '<' ); // placeholder for __
            q++;
            p++;
            } else
            if ( ( p < lastspan.length() - 1 ) && ( lastc == '*' ) && ( lastspan.charAt( p + 1 ) == '*' ) && ( btquot == 0 ) ) {
              if ( p == 0 ) {
                if ( ( Tag = TempBlock.checkForToken( p, lastspan ) ) == null ) {
                  output.insert( q, '>' ); // placeholder for **
                  q++;
                  p++;
                } else {
                  output.insert( q, lastc ); // block token, kept as it is
                  q++;
                  btquot = Tag[0]+1;
                }
              } else {
                if ( ( Tag = TempBlock.checkForToken( p - 1, lastspan ) ) == null ) {
                  output.insert( q, '>' ); // placeholder for **
                  q++;
                  p++;
                } else {
                  output.insert( q, lastc ); // block token, kept as it is
                  q++;
                  btquot = ( Tag[0] + 1 );
                }
              }
            }
            else {
              output.insert( q, lastc );
              q++;
            }

            if ( btquot > 0 ) {
              btquot--;
            }
          }

        String smi = replaceSpecial( output.substring( 0, q ) );
        q = templength;
        output.insert( 0, smi );
      }
      else
      {
        lastspan = ( String ) spans.get( i );
        String found;
        if ( ( ( found = findString( 0, lastspan.charAt( 0 ), lastspan, "&lt;code&gt;" ) ) != null ) && ( lastspan.length() > 25 ) ) {
          found = lastspan.substring( 12, lastspan.length() - 13 );
          found = found.replaceAll( "&gt;", "&#62;" );
          found = found.replaceAll( "&lt;", "&#60;" );
          lastspan = "&lt;code&gt;" + found + "&lt;/code&gt;";
        }

        output.insert( q, lastspan );
        q += lastspan.length();
      }

      ispan[i] = q; // q already counts every span so far
    }

    freedata = output.substring( 0, q );
    text = true;
    btquot = 0;
    output = new StringBuffer( freedata.length() );

    // Second pass: find paired markup characters outside HTML tags and record their ranges

    for( int i = 0; i < freedata.length(); i++ ) {
      lastc = freedata.charAt( i );

      for( int sk = 0; sk < ispan.length; sk++ ) {
        if ( ispan[sk] == i ) {
          if ( text )
          {
            text = false;
          }
          else
          {
            text = true;
          }
        }
      }

      boolean lenchg = false;
      boolean Found = false;
      if ( text ) {
        lenchg = Tables.buildComplexElements( lastc, i, freedata );
        if ( parseLinks( lastc, i, freedata, false ) && ( i > 0 ) ) {
          parseLinks( freedata.charAt( i - 1 ), i - 1, freedata, true );
          parseLinks( lastc, i, freedata, true );
        }
      }

      if ( text && ( btquot == 0 ) ) {
        for( int sk = 0; sk < tags.length; sk++ ) {
          if ( ( sk == 0 ) && ( freedata.charAt( i ) == tags[sk] ) ) {
            if ( i == 0 ) {
              if ( ( Tag = TempBlock.checkForToken( i, freedata ) ) != null ) {
                btquot+= Tag[0] + 1;
                break;
              }
            } else {
              if ( ( Tag = TempBlock.checkForToken( i - 1, freedata ) ) != null ) {
                btquot+= Tag[0] + 1;
                break;
              }
            }
          }

          if ( lastc != tags[sk] ) {
            continue;
          }
          if ( ( i != 0 ) || ( lastc != '^' ) )
            if ( i == ( freedata.length() - 1 ) );
            else
              if ( ( i != 0 ) && ( ( freedata.charAt( i - 1 ) != '\n' ) || ( lenchg == true ) ) && ( ( freedata.charAt( i + 1 ) == ' ' ) || ( !validTagStart( freedata.charAt( i - 1 ) ) ) ) );
              else
                if ( freedata.charAt( i + 1 ) == lastc );
                else
                {
                  if ( ( i > 0 ) && ( freedata.charAt( i - 1 ) == lastc ) );
                  else
                  {
              boolean ok = true;
                    for( int g = 0; g < GroupRef.size(); g++ ) {
                      int tmp[][] = ( int[][] ) GroupRef.get( g );
                      if ( tmp[0][1] == i ) {
                        ok = false;
                      }
                    }

                    if ( ok ) {
                      boolean good = false;
              int tmp[][] = new int[2][2];
                      tmp[1][0] = sk;
                      tmp[0][0] = i + 1;
                      int tot = 0;
                      boolean inatb = false;
                      boolean negflag = false;
                      char closingBracket = ' ';
                      String att = "";
                      int startat = 0;
                      String curtga = "";
                      for( int q1 = i + 1; q1 < freedata.length(); q1++ ) {
                        tot++;

                        if ( inatb ) {
                          curtga = curtga + freedata.charAt( q1 );
                        }
                        if ( ( inatb == false ) && ( negflag == false ) ) {
                          char tc = freedata.charAt( q1 );
                          if ( ( tc == '(' ) || ( tc == '[' ) || ( tc == '{' ) ) {
                            inatb = true;
                            att = att + tc;
                            if ( tc == '(' ) {
                              closingBracket = ')';
                            }
                            if ( tc == '{' ) {
                              closingBracket = '}';
                            }
                            if ( tc == '[' ) {
                              closingBracket = ']';
                            }
                          } else {
                            negflag = true;
                          }
                        }
                        if ( ( inatb == true ) && ( freedata.charAt( q1 ) == closingBracket ) ) {
                          inatb = false;
                          if ( q1 != freedata.length() - 1 ) {
                            if ( freedata.charAt( q1 + 1 ) != tags[sk] ) {
                              startat++;
                              att += curtga;
                            }
                          }
                          curtga = "";
                        }
                        if ( freedata.charAt( q1 ) == tags[sk] ) {
                          good = true;
                          break;
                        }
                      }

                      if ( good ) {
                        Found = true;
                        if ( startat > 0 ) {
                          registerAttrib( i + 1, att + "." );
                        }
                        tmp[0][1] = i + tot;
                        GroupRef.add( tmp );
                      }
                    }
                  }
                }
        }

      }

      if ( ( text ) && ( Found ) && ( ( lastc == '>' ) || ( lastc == '<' ) || ( lastc == 127 ) ) ) {
        output.insert( i, ' ' );
      } else {
        output.insert( i, lastc );
      }

      if ( btquot > 0 ) {
        btquot--;
      }
    }

    freedata = output.toString();

    ArrayList dumref = new ArrayList();
    for( int d = 0; d < GroupRef.size(); d++ ) {
      int tref[][] = ( int[][] ) GroupRef.get( d );
      if ( dumref.size() == 0 ) {
      dumref.add( tref );
      } else {
        boolean inserted = false;
        for( int df = 0; df < dumref.size(); df++ ) {
          int reftr[][] = ( int[][] ) dumref.get( df );
          if ( tref[0][0] < reftr[0][0] ) {
            dumref.add( df, tref );
            inserted = true;
            break;
          }
        }

        if ( !inserted ) {
          dumref.add( tref );
        }
      }

    }

    return dumref;
  }

  // Collects the bracketed attribute groups starting at p into one string ending in ".", or null when there are none
  public String parseAttrib ( int p, String data ) {
    boolean inat = false;
    boolean negflag = false;
    char closingBracket = ' ';
    String out = "";
    String curtga = "";
    int startat = 0;

    for( int i = p; i < data.length(); i++ ) {
      if ( inat ) {
        curtga = curtga + data.charAt( i );
      }
      if ( ( inat == false ) && ( negflag == false ) ) {
        char tc = data.charAt( i );
        if ( ( tc == '(' ) || ( tc == '[' ) || ( tc == '{' ) ) {
          inat = true;
          out = out + tc;
          if ( tc == '(' ) {
            closingBracket = ')';
          }
          if ( tc == '{' ) {
            closingBracket = '}';
          }
          if ( tc == '[' ) {
            closingBracket = ']';
          }
        } else {
          negflag = true;
        }
      }

      if ( ( inat == true ) && ( data.charAt( i ) == closingBracket ) ) {
        inat = false;
        if ( i != data.length() - 1 )
        {
          startat++;
          out+=curtga;
        }
        curtga = "";
      }
    }

    if ( startat == 0 ) {
      return null;
    } else {
      return out + ".";
    }
 }

  // Returns the text from p up to and including the first "." outside brackets, or null when a space or the end comes first
  public String parseAttribComplex ( int p, String data ) {
    boolean inat = false;
    char closingBracket = ' ';
    String out = "";
    boolean ended = false;

    for( int i = p; i < data.length(); i++ ) {
      out = out + data.charAt( i );
      if ( !inat ) {
        char tc = data.charAt( i );
        if ( ( tc == '(' ) || ( tc == '[' ) || ( tc == '{' ) ) {
          inat = true;
          if ( tc == '(' ) {
            closingBracket = ')';
          }
          if ( tc == '{' ) {
            closingBracket = '}';
          }
          if ( tc == '[' ) {
            closingBracket = ']';
          }
        }
      }
      if ( inat && ( data.charAt( i ) == closingBracket ) ) {
        inat = false;
      }
      if ( !inat && ( data.charAt( i ) == ' ' ) ) {
        break;
      }
      if ( data.charAt( i ) == '.' ) {
        ended = true;
        break;
      }
    }

    if ( !ended ) {
      return null;
    } else {
      return out;
    }
  }

  // returns the opening or closing code tag found at position p, or null
  protected String codeTagCheck ( int p, String data ) {
    if ( p + 13 > data.length() ) {
      return null;
    }
    if ( data.substring( p, p + 12 ).equals( "&lt;code&gt;" ) ) {
      return data.substring( p, p + 12 );
    }
    if ( data.substring( p, p + 13 ).equals( "&lt;/code&gt;" ) ) {
      return data.substring( p, p + 13 );
    }
    return null;
  }

  // returns the escaped quote found at position p, or null
  protected String quoteTagCheck ( int p, String data ) {
    if ( p + 6 > data.length() ) {
      return null;
    }
    if ( data.substring( p, p + 6 ).equals( "&quot;" ) ) {
      return data.substring( p, p + 6 );
    }
    return null;
  }

  // returns the match when data holds find at position p; c is the character at p
  public static String findString ( int p, char c, String data, String find ) {
    if ( c != find.charAt( 0 ) ) {
      return null;
    }
    if ( find.length() + p > data.length() ) {
      return null;
    }
    String part = data.substring( p, p + find.length() );
    if ( part.equals( find ) ) {
      return part;
    }
    return null;
  }

  // as findString, but ignoring case
  public String findStringUpper ( int p, String data, String find ) {
    if ( find.length() + p > data.length() ) {
      return null;
    }
    String part = data.substring( p, p + find.length() );
    if ( part.toUpperCase().equals( find.toUpperCase() ) ) {
      return part;
    }
    return null;
  }

  // turns the temporary placeholders back into their markup and unescapes basic entities
  public String finalReplacement ( String data ) {
    StringBuffer output = new StringBuffer( data.length() );
    for( int i = 0; i < data.length(); i++ ) {
      char lastc = data.charAt( i );
      if ( lastc == '>' ) {
        output.append( "**" );
      } else if ( lastc == '<' ) {
        output.append( "__" );
      } else if ( lastc == 127 ) {
        output.append( "??" );
      } else if ( findString( i, lastc, data, "&amp;" ) != null ) {
        output.append( '&' );
        i+=4;
      } else if ( findString( i, lastc, data, "&quot;" ) != null ) {
        output.append( "\"" );
        i+=5;
      } else if ( findString( i, lastc, data, "&lt;" ) != null ) {
        output.append( "<" );
        i+=3;
      } else if ( findString( i, lastc, data, "&gt;" ) != null ) {
        output.append( ">" );
        i+=3;
      } else {
        output.append( lastc );
      }
    }
    return output.toString();
  }

  // Escaped HTML tag openings, upper case, that start a tag span
  String[] Tags = {
      "&LT;IMG", "&LT;P", "&LT;A", "&LT;SPAN", "&LT;B", "&LT;I", "&LT;H"
  };

  // returns the tag opening found at position p, or null
  protected String checkTags ( int p, String data ) {
    for( int i = 0; i < Tags.length; i++ ) {
      if ( ( p + Tags[i].length() <= data.length() )
          && data.substring( p, p + Tags[i].length() ).toUpperCase().equals( Tags[i] ) ) {
        return data.substring( p, p + Tags[i].length() );
      }
    }
    return null;
  }

  // explodes the text string so that each part of the parsed straing represents either text or a Format tag

  protected ArrayList getParseList ( String fulltext ) {
    ArrayList outputList = new ArrayList();
    boolean withIn_code = false;
    boolean withInTag = false;
    int q = 0;
    String part = "";
    char lastc;

    StringBuffer Contents = new StringBuffer( fulltext.length() );
    for( int i = 0; i < fulltext.length(); i++ ) {
      lastc = fulltext.charAt( i );

      if ( withIn_code || withInTag || ( checkTags( i, fulltext ) != null ) || ( codeTagCheck( i, fulltext ) != null ) ) {
        String curTagPart;
        if ( !withIn_code && !withInTag ) {
        outputList.add( Contents.substring( 0, q ) );
        q = 0;
        }

        if ( !withInTag && ( ( curTagPart = codeTagCheck( i, fulltext ) ) != null ) ) {
          if ( !withIn_code ) {
            i+=curTagPart.length() - 1;
            withIn_code = true;
            Contents.insert( q, curTagPart );
            q+=curTagPart.length();
          } else {
            i+=curTagPart.length() - 1;
            withIn_code = false;
            Contents.insert( q, curTagPart );
            q+=curTagPart.length();
            outputList.add( Contents.substring( 0, q ) );
            q = 0;
          }
        } else {
          if ( withIn_code ) {
            Contents.insert( q, lastc );
            q++;
          }
          if ( withIn_code || ( ( ( curTagPart = checkTags( i, fulltext ) ) == null ) && ( ( curTagPart = findStringUpper( i, fulltext, "&gt;" ) ) == null ) ) ) {
            if ( withInTag ) {
              Contents.insert( q, lastc );
              q++;
            }
          } else if ( !withInTag ) {
            i+=curTagPart.length() - 1;
            withInTag = true;
            Contents.insert( q, curTagPart );
            q+=curTagPart.length();
          } else {
          i+=curTagPart.length() - 1;
          withInTag = false;
          Contents.insert( q, curTagPart );
          q+=curTagPart.length();
          outputList.add( Contents.substring( 0, q ) );
          q = 0;
        }
        }
      } else {
        Contents.insert( q, lastc );
        q++;
      }
    }

    outputList.add( Contents.substring( 0, q ) );
    return outputList;
  }

  // Encodes line breaks inside embedded code segments as "&#10;"
  public String makeCodeSafe ( String data ) {
    ArrayList spans = new ArrayList();
    boolean intext_code = false;
    int q = 0;
    String lastspan = null;
    char lastc = '\u0000';

    StringBuffer output = new StringBuffer( data.length() );
    for( int i = 0; i < data.length(); i++ ) {
      lastc = data.charAt( i );

      if ( intext_code || ( codeTagCheck( i, data ) != null ) ) {
        if ( !intext_code ) {
        spans.add( output.substring( 0, q ) );
        q = 0;
        }

        String curTagPart = null;
        if ( ( curTagPart = codeTagCheck( i, data ) ) != null ) {
          if ( !intext_code ) {
            i+=curTagPart.length() - 1;
            intext_code = true;
            output.insert( q, curTagPart );
            q+=curTagPart.length();
          } else {
            i+=curTagPart.length() - 1;
            intext_code = false;
            output.insert( q, curTagPart );
            q+=curTagPart.length();
            spans.add( output.substring( 0, q ) );
            q = 0;
          }
        } else if ( data.charAt( i ) != '\n' ) {
          output.insert( q, data.charAt( i ) );
          q++;
        } else {
          output.insert( q, "&#10;" );
          q+=5;
        }
      } else {
        output.insert( q, lastc );
        q++;
      }
    }

    spans.add( output.substring( 0, q ) );
    lastspan = "";
    for( int i = 0; i < spans.size(); i++ ) {
      lastspan = lastspan + spans.get( i );
    }
    return lastspan;
  }

  // replaces plain quote marks in the text spans with typographic quotes
  public String quoteConversion ( String data ) {
    ArrayList spans = getParseList( data );
    String lastspan = null;
    char lastc = '\u0000';
    StringBuffer output = new StringBuffer( data.length() );

    int q =0;
    for( int i = 0; i < spans.size(); i++ ) {
      lastspan = ( String ) spans.get( i );
      if ( !( i%2>0 ) ) {
        for( int p = 0; p < lastspan.length(); p++ ) {
          lastc = lastspan.charAt( p );
          if ( quoteTagCheck( p, lastspan ) != null ) {
            if ( ( p != 0 ) && ( ( lastspan.charAt( p - 1 ) != ' ' ) && ( lastspan.charAt( p - 1 ) != '>' ) && ( lastspan.charAt( p - 1 ) != '\n' ) ) ) {
              if ( ( ( p + 6 ) >= lastspan.length() ) || ( lastspan.charAt( p + 6 ) == ' ' || lastspan.charAt( p + 6 ) == '<' || ( lastspan.charAt( p + 6 ) == '\n' ) || ( isPunctuation( lastspan.charAt( p + 6 ) ) ) ) ) {
                String insert = "&#8221;";
                output.insert( q, insert );
                q+=insert.length();
                p+=5;
              } else {
                output.insert( q, lastspan.charAt( p ) );
                q++;
              }
            } else {
              String insert = "&#8220;";
              output.insert( q, insert );
              q+=insert.length();
              p+=5;
            }
          } else if ( lastspan.charAt( p ) == '\'' ) {
            if ( ( p != 0 ) && ( p + 1 ) < lastspan.length() && isAlphaNumeric( lastspan.charAt( p + 1 ) ) && isAlphaNumeric( lastspan.charAt( p - 1 ) ) ) {
              String insert = "&#8217;";
              output.insert( q, insert );
              q+=insert.length();
            } else if ( ( p == 0 ) || ( ( lastspan.charAt( p - 1 ) == ' ' ) || ( lastspan.charAt( p - 1 ) == '>' ) ) ) {
              String insert = "&#8216;";
              output.insert( q, insert );
              q+=insert.length();
            } else if ( ( ( p + 1 ) == lastspan.length() ) || ( ( lastspan.charAt( p + 1 ) == ' ' ) || ( lastspan.charAt( p + 1 ) == '<' ) || ( isPunctuation( lastspan.charAt( p + 1 ) ) ) ) ) {
                String insert = "&#8217;";
                output.insert( q, insert );
                q+=insert.length();
            } else {
              output.insert( q, lastspan.charAt( p ) );
              q++;
            }
          } else {
            output.insert( q, lastspan.charAt( p ) );
            q++;
          }
        }

      }
      else
      {
        output.insert( q, lastspan );
        q += lastspan.length();
      }
    }

    return output.substring( 0, q );
  }

  // return the a text sequence representing the current block data
  public static String applyTagMeta ( TextileBlock tb ) {
    String out = "";
    if ( tb.getStyle().length() > 0 ) {
      String styleItem[] = tb.getStyle().split( ";" );
      out += " style=\"";
      for( int i = 0; i < styleItem.length; i++ ) {
        if ( styleItem[i].length() > 1 ) {
          out = out + styleItem[i] + ";";
        }
      }

      out += "\"";
    }

    if ( tb.getLanguage().length() > 0 ) {
      out = out + " lang=\"" + tb.getLanguage() + "\"";
    }
    if ( tb.getBlockClass().length() > 0 ) {
      out = out + " class=\"" + tb.getBlockClass() + "\"";
    }
    if ( tb.getID().length() > 0 ) {
      out = out + " id=\"" + tb.getID() + "\"";
    }

    return out;
  }

  // returns the links collected so far
  public ArrayList parseLinks ( String refData, int start ) {
    return Links;
  }

  // clears the collected links
  public void resetLinks () {
    Links = new ArrayList();
  }

  private ArrayList Links = new ArrayList();
  private int fok[] = {
      0, 2, 0
  };
  private String parsefoot = "";
  private int lok[] = {
      0, 4, 0
  };
  private String parselink = "";
  private int iok[] = {
      0, 4, 0
  };
  private String parseimage = "";
  private int aok[] = {
      0, 3, 0
  };
  private String parseacronym = "";
  private char lastc = ' ';

  // Feeds one character to the footnote, image, acronym and link recognisers and stores each finished link.
  // Returns true when a started link is dropped.
  public boolean parseLinks ( char in, int pos, String data, boolean LastChar ) {
    boolean OpenBracket = false;

    if ( !LastChar ) {
      fok[0] = footOK( fok[0], in, fok[2] );
      if ( fok[0] == 0 ) {
        fok[2] = 0;
      } else {
        fok[2]++;
      }
      if ( fok[0] == 0 ) {
        parsefoot = "";
      }
      if ( fok[0] == 1 && ( in != '[' ) ) {
        parsefoot += in;
      }
      if ( fok[0] == fok[1] ) {
        Links.add( new TextileLink( TextileLink.FOOTNOTE, pos, parsefoot, 12, this ) );
        fok[0] = 0;
        parsefoot = "";
      }
      if ( iok[0] == 2 && imageOK( iok[0], in ) == 0 ) {
        Links.add( new TextileLink( TextileLink.IMAGE, pos, parseimage, 12, this ) );
      }
      iok[0] = imageOK( iok[0], in );
      if ( iok[0] == 1 ) {
        if ( pos > 0 )
          if ( ( data.charAt( pos - 1 ) != ' ' ) && ( data.charAt( pos - 1 ) != '|' ) ) {
            if ( data.charAt( pos ) == '!' )
            {
              iok[0] = 0;
            }
          }
      }

      if ( iok[0] == 0 ) {
        parseimage = "";
      }
      if ( iok[0] > 0 ) {
        parseimage += in;
      }

      if ( iok[0] == iok[1] ) {
        Links.add( new TextileLink( TextileLink.IMAGE, pos, parseimage, 12, this ) );
        iok[0] = 0;
        parseimage = "";
      }
        aok[0] = acronymOK( aok[0], in, aok[2] );
        if ( aok[0] == 0 ) {
          aok[2] = 0;
          parseacronym = "";
        }
      if ( aok[0] > 0 ) {
        aok[2]++;
        parseacronym += in;
      }

      if ( aok[0] == aok[1] ) {
        Links.add( new TextileLink( TextileLink.ACRONYM, pos, parseacronym, 12, this ) );
        aok[0] = 0;
        parseacronym = "";
    }
    }

    int State = lok[0];
    lok[0] = linkOK( lok[0], in );
    if ( ( lok[0] == 2 ) && ( lastc != 't' ) ) {
      lok[0]--;
    }
    if ( lok[0] != State ) {
      if ( lok[0] == 0 ) {
        OpenBracket = true;
      }
    }
    if ( lok[0] == 0 ) {
      parselink = "";
    }
    if ( lok[0] > 0 ) {
      parselink += in;
    }
    if ( lok[0] == lok[1] )
    {
      TextileLink TempLink;
      if ( ExternalParser == null ) {
        TempLink = new TextileLink( TextileLink.LINK, pos, parselink, 12, this );
        TempLink.setExternalParser( this );
        Links.add( TempLink );
      }
      else
      {
        TempLink = new TextileLink();
        TempLink.setExternalParser( ExternalParser );
        TempLink.process( TextileLink.LINK, pos, parselink, 12, this );
        Links.add( TempLink );
      }

      lok[0] = 0;
      parselink = "";
    }
    lastc = in;
    return OpenBracket;
  }

  // check if the last character was part of a footnote
  protected int footOK ( int p, char lastc, int len ) {
    if ( ( p == 0 ) && ( lastc == '[' ) ) {
      return ++p;
    }
    if ( ( p == 1 ) && ( lastc == ']' ) && ( len > 1 ) ) {
      return ++p;
    }
    if ( ( p == 1 ) && ( lastc < '0' || lastc > '9' ) ) {
      return 0;
    } else {
      return p;
    }
  }

  // check if the last character was part of a link definition
  protected int linkOK ( int p, char lastc ) {
    if ( ( p == 0 ) && ( lastc == ';' ) ) {
      return ++p;
    }
    if ( ( p == 1 ) && ( lastc == ';' ) ) {
      return ++p;
    }
    if ( ( p == 2 ) && ( lastc == ':' ) ) {
      return ++p;
    }
    if ( ( p == 3 ) && ( lastc == ' ' || lastc == '\n' ) ) {
      return ++p;
    }
    if ( ( p == 2 ) && ( lastc != ':' ) ) {
      return 0;
    }
    if ( ( p != 3 ) && ( !validInURL( lastc ) ) ) {
      return 0;
    } else {
      return p;
    }
  }

  // check if the last character was part of an embedded image definition
  protected int imageOK ( int p, char lastc ) {
    if ( ( p == 0 ) && ( lastc == '!' ) ) {
      return ++p;
    }
    if ( ( p == 1 ) && ( lastc == '!' ) ) {
      return ++p;
    }
    if ( ( p == 2 ) && ( lastc == ':' ) ) {
      return ++p;
    }
    if ( ( p == 3 ) && ( lastc == ' ' || lastc == '\n' ) ) {
      return ++p;
    }
    if ( ( p == 2 ) && ( lastc != ':' ) ) {
      return 0;
    }
    if ( ( p != 3 ) && ( !validInURL( lastc ) ) ) {
      return 0;
    } else {
      return p;
    }
  }

  // check if the last character was part of an acronym definition
  protected int acronymOK ( int p, char lastc, int len ) {
    if ( ( p == 0 ) && upperCaseLetter( lastc ) ) {
      return ++p;
    }
    if ( ( p == 1 ) && ( lastc == '(' ) ) {
      if ( len > 1 ) {
        return ++p;
      } else {
        return p;
      }
    }
    if ( ( p == 2 ) && ( lastc == ')' ) ) {
      return ++p;
    }
    if ( ( ( p == 1 ) && ( !upperCaseLetter( lastc ) ) && !isNumeric( lastc ) ) || ( ( p == 3 ) && ( lastc == '\n' ) ) ) {
      return 0;
    } else {
      return p;
    }
  }

  // takes a character and checks if it is part of a valid hyperlink reference or not.
  protected boolean validInURL ( char c ) {
    char keychart[] = {
      '+', '-', '=', '.', '_', '/', '*', '(', ')', ',', '@', '\'', '$', ':', ';', '&', '!', ' ', '?', '%', '#'
    };
    if ( ( c >= 'a' && c <= 'z' ) || ( c >= 'A' && c <= 'Z' ) || ( c >= '0' && c <= '9' ) ) {
      return true;
    }
    for( int i = 0; i < keychart.length; i++ ) {
      if ( c == keychart[i] ) {
        return true;
      }
    }

    return false;
  }

  // checks for an ASCII upper case letter
  public boolean upperCaseLetter ( char c ) {
    if ( c >= 'A' && c <= 'Z' ) {
      return true;
    } else {
      return false;
    }
  }

  // checks for an ASCII letter
  public boolean isAlpha ( char c ) {
    if ( ( c >= 'a' && c <= 'z' ) || ( c >= 'A' && c <= 'Z' ) ) {
      return true;
    } else {
      return false;
    }
  }

  // checks for an ASCII digit
  public boolean isNumeric ( char c ) {
    if ( c >= '0' && c <= '9' ) {
      return true;
    } else {
      return false;
    }
  }

  // checks if the previous character allows a markup tag to start
  protected boolean validTagStart ( char previous ) {
    boolean ok = false;

    char[] KeySet = {
        '.', '*', '-', '+', '@', '%', ';', ' ', '!', 127
    };

    for( int i = 0; i < KeySet.length; i++ ) {
      if ( KeySet[i] == previous ) {
        ok = true;
      }
    }

    return ok;
  }

  // checks for a punctuation character
  public boolean isPunctuation ( char c ) {
    char[] PuncDefn = {
        '.', ',', '!', ';', ':', '?', ')'
    };

    for( int i = 0; i < PuncDefn.length; i++ ) {
      if ( PuncDefn[i] == c ) {
        return true;
      }
    }

    return false;
  }

  // checks for an ASCII letter or digit
  public boolean isAlphaNumeric ( char c ) {
    boolean result = false;
    if ( ( ( c >= 'a' ) && ( c <= 'z' ) ) || ( ( c >= 'A' ) && ( c <= 'Z' ) ) || ( ( c >= '0' ) && ( c <= '9' ) ) ) {
      result = true;
    }

    return result;
  }

  // Stores every "[alias]url" definition with a valid URL as a destination and removes it from the text
  public String findLinkAliases ( String refData ) {
    ArrayList spans = getParseList( refData );
    char lastc = '\u0000';
    String alias = "";
    String link = "";
    String text = "";
    int stage = 0;
    StringBuffer output = new StringBuffer( refData.length() );
    StringBuffer mixout = new StringBuffer( refData.length() );

    int qend = 0;
    int q = 0;
    for( int i = 0; i < spans.size(); i++ ) {
      mixout.insert( qend, ( String ) spans.get( i ) );
      q = 0;

      if ( !( i%2>0 ) ) {
        for( int p = 0; p < ( ( String ) spans.get( i ) ).length(); p++ ) {
          lastc = mixout.charAt( p + qend );

          if ( ( lastc == '[' ) && ( stage == 0 ) ) {
            stage++;
          }
          if ( ( lastc == ']' ) && ( stage == 1 ) ) {
            stage++;
          }
          if ( ( ( lastc == ' ' ) || ( lastc == '<' ) || ( lastc == '\n' ) || ( p == ( ( String ) spans.get( i ) ).length() - 1 ) ) && ( stage == 2 ) ) {
            // At the span's end the last character still belongs to the link.
            boolean last = ( lastc != ' ' ) && ( lastc != '<' ) && ( lastc != '\n' );
            if ( last ) {
              link = link + lastc;
            }
            try {
              if ( ( link.length() > 0 ) && ( alias.length() > 0 ) ) {
                new URL( link.substring( 1, link.length() ) );
                String[] lnsrc = {
                    alias.substring( 1, alias.length() ), link.substring( 1, link.length() )
                };
                addDestination( lnsrc );

                link = "";
                alias = "";
                stage = 0;
              }
              else
              {
                throw new Exception( "" );
              }
            } catch ( Exception e ) {
              output.insert( q, alias );
              q += alias.length();
              output.insert( q, link );
              q += link.length();
              stage = 0;
              link = "";
              alias = "";
            }
            if ( last ) {
              continue;
            }
          }
          if ( stage == 0 ) {
            output.insert( q, lastc );
            q++;
          }

          if ( stage == 1 ) {
            alias = alias + lastc;
          }

          if ( stage == 2 ) {
            link = link + lastc;
          }

          if ( ( stage == 1 ) && ( lastc == ' ' ) ) {
            output.insert( q, alias );
            q += alias.length();
            stage = 0;
            alias = "";
          }
        }

        output.insert( q, alias );
        q += alias.length();
        output.insert( q, link );
        q += link.length();
      }

      if ( q > 0 ) {
        mixout.insert( qend, output.substring( 0, q ) );
        qend += q;
      } else {
        qend += ( ( String ) spans.get( i ) ).length();
      }
    }

    return mixout.substring( 0, qend );
  }
}
