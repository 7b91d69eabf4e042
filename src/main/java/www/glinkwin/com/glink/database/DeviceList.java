/*
 * Keeps the app-wide list of device records and pairs it with the clients in SSUDPClientGroup, one
 * client per record. initGlinkGroup loads the rows from the device database and resets each row's
 * status keys to "0". It then builds a client from each row's strcid, pwd and conuuid, and picks
 * the current client in Global from the saved default strcid, or else from the last row. The add,
 * delete, unbind and reload methods change the database, the client group and devices together.
 * Delete, unbind and reload find a position in SSUDPClientGroup.clientArrayList and remove that
 * same position from devices, so both lists must stay in the same order.
 */
package www.glinkwin.com.glink.database;

import android.content.Context;
import android.os.Handler;

import com.evrino.hugo.Global;
import com.evrino.hugo.database.DeviceHelper;
import com.evrino.hugo.database.UserHelper;
import com.evrino.hugo.util.DataUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.security.SecureRandom;

import www.glinkwin.com.glink.common.FilePathManager;
import www.glinkwin.com.glink.ssudp.ClientConfig;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;

public class DeviceList
{
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static DeviceList instance = null;
	/**
	 * Each map is one device row (strcid, pwd, conuuid, msgid and other columns) plus the status
	 * keys remotemsgid, connect_sts and ble_connect_sts; initDeviceList replaces the whole list.
	 */
	public List<Map<String, Object>> devices;


	private DeviceList()
	{
		devices = new ArrayList<Map<String, Object>>();
	}


	public static DeviceList getInstance()
	{
		if (instance == null)
		{
			instance = new DeviceList();
		}

		return instance;
	}


	public void destroyGlinkGroup()
	{
		// Clients are torn down first, then the record list is emptied, so neither outlives the
		// other.
		SSUDPClientGroup.getInstance().destroy();
		destroyDeviceList();
	}


	public List<Map<String, Object>> initGlinkGroup(Context mContext)
	{
		// Called on the singleton, this reloads the field and returns it, so the local list and
		// the field are the same object.
		List<Map<String, Object>> devices = DeviceList.getInstance().initDeviceList(mContext);

		SSUDPClientGroup ssudpClientGroup = SSUDPClientGroup.getInstance();

		System.out.println("重新启动");

		SSUDPClient ssudpClient;
		for (Map<String, Object> device : devices)
		{
			//	将设备初始化
			String strcid, pwd, conuuid;//从设备的类中得到。
			int msg_id;
			{
				strcid = (String) device.get("strcid");
				pwd = (String) device.get("pwd");
				conuuid = (String) device.get("conuuid");
				// msgid must be present and numeric, otherwise parseInt throws and the rest of
				// startup is skipped.
				msg_id = Integer.parseInt(device.get("msgid").toString());
			}

			// Every loaded row starts with its remote message id and both connection states set to
			// "0".
			device.put("remotemsgid", "0");

			device.put("connect_sts", "0");

			device.put("ble_connect_sts", "0");

			ClientConfig clientCfg = new ClientConfig(strcid, pwd, conuuid);
			ssudpClient = new SSUDPClient(clientCfg);
			ssudpClientGroup.addClient(ssudpClient);
			// A row whose strcid equals the saved default becomes the current client in Global.
			if (strcid.equals(DataUtils.get_DefaultCamStrcid(mContext)))
			{
				Global.getInstance().setSsudpClient(ssudpClient);
			}
		}
		// Fallback when no row matched the saved default: for rows A, B, C the client for C
		// becomes current and C is saved as the new default.
		if (Global.getInstance().getSsudpClient() == null && devices.size() > 0)
		{
			String strcid = (String) devices.get(devices.size() - 1).get("strcid");

			for (int i = 0; i < ssudpClientGroup.clientCounts(); i++)
			{

				// The loop has no break, so if several clients share the strcid, the last one
				// found becomes current.
				if (strcid.equals(SSUDPClientGroup.clientArrayList.get(i).getClientCfg().strcid))
				{
					Global.getInstance().setSsudpClient(SSUDPClientGroup.clientArrayList.get(i));
					DataUtils.add_DefaultCamStrcid(mContext, strcid);
				}

			}
		}
		System.out.println("-----------0-----------" + Global.getInstance().getSsudpClient());

		// Global gets the group only after every client has been added.
		Global.getInstance().setSsudpClientGroup(ssudpClientGroup);
		return devices;
	}


	/// <summary>
	/// 初始化设备列表
	/// </summary>
	public List<Map<String, Object>> initDeviceList(Context mContext)
	{
		devices = new DeviceHelper(mContext).getDevices();

		return devices;
	}


	/// <summary>
	/// 销毁设备列表
	/// </summary>
	public void destroyDeviceList()
	{
		devices.clear();
	}
	//*************************************************/  根据StrCID删除设备


	/**
	 * 根据StrCID删除设备
	 *
	 * @param StrCID 设备CID
	 */
	public void deviceDelete(Context mContext, String StrCID)
	{
		// id is only meaningful when isFind becomes true; a missing strcid leaves everything
		// unchanged.
		int id = 0;
		boolean isFind = false;

		// Linear search by strcid; the first match wins.
		for (int i = 0; i < SSUDPClientGroup.clientArrayList.size(); i++)
		{
			if (SSUDPClientGroup.clientArrayList.get(i).clientCfg.strcid.equals(StrCID))
			{
				isFind = true;
				id = i;
				break;
			}
		}

		if (isFind)
		{
			//将选择的设备删除
			SSUDPClient ssudpClient = SSUDPClientGroup.clientArrayList.get(id);
			if (ssudpClient == null)
			{
				return;
			}

			DeviceHelper dh = new DeviceHelper(mContext);
			// Three steps in order: the database row, then the device's local folder, then its
			// client in the group.
			dh.DeleteDevice(ssudpClient.clientCfg.strcid);    //*1.从手机数据库删除该设备  
			dh.Close();


			//删除设备根目录
			FilePathManager.getInstance().deleteUsrFolder(ssudpClient.clientCfg.strcid);    //*2.从本地目录删除该设备相关文件夹  

			//删除设备
			SSUDPClientGroup.getInstance().deleteClient(SSUDPClientGroup.clientArrayList.get(id));    //*3.把该设备驱动器删除  
			// Relies on devices having the same order as clientArrayList, so the same index names
			// the same device.
			devices.remove(id);
		}
	}


	/**
	 * 解除当前用户与该设备的绑定
	 *
	 */
	public void unbindDevice(Context mContext, String StrCID)
	{
		int id = 0;
		boolean isFind = false;

		for (int i = 0; i < SSUDPClientGroup.clientArrayList.size(); i++)
		{
			if (SSUDPClientGroup.clientArrayList.get(i).clientCfg.strcid.equals(StrCID))
			{
				isFind = true;
				id = i;
				break;
			}
		}

		if (isFind)
		{
			//将选择的设备删除
			SSUDPClient ssudpClient = SSUDPClientGroup.clientArrayList.get(id);
			if (ssudpClient == null)
			{
				return;
			}

			UserHelper uh = new UserHelper(mContext);
			// Only the link between the default user's username and this device is deleted; the
			// device row and its folder stay, unlike deviceDelete.
			Map<String, String> user = DataUtils.getDefaultUser(mContext);

			uh.DeleteUser(ssudpClient.clientCfg.strcid, user.get("username"));
			uh.Close();

			//删除设备
			SSUDPClientGroup.getInstance().deleteClient(SSUDPClientGroup.clientArrayList.get(id));
			devices.remove(id);
		}

	}

	//*************************************************/  根据列表位置绑定设备

	/**
	 * 根据列表位置为设备创建连接并注册消息处理
	 *
	 * @param i 设备在列表中的位置
	 */
	public void bindClient(Context mContext, Handler handler, int i)
	{
		synchronized (this)
		{
			SSUDPClient ssudpClient;

			// i must be a valid index into devices, otherwise get throws.
			Map<String, Object> device = devices.get(i);

			String strcid, pwd, conuuid;
			int usermsgid;

			{
				strcid = (String) device.get("strcid");
				pwd = (String) device.get("pwd");
				conuuid = (String) device.get("conuuid");
				usermsgid = Integer.parseInt(device.get("msgid").toString());
			}

			// The status keys are reset even when the early return below leaves the existing
			// client in place.
			device.put("remotemsgid", "0");
			device.put("connect_sts", "0");
			device.put("ble_connect_sts", "0");

			boolean isHave = false;
			// Duplicate guard: if a client for this strcid already exists, none is created and the
			// handler is not registered on the existing one.
			for (int j = 0; j < SSUDPClientGroup.clientArrayList.size(); j++)
			{
				if (strcid.equals(SSUDPClientGroup.clientArrayList.get(j).clientCfg.strcid))
				{
					isHave = true;
					break;
				}
			}
			if (isHave)
			{
				return;
			}

			ClientConfig clientCfg = new ClientConfig(strcid, pwd, conuuid);
			ssudpClient = new SSUDPClient(clientCfg);
			// The handler is registered before the client joins the group.
			ssudpClient.registerMsgHandle(handler);

			SSUDPClientGroup.getInstance().addClient(ssudpClient);

		}
	}

	//*************************************************/

	/// <summary>
	/// 从数据库重新载入设备并重建连接
	/// </summary>
	/// <param name="strcid">设备标识</param>
	public void updatePWD(Context mContext, String strcid)
	{
		synchronized (this)
		{
			SSUDPClient ssudpClient;
			int id = 0;
			boolean isFind = false;

			for (int i = 0; i < SSUDPClientGroup.clientArrayList.size(); i++)
			{
				if (SSUDPClientGroup.clientArrayList.get(i).clientCfg.strcid.equals(strcid))
				{
					isFind = true;
					id = i;
					break;
				}
			}

			// Any existing client and record for strcid are dropped first, so the reload below
			// does not create a duplicate.
			if (isFind)
			{
				ssudpClient = SSUDPClientGroup.clientArrayList.get(id);
				if (ssudpClient == null)
				{
					return;
				}

				SSUDPClientGroup.getInstance().deleteClient(SSUDPClientGroup.clientArrayList.get(id));
				devices.remove(id);
			}

			DeviceHelper dh = new DeviceHelper(mContext);

			// getDevicesItem must return a row for strcid, because the map is written to directly.
			Map<String, Object> device = dh.getDevicesItem(strcid);//get Device Info  
			dh.Close();
			//初始化三个联接状态、远端msg id
			device.put("remotemsgid", "0");//时时消息ID,每次打开先为0
			device.put("connect_sts", "0");//互联网登录连接状态
			device.put("ble_connect_sts", "0");//蓝牙连接状态

			ClientConfig clientCfg = new ClientConfig(strcid, (String) device.get("pwd"), (String) device.get("conuuid"));
			ssudpClient = new SSUDPClient(clientCfg);

			// The fresh record is appended to devices as its client is added to the group, keeping
			// the two lists paired.
			devices.add(device);

			SSUDPClientGroup.getInstance().addClient(ssudpClient);
			// The reloaded device becomes both the current client and the saved default.
			Global.getInstance().setSsudpClient(ssudpClient);

			DataUtils.add_DefaultCamStrcid(mContext, strcid);
		}
	}

	//*************************************************/

	/**
	 * 往数据库添加新设备 为单个username
	 *
	 * @param name
	 * @param strcid
	 * @param pwd
	 */
	public void deviceAddDatabase(Context mContext, Handler handler, String name, String strcid, String pwd)
	{
		synchronized (this)
		{

			UserHelper uh = new UserHelper(mContext);
			// Delete-then-insert leaves exactly one link between strcid and the default user's
			// username.
			uh.DeleteUser(strcid, DataUtils.getDefaultUser(mContext).get("username"));//先删、再加
			uh = new UserHelper(mContext);
			uh.InsertUpdataUser(strcid, DataUtils.getDefaultUser(mContext).get("username"));

			// Passing null saves the device row without a user column.
			String conuuid = deviceSaveDatabase(mContext, name, strcid, pwd, null);

			SSUDPClient ssudpClient;
			Map<String, Object> device = new DeviceHelper(mContext).getDevicesItem(strcid);//get Device Info

			device.put("remotemsgid", "0");
			device.put("connect_sts", "0");
			device.put("ble_connect_sts", "0");


			// The client uses the conuuid that was just generated and stored.
			ClientConfig clientCfg = new ClientConfig(strcid, pwd, conuuid);
			ssudpClient = new SSUDPClient(clientCfg);

			ssudpClient.registerMsgHandle(handler);
			SSUDPClientGroup.getInstance().addClient(ssudpClient);
			devices.add(device);
		}
	}


	/**
	 * 往数据库添加新设备 不指定username
	 *
	 * @param name
	 * @param strcid
	 * @param pwd
	 */
	public void deviceAddDatabase(Context mContext, String name, String strcid, String pwd, String usr)
	{

		synchronized (this)
		{
			String conuuid = deviceSaveDatabase(mContext, name, strcid, pwd, usr);

			SSUDPClient ssudpClient;
			Map<String, Object> device = new DeviceHelper(mContext).getDevicesItem(strcid);//get Device Info

			device.put("remotemsgid", "0");
			device.put("connect_sts", "0");
			device.put("ble_connect_sts", "0");


			ClientConfig clientCfg = new ClientConfig(strcid, pwd, conuuid);
			ssudpClient = new SSUDPClient(clientCfg);

			//绑定新设备到clientArrary，
			SSUDPClientGroup.getInstance().addClient(ssudpClient);

			// The newly added device becomes the saved default and the current client.
			DataUtils.add_DefaultCamStrcid(mContext, strcid);

			Global.getInstance().setSsudpClient(ssudpClient);
			devices.add(device);

			System.out.println(SSUDPClientGroup.getInstance().clientCounts() + "-------" + devices.size());

		}
	}

	public String deviceSaveDatabase(Context mContext, String name, String strcid, String pwd, String usr)
	{

		// The device's local folder is prepared before its database row is written.
		FilePathManager.getInstance().initUsrPath(strcid);
        /************************************************************************  
         * 3.增加该设备到设备数据库
         ************************************************************************/
		String conuuid;
		// Each save draws a fresh random connection id.
		conuuid = createConnectUUID();
		if (usr == null)
		{
			new DeviceHelper(mContext).InsertDevice(strcid, name, pwd, 0, 0, 38, 26, 25, 0, 0, 0, 0, "", conuuid);
		}
		else
		{
			new DeviceHelper(mContext).InsertDevice(strcid, name, pwd, 0, 0, 38, 26, 25, 0, 0, 0, 0, "", conuuid, usr);
		}
		return conuuid;
	}


	/**
	 * 往内存添加新设备
	 *
	 * @param name
	 * @param strcid
	 * @param pwd
	 * @param conuuid
	 */
	public void deviceAddNoDatabase(Context mContext, String name, String strcid, String pwd, String conuuid)
	{


		synchronized (this)
		{
			SSUDPClient ssudpClient;
			Map<String, Object> device = new DeviceHelper(mContext).getDevicesItem(strcid);//get Device Info
			// The conuuid argument is replaced by the value stored in the database for strcid.
			conuuid = (String) device.get("conuuid");

			device.put("remotemsgid", "0");
			device.put("connect_sts", "0");
			device.put("ble_connect_sts", "0");


			ClientConfig clientCfg = new ClientConfig(strcid, pwd, conuuid);
			ssudpClient = new SSUDPClient(clientCfg);

			SSUDPClientGroup.getInstance().addClient(ssudpClient);
			DataUtils.add_DefaultCamStrcid(mContext, strcid);
			Global.getInstance().setSsudpClient(ssudpClient);
			devices.add(device);
			System.out.println(SSUDPClientGroup.getInstance().clientCounts() + "-------" + devices.size());
		}
	}


	public String createConnectUUID()
	{

		byte[] bb = new byte[16];
		new SecureRandom().nextBytes(bb);
		// 16 random bytes give 32 lowercase hex characters; %02x prints a byte of -1 as "ff", so
		// every byte takes exactly two characters.
		return String.format("%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x", bb[0], bb[1], bb[2], bb[3], bb[4], bb[5], bb[6], bb[7], bb[8], bb[9], bb[10], bb[11], bb[12], bb[13], bb[14], bb[15]);
	}
}
