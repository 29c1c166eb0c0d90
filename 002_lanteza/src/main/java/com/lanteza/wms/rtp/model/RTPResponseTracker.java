package com.lanteza.wms.rtp.model;

import com.lanteza.wms.client.ClientResponseTracker;

// Byte and packet counts of one RTSP response while its write requests are queued and written
public class RTPResponseTracker extends ClientResponseTracker
{
}
