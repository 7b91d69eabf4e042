/*
 * Drives the media-stream protocol over one SSUDPClient: request methods send 20-byte MStreamMsg
 * commands, and replies come back through a listener on SSUDPClientGroup, which the constructor
 * and resume register and destroy removes. currentMode selects how each reply is handled: listing
 * files, reading frames for playback, or downloading frames to a file through SYWMediaRecord.
 * Results go to handler as the MSG_ codes below, and during playback the frame bytes go to the
 * streamFrameRecvedListener. readFileList and downloadVideoFrames start only from MODE_IDLE,
 * readVideoFrames forces it through streamClose, and replies arriving in MODE_IDLE are ignored.
 */
package www.glinkwin.com.glink.SYWMedia;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import www.glinkwin.com.glink.common.JCType;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPConst;

public class SYWNetMedia {

	public SSUDPClient mClient ;
	public Handler handler = null;
	
	/**
	 * Frame count, index and position of the latest frame, filled by parseFrameStream from each
	 * frame reply.
	 */
	public int readFrameCnt;
	public int readFrameIdx;
	public int readFramePos;
	int currentMode ;
	/**
	 * Frame count to request once the open reply arrives; mdate is the matching start date.
	 */
	public int prepareReadframeCnt;
	/**
	 * streamClose treats -1 as no open file and sends a close only otherwise.
	 */
	public int fileid;
	public int mdate;
	/**
	 * Frames counted since the last date marker (readFrameDate), used to derive each playback
	 * frame's timestamp.
	 */
	public int readFrameDateFreameCnt=0;
	public int readFrameDate=0;
	
	public static final int MODE_IDLE  = 0;
	public static final int MODE_DL_FRAMES  = 1;
	public static final int MODE_READ_FLIST = 2;
	public static final int MODE_READ_FRAMES = 3;
	
	public interface streamFrameRecvedListener{
		public void streamFrameRecved(byte[] frame,int framePos,int frameLen,long dateTime,int frameType);
	}
	
	SYWMediaRecord mdRecord;
	private streamFrameRecvedListener mStreamFrameRecvedListener ;
	public SYWNetMedia(SSUDPClient client){
		
		mClient = client;
		
		SSUDPClientGroup.getInstance().addOnStreamRecvedListener(mOnStreamRecvedListener);
	}
	
	public void resume(){
		
		SSUDPClientGroup.getInstance().addOnStreamRecvedListener(mOnStreamRecvedListener);
	}
	
	public void	destroy(){
		
		streamClose();
		
		SSUDPClientGroup.getInstance().removeOnStreamRecvedListener(mOnStreamRecvedListener);
	}

	
	/**
	 * Returns the send result, or -1 when another operation is running; entries then arrive
	 * through handler until MSG_READ_FILE_LIST_COMPLETE or MSG_READ_FILE_LIST_ERR.
	 */
	public int readFileList(){
		
		if(currentMode != MODE_IDLE)
			return -1;
		
		MStreamMsg m = new MStreamMsg();
		m.tag = SSUDPConst.TAGID_MEDIASTREAM;
		m.cmd = MDS_READ_LST;
		// The mode is set before sending: the robot's first reply can arrive before send returns.
		currentMode = MODE_READ_FLIST;
		int ret = mClient.send(m.getBytes());
		if (ret == -1) {
			
			currentMode = MODE_IDLE;
		}
		
		return ret;
	}

	/**
	 * Always leaves MODE_IDLE set and returns 0; fileid is cleared before the close is sent, so a
	 * repeated call sends nothing.
	 */
	public int streamClose() {

		
		currentMode = MODE_IDLE;
		if (fileid != -1) {
			
			MStreamMsg msg = new MStreamMsg();
			msg.tag = SSUDPConst.TAGID_MEDIASTREAM;
			msg.cmd = MDS_FILE_CLOSE;
			msg.fid = fileid;
			msg.frame_pos_u_date = 0;
			msg.frame_cnt_u_end_date = 0;
			fileid = -1;
			mClient.send(msg.getBytes());
		}
		
		return 0;
	}


	/**
	 * Reports whether playback is still in MODE_READ_FRAMES, which readVideoFramesContinue
	 * requires.
	 */
	public boolean readVideoFramesPause() {

		return  (currentMode == MODE_READ_FRAMES);
	}
	
	public int readVideoFrames(int fileid, int date, int framecnt) {

		// streamClose forces MODE_IDLE, cancelling any earlier operation; date and count are kept
		// for the read issued when MDS_OPEN_OK arrives.
		streamClose();
		
		if (currentMode != MODE_IDLE)
			return -1;
		prepareReadframeCnt = framecnt;
		mdate = date;
		currentMode = MODE_READ_FRAMES;
		if (openByFileID(fileid) == -1) {
			currentMode = MODE_IDLE;
			return -1;
		}
		return 0;
	}
	
	public int readVideoFramesContinue() {

		if(currentMode != MODE_READ_FRAMES)
			return -1;
		
		
		// Requests the next batch starting one past the last received frame position, e.g. after
		// position 99 it asks from 100 with the same count.
		if(-1==readByFramePos(fileid, readFramePos + 1, prepareReadframeCnt)){
			currentMode = MODE_IDLE;
			return -1;
		}
		
		return 0;
	}

	public int downloadVideoFrames(int fileid, int date, int framecnt,
			String fpath) {

		// Unlike readVideoFrames, this refuses to interrupt a running operation; streamClose then
		// only closes a file left open.
		if (currentMode != MODE_IDLE) {

			return -1;
		}
		
		streamClose();
		
		if(fpath==null)
			return -1;
		
		mdRecord = new SYWMediaRecord(fpath);
		if (!mdRecord.isValued())
			return -1;
		
		// The mode and count are set before sending: the robot's reply can arrive before send returns.
		this.prepareReadframeCnt = framecnt;
		currentMode = MODE_DL_FRAMES;
		int ret = openByDate(fileid, date);
		if (ret == -1) {
			currentMode = MODE_IDLE;
			// The file created for this download is removed when the open request can't be sent.
			mdRecord.closeAndDelete();
		}

		return ret;

	}

	/**
	 * Resets the frame counters so progress and timestamps start fresh for the new file, then
	 * sends the open request by file id.
	 */
	int openByFileID(int fileid) {

		this.fileid = fileid;
		readFrameCnt = 0;
		readFrameIdx = 0;
		readFramePos = 0;
		this.readFrameDateFreameCnt=0;
		
		MStreamMsg msg = new MStreamMsg();

		msg.tag = SSUDPConst.TAGID_MEDIASTREAM;
		msg.cmd = MDS_OPEN_FILE;
		msg.fid = fileid;
		msg.frame_pos_u_date = 0;
		msg.frame_cnt_u_end_date = 0;

		return mClient.send(msg.getBytes());
	}

	/**
	 * Sends the open request with fid zero and the given id in the position/date word; the
	 * MDS_OPEN_OK reply supplies the fid used afterwards, and mdate is kept for the read that
	 * follows.
	 */
	int openByDate(int fileid, int date) {

		this.mdate = date;
		MStreamMsg msg = new MStreamMsg();

		msg.tag = SSUDPConst.TAGID_MEDIASTREAM;
		msg.cmd = MDS_OPEN_FILE;
		msg.fid = 0;
		msg.frame_pos_u_date = fileid;
		msg.frame_cnt_u_end_date = 0;

		return mClient.send(msg.getBytes());
	}

	/**
	 * Asks for frames by position (MDS_READ_FILE), while read below asks by start date
	 * (MDS_READ_FILE_DATE); both put the count in the last word.
	 */
	public int readByFramePos(int fid,int frame_pos,int frame_cnt) {

		MStreamMsg msg = new MStreamMsg();

		msg.tag = SSUDPConst.TAGID_MEDIASTREAM;
		msg.cmd = MDS_READ_FILE;
		msg.fid = fid;
		msg.frame_pos_u_date = frame_pos;
		msg.frame_cnt_u_end_date = frame_cnt;

		return mClient.send(msg.getBytes());
	}
	
	public int read(int fid,int date,int frame_cnt) {

		MStreamMsg msg = new MStreamMsg();

		msg.tag = SSUDPConst.TAGID_MEDIASTREAM;
		msg.cmd = MDS_READ_FILE_DATE;
		msg.fid = fid;
		msg.frame_pos_u_date = date;
		msg.frame_cnt_u_end_date = frame_cnt;

		return mClient.send(msg.getBytes());
	}
	
    public static final int MDS_OPEN_FILE         = 0x0F;                /* Open a file */
    public static final int MDS_OPEN_ERR         = 0x10;             /* File open error     */
    public static final int MDS_OPEN_OK         = 0x11;               /* File open success   */

    public static final int MDS_READ_LST            = 0x12;                  /* Read file list      */
    public static final int MDS_READ_LST_DATA       = 0x13;                  /* Received file list data */
    public static final int MDS_READ_LST_OK         = 0x14;                  /* Read file list success */
    public static final int MDS_READ_LST_ERR        = 0x15;                  /*Read file list error  */

    public static final int MDS_READ_FILE_STREAM     = 0x27;
    public static final int MDS_READ_FILE_STREAM_ERR = 0x26;
    public static final int MDS_READ_FILE            = 0x23;                   /*Read the file data*/
    public static final int MDS_READ_FILE_ERR        = 0x24;                /*Reading file data error*/
    public static final int MDS_READ_FILE_EOF        = 0x25;                 /*File data has been read*/

    public static final int MDS_READ_FILE_STREAM_FRAME     = 0x28;
    
    public static final int MDS_FILE_CLOSE        = 0x22;
    
    public static final int MDS_READ_FILE_DATE   		= 0x29;
    public static final int MDS_READ_FILE_STREAM_DATE	=	0x2a;
    
    public static final int MSG_DOWNLOAD_FREAMS_OK   = 0x8000002;  
    public static final int MSG_DOWNLOAD_FREAMS_PROGRESS    = 0x8000003;
    public static final int MSG_DOWNLOAD_FREAMS_ERROR    = 0x8000004;
    
    public static final int MSG_READ_FILE_LIST_DATA    = 0x8000005;
    public static final int MSG_READ_FILE_LIST_ERR    = 0x8000006;
    public static final int MSG_READ_FILE_LIST_COMPLETE    = 0x8000007;

    public static final int MSG_READ_FRAMES_OK    = 0x8000008;
    public static final int MSG_READ_FRAMES_ERR    = 0x8000009;
    public static final int MSG_READ_FRAMES_COMPLETE    = 0x800000a;
    public static final int MSG_READ_FRAMES_EOF	=	0x800000b;
    
    /**
     * Fixed 20-byte command layout: word 0 holds the tag combined with lens shifted left by 8,
     * then cmd, fid, position or start date, and count or end date as four-byte words at offsets
     * 4, 8, 12 and 16.
     */
    public class MStreamMsg {

    	public static final int size = 20;

    	public byte[] buffer = new byte[size];

    	public byte tag;
    	public int cmd;//起始命令
    	public int fid;// 请求操作的文件 ID
    	public int frame_pos;//请求操作文件的起始帧
    	public int date;//读取的开始时间
    	/**
    	 * Position and date share the word at offset 12, and count and end date the word at 16;
    	 * parsing fills every name, but getBytes writes only the _u_ fields.
    	 */
    	public int frame_pos_u_date;
    	public int frame_cnt;
    	public int end_date;//结束时间
    	public int frame_cnt_u_end_date;
    	int lens=16;
    	
    	public MStreamMsg(){
    		lens=16;
    	}
    	
    	/**
    	 * bf must hold at least 20 bytes or the copy throws; lens is word 0 shifted right by 8.
    	 */
    	public MStreamMsg(byte[] bf){

    	    System.arraycopy(bf, 0, buffer, 0, size);

    	    tag = buffer[0];
    		lens = JCType.byte2int (buffer, 0);
    		lens >>= 8;
    		cmd = JCType.byte2int(buffer, 4);
    		fid = JCType.byte2int(buffer, 8);
    		frame_pos = JCType.byte2int(buffer, 12);
    		date = frame_pos;
    		frame_pos_u_date = frame_pos;
    		frame_cnt = JCType.byte2int(buffer, 16);
    		end_date = frame_cnt;
    		frame_cnt_u_end_date = frame_cnt;
    	}

    	public void getMember(byte[] bf){

    		System.arraycopy(bf, 0, buffer, 0, size );

    		tag = buffer[0];
    		lens = JCType.byte2int (buffer, 0);
    		lens >>= 8;
    		cmd = JCType.byte2int(buffer, 4);
    		fid = JCType.byte2int(buffer, 8);
    		frame_pos = JCType.byte2int(buffer, 12);
    		date = frame_pos;
    		frame_pos_u_date = frame_pos;
    		frame_cnt = JCType.byte2int(buffer, 16);
    		end_date = frame_cnt;
    		frame_cnt_u_end_date = frame_cnt;
    	}

    	/**
    	 * Returns the internal buffer itself, rewritten on each call.
    	 */
    	public byte[] getBytes(){

    		JCType.int2byte(lens << 8 | tag, buffer, 0);
    		JCType.int2byte(cmd, buffer, 4);
    		JCType.int2byte(fid, buffer, 8);
    		JCType.int2byte(frame_pos_u_date, buffer, 12);
    		JCType.int2byte(frame_cnt_u_end_date, buffer, 16);

    		return buffer;
    	}
    }
    
    /**
     * One message is reused for every incoming packet, so its fields hold only while the current
     * callback runs.
     */
    private MStreamMsg streamMsg = new MStreamMsg();
    byte parseFrameStream(MStreamMsg msg){
    
    	readFramePos = msg.frame_pos;
		// The count word packs the batch's total frames in its top 16 bits and this frame's index
		// in the low 16: 0x000A0003 means frame 3 of 10.
		readFrameCnt = msg.frame_cnt >> 16;
		readFrameIdx = msg.frame_cnt & 0x0000ffff;
    	
		readFrameDateFreameCnt++;
		
    	// Bytes 20 to 23 of the packet hold the frame's four-character chunk tag; byte 23 is its
    	// last character and byte 21 its second.
    	byte frametype = mClient.stream.buffer[23];
		
		if(frametype=='b')
			return SYWMediaRecord.AVI_FRAME_TYPE_VKEYFRAME;
		else if(frametype=='c')
			return SYWMediaRecord.AVI_FRAME_TYPE_VFRAME;
		else if(mClient.stream.buffer[21]=='1')
			return SYWMediaRecord.AVI_FRAME_TYPE_AUDIO;
		else
			return SYWMediaRecord.AVI_FRAME_TYPE_UNKNOW;
    }
    
	/**
	 * Runs for every stream packet of every client in the group; only media-stream packets from
	 * mClient that are long enough pass the checks below.
	 */
	private SSUDPClientGroup.OnStreamRecvedListener mOnStreamRecvedListener = new SSUDPClientGroup.OnStreamRecvedListener() {
	
		@Override
		public void OnStreamRecved(final SSUDPClient client) {
			
		
			if(client != mClient){
				return ;
			}
				
			
			if(client.stream.type != SSUDPConst.TAGID_MEDIASTREAM)
				return;
			
			 // A packet needs length + 4 of at least 20, i.e. length 16 or more, to hold one
			 // message.
			 if(client.stream.length+4 < MStreamMsg.size){
				 
				return;
			}
				 

			// Replies to a cancelled or finished operation are ignored.
			if(currentMode==MODE_IDLE)
				return;
			
			
			streamMsg.getMember(client.stream.buffer);
			
			if(currentMode==MODE_READ_FLIST){
				
				switch(streamMsg.cmd){
				
				case MDS_READ_LST_DATA:
					if(handler!=null){
					
						Bundle data = new Bundle();
						data.putLong("fileid",JCType.uint2ulong(streamMsg.fid) );
						data.putLong("mindate",JCType.uint2ulong(streamMsg.date) );
						data.putLong("maxdate",JCType.uint2ulong(streamMsg.end_date));
						Message msg = Message.obtain();
						msg.setData(data);
						msg.what = MSG_READ_FILE_LIST_DATA;
						handler.sendMessage(msg);
					}
					break;
				
				case MDS_READ_LST_ERR:
					currentMode = MODE_IDLE;
					if(handler!=null)
						handler.sendEmptyMessage(MSG_READ_FILE_LIST_ERR);
					break;
				case MDS_READ_LST_OK:
					currentMode = MODE_IDLE;
					if(handler!=null)
						handler.sendEmptyMessage(MSG_READ_FILE_LIST_COMPLETE);
					break;
				}
				
			} else if(currentMode == MODE_READ_FRAMES ){
				
				switch(streamMsg.cmd){
				
				// Playback stays in MODE_READ_FRAMES after end of file; it also closes any record
				// left from a download.
				case MDS_READ_FILE_EOF:
					
					if(mdRecord!=null)
						mdRecord.closeFile();
					
					if(handler!=null)
						handler.sendEmptyMessage(MSG_READ_FRAMES_EOF);
					break;
				case MDS_OPEN_OK:			
					fileid = streamMsg.fid;
					// The open reply's fid is used to request prepareReadframeCnt frames from
					// mdate.
					if (-1!=read(fileid, mdate, prepareReadframeCnt)) {
						if(handler!=null)
							handler.sendEmptyMessage(MSG_READ_FRAMES_OK);
					} else
						if(handler!=null)
							handler.sendEmptyMessage(MSG_READ_FRAMES_ERR);
					break;
				case MDS_READ_FILE_STREAM_DATE:
					// A date marker resets the per-date frame counter; later frames get
					// readFrameDate plus one for every 25 frames counted since, e.g. the 50th
					// frame gets +2.
					readFrameDateFreameCnt = 0;
					readFrameDate = streamMsg.date;
					break;
				case MDS_OPEN_ERR:
					currentMode = MODE_IDLE;
					if(handler!=null)
						handler.sendEmptyMessage(MSG_READ_FRAMES_ERR);
					break;
				case MDS_READ_FILE_STREAM:
						
					int recType = parseFrameStream(streamMsg);
					// The frame runs from byte 28, after the robot's 8-byte chunk header, to the end of the stream.
					int frameLen = (mClient.stream.length-24);
					// Drops packets whose frame would run past the buffer; e.g. length 1024 gives
					// a 1000-byte frame ending at byte 1028.
					if(frameLen < 0 || mClient.stream.buffer.length < 28 || frameLen > mClient.stream.buffer.length - 28)
						break;
					if(mStreamFrameRecvedListener!=null) {
						mStreamFrameRecvedListener.streamFrameRecved(mClient.stream.buffer, 28, 
								frameLen,JCType.uint2ulong(readFrameDate) + readFrameDateFreameCnt/25, recType);
					
						// Completion is reported once the index reaches the batch's last frame,
						// e.g. index 9 of 10, and only when a frame listener is set; the mode
						// stays unchanged so readVideoFramesContinue can fetch more.
						if(readFrameIdx+1 >= readFrameCnt){
							
							if(handler!=null)
								handler.sendEmptyMessage(MSG_READ_FRAMES_COMPLETE);
						} 
					}
					 
					break;
				
				}
			} else if(currentMode == MODE_DL_FRAMES){
				
				switch(streamMsg.cmd){
				case MDS_READ_FILE_EOF:
					
					currentMode = MODE_IDLE;
					if(mdRecord!=null)
						mdRecord.closeFile();
					
					if(handler!=null)
						handler.sendEmptyMessage(MSG_DOWNLOAD_FREAMS_OK);
					break;
				case MDS_OPEN_OK:			
					fileid = streamMsg.fid;
					if (mdRecord==null )
						return;
					// The 512 bytes after the 20-byte message in the open reply become the file
					// header; the frame read is requested only after that write succeeds.
					if ((0==mdRecord.writeHeader(mClient.stream.buffer,20,512)) 
							&& (-1!=read(fileid, mdate, prepareReadframeCnt ))) {
						
					} else {
						currentMode = MODE_IDLE;
						mdRecord.closeAndDelete();

						if(handler!=null)
							handler.sendEmptyMessage(MSG_DOWNLOAD_FREAMS_ERROR);
					}
					break;
				case MDS_OPEN_ERR:
				case MSG_DOWNLOAD_FREAMS_ERROR:
				
					currentMode = MODE_IDLE;
					
					if(mdRecord!=null)
						mdRecord.closeAndDelete();
					
					if(handler!=null)
						handler.sendEmptyMessage(MSG_DOWNLOAD_FREAMS_ERROR);
					
					break;
				case MDS_READ_FILE_STREAM:
					
					int recType = parseFrameStream(streamMsg);
					
					// Frames arriving after the record was closed are ignored.
					if(mdRecord==null || !mdRecord.isValued())
						return;
					
					// The frame follows the robot's own 8-byte chunk header, which writeFrame writes anew.
					if(-1==mdRecord.writeFrame(mClient.stream.buffer,28, (mClient.stream.length-24),  recType)){
						
						currentMode = MODE_IDLE;
						mdRecord.closeAndDelete();
						
						if(handler!=null)
							handler.sendEmptyMessage(MSG_DOWNLOAD_FREAMS_ERROR);
					}else if(readFrameIdx+1 >= readFrameCnt){
						
						// The last frame of the requested range, e.g. index 9 of 10, finishes the
						// download and keeps the file.
						currentMode = MODE_IDLE;

						if(mdRecord!=null)
							mdRecord.closeFile();
						
						if(handler!=null)
							handler.sendEmptyMessage(MSG_DOWNLOAD_FREAMS_OK);
					}else {
						
						if(handler!=null){
							Message msg = Message.obtain();
							msg.what = MSG_DOWNLOAD_FREAMS_PROGRESS;
							// Progress in percent: index 3 of 10 gives 30; this branch needs
							// readFrameCnt above readFrameIdx + 1, so the divisor is never zero.
							msg.arg1 = readFrameIdx*100/readFrameCnt;
							handler.sendMessage(msg);
						}
					}
					
					break;
				}
			}
		}
		
	};
	
	/**
	 * The listener receives each playback frame from MDS_READ_FILE_STREAM; setting null stops
	 * delivery and also suppresses MSG_READ_FRAMES_COMPLETE.
	 */
	public void setStreamFrameRecvedListener(streamFrameRecvedListener l){
		
		mStreamFrameRecvedListener = l;
	}
	
}
