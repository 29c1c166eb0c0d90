/*
 * A ReentrantReadWriteLock that also carries the WMSReadWriteLock type and adds nothing else.
 */
package edu.emory.mathcs.backport.java.util.concurrent.locks;

public class WMSReentrantReadWriteLock extends ReentrantReadWriteLock implements WMSReadWriteLock
{
}
