// Plain stand-in for the Linphone SDK class org.linphone.core.CallParams, written for this
// project (the SDK is not served by any registry). It has no network or media.
package org.linphone.core;

/**
 * What a call asks for (Call.params) or has agreed with the remote side (Call.currentParams,
 * Call.remoteParams). Nothing is sent or received, so the sent and received video sizes are
 * null and the frame rates zero.
 */
public class CallParams {
    private volatile MediaEncryption mediaEncryption;
    private volatile boolean videoEnabled;
    private volatile String recordFile;
    private volatile MediaDirection videoDirection = MediaDirection.SendRecv;
    private volatile boolean recording;
    private volatile PayloadType usedAudioPayloadType;
    private volatile PayloadType usedVideoPayloadType;

    CallParams() {}

    CallParams copy() {
        CallParams p = new CallParams();
        p.mediaEncryption = mediaEncryption;
        p.videoEnabled = videoEnabled;
        p.recordFile = recordFile;
        p.videoDirection = videoDirection;
        p.recording = recording;
        p.usedAudioPayloadType = usedAudioPayloadType;
        p.usedVideoPayloadType = usedVideoPayloadType;
        return p;
    }

    public MediaEncryption getMediaEncryption() {
        return mediaEncryption;
    }

    public void setMediaEncryption(MediaEncryption encryption) {
        mediaEncryption = encryption;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public void setVideoEnabled(boolean enabled) {
        videoEnabled = enabled;
    }

    // The getter exists so that Kotlin can use `recordFile = x` as a property.
    public String getRecordFile() {
        return recordFile;
    }

    public void setRecordFile(String path) {
        recordFile = path;
    }

    public MediaDirection getVideoDirection() {
        return videoDirection;
    }

    public void setVideoDirection(MediaDirection direction) {
        videoDirection = direction;
    }

    /** Flipped by Call.startRecording / stopRecording. */
    public boolean isRecording() {
        return recording;
    }

    void setRecording(boolean on) {
        recording = on;
    }

    /** Of the agreed params: the first enabled audio codec of the core. */
    public PayloadType getUsedAudioPayloadType() {
        return usedAudioPayloadType;
    }

    /** Of the agreed params: the first enabled video codec of the core, null without video. */
    public PayloadType getUsedVideoPayloadType() {
        return usedVideoPayloadType;
    }

    void setUsedPayloadTypes(PayloadType audio, PayloadType video) {
        usedAudioPayloadType = audio;
        usedVideoPayloadType = video;
    }

    public VideoDefinition getSentVideoDefinition() {
        return null;
    }

    public VideoDefinition getReceivedVideoDefinition() {
        return null;
    }

    public float getSentFramerate() {
        return 0f;
    }

    public float getReceivedFramerate() {
        return 0f;
    }
}
