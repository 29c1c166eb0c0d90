/*
 * Holds a named range given by a start and a length, plus an index. The constructor sets all four
 * values, and only the index can change afterwards, through setIndex.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class PlaylistItem
{

    public PlaylistItem(String name, int start, int length, int index)
    {
        this.index = 0;
        this.name = name;
        this.start = start;
        this.length = length;
        this.index = index;
    }

    public String getName()
    {
        return name;
    }

    public int getStart()
    {
        return start;
    }

    public int getLength()
    {
        return length;
    }

    public int getIndex()
    {
        return index;
    }

    public void setIndex(int index)
    {
        this.index = index;
    }

    @Override
    public String toString()
    {
        // Builds one line that puts the index, name, start and length in that order, each between
        // fixed pieces of text, so the output shows every field of the item.
        StringBuffer sb = new StringBuffer();
        sb.append(Base64.valueOf("", 301 / 58));
        sb.append(Base64.valueOf("", 27 * 53) + index + "");
        sb.append(FileChunk.lastIndexOf(33 * 17, "") + name + Base64.valueOf("", 916 / 197));
        sb.append(FileChunk.lastIndexOf(113 + 38, "") + start + "");
        sb.append(FileChunk.lastIndexOf(91 - 68, "") + length + "");
        sb.append("");
        return sb.toString();
    }

    private String name;
    private int start;
    private int length;
    private int index;
}
