/*
 * Shows a settings dialog that reads and sets a device's recording duration over the shared SSUDP
 * client and toggles a stored picture-in-picture preference. After the view is built,
 * onActivityCreated registers a stream listener, takes the global client and sends a duration
 * query. Replies on that listener are copied into Messages for a Handler, which parses the reply
 * and checks the matching radio button. Tapping a duration button sends a set request with that
 * many seconds. The switch saves 1 or 0 through DataUtils and passes the same value to the
 * attached context, which must implement OnFragmentInteractionListener.
 */
package com.evrino.hugo.look.fragment;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Switch;

import com.evrino.hugo.Global;
import com.evrino.hugo.R;
import com.evrino.hugo.util.DataUtils;

import org.json.JSONException;
import org.json.JSONObject;

import www.glinkwin.com.glink.common.JCType;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPConst;

public class MoniterSetDialogFragment extends DialogFragment implements View.OnClickListener{

    /**
     * Root view inflated in onCreateView; initView looks up every child through it.
     */
    View view;
    RadioButton fragment_record_dialog_rb_10;
    RadioButton fragment_record_dialog_rb_1800;
    RadioButton fragment_record_dialog_rb_30;
    RadioButton fragment_record_dialog_rb_300;
    RadioButton fragment_record_dialog_rb_3600;
    RadioButton fragment_record_dialog_rb_60;
    RadioButton fragment_record_dialog_rb_900;
    private Switch sw_picture;
    /**
     * Assigned in initGlink, so it is null until onActivityCreated and must not be used before
     * then.
     */
    private SSUDPClient mClient;
    private OnFragmentInteractionListener mListener;


    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Material_Light_Dialog_MinWidth);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view=inflater.inflate(R.layout.fragment_monitor_setconfig_dialog,container,false);
        // initView runs before initEvent, so the switch's initial setChecked happens before its
        // change listener exists and neither writes the preference nor notifies the host.
        initView();
        initEvent();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initGlink must come first because it assigns mClient, which initDuration sends through.
        initGlink();
        initDuration();
    }
    //初始化时长
    private void initDuration(){
        JSONObject jsonObject=new JSONObject();
        try{
            // The query carries a fixed cmd_id of 123. The reply is recognised by its stream tag
            // in the handler, not by this id.
            jsonObject.put("cmd","vdrd_time_get_request");
            jsonObject.put("cmd_id",123);
        }catch (Exception e){
            e.printStackTrace();
        }
        mClient.sendJSon(SSUDPConst.TAGID_VD_RD_TM_GET,jsonObject.toString());
    }
    //初始化Glink
    private void initGlink(){
        // Paired with the removal in onPause; onResume adds it again (a second add is ignored).
        SSUDPClientGroup.getInstance().addOnStreamRecvedListener(mOnStreamRecvedListener);
        mClient=Global.getInstance().getSsudpClient();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Re-registers after onPause removed the listener, so replies are received again when the
        // dialog returns to the foreground.
        SSUDPClientGroup.getInstance().addOnStreamRecvedListener(mOnStreamRecvedListener);
    }
    @Override
    public void onPause() {
        super.onPause();
        SSUDPClientGroup.getInstance().removeOnStreamRecvedListener(mOnStreamRecvedListener);
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Precondition: the hosting context must implement the listener, or attaching fails with a
        // RuntimeException.
        if(context instanceof OnFragmentInteractionListener){
            mListener=(OnFragmentInteractionListener)context;
        } else {
            throw new RuntimeException(context.toString()+" must implement OnFragmentInteractionListener");
        }
    }

    private SSUDPClientGroup.OnStreamRecvedListener mOnStreamRecvedListener=new SSUDPClientGroup.OnStreamRecvedListener() {
        @Override
        public void OnStreamRecved(SSUDPClient client) {
            // The group delivers streams from every client, and only the client this dialog sends
            // through is handled.
            if (client!=mClient)
                return;
            // The first four bytes hold a header whose int value, shifted right by 8 bits, is the
            // payload length. For example, a header of 2560 gives 10 bytes read from offset 4. The
            // shift keeps a negative header negative, and the next check rejects that along with
            // any length that would run past the buffer end.
            int bufferSize = JCType.byte2int(client.stream.buffer, 0) >> 8;
            if (bufferSize < 0 || bufferSize > client.stream.buffer.length - 4)
                return;
            Message message = Message.obtain();
            // The stream type becomes the message code, which the handler compares with the
            // duration-query acknowledgement tag.
            message.what=client.stream.type;

            Bundle bundle=new Bundle();
            message.setData(bundle);
            // The payload is copied into a String here, using the platform default charset, so the
            // handler works on that copy rather than on client.stream.buffer.
            bundle.putString("result",new String(client.stream.buffer,4,bufferSize));
            myHandler.sendMessage(message);
        }
    };
    /**
     * Created with the no-argument constructor, so it handles messages on the looper of the thread
     * that instantiates the fragment.
     */
    private Handler myHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Only duration-query replies are handled; any other message type, including replies
            // to set requests, goes straight to the superclass.
            if (msg.what==SSUDPConst.TAGID_VD_RD_TM_GET_ACK){
                try {
                    JSONObject jsonObject=new JSONObject(msg.getData().getString("result"));
                    // getInt throws JSONException when "duration" is missing or cannot be read as
                    // an int; the catch only logs it and leaves the buttons unchanged.
                    int duration =jsonObject.getInt("duration");
                    checkDurationOption(duration);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            super.handleMessage(msg);
        }
    };
    /**
     * 获取录制时长
     */
    private void checkDurationOption(int Duration){
        // Checks the smallest option not below the reported seconds. For example, 45 checks the
        // 60-second button, 0 or a negative value checks 10, and anything above 3600 checks
        // nothing.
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

    private void initEvent() {
        fragment_record_dialog_rb_10.setOnClickListener(this);
        fragment_record_dialog_rb_30.setOnClickListener(this);
        fragment_record_dialog_rb_60.setOnClickListener(this);
        fragment_record_dialog_rb_300.setOnClickListener(this);
        fragment_record_dialog_rb_900.setOnClickListener(this);
        fragment_record_dialog_rb_1800.setOnClickListener(this);
        fragment_record_dialog_rb_3600.setOnClickListener(this);
        sw_picture.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                if (state){
                    // Saves 1 for on and 0 for off, the same values initView reads back to decide
                    // the switch's starting state.
                    DataUtils.setPictureInPictureMode(getContext(),1);
                    mListener.onFragmentInteraction(1);
                }else{
                    DataUtils.setPictureInPictureMode(getContext(),0);
                    mListener.onFragmentInteraction(0);
                }
            }
        });

    }

    /**
     * Sends the new duration in seconds with the same fixed cmd_id, and nothing here waits for or
     * reads a reply.
     */
    public void setRecordingDuration(int Duration){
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
        fragment_record_dialog_rb_10= (RadioButton) view.findViewById(R.id.fragment_record_dialog_rb_10);
        fragment_record_dialog_rb_30= (RadioButton) view.findViewById(R.id.fragment_record_dialog_rb_30);
        fragment_record_dialog_rb_60= (RadioButton) view.findViewById(R.id.fragment_record_dialog_rb_60);
        fragment_record_dialog_rb_300= (RadioButton) view.findViewById(R.id.fragment_record_dialog_rb_300);
        fragment_record_dialog_rb_900= (RadioButton) view.findViewById(R.id.fragment_record_dialog_rb_900);
        fragment_record_dialog_rb_1800= (RadioButton) view.findViewById(R.id.fragment_record_dialog_rb_1800);
        fragment_record_dialog_rb_3600= (RadioButton) view.findViewById(R.id.fragment_record_dialog_rb_3600);
        sw_picture=(Switch)view.findViewById(R.id.sw_picture) ;
        //设置
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {// 8.0
            // When the picture-in-picture app-op is not allowed, the switch is forced off and made
            // unclickable, whatever preference is stored.
            if (canEnterPiPMode()){
                int state= DataUtils.getPictureInPictureMode(getContext());
                if (state==1){
                    sw_picture.setChecked(true);
                }else{
                    sw_picture.setChecked(false);
                }
            }else{
                sw_picture.setChecked(false);
                sw_picture.setClickable(false);
            }
        }

    }

    /**
     * 当前app是否可以进入画中画模式
     *
     */
    public boolean canEnterPiPMode() {
        AppOpsManager appOpsManager= (AppOpsManager) getContext().getSystemService(Context.APP_OPS_SERVICE);
        // checkOpNoThrow returns a mode instead of throwing, and only MODE_ALLOWED counts, so any
        // other mode gives false. Outside an incoming binder call, Binder.getCallingUid returns
        // this app's own uid.
        int mode=appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Binder.getCallingUid(), getContext().getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }


    @Override
    public void onClick(View view) {
        // Each button id maps to the number of seconds it sends. The dialog stays open after a
        // choice.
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
    }

    /**
     * Implemented by the hosting context, which receives 1 when the switch is turned on and 0 when
     * it is turned off.
     */
    public interface OnFragmentInteractionListener{
        public void onFragmentInteraction(int pictureInPictureMode);
    }
}
