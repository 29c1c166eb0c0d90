package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.wms.application.IApplicationInstance;

import java.lang.reflect.Proxy;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class RTPSessionDescriptionDataProviderBasicRTSPWorkerTest
{
	// a message that arrives while another thread decodes is left in the queue for that thread
	@Test
	public void messageArrivingDuringDecodeIsLeftToTheDecodingThread() throws Exception
	{
		IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(IApplicationInstance.class.getClassLoader(), new Class<?>[]{IApplicationInstance.class},
			(proxy, method, args) -> null);
		final RTPSessionDescriptionDataProviderBasicRTSPWorker worker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(new RTPSessionDescriptionDataProviderBasic(), appInstance, null);
		worker.setRTPRequestTransportMode(1);
		Thread first = new Thread(() -> worker.onMessage(null, ByteBuffer.wrap(new byte[]{'$', 0, 0, 1, 0})));
		synchronized (worker)
		{
			// the first message is taken and waits for the decoder
			first.start();
			while (first.getState() != Thread.State.BLOCKED)
				Thread.sleep(1);
			worker.onMessage(null, ByteBuffer.wrap(new byte[]{'$', 0, 0, 1, 0}));
		}
		first.join(5000);
	}
}
