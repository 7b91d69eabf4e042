/*
 * Provisions a device onto the phone's Wi‑Fi network and binds it to the signed-in user. The SSID
 * and password typed on the first pager page are broadcast in a loop through the Cooee library,
 * while a background thread listens on UDP port 9025 for replies. A JSON reply with non-blank cid,
 * sn and password records the sender's address and starts a second loop that sends the user's
 * phone number there on port 8025 every 500 ms. When the device echoes that exact text back, the
 * device is stored, the success page is shown and a one-second poll waits for the shared client to
 * connect before querying version data. The volatile flags isSending and receiveCIDFlag coordinate
 * the threads, the main-thread handler switches pages, and a broadcast receiver keeps the SSID
 * box, local IP and start button in step with Wi‑Fi state.
 */
package com.evrino.hugo.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.broadcom.cooee.Cooee;
import com.evrino.hugo.BaseAppCompatActivity;
import com.evrino.hugo.Global;
import com.evrino.hugo.R;
import com.evrino.hugo.database.DeviceHelper;
import com.evrino.hugo.database.UserHelper;
import com.evrino.hugo.util.Constent;
import com.evrino.hugo.util.DataUtils;
import com.evrino.hugo.view.DottedProgressBar;
import com.evrino.hugo.view.VoiceConnectCustomViewPager;
import com.evrino.hugo.view.VoiceConnectRoundProgressBar;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Predicate;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import www.glinkwin.com.glink.database.DeviceList;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;

public class SmartConfigActivity extends BaseAppCompatActivity implements View.OnClickListener, VoiceConnectRoundProgressBar.progressEnd {

    private static final String TAG = "SmartConfigActivity";
    /**
     * Registered by updateWifiInfo and unregistered in onDestroy, so each screen instance holds
     * exactly one registration.
     */
    private WifiBroadRecever mWifiBroadRecever;
    private ConnectivityManager connManager;
    private NetworkInfo networkInfo;
    /**
     * Pager pages inflated in initView; view_main, send_smartconfig, connect_fail, connect_success
     * and account_fail sit at pager indexes 0 to 4, which the handler and click code select by
     * number.
     */
    private LinearLayout view_main, send_smartconfig, connect_fail, connect_success, account_fail, layout_left;
    EditText playTextView;
    private EditText mConnectshow;
    private TextView btn_stop;
    private TextView btn_start, start_qr;
    private PagerAdapter adatper;
    VoiceConnectCustomViewPager mViewPage;
    private TextView tv_confirm_failed, tv_QRcodeConfig, tv_retry, back_title, tv_noWifi, setup_alexa;
    private TextView tv_fail;
    private ImageButton skip_alexa_setup;
    /**
     * Backing list for the pager adapter; the order in which initView adds pages fixes the indexes
     * passed to setCurrentItem.
     */
    List<View> mView = new ArrayList<>();

    private VoiceConnectRoundProgressBar myProgressbar;
    private DottedProgressBar bar;
    private WifiManager mWifiManager;
    private WifiInfo mWifiInfo;
    private Handler handler;
    Disposable disposable;
    /**
     * Only nulled by stopSend; the loop inside ends on its own once isSending turns false.
     */
    Thread mPhoneNumberSendThread = null;
    Thread mSendThread = null;
    /**
     * Created inside the receive thread and closed by unregisterUdpSocket on the main thread; the
     * phone-number loop also sends through it, and skips a send while it is null.
     */
    DatagramSocket dgSocket;
    /**
     * Wi‑Fi IPv4 address as returned by WifiInfo, passed unchanged to Cooee.send; the receiver
     * refreshes it whenever Wi‑Fi reconnects.
     */
    private int mLocalIp;
    /**
     * Shared stop flag for both send loops; volatile so that a false written by the main thread is
     * seen by the worker threads at their next loop check.
     */
    volatile boolean isSending = false;
    /**
     * Set from the source address of the first valid cid/sn/password reply; the phone-number
     * packets go to this address.
     */
    private InetAddress mRemoteIp;
    /**
     * The device-side destination port for phone-number packets, distinct from DEST_PORT, which
     * this phone binds locally to receive replies.
     */
    private int port = 8025;//发送确认命令的端口
    private static final int DATA_LEN = 4096;
    /**
     * Receive buffer reused for every datagram; a reply longer than 4096 bytes is cut to the
     * buffer size, so its JSON would not parse.
     */
    private byte[] inBuff = new byte[DATA_LEN];
    DatagramPacket packet;

    /**
     * Ap连接模式的返回事件集合
     **/
    public static final int WIFI_CONNECTED = 1;
    /**
     * Returned by isWifiContected to summarise the Wi‑Fi detailed state.
     */
    public static final int WIFI_CONNECT_FAILED = 2;
    public static final int WIFI_CONNECTING = 3;
    private Intent parentIntent;
    /**
     * Local port the receive thread binds; replies from the device must be addressed to it.
     */
    private static final int DEST_PORT = 9025;
    /**
     * Last SSID read by the Wi‑Fi receiver; stays empty until a Wi‑Fi connection event yields a
     * name.
     */
    public String WIFI_send_Connect_SSID = "";
    /**
     * UDP receive thread
     */
    Thread mReceiveThread = null;
    /**
     * One permit, so at most one Cooee send loop runs at a time; a new send thread blocks until
     * the previous loop sees isSending false and releases.
     */
    private Semaphore mThreadSemaphore = new Semaphore(1);

    /**
     * Exact JSON text sent to the device; an incoming datagram equal to it counts as the device's
     * confirmation.
     */
    private String confimPhoneString = "";

    /**
     * 确认指令包
     */
    private String confimMoorebotMsg = "";
    /**
     * 0 until the first valid cid reply, then 1; at 1 the Cooee loop stops and further cid replies
     * are ignored, and stopSend resets it to 0.
     */
    private volatile int receiveCIDFlag = 0;

    /**
     * Exact reply text that switches the pager to the account-failed page.
     */
    private String accountFailedString = "account confirm failed";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setUpContentView() {
        // Keeps the screen on so the broadcast and listening threads are not cut short by the
        // display sleeping mid-setup.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_smartconfig);
    }

    @Override
    protected void setUpView() {
        // Kept so the result codes set by the two buttons on the success page go back to the
        // caller with the original intent.
        parentIntent = getIntent();
        //销毁p2p服务
        destroyP2PReconnect();

        initView();
        initEvent();
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {
        initData();
    }

    /**
     * Raises the static SmartConfig flag on SSUDPClientGroup for the life of this screen;
     * restoreP2PReconnect lowers it on success and in onDestroy.
     */
    private void destroyP2PReconnect() {
        SSUDPClientGroup.SmartConfig = true;
    }

    private void restoreP2PReconnect() {
        SSUDPClientGroup.SmartConfig = false;
    }

    /**
     * 发送指令包的线程
     */
    private void sendPhoneNumber() {

        /**
         * 发送手机号的命令线程
         **/
        mPhoneNumberSendThread = new Thread() {
            @Override
            public void run() {
                DatagramPacket packet = null;
                try {
                    JSONObject json = new JSONObject();
                    // The phone value is the username field of the default user; the same JSON
                    // text is stored below so the receive thread can match the device's echo.
                    json.put("phone", DataUtils.getDefaultUser(SmartConfigActivity.this).get("username"));
                    byte[] buff = json.toString().getBytes();
                    confimPhoneString = json.toString();
                    System.out.println("-------send-------" + confimPhoneString);
                    packet = new DatagramPacket(buff, buff.length, mRemoteIp, port);
                    // Repeats the same packet every 500 ms until stopSend clears isSending; an
                    // exception, such as a send after the socket is closed, ends the thread.
                    while (isSending) {
                        if (dgSocket != null) {
                            System.out.println("-------send-------" + confimPhoneString);
                            dgSocket.send(packet);
                        }
                        sleep(500);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        mPhoneNumberSendThread.start();
    }

    /**
     * 开启接受设备信息的线程
     */
    private void initUdpSocket() {
        // The null check stops a second listener from starting while one exists;
        // unregisterUdpSocket clears the reference so a later call can start a fresh one.
        if (mReceiveThread == null) {
            mReceiveThread = new Thread() {
                @Override
                public void run() {
                    System.out.println("udp begin -------");
                    String result_receive = "";
                    try {
                        // Binds the local port inside the thread; if the port is still held, the
                        // constructor throws, the exception is printed, and no listener runs.
                        dgSocket = new DatagramSocket(DEST_PORT);
                        packet = new DatagramPacket(inBuff, inBuff.length);
                        while (true) {
                            // Blocks until a datagram arrives; closing dgSocket from the main
                            // thread makes this call throw, which ends the loop through the outer
                            // catch.
                            dgSocket.receive(packet);
                            // Decodes only the bytes received, using the platform default charset,
                            // so leftovers from a longer earlier datagram in inBuff are ignored.
                            result_receive = new String(inBuff, 0, packet.getLength());
                            System.out.println(result_receive);
                            // Handled as message 0x1233, which the handler sends to pager index 2,
                            // the connect-fail page, and then this loop exits.
                            if (result_receive.equals("receive ok")) {
                                //验证成功
                                handler.sendEmptyMessage(0x1233);
                                break;
                            } else {
                                // Reached only while receiveCIDFlag is still 0, so exactly one cid
                                // reply is acted on per attempt even if the device repeats it.
                                if (result_receive.contains("receive_okv2") && receiveCIDFlag == 0) {
                                    try {
                                        JSONObject json = new JSONObject(result_receive);

                                        // With org.json, getString throws when a key is missing,
                                        // so a reply lacking any of the three keys falls into the
                                        // catch below and the loop keeps listening.
                                        if ((json.getString("cid") != null) && (json.getString("sn") != null) && (json.getString("password") != null)) {

                                            // Blank values after trimming are ignored silently,
                                            // and the loop waits for a better reply.
                                            if (!("").equals(json.getString("cid").trim()) && !("").equals(json.getString("sn").trim()) && !("").equals(json.getString("password").trim())) {

                                                // The reply's source address becomes the target of
                                                // the phone-number loop that message 0x1234 starts.
                                                mRemoteIp = packet.getAddress();
                                                Message mes = new Message();
                                                mes.what = 0x1234;
                                                Bundle data = new Bundle();
                                                data.putString("answer", result_receive);
                                                // Saved because the confirmation message sent later
                                                // must carry this cid, sn and password reply, not
                                                // the echoed phone text.
                                                confimMoorebotMsg = result_receive;
                                                mes.setData(data);
                                                handler.sendMessage(mes);

                                                // Setting the flag after posting the message also
                                                // makes the Cooee send loop exit at its next check.
                                                receiveCIDFlag = 1;
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }


                                } else {
                                    // Only an exact text match confirms; the device must echo the
                                    // phone JSON byte for byte, whitespace included.
                                    if (result_receive.equals(confimPhoneString)) {
                                        Message mes = new Message();
                                        mes.what = 0x1235;
                                        Bundle data = new Bundle();
                                        data.putString("answer", confimMoorebotMsg);
                                        mes.setData(data);
                                        handler.sendMessage(mes);
                                        break;
                                    } else if (result_receive.equals(accountFailedString)) {
                                        Message mes = new Message();
                                        mes.what = 0x1236;
                                        handler.sendMessage(mes);
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            mReceiveThread.start();
        }
    }

    /**
     * Closing the socket is what stops the receive thread; clearing mReceiveThread lets
     * initUdpSocket start a new listener on the next attempt.
     */
    private void unregisterUdpSocket() {
        if (dgSocket != null) {
            System.out.println("aaaaaaaaaaaaaaaaaaaaaa");
            dgSocket.close();
            System.out.println("ccccccccccccccccccc");
            dgSocket = null;
        }

        mReceiveThread = null;
    }

    private void initEvent() {
        btn_stop.setOnClickListener(this);
        btn_start.setOnClickListener(this);
        start_qr.setOnClickListener(this);
        tv_fail.setOnClickListener(this);
        tv_confirm_failed.setOnClickListener(this);
        tv_QRcodeConfig.setOnClickListener(this);
        tv_retry.setOnClickListener(this);
        layout_left.setOnClickListener(this);
        setup_alexa.setOnClickListener(this);
        skip_alexa_setup.setOnClickListener(this);
    }

    /**
     * Must run before the receive thread starts, because that thread posts to handler, which is
     * created here.
     */
    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(this);
        mViewPage = (VoiceConnectCustomViewPager) findViewById(R.id.viewpager);
        view_main = (LinearLayout) inflater.inflate(R.layout.viewpage_smartconfig_main, null);
        send_smartconfig = (LinearLayout) inflater.inflate(R.layout.viewpage_smartconfig_connect, null);
        connect_fail = (LinearLayout) inflater.inflate(R.layout.viewpage_smartconfig_connect_fail, null);
        connect_success = (LinearLayout) inflater.inflate(R.layout.viewpage_smartconfig_connect_success, null);
        account_fail = (LinearLayout) inflater.inflate(R.layout.viewpage_smartconfig_account_failed, null);

        mView.add(view_main);
        mView.add(send_smartconfig);
        mView.add(connect_fail);
        mView.add(connect_success);
        mView.add(account_fail);

        // The round bar calls back onProgressEnd through this listener, which treats the end as a
        // failed attempt.
        myProgressbar = (VoiceConnectRoundProgressBar) send_smartconfig.findViewById(R.id.myRoundProgressBar);
        myProgressbar.setListener(this);

        playTextView = (EditText) view_main.findViewById(R.id.play_text);
        playTextView.requestFocus();
        bar = (DottedProgressBar) send_smartconfig.findViewById(R.id.progress);
        Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                bar.startProgress();
            }
        };
        // Created on the main thread, so messages posted by the UDP thread are handled there and
        // may touch views.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // After closing the socket, the next press of the start button can open a new
                    // listener.
                    case 0x1233:
                        System.out.println("******2********");
                        stopSend();
                        unregisterUdpSocket();
                        mViewPage.setCurrentItem(2, false);
                        break;
                    // Success path: stop broadcasting, free the port, lower the shared flag, store
                    // the device from the saved cid reply, show page 3, then start polling the
                    // connection.
                    case 0x1235:
                        System.out.println("******3********");
                        stopSend();
                        unregisterUdpSocket();
                        restoreP2PReconnect();
                        addNewDevice(msg);
                        mViewPage.setCurrentItem(3, false);
                        checkVersion();
                        break;
                    // Starts the phone-number loop; it relies on mRemoteIp, which the receive
                    // thread set just before posting.
                    case 0x1234:
                        sendPhoneNumber();
                        break;
                    // Does not close the socket, so a retry can reuse the listener that is still
                    // running.
                    case 0x1236:
                        System.out.println("******4********");
                        stopSend();
                        mViewPage.setCurrentItem(4, false);
                        break;
                    default:
                        break;
                }
            }
        };
        // postAtTime takes an uptime in milliseconds; 100 ms has long passed, so the dotted bar
        // starts as soon as the main looper reaches this runnable.
        handler.postAtTime(mRunnable, 100);

        // Serves the five fixed pages from mView; isViewFromObject compares identities because
        // instantiateItem returns the page view itself.
        adatper = new PagerAdapter() {

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = mView.get(position);
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(mView.get(position));
            }

            @Override
            public int getCount() {
                return mView.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        };


        mViewPage.setAdapter(adatper);
        mConnectshow = (EditText) view_main.findViewById(R.id.showconnect);
        btn_start = (TextView) view_main.findViewById(R.id.start_play);
        start_qr = (TextView) view_main.findViewById(R.id.start_qr);
        tv_noWifi = (TextView) view_main.findViewById(R.id.tv_noWifi);
        TextView tv_tips = (TextView) view_main.findViewById(R.id.tv_tips);
        tv_tips.setMovementMethod(ScrollingMovementMethod.getInstance());
        btn_stop = (TextView) send_smartconfig.findViewById(R.id.stop_play);
        tv_fail = (TextView) connect_fail.findViewById(R.id.voice_communication_exit_connect);
        tv_confirm_failed = (TextView) account_fail.findViewById(R.id.tv_account_try_again);
        tv_QRcodeConfig = (TextView) connect_fail.findViewById(R.id.tv_QRcodeConfig);
        tv_retry = (TextView) connect_fail.findViewById(R.id.voice_communication_try_again);
        layout_left = (LinearLayout) view_main.findViewById(R.id.layout_left);
        setup_alexa = (TextView) connect_success.findViewById(R.id.setup_alexa);
        skip_alexa_setup = (ImageButton) connect_success.findViewById(R.id.skip_alexa_setup);
        back_title = (TextView) view_main.findViewById(R.id.back_title);
        back_title.setText(getString(R.string.back));
        back_title.setVisibility(View.INVISIBLE);

    }

    /**
     * Reads the saved cid reply from the message bundle; any parse or database failure is printed
     * and nothing further is done.
     */
    private void addNewDevice(Message msg) {
        Bundle b = msg.getData();
        String result = b.getString("answer");
        try {
            JSONObject json = new JSONObject(result);
            String mCID = json.getString("cid");
            String mPassword = json.getString("password");
            String mSN = json.getString("sn");
            System.out.println(json.toString());
            // Deletes and then reinserts the user-to-cid link, so repeating setup for the same
            // device leaves one row with flag 0.
            new UserHelper(this).DeleteUser(mCID, DataUtils.getDefaultUser(this).get("username"));
            new UserHelper(this).InsertUpdataUser(mCID, DataUtils.getDefaultUser(this).get("username"), 0);
            // An already known cid only gets its password and sn updated; otherwise it is added
            // with the cid also used as its name.
            if (new DeviceHelper(this).getDevicesCount(mCID) > 0) {
                new DeviceHelper(this).UpdatePWD(mCID, mPassword, mSN);
                DeviceList.getInstance().updatePWD(this, mCID);
            } else {
                DeviceList.getInstance().deviceAddDatabase(this, mCID, mCID, mPassword, mSN);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * interval emits ticks 0,1,2… one second apart starting after 1 s; takeUntil(tick > 5) passes
     * tick 6 and then completes, so the connection is checked at most seven times.
     */
    public void checkVersion() {
        //每秒检查一次连接状态
        Observable.interval(1, 1, TimeUnit.SECONDS)
                .takeUntil(new Predicate<Long>() {

                    @Override
                    public boolean test(Long tick) throws Exception {
                        return tick > 5;
                    }
                }).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposable = d;
            }

            @Override
            public void onNext(Long value) {
                // On the first tick where the shared client is connected, the version query runs
                // once and the disposable ends the remaining ticks.
                if (Global.getInstance().getSsudpClient().isConnected) {
                    System.out.println("查询版本信息、时区、国家码");
                    Constent.CheckRobotVersionInfo(SmartConfigActivity.this, null);
                    disposable.dispose();
                }
            }

            @Override
            public void onError(Throwable value) {

            }

            @Override
            public void onComplete() {
                Log.d("SmartConfig", "OnComplete()");
            }
        });
    }

    /**
     * Uses the application context to get WifiManager, then captures the current Wi‑Fi info, local
     * IP and active network for getWIFISSID.
     */
    private void updateWifiInfo() {
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mWifiInfo = mWifiManager.getConnectionInfo();
        mLocalIp = mWifiInfo.getIpAddress(); //wifi的ip
        connManager = (ConnectivityManager)//获取系统的连接服务
                getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = connManager.getActiveNetworkInfo();
        // Registered before the enabled check, so a later Wi‑Fi connection can re-enable the start
        // button that the check below may disable.
        RegisterWifiRecever();

        //wifi开关
        if (!mWifiManager.isWifiEnabled()) {
            Toast.makeText(this, getResources().getString(R.string.WIFI_SmartConfig_connect_app_wifi_enable), Toast.LENGTH_LONG).show();
            tv_noWifi.setVisibility(View.VISIBLE);
            btn_start.setEnabled(false);
        }
    }

    private void RegisterWifiRecever() {
        mWifiBroadRecever = new WifiBroadRecever();
        IntentFilter filter = new IntentFilter();//过滤器
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(mWifiBroadRecever, filter);//注册接受者
    }

    private void initData() {
        updateWifiInfo();
        initUdpSocket();
        System.out.println("onCreate");
    }

    /**
     * Tears down everything this screen started: send loops, listener socket, Wi‑Fi receiver and
     * the shared SSUDPClientGroup flag.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopSend();

        System.out.println("******5********");
        unregisterUdpSocket();
        unregisterReceiver(mWifiBroadRecever);

        //打开P2P服务
        restoreP2PReconnect();
        finish();
        System.out.println("destroy");

    }

    //判断是否已连接AP
    public int isWifiContected(Context context) {
        // Reads the Wi‑Fi NetworkInfo directly rather than the active network, so the result
        // reflects Wi‑Fi even while mobile data is active.
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        Log.v(TAG, "isConnectedOrConnecting = " + wifiNetworkInfo.isConnectedOrConnecting());
        Log.d(TAG, "wifiNetworkInfo.getDetailedState() = " + wifiNetworkInfo.getDetailedState());
        // OBTAINING_IPADDR and CONNECTING both count as connecting; every state other than
        // CONNECTED, such as DISCONNECTED, maps to failed.
        if (wifiNetworkInfo.getDetailedState() == NetworkInfo.DetailedState.OBTAINING_IPADDR || wifiNetworkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTING) {
            return WIFI_CONNECTING;
        } else if (wifiNetworkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
            return WIFI_CONNECTED;
        } else {
            Log.d(TAG, "getDetailedState() == " + wifiNetworkInfo.getDetailedState());
            return WIFI_CONNECT_FAILED;
        }
    }

    //获取设备的wifi名
    public String getWIFISSID() {
        // Only API 27 matches this range, and there the name comes from networkInfo's extra info,
        // with quotes removed; any other outcome in this branch is an empty string.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
                if (networkInfo.isConnected()) {
                    if (networkInfo.getExtraInfo() != null) {
                        return networkInfo.getExtraInfo().replace("\"", "");
                    }
                }
            }
            return "";
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                return mWifiInfo.getSSID();
            } else {
                // From KitKat on, WifiInfo returns the SSID wrapped in quotes, so "\"HomeNet\""
                // becomes HomeNet; older releases return it as is.
                return mWifiInfo.getSSID().replace("\"", "");
            }
        }
    }

    /**
     * Formats the low 32 bits as a dotted quad with the most significant byte first.
     */
    public static String getIp(long targetIp) {
        String result = "";
        for (int i = 3; i >= 0; i--) {
            long tmp = targetIp / (long) Math.pow(256, i) % 256;
            if (i == 3) {
                result += tmp;
            } else {
                result += "." + tmp;
            }
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_left:
                finish();
                break;
            // Requires a non-empty SSID; the keyboard is hidden, the progress page shown, the
            // broadcast started and the listener reopened if an earlier attempt closed it.
            case R.id.start_play:
                //开启发送线程
                if (!mConnectshow.getText().toString().equals("")) {
                    //获取inputManager
                    InputMethodManager iManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    //获取目标view的token，隐藏虚拟键盘。
                    iManager.hideSoftInputFromWindow(playTextView.getWindowToken(), 0);
                    mViewPage.setCurrentItem(1, false);
                    myProgressbar.startProgress();
                    // SmartConfigWifi toggles, so a call while isSending is already true stops the
                    // loop instead of starting a new one.
                    SmartConfigWifi();
                    initUdpSocket();
                } else {
                    Toast.makeText(this, getString(R.string.WIFI_SmartConfig_connect_input_ssid), Toast.LENGTH_SHORT).show();
                }
                break;
            // Passes the phone, SSID and password to QRCodeActivity; the tv_QRcodeConfig case
            // below builds the same bundle from the fail page.
            case R.id.start_qr:
                Bundle mDataQr = new Bundle();
                mDataQr.putString("phone", DataUtils.getDefaultUser(SmartConfigActivity.this).get("username"));
                mDataQr.putString("ssid", mConnectshow.getText().toString());
                mDataQr.putString("pwd", playTextView.getText().toString());
                Intent mIntentQr = new Intent();
                mIntentQr.putExtras(mDataQr);
                mIntentQr.setClass(this, QRCodeActivity.class);
                startActivity(mIntentQr);
                break;
            // Returns to the input page; the listener is still open after an account failure, so
            // the next start reuses it.
            case R.id.tv_account_try_again:
                //异常弹出框的重试
                mViewPage.setCurrentItem(0, false);
                System.out.println("******7********");
                stopSend();

                break;
            // Cancels the running attempt; the listener socket is left open.
            case R.id.stop_play:
                mViewPage.setCurrentItem(0, false);
                stopSend();
                break;
            case R.id.tv_QRcodeConfig:
                Bundle mData = new Bundle();
                mData.putString("phone", DataUtils.getDefaultUser(SmartConfigActivity.this).get("username"));
                mData.putString("ssid", mConnectshow.getText().toString());
                mData.putString("pwd", playTextView.getText().toString());
                Intent mIntent = new Intent();
                mIntent.putExtras(mData);
                mIntent.setClass(this, QRCodeActivity.class);
                startActivity(mIntent);
                break;
            case R.id.voice_communication_exit_connect:
                finish();
                break;
            //连接异常弹出框重试
            case R.id.voice_communication_try_again:
                mViewPage.setCurrentItem(0, false);
                System.out.println("******6********");
                stopSend();

                break;
            // Both buttons on the success page close this screen with a result code that the
            // caller reads via NetManagerActivity's constants.
            case R.id.setup_alexa:
                setResult(NetManagerActivity.RESULT_RETURN_ALEXA, parentIntent);
                finish();
                break;
            case R.id.skip_alexa_setup:
                setResult(NetManagerActivity.RESULT_RETURN_MAIN, parentIntent);
                finish();
                break;
            default:
                break;
        }
    }

    //發送模式的線程
    private void SmartConfigWifi() {

        //開啟或者關閉線程
        if (!isSending) {
            // Both values are captured once here, so edits to the fields during sending do not
            // reach the running loop.
            isSending = true;
            final String ssid = mConnectshow.getText().toString();
            final String password = playTextView.getText().toString();
            // Sets the Cooee packet interval to 20 before any loop starts.
            Cooee.SetPacketInterval(20);//设置发包间隔
            // If a thread reference is still set, no new loop is started; stopSend clears the
            // reference so the next start creates one.
            if (mSendThread == null) {

                mSendThread = new Thread() {
                    public void run() {
                        try {
                            // Waits for any previous loop to release the permit, so two loops
                            // never broadcast at once.
                            mThreadSemaphore.acquire();
                            System.out.println("start Thread");
                            // Loops back to back until the attempt is stopped or a valid cid reply
                            // sets receiveCIDFlag to 1.
                            while (isSending && receiveCIDFlag != 1) {
                                Cooee.send(ssid, password, mLocalIp);
                            }
                            mThreadSemaphore.release();
                            System.out.println("End Thread");

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                };
                mSendThread.start();
                // Clears a flag that may remain at 1 from an earlier attempt, so the new loop and
                // the next cid reply are both accepted.
                receiveCIDFlag = 0;
            }
        } else {
            // Second call while sending: ends the loop at its next check and drops the reference.
            isSending = false;
            mSendThread = null;
        }

    }

    /**
     * Stops both send loops through isSending and resets receiveCIDFlag; the listener socket stays
     * open, so callers that want the port freed also call unregisterUdpSocket.
     */
    private void stopSend() {
        myProgressbar.clearProgress();
        System.out.println("_____________________");
        isSending = false;
        mSendThread = null;
        mPhoneNumberSendThread = null;
        receiveCIDFlag = 0;
        System.out.println("+++++++++++++++++++++++");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs when the round progress bar reports its end, which is treated as a timeout: sending
     * stops and the connect-fail page at index 2 is shown.
     */
    @Override
    public void onProgressEnd() {
        System.out.println("******1********");
        stopSend();
        mViewPage.setCurrentItem(2, false);
    }

    /**
     * Tracks Wi‑Fi changes while the screen is open; disabling Wi‑Fi blocks the start button, and
     * a Wi‑Fi connection refreshes state and re-enables it.
     */
    class WifiBroadRecever extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                Log.e("TAG", "wifiState:" + wifiState);
                // Only the disabled state is acted on; enabling Wi‑Fi alone does not re-enable the
                // button, which waits for the connection event below.
                if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                    tv_noWifi.setVisibility(View.VISIBLE);
                    btn_start.setEnabled(false);
                }
            }
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                // Reads from connManager, which updateWifiInfo sets before registering this
                // receiver.
                NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
                if (networkInfo != null) {
                    Log.e("TAG", "NetworkInfo:" + networkInfo.getType() + "--" + networkInfo.getState());
                    if (NetworkInfo.State.CONNECTED == networkInfo.getState() && networkInfo.isAvailable()) {
                        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            mWifiInfo = mWifiManager.getConnectionInfo();
                            // Refreshes the field that getWIFISSID reads; the local variable of
                            // the same name would otherwise shadow it.
                            SmartConfigActivity.this.networkInfo = connManager.getActiveNetworkInfo();
                            WIFI_send_Connect_SSID = getWIFISSID();
                            // An empty name, as on API 27 when no extra info is present, leaves
                            // whatever the user typed in the SSID box.
                            if (!WIFI_send_Connect_SSID.equals("")) {
                                mConnectshow.setText(WIFI_send_Connect_SSID);
                            }
                            // Refreshes the address that the next Cooee loop captures, so a
                            // reconnect on a new network sends the current IP.
                            mLocalIp = mWifiInfo.getIpAddress();
                            Log.i("TAG", "IP：" + mLocalIp);
                            btn_start.setEnabled(true);
                            tv_noWifi.setVisibility(View.GONE);
                        }
                    } else {
                        Log.i("TAG", networkInfo.getExtraInfo() + "断开");
                    }
                }
            }
        }

    }

}
