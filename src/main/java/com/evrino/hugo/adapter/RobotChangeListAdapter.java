/*
 * Shows a list of robots, one row per map in the caller's list. Each row shows the map's "strcid"
 * value as text and an icon picked by comparing "camera_sts" with the str_videoenable string
 * resource. Rows are sized to a quarter of the screen height and keep their child views in a
 * ViewHolder stored as the row's tag. The AdapterInterface methods post their list edits and
 * notifyDataSetChanged through ThreadUtils.runOnUIThread with the handler made at construction, so
 * the shared list is changed in those posted runnables.
 */
package com.evrino.hugo.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrino.hugo.R;
import com.evrino.hugo.listener.AdapterInterface;
import com.evrino.hugo.util.FileController;
import com.evrino.hugo.util.ThreadUtils;

import java.util.List;
import java.util.Map;

import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;

public class RobotChangeListAdapter extends BaseAdapter implements AdapterInterface {

    private List<Map<String , Object>> mDatas;
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * A Handler built with no Looper argument binds to the constructing thread's Looper, so the
     * adapter must be created on a thread that has one, or construction throws.
     */
    private Handler handler = new Handler();
    private FileController fileController;

    public RobotChangeListAdapter(Context context , List<Map<String , Object>> datas){
        // The list is kept by reference, so the add, set and clear methods below also change the
        // caller's list.
        this.mDatas = datas;
        this.mContext = context;
        mInflater = LayoutInflater.from(this.mContext);

        fileController = FileController.getInstance();
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position){
        // The id is just the position, so ids shift whenever the list is replaced or cleared.
        return position;
    }

    @Override
    public View getView(final int position , View convertView , ViewGroup parent){
        ViewHolder viewHolder = null ;
        if(convertView == null){
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_robot_list , parent , false);
            // Only newly inflated rows get this height and recycled rows keep it; with integer
            // division a screen height of 1920 gives 480 px rows.
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT , fileController.ScreenHeight(mContext)/4));
            viewHolder.robot_name = (TextView) convertView.findViewById(R.id.tv_robot_name);
            viewHolder.robot_sts = (ImageView) convertView.findViewById(R.id.img_robot_status);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The value is cast to String, so any other type stored under "strcid" throws
        // ClassCastException, and a missing key gives null text.
        String name = (String) mDatas.get(position).get("strcid");
        viewHolder.robot_name.setText(name);

        // equals is called on the map's value, so a row without "camera_sts" throws
        // NullPointerException; any value other than the resource string shows the offline icon.
        if(mDatas.get(position).get("camera_sts").equals(mContext.getResources().getString(R.string.str_videoenable))){
            viewHolder.robot_sts.setImageResource(R.drawable.ic_img_wifi_4);
        }
        else {
            viewHolder.robot_sts.setImageResource(R.drawable.ic_img_offline);
        }

        return convertView;
    }

    class ViewHolder{
        TextView robot_name;
        ImageView robot_sts;
    }

    /**
     * Indexes the static SSUDPClientGroup client list directly, so an index past its end throws
     * IndexOutOfBoundsException.
     */
    private boolean isConnect(int index) {
        return SSUDPClientGroup.clientArrayList.get(index).isConnected;
    }

    @Override
    public void updateUI() {
        ThreadUtils.runOnUIThread(handler, new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void addDataAndUpdateUI(final List<?> dataList) {
        ThreadUtils.runOnUIThread(handler, new Runnable() {
            @Override
            public void run() {
                // A null list is ignored and no refresh is triggered.
                if (dataList != null) {
                    // The unchecked cast is not checked at runtime; elements that are not maps
                    // only fail later in getView.
                    mDatas.addAll((List<Map<String, Object>>) dataList);
                    notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void setDataAndUpdateUI(final List<?> dataList) {
        ThreadUtils.runOnUIThread(handler, new Runnable() {
            @Override
            public void run() {
                if (dataList != null) {
                    // Clearing before adding means that passing this adapter's own list as
                    // dataList leaves it empty.
                    mDatas.clear();
                    mDatas.addAll((List<Map<String, Object>>) dataList);
                    notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void clearDataAndUpdateUI() {
        ThreadUtils.runOnUIThread(handler, new Runnable() {
            @Override
            public void run() {
                // The refresh is fired even if the list was already empty.
                mDatas.clear();
                notifyDataSetChanged();
            }
        });
    }
}
