/*
 * Binds a list of registered faces (FaceRegModul) to list rows that show each face's album user id
 * and name, with delete and edit buttons. Rows are recycled through a ViewHolder stored in the
 * row's tag. Each button's tag holds its row position, and clicks go to the FaceNameEditCallback
 * passed in at construction. The AdapterInterface methods change the list inside a Runnable given
 * to ThreadUtils.runOnUIThread with this adapter's Handler, and each Runnable calls
 * notifyDataSetChanged after the change.
 */
package com.evrino.hugo.face.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evrino.hugo.R;
import com.evrino.hugo.face.modul.FaceRegModul;
import com.evrino.hugo.listener.AdapterInterface;
import com.evrino.hugo.util.ThreadUtils;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class FaceRegAdapter extends BaseAdapter implements AdapterInterface, View.OnClickListener {

    private Context mContext;//上下文
    /**
     * Starts as an empty LinkedList, so getCount and the update methods work before any data
     * arrives.
     */
    private List<FaceRegModul> mDatas = new LinkedList<>();
    private LayoutInflater mInflater; //转换器
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the adapter, so the
     * adapter should be built on the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * Receives every delete and edit click. onClick does not check it for null, so a null callback
     * fails on the first click.
     */
    private FaceNameEditCallback faceNameEditCallback;

    public FaceRegAdapter(Context context,FaceNameEditCallback faceNameEditCallback) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.faceNameEditCallback=faceNameEditCallback;
    }


    @Override
    public int getCount() {
        if (mDatas == null)
            return 0;
        return mDatas.size();
    }

    @Override
    public FaceRegModul getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View view;

        if (convertView == null) {
            // Inflating with the parent and false takes layout params from the list without
            // attaching the row twice.
            view = LayoutInflater.from(this.mContext).inflate(R.layout.item_face_manage, parent, false);

            // 提高listview的效率, 新建一个viewHolder对象, 保存里面的条目的textView, 然后用setTag()方法添加到View, 以后直接用getTag()获取viewHolder
            viewHolder = new ViewHolder();
            viewHolder.content = (ViewGroup) view;
            viewHolder.tv_face_id = (TextView) view.findViewById(R.id.tv_face_id);
            viewHolder.tv_face_name = (TextView) view.findViewById(R.id.tv_face_name);

            viewHolder.img_face_delete = (ImageButton)view.findViewById(R.id.img_face_delete);


            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }

        // Concatenating with an empty string turns a number or null into text, so a null name
        // shows as "null".
        viewHolder.tv_face_id.setText(""+mDatas.get(position).getAlbum_userid());
        viewHolder.tv_face_name.setText(""+mDatas.get(position).getName());

        // Listeners and tags are set again on every bind, because a recycled row still carries the
        // previous row's position.
        viewHolder.img_face_delete.setOnClickListener(this);
        // The boxed position lets the callback tell which row was clicked by reading v.getTag().
        viewHolder.img_face_delete.setTag(position);
        // The edit button is not in the ViewHolder, so it is found again on each bind.
        view.findViewById(R.id.img_face_edit).setOnClickListener(this);
        view.findViewById(R.id.img_face_edit).setTag(position);

        return view;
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
                if (mDatas != null) {
                    // The list must hold FaceRegModul items, because the cast is not checked at
                    // runtime.
                    mDatas.addAll((Collection<? extends FaceRegModul>) dataList);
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
                if (mDatas != null) {
                    // From here on the adapter holds the caller's list itself, so later add or
                    // clear calls change that list.
                    mDatas = (List<FaceRegModul>) dataList;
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
                if (mDatas != null) {
                    mDatas.clear();
                    notifyDataSetChanged();
                }
            }
        });
    }


    /** 条目控件的 ViewHolder 类 */
    public class ViewHolder {
        public TextView tv_face_id;
        public TextView tv_face_name;

        public ViewGroup content;

        public ImageButton img_face_delete;
    }


    /**
     * 事件点击回调
     */
    @Override
    public void onClick(View v) {
        // Dispatches by view id. The view passed to the callback still carries its position tag.
        switch (v.getId()) {
            case R.id.img_face_delete:
                faceNameEditCallback.faceDelete(v);//删除
                break;
            case R.id.img_face_edit:
                faceNameEditCallback.faceEdit(v);
                break;
            default:
                break;
        }
    }

    /**
     * face回调
     */
    public interface FaceNameEditCallback{
        void faceEdit(View v);//点击回调
        void faceDelete(View v); //删除
    }

}
