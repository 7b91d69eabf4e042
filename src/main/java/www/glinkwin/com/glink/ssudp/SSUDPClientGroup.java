/*
 * Keeps one shared group of SSUDP clients and runs three background threads for each added client.
 * One thread reads 8-byte link events, one pulls UDP channel data, and one connects, polls and
 * dispatches stream frames until the client's isExit flag is set. Received data goes out through
 * two six-slot listener arrays, plus one private listener that takes frames starting with 0xaa on
 * the client Global holds. getInstance must run before add, addClient or clientCounts, because the
 * constructor creates the static client list. destroy stops every listed client and clears the
 * singleton, so the next getInstance starts over.
 */
package www.glinkwin.com.glink.ssudp;

import android.content.Context;
import android.util.Log;

import com.evrino.hugo.Global;

import java.util.ArrayList;

import www.glinkwin.com.glink.common.JCType;

public class SSUDPClientGroup
{
	private PrivateCommandListener mListener;
	/**
	 * Only one private listener is held, so a second call replaces the first. Passing null turns
	 * the 0xaa routing off, and those frames then reach the stream listeners instead.
	 */
	public void setmListener(PrivateCommandListener listener){mListener = listener;};
	public interface PrivateCommandListener{
		void privateCommandRecv(byte[] content);
	}

	/**
	 * Created on the first getInstance call and cleared by destroy; isvalued reports whether it
	 * currently exists.
	 */
	private static SSUDPClientGroup singleton;
	private final int MAX_CALLBACK = 6;
	/**
	 * While true, each client's main thread skips connecting and polling and just sleeps in 200 ms
	 * steps; the event and receive threads keep running.
	 */
	public static boolean SmartConfig = false;

	private OnStreamRecvedListener[] mOnStreamRecvedListener = new OnStreamRecvedListener[MAX_CALLBACK];
	private OnChannelRecvedListener[] mOnChannelRecvedListener = new OnChannelRecvedListener[MAX_CALLBACK];

	/**
	 * Static, but the constructor replaces it with a new empty list each time it runs, so a group
	 * made after destroy starts with no clients.
	 */
	public static ArrayList<SSUDPClient> clientArrayList = null;

	public interface OnStreamRecvedListener
	{
		void OnStreamRecved(SSUDPClient client);
	}

	public void addOnStreamRecvedListener(OnStreamRecvedListener onStreamRecvedListener)
	{
		int i, j;
		j = 0;
		for (i = 0; i < MAX_CALLBACK; i++)
		{
			if (mOnStreamRecvedListener[i] == onStreamRecvedListener)
				return;
			// The whole array is checked for a duplicate and the first free slot is used. If all
			// six slots are taken, j stays 0 and slot 0 is replaced.
			if (mOnStreamRecvedListener[i] == null && mOnStreamRecvedListener[j] != null)
				j = i;
		}
		mOnStreamRecvedListener[j] = onStreamRecvedListener;
	}

	public void removeOnStreamRecvedListener(OnStreamRecvedListener onStreamRecvedListener)
	{
		// Clears every slot holding this exact instance; a listener that is not present leaves the
		// array unchanged.
		for (int i = 0; i < MAX_CALLBACK; i++)
			if (mOnStreamRecvedListener[i] == onStreamRecvedListener)
				mOnStreamRecvedListener[i] = null;
	}

	/**
	 * Called from each client's main thread, so listeners run on that thread in slot order, 0 to
	 * 5.
	 */
	private void streamRecvedListener(SSUDPClient client)
	{
		for (int i = 0; i < MAX_CALLBACK; i++)
		{
			OnStreamRecvedListener listener = mOnStreamRecvedListener[i];
			if (listener != null)
				listener.OnStreamRecved(client);
		}
	}

	public interface OnChannelRecvedListener
	{
		void OnChannelRecved(SSUDPClient client);
	}

	public void addOnChannelRecvedListener(OnChannelRecvedListener onChannelRecvedListener)
	{
		int i, j;
		j = 0;
		for (i = 0; i < MAX_CALLBACK; i++)
		{
			if (mOnChannelRecvedListener[i] == onChannelRecvedListener)
				return;
			// Unlike the stream version, the last free slot is used. The whole array is checked for
			// a duplicate; if the array is full, slot 0 is replaced.
			if (mOnChannelRecvedListener[i] == null)
				j = i;
		}
		mOnChannelRecvedListener[j] = onChannelRecvedListener;
	}

	public void removeOnChannelRecvedListener(OnChannelRecvedListener onChannelRecvedListener)
	{
		for (int i = 0; i < MAX_CALLBACK; i++)
			if (mOnChannelRecvedListener[i] == onChannelRecvedListener)
				mOnChannelRecvedListener[i] = null;
	}

	/**
	 * Called from each client's receive thread whenever udpRecv returns a positive value.
	 */
	private void channelRecvedListener(SSUDPClient client)
	{
		for (int i = 0; i < MAX_CALLBACK; i++)
		{
			OnChannelRecvedListener listener = mOnChannelRecvedListener[i];
			if (listener != null)
				listener.OnChannelRecved(client);
		}
	}

	public int clientCounts()
	{
		return clientArrayList.size();
	}

	public static boolean isvalued()
	{
		return singleton != null;
	}

	public static SSUDPClientGroup getInstance()
	{
		if (singleton == null)
			singleton = new SSUDPClientGroup();
		return singleton;
	}

	private SSUDPClientGroup()
	{
		super();
		clientArrayList = new ArrayList<>();
	}

	public static void destroy()
	{
		// Setting isExit makes each client's threads leave their loops at their next check; the
		// list is emptied but stays non-null.
		if (clientArrayList != null)
		{
			for (SSUDPClient client : clientArrayList)
			{
				client.setDisconnect();
				client.isExit = true;
				client.destroy();
			}
			clientArrayList.clear();
		}

		PrivateUdpQueue.getInstance();
		PrivateUdpQueue.destroy();

		singleton = null;
	}

	/**
	 * An interrupt is printed and swallowed, so the pause may end early and the calling loop
	 * simply goes on.
	 */
	private void delayms(int ms)
	{
		try
		{
			Thread.sleep(ms);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The client's threads stop at their next isExit check, and its main thread then disconnects
	 * and destroys it; this method itself does not call destroy.
	 */
	public boolean deleteClient(final SSUDPClient client)
	{
		if (clientArrayList.contains(client))
		{
			clientArrayList.remove(client);
			client.setDisconnect();
			client.isExit = true;
			return true;
		} else
			return false;
	}


	public boolean add(Context context, String name, String strcid, String strpwd, String
			strhostid,int localMsgid,int remoteMsgid)
	{
		// Locks on the group, so concurrent add calls build and register clients one at a time;
		// calling addClient directly takes no lock.
		synchronized (this)
		{
			// The id and password go into both the config used for connecting and the device
			// record.
			ClientConfig clientCfg = new ClientConfig(strcid, strpwd, strhostid);
			SSUDPClient client = new SSUDPClient(clientCfg);
			client.device.localMsgid = localMsgid;
			client.device.remoteMsgid = remoteMsgid;
			client.device.name = name;
			client.device.strcid = strcid;
			client.device.strpwd = strpwd;
			return addClient(client);
		}
	}

	public boolean addClient(final SSUDPClient client)
	{
		// The client is listed and marked active before its id is checked. An id of two characters
		// or fewer returns false, and an id starting with "BH" returns true; neither starts
		// threads. An id like "D1abc" is flagged as BLE but still gets all three threads.
		client.isActive = true;
		clientArrayList.add(client);
		client.bleDevice.isBle = false;

		if (client.clientCfg.strcid.length() <= 2)
			return false;
		if (client.clientCfg.strcid.substring(0, 2).equals("BH"))
		{
			client.bleDevice.isBle = true;
			return true;
		} else if (client.clientCfg.strcid.substring(0, 2).equals("D1"))
			client.bleDevice.isBle = true;

		// 事件监听
		new Thread()
		{
			public void run()
			{
				int eventCode;
				// clientEvent fills this 8-byte buffer; when nothing is ready the thread sleeps 40
				// ms before asking again.
				byte[] content = new byte[8];
				while (!client.isExit)
				{
					if (client.clientEvent(content))
					{
						// The first int of the 8-byte event is read and discarded. Bytes 4–7 give
						// the event code passed on.
						JCType.byte2int(content, 0);

						eventCode = JCType.byte2int(content, 4);
						client.processStream(SSUDPClient.CALLTYPE_LINK, 1, eventCode);
					}
					else
						delayms(40);
				}
				Log.e("client event", "exit");
			}

		}.start();

		new Thread()
		{
			public void run()
			{
				int retval;
				while (!client.isExit)
				{
					retval = client.udpRecv();
					// A negative result ends this thread for good without setting isExit, so the
					// other two threads keep running; zero means no data and waits 10 ms.
					if (retval < 0)
						break;
					if (retval > 0)
						channelRecvedListener(client);
					else
						delayms(10);
				}
			}

		}.start();

		// 主线程
		new Thread()
		{
			public void run()
			{
				// Each pass does one step. When not connected, it connects, waits 100 ms, sends
				// the UUID and reports SSUDP_MSG_LINKED only if the send did not return -1; a
				// failed connect retries after 1500 ms. When connected, a STREAM_DISCONNECT poll
				// disconnects and reports code 1 before a 1500 ms pause. Otherwise a false result
				// from processStream hands the buffer to the listeners.
				while (!client.isExit)
				{
                    if (SmartConfig)
                    {
                        delayms(200);
                        continue;
                    }

					if (!client.isConnected)
					{
						if (client.connect())
						{
							delayms(100);
							if (client.sendUUID()!=-1)
                                client.processStream(SSUDPClient.CALLTYPE_LINK, SSUDPConst.SSUDP_MSG_LINKED, SSUDPConst.STREAM_NO);
							delayms(100);
                        }
						else
							delayms(1500);
					}
					else if (client.pollingStream() == SSUDPConst.STREAM_DISCONNECT)
                    {
                        client.disconnect();
                        client.processStream(SSUDPClient.CALLTYPE_LINK, 1, SSUDPConst.STREAM_NO);
                        delayms(1500);
                    }
					else if (!client.processStream(SSUDPClient.CALLTYPE_STREAM))
					{
                        // The first byte is masked with 0xff because Java bytes are signed, and
                        // 0xaa would otherwise read as -86 and never match.
                        if(mListener!=null && (client.stream.buffer[0]&0xff) == 0xaa){
                            if (client != Global.getInstance().getSsudpClient()) {
                                // A 0xaa frame on any client other than the one Global holds is
                                // not for the private listener: it is dropped and the loop goes on.
                                continue;
                            }
                            mListener.privateCommandRecv(client.stream.buffer);
                        }
						else {
                            streamRecvedListener(client);
                        }
					}
				}
				// Reached only after isExit is set, so teardown runs on this thread after its last
				// pass.
				client.disconnect();
				client.destroy();
			}

		}.start();
		return true;
	}
}
