package com.elnonex.monkey.androapp2020;

/**
 * A request for a stream's info; only its callback type is needed here.
 */
final class StreamInfoRequest {

    interface Listener {
        void onStreamInfo(StreamInfo info);

        void onError(String uri, int errorCode);
    }
}
