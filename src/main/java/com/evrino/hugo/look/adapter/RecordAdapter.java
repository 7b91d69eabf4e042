/*
 * Backs a list view of recordings, one row per RecordMD, in one of two modes: in normal mode a row
 * tap is forwarded to the host as a position, and in edit mode a tap toggles that row's filename
 * in a selection set. getView resets each row to defaults, then applies the entry's name, size,
 * progress, type icon and downloading state. The host context receives both the click callbacks
 * and the updated selection set. openEdit and closeEdit flip the mode and empty the selection, and
 * rows only change on their next getView.
 */
package com.evrino.hugo.look.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrino.hugo.R;
import com.evrino.hugo.look.modul.RecordMD;
import com.evrino.hugo.look.view.DownloadProcess;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RecordAdapter extends BaseAdapter{

    private List<RecordMD> mRecord;
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Static, so one selection set is shared by every RecordAdapter instance. Entries are
     * filenames, so two records with the same filename are selected and unselected together.
     */
    private static Set<String> mSeleted=new HashSet();
    private selectCountListener listener;
    private boolean alowSelected=false;

    public boolean isAlowSelected() {
        return alowSelected;
    }

    public Set<String> getmSeleted() {
        return mSeleted;
    }

    /**
     * The context must implement selectCountListener, or the cast below throws ClassCastException.
     * The list is stored by reference.
     */
    public RecordAdapter(Context context, List<RecordMD> mRecord) {
        this.mRecord = mRecord;
        mInflater=LayoutInflater.from(context);
        this.mContext=context;
        listener=(selectCountListener)context;
    }

    /**
     * Implemented by the host context. selectSet gets the whole selection set after each toggle in
     * edit mode, and clickItem gets the tapped row's position in normal mode.
     */
    public interface selectCountListener{
        void selectSet(Set set);
        void clickItem(int position);
    }

    @Override
    public int getCount() {
        return mRecord.size();
    }

    @Override
    public RecordMD getItem(int i) {
        return mRecord.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final ViewHolder viewHolder;
        // Row views are recycled: the holder is built once per inflated view, stored as its tag
        // and fetched again on reuse.
        if (view==null){
            view=mInflater.inflate(R.layout.item_look_record,viewGroup,false);
            viewHolder=new ViewHolder();
            viewHolder.cbCheckBox=view.findViewById(R.id.cbCheckBox);
            viewHolder.img_type=view.findViewById(R.id.img_type);
            viewHolder.tv_record_name=view.findViewById(R.id.tv_record_name);
            viewHolder.tv_reocrd_size=view.findViewById(R.id.tv_reocrd_size);
            viewHolder.lv_progress=view.findViewById(R.id.lv_progress);
            viewHolder.tv_progress=view.findViewById(R.id.tv_progress);
            viewHolder.dp_progress=view.findViewById(R.id.dp_progress);
            view.setTag(viewHolder);
        }else {
            viewHolder=(ViewHolder)view.getTag();
        }
        //默认设置
        viewHolder.cbCheckBox.setChecked(false);
        // This reset, together with the unchecked box above, clears whatever a recycled view still
        // shows from the row it held before.
        viewHolder.cbCheckBox.setVisibility(View.GONE);
        viewHolder.lv_progress.setVisibility(View.GONE);
        viewHolder.img_type.setVisibility(View.VISIBLE);
        viewHolder.img_type.setImageResource(R.drawable.video_icon);
        viewHolder.tv_progress.setText("0%");
        viewHolder.dp_progress.setProcess(0);
        final String fileName=mRecord.get(position).getFilename();
        viewHolder.tv_record_name.setText(mRecord.get(position).getFilename());
        viewHolder.tv_reocrd_size.setText(sizeFromLong2Text(position));
        viewHolder.tv_progress.setText(mRecord.get(position).getProcess()+"%");
        viewHolder.dp_progress.setProcess(mRecord.get(position).getProcess());
        // Type 1 shows the cloud-download icon; type 2 and any other value show the video icon.
        if (mRecord.get(position).getType()==1){
            viewHolder.img_type.setImageResource(R.drawable.ic_img_cloud_download_grey);
        }else if(mRecord.get(position).getType()==2){
            viewHolder.img_type.setImageResource(R.drawable.video_icon);
        }else {
            viewHolder.img_type.setImageResource(R.drawable.video_icon);
        }
        // While downloading, the progress layout takes the type icon's place; otherwise the reset
        // above leaves the icon visible and the progress hidden.
        if (mRecord.get(position).isDownloading()){
            viewHolder.img_type.setVisibility(View.GONE);
            viewHolder.lv_progress.setVisibility(View.VISIBLE);
        }
        if (alowSelected){
            viewHolder.cbCheckBox.setVisibility(View.VISIBLE);
        }else {
            viewHolder.cbCheckBox.setVisibility(View.GONE);
        }
        // The click listener is replaced on every bind, so it captures this row's fileName and
        // position and never keeps a previous row's values.
        if (alowSelected){
            //点击事件
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles membership and sets the checkbox directly, so the row updates
                    // without a redraw; the full set is then reported to the host.
                    if (mSeleted.contains(fileName)){
                        mSeleted.remove(fileName);
                        viewHolder.cbCheckBox.setChecked(false);
                       listener.selectSet(mSeleted);
                    }else {
                        mSeleted.add(fileName);
                        viewHolder.cbCheckBox.setChecked(true);
                        listener.selectSet(mSeleted);
                    }
                }
            });
            //默认勾选
            if (mSeleted.contains(fileName)){
                // Restores the tick for rows already selected, since the reset above unchecked
                // every row.
                viewHolder.cbCheckBox.setChecked(true);
            }

        }else {
            //点击事件
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is the one captured when this row was bound.
                    listener.clickItem(position);
                }
            });

        }
        return view;
    }

    /**
     * Caches the row's child views so findViewById runs only when a row is first inflated.
     */
    public class ViewHolder{
        CheckBox cbCheckBox;
        ImageView img_type;
        TextView tv_record_name;
        TextView tv_reocrd_size;
        LinearLayout lv_progress;
        public TextView tv_progress;
        public DownloadProcess dp_progress;

    }

    //大小显示
    private String sizeFromLong2Text(int position){
        // Integer division truncates. For example, 1023 gives "1023B", 1536 gives "1KB", and
        // 3,000,000 gives 2929 KB and then "2MB".
        long filesize=mRecord.get(position).getFilesize();
        if (filesize<1024){
            return filesize+"B";
        }else if(filesize>=1024*1024){
            return (filesize/1024/1024)+"MB";
        }else {
            return (filesize/1024)+"KB";
        }
    }
    //打开编辑模式
    public void openEdit(){
        // Only sets the flag and clears the shared selection; checkboxes appear when rows are next
        // rebuilt through getView.
        alowSelected=true;
        mSeleted.clear();
    }
    //关闭编辑模式
    public void closeEdit(){
        // Hides checkboxes on the next getView and empties the shared selection, so no filename
        // stays selected between edit sessions.
        alowSelected=false;
        mSeleted.clear();
    }
}
