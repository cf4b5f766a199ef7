// Stand-in for the Doubango NGN SIP stack used by EasyCall (sends no SIP, carries no audio).
package org.doubango.tinyWRAP;

public enum tdav_codec_id_t {
	tdav_codec_id_none(0x00000000),
	tdav_codec_id_pcma(0x00000001),
	tdav_codec_id_pcmu(0x00000002),
	tdav_codec_id_gsm(0x00000004),
	tdav_codec_id_g722(0x00000008),
	tdav_codec_id_speex_nb(0x00000010),
	tdav_codec_id_h264_bp(0x00010000);

	private final int swigValue;

	tdav_codec_id_t(int swigValue) {
		this.swigValue = swigValue;
	}

	public int swigValue() {
		return swigValue;
	}
}
