/*
 * Configuration record for one live caption provider: name, type, ingest type, implementing class
 * name, description, output types and free-form properties. The factory reads the name and base
 * class to instantiate and initialize a provider. LiveTimedTextUtils compares the ingest type to
 * pick a provider for a stream. Getters return the live internal objects, so changes made through
 * them alter the item itself.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class LiveTimedTextProviderItem
{
	private static final Class<LiveTimedTextProviderItem> selfClass = LiveTimedTextProviderItem.class;
	
    private String name = null;
    private String type = null;
    private String ingestType = null;
    private String description = "";
    private String baseClass = null;
    /**
     * Starts empty and is replaced only by setOutputTypes.
     */
    private ArrayList<String> outputTypes = new ArrayList<String>();
    /**
     * The same properties object is used for the item's lifetime. setProperty, clearProperty and
     * callers of getProperties all change it.
     */
    private WMSProperties properties = new WMSProperties();

    /**
     * All fields are set through the setters, and the description starts as an empty string.
     */
    public LiveTimedTextProviderItem(String _name, String _type, String _ingestType, String _baseClass)
    {
        super();

        this.setName(_name);
        this.setType(_type);
        this.setIngestType(_ingestType);
        this.setBaseClass(_baseClass);
    }

    public String getBaseClass()
    {
        return baseClass;
    }

    public void setBaseClass(String baseClass)
    {
        this.baseClass = baseClass;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setProperty(String key, String value)
    {
        properties.setProperty(key, value);
    }

    public void clearProperty(String key)
    {
        properties.remove(key);
    }

    public String getProperty(String key)
    {
        return properties.getPropertyStr(key);
    }

    public WMSProperties getProperties()
    {
        return properties;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * A null or empty array leaves the current list unchanged. Otherwise a new list holds the
     * elements in order, duplicates included.
     */
    public void setOutputTypes(String[] _outputTypes)
    {
        if (ArrayUtils.isEmpty(_outputTypes))
            return;

        outputTypes = new ArrayList<String>();

        for (String output : _outputTypes)
            outputTypes.add(output);
    }

    /**
     * Returns the internal list, so a caller that changes it changes the item.
     */
    public List<String> getOutputTypes()
    {
        return outputTypes;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String sourceType)
    {
        this.type = sourceType;
    }

    public String getIngestType()
    {
        return ingestType;
    }

    public void setIngestType(String ingestType)
    {
        this.ingestType = ingestType;
    }

    @Override
    public String toString()
    {
        String formatStr = JSON.concat("", 13 - 6);
        String myName = JSON.concat("", 27 + 79);

        return String.format(formatStr, myName, name, type, ingestType, baseClass, StringUtils.toStringList(outputTypes), StringUtils.toStringList(properties));
    }
}
