/*
 * Collects the items of one Textile list, each holding a nesting depth, a character range and a
 * list type, and turns them into either streamed HTML or a nested iText List. The caller first
 * registers items with insertElement(), then routes parsed chunks to them with addChunk() by
 * scanner position. During output it calls isEvent() at each position and reads the markup
 * returned by getHTML(). isEvent() keeps the stack of open tags in HTMLDepth and DepthTag between
 * calls, so positions must be fed in ascending order from start to stop.
 */
package com.dranedor.plextile;

import com.lowagie.text.Element;
import com.lowagie.text.List;
import com.lowagie.text.ListItem;

import java.util.ArrayList;

public class TextileList extends AbstractTextileChunk{
  
  private TextileBlock TB = null;
  private TextileParser MyTextileParser = null;
  private int start = 0;
  private int stop = 0;
  private int depth = 0;
  private int type = 0;
  
  public static final int NUMERIC = 0;
  public static final int BULLET = 1;
  /**
   * Indexed by NUMERIC or BULLET, so the type values double as indices into this array.
   */
  public static final String Tag[] = {"ol", "ul"};
  private ArrayList Chunks = new ArrayList();
  
  /**
   * One list item: its nesting depth, its inclusive character range in the source, its own list
   * type, and the chunks parsed inside that range.
   */
  private class ListElement {
    private ArrayList Chunks = new ArrayList();
    private int depth = 0;
    private int start = 0;
    private int stop = 0;
    private int type = 0;
    public ListElement(int depth, int start, int stop, int type) { 
      this.depth = depth;
      this.start = start;
      this.stop = stop;
      this.type = type;
    }
    public void setData(AbstractTextileChunk o) {
      Chunks.add(o);
    }
    public int getDepth() {
      return depth;
    }
    public ArrayList getData() {
      return Chunks;
    }
    public int getStart() {
      return start;
    }
    public int getStop() {
      return stop;
    }
    public int getType() {
      return type;
    }
  }

  public TextileList(TextileBlock tb, TextileParser parser, int type, int depth) {
    this.depth = depth;
    this.type = type;
    // Falls back to an empty block, so getBlock() and the metadata step in isEvent() always have a
    // block to work with.
    if (tb != null) TB = tb;
    else TB = new TextileBlock();
    MyTextileParser = parser;
  }

  public void setStart(int start) {
    this.start = start;
  }

  public void setStop(int stop) {
    this.stop = stop;
  }

  public void insertElement(int depth, int start, int stop, int type) {
    ListElement ch = this.new ListElement(depth, start, stop, type);
    Chunks.add(ch);
  }

  /**
   * A chunk goes to the first item whose inclusive range contains scanner; if no item contains it,
   * the chunk is dropped.
   */
  public void addChunk(int scanner, AbstractTextileChunk c) {
    for (int j = 0; j < Chunks.size(); j++) {
      ListElement ch = (ListElement) Chunks.get(j);
      if ((scanner >= ch.getStart()) && (scanner <= ch.getStop())) {
        ch.setData(c);
        break;
      }
    }
  }

  public boolean inList(int i) {
    for (int j = 0; j < Chunks.size(); j++) {
      ListElement ch = (ListElement) Chunks.get(j);
      // The first item's start position is reported as outside the list, which leaves that opening
      // position to the caller.
      if ((j==0) && (i == ch.getStart())) {
        return false;
      }
      if ((i >= ch.getStart()) && (i <= ch.getStop()))
        return true;
    }
    return false;
  }
  
  private int HTMLDepth = 0;
  private ArrayList DepthTag = new ArrayList();
  /**
   * Returns an event code: 1 or 0 for the start of a numeric or bullet list, 3 or 2 for its end, 4
   * for an item start, 5 for an item end and -1 for anything else. The markup for the event is
   * left in currentHTML.
   */
  public int isEvent(int i) {
    currentHTML = "";
    ListElement ch = null;
    if (i == getStart()) {
      HTMLDepth++;
      currentHTML = "<" + Tag[type] + " " + MyTextileParser.applyTagMeta(TB) + "><li>";
      DepthTag.add(Tag[type]);
      // When the list starts below depth 0, one extra level is opened for each level of depth, and
      // all of them are recorded so that the end closes them.
      for (int k=0; k<depth; k++) {
        HTMLDepth++;
        DepthTag.add(Tag[type]);
        currentHTML += "<" + Tag[type]+ "><li>";
      }
      if (type == NUMERIC) return 1;
      return 0;
    }

    if (i == getStop()) {
      // Closes the open levels innermost first using the recorded tags, then resets the state so
      // the instance can be reused.
      for (int k=HTMLDepth-1; k>=0; k--) {
        currentHTML += "</li></" + DepthTag.get(k) + ">";
      }
      HTMLDepth = 0;
      DepthTag.clear();
      if (type == NUMERIC) return 3;
      return 2;
    }
    
    for (int j = 0; j < Chunks.size(); j++) {
      ch = (ListElement) Chunks.get(j);
      if (ch.getStart() == i) {
        ListElement last = (ListElement) Chunks.get(j-1); // get the last used ListElement
        // Compared with the previous item: going from depth 2 to depth 0 closes two levels, going
        // from depth 0 to depth 1 opens one, and staying at the same depth only starts a new item.
        if (ch.getDepth() < last.getDepth()) {            // for some depth diff write go up corresponding ul or ol   
          for (int k=0; k<(last.getDepth()-ch.getDepth()); k++) {
            HTMLDepth--;
            String tag = (String) DepthTag.get(DepthTag.size()-1);
            currentHTML += "</li></" + tag + "></li><li>";
            DepthTag.remove(DepthTag.size()-1);          
          }
        }
        if (ch.getDepth() > last.getDepth()) {            // for some depth diff write new ul or ol
          for (int k=0; k<(ch.getDepth()-last.getDepth()); k++) {
            currentHTML += "<" + Tag[ch.getType()]+ "><li>";
            DepthTag.add(Tag[ch.getType()]);
            HTMLDepth++;
          }
        }
        if (currentHTML.length() == 0)
          currentHTML = "</li><li>";
      }
      // The stop check comes before the start check, so a position that is one item's stop is
      // reported as 5 even when it is also another item's start.
      if (ch.getStop() == i) { 
        return 5;
      }
      if (ch.getStart() == i) {
        return 4;
      }
    }

    return -1;
  }
  
  private boolean handled = false;
  
  public boolean isHandled() {
    return handled;
  }
  
  public void setHandled(boolean tmp) {
    handled = tmp;
  }
  
  public int getStart() {
    return start;
  }

  public int getStop() {
    return stop;
  }

  public Element getChunk() {
    List p = null;
    if (type == BULLET)
      p = new List(false);
    else p = new List(true);

    AbstractTextileChunk c;
    // Lists and LastDepth grow together by one entry per item, so index k in one matches index k
    // in the other; LastDepth records the depth of the list at that index.
    ArrayList Lists = new ArrayList();
    Lists.add(p);
    ArrayList LastDepth = new ArrayList();
    LastDepth.add(new Integer(depth));

    for (int i = 0; i < Chunks.size(); i++) {
      ListItem li = new ListItem();

      ListElement ch = (ListElement) Chunks.get(i);
      ArrayList Data = ch.getData();
      if (Data != null) {
        for (int j = 0; j < Data.size(); j++) {
          c = (AbstractTextileChunk) Data.get(j);
          if (c.getChunk() != null) {
            if (c.getBlock()!= null)
            TB.merge(c.getBlock());
            li.add(c.getChunk());
          }
        }
      }

      int lastDepth = ((Integer) LastDepth.get(LastDepth.size() - 1)).intValue();
      // A deeper item starts a new sublist, nested in the most recent list and indented 10 units
      // per depth level.
      if (ch.getDepth() > lastDepth) {
        List l = null;
        if (ch.getType() == BULLET)
          l = new List(false);
        else l = new List(true);
        l.add(li);
        List pp = (List) Lists.get(LastDepth.size() - 1);
        pp.add(l);
        l.setIndentationLeft(ch.getDepth() * 10);
        LastDepth.add(new Integer(ch.getDepth()));
        Lists.add(l);
      }
      else
      if (ch.getDepth() < lastDepth) {
        int s = LastDepth.size() - 1;
        // A shallower item goes back to the most recent list recorded at the same depth; if there
        // is none, it falls back to the top-level list.
        while ((s >= 0) && (((Integer) LastDepth.get(s)).intValue() != ch.getDepth()))
          s--;
        if (s < 0) s = 0;
        List l = (List) Lists.get(s);
        l.add(li);
        LastDepth.add(new Integer(ch.getDepth()));
        Lists.add(l);
      }
      else {
        List l = (List) Lists.get(LastDepth.size() - 1);
        l.add(li);
        LastDepth.add(new Integer(ch.getDepth()));
        Lists.add(l);
      }

    }

    // The first entry is always the outer list created above, so the whole tree is returned
    // through it.
    return (List)Lists.get(0);
  }
  
  private String currentHTML = "";
  public String getHTML() {
    return currentHTML;
  }
  
  public TextileBlock getBlock() {
    return TB;
  }
  
  public String toString() {
    return "";
  }
  
}
