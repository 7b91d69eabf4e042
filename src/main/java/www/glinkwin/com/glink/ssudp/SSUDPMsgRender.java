/*
 * Holds a Handler and an SSUDPClient together with channel and tag-id byte arrays; each add call
 * replaces the previous array.
 */
package www.glinkwin.com.glink.ssudp;

import android.os.Handler;

public class SSUDPMsgRender {
	public Handler mHandler;
	public SSUDPClient mClient;
	public byte[] channel;
	public byte[] tagid;
	
	public SSUDPMsgRender(Handler handler, SSUDPClient client) {
		mHandler = handler;
		mClient = client;
	}

	public void addChannel(byte[] ch) {
		channel = ch;
	}

	public void addTagid(byte[] tid) {
		tagid = tid;
	}

}
