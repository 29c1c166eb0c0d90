package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

/**
 * A named TimedText type with associated properties.
 *
 */
public class TimedTextTypeItem {
	/*
	 * Class to retrieve logger instance.
	 */
	private static final Class<TimedTextTypeItem> selfClass = TimedTextTypeItem.class;
	/**
	 * Container for the properties of this type.
	 */
	private WMSProperties properties;
	/**
	 * The 'name' of this type.
	 */
	private String name = null;

	/**
	 * Sets the 'name' of the instance of this object.
	 * @param name
	 *            the name of the instance of this object.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the 'name' of the instance of this object.
	 * @return the 'name' of the instance of this object.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the {@link WMSProperties} associated with this object.
	 * @return the {@link WMSProperties} associated with this object.
	 */
	public WMSProperties getProperties() {
		return properties;
	}

	/**
	 * Creates a NEW instance of {@link TimedTextTypeItem} with given argument.
	 * @param name
	 *            the name of the instance of this object.
	 */
	public TimedTextTypeItem(String name) {
		properties = new WMSProperties();
		this.name = name;
	}

	/**
	 * Sets the {@link WMSProperties} property with given property name and
	 * associated value.
	 * @param propertyName
	 *            the name of the property to set.
	 * @param value
	 *            the value to set for the property.
	 */
	public void setProperty(String propertyName, String value) {
		properties.setProperty(propertyName, value);
	}

	/**
	 * Clears/removes property from list.
	 * @param propertyName
	 *            the name of the property to remove.
	 */
	public void clearProperty(String propertyName) {
		properties.remove(propertyName);
	}

	/**
	 * Returns the {@link WMSProperties} property with given property name.
	 * @param propertyName
	 *            the name of the property to return.
	 * @return the property value associated with the given property name.
	 */
	public String getProperty(String propertyName) {
		return properties.getPropertyStr(propertyName);
	}

	@Override
	public String toString() {
		return String.format(Base64.endsWith(-10 - 29, ""),
				Base64.endsWith(47 * 21, ""), name);
	}
}
