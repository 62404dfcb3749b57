// Stand-in for the Doubango engine enum NgnMediaType (no media, in-memory).
package org.doubango.ngn.media;

public enum NgnMediaType {
    Audio, Video, AudioVideo;

    public static boolean isAudioVideoType(NgnMediaType type) {
        return type != null;
    }
}
