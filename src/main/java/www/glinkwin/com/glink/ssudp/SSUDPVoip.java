/*
 * Runs voice over an SSUDP client link. The constructor creates native iLBC encoder and decoder
 * handles, which Decoder, Encoder and AecEncoder pass to native methods. destroy frees both
 * handles, so they must not be used afterwards. Control commands are small packets whose byte 0 is
 * the command and byte 1 the payload length after a 4-byte header, sent through mClient.
 */
package www.glinkwin.com.glink.ssudp;

import java.util.Arrays;

import www.glinkwin.com.glink.common.JCType;

public class SSUDPVoip {
	static final byte TAGID_CMD_START_VOICE    = 0x19;
	static final byte TAGID_CMD_START_VOICEACK = 0x1a;
	static final byte TAGID_CMD_STOP_VOICE     = 0x1b;
	static final byte TAGID_CMD_STOP_VOICEACK  = 0x1c;
	
	static final byte TAGID_CMD_START_VOX      = (byte) 0xc6;
	static final byte TAGID_CMD_STOP_VOX       = (byte) 0xc7;
	
	static final byte VOIP_CODEC_TYPE_PCM    = (byte) 0x01,
                      VOIP_CODEC_TYPE_ILBC   = (byte) 0x02,			/* Codec types */
	                  VOIP_CODEC_TYPE_ADPCM4 = (byte) 0x03,
	                  VOIP_CODEC_TYPE_ADPCM2 = (byte) 0x04;
	
	/**
	 * This counter is static, so all instances share one sequence that starts at 1 and rises with
	 * each sync.
	 */
	private static int tokenid = 1;
	private SSUDPClient mClient;
    int  mDecoder;
    int  mEncoder;
	public SSUDPVoip(SSUDPClient client) {
		mClient = client;
		mDecoder = ssudpVoipNewDecoder(VOIP_CODEC_TYPE_ILBC);
		mEncoder = ssudpVoipNewEncoder(VOIP_CODEC_TYPE_ILBC);
	}
    public void syncVoipTokenid(){
	    byte[] sndbuf = new byte[12];
	    Arrays.fill(sndbuf,(byte) 0);
	    // Byte 0 is the command, byte 1 the payload length after the 4-byte header: 12 - 4 =
	    // 8; the token goes at offset 8.
	    sndbuf[0]=SSUDPConst.TAGID_TOKEN_SYNC;
	    sndbuf[1]=8;
	    JCType.int2byte(tokenid++,sndbuf,8);
	    mClient.send(sndbuf);
    }
	public void setRemoteAudioEnable(boolean enable){
		// Start sends 4 payload bytes after the header; stop clears the length and sends only the
		// header.
		byte[] sndbuf={TAGID_CMD_START_VOICE,4,0,0,2,0,0,0};
		if(enable)
		    mClient.send(sndbuf,sndbuf.length);
		else {
			sndbuf[0]=TAGID_CMD_STOP_VOICE;
			sndbuf[1]=0;
			mClient.send(sndbuf,4);
		}
	}
	
	/**
	 * Uses the same packet layout as setRemoteAudioEnable, but with the VOX start and stop
	 * commands.
	 */
	public void setRemoteVOXEnable(boolean enable){
		byte[] sndbuf={TAGID_CMD_START_VOX,4,0,0,2,0,0,0};
		if(enable)
		    mClient.send(sndbuf,sndbuf.length);
		else {
			sndbuf[0]=TAGID_CMD_STOP_VOX;
			sndbuf[1]=0;
			mClient.send(sndbuf,4);
		}
	}

	/**
	 * Both overloads decode from offset 0 and return the native decoder's result; they differ only
	 * in whether the output is bytes or 16-bit samples.
	 */
	public int  Decoder(byte[] data, int dataLength, byte[] outData){
		return ssudpVoipDecoder(mDecoder, data, 0, dataLength,outData);
	}	
	
	public int  Decoder(byte[] data, int dataLength, short[] outData){
		return ssudpVoipDecoderShort(mDecoder, data, 0, dataLength,outData);
	}

	/**
	 * The link handle pcsLink is passed so the native side sends the encoded audio itself, with
	 * flag 0; AecEncoder also passes the aec value.
	 */
	public int  Encoder(short[] voipdatas, int voiplen){
	    return ssudpVoipSend(mEncoder, mClient.pcsLink, voipdatas, voiplen,0);
	}
	
	public int  AecEncoder(short[] voipdatas, int voiplen,int aec){
	    return ssudpVoipAecSend(mEncoder, mClient.pcsLink, voipdatas, voiplen,0, aec);
	}

	public void destroy(){
		ssudpVoipFreeCodec(mDecoder);
		ssudpVoipFreeCodec(mEncoder);
	}
	
	private native int ssudpVoipNewEncoder(int codecType);
	private native int ssudpVoipSend(int encoder, int pcsLink,short[] voipdatas, int voiplen, int flag);
	private native int ssudpVoipAecSend(int encoder, int pcsLink,short[] voipdatas, int voiplen, int flag, int aec);
	private native int ssudpVoipNewDecoder(int codecType);
	private native int ssudpVoipDecoder(int decoder, byte[] data, int offset, int dataLength, byte[] outData);
	private native int ssudpVoipDecoderShort(int decoder, byte[] data, int offset, int dataLength, short[] outData);
	private native int ssudpVoipFreeCodec(int decoder);
}
