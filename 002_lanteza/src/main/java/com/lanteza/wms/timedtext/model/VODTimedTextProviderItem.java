package com.lanteza.wms.timedtext.model;

import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

/**
 * This class represents a VOD TimedText provider definition.
 */
public class VODTimedTextProviderItem {
	/**
	 * Class to retrieve logger instance.
	 */
	private static final Class<VODTimedTextProviderItem> selfClass = VODTimedTextProviderItem.class;
	/**
	 * The 'name' of the provider.
	 */
	private String name = null;
	/**
	 * Format tag. (SourceType)
	 */
	private String sourceType = null;
	/**
	 * The description of the format.
	 */
	private String description = "";
	/**
	 * The base class name.
	 */
	private String baseClass = null;
	/**
	 * List to save requested file extensions for this provider.
	 */
	private ArrayList<String> fileExtensions = new ArrayList<String>();
	/**
	 * List to save output types created by this provider.
	 */
	private ArrayList<String> outputTypes = new ArrayList<String>();
	/**
	 * Container for the properties of this provider.
	 */
	private WMSProperties properties;

	/**
	 * Constructor.
	 * @param name
	 *            the 'name' of the element.
	 * @param sourceType
	 *            the source type of the element.
	 * @param baseClass
	 *            the associated baseClass of the element.
	 */
	public VODTimedTextProviderItem(String name, String sourceType, String baseClass) {
		properties = new WMSProperties();
		this.name = name;
		this.sourceType = sourceType;
		this.baseClass = baseClass;
	}

	/**
	 * Returns the baseClass associated with the element.
	 * @return the baseClass associated with the element.
	 */
	public String getBaseClass() {
		return baseClass;
	}

	/**
	 * Sets the baseClass for this instance.
	 * @param baseClass
	 *            the baseClass for this instance to set.
	 */
	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}

	/**
	 * Returns the 'name' of the instance of this object.<br/>
	 * @return the 'name' of the instance of this object.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the 'name' of the instance of this object.
	 * @param name
	 *            the name of the instance of this object.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Sets the {@link WMSProperties} property with given property name and
	 * associated value.
	 * @param propertyName
	 *            the name of the property to set.
	 * @param property
	 *            the value to set for the property.
	 */
	public void setProperty(String propertyName, String property) {
		properties.setProperty(propertyName, property);
	}

	/**
	 * Clears/removes property from list.
	 * @param key
	 *            the key name of the property to remove.
	 */
	public void clearProperty(String key) {
		properties.remove(key);
	}

	/**
	 * Returns the {@link WMSProperties} property with given property name given
	 * in argument.
	 * @param propertyName
	 *            the name of the property to return.
	 * @return the property value associated with the given property name.
	 */
	public String getProperty(String propertyName) {
		return properties.getPropertyStr(propertyName);
	}

	/**
	 * Returns the {@link WMSProperties} associated with this object.
	 * @return the {@link WMSProperties} associated with this object.
	 */
	public WMSProperties getProperties() {
		return properties;
	}

	/**
	 * Returns the description associated with the VODTimedTextProviderItem or
	 * EMPTY string if not available.
	 * @return the description associated with the VODTimedTextProviderItem.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the description associated with the VODTimedTextProviderItem.
	 * @param description
	 *            the description associated with the VODTimedTextProviderItem.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Sets the requested output types for the provider. Nothing happens if the
	 * given array is null or empty.
	 * @param newOutputTypes
	 *            the list of outputs to set.
	 */
	public void setOutputTypes(String[] newOutputTypes) {
		if (ArrayUtils.isEmpty(newOutputTypes))
			return;
		outputTypes = new ArrayList<String>();
		for (String index : newOutputTypes) {
			outputTypes.add(index);
		}
	}

	/**
	 * Returns the requested output types for the provider.
	 * @return the list of supported outputs supported in this provider.
	 */
	public List<String> getOutputTypes() {
		return outputTypes;
	}

	/**
	 * Sets the requested file extensions for the provider. Nothing happens if
	 * the given array is null or empty.
	 * @param newFileExtensions
	 *            the list of file extensions to set.
	 */
	public void setFileExtensions(String[] newFileExtensions) {
		if (ArrayUtils.isEmpty(newFileExtensions))
			return;
		fileExtensions = new ArrayList<String>();
		for (String index : newFileExtensions) {
			fileExtensions.add(index);
		}
	}

	/**
	 * Returns the list of supported file extensions supported in this provider.
	 * @return the list of supported file extensions supported in this provider.
	 */
	public List<String> getFileExtensions() {
		return fileExtensions;
	}

	/**
	 * Returns the source type associated with the element.
	 * @return the source type associated with the element.
	 */
	public String getSourceType() {
		return sourceType;
	}

	/**
	 * Sets the source type for this instance.
	 * @param sourceType
	 *            the source type for this instance to set.
	 */
	public void setType(String sourceType) {
		this.sourceType = sourceType;
	}

	/**
	 * Returns a string representation of this instance.
	 */
	@Override
	public String toString() {
		return String
				.format(JSON.concat("", 25 * 53), JSON.concat("", 5 * 19), name, sourceType, baseClass, StringUtils.toStringList(outputTypes), StringUtils.toStringList(fileExtensions), StringUtils.toStringList(properties));
	}
}
