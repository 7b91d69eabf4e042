package www.glinkwin.com.glink.ssudp;

/**
 * What the native link needs to reach one robot: its cid, its password and this phone's link
 * uuid (the device row's conuuid). The native ssudpNewClient reads these fields by name.
 */
public class ClientConfig {
	public String strcid;
	public String strpwd;
	public String strhostid;
	/** This phone's address on the Wi-Fi, from DhcpInfo.ipAddress; 0 when unknown. */
	public int self_addr_ip;

	public ClientConfig(String strcid, String strpwd, String strhostid) {
		this.strcid = strcid;
		this.strpwd = strpwd;
		this.strhostid = strhostid;
	}
}
