// Stand-in for the Doubango engine class tinyWRAP.tdav_codec_id_t (no media, in-memory): codec ids as bit values.
package org.doubango.tinyWRAP;

public final class tdav_codec_id_t {
    public static final tdav_codec_id_t tdav_codec_id_pcma = new tdav_codec_id_t(1);
    public static final tdav_codec_id_t tdav_codec_id_pcmu = new tdav_codec_id_t(1 << 1);
    public static final tdav_codec_id_t tdav_codec_id_h263 = new tdav_codec_id_t(1 << 2);
    public static final tdav_codec_id_t tdav_codec_id_h263p = new tdav_codec_id_t(1 << 3);
    public static final tdav_codec_id_t tdav_codec_id_h263pp = new tdav_codec_id_t(1 << 4);
    public static final tdav_codec_id_t tdav_codec_id_h264_mp = new tdav_codec_id_t(1 << 5);
    public static final tdav_codec_id_t tdav_codec_id_vp8 = new tdav_codec_id_t(1 << 6);
    private final int value;

    private tdav_codec_id_t(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
