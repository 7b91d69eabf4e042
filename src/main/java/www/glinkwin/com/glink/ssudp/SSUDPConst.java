/*
 * Holds the numeric codes shared by the SSUDP link code. These cover login and link states,
 * message and event numbers, UDP channel numbers, one-byte tag ids for commands and their replies,
 * FTP result codes, notify kinds, audio codec ids and stream markers. Nothing is computed here;
 * client code compares incoming values against these and passes them as arguments. For example,
 * SSUDPClientGroup reports a fresh link with SSUDP_MSG_LINKED and treats STREAM_DISCONNECT from
 * pollingStream as a dropped link. Several groups reuse the same numbers, so a value only has
 * meaning next to the field it came from.
 */
package www.glinkwin.com.glink.ssudp;

public class SSUDPConst
{

	/**
	 * These sit far above the LKSTS values 0 to 11, so an app-level status cannot be mistaken for
	 * a link state when both share one int.
	 */
	public static final int APPLKSTS_PWDERR = 10000001;
	public static final int APPLKSTS_OFFLINE = 10000002;

	/********************************* 通知消息 *********************************/
	public static final int LKSTS_IDLE = 0, LKSTS_REGISTER = 1, LKSTS_LINKING = 2;// 登陆状态
	/**
	 * The link states defined here skip 3 to 6, jumping from LKSTS_LINKING at 2 to this value.
	 */
	public static final int LKSTS_P2P_LINKOK = 7;// P2P 服务器登陆成功
	public static final int LKSTS_P2P_IDFING = 8;// P2P 身份认证中
	public static final int LKSTS_P2P_IDFOK = 9;// P2P 身份认证通过
	public static final int LKSTS_VIDEO_NOW = 10;// 带视频短连接登陆服务器
	public static final int LKSTS_VIDEO_CLOUD = 11;// 带视频短连接登陆云

	/********************************* P2P相关协议 *********************************/
	public static final int SS_NOWAIT = 1;
	public static final int SS_WAIT = 0;
	/**
	 * The SSUDP_MSG codes lie in 256 to 259, outside the byte range, so none can equal a one-byte
	 * tag id below. Their order is not numeric: STREAM is 256 and EVENT is 257.
	 */
	public static final int SSUDP_MSG_EVENT = 257;
	public static final int SSUDP_MSG_STREAM = 256;
	public static final int SSUDP_MSG_CHANNEL = 258;
	public static final int SSUDP_MSG_LINKED = 259;
	/**
	 * Shares 0 with STREAM_NO, so a plain int cannot tell the two apart.
	 */
	public static final int STREAM_NORMAL = 0;

	/**
	 * 服务器账号无效
	 */
	public static final int SSUDP_EVENT_HOST_OFFLINE = 0;

	/**
	 * 连接状态变化
	 */
	public static final int SSUDP_EVENT_LINK_STS_CHANGE = 1;

	/**
	 * 单客户端连接
	 */
	public static final int SSUDP_EVENT_ACCETP_CS = 2;

	/**
	 * 远程单客户端断线
	 */
	public static final int SSUDP_EVENT_REMOTE_CS_CLOSE = 3;
	/**
	 * 单客户端断线
	 */
	public static final int SSUDP_EVENT_CS_CLOSE = 4;

	/**
	 * [本地]SSUDP版本错误
	 */
	public static final int SSUDP_EVENT_SSUDP_VER_ERROR = 5;
	/**
	 * [本地]连接用户满
	 */
	public static final int SSUDP_EVENT_CONNECT_FULL = 6;
	/**
	 * [服务器]连接错误
	 */
	public static final int SSUDP_EVENT_CONNECT_ERROR = 7;
	/**
	 * [服务器]连接密码错误
	 */
	public static final int SSUDP_EVENT_CONNECT_PWD_ERROR = 8;

	/**
	 * UDP--------------------------------
	 */
	public static final int UDP_CHANNEL_AUDIO = 0X00; // 音频 
	/**
	 * The UDP channel numbers are ints, 0 for audio and 1 for motor control, unlike the byte-typed
	 * tag ids.
	 */
	public static final int UDP_CHANNEL_MOTER_CTRL = 0X01; // 电机控制
	/**
	 * -0x3c is -60, the same byte as (byte) 0xC4, so it needs no cast. It falls between
	 * TAGID_VD_RD_STATUS_GET_ACK at 0xC3 and TAGID_CMD_MOTOR_BATTERY_ACK at 0xC5.
	 */
	public static final byte TAGID_MUTE_NOTIFICATION_ACK = -0x3c;  //静音通知

	/**
	 * Progress results use 0x01 to 0x04, and failures form a separate block from 0x41 to 0x4a.
	 */
	public static final byte FTP_RESULT_COMPLETE = 0x01;
	public static final byte FTP_RESULT_FILEDATA = 0x02;
	public static final byte FTP_RESULT_READY = 0x03;
	public static final byte FTP_RESULT_FILEINFO = 0x04;
	public static final byte FTP_RESULT_ERR_PATH = 0x41;
	public static final byte FTP_RESULT_ERR_NOFILE = 0x42;
	public static final byte FTP_RESULT_ERR_READ = 0x43;
	public static final byte FTP_RESULT_ERR_UNKNOW = 0x44;
	public static final byte FTP_RESULT_ERR_CANCEL = 0x45;
	public static final byte FTP_RESULT_ERR_BUSY = 0x46;
	public static final byte FTP_RESULT_ERR_EXIST = 0x47;
	public static final byte FTP_RESULT_ERR_CREATE_FILE = 0x48;
	public static final byte FTP_RESULT_ERR_WRITE_FILE = 0x49;
	public static final byte FTP_RESULT_ERR_IDLE = 0x4a;

	/**
	 * TAGID--------------------------------
	 */
	//-------------------------------------------
	public static final byte TAGID_UNKNOW = 0X00; //未命名
	/**
	 * Shares 0x10 with TAGID_VIDEO, so a switch over tag ids can hold only one of the two as a
	 * case label.
	 */
	public static final byte TAGID_NOTIFY_LENS = 0X10; //建立透传链接通知
	public static final byte TAGID_TOKENID = 0X12;      //认证字符串
	public static final byte TAGID_TOKEN_SYNC = 0X13; //简单验证
	public static final byte TAGID_TOKEN_SYNCACK = 0X14; //认证回复
	//-------------------------------------------
	public static final byte TAGID_VD_RD_START = (byte) 0xB5; //剩余时间视频开始指令（DIC开始）
	/**
	 * Values above 0x7f need the (byte) cast because a byte tops out at 127; 0xB6 becomes -74.
	 * Comparing a received byte to these constants works directly, but comparing it to an int
	 * literal needs & 0xff first.
	 */
	public static final byte TAGID_VD_RD_START_ACK = (byte) 0xB6; //剩余时间视频开始指令应答（DIC应答）
	public static final byte TAGID_VD_RD_STOP = (byte) 0xB7; //剩余时间视频停止指令（DIC停止）
	public static final byte TAGID_VD_RD_STOP_ACK = (byte) 0xB8; //剩余时间视频停止指令应答（DIC应答）
	public static final byte TAGID_VD_RD_TM_GET = (byte) 0xB9; //剩余时间视频获取指令（DIC获取）
	public static final byte TAGID_VD_RD_TM_GET_ACK = (byte) 0xB0; //剩余时间视频获取指令应答（DIC应答）
	public static final byte TAGID_VD_RD_STATUS_GET = (byte) 0xC2; //剩余时间取得状态（DIC取得状态）
	public static final byte TAGID_VD_RD_STATUS_GET_ACK = (byte) 0xC3; //剩余时间取得状态应答（DIC取得状态应答）
	public static final byte TAGID_VD_RD_TM_SET = (byte) 0xC0; //剩余时间视频设置指令（DIC设置）
	public static final byte TAGID_VD_RD_TM_SET_ACK = (byte) 0xC1; //剩余时间视频设置指令应答（DIC应答）
	//-------------------------------------------
	public static final byte TAGID_CMD_BT = (byte) 0xB3; //蓝牙配网下发命令
	public static final byte TAGID_CMD_BT_ACK = (byte) 0xB4; //蓝牙配网上报命令
	public static final byte TAGID_CMD_MOTOR_BATTERY_ACK = (byte) 0xC5;  //MOTOR带电池
	//-------------------------------------------
	public static final byte TAGID_CMD_GET_RESOLUTION = (byte) 0xAD;  //查询分辨率
	/**
	 * Each query or set command pairs with a reply one higher: 0xAD gives 0xAE, and 0xAB gives
	 * 0xAC.
	 */
	public static final byte TAGID_CMD_GET_RESOLUTIONACK = (byte) 0xAE;  //查询分辨率应答
	public static final byte TAGID_CMD_SET_RESOLUTION = (byte) 0xAB;  //设置分辨率
	public static final byte TAGID_CMD_SET_RESOLUTIONACK = (byte) 0xAC;  //设置分辨率应答
	//-------------------------------------------
	public static final byte TAGID_CMD_REALVIDEO = 0x15;  //启动实时视频流
	/**
	 * The real-time video, voice, playback, motor and alarm tags run without gaps from 0x15 to
	 * 0x20.
	 */
	public static final byte TAGID_CMD_REALVIDEOACK = 0x16;  //应答启动视频流
	public static final byte TAGID_CMD_STOP_REALVIDEO = 0x17;  //结束启动实时视频流
	public static final byte TAGID_CMD_STOP_REALVIDEOACK = 0x18;  //应答结束视频流
	public static final byte TAGID_CMD_START_VOICE = 0x19;  //启动语音
	public static final byte TAGID_CMD_START_PLAYBACK = 0x1A;  //启动回放
	public static final byte TAGID_CMD_STOP_VOICE = 0x1B;  //结束语音
	public static final byte TAGID_CMD_STOP_PLAYBACK = 0x1C;  //结束回放
	public static final byte TAGID_CMD_MOTOR = 0x1D;  //电机控制
	public static final byte TAGID_CMD_UPDATE_ALARMCFG = 0x1E;  //需要上报报警信息
	public static final byte TAGID_CMD_UPDATE_ALARMCFG_ACK = 0x1F;  //上报报警信息正常
	public static final byte TAGID_CMD_UPDATE_ALARMCFG_ERR = 0x20;  //上报报警信息错误
	public static final byte TAGID_CMD_FACE_MANAGE = (byte) 0xB1;  //AI人脸信息
	//-------------------------------------------
	public static final byte TAGID_VIDEO = 0x10; //视频帧
	/**
	 * Frame kinds count down from 0x0f: ordinary frame, then key frame at 0x0e, then dummy frame
	 * at 0x0d.
	 */
	public static final byte TAGID_VIDEO_FRAME = 0x0f; //视频帧
	public static final byte TAGID_VIDEO_KEYFRAME = 0x0e; //视频关键帧
	public static final byte TAGID_VIDEO_DUMMYFRAME = 0x0d; //视频空帧
	public static final byte TAGID_DATA_AUDIO = 0x11; //音频数据
	//-------------------------------------------
	public static final byte TAGID_EXTCMD = (byte) 0x81; //扩展指令
	//-------------------------------------------
	public static final byte TAGID_IVS_REGION = (byte) 0x61; //区域入侵检测
	public static final byte TAGID_IVS_REGION_ALARM = (byte) 0x62; //区域入侵报警
	public static final byte TAGID_NOTIFY = (byte) 0x60; //通知
	public static final byte TAGID_MEDIASTREAM = (byte) 0x50; //媒体流配置
	/**
	 * 0x80 is the lowest tag that needs the cast; as a byte it is -128.
	 */
	public static final byte TAGID_TRANSMIT = (byte) 0x80; //透传通道
	//-------------------------------------------
	public static final byte TAGID_CONNECT_UUID = 0x01; //发送UUID数据，取得登录应答
	public static final byte TAGID_CONNECT_UUIDACK = 0x02; //登录应答
	/**
	 * Download tags run from 0x30 to 0x33, listing tags from 0x29 to 0x2D, and file operation tags
	 * use 0x2E and 0x2F.
	 */
	public static final byte TAGID_FTP_DOWNLOAD = 0x30;  //FTP下载
	public static final byte TAGID_FTP_DOWNLOAD_RESULT = 0x31;  //FTP下载回复
	public static final byte TAGID_FTP_DOWNLOAD_DATA = 0x32;  //FTP下载数据
	public static final byte TAGID_FTP_DOWNLOAD_CANCEL = 0x33;  //FTP下载取消
	public static final byte TAGID_FTP_LS = 0x29;  //FTP遍历记录信息
	public static final byte TAGID_FTP_LS_ACK = 0x2A;  //FTP遍历记录信息的应答
	public static final byte TAGID_FTP_LS_ACK_PATH_ERR = 0x2B;  //路径信息错误消息
	public static final byte TAGID_FTP_LS_ACK_NOPATH = 0x2C;  //路径中没有文件
	public static final byte TAGID_FTP_LS_ACK_COMPLETE = 0x2D;  //文件遍历完毕
	public static final byte TAGID_FTP_FILEOP = 0x2E;  //文件操作
	public static final byte TAGID_FTP_FILEOP_ACK_OK = 0x2F;  //文件操作成功
	/**
	 * Equals FTP_RESULT_ERR_NOFILE at 0x42 and lies outside the 0x29 to 0x2F block of the other
	 * listing and file-op tags.
	 */
	public static final byte TAGID_FTP_FILEOP_ACK_ERR = 0x42;  //文件操作失败
	/**
	 * The update tags run 0x70 to 0x74 in the order start, data, error, received, updated.
	 */
	public static final byte TAGID_UPDATE_APP_START = 0x70;
	public static final byte TAGID_UPDATE_APP_DATA = 0x71;
	public static final byte TAGID_UPDATE_APP_ERR = 0x72;
	public static final byte TAGID_UPDATE_APP_RECV_OK = 0x73;
	public static final byte TAGID_UPDATE_APP_UPDATE_OK = 0x74;
	public static final byte TAGID_FTP_UPLOAD = 0x39;  //FTP上传
	/**
	 * Sits one below TAGID_FTP_UPLOAD, whereas the download result sits one above
	 * TAGID_FTP_DOWNLOAD.
	 */
	public static final byte TAGID_FTP_UPLOAD_RESULT = 0x38;  //FTP上传回复
	public static final byte TAGID_FTP_UPLOAD_DATA = 0x3A;  //FTP上传数据
	public static final byte TAGID_FTP_UPLOAD_COMPLETE = 0x3B;  //FTP上传完毕
	public static final byte TAGID_FTP_UPLOAD_CANCEL = 0x3C;  //FTP上传取消

	/**
	 * 相机类型
	 */
	public static final int MSG_NOTIFY_SUBDEV = 0x02; //相机类型(DIC00/WIFI)
	/**
	 * The notify kinds are ints, so 0xf0 stays 240; read from a signed byte it would be -16 and
	 * needs & 0xff before comparing.
	 */
	public static final int MSG_NOTIFY_INFO = 0x01; //相机信息描述
	public static final int MSG_NOTIFY_PUSH = 0xf0; //相机推送

	/**
	 * The codec ids run 1 to 4 with no zero entry.
	 */
	public static final int VOIP_CODEC_TYPE_PCM = 0x01; //pcm音频格式
	public static final int VOIP_CODEC_TYPE_ILBC = 0x02; //ilbc音频格式
	public static final int VOIP_CODEC_TYPE_ADPCM4 = 0x03; //adpcm4音频格式
	public static final int VOIP_CODEC_TYPE_ADPCM2 = 0x04; //adpcm2音频格式


	/**
	 * 通用扩展
	 */
	public static final int EXTCMD_MAP_OLD = 0x03000000;  //老的MAP网络端口信息

	/**
	 * The client group passes this in the same argument position where the event thread passes an
	 * event code.
	 */
	public static final int STREAM_NO = 0;
	/**
	 * STREAM_HEADER and STREAM_FRAME are both 1, and STREAM_KEYFRAME and STREAM_DATA are both 2.
	 * Each pair cannot be told apart, and both members cannot appear as case labels in one switch.
	 */
	public static final int STREAM_HEADER = 1;
	public static final int STREAM_FRAME = 1;
	public static final int STREAM_KEYFRAME = 2;
	public static final int STREAM_DATA = 2;
	/**
	 * The pollingStream() result on which the client group treats the link as dropped.
	 */
	public static final int STREAM_DISCONNECT = -1;
}
