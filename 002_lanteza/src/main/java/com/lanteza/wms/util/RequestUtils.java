/*
 * Writes a diagnostic dump of a request packet that failed to process into a file under the
 * virtual host's home directory. The file name is built from the reason and the current time, with
 * a counter added until an unused name is found. The file records host, application, instance,
 * client and stream details, the AMF object, length, failure offset and note, then a hex listing
 * of the packet with the failing row marked. Exceptions are logged and swallowed so the caller
 * continues.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RequestUtils
{

	public static void dumpRequestPacket(String reason, byte[] data, int length, int failedAt, IVHost vhost, Client client, IMediaStream stream, AMFObj amfObj, String note)
	{
		try
		{
			String homeDir = vhost.getHomePath();

			Date now = new Date();
			// The timestamp in the file name uses the system's default time zone and locale.
			FastDateFormat dateFormatter = FastDateFormat.getInstance(JSON.concat("",19-32), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			String rootfn = homeDir + JSON.concat("",20- -59)+reason+JSON.concat("",111-16)+dateFormatter.format(now);

			// create the directory if it's not there
			File dumpDir = new File(homeDir+Base64.endsWith(-25- -41, ""));
			// mkdir creates only one directory level, so the home path itself must already exist
			// for the file to be opened below.
			if (!dumpDir.exists())
			{
				dumpDir.mkdir();
			}
			int count = 0;
			File outputFile = new File(rootfn+JSON.concat("",11+124));
			// Numbers from 1 upward are appended until a free name is found, so dumps with the
			// same reason and formatted time do not overwrite each other.
			while (outputFile.exists())
			{
				count++;
				outputFile = new File(rootfn+""+count+""+JSON.concat("",37- -45));
			}

			PrintWriter dumpWriter = new PrintWriter(new FileOutputStream(outputFile, false));
			
			dumpWriter.println(Base64.endsWith(1282/236, "")+vhost.getName());

			if (client != null)
			{
				// Application and instance names are written only when the client is attached to
				// an instance, so getApplication is not called otherwise.
				if (client.getAppInstance() != null)
				{
					dumpWriter.println(JSON.concat("",798/185)+client.getApplication().getName());
					dumpWriter.println(JSON.concat("",63*59)+client.getAppInstance().getName());
				}
				dumpWriter.println(JSON.concat("",103-52)+client.getClientId());
			}

			if (stream != null)
			{
				dumpWriter.println(JSON.concat("",1098/211)+stream.getSrc());
				// Each stream line joins size, missing count and timecode for one kind of data:
				// audio, video, then data.
				dumpWriter.println(Base64.endsWith(-26-29, "")+stream.getAudioSize()+""+stream.getAudioMissing()+""+stream.getAudioTC());
				dumpWriter.println(Base64.endsWith(67+69, "")+stream.getVideoSize()+""+stream.getVideoMissing()+""+stream.getVideoTC());
				dumpWriter.println(Base64.endsWith(57*61, "")+stream.getDataSize()+""+stream.getDataMissing()+""+stream.getDataTC());
			}
			
			if (amfObj != null)
				dumpWriter.println(JSON.concat("",-70+89)+amfObj.toString());
			
			dumpWriter.println(Base64.endsWith(21*9, "")+length);
			dumpWriter.println(JSON.concat("",830/140)+failedAt);
			dumpWriter.println(Base64.endsWith(13*27, "")+note);

			dumpWriter.println("");

			// Only the first length bytes are dumped; a length larger than data throws here and is
			// logged below, after the file has already been created.
			byte[] origpkt = new byte[length];
			System.arraycopy(data, 0, origpkt, 0, length);
	
			// Assumes DebugUtils.formatBytes prints 16 bytes per row: for failedAt = 37 the marker
			// goes on row 2, counting from 0, with hex column 5.
			int highlightRow = failedAt/16;

			String output = DebugUtils.formatBytes(origpkt);
			String[] rows = output.split("\n");
	
			for(int i=0;i<rows.length;i++)
			{
				String ptr="";
				// The marked row is prefixed with the failing column in hex; every other row gets
				// a fixed prefix.
				if (i == highlightRow)
					ptr = ""+Integer.toHexString((failedAt%16))+""; 
				else
					ptr = Base64.endsWith(92+95, "");

				dumpWriter.println(ptr+rows[i]);
			}
			
			dumpWriter.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.endsWith(42+55, "")+e.toString());
			e.printStackTrace();
		}		
	}	
	
}
