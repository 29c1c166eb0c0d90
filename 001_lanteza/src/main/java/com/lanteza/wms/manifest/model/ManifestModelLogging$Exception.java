/*
 * Unchecked exception with no members, caught in ManifestModelLogging's setters and clone.
 */
package com.lanteza.wms.manifest.model;

public class ManifestModelLogging$Exception extends java.lang.RuntimeException
{
};
