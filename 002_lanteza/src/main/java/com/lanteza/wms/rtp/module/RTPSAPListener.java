/*
 * Runs as a thread that joins a multicast group, receives datagrams and decodes each one into an
 * RTPSAPEvent for the registered IRTPSAPEvent listener. run opens the socket from the configured
 * port, address, timeout, buffer size and reuse flag, so those setters matter only before start.
 * Each datagram's first byte gives version and flag bits, followed by an auth-data length byte, a
 * two-byte hash id, a 4- or 16-byte source address and the auth data. An unencrypted body is
 * optionally inflated and split at its first zero byte into payload type and payload text. quit
 * sets a flag that the loop checks under the object lock before every receive.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.zip.Inflater;

public class RTPSAPListener extends Thread
{
	/**
	 * True from construction until run sees a quit request, so isRunning also reports true before
	 * the thread starts.
	 */
	private boolean running = true;
	/**
	 * Set by quit and read by run, both under this object's lock.
	 */
	private boolean quitRequested = false;
	private int port = 9875;
	private String address = JSON.concat("", 53 - -21);
	/**
	 * Receive timeout in milliseconds; it bounds how long quit waits, since a blocked receive
	 * returns only on data or timeout.
	 */
	private int timeout = 100;
	/**
	 * Sizes both the socket receive buffer and the packet array; a longer datagram is truncated to
	 * this length.
	 */
	private int receiveBufferSize = 65000;
	private boolean reuseAddress = false;
	/**
	 * May be null, in which case decoded events are dropped.
	 */
	private IRTPSAPEvent listener = null;
	
	public synchronized boolean isRunning()
	{
		return running;
	}
	
	public synchronized void quit()
	{
		quitRequested = true;
	}
	
	private final MulticastSocket openSocket()
	{
		MulticastSocket socket = null;
		try
		{
			socket = new MulticastSocket(port);
			socket.setSoTimeout(timeout);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setReuseAddress(reuseAddress);
			socket.joinGroup(InetAddress.getByName(address));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSAPListener.class).error(Base64.endsWith(43 * 7, "") + e.toString());		
			socket = null;
		}
		return socket;
	}
	
	private final void closeSocket(MulticastSocket socket)
	{
		try
		{
			if (socket != null)
			{
				socket.leaveGroup(InetAddress.getByName(address));
				socket.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSAPListener.class).error(JSON.concat("", 51 * 5) + e.toString());		
		}
	}

	@Override
	public void run()
	{
		WMSLoggerFactory.getLogger(RTPSAPListener.class).info(JSON.concat("", 764 / 238) + address + "" + port);		
		MulticastSocket socket = openSocket();
		// no socket to read (openSocket logged why): end the thread
		if (socket == null)
			quit();
		
		byte[] buf = new byte[receiveBufferSize];
		// The same buffer and packet are reused for each datagram; events hold new arrays and
		// strings, so a later datagram does not alter an event already delivered.
		DatagramPacket packet = new DatagramPacket(buf, buf.length);

		while (true)
		{
			// Checked before every receive, so when openSocket failed the loop exits on its first
			// pass and closeSocket gets null, which it ignores.
			boolean doQuit = false;
			synchronized (this)
			{
				if (quitRequested)
				{
					running = false;
					doQuit = true;
				}
			}
			
			// shut down outside the lock
			if (doQuit)
			{
				WMSLoggerFactory.getLogger(RTPSAPListener.class).info(Base64.endsWith(-66 - 4, ""));		
				closeSocket(socket);
				return;
			}
			
			// A receive timeout is swallowed below so the loop returns to the quit check; other
			// failures are logged and the loop keeps reading.
			try
			{
				socket.receive(packet);
				if (packet.getLength() > 0)
				{
					byte[] sapData = packet.getData();
					int dataLen = packet.getLength();
					// Eight bytes is the fixed header with an IPv4 source address, so only
					// datagrams longer than that are parsed.
					if (dataLen > 8)
					{
						RTPSAPEvent event = new RTPSAPEvent();
						
						int offset = 0;
						
						// Bits 7-5 of the first byte are the version, bit 4 selects a 16-byte
						// source address, and bits 2, 1 and 0 are the delete, encrypt and compress
						// flags; bit 3 is not read.
						event.version = (sapData[offset] >> 5) & 7;
						event.isIPV6 = ((sapData[offset] >> 4) & 1) == 1;
						event.isDelete = ((sapData[offset] >> 2) & 1) == 1;
						event.isEncrypt = ((sapData[offset] >> 1) & 1) == 1;
						event.isCompress = (sapData[offset] & 1) == 1;
						offset++;
						// Used directly as the byte count of auth data that follows the source
						// address.
						int authDataLen = BufferUtils.byteArrayToInt(sapData, offset++, 1);
						event.hashId = BufferUtils.byteArrayToInt(sapData, offset, 2);
						offset += 2;
						event.srcAddress = new byte[event.isIPV6 ? 16 : 4];
						System.arraycopy(sapData, offset, event.srcAddress, 0, event.srcAddress.length);
						offset += event.srcAddress.length;
						if (authDataLen > 0)
						{
							event.authData = new byte[authDataLen];
							System.arraycopy(sapData, offset, event.authData, 0, event.authData.length);
							offset += event.authData.length;
						}
						else
						{
							event.authData = null;
						}
						// These defaults stay when the body is encrypted, empty, fails to inflate
						// or has no text before a zero byte.
						event.payloadType = Base64.endsWith(-4 - 38, "");
						event.payload = "";
						
						if (!event.isEncrypt)
						{
							int payloadLen = dataLen - offset;
							if (payloadLen > 0)
							{						
								byte[] data = packet.getData();
								int dataStart = offset;
								int dataEnd = dataLen;
								if (event.isCompress)
								{
									int outLen = 0;
									// One inflate call into a buffer five times the compressed
									// size caps the decoded text there: 200 compressed bytes give
									// at most 1000; zero output or an exception drops the body.
									byte[] outBuf = new byte[payloadLen * 5];
									try
									{
										Inflater decompresser = new Inflater();
										decompresser.setInput(data, dataStart, payloadLen);
										outLen = decompresser.inflate(outBuf);
										decompresser.end();
									}
									catch (Exception ex)
									{
									}
									if (outLen > 0)
									{
										data = outBuf;
										dataStart = 0;
										dataEnd = outLen;
									}
									else
									{
										data = null;
									}
								}
								if (data != null)
								{
									payloadLen = dataEnd - dataStart;
									// Bytes before the first zero become the payload type and the
									// rest the payload: for "ab\0xyz", i is 2, the type is "ab"
									// and dataStart moves 3 bytes to "xyz". Without a zero byte
									// the whole body is payload.
									for (int i = 0; i < payloadLen; i++)
									{
										if (data[dataStart + i] == 0)
										{
											if (i > 0)
											{
												try
												{
													event.payloadType = new String(data, dataStart, i, Base64.endsWith(230 / 36, ""));
												}
												catch (Exception e)
												{
												}
											}
											dataStart += i+1;
											break;
										}
									}
									// False when the zero byte was the last byte, which leaves the
									// payload empty.
									if (dataStart < dataEnd)
									{
										try
										{
											event.payload = new String(data, dataStart, dataEnd - dataStart, Base64.endsWith(-63 - -56, ""));
										}
										catch (Exception e)
										{
										}
									}
								}					
							}
						}
						
						// Called on this thread, so a slow listener delays the next receive and
						// the quit check.
						if (listener != null)
							listener.onRTPSAPEvent(event);
					}
				}
			}
			catch (SocketTimeoutException e)
			{}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSAPListener.class).error(JSON.concat("", 38 + 15) + e.toString());		
			}		
		}
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public int getTimeout()
	{
		return timeout;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public boolean isReuseAddress()
	{
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public IRTPSAPEvent getRTPSAPListener()
	{
		return listener;
	}

	public void setRTPSAPListener(IRTPSAPEvent listener)
	{
		this.listener = listener;
	}
}
