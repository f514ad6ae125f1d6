package com.quamevan.player.common;

/**
 * Stand-in for the host app's VideoUtil: the old API's result types that the plug-in fills, with
 * only the members it sets and the host reads.
 */
public class VideoUtil {

    public static class VideoInfo {
        private VideoInfoResult result;
        private String quality;
        private int groupflag;
        private int status_code;

        public VideoInfoResult getResult() {
            return result;
        }

        public void setResult(VideoInfoResult result) {
            this.result = result;
        }

        public void setQuality(String quality) {
            this.quality = quality;
        }

        public void setGroupflag(int groupflag) {
            this.groupflag = groupflag;
        }

        public void setStatus_code(int status_code) {
            this.status_code = status_code;
        }
    }

    public static class VideoInfoResult {
        private final String url;

        public VideoInfoResult(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
