/*
 * Declares one boolean check of a licence counter and holder against a byte array.
 */
package com.lanteza.wms.client;

public interface ILicenseValidator
{
	public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] data);
}
