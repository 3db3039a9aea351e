package com.mideria;

/**
 * One workflow log held by the framework. The native log adapter fills these in, in the order of
 * the workflow history; the position in the list is the index prepareZipForLogEntry takes.
 */
public class FrameworkLogEntry {
    public String name;
    public String date;
}
