/*
 * Holds one named item with a description, a base class and a WMSProperties set, read and changed
 * through plain getters and setters. The name is given at construction. The description and base
 * class start as empty strings, and the properties start as a newly built WMSProperties, so these
 * getters return non-null values unless a setter stores null.
 */
package com.lanteza.wms.dvr.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class DvrStoreItem
{
	private String name = null;
    private String description = "";
    /**
     * Created per item, so two items never share a properties object unless setProperties passes
     * the same one to both.
     */
    private WMSProperties properties = new WMSProperties();
    private String baseClass = "";
    
    public DvrStoreItem(String name)
    {
    	this.name = name;
    }
    
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	
    public String getDescription()
    {
        return description;
    }
    public void setDescription(String description)
    {
        this.description = description;
    }
        
    public WMSProperties getProperties()
    {
        return properties;
    }

    public void setProperties(WMSProperties properties)
    {
        this.properties = properties;
    }

    public String getBaseClass() {
		return baseClass;
	}

	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}

	@Override
	public String toString()
    {
		// Fills the pattern returned by JSON.concat with name, description, base class and
		// properties, in that order; the pattern's specifiers must keep that order and count, or
		// String.format misplaces values or throws.
		return String.format(JSON.concat("", 53 * 27),name,description,baseClass,properties);
    }
}
