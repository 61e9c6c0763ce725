// Stand-in for the messaging host.
package com.prilavia.lang;

public final class XString {
    private StringBuilder value;

    public static XString create() { return new XString(); }
    public static XString create(String value) { XString x = new XString(); if (value != null) x.append(value); return x; }
    public void clear() { value = new StringBuilder(); }
    public XString append(Object o) { (value == null ? value = new StringBuilder() : value).append(o); return this; }
    public int length() { return value == null ? 0 : value.length(); }
    public String getValue() { return value == null ? null : value.toString(); }
    public boolean isNull() { return value == null; }
    public String toString() { return String.valueOf(value); }
}
