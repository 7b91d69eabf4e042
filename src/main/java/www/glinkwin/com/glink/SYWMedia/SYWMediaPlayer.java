/*
 * Plays back recorded video from a remote device client as a full-screen activity with two custom
 * bars: a scrollable timeline of recorded ranges and alarm marks, and a strip of day circles.
 * onCreate picks a client from SSUDPClientGroup and asks SYWNetMedia for its recorded file list.
 * The media object reports back through the shared handler, and messageProcess turns those
 * messages into list entries, playback state and redraws. Received frames go from the listener
 * into SYWVideoView, whose MSG_SHOW_FRAME timestamps advance current_seconds. Both TimerView
 * instances read the activity's shared seconds fields and flags, and touches on them change
 * current_seconds or post MSG_PLAY and MSG_PAUSE.
 */
package www.glinkwin.com.glink.SYWMedia;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrino.hugo.R;
import com.evrino.hugo.database.PushMSGHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import www.glinkwin.com.glink.AlarmConfig.AlarmRule;
import www.glinkwin.com.glink.common.JCType;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;

public class SYWMediaPlayer extends Activity implements OnClickListener {
    public Handler 		handler;
    /**
     * Private codes posted by the day strip to start or pause playback; they are handled in the
     * same switch as the SYWNetMedia and SYWVideoView codes.
     */
    private final int MSG_PLAY	= 10;
    private final int MSG_PAUSE	= 11;
    
    SYWVideoView		mVideoView;
	TextView				mTextViewDate;
	RelativeLayout                layoutVideoView;

    SSUDPClient mClient;//当前用的client
    SYWNetMedia		netMedia;
    TimerView		mTimerBar;
    TimerView		mDayWeek;
    
    private PowerManager powerManager = null;
    private WakeLock wakeLock = null;

    /**
     * Alarm records for this client, loaded once in onCreate; drawAlarmDate reads each map's
     * "date" entry as an unsigned 32-bit seconds value.
     */
    private List<Map<String, Object>> alramlist;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so the full-screen setup runs
        // first.
        hideStatusBar();
        
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Index into SSUDPClientGroup.clientArrayList; it falls back to the first client when the
        // extra is absent.
        int device_position = getIntent().getIntExtra("device_position", 0);
        
        setContentView(R.layout.stream_media_player);
        layoutVideoView = (RelativeLayout) findViewById(R.id.videoview);
        SSUDPClientGroup.getInstance();
        mClient = SSUDPClientGroup.clientArrayList.get(device_position);

        // Created on the UI thread and shared with netMedia and mVideoView, so all their messages
        // reach messageProcess on that thread.
        handler = new Handler(){
            @Override
            public void handleMessage(final Message msg) {
            	messageProcess(msg);
                super.handleMessage(msg);
            }
        };
        PushMSGHelper PMsgHelper = new PushMSGHelper(this);
        alramlist = PMsgHelper.getPushMsgList(mClient.clientCfg.strcid);

        // The handler and frame listener are attached before readFileList, so the file-list
        // replies and frames have a receiver.
        netMedia = new SYWNetMedia(mClient);
        netMedia.handler = handler;
        netMedia.setStreamFrameRecvedListener(mStreamFrameRecvedListener);
        netMedia.readFileList();
        
        mVideoView = new SYWVideoView(this, dm);
        layoutVideoView.addView(mVideoView, 0);
        mVideoView.setHandler(handler);

        mTextViewDate = (TextView )findViewById(R.id.textViewDate);
        mTimerBar = new TimerView(this,1);
        FrameLayout timeBar = (FrameLayout )findViewById(R.id.timeBar);
        timeBar.addView(mTimerBar);
        mDayWeek	= new TimerView(this,0);
        FrameLayout weekDayBar = (FrameLayout )findViewById(R.id.weekDayBar);
        weekDayBar.addView(mDayWeek);
        
        RelativeLayout.LayoutParams layoutPar = new RelativeLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        layoutPar.setMargins(0, 0, 0, 0);//4个参数按顺序分别是左上右下
        mVideoView.setLayoutParams(layoutPar);

        // Keeps the screen on for the activity's lifetime; releaseSleep undoes it in onDestroy.
        CloseSleep();
    }

    /**
     * Volatile so the write in onDestroy is seen by whichever thread is spinning in the frame
     * listener's retry loop.
     */
    private volatile boolean isExit = false;
    /**
     * One entry per recorded file, in the order MSG_READ_FILE_LIST_DATA messages arrive; initDate
     * treats the first as earliest and the last as latest.
     */
    ArrayList<FileDate>		fileDateList	= new ArrayList<FileDate>();
    /**
     * Set when a batch of frames finished while paused, so the next MSG_PLAY knows it must request
     * the following batch itself.
     */
    private boolean readFrameComplete = false;
    SYWNetMedia.streamFrameRecvedListener mStreamFrameRecvedListener = new SYWNetMedia.streamFrameRecvedListener(){
        public void streamFrameRecved(byte[] tempbuffer, int offset, int size, long timestamp, int frameType) {
            if(size < 1)
                return;
            // Only key frames, frames and dummy frames go to the video view; others are dropped.
            if(frameType == SYWMediaRecord.AVI_FRAME_TYPE_VKEYFRAME || frameType == SYWMediaRecord.AVI_FRAME_TYPE_VFRAME || frameType == SYWMediaRecord.AVI_FRAME_TYPE_DUMMY)
            {
                // retry until the video view accepts the frame or the activity exits
                while(!mVideoView.inFrameBUffer(tempbuffer, offset, size, timestamp, frameType))
                {
                    if(isExit)
                        break;
                    // delayms swallows interruption, so only an accepted frame or isExit ends this
                    // wait.
                    delayms(40);
                }
            }
        }
    };

    /**
     * playing drives the pause/resume branches and the icon colour; fileListValued becomes true
     * only for a non-empty list and gates playback; userChangeTimeProgress marks a manual seek so
     * the next centre tap reloads instead of resuming.
     */
    private boolean	playing = false;
    private boolean fileListValued = false;
    private boolean userChangeTimeProgress = false;
    /**
     * Finds the file whose half-open range [sdate, edate) contains the time, e.g. 150 with ranges
     * 100–200 and 200–300 gives the first file; with no match it falls back to the first entry, so
     * the list must not be empty.
     */
    long 	getCurrentFileID(long seconds) {
        for(FileDate fdater : fileDateList) {
            if(seconds < fdater.edate && seconds >= fdater.sdate)
                return fdater.fileid;
        }
        return fileDateList.get(0).fileid;
     }
    
    private void delayms(int mesc) {
        try {
            Thread.sleep(mesc);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Time range of one recorded file in seconds, plus the id passed to readVideoFrames.
     */
    public class FileDate {
    	long	sdate;
    	long	edate;
    	long	fileid;
    	public FileDate(long s, long e, long fileid) {
    		sdate = s;
    		edate = e;
    		this.fileid = fileid;
    	}
    }
    
    /**
     * Dispatches every handler message on the UI thread: redraw requests from the bars, size
     * changes from the video view, and file-list and frame-batch progress from netMedia.
     */
    void messageProcess(Message msg) {
        int what = msg.what;
        final Bundle data = msg.getData();
        long fileid;
        long sdate;
        long edate;
        switch(what)
        {
        	case 0:				// refresh the day/week bar
        		mDayWeek.invalidate();
        		break;
        	case 2:				// refresh the timer bar
        		mTimerBar.invalidate();
        		break;
        	case SYWVideoView.MSG_VIDEO_SIZE_CHANGE:	// resize the video container
                ViewGroup.LayoutParams lp = layoutVideoView.getLayoutParams();
                lp.width = msg.arg1;
                lp.height = msg.arg2;
                layoutVideoView.setLayoutParams(lp);
        		break;

        	case SYWNetMedia.MSG_READ_FRAMES_COMPLETE:	// a batch of frames has been rendered
                // When playing, the next batch is requested at once; otherwise the flag stays set
                // for MSG_PLAY to act on.
                readFrameComplete = true;
                if(playing) {
                    readFrameComplete = false;
                    netMedia.readVideoFramesContinue();
                }
        		break;
        	case SYWNetMedia.MSG_READ_FRAMES_EOF:
                Log.e("readframe", "MSG_READ_FRAMES_EOF");

        		break;

        	case SYWNetMedia.MSG_READ_FILE_LIST_DATA:	// one recorded file's time range
        		// Bundle values are boxed Long objects, cast and unboxed here.
        		fileid = (Long) data.get("fileid");
        		sdate = (Long) data.get("mindate");
        		edate = (Long) data.get("maxdate");
        		fileDateList.add(new FileDate(sdate, edate, fileid));
        		break;
        	case SYWNetMedia.MSG_READ_FILE_LIST_COMPLETE:	// file list complete
                // Derives the timeline bounds from the finished list before the bar is redrawn
                // with them.
                initDate();
        		mTimerBar.invalidate();
                if(fileDateList.size() > 0)
                    fileListValued = true;
        		break;
    		case SYWVideoView.MSG_SHOW_FRAME:	// playback timestamp update
    			// Timestamps are taken only while playing, so a manual scrub is not overwritten by
    			// late frames.
    			if(playing) {
                    // ignore timestamps below a plausible minimum
                    if(msg.arg1 > 1426063360) {
                        current_seconds = msg.arg1;
                        mTimerBar.invalidate();
                        mDayWeek.invalidate();
                    }
                }
    			break;
    		case MSG_PLAY:
                // A non-zero result from the continue request leaves playback stopped and skips
                // setting playing.
                if(readFrameComplete) {
                    readFrameComplete = false;
                    if (netMedia.readVideoFramesContinue() != 0) {
                        playing = false;
                        return;
                    }
                }
                playing = true;
    			break;
    		case MSG_PAUSE:
                playing = false;
                // Stops netMedia fetching in addition to clearing the flag.
                netMedia.readVideoFramesPause();
                break;
            case SYWNetMedia.MSG_READ_FILE_LIST_ERR:
            case SYWNetMedia.MSG_READ_FRAMES_OK:
                break;
    	}
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            default:
                break;
        }
    }
    private void releaseSleep(){
        wakeLock.release();
    }
    private void CloseSleep(){
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Bklight Lock");
        wakeLock.acquire();
    }
    
    private void hideStatusBar() {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,       
                WindowManager.LayoutParams.FLAG_FULLSCREEN);  
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mVideoView.viewAdjust(dm.widthPixels, dm.heightPixels);
    }
    
    @Override
    protected void onDestroy() {
     // isExit is set first so a frame listener blocked in its retry loop can leave before the view
     // and media objects are destroyed.
     isExit = true;
      super.onDestroy();
      releaseSleep();
      mVideoView.destroy();
      netMedia.destroy();

    }
    
    
    
    /**
     * Timeline state in Unix seconds (multiplied by 1000 for Date); start_seconds is min_seconds
     * rounded down to a 30-minute boundary and is the timeline's zero point.
     */
    public long min_seconds = 0;
    public long max_seconds = 0;
    public long total_seconds = 0;
    public long start_seconds = 0;
    public long current_seconds = 0;
    
    /**
     * Example: ranges 5000–6000 and 7000–9000 give min 5000, max 9000, total 4001, and start
     * 5000/1800*1800 = 3600; current_seconds begins at the earliest recording.
     */
    void initDate() {
        if(fileDateList == null || fileDateList.size() <=0)
            return;
    	FileDate fdater = fileDateList.get(0);
    	min_seconds = fdater.sdate;
    	fdater = fileDateList.get(fileDateList.size() -1);
    	max_seconds = fdater.edate;
    	total_seconds = max_seconds - min_seconds + 1;
    	start_seconds = min_seconds /(30*60) *(30*60);
    	current_seconds = min_seconds;
    	
    }

    /**
     * One class draws both bars: index 0 is the day strip, index 1 the timeline; each reads the
     * activity's seconds fields.
     */
    public class TimerView extends View{
        public int index;
        public float view_w;
        public float view_h;
        public TimerView(Context context, int iIndex) {
            super(context);
            index = iIndex;
        }
        
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
        	// Stored for the touch handlers, which use the size from the most recent draw.
        	view_w = canvas.getWidth();
        	view_h = canvas.getHeight();
            if(index  == 0) {
            	drawDayWeek(canvas, current_seconds);
            }
            else if(index == 1) {
            	drawTimerBar(start_seconds, current_seconds, max_seconds, canvas);
            }
        }
        
        /**
         * Geometry written by drawDayWeek and read by moveDayWeek for hit testing; until the first
         * draw week_icon_num is zero and taps do nothing.
         */
        private int week_icon_num;
        private float week_icon_dtw;
        private float week_icon_r;
        private float week_icon_start_cx;
        private final ArrayList<String> strweek = AlarmRule.getWeekLst(getContext());
        private long touchMoveSpeed;
        private float prevx;
        private float upx;
        private int icon_width;
        private float speedDt;
        float	draw_offset_x	= -1;
        private float pixelsPerSecond;
        private float seedpixel;
        float		draw_total_w;

        /**
         * Maps a tap to a day circle; the centre circle toggles playback, and the others jump by
         * whole days while paused.
         */
        void moveDayWeek(float x) {

            for(int i = 0; i < week_icon_num; i ++) {
                // Left edge of circle i inside its slot; only the x coordinate is tested, against
                // [cx, cx + 2r].
                float cx = week_icon_start_cx + i * week_icon_dtw + (week_icon_dtw - week_icon_r*2)/2;
                if(x < cx || x > cx + week_icon_r * 2)
                    continue;
                if(i == week_icon_num / 2) {
                    if(fileListValued) {
                        // Playing pauses; otherwise the pause call always runs, and its result
                        // together with no manual seek decides a plain resume, else a fresh read
                        // from current_seconds.
                        if (playing)
                            handler.sendEmptyMessage(MSG_PAUSE);
                        else if(netMedia.readVideoFramesPause() && !userChangeTimeProgress)
                            handler.sendEmptyMessage(MSG_PLAY);
                        else {
                            // The seek flag is consumed here so later taps resume normally.
                            userChangeTimeProgress = false;
                            long fileid = getCurrentFileID(current_seconds);
                            // The file id and time are narrowed to int for the call; playing is
                            // set only when it returns 0.
                            if (netMedia.readVideoFrames((int) fileid, (int) current_seconds, 75) == 0) {
                                playing = true;
                            }
                        }
                    }
                    // Redraws the strip so the centre colour reflects the new state.
                    handler.sendEmptyMessage(0);
                }
                else
                {
                    if (playing) {

                    } else {
                        userChangeTimeProgress = true;
                        // Offset is i minus the centre index in days, e.g. with 9 icons tapping
                        // i=1 moves back 3 days, then the result is clamped to [min_seconds,
                        // max_seconds].
                        long changed_seconds = current_seconds - (week_icon_num / 2) * 24 * 3600 + i * 24L * 3600L;
                        if (changed_seconds < min_seconds)
                            changed_seconds = min_seconds;
                        if (changed_seconds > max_seconds)
                            changed_seconds = max_seconds;
                        current_seconds = changed_seconds;
                        handler.sendEmptyMessage(2);
                        handler.sendEmptyMessage(0);
                    }
                }
                break;
            }
        }
        
        /**
         * Returns local midnight of the given day, using the default time zone of Calendar.
         */
        long getDaySeconds(long seconds) {
        	Calendar calendar = Calendar.getInstance();
        	calendar.setTimeInMillis(seconds*1000);
        	calendar.set(Calendar.HOUR_OF_DAY, 0);
        	calendar.set(Calendar.MINUTE, 0);
        	calendar.set(Calendar.SECOND, 0);
        	seconds = calendar.getTimeInMillis()/1000;
        	return seconds;
        }
        
        /**
         * Draws an odd number of day circles centred on the current day. Example: view 1080×180
         * gives r=40, icon_w≈106.7, (540−53.3)/106.7 → 4, so 9 icons in 120-pixel slots, starting
         * 4 days before today at x=0.
         */
        void drawDayWeek(Canvas canvas, long seconds) {
            Paint p = new Paint();
            float font_hei = 35;
            p.setTextSize(font_hei);
            p.setTextAlign(Paint.Align.CENTER);
            p.setAntiAlias(true);// 设置画笔的锯齿效果  
            p.setColor(Color.GRAY);
            p.setStyle(Paint.Style.STROKE);
            float r =  view_h*4/9.0f /2.0f;
            float cx;
            float cy = view_h*3/5.0f/2+ r/5;
            p.setStrokeWidth(2);
            float icon_w = r*2 + r*2/3.0f;
            int display_icon_num = (int)((view_w/2-icon_w/2)/icon_w)*2+1;
            float icon_width_percent = view_w/(float)display_icon_num;
            icon_width = (int)icon_width_percent;
            int s_span = (display_icon_num-1)/2;
            long sdate = getDaySeconds(seconds);
            // Start x puts the middle slot's centre at view_w/2.
            cx = view_w/2-((s_span*icon_width_percent)+icon_width_percent/2);
            sdate -= s_span*24L*3600L;
            long sdate_day = sdate;
            // sdate stays in seconds for range checks; sdate_day is in milliseconds for the date
            // formatters.
            sdate_day *= 1000;
            
            week_icon_start_cx = cx;
            week_icon_dtw = icon_width_percent;
        	week_icon_r = r;
        	week_icon_num = display_icon_num;
        	
        	// Days from the start of the timeline through the last recording's day are outlined in
        	// white, the rest in grey.
        	long min_day_seconds = getDaySeconds(start_seconds);
        	long max_day_seconds = getDaySeconds(max_seconds);
            
            for(int i = 0; i < display_icon_num; i ++) {
            	String strDate = new SimpleDateFormat("dd").format(sdate_day);
            	String strWeek = new SimpleDateFormat("E").format(sdate_day);
            	if(i == display_icon_num/2) {
            		// The centre circle is filled blue while playing and red when paused.
            		if(playing) {
                        p.setColor(0xff399DFA);
                    }
            		else
                        p.setColor(Color.RED);
            		p.setStyle(Paint.Style.FILL);
            	}
            	else
            	{
            		p.setStyle(Paint.Style.STROKE);
        			if(sdate >= min_day_seconds && sdate < (max_day_seconds + 24*3600)) {
        				p.setStrokeWidth(4);
        				p.setColor(Color.WHITE);
        			}
        			else
        				p.setColor(Color.GRAY);
        		}
            	// center of the current icon
            	float icon_cx = cx + icon_width_percent/2;
            	canvas.drawCircle(icon_cx, cy, r, p);
            	p.setStrokeWidth(2);
                p.setStyle(Paint.Style.FILL);
            	if(i== display_icon_num/2)
                    p.setColor(Color.WHITE);
                else
                    p.setColor(Color.GRAY);
                FontMetricsInt fontMetrics = p.getFontMetricsInt();
                Rect	rect	= new Rect((int)(icon_cx-r), (int)(cy-r), (int)(icon_cx+r), (int)(cy+r));
                // Baseline that centres the digits vertically inside the circle's bounding box.
                int baseline = (rect.bottom + rect.top - fontMetrics.bottom - fontMetrics.top) / 2;
                p.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(strDate, rect.centerX(), baseline, p);
                // Weekday label sits below the circle near the bottom edge.
                canvas.drawText(strWeek, icon_cx, view_h - r*3/5, p);
                cx += icon_width_percent;
                sdate += 24*3600;
                sdate_day += 24*3600*1000;
            }
       
        }
        
        /**
         * Shades each recorded file's span on the timeline; x is the span's end and w its start,
         * and spans wholly off either edge are skipped.
         */
        void drawFileDate(float offsetx, Canvas canvas, Paint p) {
        	p.setStrokeWidth(1);
            p.setColor(0x2500FF00);
        	float x;
        	float w;
        	float y;
        	for(FileDate fdater:fileDateList) {
        		x = offsetx + (fdater.edate - start_seconds)*pixelsPerSecond;
        		w = offsetx + (fdater.sdate - start_seconds)*pixelsPerSecond;
        		if(x < 0)
        			continue;
        		if(w > view_w)
        			continue;
        		y = (view_h)/3.0f;
        		canvas.drawRect(w, y + (view_h)/3/3, x, view_h - 2, p);
        	}
        }
        /**
         * Places a red dot for each alarm at or after min_seconds, near enough to the visible
         * area.
         */
        void drawAlarmDate(float offsetx, Canvas canvas, Paint p) {
            int[] dw = new int[]{0,1,2,3,2,1};
            int i = 0;
            long w;
            float x;
            float y;
            for(Map<String, Object> ald:alramlist) {
                i++;
                // i is incremented first, so dots cycle through vertical levels 1,2,3,2,0 to
                // reduce overlap of nearby alarms.
                int iidx = dw[i%5];
                w = JCType.uint2ulong(Integer.parseInt(ald.get("date").toString()));
                if(w < min_seconds)
                    continue;
                x = offsetx + (w - start_seconds)*pixelsPerSecond;
                // Allows a margin of one view height beyond each edge, matching the tick culling.
                if(x < -view_h)
                    continue;
                if(x > view_w+view_h)
                    continue;
                y = (view_h)/3.0f+(view_h)/3.0f/3.0f+view_h/10.0f*iidx;
                p.setColor(0xffFF0000);
                p.setStrokeWidth(1);
                p.setStyle(Paint.Style.FILL);
                canvas.drawCircle(x, (y+view_h/10.0f), view_h/30, p);
                p.setColor(Color.GRAY);
            }
        }
        /**
         * Draws tick marks every 360 seconds from seconds (start_seconds) to max_seconds, placed
         * so curseconds sits at the horizontal centre, then shows curseconds in the date TextView.
         */
        void drawTimerBar(long seconds, long curseconds, long max_seconds , Canvas canvas) {
        	int i = 0;
        	// One view height covers 30 minutes: pixelsPerSecond = view_h/1800, and each
        	// 360-second tick is ds = view_h/5 apart, so five ticks span view_h.
        	pixelsPerSecond = view_h/30.0f/60.0f;
        	float x  = 0;
        	float ds = view_h/5;
        	float y = view_h/3;

        	if(draw_offset_x == -1)
                draw_offset_x = view_w/2;

            Paint p = new Paint();
            float font_hei = 30;
            p.setTextSize(font_hei);
            p.setTextAlign(Paint.Align.CENTER);
            p.setAntiAlias(true);// 设置画笔的锯齿效果
            p.setColor(Color.GRAY);
            p.setStyle(Paint.Style.FILL);
            p.setStrokeWidth(2);
            p.setColor(Color.GRAY);
        	// Example: view 1080×180 with current 900 s past start gives 540 − 900×0.1 = 450, the
        	// x of start_seconds.
        	float draw_offset_x = view_w/2 - (float)(curseconds - seconds)*view_h/30.0f/60.0f;
        	draw_total_w = ((float)(max_seconds - start_seconds + 1)/(360.0f/ds));
        	x = draw_offset_x;
        	String strtimeText;
        	String strDate;
        	drawFileDate(draw_offset_x, canvas, p);
            drawAlarmDate(draw_offset_x, canvas, p);
            p.setColor(Color.GRAY);
        	// Off-screen ticks still advance x, seconds and i so labelling stays aligned.
        	while(seconds < max_seconds) {
       			if(x + view_h < 0 || x > view_w+view_h)
       			{
        			x	+= ds;
        			seconds	+= 360;
                    i   ++;
       				continue;
       			}
   				// Every fifth tick (each 30 minutes, since start_seconds is 30-minute aligned)
   				// gets a time label and a tall line; the others get a short line.
   				if(i%5 == 0) {
                    strtimeText = new SimpleDateFormat("HH:mm").format(seconds * 1000);
                    // Midnight ticks show the year and month in yellow instead of a time.
                    if(strtimeText.equals("00:00")) {
                        strDate = new SimpleDateFormat("yyyy-MMM").format(seconds * 1000);
                        p.setColor(Color.YELLOW);
                        canvas.drawText(strDate, x, y - y / 6, p);
                        p.setColor(Color.GRAY);
                    } else
                        canvas.drawText(strtimeText, x, y - y / 6, p);

                    canvas.drawLine(x, y + view_h / 3 / 3.0f, x, view_h - 1, p);
   				}
   				else
                	canvas.drawLine(x, view_h - ds, x, view_h - 1, p);

   				// Baseline segment one view height long; consecutive segments overlap since ticks
   				// are only view_h/5 apart.
   				canvas.drawLine(x, view_h - 1, x+view_h, view_h - 1, p);

                x	+= ds;
                seconds	+= 360;
                i   ++;
        	}
       		Date curDate = new Date(curseconds*1000);
       		SimpleDateFormat formatter = new SimpleDateFormat("yyyy MMMdd  HH:mm:ss      ");
       		strDate = formatter.format(curDate);
       		mTextViewDate.setText(strDate);
        }
        
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
	            case MotionEvent.ACTION_DOWN:
	            	if(index  == 1)
		            	prevx = event.getX();
	            	else
		            	moveDayWeek(event.getX());
	            	break;
	            case MotionEvent.ACTION_UP:
	            	break;
	            case MotionEvent.ACTION_MOVE:
            		if(index	== 1) {
                        if (!playing)
                            moveTimerBar(event.getX());
                    }
	            	break;
            }
            // Consuming every event, including ACTION_DOWN, is what keeps the move events of the
            // gesture coming to this view.
            return true;
        }
        
        long	oldcurrent_seconds	= 0;
        /**
         * Converts a horizontal drag into seconds: the net effect is current_seconds minus
         * dx/pixelsPerSecond, truncated and clamped to [min_seconds, max_seconds].
         */
        void moveTimerBar(float x) {
        	float move_drt = (x - prevx);
        	move_drt = -move_drt;
        	prevx = x;
        	// Example: pixelsPerSecond 0.1 and a 10-pixel drag to the left adds 100 seconds;
        	// dragging right moves back in time.
        	current_seconds = start_seconds + (long)(((current_seconds - start_seconds)*pixelsPerSecond + move_drt)/pixelsPerSecond);
            if(current_seconds <= min_seconds)
                current_seconds = min_seconds;
            else if(current_seconds >= max_seconds)
                current_seconds = max_seconds;

            invalidate();

        	// Only a real change marks a manual seek and refreshes the day strip via message 0;
        	// the timeline itself was invalidated above.
        	if(oldcurrent_seconds != current_seconds) {
        		oldcurrent_seconds	= current_seconds;
        		if(!playing ) {
                    userChangeTimeProgress = true;
                }
        		handler.sendEmptyMessage(0);
        	}

        }

    }
}
