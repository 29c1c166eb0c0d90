/*
 * An unchecked exception with no fields and only the implicit default constructor.
 */
package com.lanteza.wms.manifest.model;

public class ManifestModel$ParseException extends RuntimeException
{
}
