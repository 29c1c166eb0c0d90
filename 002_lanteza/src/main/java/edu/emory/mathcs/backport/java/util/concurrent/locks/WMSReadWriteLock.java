/*
 * Marker interface: a ReadWriteLock under this package's own type name.
 */
package edu.emory.mathcs.backport.java.util.concurrent.locks;

public interface WMSReadWriteLock extends ReadWriteLock
{
}
