/*
 * Sends private text commands over the shared SSUDP client one at a time and hands each reply back
 * on the main thread. getInstance lazily creates the singleton, a fresh queue and a main-looper
 * handler that shows a throttled disconnect toast. The private constructor starts an
 * SSUDPSendQueue thread and registers it as the group's private-command listener. addRequest
 * stamps a serial number and enqueues the request. The thread takes one request, adds a 4-byte
 * header, sends it and arms a 5-second timeout. A reply, the timeout, a disconnect or an exception
 * all end in privateCommandRecv, which builds a PrivateUdpRecv, posts it through ResponseDelivery
 * and marks the thread idle so the next request is taken. destroy sets isExit and drops the static
 * state.
 */
package www.glinkwin.com.glink.ssudp;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.evrino.hugo.Global;
import com.evrino.hugo.R;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import www.glinkwin.com.glink.common.JCType;

/**
 * 模拟网络请求队列
 */
public class PrivateUdpQueue {
	/**
	 * 发送任务队列
	 */
	private static BlockingQueue<PrivateUdpSend> mPrivateQueue = new LinkedBlockingQueue<>();

	/**
	 * 用于生成序列号的原子Integer
	 */
	private static AtomicInteger mSerialNumGenerator = new AtomicInteger(0);
	/*
	 * 任务派发
	 */
	public ResponseDelivery mResponseDelivery = new ResponseDelivery();

	/*
	 * 网络请求队列单例模式
	 */
	private static PrivateUdpQueue privateQueueModel;

	public static PrivateUdpQueue getInstance() {
		if (privateQueueModel == null) {
			// Clearing isExit lets the send thread of a new instance run after an earlier destroy.
			isExit = false;
			mPrivateQueue = new LinkedBlockingQueue<>();
			privateQueueModel = new PrivateUdpQueue();
			lastDisconnectTime = System.currentTimeMillis();
			mHandler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					long time = System.currentTimeMillis();
					// A toast appears only if more than 2000 ms have passed since the previous
					// disconnect message or since creation. The timestamp is updated on every
					// message, so failures less than 2 s apart never show a toast.
					if ((time - lastDisconnectTime) > 2000) {
						Toast.makeText(Global.getInstance().getContext(),
								Global.getInstance().getContext().getString(R.string.Hugo_disconnected),
								Toast.LENGTH_SHORT).show();
					}
					lastDisconnectTime = time;
				}
			};
		}
		return privateQueueModel;
	}

	public static void destroy(){
		isExit = true;
		mPrivateQueue.clear();
		mPrivateQueue=null;
		privateQueueModel=null;
		mHandler=null;
	}

	private static Handler mHandler;
	private static long lastDisconnectTime;

	private static volatile boolean isExit = false;
	private static String NO_CONNECT = "Hugo Disconnected!";

	/**
	 * 任务派发
	 */
	class ResponseDelivery implements Executor {
		/**
		 * Posting to the main looper means request listeners always run on the UI thread.
		 */
		Handler mResponseHandler = new Handler(Looper.getMainLooper());

		public void deliveryResponse(final PrivateUdpSend request,
                                     final PrivateUdpRecv response) {
			Runnable respRunnable = new Runnable() {
				@Override
				public void run() {
					request.deliveryResponse(response);
				}
			};
			execute(respRunnable);
		}

		@Override
		public void execute(Runnable command) {
			mResponseHandler.post(command);
		}

	}

	/**
	 * 添加一个请求入队
	 */
	public void addRequest(PrivateUdpSend request) {

		// Serial numbers start at 1, because incrementAndGet begins from 0.
		request.setSerialNumber(generateSerialNumber());
		mPrivateQueue.add(request);
	}

	/**
	 * 序列号发生器
	 */
	private static int generateSerialNumber() {
		return mSerialNumGenerator.incrementAndGet();
	}

	private PrivateUdpQueue() {
		// 开启发送线程：
		SSUDPSendQueue ssudpSendQueue = new SSUDPSendQueue();
		// 将发送线程注册为私有指令监听
		SSUDPClientGroup.getInstance().setmListener(ssudpSendQueue);
		ssudpSendQueue.start();
	}

	class SSUDPSendQueue extends Thread implements
			SSUDPClientGroup.PrivateCommandListener {
		private volatile boolean idle = true;
		volatile Timer timer = new Timer();
		volatile PrivateUdpSend privateUdpSend;

		@Override
		public void run() {
			while (!isExit) {
				// idle is false while a reply is awaited, so at most one command is outstanding at
				// a time.
				if (idle&&mPrivateQueue!=null) {
					try {
						privateUdpSend = mPrivateQueue.take();
						// 每次拿取一个任务，就将返回结果监视状态改为false
						idle = false;
						byte[] hugoByteCommand = privateUdpSend
								.getmRequestMethod().getBytes();

						// 取得SSUDPClient进行指令发送
						SSUDPClient client = Global.getInstance().getSsudpClient();
						int mHugoPrivateHeadIntLength = 4;
						byte[] result = new byte[hugoByteCommand.length
								+ mHugoPrivateHeadIntLength];

						int length = hugoByteCommand.length;
						// The header value is the payload length shifted left by 8 with 0xAA in
						// the low byte. Example: a 2-byte command gives (2<<8)|0xAA = 0x2AA.
						length = (length << 8) | 0xAA;
						byte[] hugoPrivateHead = new byte[mHugoPrivateHeadIntLength];
						JCType.int2byte(length, hugoPrivateHead, 0);

						for (int i = 0; i < mHugoPrivateHeadIntLength; i++) {
							result[i] = hugoPrivateHead[i];
						}

						for (int i = mHugoPrivateHeadIntLength; i < hugoByteCommand.length
								+ mHugoPrivateHeadIntLength; i++) {
							result[i] = hugoByteCommand[i
									- mHugoPrivateHeadIntLength];
						}

						// The timer is created fresh for each send, and its task reports a null
						// reply, which becomes error code 2, if nothing arrives within 5000 ms.
						if (client.isConnected) {
							// the timeout is armed before sending, so that a quick reply cancels it
							timer = new Timer();
							timer.schedule(new TimerTask() {
								@Override
								public void run() {
									privateCommandRecv(null);
								}
							}, 5000);
							client.send(result, result.length);
						}else{
							// When the client is not connected, the NO_CONNECT bytes are reported
							// at once, which produces code 3 and the disconnect toast.
							privateCommandRecv(NO_CONNECT.getBytes());
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Reporting the failure resets idle; otherwise the loop would never take
						// another request.
						privateCommandRecv(null);
					}
				}
			}
		}

		@Override
		public synchronized void privateCommandRecv(byte[] reply) {
			System.out.println("收到回复");
			PrivateUdpRecv privateUdpRecv = new PrivateUdpRecv("");

			// privateUdpSend is null when no request is outstanding, for example when a reply
			// arrives after the timeout already delivered a result. Such a call delivers nothing
			// but still resets the timer and idle.
			if (privateUdpSend != null) {
				if (reply != null) {
					if (!Arrays.equals(reply, NO_CONNECT.getBytes())) {
						privateUdpRecv = new PrivateUdpRecv("SUCCESS");
						int contentLength = reply.length >= 4
								? JCType.byte2int(reply, 0) >> 8 : -1;
						if (contentLength >= 0
								&& contentLength <= reply.length - 4) {
							privateUdpRecv = new PrivateUdpRecv(new String(
									reply, 4, contentLength));
							privateUdpRecv.setCode(1);
						} else {
							privateUdpRecv = new PrivateUdpRecv("Error");
							privateUdpRecv.setCode(2);
						}
					}else{
						privateUdpRecv = new PrivateUdpRecv("Error");
						privateUdpRecv.setCode(3);
						if(mHandler!=null)
							mHandler.sendEmptyMessage(291);
					}
				}else{
					privateUdpRecv = new PrivateUdpRecv("Error");
					privateUdpRecv.setCode(2);
				}
				mResponseDelivery.deliveryResponse(privateUdpSend,
						privateUdpRecv);
				System.out.println("privateUdpSend:"+privateUdpSend.getmRequestMethod()+"---privateUdpRecv:"+privateUdpRecv.getMsg());
				privateUdpSend = null;
			}
			// Cancelling discards the pending timeout task, so it does not fire after this result.
			timer.cancel();
			idle = true;
		}

	}

}
