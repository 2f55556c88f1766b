/*
 * Keeps named job properties as typed Entry objects in a TreeMap keyed by name, so names always
 * come back in sorted order. Each setter wraps its value in an Entry tagged with its type, and
 * each getter looks the name up and converts it, giving null or 0 when the name is absent. Entry's
 * typed reads return 0 unless the stored type matches, while getString renders any stored type as
 * text. toString walks the same sorted map.
 */
package com.alvator.ers2.client;

import com.alvator.report2.runtime.IJobInfo;
import com.alvator.util.StrBuffer;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class JobInfo implements IJobInfo {

  /**
   * Type tags kept in Entry.m_Type; getTypeString maps each to the matching name constant below.
   */
  public final static int TYPE_STRING     = 1;
  public final static int TYPE_INTEGER    = 2;
  public final static int TYPE_LONG        = 3;

  public final static String STRING       = "String";
  public final static String INTEGER      = "Integer";
  public final static String LONG         = "Long";

  /**
   * Values 0, 1 and 4 repeat the IJobInfo status constants of the same names and must stay equal
   * to them.
   */
  public final static int STATUS_UNKNOWN           = 0;
  public final static int STATUS_OK                = 1;
  public final static int STATUS_LOGGED_EXCEPTION  = 4;

  public void setString(String name, String value) {
    setEntry(name, new Entry(value));
  }

  public void setInteger(String name, int value) {
    setEntry(name, new Entry(value));
  }

  public void setLong(String name, long value) {
    setEntry(name, new Entry(value));
  }

  public String getString(String name) {
    Entry e = getEntry(name);
    if (e != null) return e.getString();
    return null;
  }

  /**
   * A missing name and a name stored as a String or long both give 0, so a result of 0 cannot tell
   * these cases apart.
   */
  public int getInteger(String name) {
    Entry e = getEntry(name);
    if (e != null) return e.getInteger();
    return 0;
  }

  public long getLong(String name) {
    Entry e = getEntry(name);
    if (e != null) return e.getLong();
    return 0;
  }

  /**
   * Keys come out in TreeMap order, so setting "name" and then "job-owner" returns ["job-owner",
   * "name"].
   */
  public String[] getPropertyNames() {
    Set set = m_Entries.keySet();

    String[] ret = new String[set.size()];
    set.toArray(ret);

    return ret;
  }

  public Entry getEntry(String name) {
    return (Entry) m_Entries.get(name);
  }

  /**
   * Replaces any entry already under the name, whatever its type, so a later setString can
   * overwrite an earlier setInteger.
   */
  public void setEntry(String name, Entry e) {
    m_Entries.put(name, e);
  }

  /**
   * The view is read-only but backed by m_Entries, so later set calls show through it.
   */
  public Map getEntries() {
    return Collections.unmodifiableMap(m_Entries);
  }

  /**
   * For an int 3 under "page-count" and "r1" under "name", this builds "[name=r1, page-count=3]".
   */
  public String toString() {
    StrBuffer sb = new StrBuffer();

    sb.append('[');
    for (Iterator it = m_Entries.entrySet().iterator(); it.hasNext();) {

      Map.Entry entry = (Map.Entry) it.next();

      sb.append(entry.getKey());
      sb.append('=');

      Object value = entry.getValue();
      if (value != null)
        sb.append(((JobInfo.Entry) value).getString());
      else
        sb.append(null);

      if (it.hasNext()) sb.append(", ");
    }
    sb.append(']');

    return sb.toString();
  }

  /**
   * TreeMap with natural ordering, so a null name throws NullPointerException on put or get.
   */
  private Map m_Entries = new TreeMap();

  ////////////////////////////////////////////////////////////////////////////

  public static class Entry {

    public Entry(String value) {
      m_Type = TYPE_STRING;
      m_Value = value;
    }

    public Entry(int value) {
      m_Type = TYPE_INTEGER;
      m_Value = new Integer(value);
    }
    
    public Entry(long value) {
      m_Type = TYPE_LONG;
      m_Value = new Long(value);
    }

    public int getType() {
      return m_Type;
    }

    public String getTypeString() {
      if (m_Type == TYPE_STRING)
        return STRING;
      else if (m_Type == TYPE_INTEGER)
        return INTEGER;
      else if (m_Type == TYPE_LONG)
        return LONG;
      else
        return null;
    }

    public Object getValue() {
      return m_Value;
    }

    /**
     * Non-string values go through String.valueOf, so Entry(42) gives "42"; a String entry built
     * from null returns null.
     */
    public String getString() {
      if (m_Type == TYPE_STRING)
        return (String) m_Value;
      else
        return String.valueOf(m_Value);
    }

    /**
     * Only an int entry answers; a long entry holding 5 still returns 0 here, and getLong likewise
     * ignores int entries.
     */
    public int getInteger() {
      if (m_Type == TYPE_INTEGER)
        return ((Integer) m_Value).intValue();
      else
        return 0;
    }

    public long getLong() {
      if (m_Type == TYPE_LONG)
        return ((Long)m_Value).longValue();
      else
        return 0;
    }

    private int m_Type;
    private Object m_Value;
  }
}
