/*
 * One AppInstanceStreams per application instance listens for stream create and destroy, and for
 * each stream's publish and unpublish. It tracks registered names with their opaque values and the
 * stream now recording each name. All maps share one lock, but the notify callbacks run outside
 * it. init must come first, since start and stop call notify.
 */
package com.lanteza.wms.livestreamrecord.streamnamerecorder;

import java.util.HashMap;
import java.util.Map;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.vhost.IVHost;

/**
 * Records streams by name: once a name is registered for an application instance, each publish of a
 * stream of that name starts its recording (or switches it to the new stream) and each unpublish stops it.
 */
public class LiveStreamRecordStreamNameRecorder
{
	/**
	 * Listens on the instance for new and destroyed streams, adding or removing itself as each
	 * stream's client listener.
	 */
	class AppInstanceStreams implements IMediaStreamNotify, IMediaStreamActionNotify
	{
		private IApplicationInstance appInstance = null;
		/**
		 * A name counts as registered only when its value here is non-null, so a name registered
		 * with a null opaque never starts recording.
		 */
		private Map<String, Object> opaques = new HashMap<String, Object>();
		/**
		 * The stream that is currently recording each name.
		 */
		private Map<String, IMediaStream> recording = new HashMap<String, IMediaStream>();

		AppInstanceStreams(IApplicationInstance appInstance)
		{
			this.appInstance = appInstance;
		}

		public void onMediaStreamCreate(IMediaStream stream)
		{
			stream.addClientListener(this);
		}

		public void onMediaStreamDestroy(IMediaStream stream)
		{
			stream.removeClientListener(this);
		}

		void start(IMediaStream stream, String streamName)
		{
			Object opaque = null;
			IMediaStream previous = null;
			synchronized(lock)
			{
				opaque = opaques.get(streamName);
				if (opaque == null)
					return;
				// put returns the stream recorded before, which decides between start, switch or
				// nothing.
				previous = recording.put(streamName, stream);
			}
			// A repeat publish of the same stream, or re-registering a name already recording,
			// fires no callback.
			if (previous == stream)
				return;
			if (previous != null)
				notify.onSwitchRecord(appInstance, previous, stream, streamName, opaque);
			else
				notify.onStartRecord(appInstance, stream, streamName, opaque);
		}

		void stop(IMediaStream stream, String streamName)
		{
			Object opaque = null;
			synchronized(lock)
			{
				opaque = opaques.get(streamName);
				// Only the stream now recording may stop the name. If A publishes and then B
				// replaces it, a later unpublish of A finds B and is ignored.
				if (opaque == null || recording.get(streamName) != stream)
					return;
				recording.remove(streamName);
			}
			// Called outside the lock, like the callbacks in start.
			notify.onStopRecord(appInstance, stream, streamName, opaque);
		}

		public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
			start(stream, streamName);
		}

		public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
			stop(stream, streamName);
		}

		public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset)
		{
		}

		public void onPause(IMediaStream stream, boolean isPause, double location)
		{
		}

		public void onSeek(IMediaStream stream, double location)
		{
		}

		public void onStop(IMediaStream stream)
		{
		}
	}

	/**
	 * Guards appInstances and every AppInstanceStreams' opaques and recording maps.
	 */
	private Object lock = new Object();
	private IVHost vhost = null;
	private ILiveStreamRecordStreamNameRecorderActionNotify notify = null;
	private Map<IApplicationInstance, AppInstanceStreams> appInstances = new HashMap<IApplicationInstance, AppInstanceStreams>();

	public void init(IVHost vhost, ILiveStreamRecordStreamNameRecorderActionNotify notify)
	{
		this.vhost = vhost;
		this.notify = notify;
	}

	/**
	 * Returns the instance's entry, creating it on first use. Only the thread that creates it
	 * registers its listeners: one on the instance for streams created later, and one on each
	 * stream that already exists.
	 */
	private final AppInstanceStreams getAppInstanceStreams(IApplicationInstance appInstance)
	{
		AppInstanceStreams streams = null;
		synchronized(lock)
		{
			streams = appInstances.get(appInstance);
			if (streams != null)
				return streams;
			streams = new AppInstanceStreams(appInstance);
			appInstances.put(appInstance, streams);
		}
		// Done after the lock is released, so listener registration never runs while the lock is
		// held.
		appInstance.addMediaStreamListener(streams);
		for(IMediaStream stream : appInstance.getStreams().getStreams())
			stream.addClientListener(streams);
		return streams;
	}

	/**
	 * Stores or replaces the opaque value for the name.
	 */
	public void registerStreamName(IApplicationInstance appInstance, String streamName, Object opaque)
	{
		AppInstanceStreams streams = getAppInstanceStreams(appInstance);
		synchronized(lock)
		{
			streams.opaques.put(streamName, opaque);
		}
		// If the instance already has a stream by this name, start runs at once instead of waiting
		// for a later publish.
		IMediaStream stream = appInstance.getStreams().getStream(streamName);
		if (stream != null)
			streams.start(stream, streamName);
	}

	/**
	 * Creates the instance's entry and listeners if none exist yet.
	 */
	public void unregisterStreamName(IApplicationInstance appInstance, String streamName)
	{
		AppInstanceStreams streams = getAppInstanceStreams(appInstance);
		IMediaStream stream = null;
		synchronized(lock)
		{
			stream = streams.recording.get(streamName);
		}
		// stop must run while the opaque is still stored, because stop returns without a callback
		// when it finds none. Removing first would drop the onStopRecord call.
		if (stream != null)
			streams.stop(stream, streamName);
		synchronized(lock)
		{
			streams.opaques.remove(streamName);
		}
	}

	public Object getStreamOpaque(IApplicationInstance appInstance, String streamName)
	{
		synchronized(lock)
		{
			AppInstanceStreams streams = appInstances.get(appInstance);
			return streams == null ? null : streams.opaques.get(streamName);
		}
	}

	/**
	 * Returns a copy, so changes to it do not reach the recorder, and an empty map for an instance
	 * never seen. Unlike the register methods, neither lookup creates an entry.
	 */
	public Map<String, Object> getStreamOpaques(IApplicationInstance appInstance)
	{
		synchronized(lock)
		{
			AppInstanceStreams streams = appInstances.get(appInstance);
			return streams == null ? new HashMap<String, Object>() : new HashMap<String, Object>(streams.opaques);
		}
	}
}
