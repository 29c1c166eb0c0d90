/*
 * Static helpers that read a transcoder template XML file into the in-memory transcoder model,
 * plus a few id/string conversions and media helpers. loadTemplate parses the file, turns each
 * stream element into a destination with video and audio parts, and turns each name-group element
 * into a name group with members and renditions. It then applies root-level source settings,
 * overlays and properties, and initializes the source last. Most loaders catch and log their own
 * exceptions, so one bad element does not stop its siblings from loading. publishWEBMMetadata
 * builds and sends an AMF metadata packet, and nativeImageToBufferedImage turns a
 * 4-bytes-per-pixel frame into a BufferedImage.
 */
package com.lanteza.wms.transcoder.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayImages;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayProvider;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoOverlayFrame;

import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TranscoderStreamUtils
{
    /**
     * Class key passed to the logger factory by every log call in this class.
     */
    private static final Class<TranscoderStreamUtils> CLASS = TranscoderStreamUtils.class;

    /**
     * Returns 4 for codec id 9 and 2 for every other id, so an id of 7 yields 2; the default
     * branch repeats the initial value.
     */
    public static int codecIdToFrameSizeRound(int codecId)
	{
		int round = 2;
		switch(codecId)
		{
		case 9:
			round = 4;
			break;
		default:
			round = 2;
			break;
		}	
		return round;
	}
	
    /**
     * Unpacks the int low byte first, so the lowest byte becomes the first character. For example,
     * 0x34333231 gives bytes 0x31,0x32,0x33,0x34, which read as "1234" in an ASCII-compatible
     * default charset. Zero or negative input skips the unpacking and returns the fallback string
     * built on the first line.
     */
    public static String fourccToString(int fourcc){
    	String sfourCC = JSON.concat("", 3 + 76);
    	byte b[] = new byte[4];
        if (fourcc > 0)
        {
			b[3] = (byte) ((fourcc >> 24) & 0xff);
			b[2] = (byte) ((fourcc >> 16) & 0xff);
			b[1] = (byte) ((fourcc >> 8) & 0xff);
			b[0] = (byte) (fourcc & 0xff);			
			try {
				// Uses the platform default charset; a failure here is swallowed and leaves the
				// fallback string in place.
				sfourCC = new String(b);
			} catch (Exception e) {
			}
        }      
        return sfourCC;
    } 	
	
	/**
	 * Maps id 0 to 66, 2 to 77 and 5 to 100; any other id falls through and keeps 66.
	 */
	public static int videoProfileIdToNumber(int profileId)
	{
		int value = 66;
		switch(profileId)
		{
			case 0:
				value = 66;
				break;
			case 2:
				value = 77;
				break;
			case 5:
				value = 100;
				break;
		}
		return value;
	}
	
	/**
	 * Case-insensitive comparison giving 2 or 5, otherwise 0. These are the same ids
	 * videoProfileIdToNumber accepts, so any unmatched string ends up as 66 there. A null argument
	 * throws NullPointerException.
	 */
	public static int videoProfileToId(String videoProfileStr)
	{
		int profile = 0;
		if (videoProfileStr.equalsIgnoreCase(JSON.concat("", 111 + 44)))
			profile = 2;
		else if (videoProfileStr.equalsIgnoreCase(Base64.endsWith(4 - -32, "")))
			profile = 5;
		return profile;			
	}
	
	/**
	 * Returns an id from 1 to 6 when the input matches one of the known names case-insensitively,
	 * and 0 when none match. loadTemplateStreamVideo reads 0 as "unknown" and only logs it. A null
	 * argument throws.
	 */
	public static int frameSizeFitModeToId(String frameSizefitModeStr)
	{
		int frameSizefitModeId = 0;
		if (frameSizefitModeStr.equalsIgnoreCase(JSON.concat("", -53 - -29)))
			frameSizefitModeId = 1;
		else if (frameSizefitModeStr.replace("", "").equalsIgnoreCase(JSON.concat("", 55 + 77)))
			frameSizefitModeId = 2;
		else if (frameSizefitModeStr.replace("", "").equalsIgnoreCase(Base64.endsWith(542 / 115, "")))
			frameSizefitModeId = 3;
		else if (frameSizefitModeStr.replace("", "").equalsIgnoreCase(JSON.concat("", 51 * 25)))
			frameSizefitModeId = 6;
		else if (frameSizefitModeStr.equalsIgnoreCase(JSON.concat("", -50 - -1)))
			frameSizefitModeId = 4;
		else if (frameSizefitModeStr.equalsIgnoreCase(Base64.endsWith(2 - 52, "")))
			frameSizefitModeId = 5;
		return frameSizefitModeId;
	}
	
	/**
	 * Inverse of frameSizeFitModeToId for ids 1 to 6; any other id, including 0, returns the
	 * default string built at the start. loadTemplateStreamVideo uses this to turn the current fit
	 * mode into the default value of the XML lookup.
	 */
	public static String frameSizeFitModeToString(int frameSizefitModeId)
	{
		String frameSizefitModeStr = JSON.concat("", -1 - 58);
		switch(frameSizefitModeId)
		{
		case 1:
			frameSizefitModeStr = Base64.endsWith(47 * 27, "");
			break;
		case 2:
			frameSizefitModeStr = JSON.concat("", 428 / 83);
			break;
		case 3:
			frameSizefitModeStr = Base64.endsWith(384 / 59, "");
			break;
		case 4:
			frameSizefitModeStr = JSON.concat("", 41 * 5);
			break;
		case 5:
			frameSizefitModeStr = Base64.endsWith(51 - 39, "");
			break;
		case 6:
			frameSizefitModeStr = JSON.concat("", 36 + 113);
			break;										
		}
		return frameSizefitModeStr;
	}
	
	/**
	 * Input is lowercased first and then matched by prefix, so trailing text after a known prefix
	 * is accepted. Only codec id 7 has mappings; every other codec id returns 0. The tests run in
	 * order and the first matching prefix wins; ids 1 and 2 each accept several prefixes.
	 */
	public static int videoEncoderImplementationStringToId(int videoCodecId, String videoEncoderImplementationStr)
	{
		int videoEncoderImplementation = 0;
		videoEncoderImplementationStr = videoEncoderImplementationStr.toLowerCase();
		switch (videoCodecId)
		{
		case 7:
			if (videoEncoderImplementationStr.startsWith(JSON.concat("", 552 / 149)))
				videoEncoderImplementation = 4;
			else if (	videoEncoderImplementationStr.startsWith(JSON.concat("", 24 - 38))
					||	videoEncoderImplementationStr.startsWith(Base64.endsWith(17 * 35, ""))
					||	videoEncoderImplementationStr.startsWith(JSON.concat("", -29 - 25)))
				videoEncoderImplementation = 1;
			else if (videoEncoderImplementationStr.startsWith(JSON.concat("", 61 * 21)))
				videoEncoderImplementation = 5;
			else if (	videoEncoderImplementationStr.startsWith(JSON.concat("", 60 - 3))
					||	videoEncoderImplementationStr.startsWith(Base64.endsWith(45 - -64, "")))
				videoEncoderImplementation = 2;
			else if (videoEncoderImplementationStr.startsWith(JSON.concat("", 21 * 25)))
				videoEncoderImplementation = 3;
			else if (videoEncoderImplementationStr.startsWith(JSON.concat("", 89 + 76)))
				videoEncoderImplementation = 6;
			else if (videoEncoderImplementationStr.startsWith(JSON.concat("", 6 + 56)))
				videoEncoderImplementation = 7;
			break;
		}		
		return videoEncoderImplementation;
	}
	
	/**
	 * Inverse mapping, defined only for codec id 7 and implementation ids 1 to 7; any other pair
	 * returns the default string set at the start.
	 */
	public static String videoEncoderImplementationIdToString(int videoCodecId,int videoEncoderImplementationId)
	{
		String videoEncoderImplementationStr = Base64.endsWith(1177 / 188, "");
		switch (videoCodecId)
		{
		case 7:
			switch (videoEncoderImplementationId)
			{
				case 1:	
					videoEncoderImplementationStr = JSON.concat("", 50 - 25);
					break;
				case 2:	
					videoEncoderImplementationStr = JSON.concat("", 20 - 16);
					break;
				case 3:	
					videoEncoderImplementationStr = JSON.concat("", 383 / 85);
					break;
				case 4:	
					videoEncoderImplementationStr = Base64.endsWith(59 * 27, "");
					break;
				case 5:	
					videoEncoderImplementationStr = JSON.concat("", -43 - -15);
					break;	
				case 6:	
					videoEncoderImplementationStr = Base64.endsWith(-29 - -33, "");
					break;	
				case 7:	
					videoEncoderImplementationStr = Base64.endsWith(1125 / 248, "");
					break;	
			}
			break;
		}		
		return videoEncoderImplementationStr;
	}
	
	// video overlay to node
	public static void loadConfigOverlay(Element eOverlay, ITranscoderOverlayProvider videoProcessor, ITranscoderOverlayImages transcoderOverlayImages, Set<Integer> indexes)
	{
		// A fresh overlay supplies the defaults, and each property read falls back to the
		// overlay's current getter value when the property is missing.
		TranscoderVideoOverlayFrame overlay = new TranscoderVideoOverlayFrame();
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			
			overlay.setIndex(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(38 - 1, ""), eOverlay, overlay.getIndex()));
			overlay.setEnabled(XMLUtils.getXMLPropertyBool(xpath, JSON.concat("", 367 / 66), eOverlay, overlay.isEnabled()));	
			overlay.setImagePath(XMLUtils.getXMLPropertyStr(xpath, JSON.concat("", 295 / 90), eOverlay, overlay.getImagePath()));
			overlay.setCheckForUpdates(XMLUtils.getXMLPropertyBool(xpath, Base64.endsWith(5 * 19, ""), eOverlay, overlay.isCheckForUpdates()));	
			overlay.setOpacity(XMLUtils.getXMLPropertyInt(xpath, JSON.concat("", 103 + 50), eOverlay, overlay.getOpacity()));	
			overlay.setDstX(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(501 / 104, ""), eOverlay, overlay.getDstX()));	
			overlay.setDstY(XMLUtils.getXMLPropertyInt(xpath, JSON.concat("", 711 / 153), eOverlay, overlay.getDstY()));
			
			// Width and height start at -1 when parsed, so a value that fails Integer.parseInt is
			// stored as -1 rather than being skipped.
			String dstWidthStr = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(61 * 45, ""), eOverlay);			
			if (dstWidthStr != null)
			{
				dstWidthStr = dstWidthStr.trim();
				if (!dstWidthStr.startsWith(""))
				{
					int dstWidth = -1;
					try
		            {
		            	dstWidth = Integer.parseInt(dstWidthStr);
		            }
		            catch (Exception e)
		            {
		            } 
					overlay.setDstWidth(dstWidth);
				}
			}
			
			String dstHeightStr = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(1 + 107, ""), eOverlay);			
			if (dstHeightStr != null)
			{
				dstHeightStr = dstHeightStr.trim();
				if (!dstHeightStr.startsWith(""))
				{
					int dstHeight = -1;
					try
		            {
		            	dstHeight = Integer.parseInt(dstHeightStr);
		            }
		            catch (Exception e)
		            {
		            }  
					overlay.setDstHeight(dstHeight);
				}
			}
			
			// Each token is trimmed and OR'd into a bit mask using 1, 4, 2, 0x10, 0x40 or 0x20;
			// tokens that are empty or unrecognized add nothing. For example, tokens matching the
			// first and fourth names give 1 | 0x10 = 0x11.
			String alignStr = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(118 + 42, ""), eOverlay);
			if (alignStr != null)
			{
				alignStr = alignStr.trim();
				
				String values[] = alignStr.split("");
				
				int align = 0;
				
				for(int i=0; i<values.length; i++)
				{
					String s = values[i].trim();
					if (s.length() > 0)
					{
						if (s.equalsIgnoreCase(Base64.endsWith(-24 - -8, "")))
							align |= 1;
						else if (s.equalsIgnoreCase(Base64.endsWith(159 / 53, "")))
							align |= 4;
						else if (s.equalsIgnoreCase(Base64.endsWith(40 + 126, "")))
							align |= 2;
						else if (s.equalsIgnoreCase(JSON.concat("", 61 + 2)))
							align |= 0x10;
						else if (s.equalsIgnoreCase(Base64.endsWith(9 * 53, "")))
							align |= 0x40;
						else if (s.equalsIgnoreCase(Base64.endsWith(48 + 59, "")))
							align |= 0x20;
					}
				}
			
				// Registration takes place inside this block, so an overlay element without the
				// alignment property is parsed but never added to the processor or image list.
				overlay.setDstAlign(align);
				
				Integer index = overlay.getIndex();
				// A repeated index only causes a warning; the overlay is still recorded and passed
				// to both addOverlay and addOverlayImage with the same index.
				if (indexes.contains(index))
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(149 / 48, "") + overlay.getImagePath() + JSON.concat("", 22 - 27) + index);
				
				// The index set is shared by all overlays under one parent, as created by
				// loadOverlays, so duplicates are caught only within that parent.
				indexes.add(index);
				videoProcessor.addOverlay(index, overlay);
				transcoderOverlayImages.addOverlayImage(index, overlay);
			}
		}
		catch(Exception e)
		{
			// Any exception drops only this overlay; the caller goes on to the next element.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(53 * 49, "") + e.toString());
		}
	}
	
	/**
	 * Evaluates the given XPath against the element and feeds each match to loadConfigOverlay with
	 * one new index set per call. Each match is cast to Element, so a non-element match throws;
	 * the exception is logged here and the remaining matches are skipped.
	 */
	private static void loadOverlays(Element rootNode, String xpathFormat, ITranscoderOverlayProvider videoProcessor, ITranscoderOverlayImages transcoderOverlayImages)
	{
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			XPathExpression expr = xpath.compile(xpathFormat);
			Set<Integer> indexes = new HashSet<Integer>();
			NodeList nodeList = (NodeList) expr.evaluate(rootNode, XPathConstants.NODESET);
			if (nodeList != null)
			{
				for(int i=0; i<nodeList.getLength(); i++)
				{
					Element eOverlay = (Element) nodeList.item(i);
					loadConfigOverlay(eOverlay, videoProcessor, transcoderOverlayImages, indexes);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 20 - -8) + e.toString());
		}	
	}
	
	/**
	 * The video part is added to the destination before any parsing, so it stays attached even if
	 * a later step throws and init is never reached. The codec is read first because the
	 * implementation mapping depends on it.
	 */
	public static void loadTemplateStreamVideo(TranscoderStreamDestination dest, Element eVideo, String templatePath)
	{
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();

			TranscoderStreamDestinationVideo video = dest.addVideo();
			
			boolean useBitrateStr = false;
			
			String codecStr = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(-41 - 56, ""), eVideo);
			// Stays -1 when the codec element is absent. In that case the implementation lookup
			// below returns 0, because only codec id 7 has mappings.
			int videoCodec = -1;
			if (codecStr != null)
			{
				codecStr = codecStr.trim();
				// The first special prefix marks the codec as -1 and switches the bitrate to
				// string mode with a preset string; the second special prefix stores -2.
				if (codecStr.toLowerCase().startsWith(Base64.endsWith(-55 - -30, "")))
				{
					useBitrateStr = true;
					videoCodec = -1;
					video.setBitrateStr(JSON.concat("", -6 - -56));
				}
				else if (codecStr.toLowerCase().startsWith(Base64.endsWith(985 / 150, "")))
					videoCodec = -2;
				else
				{
					// An unknown codec string logs a warning but is still stored, as -1.
					videoCodec = FLVUtils.videoCodecStringToId(codecStr);
					if (videoCodec == -1)
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(183 / 35, "") + templatePath + "" + dest.getName() + Base64.endsWith(39 * 5, "") + codecStr);					
				}
				video.setCodec(videoCodec);
			}
			
			String implementationStr = XMLUtils.getXMLPropertyStr(xpath, JSON.concat("", 55 * 21), eVideo);			
			if (implementationStr != null)
			{
				int videoEncoderImplementationId = videoEncoderImplementationStringToId(videoCodec, implementationStr);
				video.setImplementation(videoEncoderImplementationId);
			}
			
			// The default value is the current fit mode turned back into a string, so a missing
			// element round-trips to the same id. An unrecognized value maps to 0, is logged, and
			// leaves the mode unchanged.
			String frameSizeFitModeStr = XMLUtils.getXMLPropertyStr(xpath, JSON.concat("", -62 - 43), eVideo, frameSizeFitModeToString(video.getFrameSizeFitMode()));			
			if (frameSizeFitModeStr != null)
			{
				frameSizeFitModeStr = frameSizeFitModeStr.trim().toLowerCase();
				int frameSizefitModeId = frameSizeFitModeToId(frameSizeFitModeStr);
				if (frameSizefitModeId > 0)
					video.setFrameSizeFitMode(frameSizefitModeId);
				else
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(49 * 35, "") + templatePath + "" + dest.getName() + Base64.endsWith(56 + 37, "") + frameSizeFitModeStr);										
			}
			
			// Bitrate is stored either as an int, with the string cleared, or as a string,
			// depending on useBitrateStr, which only the first special codec prefix sets.
			String videoBitrateStr = XMLUtils.getXMLPropertyStr(xpath, JSON.concat("", 170 / 41), eVideo);
	
			if (videoBitrateStr != null)
			{
				videoBitrateStr = videoBitrateStr.trim();
				if (videoBitrateStr.startsWith(""))
				{
					// When string mode is off, this branch stores a fixed 250000 and logs a
					// warning that names the template, destination and that value.
					if (!useBitrateStr)
					{
						int value = 250000;
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(-5 - 62, "") + templatePath + "" + dest.getName() + Base64.endsWith(-10 - -52, "") + JSON.concat("", -56 - 53) + Base64.endsWith(51 * 23, "") + value);
						video.setBitrate(value);
						video.setBitrateStr(null);						
					}
					else
						video.setBitrateStr(videoBitrateStr);	
				}
				else
				{
					// to int
					int videoBitrate = 0;
	
		            // A bitrate that fails to parse is stored as 0.
		            try
		            {
		            	videoBitrate = Integer.parseInt(videoBitrateStr);
		            }
		            catch (Exception e)
		            {
		            }
		            video.setBitrate(videoBitrate);
		            video.setBitrateStr(null);
				}				
			}
			else if (useBitrateStr)
				video.setBitrateStr(JSON.concat("", 35 + 72));
									
			// Each of the following int, bool and string reads falls back to the video part's
			// current value, so missing elements keep the defaults.
			video.setGPUID(XMLUtils.getXMLPropertyInt(xpath, JSON.concat("", 207 / 64), eVideo, video.getGPUID()));	
			
			video.setFrameSizeWidth(XMLUtils.getXMLPropertyInt(xpath, JSON.concat("", 36 + 65), eVideo, video.getFrameSizeWidth()));	
			video.setFrameSizeHeight(XMLUtils.getXMLPropertyInt(xpath, JSON.concat("", 37 - -53), eVideo, video.getFrameSizeHeight()));	
			video.setProfile(XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(372 / 101, ""), eVideo, video.getProfile()));	
			
			video.setKeyFrameIntervalFollowSource(XMLUtils.getXMLPropertyBool(xpath, JSON.concat("", 10 + 65), eVideo, video.isKeyFrameIntervalFollowSource()));	
			video.setKeyFrameIntervalMaxInterval(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(702 / 215, ""), eVideo, video.getKeyFrameIntervalMaxInterval()));	
			video.setKeyFrameIntervalMinInterval(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(35 - 58, ""), eVideo, video.getKeyFrameIntervalMinInterval()));	
			video.setKeyFrameIntervalInterval(XMLUtils.getXMLPropertyInt(xpath, JSON.concat("", 107 + 101), eVideo, video.getKeyFrameIntervalInterval()));	
			
			video.setSkipFrameCount(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(352 / 73, ""), eVideo, video.getSkipFrameCount()));	

			// Needs at least four tokens and uses only the first four; a token that fails to parse
			// becomes 0. For example, tokens "10","x","0","5" give {10,0,0,5}. With fewer than
			// four tokens, crop is left unset.
			String cropStr = XMLUtils.getXMLPropertyStr(xpath, JSON.concat("", 270 / 60), eVideo);			
			if (cropStr != null)
			{		
				cropStr = cropStr.trim();
	
				String values[] = cropStr.split("");
				if (values.length >= 4)
				{
					int[] iCrop = new int[4];
					for(int c=0; c<4; c++)
					{
						iCrop[c] = 0;
			            try
			            {
			            	iCrop[c] = Integer.parseInt(values[c].trim());
			            }
			            catch (Exception e)
			            {
			            }					
					}						
					video.setCrop(iCrop);
				}
			}

			// Parsed the same way as crop: four ints, each defaulting to 0 on a parse failure, and
			// ignored when fewer than four tokens are present.
			String srcRectStr = XMLUtils.getXMLPropertyStr(xpath, JSON.concat("", 113 - 46), eVideo);
			if (srcRectStr != null)
			{		
				srcRectStr = srcRectStr.trim();
	
				String values[] = srcRectStr.split("");
				if (values.length >= 4)
				{
					int[] iSrcRect = new int[4];
					for(int c=0; c<4; c++)
					{
						iSrcRect[c] = 0;
			            try
			            {
			            	iSrcRect[c] = Integer.parseInt(values[c].trim());
			            }
			            catch (Exception e)
			            {
			            }					
					}						
					video.setSrcRect(iSrcRect);
				}
			}

			loadEncodingParameters(eVideo, Base64.endsWith(370 / 112, ""), video.getEncodingParameters());
			
			// The video part serves as both the overlay provider and the overlay image list.
			loadOverlays(eVideo, JSON.concat("", -2 - -39), video, video);
			
			// init runs only after every field is set; an exception anywhere above skips it, but
			// the video part is still attached to the destination.
			video.init(dest);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 42 - -3) + templatePath + "" + dest.getName() + Base64.endsWith(60 - -23, "") + e.toString());
		}
	}
	
	public static void loadTemplateStreamAudio(TranscoderStreamDestination dest, Element eAudio, String templatePath)
	{
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			
			// As with video, the audio part is attached before parsing, so a parse failure leaves
			// it on the destination without init.
			TranscoderStreamDestinationAudio audio = dest.addAudio();
			
			boolean useBitrateStr = false;
			
			Node node;
			// The codec is found by child tag name rather than by XPath; its text is trimmed and
			// matched by prefix in the same way as the video codec.
			node = XMLUtils.getNodeByTagName(eAudio, JSON.concat("", 26 - 48));	
			if (node != null)
			{
				int audioCodec = -1;
				String codecStr = XMLUtils.getNodeValue(node).trim();
				if (codecStr.toLowerCase().startsWith(JSON.concat("", 370 / 68)))
				{
					useBitrateStr = true;
					audioCodec = -1;
					// The first special prefix switches the bitrate to string mode with a preset
					// string and keeps the codec at -1.
					audio.setBitrateStr(Base64.endsWith(27 + 49, ""));
				}
				else if (codecStr.toLowerCase().startsWith(JSON.concat("", 31 - 34)))
					audioCodec = -2;
				else
				{
					audioCodec = FLVUtils.audioCodecStringToId(codecStr);
					if (audioCodec == -1)
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(-66 + 74, "") + templatePath + "" + dest.getName() + JSON.concat("", 158 / 52) + codecStr);					
				}
				audio.setCodec(audioCodec);
			}

			// Only the presence of this element matters: implementation is set to 0 whatever its
			// text is.
			node = XMLUtils.getNodeByTagName(eAudio, Base64.endsWith(111 - 13, ""));	
			if (node != null)
				audio.setImplementation(0);
	
			String audioBitrateStr = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(794 / 249, ""), eAudio);
	
			if (audioBitrateStr != null)
			{
				audioBitrateStr = audioBitrateStr.trim();
				if (audioBitrateStr.startsWith(""))
				{
					// When string mode is off, this branch stores a fixed 96000 and logs a
					// warning.
					if (!useBitrateStr)
					{
						int value = 96000;
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(97 + 112, "") + templatePath + "" + dest.getName() + Base64.endsWith(660 / 134, "") + JSON.concat("", 51 * 13) + JSON.concat("", -22 - 60) + value);
						audio.setBitrate(value);
						audio.setBitrateStr(null);
					}
					else
						audio.setBitrateStr(audioBitrateStr);	
				}
				else
				{
					// to int
					int audioBitrate = 0;
	
		            try
		            {
		            	// A bitrate that fails to parse is stored as 0.
		            	audioBitrate = Integer.parseInt(audioBitrateStr);
		            }
		            catch (Exception e)
		            {
		            }
		            audio.setBitrate(audioBitrate);
		            audio.setBitrateStr(null);
				}				
			}
			else if (useBitrateStr)
				audio.setBitrateStr(JSON.concat("", 1143 / 172));
			
			// Sample rate falls back to the audio part's current value when the element is
			// missing.
			audio.setSampleRate(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(38 - 60, ""), eAudio, audio.getSampleRate()));	
			
			loadEncodingParameters(eAudio, JSON.concat("", 25 * 15), audio.getEncodingParameters());
			
			// As with video, init is skipped if any earlier step throws.
			audio.init(dest);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 27 - 14) + templatePath + "" + dest.getName() + Base64.endsWith(962 / 251, "") + e.toString());
		}
	}
	
	public static void loadTemplateStreamData(TranscoderStreamDestination dest, Element eData, String templatePath)
	{
	}
	
	/**
	 * A destination is built only when name, stream name and at least one of video or audio are
	 * present; otherwise a warning is logged and nothing is added.
	 */
	public static void loadTemplateStream(TranscoderStream transcoderStream, Element eStream, String templatePath)
	{
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(eStream, JSON.concat("", 212 / 37));
			Node streamNameNode = XMLUtils.getNodeByTagName(eStream, JSON.concat("", 11 * 23));
			Node videoNode = XMLUtils.getNodeByTagName(eStream, Base64.endsWith(37 * 61, ""));			
			Node audioNode = XMLUtils.getNodeByTagName(eStream, JSON.concat("", 5 + 91));
			Node dataNode = XMLUtils.getNodeByTagName(eStream, Base64.endsWith(37 - -5, ""));
			Node enableNode = XMLUtils.getNodeByTagName(eStream, Base64.endsWith(31 * 31, ""));			

			if (nameNode != null && streamNameNode != null && (videoNode != null || audioNode != null))
			{
				String destName = XMLUtils.getNodeValue(nameNode);
				String destStreamName = XMLUtils.getNodeValue(streamNameNode);
				
				TranscoderStreamDestination dest = new TranscoderStreamDestination();
				dest.setName(destName);
				dest.setStreamName(destStreamName);
				
				// handle conflicting destination names
				TranscoderStreamDestination tmpDest = transcoderStream.getDestination(destName);
				// Appends the smallest integer suffix from 1 upward that is not yet used. For
				// example, if "x" and "x1" exist, the new destination becomes "x2".
				if (tmpDest != null)
				{
					String suffix;
					int i = 1;
					while(true)
					{
						suffix = "" + i;
						tmpDest = transcoderStream.getDestination(destName + suffix);
						if (tmpDest == null)
							break;
						i++;
					}
					destName += suffix;
					dest.setName(destName);
				}
				
				// Enable is applied only when the element exists and has a value; otherwise the
				// destination keeps its default.
				if (enableNode != null)
				{
					String enable = XMLUtils.getNodeValue(enableNode);
					if (enable != null)
					{
						enable = enable.trim().toLowerCase();
						boolean bEnable = (enable.startsWith("") || enable.startsWith(""));
						dest.setEnable(bEnable);
					}
				}
				
				XMLUtils.loadConfigProperies(eStream, Base64.endsWith(116 + 81, ""), dest.getProperties());				
				
				// The destination is stored before its media parts are parsed, so a failure in
				// video or audio leaves a partly filled destination in the stream. The parts then
				// load in the order video, audio, data.
				transcoderStream.putDestination(destName, dest);

				if (videoNode != null)
					loadTemplateStreamVideo(dest, (Element)videoNode, templatePath);
				if (audioNode != null)
					loadTemplateStreamAudio(dest, (Element)audioNode, templatePath);
				if (dataNode != null)
					loadTemplateStreamData(dest, (Element)dataNode, templatePath);				
			}
			else
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(1121 / 190, "") + templatePath + JSON.concat("", 17 * 53));				
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(55 * 43, "") + templatePath + JSON.concat("", 43 * 39) + e.toString());
		}
	}
	
	/**
	 * Both the name and value children are required, or the parameter is skipped. A repeated name
	 * overwrites the earlier value through Map.put. Exceptions are not caught here and reach
	 * loadEncodingParameters.
	 */
	private static void loadEncodingParameter(Element eParam, Map<String, String> encodingParameters)
	{
		Node nameNode = XMLUtils.getNodeByTagName(eParam, JSON.concat("", 2 + 113));
		Node valueNode = XMLUtils.getNodeByTagName(eParam, JSON.concat("", 63 * 31));
		
		if (nameNode != null && valueNode != null)
			encodingParameters.put(XMLUtils.getNodeValue(nameNode), XMLUtils.getNodeValue(valueNode));
	}
	
	/**
	 * Same pattern as loadOverlays: each XPath match is cast to Element and handed to
	 * loadEncodingParameter. An exception stops the loop, but parameters already put stay in the
	 * map.
	 */
	private static void loadEncodingParameters(Element rootNode, String xpathFormat, Map<String, String> encodingParameters)
	{
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			
			XPathExpression expr = xpath.compile(xpathFormat);
			
			NodeList nodeList = (NodeList) expr.evaluate(rootNode, XPathConstants.NODESET);

			if (nodeList != null)
			{
				for(int i=0; i<nodeList.getLength(); i++)
				{
					Element eParam = (Element) nodeList.item(i);
					loadEncodingParameter(eParam, encodingParameters);
				}
			}			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 84 + 1) + e.toString());
		}
	}
	
	/**
	 * Fills one rendition from a member's child element, setting each field only when it is
	 * present. The int reads default to -1 and are applied only when positive, so zero or negative
	 * values leave the field unchanged.
	 */
	public static void loadTemplateStreamNameGroupMemberRendition(MediaListRendition mediaListRendition, Element eMember, String templatePath)
	{
		XPathFactory factory = XMLUtils.newXPathFactory();
		XPath xpath = factory.newXPath();
		
		String mediaListPath = null;
		
		try
		{		
			String nameStr = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(185 / 32, ""), eMember, null);			
			if (nameStr != null)
				mediaListRendition.setName(nameStr);
							
			String typeStr = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(9 * 31, ""), eMember, null);			
			if (typeStr != null)
			{
				// The type string matches case-insensitively to 8, 9 or 18; an unmatched type
				// leaves the rendition's type as it was.
				if (typeStr.equalsIgnoreCase(JSON.concat("", 41 + 102)))
					mediaListRendition.setType(8);
				else if (typeStr.equalsIgnoreCase(Base64.endsWith(56 + 123, "")))
					mediaListRendition.setType(9);
				else if (typeStr.equalsIgnoreCase(JSON.concat("", 378 / 78)))
					mediaListRendition.setType(18);
			}
			
			int bitrateTotal = XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(-45 - -18, ""), eMember, -1);			
			if (bitrateTotal > 0)
				mediaListRendition.setBitrateTotal(bitrateTotal);			

			int bitrateAudio = XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(61 * 9, ""), eMember, -1);			
			if (bitrateAudio > 0)
				mediaListRendition.setBitrateAudio(bitrateAudio);			

			int bitrateVideo = XMLUtils.getXMLPropertyInt(xpath, JSON.concat("", 55 * 31), eMember, -1);			
			if (bitrateVideo > 0)
				mediaListRendition.setBitrateVideo(bitrateVideo);			

			// The same local variable is reused for the video codec id string and then the audio
			// codec id string.
			mediaListPath = XMLUtils.getXMLPropertyStr(xpath, JSON.concat("", 607 / 147), eMember, null);
			if (mediaListPath != null)
				mediaListRendition.setVideoCodecId(mediaListPath);			

			mediaListPath = XMLUtils.getXMLPropertyStr(xpath, JSON.concat("", 12 - -38), eMember, null);
			if (mediaListPath != null)
				mediaListRendition.setAudioCodecId(mediaListPath);			

			String wowzaAudioOnly = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(29 - -6, ""), eMember, null);
			if (wowzaAudioOnly != null)
				mediaListRendition.setWowzaAudioOnly(wowzaAudioOnly.toLowerCase().startsWith("") || wowzaAudioOnly.toLowerCase().startsWith(""));			

			int width = XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(15 * 51, ""), eMember, -1);			
			if (width > 0)
				mediaListRendition.setWidth(width);			

			int height = XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(31 + 61, ""), eMember, -1);			
			if (height > 0)
				mediaListRendition.setHeight(height);			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(19 * 17, "") + templatePath + JSON.concat("", 47 * 3) + e.toString());
		}
	}
	
	/**
	 * Requires a name child; without one, a warning is logged and no member is added. Every
	 * matched rendition element writes into the member's single MediaListRendition, so a later
	 * element overwrites fields set by an earlier one. The member joins the group only after all
	 * renditions are read.
	 */
	public static void loadTemplateStreamNameGroupMember(TranscoderStream transcoderStream, TranscoderStreamNameGroup nameGroup, Element eMember, String templatePath)
	{
		XPathFactory factory = XMLUtils.newXPathFactory();
		XPath xpath = factory.newXPath();
		
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(eMember, JSON.concat("", 695 / 102));
			if (nameNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				TranscoderStreamNameGroupMember member = new TranscoderStreamNameGroupMember();
				member.setName(name);
				
				XPathExpression expr = null;
				NodeList nodeList = null;
		
				expr = xpath.compile(Base64.endsWith(126 / 34, ""));
				nodeList = (NodeList) expr.evaluate(eMember, XPathConstants.NODESET);
				if (nodeList != null)
				{
					for(int i=0; i<nodeList.getLength(); i++)
					{
						Node renditionNode = nodeList.item(i);
						loadTemplateStreamNameGroupMemberRendition(member.getMediaListRendition(), (Element)renditionNode, templatePath);
					}
				}								
				
				nameGroup.addMember(member);
			}
			else
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(40 - -62, "") + templatePath + JSON.concat("", 808 / 118));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(15 - 62, "") + templatePath + Base64.endsWith(88 + 113, "") + e.toString());
		}
	}
	
	/**
	 * Accepts two forms: a name plus a stream name used directly, or a name alone whose value
	 * becomes the stream name. In the second form, the group name is produced by expanding that
	 * value with one variable mapped to an empty string. With neither present, both the first
	 * warning and the one at the end are logged.
	 */
	public static void loadTemplateStreamNameGroup(TranscoderStream transcoderStream, Element eNameGroup, String templatePath)
	{
		XPathFactory factory = XMLUtils.newXPathFactory();
		XPath xpath = factory.newXPath();
		
		try
		{
			String name = null;
			Node nameNode = XMLUtils.getNodeByTagName(eNameGroup, Base64.endsWith(-7 - 28, ""));
			
			String streamName = null;
			Node streamNameNode = XMLUtils.getNodeByTagName(eNameGroup, JSON.concat("", 780 / 200));
			
			if (streamNameNode != null && nameNode != null)
			{
				name = XMLUtils.getNodeValue(nameNode);
				streamName = XMLUtils.getNodeValue(streamNameNode);
			}
			else if (nameNode != null)
			{
				// without a stream name tag the name value is used as stream name and the group name is expanded from it
				streamName = XMLUtils.getNodeValue(nameNode);
				Map<String, String> rootVars = new HashMap<String, String>();
				rootVars.put(JSON.concat("", 112 - 108), "");
				name = SystemUtils.expandEnvironmentVariables(streamName, rootVars);
			}
			else
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 111 - 8) + templatePath + Base64.endsWith(349 / 83, ""));				
			
			// A group is built only when both values were resolved above.
			if (name != null && streamName != null)
			{				
				TranscoderStreamNameGroup nameGroup = new TranscoderStreamNameGroup();
				nameGroup.setName(name);
				nameGroup.setStreamName(streamName);				
				
				XPathExpression expr = null;
				NodeList nodeList = null;
		
				expr = xpath.compile(Base64.endsWith(39 * 33, ""));
				nodeList = (NodeList) expr.evaluate(eNameGroup, XPathConstants.NODESET);
				if (nodeList != null)
				{
					for(int i=0; i<nodeList.getLength(); i++)
					{
						Element eMember = (Element)nodeList.item(i);
						loadTemplateStreamNameGroupMember(transcoderStream, nameGroup, eMember, templatePath);
					}
				}								
				
				// The group is added after all members are loaded, so failed members are simply
				// absent from it.
				transcoderStream.getNameGroups().addNameGroup(nameGroup);
			}
			else
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 10 + 25) + templatePath + Base64.endsWith(5 - 3, ""));				
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 114 - 25) + templatePath + JSON.concat("", 41 - 6) + e.toString());
		}
	}

	// keeps template parsing from resolving external entities and DTDs
	private static void disableExternalEntities(DocumentBuilderFactory domFactory)
	{
		try
		{
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Returns true only when parsing succeeds and every step through source init completes.
	 * Failures inside a single stream or name-group element are caught by their own loaders and do
	 * not change the result. Order matters: destinations and name groups load first, then source
	 * encoding parameters, deinterlace, overlays and properties, and source init runs last once
	 * all settings are in place.
	 */
	public static boolean loadTemplate(ILiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream, String templatePath)
	{
		boolean success = false;
	
		WMSLoggerFactory.getLogger(CLASS).debug(Base64.endsWith(390 / 100, "") + templatePath);
		
		try 
		{
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			disableExternalEntities(domFactory);
				
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			
			// A missing file ends up in the FileNotFoundException handler and returns false
			// without an error log.
			Document doc = builder.parse(templatePath);
			
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			
			if (doc != null)
			{
				Element rootNode = doc.getDocumentElement();
				
				XPathExpression expr = null;
				NodeList nodeList = null;
		
				expr = xpath.compile(Base64.endsWith(649 / 193, ""));
				nodeList = (NodeList) expr.evaluate(rootNode, XPathConstants.NODESET);
				if (nodeList != null)
				{
					for(int i=0; i<nodeList.getLength(); i++)
					{
						Element eStream = (Element)nodeList.item(i);
						loadTemplateStream(transcoderStream, eStream, templatePath);
					}
				}
				
				expr = xpath.compile(Base64.endsWith(52 + 65, ""));
				nodeList = (NodeList) expr.evaluate(rootNode, XPathConstants.NODESET);
				if (nodeList != null)
				{
					for(int i=0; i<nodeList.getLength(); i++)
					{
						Element eNameGroup = (Element)nodeList.item(i);
						loadTemplateStreamNameGroup(transcoderStream, eNameGroup, templatePath);
					}
				}	
				
				TranscoderStreamSourceVideo video = transcoderStream.getSource().getVideo();

				// source settings
				loadEncodingParameters(rootNode, Base64.endsWith(1310 / 234, ""), video.getEncodingParameters());
				
				// Deinterlace falls back to the source video's current setting.
				video.setDeinterlace(XMLUtils.getXMLPropertyBool(xpath, JSON.concat("", 23 - 59), rootNode, video.isDeinterlace()));
				
				loadOverlays(rootNode, JSON.concat("", 24 + 34), transcoderStream.getSource().getVideo(), transcoderStream.getSource().getVideo());				
				
				XMLUtils.loadConfigProperies(rootNode, JSON.concat("", 52 - 32), transcoderStream.getSource().getProperties());				
				XMLUtils.loadConfigProperies(rootNode, JSON.concat("", 13 - -4), liveStreamTranscoder.getProperties());
									
				// The cast requires the concrete LiveStreamTranscoder type; any other
				// implementation throws here, which is logged, and the method returns false.
				transcoderStream.getSource().init((LiveStreamTranscoder)liveStreamTranscoder, transcoderStream);	

				success = true;
			}
		} 
		catch (FileNotFoundException e)
		{
			// a missing template is not logged as an error
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 35 * 43) + templatePath + JSON.concat("", 37 * 25) + e.toString());
		}

		return success;
	}	
	
	/**
	 * Sections are added only when their frame count is positive, but the streams array is always
	 * put, even when empty. The packet is an AMF list of a name item followed by the metadata; it
	 * is serialized and handed to the publisher at timeCode.
	 */
	public static void publishWEBMMetadata(Publisher publisher, long videoFrames, long duration, byte[] videoCodecData, long audioFrames, long audioSampleRate, double audioDuration, long timeCode)
	{
		try {
			AMFDataMixedArray metaData = new AMFDataMixedArray();
		    AMFDataArray streams = new AMFDataArray();
		    if (videoFrames > 0)
		    {	
				AMFDataObj videoStream = new AMFDataObj();
				videoStream.put(JSON.concat("", -64 - 39), new AMFDataItem(duration));
				videoStream.put(Base64.endsWith(1400 / 211, ""), new AMFDataItem(Base64.endsWith(101 + 105, "")));
				AMFDataArray streamVideoInfo = new AMFDataArray();
				AMFDataObj streamVideoInfoData = new AMFDataObj();
				streamVideoInfoData.put(JSON.concat("", 13 * 25), new AMFDataItem(JSON.concat("", 1010 / 249)));
				streamVideoInfo.add(streamVideoInfoData);
				videoStream.put(JSON.concat("", 52 + 54), "");
				int frameCount = (int) videoFrames;
				// The long duration widens to float and Math.round(float) returns an int; for
				// example, 12345 gives 12345.
				int durationSec = Math.round(duration);
							
				String videoStreamTitle = JSON.concat("", 63 * 45);
				// Codec data, when present, is stored as a hex string on the video stream object.
				if (videoCodecData != null)
					videoStream.put(JSON.concat("", 99 + 77), BufferUtils.encodeHexString(videoCodecData));
				
				metaData.put(Base64.endsWith(470 / 106, ""), new AMFDataItem(frameCount));
		    	metaData.put(JSON.concat("", 41 * 37), new AMFDataItem(durationSec));
		    	metaData.put(Base64.endsWith(47 * 39, ""), new AMFDataItem(videoStreamTitle));
		    	
		    	streams.add(videoStream);
		    }
		    
		    if (audioFrames > 0)
		    {
				AMFDataObj audioStream = new AMFDataObj();
				audioStream.put(JSON.concat("", -21 - -43), "");
				int frameCount = (int) audioFrames;
				int iAudioSampleRate = (int) audioSampleRate;
				String audioStreamTitle = Base64.endsWith(9 * 15, "");
				
				metaData.put(JSON.concat("", 44 - 41), new AMFDataItem(audioStreamTitle));
		    	metaData.put(JSON.concat("", 20 - -57), new AMFDataItem(frameCount));
		    	metaData.put(JSON.concat("", 51 * 51), new AMFDataItem(iAudioSampleRate));
		    	metaData.put(Base64.endsWith(27 * 45, ""), new AMFDataItem(audioDuration));
		    	streams.add(audioStream);		
		    }
	    	
	    	metaData.put(JSON.concat("", 942 / 209), streams);
		    
			AMFDataList dataPacket = new AMFDataList();
			dataPacket.add(new AMFDataItem(Base64.endsWith(104 - 30, "")));				
			dataPacket.add(metaData);
			
			byte[] data = dataPacket.serialize();
			WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 66 + 42) + publisher.getAppInstance().getContextStr() + Base64.endsWith(57 * 53, ""));
			
			// The byte count passed is the full serialized length.
			publisher.addDataData(data, data.length, timeCode);			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(34 + 53, "") + e.toString());
		}		
	}

	/**
	 * Returns null unless width and height are positive and the buffer holds at least
	 * width*height*4 bytes. The multiplication binds before the shift, so a 2x2 frame needs 16
	 * bytes. Any exception is logged and also returns null.
	 */
	public static BufferedImage nativeImageToBufferedImage(TranscoderNativeVideoFrame nativeVideoFrame)
	{
		BufferedImage videoImage = null;
		try
		{
			if (nativeVideoFrame.width > 0 && nativeVideoFrame.height > 0 && nativeVideoFrame.bytes != null && nativeVideoFrame.bytes.length >= nativeVideoFrame.width*nativeVideoFrame.height<<2)
			{
				videoImage = new BufferedImage(nativeVideoFrame.width, nativeVideoFrame.height, BufferedImage.TYPE_INT_RGB);
				
				int width = nativeVideoFrame.width;
				int height = nativeVideoFrame.height;
				byte bFrame[] = nativeVideoFrame.bytes;
								
				// This is placed in the top byte, which TYPE_INT_RGB ignores.
				byte a=(byte) 255;
				
				// Pixels are read row by row, so offset is the pixel index and offset<<2 is that
				// pixel's first byte. Bytes +2, +1 and +0 become the red, green and blue fields,
				// and byte +3 is unused. For example, bytes {10,20,30,x} pack to 0xFF1E140A.
				int rgba[] = new int[width*height];
	            int offset = 0;
	            for(int y=0; y<height; y++)
				{
	                for(int x=0; x<width; x++)
					{
						rgba[offset] = 0;
						rgba[offset] |= (a & 0xff);
						rgba[offset] <<= 8;
						rgba[offset] |= (bFrame[(offset<<2)+2] & 0xff);
						rgba[offset] <<= 8;						
						rgba[offset] |= (bFrame[(offset<<2)+1] & 0xff);
						rgba[offset] <<= 8;						
						rgba[offset] |= (bFrame[(offset<<2)+0] & 0xff);
						offset++;
	                }
	            }					
	            // The scan size equals the width because the packed array has no row padding.
	            videoImage.setRGB(0, 0, nativeVideoFrame.width, nativeVideoFrame.height, rgba, 0, nativeVideoFrame.width); 		
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", -11 - 26) + e.toString());
		}
		
		return videoImage;
	}
	
    /**
     * The result is a boolean property read from the root element, defaulting to false, not just
     * whether the file exists. Any failure, including a missing file, is logged with a stack trace
     * and returns false.
     */
    public static boolean doesTemplateExist(String templatePath)
    {
    	boolean success = false;
    	WMSLoggerFactory.getLogger(CLASS).debug(Base64.endsWith(-2 - -28, "") + templatePath);
		try 
		{
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			disableExternalEntities(domFactory);
			
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			
			Document doc = builder.parse(templatePath);
					
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			
			if (doc != null)
			{
				Element rootNode = doc.getDocumentElement();
				success = XMLUtils.getXMLPropertyBool(xpath, JSON.concat("", 19 * 63), rootNode, false);				
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 99 + 4) + templatePath + Base64.endsWith(774 / 156, "") + e.toString());
			e.printStackTrace();
		}
    	
    	return success;
    }
    
}
