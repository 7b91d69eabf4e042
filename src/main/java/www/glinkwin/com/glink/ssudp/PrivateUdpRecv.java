package www.glinkwin.com.glink.ssudp;

/**
 * The answer to one queued text command: the robot's reply text with code 1, or "Error" with
 * code 2 (bad frame, timeout) or 3 (not connected).
 */
public class PrivateUdpRecv {
	private String msg;
	private int code;

	public PrivateUdpRecv(String msg) {
		this.msg = msg;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "PrivateUdpRecv{code=" + code + ", msg=" + msg + "}";
	}
}
