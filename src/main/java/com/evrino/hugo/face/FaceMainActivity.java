/*
 * Shows the face-recognition names stored on a device and lets the user add, rename or delete
 * them, using the shared SSUDP client from Global. onResume registers a stream listener and sends
 * a name query. Each face-manage reply is cut out of the stream buffer as a JSON string and posted
 * to the handler, and messageProcess dispatches it by its "cmd" field. Requests that show the wait
 * dialog also call dialogOverTime, so either a reply or the delayed message 17 closes that dialog.
 * A successful rename or delete sends a new query, and a query reply refills the adapter and
 * prunes the local album folder to match.
 */
package com.evrino.hugo.face;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrino.hugo.BaseAppCompatActivity;
import com.evrino.hugo.Global;
import com.evrino.hugo.R;
import com.evrino.hugo.face.adapter.FaceRegAdapter;
import com.evrino.hugo.face.modul.FaceRegModul;
import com.evrino.hugo.face.util.FaceConstent;
import com.evrino.hugo.util.DataUtils;
import com.evrino.hugo.view.CustomDialog;
import com.evrino.hugo.view.HubbleAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

import www.glinkwin.com.glink.common.FilePathManager;
import www.glinkwin.com.glink.common.JCType;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPConst;

/**
 * Implements FaceNameEditCallback so that the adapter's row buttons call back into faceEdit and
 * faceDelete here.
 */
public class FaceMainActivity extends BaseAppCompatActivity implements View.OnClickListener, FaceRegAdapter.FaceNameEditCallback {

    private LinearLayout layout_left;
    private TextView back_title;
    private ImageView left_img;
    private TextView center_title;
    private ImageView img_right;
    /**
     * Replaced as a whole by each album query response. The same list is handed to the adapter and
     * to updateFiles.
     */
    private List<FaceRegModul> myData = new ArrayList<>();
    HubbleAlertDialog hubbleAlertDialog;
    Handler handler;
    SSUDPClient mClient;

    /**
     * Holds the record parsed from the last successful add_name_response, which is also passed to
     * FaceModelActivity.
     */
    private FaceRegModul faceRegModul;
    boolean isNewName = false;

    /**
     * Kept in a field because the dialog's own Cancel and OK buttons must dismiss it. Each call to
     * showAddNameDialog reassigns it.
     */
    AlertDialog AddNameAlertDialog;
    ListView lv_name;
    FaceRegAdapter mAdapter;

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_face_main);
    }

    @Override
    protected void setUpView() {
        // This Handler is bound to the looper of the thread running setUpView. What 17 is the
        // timeout posted by dialogOverTime, and every other message goes to messageProcess.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 17) {
                    hubbleAlertDialog.dismiss();
                } else {
                    messageProcess(msg);
                }
            }
        };


        // The order matters because initEvent attaches listeners to layout_left, img_right and
        // lv_name. Those views are only set by initTitle and initView.
        initGlink();
        initTitle();
        initView();
        initEvent();
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {

    }

    private void initGlink() {
        mClient = Global.getInstance().getSsudpClient();
    }

    private void dialogOverTime() {
        // The timeout is 5000 ms after the request; a new request drops the earlier one's. A reply
        // that comes first closes the dialog in messageProcess.
        handler.removeMessages(17);
        handler.sendEmptyMessageDelayed(17, 5000);
    }

    /**
     * Every message closes the wait dialog first, even one with an unknown cmd. A timeout already
     * queued is not removed, so it dismisses the dialog again later. Rename and delete replies
     * only re-query on success, so a failure leaves the list as it was.
     */
    private void messageProcess(Message msg) {
        if (hubbleAlertDialog != null) {
            hubbleAlertDialog.dismiss();
        }

        if (msg.what == FaceConstent.FACE_REG_FLAG) {
            Bundle data = msg.getData();
            String result = data.getString("result");
            JSONObject jsonObject = null;
            try {
                // A parse failure or a missing "cmd" field throws JSONException. The catch below
                // then drops the whole message.
                jsonObject = new JSONObject(result);
                if (jsonObject.getString("cmd").equals(FaceConstent.album_name_query_response)) {
                    myData = FaceConstent.extract_album_name_query_response(jsonObject);
                    mAdapter.setDataAndUpdateUI(myData);
                    updateFiles(myData);

                } else if (jsonObject.getString("cmd").equals(FaceConstent.chgname_response)) {
                    if (FaceConstent.extract_chgname_response(jsonObject)) {
                        initData();
                    }
                } else if (jsonObject.getString("cmd").equals(FaceConstent.delete_name_response)) {
                    if (FaceConstent.extract_delete_name_response(jsonObject)) {
                        initData();
                    }
                } else if (jsonObject.getString("cmd").equals(FaceConstent.add_name_response)) {
                    // getJSONObject and getInt throw if "metadata" or "status" is absent. This
                    // inner catch swallows that, so no screen opens and no toast is shown.
                    try {
                        if (jsonObject.getJSONObject("metadata").getInt("status") == 2) {
                            Toast.makeText(this, getString(R.string.face_register_error), Toast.LENGTH_SHORT).show();
                        } else {
                            // A null result means the reply could not be turned into a record.
                            // Otherwise the record goes both into Global and into the extras under
                            // "faRegModul", the same way a list tap does.
                            faceRegModul = FaceConstent.extract_add_name_response(jsonObject);
                            if (faceRegModul != null) {
                                Global.getInstance().setFaceRegModul(faceRegModul);
                                Intent intent = new Intent();
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("faRegModul", faceRegModul);
                                intent.putExtras(bundle);
                                intent.setClass(this, FaceModelActivity.class);
                                startActivity(intent);
                            } else {
                                Toast.makeText(this, getString(R.string.setting_device_pairing_fail), Toast.LENGTH_SHORT).show();
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //查询到的人员都在“/mnt/UDISK/facerec/album/jpg/userid”目录下
    //要统一文件目录，删除其它文件
    private void updateFiles(List<FaceRegModul> myData) {

        // The base folder is the user folder for the default camera id, so each camera has its own
        // local album copy.
        String path = FilePathManager.getInstance().getUsrPath(DataUtils.get_DefaultCamStrcid(this));
        // substring(10) strips the 10-character "/mnt/UDISK" prefix, so albumsDir becomes path +
        // "/facerec/album/jpg/". The device path is kept under the user's local folder.
        String albumsDir = path + "/mnt/UDISK/facerec/album/jpg".substring(10) + "/";
        File file = new File(albumsDir);
        // Any entry here whose absolute path is not albumsDir + a queried album_userid gets deleted.
        // An empty myData therefore deletes every entry. A missing folder gives null, and nothing
        // is done.
        File[] files = file.listFiles();
        if (files != null) {
            // Each local entry is checked against every queried name, comparing absolute paths so
            // that path spelling does not matter. For example, with user ids 1 and 3 queried and
            // folders 1, 2 and 3 present, only 2 is deleted.
            for (int j = 0; j < files.length; j++) {
                System.out.println(files[j].getAbsolutePath());
                boolean isNeedToDelete = true;//首先认为需要删除此文件
                for (int i = 0; i < myData.size(); i++) {
                    System.out.println(new File(albumsDir + myData.get(i).getAlbum_userid()).getAbsolutePath());
                    if (files[j].getAbsolutePath().equals(new File(albumsDir + myData.get(i).getAlbum_userid()).getAbsolutePath())) {
                        isNeedToDelete = false;
                        break;
                    }
                }
                if (isNeedToDelete) {
                    FilePathManager.DeleteFile(files[j]);

                }

            }
        }

    }


    private void initView() {
        lv_name = (ListView) findViewById(R.id.lv_name);
        // The activity is passed as the edit/delete callback, which is why it implements
        // FaceNameEditCallback.
        mAdapter = new FaceRegAdapter(this, this);
        lv_name.setAdapter(mAdapter);
        hubbleAlertDialog = new HubbleAlertDialog(this, getString(R.string.Please_wait));
    }

    private void initEvent() {
        layout_left.setOnClickListener(this);
        img_right.setOnClickListener(this);

        // A row tap opens FaceModelActivity with that row's record, through both Global and the
        // intent extras.
        lv_name.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FaceRegModul faceRegModul = mAdapter.getItem(position);
                Global.getInstance().setFaceRegModul(faceRegModul);
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("faRegModul", faceRegModul);
                intent.putExtras(bundle);
                intent.setClass(FaceMainActivity.this, FaceModelActivity.class);
                startActivity(intent);
            }
        });

    }

    /**
     * Sends the name query. The reply comes back through mOnStreamRecvedListener and
     * messageProcess, where album_name_query_response rebuilds the list. The method is called on
     * every resume and after a successful rename or delete.
     */
    private void initData() {
        //查询名字
        hubbleAlertDialog.show();
        mClient.setFaceRegJson(FaceConstent.album_name_query());
        dialogOverTime();
    }

    private void TestData() {
        for (int i = 0; i < 5; i++) {
            FaceRegModul faceRegModul = new FaceRegModul();
            faceRegModul.setAlbum_userid(i);
            faceRegModul.setName("name" + i);
            myData.add(faceRegModul);
        }
        mAdapter.setDataAndUpdateUI(myData);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is added before initData sends the query, so the reply cannot arrive
        // unheard. Between onPause and the next onResume, replies are not delivered here.
        SSUDPClientGroup.getInstance().addOnStreamRecvedListener(mOnStreamRecvedListener);
        initData();

    }

    @Override
    public void onPause() {

        super.onPause();
        SSUDPClientGroup.getInstance().removeOnStreamRecvedListener(mOnStreamRecvedListener);
    }

    /**
     * The listener posts the result to the handler instead of touching views or the adapter, so
     * all UI work runs on the handler's thread.
     */
    private SSUDPClientGroup.OnStreamRecvedListener mOnStreamRecvedListener = new SSUDPClientGroup.OnStreamRecvedListener() {
        @Override
        public void OnStreamRecved(SSUDPClient client) {

            // Streams from any other client in the group are ignored.
            if (client != mClient) return;

            if (client.stream.type == SSUDPConst.TAGID_CMD_FACE_MANAGE) {
                // The first 4 bytes form a header whose int value, shifted right by 8, gives the
                // payload length. For example, a header value of 25600 gives count 100, so buffer
                // bytes 4 to 103 become the JSON text.
                int count = JCType.byte2int(client.stream.buffer, 0) >> 8;
                // The payload must fit after the 4-byte header, or new String would throw. A
                // header with its top bit set shifts to a negative count and is dropped here as
                // well.
                if (count < 0 || count > client.stream.buffer.length - 4) {
                    return;
                }
                Message message = Message.obtain();
                message.what = FaceConstent.FACE_REG_FLAG;
                Bundle bundleResult = new Bundle();
                message.setData(bundleResult);
                // The bytes are decoded with the platform's default charset.
                bundleResult.putString("result", new String(client.stream.buffer, 4, count));
                handler.sendMessage(message);
            }
        }
    };


    /**
     * The left image serves as the back control, with its text hidden, and the right image is the
     * add button.
     */
    private void initTitle() {
        layout_left = (LinearLayout) findViewById(R.id.layout_left);
        back_title = (TextView) findViewById(R.id.back_title);
        left_img = (ImageView) findViewById(R.id.left_img);
        center_title = (TextView) findViewById(R.id.center_title);
        img_right = (ImageView) findViewById(R.id.img_right);

        left_img.setVisibility(View.VISIBLE);
        back_title.setVisibility(View.INVISIBLE);
        img_right.setVisibility(View.VISIBLE);
        img_right.setImageResource(R.drawable.ic_img_add_manual_white);

        back_title.setText(getResources().getString(R.string.back));
        center_title.setText(getString(R.string.setting_facemanager_title));
    }


    /**
     * The back area closes the screen, and the add image opens the add-name dialog.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_left:
                finish();
                break;
            case R.id.img_right:
                faceAdd();
                break;
            default:
                break;
        }
    }

    /**
     * Empty input is ignored. Unlike adding a name, renaming has no letter filter and no length
     * check, and it shows no wait dialog or timeout. The list only refreshes once a successful
     * chgname_response arrives.
     */
    public void showEditNameDialog(final FaceRegModul faceEditModul) {
        final EditText et = new EditText(this);
        et.setPadding(10, 0, 10, 0);
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle(getString(R.string.Edit));
        builder.setContentView(et);
        builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!et.getText().toString().equals("")) {
                    mClient.setFaceRegJson(FaceConstent.chgname_request(faceEditModul.getAlbum_userid(), et.getText().toString()));
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * A new dialog is built on each call. Because it is not cancelable, only its own Cancel and OK
     * buttons close it.
     */
    public void showAddNameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = (LayoutInflater)FaceMainActivity.this.getSystemService(FaceMainActivity.this.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.hugo_et_dialog,null);
        builder.setView(dialogView);


        builder.setCancelable(false);
        AddNameAlertDialog = builder.create();

        TextView mMessageOneTextView = (TextView) dialogView.findViewById(R.id.hugo_et_alert_dialog_messageone);
        TextView mMessageTwoTextView = (TextView) dialogView.findViewById(R.id.hugo_et_alert_dialog_messagetwo);
        mMessageTwoTextView.setText(getString(R.string.face_Add_new_face));

        final EditText mNameEditText = (EditText) dialogView.findViewById(R.id.hugo_et_edittext);
        mNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Non-letters are stripped as the user types; for example, "Ann 2" becomes "Ann".
                // setText fires this callback again, but the second pass finds nothing to change,
                // so it stops. The cursor is then moved to the end.
                String editable = mNameEditText.getText().toString();
                String filtered = stringEnFilter(editable);
                if (!editable.equals(filtered)) {
                    mNameEditText.setText(filtered);
                }
                mNameEditText.setSelection(mNameEditText.length());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        Button mHugoCancelButton = (Button) dialogView.findViewById(R.id.hugo_et_cancel_button);
        Button mHugoOKButton = (Button) dialogView.findViewById(R.id.hugo_et_ok_button);
        mHugoCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddNameAlertDialog.dismiss();
            }
        });

        mHugoOKButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // Empty input is silently ignored. The length is checked after filtering: "A" shows
            // the error toast, while "Anna" sends add_name_request, shows the wait dialog and
            // starts the timeout. A successful reply then opens FaceModelActivity from
            // messageProcess.
            if(!mNameEditText.getText().toString().equals("")){
                if (mNameEditText.getText().toString().length() >= 2 && mNameEditText.getText().toString().length() <= 25) {
                    mClient.setFaceRegJson(FaceConstent.add_name_request(mNameEditText.getText().toString()));
                    AddNameAlertDialog.dismiss();
                    hubbleAlertDialog.show();
                    dialogOverTime();
                } else{
                    Toast.makeText(FaceMainActivity.this,getString(R.string.face_edit_error),Toast.LENGTH_SHORT).show();
                }

            }
            }
        });


        AddNameAlertDialog.show();
    }


    /**
     * The pattern is compiled on every call and removes each character outside A–Z and a–z. For
     * example, "Jo-hn 3" gives "John".
     */
    public String stringEnFilter(String str) throws PatternSyntaxException {
        String regEx = "[^a-zA-Z]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.replaceAll("").trim();
    }

    /**
     * 增加一个名字
     */
    public void faceAdd() {
        showAddNameDialog();
    }

    @Override
    public void faceEdit(View view) {
        // The clicked view's tag is read as the row's position in the adapter.
        FaceRegModul faceEditModul = mAdapter.getItem((int) view.getTag());
        showEditNameDialog(faceEditModul);
    }

    @Override
    public void faceDelete(View view) {
        showDeleteConfirmDialog(view);
    }

    /**
     * Asks for confirmation, naming the person to be removed. OK sends the delete request with the
     * wait dialog and timeout, and a successful reply re-queries the list.
     */
    private void showDeleteConfirmDialog(final View view) {
        final FaceRegModul faceEditModul = mAdapter.getItem((int) view.getTag());
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.MyAlertDialogStyle);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.Note));
        builder.setMessage(getString(R.string.face_remove_name_tips) + faceEditModul.getName() + ".");
        builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mClient.setFaceRegJson(FaceConstent.delete_name_request(faceEditModul));
                hubbleAlertDialog.show();
                dialogOverTime();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }


}
