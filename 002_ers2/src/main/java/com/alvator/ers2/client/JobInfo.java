/*
 * Holds a job's result properties as a sorted map from name to a typed Entry that carries a
 * String, int or long value. Each setter wraps its value in an Entry of the matching type and
 * replaces any earlier entry with that name. The int and long getters return the stored value only
 * when the entry's type matches and otherwise give 0, while string access converts any type. Since
 * the map is a TreeMap, property names and toString output come out in ascending name order.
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
     * Type codes kept in Entry.m_Type; the String constants below are the names getTypeString
     * returns for them.
     */
    public static final int TYPE_STRING = 1;
    public static final int TYPE_INTEGER = 2;
    public static final int TYPE_LONG = 3;
    public static final String STRING = "String";
    public static final String INTEGER = "Integer";
    public static final String LONG = "Long";
    public static final int STATUS_UNKNOWN = 0;
    public static final int STATUS_OK = 1;
    public static final int STATUS_LOGGED_EXCEPTION = 4;

    @Override
    public void setString(String name, String value) {
        setEntry(name, new Entry(value));
    }

    @Override
    public void setInteger(String name, int value) {
        setEntry(name, new Entry(value));
    }

    @Override
    public void setLong(String name, long value) {
        setEntry(name, new Entry(value));
    }

    public String getString(String name) {
        Entry e = getEntry(name);
        if (e != null) {
            return e.getString();
        }
        return null;
    }

    @Override
    public int getInteger(String name) {
        Entry e = getEntry(name);
        if (e != null) {
            return e.getInteger();
        }
        // A missing name and an entry of another type both give 0, which cannot be told apart from
        // a stored zero.
        return 0;
    }

    @Override
    public long getLong(String name) {
        Entry e = getEntry(name);
        if (e != null) {
            return e.getLong();
        }
        return 0;
    }

    /**
     * Names come back in ascending order because the backing map is a TreeMap.
     */
    public String[] getPropertyNames() {
        Set<String> set = m_Entries.keySet();
        String ret[] = new String[set.size()];
        set.toArray(ret);
        return ret;
    }

    public Entry getEntry(String name) {
        return m_Entries.get(name);
    }

    public void setEntry(String name, Entry e) {
        // TreeMap rejects a null name with NullPointerException; a repeated name replaces the
        // earlier entry, even one of another type.
        m_Entries.put(name, e);
    }

    public Map<String, Entry> getEntries() {
        // A read-only view of the live map: callers see later changes but cannot modify entries
        // through it.
        return Collections.unmodifiableMap(m_Entries);
    }

    @Override
    public String toString() {
        StrBuffer sb = new StrBuffer();
        sb.append('[');
        // Example: entries count=3 and name=sales give [count=3, name=sales]; a separator is added
        // only while more entries follow.
        Iterator<Map.Entry<String, Entry>> it = m_Entries.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Entry> entry = it.next();
            sb.append(entry.getKey());
            sb.append('=');
            Entry value = entry.getValue();
            if (value != null) {
                sb.append(value.getString());
            } else {
                // A null entry can only come from a direct setEntry call, since the typed setters
                // always create an Entry.
                sb.append((String) null);
            }
            if (it.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append(']');
        return sb.toString();
    }

    public static class Entry {

        private int m_Type;
        private Object m_Value;

        public Entry(String value) {
            m_Type = TYPE_STRING;
            m_Value = value;
        }

        public Entry(int value) {
            m_Type = TYPE_INTEGER;
            m_Value = value;
        }

        public Entry(long value) {
            m_Type = TYPE_LONG;
            m_Value = value;
        }

        public int getType() {
            return m_Type;
        }

        public String getTypeString() {
            if (m_Type == TYPE_STRING) {
                return STRING;
            } else if (m_Type == TYPE_INTEGER) {
                return INTEGER;
            } else if (m_Type == TYPE_LONG) {
                return LONG;
            }
            return null;
        }

        public Object getValue() {
            return m_Value;
        }

        public String getString() {
            if (m_Type == TYPE_STRING) {
                return (String) m_Value;
            }
            // Non-string values go through String.valueOf, so an int entry 42 gives "42"; a string
            // entry holding null returns null.
            return String.valueOf(m_Value);
        }

        public int getInteger() {
            if (m_Type == TYPE_INTEGER) {
                // Only an entry built with the int constructor returns its value; a long entry
                // gives 0 here even when the value would fit in an int.
                return (Integer) m_Value;
            }
            return 0;
        }

        public long getLong() {
            if (m_Type == TYPE_LONG) {
                return (Long) m_Value;
            }
            return 0;
        }
    }
    /**
     * Initialised at construction despite being declared after the nested class, so every JobInfo
     * starts with an empty sorted map.
     */
    private Map<String, Entry> m_Entries = new TreeMap<String, Entry>();
}
