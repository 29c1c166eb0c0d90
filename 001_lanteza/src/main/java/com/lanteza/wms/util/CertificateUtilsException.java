/*
 * Unchecked exception with no members; sha256DigestOf catches it and returns null.
 */
package com.lanteza.wms.util;

public class CertificateUtilsException extends RuntimeException {
}
