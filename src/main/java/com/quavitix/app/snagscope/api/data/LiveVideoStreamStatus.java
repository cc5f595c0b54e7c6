package com.quavitix.app.snagscope.api.data;

/**
 * live_video_stream/status's answer: where the stream's playlist is and in what state.
 */
public class LiveVideoStreamStatus {

    private Source source;

    public Source getSource() {
        return source;
    }

    public static class Source {
        private String location;
        private String status;

        public String getLocation() {
            return location;
        }

        public String getStatus() {
            return status;
        }
    }
}
