/*
 * Holds one queued private command: its text, the listener, a context and the serial number that
 * PrivateUdpQueue assigns. The queue calls deliveryResponse on the main thread. It takes the
 * message through parseResponse, which subclasses can override, appends " Error" when the text
 * looks like a failure, stores the message back and invokes the listener's onComplete.
 */
package www.glinkwin.com.glink.ssudp;

import android.content.Context;

/**
 * 模拟请求
 */
public class PrivateUdpSend {

	/**
	 * 请求序列号
	 */
	protected int mSerialNum = 0;
	/**
	 * 网络请求的方法
	 */
	private String mRequestMethod = "";

	/**
	 * 网络请求回调接口对象
	 */
	protected PrivateUdpSend.RequestListener mRequestListener;

	/**
	 * 做请求时所属页面的环境对象
	 */
	private Context context;
	
	/**
	 * 构造
	 * 
	 * @param requestMethod
	 *            网络请求方法
	 * @param requestListener
	 *            网络请求成功之后回调监听
	 */
	public PrivateUdpSend(Context context, String requestMethod,
			PrivateUdpSend.RequestListener requestListener) {
		this.mRequestMethod = requestMethod;
		this.mRequestListener = requestListener;
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * 设置请求的序列号
	 * 
	 * @param serialNum
	 *            请求队列序列号
	 */
	public void setSerialNumber(int serialNum) {
		this.mSerialNum = serialNum;
	}

	public String getmRequestMethod() {
		return mRequestMethod;
	}

	public void setmRequestMethod(String mRequestMethod) {
		this.mRequestMethod = mRequestMethod;
	}

	/**
	 * 获取所设置的序列号
	 * 
	 * @return 序列号
	 */
	public int getSerialNumber() {
		return mSerialNum;
	}

	/**
	 * 解析服务器返回数据
	 * 
	 * @param response
	 *            服务器返回的数据
	 * @return 返回的消息
	 */
	public String parseResponse(PrivateUdpRecv response) {
		return response.getMsg();
	}

	/**
	 * 分发网络请求返回
	 */
	public final void deliveryResponse(PrivateUdpRecv response) {

		// deliveryResponse is final, so the failure marking and callback always apply whatever
		// parseResponse returns.
		String msg = parseResponse(response);
		//对于通讯成功但执行失败返回的msg进行处理
		if(msg.contains("not found")||msg.contains("No such file or directory")||msg.contains("Error")){
			msg+=" Error";
		}
		response.setMsg(msg);
		// Without a listener the response is dropped silently.
		if (mRequestListener != null) {
			mRequestListener.onComplete(response);
		}
	}
	
	/**
	 * 网络请求的返回回调接口
	 */
	public interface RequestListener {
		public void onComplete(PrivateUdpRecv response);
	}

}
