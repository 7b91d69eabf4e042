// Stand-in for the echo-cancellation type of an SDK that is not served. The app only names it as
// a type (AudioPlay.setAec, SYWAudioRecord.mAec, always null) and calls none of its members.
package com.tutk.webrtc;

public class AEC {
}
