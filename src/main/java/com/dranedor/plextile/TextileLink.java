/*
 * Turns one piece of Textile markup (a footnote, a link, an image or an acronym) into its parts
 * and renders them either as HTML or as an iText element. The constructor, or process() on an
 * empty instance, stores the type and font size and then runs one parser method chosen by the
 * type. That method fills the shared fields data, url, title, position and skip, plus style and
 * alignment for images. getHTML() and getChunk() read those fields afterwards, and getPosition()
 * and getSkip() tell the caller where the markup starts and how much to skip. Link and image
 * references are resolved through a TextileParser.
 */
package com.dranedor.plextile;

import com.lowagie.text.Chunk;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.dranedor.plextile.util.HTMLFilter;

import java.awt.Color;
import java.net.URL;

import javax.imageio.ImageIO;

public class TextileLink extends AbstractTextileChunk {
  public static final int LINK = 0;
  public static final int IMAGE = 1;
  public static final int FOOTNOTE = 2;
  public static final int ACRONYM = 3;
  
  /**
   * When set, this parser is asked first to resolve link references; only link() reads it, so it
   * must be set before process() runs for it to take effect.
   */
  private TextileParser ExternalParser = null;
  private int alignment = LEFT;
  public static final int LEFT = 0;
  public static final int RIGHT = 1;
  public static final int CENTER = 2;
  /**
   * Start offset of the markup in the caller's text, computed back from the end offset; link()
   * sets it to -1 when no link is found.
   */
  private int position = 0;
  private int size = 0;
  private String data = "";
  private String url = "";
  private String title = "";
  private int type;
  /**
   * Number of characters the caller should skip past the markup; each parser method computes it
   * differently.
   */
  private int skip = 0;
  private TextileParser MyTextileParser;
  /**
   * Set when the link target follows a ':' directly, meaning it is a name to look up through a
   * TextileParser rather than a literal address.
   */
  private boolean LinkReference = false;
  private String style = "";

  public TextileLink(int type, int end, String text, int size, TextileParser tParser) {
    MyTextileParser = tParser;
    this.size = size;
    this.type = type;
    // The type checks are independent ifs, so an unknown type leaves every field at its default
    // and later renders as an empty string or a plain chunk.
    if (type == FOOTNOTE) footnote(text, end);
    if (type == LINK) link(text, end);
    if (type == IMAGE) image(text, end);
    if (type == ACRONYM) acronym(text, end);
  }

  public TextileLink() {
  }

  public void process(int type, int end, String text, int size, TextileParser tParser) {
    MyTextileParser = tParser;
    this.size = size;
    this.type = type;
    if (type == FOOTNOTE) footnote(text, end);
    if (type == LINK) link(text, end);
    if (type == IMAGE) image(text, end);
    if (type == ACRONYM) acronym(text, end);
  }
  
  public void setExternalParser(TextileParser p) {
    ExternalParser = p;
  }

  /**
   * For text "12" ending at end, url becomes "fn12", position end-3 and skip 3.
   */
  private void footnote(String text, int end) {
    url = "fn" + text;
    data = text;
    position = end - (text.length() + 1);
    skip = 2 + text.length()-1;
  }
  
  /**
   * Finds the acronym pattern; the text in parentheses becomes the title.
   * @param text
   * @param end
   */
  private void acronym(String text, int end) {
    // Once '(' has been seen, every later character goes to url instead of data; the parentheses
    // themselves are dropped, so "ABC(Always Be Coding)" gives data "ABC" and url "Always Be
    // Coding".
    int isTitle = 0;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '(') isTitle = 1;
      if ((isTitle == 0)
          && (text.charAt(i) != '(')
          && (text.charAt(i) != ')')) {
        data = data + text.charAt(i); 
      }
      else {
        if ((text.charAt(i) != '(')
            && (text.charAt(i) != ')')) {
          url = url +text.charAt(i);
        }
      }
    }
    position = end - text.length() + 1;
    skip = text.length()-1;
  }

  /**
   * Finds the link and fills data and url string.
   * @param text
   * @param end
   */
  private void link(String text, int end) {
    // The replacement is six characters long, the same as "&quot;", so offsets computed from the
    // cleaned text still match the original.
    String cleanText = text.replaceAll("&quot;","     \"");
    if (cleanText.length() > 1)
      cleanText = "\"" + cleanText.substring(1, cleanText.length());
    position = end - (cleanText.length()) - 4;
    // The trailing '.' is a sentinel, so the backward scan starts on a separator and the forward
    // scan always stops inside the string.
    String cleanTextDot = cleanText + '.';

    int i = cleanTextDot.length();

    int isValid = 0;
    while ((cleanTextDot.charAt(i - 1) != '.')
        && (cleanTextDot.charAt(i - 1) != ':')
        && (cleanTextDot.charAt(i - 1) != '/')
        && (cleanTextDot.charAt(i - 1) != '+')
        && (cleanTextDot.charAt(i - 1) != '=')
        && (cleanTextDot.charAt(i - 1) != '_')
        && (cleanTextDot.charAt(i - 1) != '?')
        && (cleanTextDot.charAt(i - 1) != '%')
        && (cleanTextDot.charAt(i - 1) != ';')
        || (isValid == 0)) {

      if (!((cleanTextDot.charAt(i - 1) >= 'a')
          && (cleanTextDot.charAt(i - 1) <= 'z')
          || (cleanTextDot.charAt(i - 1) >= 'A')
          && (cleanTextDot.charAt(i - 1) <= 'Z')
          || (cleanTextDot.charAt(i - 1) >= '0')
          && (cleanTextDot.charAt(i - 1) <= '9'))) {
      }
      else isValid = 1;
      i--;
      if (i == 0) break;
    }
    // Reaching the start without such a separator means the text holds no link, which the caller
    // sees as position -1.
    if (i == 0) {
      skip = 0;
      position = -1;
      return;
    }

    if (cleanTextDot.charAt(i - 1) == ':') LinkReference = true;

    i++;

    // Moves forward over the characters allowed at the end of an address, so the URL ends at the
    // first other character, such as the sentinel or trailing punctuation.
    while (((cleanTextDot.charAt(i - 1) >= 'a')
        && (cleanTextDot.charAt(i - 1) <= 'z'))
        || ((cleanTextDot.charAt(i - 1) >= 'A')
        && (cleanTextDot.charAt(i - 1) <= 'Z'))
        || ((cleanTextDot.charAt(i - 1) >= '0')
        && (cleanTextDot.charAt(i - 1) <= '9'))
        || (cleanTextDot.charAt(i - 1) == '-')
        || (cleanTextDot.charAt(i - 1) == '_')
        || (cleanTextDot.charAt(i - 1) == '/')
        || (cleanTextDot.charAt(i - 1) == '~')
        || (cleanTextDot.charAt(i - 1) == ';'))
      i++;

    i--;
    String clean = cleanTextDot.substring(0, i);
    int isDataNext = 0;
    data = "";
    // Collects the characters between the first and second double quote as the link text.
    for (int j = 0; j < clean.length(); j++) {
      if ((isDataNext != 0) && (clean.charAt(j) != '"'))
        data = data + clean.charAt(j);
      if ((clean.charAt(j) == '"') && (isDataNext == 0)) isDataNext = 1;
      else if ((clean.charAt(j) == '"') && (isDataNext != 0)) break;
    }
    if (clean.length() >= data.length() + 3)
      url = clean.substring(data.length() + 3, clean.length());
    if (data.length()>=5) data = data.substring(0, data.length()-5);
    skip = clean.length() + 4;
    isDataNext = 0;
    String resData = "";
    // Splits "text(title)" so that the part before '(' stays in data and the rest, without
    // parentheses, goes into title.
    for (int j = 0; j < data.length(); j++) {
      if (((isDataNext==0) && data.charAt(j) != '('))
        resData = resData + data.charAt(j);
      else isDataNext = 1;
      if ((isDataNext != 0) && (data.charAt(j) != ')') && (data.charAt(j) != '('))
        title = title + data.charAt(j);
    }
    data = resData;
    // A reference that the parser cannot resolve becomes a local "#name" fragment.
    if (LinkReference) {
      if (ExternalParser != null) {
        if (ExternalParser.destinationExists(url))
          url = ExternalParser.getDestination(url);
        else url = "#" + url;
      } else if (MyTextileParser.destinationExists(url))
        url = MyTextileParser.getDestination(url);
      else url = "#" + url;      
    }
  }

  private void image(String text, int end) {
    position = end - (text.length());
    String cleanText = text;
    cleanText += '.';

    int i = cleanText.length();

    int isValid = 0;
    // Same backward scan as in link(), except '_' is not a separator and meeting '!' ends the
    // scan, which marks a bare "!src!" image with no link target.
    while (((cleanText.charAt(i - 1) != '.')
        && (cleanText.charAt(i - 1) != ':')
        && (cleanText.charAt(i - 1) != '/')
        && (cleanText.charAt(i - 1) != '+')
        && (cleanText.charAt(i - 1) != '=')
        && (cleanText.charAt(i - 1) != '?')
        && (cleanText.charAt(i - 1) != '%')
        && (cleanText.charAt(i - 1) != ';')
        || (isValid == 0))) {

      if (!((cleanText.charAt(i - 1) >= 'a')
          && (cleanText.charAt(i - 1) <= 'z')
          || (cleanText.charAt(i - 1) >= 'A')
          && (cleanText.charAt(i - 1) <= 'Z')
          || (cleanText.charAt(i - 1) >= '0')
          && (cleanText.charAt(i - 1) <= '9'))) {
      }
      else isValid = 1;
      i--;
      if (i == 0) break;
      else if (cleanText.charAt(i-1) == '!') {i = 0; break;}
    }
    boolean short_link = false;
    // With no target, i is moved back to the end of the text so that the checks below read the
    // sentinel.
    if (i == 0) {
      short_link = true;
      i = cleanText.length();
    }
    if (cleanText.charAt(i-1) == ':') LinkReference = true;

    if (!short_link) {
      position++;
      i += 1;
    
      while (((cleanText.charAt(i - 1) >= 'a')
          && (cleanText.charAt(i - 1) <= 'z'))
          || ((cleanText.charAt(i - 1) >= 'A')
          && (cleanText.charAt(i - 1) <= 'Z'))
          || ((cleanText.charAt(i - 1) >= '0')
          && (cleanText.charAt(i - 1) <= '9'))
          || (cleanText.charAt(i - 1) == '-')
          || (cleanText.charAt(i - 1) == '_')
          || (cleanText.charAt(i - 1) == '/')
          || (cleanText.charAt(i - 1) == '~')
          || (cleanText.charAt(i - 1) == ';'))
        i++;
      i--;
      String s = cleanText.substring(0, i);
      int isDataNext = 0;
      data = "";
      for (int j = 0; j < s.length(); j++) {
        if ((isDataNext != 0) && (s.charAt(j) != '!'))
          data = data + s.charAt(j);
        if ((s.charAt(j) == '!') && (isDataNext == 0))
          isDataNext = 1;
        else if ((s.charAt(j) == '!') && (isDataNext != 0))
          break;
      }
      if (s.length() >= data.length() + 3)
        url = s.substring(data.length() + 3, s.length());
      isDataNext = 0;
      String resData = "";
      for (int j = 0; j < data.length(); j++) {
        if (((isDataNext==0) && data.charAt(j) != '('))
          resData = resData + data.charAt(j);
        else isDataNext = 1;
        if ((isDataNext != 0) && (data.charAt(j) != ')') && (data.charAt(j) != '('))
          title = title + data.charAt(j);
      }
      data = resData;
      if (LinkReference) {
        if (MyTextileParser.destinationExists(url))
          url = MyTextileParser.getDestination(url);
        else url = "#" + url;
      }
      // Unlike link(), this method neither trims data nor checks an external parser, and
      // references are resolved only through MyTextileParser.
      skip = s.length()-1;
    } else {
      int isDataNext = 0;
      String s = cleanText;
      data = "";
      for (int j = 0; j < s.length(); j++) {
        if ((isDataNext != 0) && (s.charAt(j) != '!'))
          data = data + s.charAt(j);
        if ((s.charAt(j) == '!') && (isDataNext == 0))
          isDataNext = 1;
        else if ((s.charAt(j) == '!') && (isDataNext != 0))
          break;
      }
      isDataNext = 0;
      String resData = "";
      for (int j = 0; j < data.length(); j++) {
        if (((isDataNext==0) && data.charAt(j) != '('))
          resData = resData + data.charAt(j);
        else isDataNext = 1;
        if ((isDataNext != 0) && (data.charAt(j) != ')') && (data.charAt(j) != '('))
          title = title + data.charAt(j);
      }
      data = resData;
      // cleanText includes the added sentinel, so skip is the original length minus one.
      skip = s.length()-2;
    }
    if (data.length()>0) {
      data = data.replaceAll("&gt;", ">");
      data = data.replaceAll("&lt;", "<");
      // A leading '>', '<' or '=' on the source sets the alignment and a float style and is
      // removed from the source.
      if (data.charAt(0) == '>') {
        alignment = RIGHT;
        data = data.substring(1, data.length());
        style = "float:right";
      }
      else if (data.charAt(0) == '<') {
        alignment = LEFT;
        data = data.substring(1, data.length());
        style = "float:left";
      }
      else if (data.charAt(0) == '=') {
        alignment = CENTER;
        data = data.substring(1, data.length());
        style = "float:center";
      }
    }
  }

  public int getPosition() {
    return position;
  }

  public int getSkip() {
    return skip;
  }

  public String getHTML() {
    if (url!=null) {
      url = url.replaceAll(">","\\*\\*");
      url = url.replaceAll("<","__");
      url = url.replaceAll("\u007f","\\?\\?");
    }
    if (data!=null) {
      data = data.replaceAll(">","\\*\\*");
      data = data.replaceAll("<","__");
      data = data.replaceAll("\u007f","\\?\\?");
    }
    if (title!=null) {
      title = title.replaceAll(">","\\*\\*");
      title = title.replaceAll("<","__");
      title = title.replaceAll("\u007f","\\?\\?");
    }
    if (type == FOOTNOTE) return "<sup class=\"footnote\"><a href=\"#" + url + "\">" + data + "</a></sup>";
    else if (type == ACRONYM) return "<acronym title=\"" + url + "\">" + data + "</acronym>";
    else if (type == LINK) {
      String res = "";
      if (title.length() > 0) res = "<a href=\"" + hrefValue(url) + "\" title=\"" + attributeValue(title) + "\">" + data + "</a>";
      else res = "<a href=\"" + hrefValue(url) + "\">" + data + "</a>";
      return res;
    } else if (type == IMAGE) {
      String res = "";
      if (url.length() > 0) res += "<a href=\""+hrefValue(url)+"\">";
      // Without a title, the alt text is a fixed string rather than anything taken from the
      // markup.
      if (title.length() > 0) res += "<img src=\"" + hrefValue(data) + "\" title=\"" + attributeValue(title) + "\" alt=\"" + attributeValue(title) + "\" style=\"" + style + "\"/>";
      else res += "<img src=\"" + hrefValue(data) + "\" alt=\"http://www.textile-docs.example\" style=\"" + style + "\"/>";
      if (url.length() > 0) res += "</a>";
      return res;
    }

    return "";
  }

  /**
   * Escapes only double quotes, which is enough to keep the value inside a double-quoted
   * attribute; other characters pass through unchanged.
   */
  private static String attributeValue(String value) {
    if (value == null) return "";
    return value.replaceAll("\"", "&quot;");
  }

  /**
   * The scheme check runs on a compacted copy with whitespace and control characters removed,
   * lowercased, and with colon entities decoded, so "Java Script&#58;x" still reads as
   * "javascript". Scripting and data schemes become "#", while any other value is returned in its
   * original form with quotes escaped.
   */
  private static String hrefValue(String value) {
    if (value == null) return "";
    String compact = value.replaceAll("[\\s\\x00-\\x1f]", "").toLowerCase()
        .replaceAll("&#0*58;?", ":").replaceAll("&#x0*3a;?", ":").replaceAll("&colon;", ":");
    int colon = compact.indexOf(':');
    if (colon > 0) {
      String scheme = compact.substring(0, colon);
      if (scheme.equals("javascript") || scheme.equals("vbscript") || scheme.equals("data"))
        return "#";
    }
    return attributeValue(value);
  }

  public Element getChunk() {
    if (url!=null) {
      url = url.replaceAll(">","\\*\\*");
      url = url.replaceAll("<","__");
      url = url.replaceAll("\u007f","\\?\\?");
    }
    if (data!=null) {
      data = data.replaceAll(">","\\*\\*");
      data = data.replaceAll("<","__");
      data = data.replaceAll("\u007f","\\?\\?");
    }
    if (title!=null) {
      title = title.replaceAll(">","\\*\\*");
      title = title.replaceAll("<","__");
      title = title.replaceAll("\u007f","\\?\\?");
    }
    String newData = data;
    // Acronyms print as "data(url)" because a PDF cannot show the expansion as a tooltip.
    if (type != ACRONYM) newData = HTMLFilter.reconvertString(MyTextileParser.finalReplacement(newData));
    else newData = HTMLFilter.reconvertString(MyTextileParser.finalReplacement(newData + "(" + url + ")"));
    Chunk c = new Chunk(newData);
    Font font = new Font(Font.TIMES_ROMAN, size, Font.NORMAL);
    if (type == IMAGE) {
      try {
        // The image is loaded from data as a URL and scaled to 70%; any failure while loading
        // falls back to the text chunk in blue, still linked when url is set.
        Image img = Image.getInstance(ImageIO.read(new URL(data)),null);
        img.scalePercent(70);
        c = new Chunk(img, 0, 0, true);
        if (url.length() > 0) c.setAnchor(url);
      } catch (Exception ex) {// no source - create text link
        if (url.length() > 0) c.setAnchor(url);
        font.setColor(new Color(0, 0, 255));
        c.setFont(font);
      }
    }
    else if (type == FOOTNOTE) {
      // The footnote mark is raised and drawn 4 points smaller than the body text. It registers
      // its own destination only when the parser has no destination for that name yet.
      c.setTextRise(5);
      c.setLocalGoto(url);
      if (!MyTextileParser.destinationExists(url))
        c.setLocalDestination(url);
      font.setSize(size - 4);
      c.setFont(font);
    }
    else if (type == LINK) {
      c.setAnchor(url);
      font.setColor(new Color(0, 0, 255));
      c.setFont(font);
    }
    return c;
  }

  public TextileBlock getBlock() {
    return null;
  }

  public String toString() {
    return "";
  }

  public int getType() {
    return this.type;
  }
}
