/*
 * Shows a dialog for choosing a device's recording duration over the shared SSUDP client. Once the
 * activity is created, it registers a stream listener, takes the global client and queries the
 * current duration. A reply is copied out of the stream buffer into a Message, and a Handler
 * parses it and checks the radio button for the nearest option not below that value. Tapping a
 * duration sends a set request in seconds and then dismisses the dialog.
 */
package com.evrino.hugo.look.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.evrino.hugo.Global;
import com.evrino.hugo.R;

import org.json.JSONException;
import org.json.JSONObject;

import www.glinkwin.com.glink.common.JCType;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPConst;

public class RecordSetDialogFragment extends DialogFragment implements View.OnClickListener
{

    View view;
    private RadioGroup fragment_record_dialog_rg;
    RadioButton fragment_record_dialog_rb_10;
    RadioButton fragment_record_dialog_rb_1800;
    RadioButton fragment_record_dialog_rb_30;
    RadioButton fragment_record_dialog_rb_300;
    RadioButton fragment_record_dialog_rb_3600;
    RadioButton fragment_record_dialog_rb_60;
    RadioButton fragment_record_dialog_rb_900;

    /**
     * Assigned in initGlink, so it is null until onActivityCreated; every send goes through it.
     */
    private SSUDPClient mClient;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE,android.R.style.Theme_Holo_Light_Dialog_MinWidth);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view=inflater.inflate(R.layout.fragment_monitor_record_dialog,container,false);
        initView();
        initEvent();
        return view;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run before initDuration, which sends through the client assigned here.
        initGlink();
        initDuration();
    }
    //初始化时长
    private void initDuration(){
        JSONObject jsonObject=new JSONObject();
        try{
            // The query uses a fixed cmd_id of 123, and the handler matches the reply by stream
            // tag rather than by this id.
            jsonObject.put("cmd","vdrd_time_get_request");
            jsonObject.put("cmd_id",123);
        }catch (Exception e){
            e.printStackTrace();
        }
        mClient.sendJSon(SSUDPConst.TAGID_VD_RD_TM_GET,jsonObject.toString());
    }
    //初始化Glink
    private void initGlink(){
        SSUDPClientGroup.getInstance().addOnStreamRecvedListener(mOnStreamRecvedListener);
        mClient= Global.getInstance().getSsudpClient();
    }
    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the reply listener, so a reply arriving after this point is not handled by
        // this dialog.
        SSUDPClientGroup.getInstance().removeOnStreamRecvedListener(mOnStreamRecvedListener);
    }

    private SSUDPClientGroup.OnStreamRecvedListener mOnStreamRecvedListener=new SSUDPClientGroup.OnStreamRecvedListener() {
        @Override
        public void OnStreamRecved(SSUDPClient client) {
            // Streams from every client in the group arrive here, and only the client this dialog
            // uses is processed.
            if (client!=mClient)
                return;
            // The int read from the first four bytes, shifted right by 8 bits, gives the payload
            // length; a header of 2560 means 10 bytes starting at offset 4. A negative length, or
            // one that would run past the buffer end, drops the stream.
            int bufferSize = JCType.byte2int(client.stream.buffer, 0) >> 8;
            if (bufferSize < 0 || bufferSize > client.stream.buffer.length - 4)
                return;
            Message message = Message.obtain();
            // The stream type becomes the message code, so the handler can pick out duration-query
            // acknowledgements.
            message.what=client.stream.type;

            Bundle bundle=new Bundle();
            message.setData(bundle);
            // The payload is decoded into a String here with the platform default charset, so the
            // handler does not read client.stream.buffer later.
            bundle.putString("result",new String(client.stream.buffer,4,bufferSize));
            myHandler.sendMessage(message);
        }
    };
    /**
     * Built with the no-argument constructor, so messages run on the looper of the thread that
     * creates the fragment.
     */
    private Handler myHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Only duration-query replies are parsed; any other type, including set-request
            // replies, goes straight to the superclass.
            if (msg.what==SSUDPConst.TAGID_VD_RD_TM_GET_ACK){
                try {
                    JSONObject jsonObject=new JSONObject(msg.getData().getString("result"));
                    // A missing or unreadable "duration" raises JSONException, which is logged and
                    // leaves the buttons unchanged.
                    int duration =jsonObject.getInt("duration");
                    checkDurationOption(duration);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            super.handleMessage(msg);
        }
    };
    //加载RadioButton状态
    private void checkDurationOption(int Duration){
        // Checks the smallest option not below the reported seconds: 200 checks the 300-second
        // button, 10 or less checks the 10-second one, and anything above 3600 checks nothing.
        if(Duration <= 10)
        {

            fragment_record_dialog_rb_10.setChecked(true);
        }
        else if (Duration <= 30) {
            fragment_record_dialog_rb_30.setChecked(true);
        }
        else if (Duration <= 60) {
            fragment_record_dialog_rb_60.setChecked(true);
        }
        else if (Duration <= 300) {
            fragment_record_dialog_rb_300.setChecked(true);
        }
        else if (Duration <= 900) {
            fragment_record_dialog_rb_900.setChecked(true);
        }
        else if (Duration <= 1800) {
            fragment_record_dialog_rb_1800.setChecked(true);
        }
        else if (Duration <= 3600) {
            fragment_record_dialog_rb_3600.setChecked(true);
        }
    }
    //设置点击事件
    private void initEvent() {
        fragment_record_dialog_rb_10.setOnClickListener(this);
        fragment_record_dialog_rb_30.setOnClickListener(this);
        fragment_record_dialog_rb_60.setOnClickListener(this);
        fragment_record_dialog_rb_300.setOnClickListener(this);
        fragment_record_dialog_rb_900.setOnClickListener(this);
        fragment_record_dialog_rb_1800.setOnClickListener(this);
        fragment_record_dialog_rb_3600.setOnClickListener(this);
    }
    //设置录制时长
    public void setRecordingDuration(int Duration){
        // Builds the set request with the same fixed cmd_id and the duration in seconds. No reply
        // is awaited or read here.
        JSONObject sendjson = new JSONObject();
        try
        {
            sendjson.put("cmd","vdrd_time_set_request");
            sendjson.put("cmd_id",123);
            sendjson.put("duration",Duration);
        }catch(Exception e){
            e.printStackTrace();
        }
        mClient.sendJSon(SSUDPConst.TAGID_VD_RD_TM_SET,sendjson.toString());
    }
    /**
     * 获取View
     */
    private void initView() {
        fragment_record_dialog_rg=(RadioGroup)view.findViewById(R.id.fragment_record_dialog_rg);
        fragment_record_dialog_rb_10= (RadioButton) view.findViewById(R.id.fragment_record_dialog_rb_10);
        fragment_record_dialog_rb_30= (RadioButton) view.findViewById(R.id.fragment_record_dialog_rb_30);
        fragment_record_dialog_rb_60= (RadioButton) view.findViewById(R.id.fragment_record_dialog_rb_60);
        fragment_record_dialog_rb_300= (RadioButton) view.findViewById(R.id.fragment_record_dialog_rb_300);
        fragment_record_dialog_rb_900= (RadioButton) view.findViewById(R.id.fragment_record_dialog_rb_900);
        fragment_record_dialog_rb_1800= (RadioButton) view.findViewById(R.id.fragment_record_dialog_rb_1800);
        fragment_record_dialog_rb_3600= (RadioButton) view.findViewById(R.id.fragment_record_dialog_rb_3600);
    }

    @Override
    public void onClick(View view) {
        // Each button id maps to the seconds it sends; the values match the numbers in the ids.
        switch (view.getId())
        {
            case R.id.fragment_record_dialog_rb_10:
                setRecordingDuration(10);
                break;
            case R.id.fragment_record_dialog_rb_30:
                setRecordingDuration(30);
                break;
            case R.id.fragment_record_dialog_rb_60:
                setRecordingDuration(60);
                break;
            case R.id.fragment_record_dialog_rb_300:
                setRecordingDuration(300);
                break;
            case R.id.fragment_record_dialog_rb_900:
                setRecordingDuration(900);
                break;
            case R.id.fragment_record_dialog_rb_1800:
                setRecordingDuration(1800);
                break;
            case R.id.fragment_record_dialog_rb_3600:
                setRecordingDuration(3600);
                break;
            default:
                break;
        }
        // Runs for every click, including ids not matched above, so the dialog closes after each
        // choice once the set request has been handed to the client.
        this.dismiss();
    }

}
