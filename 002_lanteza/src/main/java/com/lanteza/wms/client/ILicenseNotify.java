/*
 * Declares licence callbacks for accept, reject with an int error code, and disconnect with an
 * HTTP flag. Each is given the LicenseCounter, the LicenseHolder, a Date and a long id.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface ILicenseNotify
{
	public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, Date acceptTime, long id);
	public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, int errorCode, Date rejectTime, long id);
	public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder licenseHolder, boolean httpDisconnect, Date disconnectTime, long id);
}
