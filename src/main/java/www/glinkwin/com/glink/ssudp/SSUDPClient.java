/*
 * Wraps the native "ssudp" library: each instance owns a native client handle (gObj) and, once
 * connected, a link handle (pcsLink). Outgoing commands are framed as a tag byte, a 24-bit
 * little-endian payload length in bytes 1-3, then the payload. pollingStream reads one such frame
 * into the reusable Stream buffer, and processStream turns stream frames and link events into
 * Android Handler messages. Those messages go to a static handler list shared by every instance.
 * The expected order is construct, connect, send or poll, then disconnect or destroy; the static
 * discover methods form a separate path over one shared handle.
 */
package www.glinkwin.com.glink.ssudp;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evrino.hugo.Global;
import com.evrino.hugo.R;
import com.evrino.hugo.util.MessageEvent;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import www.glinkwin.com.glink.common.JCType;

public class SSUDPClient {
	static public final int CALLTYPE_STREAM = 1;
    static public final int CALLTYPE_LINK = 2;
    static public final int CALLTYPE_PUSH_MSG = 3;

    /**
     * Delegates with msgid 0 and arg1 0, so a CALLTYPE_LINK call made through here matches neither
     * msgid branch and only posts the event message.
     */
    public boolean processStream(int calltype) {
        return processStream(calltype, 0, 0);
    }


    /**
     * Returns true only when a notify was dispatched; link events, non-notify stream frames and
     * unknown call types all return false.
     */
    public boolean processStream(int calltype, int msgid, int arg1) {
        boolean pushMsg = false;

        if (calltype == CALLTYPE_PUSH_MSG) {
            sendNotify();
            pushMsg = true;
        }
        else if (calltype == CALLTYPE_STREAM) {
            // The header and payload (length + 4 bytes) are copied out because the Stream buffer
            // is overwritten by the next pollingStream call.
            if (this.stream.type == SSUDPConst.TAGID_NOTIFY) {
                // Caps the backlog: with 11 queued the oldest is dropped before the add, so the
                // list never exceeds 11 entries while no handler drains it.
                if (this.device.notifyList.size() > 10) this.device.notifyList.remove(0);

                byte[] buffer = new byte[this.stream.length + 4];
                System.arraycopy(this.stream.buffer, 0, buffer, 0, buffer.length);

                this.device.notifyList.add(buffer);

                sendNotify();

                pushMsg = true;
            }
        } else if (calltype == CALLTYPE_LINK) {
            // With msgid 1, arg1 carries an event code; connect errors and password errors both
            // end up as the password-error status.
            if (msgid == 1) {
                switch (arg1) {
                    case SSUDPConst.SSUDP_EVENT_CONNECT_ERROR:
                    case SSUDPConst.SSUDP_EVENT_CONNECT_PWD_ERROR:
                        this.device.linkStatus = SSUDPConst.APPLKSTS_PWDERR;
                        break;
                    case SSUDPConst.SSUDP_EVENT_HOST_OFFLINE:
                        this.device.linkStatus = SSUDPConst.APPLKSTS_OFFLINE;
                        break;
                    case SSUDPConst.SSUDP_EVENT_CS_CLOSE:
                        this.device.linkStatus = 0;
                        break;
                    case SSUDPConst.SSUDP_EVENT_LINK_STS_CHANGE:
                        this.device.linkStatus = this.getLinkSts();
                        this.device.logindate = this.getLoginDate();
                        break;
                    default:
                        break;
                }
            } else if (msgid == SSUDPConst.SSUDP_MSG_LINKED) {
                this.device.linkStatus = SSUDPConst.LKSTS_P2P_IDFOK;//打开视频之后的状态
            }
            // Runs for every link call, so handlers are told to re-read device.linkStatus even
            // when no branch changed it.
            sendMsgEvent();
        } else {
            return false;
        }

        return pushMsg;
    }
	
	static { System.loadLibrary("ssudp"); }
	public int   retainCounts;
	public boolean   isConnected;
	
	public int   ip;
	public int   mask;
	public int   gw;
	public int   devtype;
	
	
	private Context mctx = null;
	/**
	 * Discovery state is static and shared by all discover methods; discoverOpen sets it, and a
	 * handle of -1 marks discovery as closed.
	 */
	private static int discovermask;
	private static int discoverip ;
	private static int discoverHandle;
	/**
	 * Created by the first constructor; until then registerMsgHandle returns true without storing
	 * anything.
	 */
	public static ArrayList<Handler> handlerArrayList = null;
	
	
	/**
	 * gObj comes from ssudpNewClient and pcsLink from ssudpConnect; 0 means no handle. Every send
	 * and recv refuses to run while pcsLink is 0.
	 */
	public  int   gObj;
	public  int   pcsLink;
	public  ClientConfig clientCfg;
	public  Device device;
	public  BleDevice bleDevice;
	public  boolean  isActive;
	public  boolean  isExit;
	public  Packet   packet;
	public  Stream   stream;
	
	/**
	 * Receives raw datagrams in udpRecv: byte 0 is the channel and the payload starts 13 bytes in.
	 */
	public class Packet {
		public  byte[] buffer;
		public  int    length;
		public  byte   channel;
		public  int    data_offset;
		public  int    data_length;
		private Packet(){ buffer = new byte[4096]; length = 0; }
	};
	
	/**
	 * Holds one frame at a time: the 4-byte header, then up to 1048572 payload bytes.
	 */
	public class Stream {
		public  byte[] buffer;
		public  int    length;
		public  byte   type;
		
		private Stream(){ buffer = new byte[1024*1024]; length = 0; }
	}
	
	public class BleDevice {
		public boolean    isBle;
		public boolean    bleFined;
		public boolean    bleConnected;
		public String     strstatus = " ";
	}		
	
	/**
	 * Strings start as a single space rather than null, so callers can concatenate or display them
	 * before the device reports anything.
	 */
	public class Device {
  	  public  String   version;
		public  String   strAlarmTitle;
		public  String   strcid;
		public  String   strpwd;
		public  int      remoteMsgid;
		public  int      localMsgid;
		public  String   name;
		public  String   bleShowMessage;
		public  String   camShowMessage;
		public  int      linkStatus;
		public  int      lensAngle;
		public  int   logindate;
		public ArrayList<byte[]> notifyList;

		public Device() {
			camShowMessage = " ";
			bleShowMessage = " ";
			name = " ";
			strAlarmTitle  = " ";
			version = " ";
			strcid = " ";
			strpwd = " ";
			remoteMsgid = 0;
			localMsgid = 0;
			linkStatus = 0;
			lensAngle = 0;
			notifyList = new ArrayList<byte[]>();
		}
	}

  	public native int ssudpHelp();
    public native int ssudpUdpRecv(int gobj, byte[] result, int length, int b);
    public native int ssudpConnect(int gobj);
    private native int ssudpDisconnect(int link);
	public  native int ssudpNewClient(ClientConfig cfg);
	public  native int ssudpSetRoute(int gobj, int localip, int remoteip , int remotemask);

	private native int ssudpClose(int gobj);
	private native int ssudpSend(int link, byte[] buffer, int len, int flag);
	private native int ssudpRecv(int link, byte[] buffer, int offset, int len, int flag);
    private native int ssudpGetLinkSts(int link);
    private native int ssudpGetLoginDate(int link);
    private native int ssudpGetLinkMode(int link);
    private native int ssudpConnectReset(int link);
    private native int ssudpClientReConfig(int link, byte[] strcfg, byte[] strcode);
	private static native int ssudpDiscoverInit();
	private static native int ssudpDiscoverTimeout(int handle, int ms);
	private static native int ssudpDiscoverScan(int handle, int port, int localmask, int localip);
	private static native int ssudpDiscoverResult(int handle, byte[] devdata, byte[] remoteip, byte[] remoteport);
	private static native int ssudpDiscoverFree(int handle);
    public  native int ssudpGetEvent(int gobj, byte[] buffer, int size, int channel);

	/**
	 * Reads the 24-bit little-endian length from bytes 1-3 and ignores the tag in byte 0; for
	 * example, bytes {tag, 0x10, 0x02, 0x00} give 0x000210 = 528.
	 */
	public static int getStreamLength(byte[] data) {
		int n = 0;
		n = JCType.ubyteToInt(data[3]);
		n = (n << 8) | JCType.ubyteToInt(data[2]);
		n = (n << 8) | JCType.ubyteToInt(data[1]);
		
		return n;	
	}

	public ClientConfig getClientCfg() {
	    return clientCfg;
	}

	public Device getDevice() {
		return device;
	}
	
	/**
	 * Order matters: the DHCP address is written into the config before the native client is
	 * created from it. natvieInit zeroes the handles before gObj is assigned, and setLoaclNetinfo
	 * must run last because it passes gObj to the native route call.
	 */
	public SSUDPClient(ClientConfig cfg) {
		mctx = Global.getInstance().getContext();
		bleDevice  = new BleDevice();
		device     = new Device();
		packet     = new Packet();
		stream     = new Stream();
		
		clientCfg  = cfg;
		DhcpInfo devDhcpInfo = null; 
		if (mctx != null) {
			WifiManager wm = (WifiManager) mctx.getSystemService(Context.WIFI_SERVICE);
			devDhcpInfo = wm.getDhcpInfo();
			clientCfg.self_addr_ip = devDhcpInfo.ipAddress;
		}
		
		this.natvieInit();
		
		// one list for all clients: a client made later keeps the handlers already registered
		if (handlerArrayList == null)
			handlerArrayList = new ArrayList<Handler>();

		//创建c new client
		gObj = ssudpNewClient(clientCfg);
		setLoaclNetinfo();
	}
	
	/**
	 * A netmask of 0 is replaced with 0x00ffffff. The scan timeout is set to 300 ms, and -1 is
	 * returned when the native init fails.
	 */
	public static int discoverOpen(Context ctx) {
		WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);            
		DhcpInfo devDhcpInfo = wm.getDhcpInfo();
		if(devDhcpInfo.netmask == 0) discovermask = 0x00ffffff;
		else  discovermask = devDhcpInfo.netmask;
		discoverip = devDhcpInfo.ipAddress;
		
		discoverHandle = SSUDPClient.ssudpDiscoverInit();
		if(discoverHandle == -1) return -1;

		SSUDPClient.ssudpDiscoverTimeout(discoverHandle, 300);
		return 0;	
	}	

	public static int discoverClose() {
		if(discoverHandle != -1) {
			SSUDPClient.ssudpDiscoverFree(discoverHandle);
			discoverHandle = -1;
		}
		return 0;
	}	

	/**
	 * Scans port 8000 using the mask and IP saved by discoverOpen.
	 */
	public static int discoverScan() {
		if(discoverHandle == -1) return -1;
		return SSUDPClient.ssudpDiscoverScan(discoverHandle, 8000, discovermask, discoverip); 
	}
	
	/**
	 * The native call also fills the remote IP and port buffers, but only devdata reaches the
	 * caller.
	 */
	public static int discoverResult(byte[] devdata) {
		byte[] remoteip = new byte[64]; 
		byte[] remoteport = new byte[4]; 
		
		if(discoverHandle == -1) return -1;
		return SSUDPClient.ssudpDiscoverResult(discoverHandle, devdata, remoteip, remoteport); 
	}

  	private void natvieInit() {
	    this.isActive  = false;
	    this.isExit    = false;
	    this.isConnected = false;
	    this.gObj   = 0;
	    this.pcsLink = 0;
	}


	public void setContext(Context ctx) {
		this.mctx = ctx;
	}
	
	/**
	 * When DHCP reports no netmask, one is derived by ORing the gateway with 0xff000000; for
	 * example, a gateway of 0x0101A8C0 gives 0xFF01A8C0.
	 */
	public void setLoaclNetinfo() {
		if(mctx != null) {
			WifiManager wm = (WifiManager) mctx.getSystemService(Context.WIFI_SERVICE);            
			DhcpInfo devDhcpInfo = wm.getDhcpInfo();
			if(devDhcpInfo.netmask == 0) devDhcpInfo.netmask = devDhcpInfo.gateway | 0xff000000;
			ssudpSetRoute(this.gObj, devDhcpInfo.ipAddress, devDhcpInfo.gateway, devDhcpInfo.netmask);
		}
	}

	/**
	 * The message carries no status, only this client's index in SSUDPClientGroup.clientArrayList;
	 * a client missing from that group sends nothing. The lock on this is shared with sendNotify.
	 */
	private void sendMsgEvent() {
		synchronized (this) {
			for (int i = 0; i < SSUDPClient.handlerArrayList.size(); i++) {
				Message msg = Message.obtain();
				msg.what = SSUDPConst.SSUDP_MSG_EVENT;
				msg.arg1 = SSUDPClientGroup.clientArrayList.indexOf(this);
				if(msg.arg1 > -1) SSUDPClient.handlerArrayList.get(i).sendMessage(msg);
			}
		}
	}
	
	public void setDisconnect() {
		disconnect();

	}
	
	/**
	 * Does nothing without an open link and keeps gObj, so connect can be called again afterwards.
	 */
	public void disconnect() {	
		if (pcsLink != 0) {
			ssudpDisconnect(pcsLink);
			this.isConnected = false;
			pcsLink = 0;
		}
	}
	
	/**
	 * Refreshes the route first, so the native client uses the current Wi-Fi addresses; any
	 * nonzero link handle counts as connected.
	 */
	public boolean connect() {
		if (gObj == 0) return false;
		
		setLoaclNetinfo();
		pcsLink = ssudpConnect(gObj);
		if (pcsLink != 0) {
			this.isConnected = true;
		} else {
			this.isConnected = false;
		}
		return  this.isConnected;
	}

	/**
	 * The login step after connect: one 0x01 stream frame whose payload is this phone's link uuid
	 * (the device row's conuuid). Returns -1 when the send fails. The robot's 0x02 answer is not
	 * awaited.
	 */
	public int sendUUID() {
		byte[] uuid = clientCfg.strhostid.getBytes();
		return sendPacket(SSUDPConst.TAGID_CONNECT_UUID, uuid, uuid.length);
	}
	
	/**
	 * A -1 from the native send only clears isConnected; pcsLink is kept, so later sends still
	 * reach the native layer.
	 */
	public int send(byte[] buffer) {
		if( pcsLink == 0 ) return -1;
		int ret = ssudpSend(pcsLink, buffer, buffer.length, 0);
		if(ret == -1) {
			this.isConnected = false;
		}
		return ret;
	}

    /**
     * Drains the queue oldest first: each notify goes to every handler with what = 2 under the
     * bundle key "notify", and is then removed.
     */
    private void sendNotify() {
        synchronized (this) {
            // With no handlers the queue is left intact, bounded by the cap in processStream,
            // until a later notify finds a registered handler.
            if(handlerArrayList.size() < 1) return;
            try {
                while (this.device.notifyList.size() > 0) {
                    // hand the oldest notify to every handler, then drop it
                    for (int i = 0; i < handlerArrayList.size(); i++) {
                        Message msg = Message.obtain();
                        Bundle bun = new Bundle();
                        bun.putByteArray("notify", this.device.notifyList.get(0));
                        msg.setData(bun);
                        msg.what = 2;
                        msg.arg1 = SSUDPClientGroup.clientArrayList.indexOf(this);
                        handlerArrayList.get(i).sendMessage(msg);
                    }
                    this.device.notifyList.remove(0);
                }
            } catch (IndexOutOfBoundsException e) {
            }
        }
    }

    /**
     * Builds an 11-byte EXTCMD frame with length 7. The payload is 0x30 0x43 0x08 0xa5, the low
     * two code bytes, then bits 20-23 of code ORed with key. For example, code 0x123456 and key 3
     * give 0x56, 0x34, 0x13. A key above 0x0f overlaps the code nibble.
     */
    public void send433cmd(int code, int key) {
        byte[] cmd = new byte[11];
        cmd[0] = SSUDPConst.TAGID_EXTCMD;
        cmd[1] = (byte) (cmd.length - 4);
        cmd[2] = (byte) 0x0;
        cmd[3] = (byte) 0x0;
        cmd[4] = (byte) 0x30;
        cmd[5] = (byte) 0x43;
        cmd[6] = (byte) 0x08;
        cmd[7] = (byte) 0xa5;
        cmd[8] = (byte) (code & 0xff);
        cmd[9] = (byte) ((code >> 8) & 0xff);
        cmd[10] = (byte) (((byte) ((code >> 16) & 0xf0)) | ((byte) key));
        this.send(cmd, cmd.length);
    }

    /**
     * Length 8: marker bytes 0x32 0x43 0x08 0xa5, then all four code bytes, least significant
     * first.
     */
    public void send433del(int code) {
        byte[] cmd = {SSUDPConst.TAGID_EXTCMD, 8, 0, 0, 0x32, 0x43, 0x08, (byte) 0xa5, (byte) code, (byte) (code >> 8), (byte) (code >> 16), (byte) (code >> 24)};
        this.send(cmd, cmd.length);
    }

    /**
     * The payload is marker bytes 0x31 0x43 0x08 0xa5, the four code bytes, then the name in the
     * platform default charset. The payload length is written to bytes 1 and 2 only.
     */
    public void send433add(int code, String name) {
        byte[] cmd = new byte[12 + name.getBytes().length];
        cmd[0] = SSUDPConst.TAGID_EXTCMD;
        cmd[1] = (byte) (cmd.length - 4);

        cmd[2] = (byte) ((cmd.length - 4) >> 8);
        cmd[3] = (byte) 0x0;
        cmd[4] = (byte) 0x31;
        cmd[5] = (byte) 0x43;
        cmd[6] = (byte) 0x08;
        cmd[7] = (byte) 0xa5;
        cmd[8] = (byte) (code & 0xff);
        cmd[9] = (byte) ((code >> 8) & 0xff);
        cmd[10] = (byte) ((code >> 16) & 0xff);
        cmd[11] = (byte) ((code >> 24) & 0xff);

        System.arraycopy(name.getBytes(), 0, cmd, 12, name.getBytes().length);
        this.send(cmd, cmd.length);
    }

	/**
	 * Same as send(byte[]) but sends only the first len bytes; the overload below also passes a
	 * native flag.
	 */
	public int send(byte[] buffer, int len) {
		if( pcsLink == 0 ) return -1;
		int ret = ssudpSend(pcsLink, buffer, len, 0);
		if(ret == -1) {
			this.isConnected = false;
		}
		return ret;
	}

	public int send(byte[] buffer, int len, int flag) {
		if( pcsLink == 0 ) return -1;
		int ret = ssudpSend(pcsLink, buffer, len, flag);
		if(ret == -1) {
			this.isConnected = false;
		}
		return ret;
	}
	
	/**
	 * The payload length is shifted up 8 bits so the low byte is free for the tag, which is then
	 * written over byte 0.
	 */
	public int ssudpSendString(int cmdid, String cmdstr) {
		byte[] buffer = new byte[cmdstr.getBytes().length + 4];
		JCType.int2byte((buffer.length - 4) << 8, buffer, 0);
		buffer[0] = (byte)cmdid;
		System.arraycopy(cmdstr.getBytes(), 0, buffer, 4, buffer.length - 4);		
		return send(buffer, buffer.length);
	}

	public int sendTranSmitString(String cmdstr) {
		return ssudpSendString(SSUDPConst.TAGID_TRANSMIT, cmdstr);	
	}

	/**
	 * A fixed 8-byte EXTCMD frame: a 4-byte length header followed by the command int packed by
	 * JCType.int2byte.
	 */
	public int sendExtIntCommand(int command) {
		byte[] buffer = new byte[8];
		buffer[0] = SSUDPConst.TAGID_EXTCMD;
		buffer[1] = 4;
		buffer[2] = 0; buffer[3] = 0;
		JCType.int2byte(command, buffer, 4);
		return send(buffer, buffer.length);
	}
	
	/**
	 * Only the first length bytes of cmdbuffer are sent; a shorter array makes arraycopy throw
	 * IndexOutOfBoundsException.
	 */
	public int sendExtCommand(byte[] cmdbuffer, int length) {
		byte[] buffer = new byte[length + 4];
		buffer[0] = SSUDPConst.TAGID_EXTCMD;
		buffer[1] = (byte)length;
		buffer[2] = (byte)(length >> 8); buffer[3] = (byte)(length >> 16);
		System.arraycopy(cmdbuffer, 0, buffer, 4, length);
		return send(buffer, buffer.length);		
	}
	
	/**
	 * Header-only frame: the tag byte followed by a zero length.
	 */
	public int sendCommand(byte command) {
		byte[] buffer = new byte[4];
		buffer[0] = command;
		buffer[1] = 0; buffer[2] = 0; buffer[3] = 0;
		return send(buffer, buffer.length, 0);		
	}

	/**
	 * Generic framer: size must fit in 24 bits, and data must hold at least size bytes.
	 */
	public int sendPacket(byte magic, byte[] data, int size) {
		byte[] cmds = new byte[size + 4];
		cmds[0] = magic;
		cmds[1] = (byte)(size & 0xff); cmds[2] = (byte)((size >> 8) & 0xff); 
		cmds[3] = (byte)((size >> 16) & 0xff); 
		System.arraycopy(data, 0, cmds, 4, size);		
		return send(cmds, cmds.length, 0);		
	}	
	
	/**
	 * Packs tag 0xb1 and the JSON byte length into one int, the same way ssudpSendString does,
	 * then appends the JSON bytes.
	 */
	public int setFaceRegJson(String jsons){
		byte[] cmdbuffer = jsons.getBytes();
		byte[] bufCmd = new byte[cmdbuffer.length+4];
		byte [] buf =new byte[4];
		int pkLen = 0xb1 | (cmdbuffer.length << 8);
		
		JCType.int2byte(pkLen, buf, 0);
		for(int i=0; i<4; i++)
			bufCmd[i] = buf[i];
		
		for(int i=4; i<cmdbuffer.length+4; i++)
			bufCmd[i] = cmdbuffer[i - 4];
		
		System.out.println("json:" + jsons);
		
		return send(bufCmd, bufCmd.length);
		
	}
	
	/**
	 * Same layout as sendPacket, using the string's platform-default-charset bytes as the payload.
	 */
	public int sendJSon(byte magic, String json) {
		int i = 0;
		byte[] cmds = json.getBytes();
		int size = cmds.length;
		byte[] stream = new byte[size+4];
		
		stream[0] = magic;
		
		stream[1] = (byte)(size & 0xff); 
		stream[2] = (byte)((size >> 8) & 0xff); 
		stream[3] = (byte)((size >> 16) & 0xff); 
		for(i = 0; i < size ; i++) stream[4 + i] = cmds[i]; 
		System.out.println(json);
		
		return this.send(stream, stream.length);
	}
	
	/**
	 * A native -1 clears isConnected and posts an EventBus MessageEvent with code 1 and this
	 * client's cid. pollingStream relies on this path to report a dropped link.
	 */
	public int recv(byte[] buffer, int offset, int len, int flag) {
		if( pcsLink == 0 ) {
			System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaa");
			return -1;
		}
		int ret = ssudpRecv(pcsLink, buffer, offset, len, flag);
		if(ret == -1) {
			this.isConnected = false;
			MessageEvent.Message message = new MessageEvent.Message();
			message.setCode(1);
			message.setP2Pcid(this.clientCfg.strcid);
			EventBus.getDefault().post(new MessageEvent(message));
			System.out.println("bbbbbbbbbbbbbbbbbbbbbbbbbbbb");
		}
		return ret;
	}
	
	private void delayms(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }	    	
    }

	/**
	 * Once gObj is 0, connect returns false and reConfig returns -1.
	 */
	public void destroy() {
	    if(gObj != 0) {
	        ssudpClose(gObj);
	        gObj = 0;
	        isConnected = false;
	    }
	}
	
	/**
	 * Swaps in a new Packet, so anyone holding the old one keeps its data.
	 */
	public void clearBuffer() {
		packet = new Packet();
	}

	/**
	 * The payload length is the datagram length minus the 13-byte header; for example, ret 100
	 * gives data_length 87. A non-positive native result is reported as 0.
	 */
	public int udpRecv() {
		int ret = ssudpUdpRecv(gObj, packet.buffer, packet.buffer.length , 0);
		if(ret > 0) {
			packet.channel     = packet.buffer[0];
			packet.data_offset = 13;
			packet.data_length = ret - 13; 
			packet.length      = ret;
		} else { 
			ret = 0;
		}
		
		return ret; 
	}
	
	/**
	 * Reads exactly 4 header bytes, looping over short reads, then the payload. offset keeps
	 * running, so the payload lands at buffer[4]. Returns the payload length (0 for a header-only
	 * frame), or -1 on a receive error or an oversize frame.
	 */
	public int pollingStream() {
		int size;
		int offset = 0;
		int readlen;
		size = 4;
		while (size != 0) {
			readlen = recv(stream.buffer, offset, size, 0);
			if (readlen < 0 ) return -1;
			size -= readlen;
			offset += readlen;
		}
		stream.length = JCType.byte2int(stream.buffer, 0) >> 8;
		stream.type   = stream.buffer[0];
		// Rejects frames whose payload would overrun the 1 MiB buffer after the 4-byte header.
		if(stream.length > stream.buffer.length - 4) { 
			Log.i("stream", "stream buffer small"); 
			return -1;  
		}
		
		size = stream.length;
		
		if(size > 0) 
			while(size != 0) {
				readlen = recv(stream.buffer, offset, size, 0);
				if(readlen >= 0 ) {
					size -= readlen;
					offset += readlen;
				} else return -1;	
			}
		return stream.length;
	}
	
	/**
	 * True only when the native layer returns exactly 8 bytes of event data.
	 */
	public boolean clientEvent(byte[] cmdBuffer) {
		return 8 == ssudpGetEvent(gObj, cmdBuffer, 8, 0);
	}

	/**
	 * The explicit status codes are tested first, then ranges: 0 shows linking, below 2 shows
	 * idle, and 2-7 shows login time in its largest unit. For example, logindate 7300 gives "[2"
	 * plus the hour text and "]", and 150 gives "[2" plus the minute text.
	 */
	public String getShowMsg(Context mctx) {
		String ret = null;
		if (device.linkStatus == SSUDPConst.APPLKSTS_PWDERR) {
			ret = mctx.getString(R.string.str_linkpassworderror);
		} else if (device.linkStatus == SSUDPConst.APPLKSTS_OFFLINE) {
			ret = mctx.getString(R.string.str_linkoffline);
		} else if (device.linkStatus == 0) {
			ret = mctx.getString(R.string.str_linking);
		} else if (device.linkStatus < 2) {
			ret = mctx.getString(R.string.str_linkidle);
		} else if (device.linkStatus < 8) {
			int hour = device.logindate / 3600;
			if (hour > 0) {
				ret = String.format("[%d", hour) + mctx.getString(R.string.str_linkhour) + "]";
			} else {
				int min = device.logindate / 60;
				if (min > 0)
					ret = String.format("[%d", min) + mctx.getString(R.string.str_linkmin) + "]";
				else
					ret = String.format("[%d", device.logindate) + mctx.getString(R.string.str_linksec) + "]";
			}
		} else if (device.linkStatus == SSUDPConst.LKSTS_P2P_IDFING) {
			ret = mctx.getString(R.string.str_linkidfing);
		} else if (device.linkStatus >= SSUDPConst.LKSTS_P2P_IDFOK) {
			ret = mctx.getString(R.string.str_videoenable);
		} else {
			ret = mctx.getString(R.string.str_linkidle);
		}
		// BLE clients append their status text to whatever link text was chosen.
		if (this.bleDevice.isBle) {
			ret += bleDevice.strstatus;
		}
		return ret;
	}

	public int getLinkSts() {
		return ssudpGetLinkSts(gObj);
	}

	public int getLoginDate() {
		return ssudpGetLoginDate(gObj);
	}

	/**
	 * Returns false for a null or already registered handler; otherwise returns the result of the
	 * add.
	 */
	public boolean registerMsgHandle(Handler handler) {
		if (SSUDPClient.handlerArrayList == null) {
			return true;
		}
		synchronized (SSUDPClient.handlerArrayList) {
			if (handler == null) {
				return false;
			}
			if (SSUDPClient.handlerArrayList != null) {
				if (SSUDPClient.handlerArrayList.contains(handler)) {
					return false;
				}
			}
			return SSUDPClient.handlerArrayList.add(handler);
		}
	}

	/**
	 * Returns true when no list exists yet, and false for a handler that was never registered.
	 */
	public boolean unregisterMsgHandle(Handler handler) {
		Log.e("unregisterMsgHandle", handler.toString());
		if (SSUDPClient.handlerArrayList == null) {
			return true;
		}
		synchronized (SSUDPClient.handlerArrayList) {
			if (handler == null) {
				return  false;
			}
			if (SSUDPClient.handlerArrayList == null) {
				return  false;
			}
			if (SSUDPClient.handlerArrayList.contains(handler)) {
				return SSUDPClient.handlerArrayList.remove(handler);
			}
			return false;
		}
	}

	/**
	 * Both strings are passed as platform-default-charset bytes; returns -1 when there is no
	 * native client.
	 */
	public int reConfig(String strcfg, String strcode) {
	    if(gObj != 0)
	        return ssudpClientReConfig(gObj, strcfg.getBytes(), strcode.getBytes());
	    else return -1;
	}
	
	/**
	 * A failed reset drops gObj to 0, so connect fails from then on; with gObj already 0 this
	 * returns 0.
	 */
	public int connectReset() {
	    if(gObj != 0 && ssudpConnectReset(gObj) == -1) {
	        gObj = 0;
	        return -1;
	    }
	    return 0;
	}

	/**
	 * Header-only frame for the real-video tag; realVideoStop sends the same shape with the stop
	 * tag.
	 */
	public int realVideoStart(){

		System.out.println("发送打开视频的指令");
		return this.send(new byte[]{SSUDPConst.TAGID_CMD_REALVIDEO,0,0,0},4,0);
	}

	public int realVideoStop(){

		System.out.println("发送关闭视频的指令");
		return this.send(new byte[]{SSUDPConst.TAGID_CMD_STOP_REALVIDEO,0,0,0},4,0);
	}

    /**
     * Each door constant is a distinct single bit, so values can be ORed together.
     */
    public static final int DOOR_DOWN = 0x01;
    public static final int DOOR_STOP = 0x02;
    public static final int DOOR_UP   = 0x04;
    public static final int DOOR_LOCK = 0x08;
	/**
	 * Five-byte payload: the amount as four bytes from JCType.int2byte, then the axis byte.
	 */
	public int motorMotion(int amount, byte axis){

		byte[] cmds = new byte[]{SSUDPConst.TAGID_CMD_MOTOR,5,0,0, 0,0,0,0, 0};
		JCType.int2byte(amount,cmds,4);
		cmds[8] = axis;
		return this.send(cmds, 9, 0);
	}

	/**
	 * Eight-byte payload: xstep in bytes 4-7 and ystep in bytes 8-11.
	 */
	public int motorMotion(int xstep,int ystep){

		System.out.println("xstep:"+ xstep +"-----ystep:"+ystep);
		byte[] cmds = new byte[]{SSUDPConst.TAGID_CMD_MOTOR,0x08,0,0, 0,0,0,0,0,0,0,0};
		JCType.int2byte(xstep,cmds,4);
		JCType.int2byte(ystep,cmds,8);
		return this.send(cmds, cmds.length, 0);
	}

	/**
	 * Eight-byte payload: width in bytes 4-7 and height in bytes 8-11.
	 */
	public int setVideoResolution(int width, int height){
		byte[] cmds = new byte[]{SSUDPConst.TAGID_CMD_SET_RESOLUTION, 8, 0,0, 0,0,0,0,0,0,0,0};
		JCType.int2byte(width, cmds, 4);
		JCType.int2byte(height, cmds, 8);
		return this.send(cmds, cmds.length, 0);
	}

	/**
	 * Header-only request with no payload.
	 */
	public int getVideoResolution(){
		return this.send(new byte[]{SSUDPConst.TAGID_CMD_GET_RESOLUTION,0,0,0}, 4, 0);
	}
}
