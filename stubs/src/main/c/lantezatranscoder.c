/*
 * Stand-in for the native transcoding library of the transcoder (027_transcoder,
 * com.lanteza.wms.transcoder.model.TranscoderSessionNative), which can't be had here.
 * It decodes and encodes nothing: it hands out session handles and a licence challenge,
 * refuses every licence response, and answers every other call with an error (-1), so the
 * transcoder's code runs and stops behind its licence check.
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o liblantezatranscoder.so lantezatranscoder.c
 * Load: java -agentpath:/path/liblantezatranscoder.so (the JVM looks up native methods in agent libraries too).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <time.h>

#define NATIVE(name) JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_##name
/* calls that need a licensed session: all refused; their further arguments are not read */
#define REFUSE(name) NATIVE(name)(JNIEnv *env, jobject self) { return -1; }

typedef struct
{
	jlong challenge;
} session_t;

JNIEXPORT jint JNICALL Agent_OnLoad(void *vm, char *options, void *reserved)
{
	return 0;
}

NATIVE(nativeInitialize)(JNIEnv *env, jobject self)
{
	srand((unsigned)time(NULL));
	return 0;
}

NATIVE(createInstance)(JNIEnv *env, jobject self)
{
	session_t *s = calloc(1, sizeof(session_t));
	return (jlong)(intptr_t)s;
}

NATIVE(destroyInstance)(JNIEnv *env, jobject self, jlong handle)
{
	free((session_t *)(intptr_t)handle);
	return 0;
}

NATIVE(getLicenseChallenge)(JNIEnv *env, jobject self, jlong handle, jobject ref)
{
	session_t *s = (session_t *)(intptr_t)handle;
	if (s == NULL || ref == NULL)
		return -1;
	s->challenge = ((jlong)rand() << 32) ^ (jlong)rand();
	jfieldID value = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, ref), "value", "J");
	(*env)->SetLongField(env, ref, value, s->challenge);
	return 0;
}

/* no response is ever accepted */
NATIVE(setLicenseResponse)(JNIEnv *env, jobject self, jlong handle, jlong response)
{
	return -1;
}

NATIVE(setNativeLibPath)(JNIEnv *env, jobject self, jlong handle, jstring path)
{
	return 0;
}

/* no licence response was accepted, so no session starts */
NATIVE(initInstance)(JNIEnv *env, jobject self, jlong handle)
{
	return -1;
}

/* no log statements to hand back */
NATIVE(getLogStatements)(JNIEnv *env, jobject self, jlong handle, jobject list)
{
	return 0;
}

REFUSE(vodTranscoderTranscodeFrames)
REFUSE(vodTranscoderGetCodecConfig)
REFUSE(vodEncoderRun)
REFUSE(videoDecoderCreate)
REFUSE(videoDecoderBuffersCreate)
REFUSE(videoDecoderBufferGetVideoFrame)
REFUSE(videoDecoderBufferSetOverlayVideoFrame)
REFUSE(videoDecoderSetGPUID)
REFUSE(videoDecoderApplyParameters)
REFUSE(videoDecoderSetParameterValues)
REFUSE(videoDecoderGetParameterValues)
REFUSE(videoDecoderInitialize)
REFUSE(videoDecoderDecodeCodecConfig)
REFUSE(videoDecoderAddFrame)
REFUSE(videoDecoderDecode)
REFUSE(videoDecoderTransferFrame)
REFUSE(videoEncoderBufferSetsCreate)
REFUSE(videoEncoderBufferAdd)
REFUSE(videoEncoderBufferGetVideoFrame)
REFUSE(videoEncoderBufferSetOverlayVideoFrame)
REFUSE(videoEncoderBufferSetCrop)
REFUSE(videoEncoderBufferSetSourceRect)
REFUSE(videoEncoderBufferSetPadding)
REFUSE(videoEncoderBufferSetDestinationRect)
REFUSE(videoEncoderAdd)
REFUSE(videoEncoderSetDefaults)
REFUSE(videoEncoderSetBitrate)
REFUSE(videoEncoderSetFrameSize)
REFUSE(videoEncoderSetKeyFrameFollow)
REFUSE(videoEncoderSetFrameRate)
REFUSE(videoEncoderSetGPUID)
REFUSE(videoEncoderApplyParameters)
REFUSE(videoEncoderGetParameterValues)
REFUSE(videoEncoderSetParameterValues)
REFUSE(videoEncoderInitialize)
REFUSE(videoEncoderPreprocessFrame)
REFUSE(videoEncoderAddFrame)
REFUSE(videoEncoderGetEncodedFrames)
REFUSE(audioDecoderCreate)
REFUSE(audioDecoderApplyParameters)
REFUSE(audioDecoderSetParameterValues)
REFUSE(audioDecoderGetParameterValues)
REFUSE(audioDecoderInitialize)
REFUSE(audioDecoderDecodeCodecConfig)
REFUSE(audioDecoderIsFirstFrameDecoded)
REFUSE(audioDecoderDecodeFirstFrame)
REFUSE(audioDecoderDecodeFrame)
REFUSE(audioDecoderResetDecodedFrameState)
REFUSE(audioDecoderGetSampleRate)
REFUSE(audioDecoderGetChannels)
REFUSE(audioDecoderBuffersCreate)
REFUSE(audioDecoderBuffersAllocate)
REFUSE(audioEncoderAdd)
REFUSE(audioEncoderSetSampleRate)
REFUSE(audioEncoderSetChannels)
REFUSE(audioEncoderSetQuality)
REFUSE(audioEncoderSetBitrate)
REFUSE(audioEncoderApplyParameters)
REFUSE(audioEncoderSetParameterValues)
REFUSE(audioEncoderGetParameterValues)
REFUSE(audioEncoderInitialize)
REFUSE(audioEncoderGetHeaders)
REFUSE(audioEncoderAddSampleBuffer)
