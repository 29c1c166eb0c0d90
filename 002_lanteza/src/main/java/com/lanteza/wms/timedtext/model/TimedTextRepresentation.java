package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * A TimedText representation (a specification of associated elements/objects)
 * has an associated name. Each representation contains any number of styles,
 * regions, language renditions, etc.
 *
 * @see TimedTextLanguageRendition, {@link TimedTextStyle}, {@link TimedTextRegion}
 * 
 */
public class TimedTextRepresentation {
	/**
	 * Class to retrieve logger instance.
	 */
	private static final Class<TimedTextRepresentation> selfClass = TimedTextRepresentation.class;
	/**
	 * The name associated with the given representation.
	 */
	protected String name = null;
	/**
	 * The "source" type of loaded representation/document.
	 */
	protected String sourceType = null;
	/**
	 * Timed text object type used by this representation.
	 */
	protected String timedTextType = null;
	/**
	 * List of all styles that were defined as part of the representation.
	 */
	protected Map<String, TimedTextStyle> styles = new HashMap<String, TimedTextStyle>();
	/**
	 * List of all regions that were defined as part of the representation.
	 */
	protected Map<String, TimedTextRegion> regions = new HashMap<String, TimedTextRegion>();
	/**
	 * List of all language renditions that were defined as part of the
	 * representation, kept in insertion order.
	 */
	protected Map<String, TimedTextLanguageRendition> renditions = new LinkedHashMap<String, TimedTextLanguageRendition>();
	/**
	 * Container for all other properties.
	 */
	protected WMSProperties properties = new WMSProperties();
	/**
	 * Mapping between the source row type and its associated data track index.
	 */
	private HashMap<String, Integer> dataTrackIndices = new HashMap<String, Integer>();

	
	/**
	 * Thread synchronization lock object.
	 */
	protected Object lock = new Object();

	/**
	 * Constructor.
	 * @param timedTextObjectType
	 *            of objects in this representation.
	 */
	public TimedTextRepresentation(String timedTextObjectType) {
		this.timedTextType = timedTextObjectType;
	}

	/**
	 * @return a lock object. The lock object should be used to lock the
	 *         instance of this class for thread safety.
	 */
	public Object getLock() {
		return lock;
	}

	/**
	 * Returns the properties.
	 * @return the {@link WMSProperties} of this representation.
	 */
	public WMSProperties getProperties() {
		synchronized (lock) {
			return properties;
		}
	}

	/**
	 * Retrieves the name associated with this {@link TimedTextRepresentation}
	 * instance.
	 * @return the unique name associated with TimedText representation.
	 */
	public String getName() {
		synchronized (lock) {
			return name;
		}
	}

	/**
	 * Overrides/sets
	 * the unique name associated with this
	 * {@link TimedTextRepresentation}. Care should be taken to set a unique
	 * name.
	 * @param name
	 *            the unique name associated with TimedText representation.
	 */
	public void setName(String name) {
		synchronized (lock) {
			this.name = name;
		}
	}

	/**
	 * Returns the {@link TimedTextLanguageRendition} associated with
	 * the representation stored with given languageKey.
	 * @param languageKey
	 *            the unique language ID used to differentiate languages within
	 *            the representation.
	 * @return the associated {@link TimedTextLanguageRendition} or null if none
	 *         found.
	 */
	public TimedTextLanguageRendition getLanguageRendition(String languageKey) {
		synchronized (lock) {
			if (renditions == null || renditions.isEmpty())
				return null;
			return renditions.get(languageKey);
		}
	}

	/**
	 * Adds a new {@link TimedTextLanguageRendition} to the representation.<br>
	 * The unique identifier used to differentiate languages within the
	 * representation must be provided.
	 * <p>
	 * Nothing happens if:
	 * <ul>
	 * <li>languageKey is null/empty</li>
	 * <li>newRendition is null</li>
	 * </ul>
	 * <p>
	 * @param languageKey
	 *            the unique language ID used to differentiate languages within
	 *            the representation.
	 * @param newRendition
	 *            the new {@link TimedTextLanguageRendition} to add to
	 *            representation.
	 */
	public void addLanguageRendition(String languageKey, TimedTextLanguageRendition newRendition) {
		synchronized (lock) {
			if (StringUtils.isEmpty(languageKey) || newRendition == null)
				return;

			renditions.put(languageKey, newRendition);
		}
	}

	/**
	 * Removes/deletes the {@link TimedTextLanguageRendition} from
	 * representation.
	 * @param languageKey
	 *            the unique language ID used to differentiate languages within
	 *            the representation to delete.
	 */
	public void removeLanguageRendition(String languageKey) {
		synchronized (lock) {
			if (StringUtils.isEmpty(languageKey))
				return;
			renditions.remove(languageKey);
		}
	}

	/**
	 * Returns a list of all the available {@link TimedTextLanguageRendition}
	 * keys within the representation.
	 * @return a list of all the available language IDs used to differentiate
	 *         languages within the representation.
	 */
	public List<String> getLanguageKeys() {
		List<String> keys = new ArrayList<String>();
		synchronized (lock) {
			keys.addAll(renditions.keySet());
		}
		return keys;
	}

	/**
	 * Removes/deletes all the {@link TimedTextLanguageRendition}(s) from
	 * representation.
	 */
	public void clearLanguageRenditions() {
		synchronized (lock) {
			renditions.clear();
		}
	}

	/**
	 * Returns the {@link TimedTextStyle} associated with the
	 * representation stored with given styleID.
	 * @param styleID
	 *            the unique style ID used to differentiate styles within the
	 *            representation.
	 * @return the associated {@link TimedTextStyle} stored with id or
	 *         null if none found.
	 */
	public TimedTextStyle getStyle(String styleID) {
		synchronized (lock) {
			if (styles == null || styles.isEmpty())
				return null;
			return styles.get(styleID);
		}
	}

	/**
	 * Adds a new {@link TimedTextStyle} to the representation.
	 * <p>
	 * Nothing happens if:
	 * <ul>
	 * <li>styleID is null/empty</li>
	 * <li>newStyle is null</li>
	 * </ul>
	 * <p>
	 * @param styleID
	 *            the unique style ID used to differentiate styles within the
	 *            representation.
	 * @param newStyle
	 *            the new {@link TimedTextStyle} to add to representation.
	 */
	public void addStyle(String styleID, TimedTextStyle newStyle) {
		synchronized (lock) {
			if (StringUtils.isEmpty(styleID) || newStyle == null)
				return;
			styles.put(styleID, newStyle);
		}
	}

	/**
	 * Removes/deletes the {@link TimedTextStyle} from representation.
	 * @param styleID
	 *            the unique style ID used to differentiate styles within the
	 *            representation to be deleted.
	 */
	public void removeStyle(String styleID) {
		synchronized (lock) {
			if (StringUtils.isEmpty(styleID))
				return;
			styles.remove(styleID);
		}
	}

	/**
	 * Returns a list of all the available {@link TimedTextStyle} keys within
	 * the representation.
	 * @return a list of all the available style IDs used to differentiate
	 *         styles within the representation.
	 */
	public List<String> getStyleKeys() {
		List<String> keys = new ArrayList<String>();
		synchronized (lock) {
			keys.addAll(styles.keySet());
		}
		return keys;
	}

	/**
	 * Removes/deletes all the {@link TimedTextStyle}(s) from representation.
	 */
	public void clearStyles() {
		synchronized (lock) {
			styles.clear();
		}
	}

	/**
	 * Returns the {@link TimedTextRegion} associated with the
	 * representation stored with given regionID.
	 * @param regionID
	 *            the unique region ID used to differentiate regions within the
	 *            representation.
	 * @return the associated {@link TimedTextRegion} stored with id
	 *         or null if none found.
	 */
	public TimedTextRegion getRegion(String regionID) {
		synchronized (lock) {
			if (regions == null || regions.isEmpty())
				return null;
			return regions.get(regionID);
		}
	}

	/**
	 * Adds a new {@link TimedTextRegion} to the representation.
	 * <p>
	 * Nothing happens if:
	 * <ul>
	 * <li>regionID is null/empty</li>
	 * <li>newRegion is null</li>
	 * </ul>
	 * <p>
	 * @param regionID
	 *            the unique region ID used to differentiate regions within the
	 *            representation.
	 * @param newRegion
	 *            the new {@link TimedTextRegion} to add to representation.
	 */
	public void addRegion(String regionID, TimedTextRegion newRegion) {
		synchronized (lock) {
			if (StringUtils.isEmpty(regionID) || newRegion == null)
				return;
			regions.put(regionID, newRegion);
		}
	}

	/**
	 * Removes/deletes the {@link TimedTextRegion} from representation.
	 * @param regionID
	 *            the unique region ID used to differentiate regions within the
	 *            representation to be deleted.
	 */
	public void removeRegion(String regionID) {
		synchronized (lock) {
			if (StringUtils.isEmpty(regionID))
				return;
			regions.remove(regionID);
		}
	}

	/**
	 * Returns a list of all the available {@link TimedTextRegion} keys within
	 * the representation.
	 * @return a list of all the available region IDs used to differentiate
	 *         regions within the representation.
	 */
	public List<String> getRegionKeys() {
		List<String> keys = new ArrayList<String>();
		synchronized (lock) {
			keys.addAll(regions.keySet());
		}
		return keys;
	}

	/**
	 * Removes/deletes all the {@link TimedTextRegion}(s) from representation.
	 */
	public void clearRegions() {
		synchronized (lock) {
			regions.clear();
		}
	}

	/**
	 * Returns the TimedText object type that is associated with all objects in
	 * the representation.
	 * @return the TimedText object type that is associated with all
	 *         objects in the representation.
	 */
	public String getTimedTextType() {
		return timedTextType;
	}

	/**
	 * Sets the SourceType for this representation.
	 * @param sourceType
	 *            the SourceType to set.
	 */
	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	/**
	 * 
	 * @return the SourceType of this representation.
	 */
	public String getSourceType() {
		return sourceType;
	}

	
	

	/**
	 * Returns the mapping between the source row types and the data track
	 * indices used to output their data.
	 * @return a map of the sources and associated data tracks of this
	 *         representation.
	 */
	public synchronized Map<String, Integer> getSourceDataTracksInfo() {
		return dataTrackIndices;
	}

	/**
	 * Associates a dataTrack index with the given row type.
	 * @param rowType
	 *            the associated row type.
	 * @param dataTrackIndex
	 *            the data track index associated with the given key.
	 */
	public synchronized void addDataTrackIndex(String rowType, int dataTrackIndex) {
		dataTrackIndices.put(rowType, dataTrackIndex);
	}

	/**
	 * Returns the data track index associated with the given row type.
	 * @param rowType
	 *            the row type to return the data track for.
	 * @return the data track index associated with the given rowType.
	 */
	public synchronized int getDataTrackIndex(String rowType) {
		return (dataTrackIndices.get(rowType)).intValue();
	}

	/**
	 * Returns the string representation of this instance.
	 */
	@Override
	public String toString() {
		return String
				.format(Base64.endsWith(757 / 127, ""), JSON.concat("", 39 * 35), name, com.lanteza.util.StringUtils.toStringList(properties));
	}
}
