/*
 * Moves decoded video frames from the native decoder buffer into the native encoder buffer, then
 * hands each frame to the video encoder workers. Along the way it applies source and destination
 * overlays, destination rectangles and padding. Producers call addDecodedFrame or
 * markEncoderFrameDone, which update TranscoderSessionVideo under its lock and schedule run().
 * Each cycle takes the next encoder frame and pops a decoded frame under the lock, does the native
 * work outside it, and then retakes the lock to advance the counters and queue the frame on the
 * encoders. Plugins are notified before and after each scaled frame.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoScaler extends TranscoderWorkerBase {

	private TranscoderStreamSourceVideo		streamSourceVideo = null;
	private TranscoderSessionVideo 			sessionVideo = null;
	private TranscoderWorkerVideoDecoder	videoDecoderWorker = null;
	private List<TranscoderWorkerVideoEncoder>	videoEncoderWorkers = null;
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo sourceVideo)
	{
		// Set before super.init, which does not touch contextStr, so this value replaces the
		// field's default.
		this.contextStr = com.lanteza.util.JSON.concat("",9 * 35);
		super.init(liveStreamTranscoder);
		
		this.sessionVideo = this.transcodingSession.getSessionVideo();
		// From here on, isRunning, active and the scaler queue inside sessionVideo are all guarded
		// by the session video lock.
		this.lock = sessionVideo.getLock();
		this.streamSourceVideo = sourceVideo;
		this.videoDecoderWorker = this.transcodingSession.getVideoDecoderWorker();		
		this.videoEncoderWorkers = this.transcodingSession.getVideoEncoderWorkers();
	}
	
	public void addDecodedFrame(TranscoderDecodedFrame decodedFrame) {
		synchronized(lock) {
			sessionVideo.addScalerDecodedFrame(decodedFrame);
			runIfNeeded();
		}
	}
	
	/**
	 * After the encoder completion state changes, runIfNeeded rechecks isScalerWorkWaiting and may
	 * schedule the scaler.
	 */
	public void markEncoderFrameDone(long frameNumber) {
		synchronized(lock) {
			sessionVideo.markEncoderFrameDone(frameNumber);
			runIfNeeded();
		}
	}


	@Override
	protected boolean isWorkWaiting() {
		synchronized(lock) {
			if (active == false)
				return false;
			return this.sessionVideo.isScalerWorkWaiting();
		}
	}
	
	public void run()
	{
		int cycleCount = 0;
		boolean doExit = false;
		TranscoderDecodedFrame decodedFrame = null;
		long nextTranscodingFrame = -1L;

		while(true) {
			try {
				// getting stuff
				synchronized(lock) {
					// The run exits when the worker is inactive, after more than maxCycleCount
					// frames, when the encoder next frame is negative, or when no decoded frame is
					// queued.
					if (!active || cycleCount>maxCycleCount) {
						doExit = true;
					}
					else {
						nextTranscodingFrame = sessionVideo.getEncoderNextFrame();
						if (nextTranscodingFrame<0) {
							doExit = true;
						}
						else {
							decodedFrame = sessionVideo.popScalerDecodedFrame();
							if (decodedFrame == null)
								doExit = true;
							else
								cycleCount++;
						}
					}
					
					// Clearing isRunning and calling runIfNeeded under the same lock means a frame
					// queued just before exit triggers a new run rather than waiting for the next
					// producer call.
					if (doExit) {
						isRunning = false;
						runIfNeeded();
						return;
					}
				}
				
				// scaling
				sessionVideo.notifyOnBeforeScaleFrame(streamSourceVideo, frameCount);
				
				// source overlays
				if (streamSourceVideo.isOverlayAvailable()) {
					// A null overlay clears that decoder-side slot. A transparent frame also
					// clears it, while disabled, not-good or undersized frames leave the slot as
					// it was.
					Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = streamSourceVideo.getAndClearPendingOverlays();
					for(Integer overlayIndex : pendingOverlays.keySet()) {
						int overlayIndexInt = overlayIndex.intValue();
						
						TranscoderVideoOverlayFrame videoOverlay = pendingOverlays.get(overlayIndex);
						if (videoOverlay == null) {
							nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, overlayIndexInt, null);
							continue;
						}
						
						if (!videoOverlay.isEnabled())
							continue;
						
						TranscoderNativeVideoFrame videoFrame = videoOverlay.getVideoFrame();
						if (!videoFrame.isGood())
							continue;
						
						// Any source or destination dimension under 4 pixels rejects the frame
						// with a warning, for example a 2x100 frame.
						if (videoFrame.getWidth() < 4 || videoFrame.getDstWidth() < 4 || videoFrame.getHeight() < 4 || videoFrame.getDstHeight() < 4) {
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(com.lanteza.util.JSON.concat("",-46 - 27)+videoFrame.getWidth()+""+videoFrame.getHeight()+com.lanteza.util.Base64.endsWith(54 - 48,"")+videoFrame.getDstWidth()+""+videoFrame.getDstHeight());
							continue;
						}

						boolean removeOverlay = videoOverlay.isTransparent();
						nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, overlayIndexInt, removeOverlay?null:videoFrame);
					}
				}
				
				
				
				// destination specifics
				List<TranscoderStreamDestination> destinations = liveStreamTranscoder.getTranscodingStream().getDestinations();
				for(TranscoderStreamDestination destination: destinations) {
					
					TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();
					long videoSizeIndex = destinationVideo.getFrameSizeIndex();
					// A negative frame size index skips the destination; otherwise the index
					// selects the native encoder buffer used by the rectangle, padding and overlay
					// calls below.
					if (videoSizeIndex<0)
						continue;
					
					// destination rect
					if (destinationVideo.checkAndClearDidDstRectChange()) {
						// Only a changed rectangle is pushed; the int[4] is widened to long[4] for
						// the native call, and a null rectangle is passed as null.
						int[] srcDstRect = destinationVideo.getDstRect();
						long[] nativeRect = null;
						if (srcDstRect != null) {
							nativeRect = new long[4];
							for(int i=0;i<4;i++)
								nativeRect[i] = srcDstRect[i];
						}
						nativeSession.videoEncoderBufferSetDestinationRect(nativeObj, videoSizeIndex, nativeRect);
					}

					// padding
					if (destinationVideo.checkAndClearDidPaddingChange()) {
						// Padding follows the same rule: pushed only on change, widened to
						// long[4], with null passed through.
						int[] srcPadding = destinationVideo.getPadding();
						long[] nativePadding = null;
						if (srcPadding != null) {
							nativePadding = new long[4];
							for(int i=0;i<4;i++)
								nativePadding[i] = srcPadding[i];
						}
						nativeSession.videoEncoderBufferSetPadding(nativeObj, videoSizeIndex, nativePadding);
					}

					// overlays
					if (destinationVideo.isOverlayAvailable()) {
						// Same overlay rules as on the source side, applied to this destination's
						// encoder buffer.
						Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = destinationVideo.getAndClearPendingOverlays();
						for(Integer overlayIndex : pendingOverlays.keySet()) {
							int overlayIndexInt = overlayIndex.intValue();
							
							TranscoderVideoOverlayFrame videoOverlay = pendingOverlays.get(overlayIndex);
							if (videoOverlay == null) {
								nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, videoSizeIndex, overlayIndexInt, null);
								continue;
							}
							
							if (!videoOverlay.isEnabled())
								continue;
							
							TranscoderNativeVideoFrame videoFrame = videoOverlay.getVideoFrame();
							if (!videoFrame.isGood())
								continue;
							
							if (videoFrame.getWidth() < 4 || videoFrame.getDstWidth() < 4 || videoFrame.getHeight() < 4 || videoFrame.getDstHeight() < 4) {
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(com.lanteza.util.Base64.endsWith(66+46,"")+destinationVideo.getDestination().getName()+com.lanteza.util.Base64.endsWith(43 * 35, "")+videoFrame.getWidth()+""+videoFrame.getHeight()+com.lanteza.util.JSON.concat("",-12 - 30)+videoFrame.getDstWidth()+""+videoFrame.getDstHeight());
								continue;
							}

							boolean removeOverlay = videoOverlay.isTransparent();
							nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, videoSizeIndex, overlayIndexInt, removeOverlay?null:videoFrame);
						}
					}

				}

				// A native transfer failure is only logged, so the frame-grab, counter and encoder
				// steps below still run for this frame.
				try {
					// Both indices wrap around their ring sizes; for example, decoder frame 37
					// with 32 total frames uses slot 5.
					this.nativeSession.videoDecoderTransferFrame(this.nativeObj, decodedFrame.decoderNextFrame%sessionVideo.getDecoderTotalFrames(), nextTranscodingFrame%sessionVideo.getEncoderTotalFrames());
					this.doNativeLogging();
				}
				catch (Exception e) {
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(com.lanteza.util.Base64.endsWith(1334/231,"")+e.toString());
				}
				
				// frame grabs
				if (streamSourceVideo.isFrameGrabAvailable()) {
					// Grabs read the same decoder slot at the requested width and height. Each
					// result with bytes runs on the handler thread pool, so the scaler does not
					// wait on it, and results with null bytes are dropped.
					List<TranscoderFrameGrabHolder> pendingFrameGrabs = streamSourceVideo.getAndClearPendingFrameGrabs();
					for(TranscoderFrameGrabHolder frameGrab : pendingFrameGrabs) {
						TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
						videoFrame.setWidth(frameGrab.width);
						videoFrame.setHeight(frameGrab.height);
						nativeSession.videoDecoderBufferGetVideoFrame(this.nativeObj, decodedFrame.decoderNextFrame%this.sessionVideo.getDecoderTotalFrames(), videoFrame);
						if (videoFrame.bytes != null) {
							TranscoderFrameGrabRunner frameGrabRunner = new TranscoderFrameGrabRunner(frameGrab, videoFrame);
							liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabRunner);
						}
					}
				}
				
				// notify plugins
				sessionVideo.notifyOnAfterScaleFrame(streamSourceVideo, frameCount);
				// Both plugin notifications received the count from before this frame.
				frameCount++;
				
				// adjust decoder counters and notify encoders
				synchronized(lock) {
					// The counters advance under the lock, so the next cycle and the producers see
					// them together with the queued encoder frames.
					videoDecoderWorker.incDecoderCurrentFrame();
					sessionVideo.incEncoderSentFrames();
					
					int frameCounter = 0;
					for(TranscoderWorkerVideoEncoder videoEncoderWorker : videoEncoderWorkers) {
						if (videoEncoderWorker.isPassThrough())
							continue;
						
						frameCounter++;
						// The same decodedFrame object is stamped with the encoder frame and
						// queued on every non-pass-through encoder.
						decodedFrame.encoderNextFrame = nextTranscodingFrame;
						videoEncoderWorker.preprocessEncoderFrame(decodedFrame);
						videoEncoderWorker.addEncoderFrame(decodedFrame);
					}
					// Records the number of non-pass-through encoders that received this encoder
					// frame; when every encoder is pass-through, nothing is recorded.
					if (frameCounter>0)
						sessionVideo.addEncoderFrameCounter(nextTranscodingFrame, frameCounter);
				}
				
			}
			catch (Exception e) {
				// Any other exception skips the rest of this cycle, and the loop retakes the lock
				// at the top.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(com.lanteza.util.Base64.endsWith(419/94,"")+e.toString());
				e.printStackTrace();
			}
		}
	}
	
}
