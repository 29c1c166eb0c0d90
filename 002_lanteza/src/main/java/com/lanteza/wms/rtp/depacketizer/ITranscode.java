/*
 * Declares no methods; it only marks implementing types.
 */
package com.lanteza.wms.rtp.depacketizer;

public interface ITranscode
{
}
