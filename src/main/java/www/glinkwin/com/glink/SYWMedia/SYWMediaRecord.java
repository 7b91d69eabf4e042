/*
 * Writes a media recording to one file: the constructor creates the file and opens a stream,
 * writeHeader copies raw header bytes, and writeFrame appends each frame behind an eight-byte
 * chunk header made of a four-character tag and the frame length. Frames are dropped until the
 * first video keyframe after opening or Close. closeFile ends writing and keeps the file, while
 * closeAndDelete also removes it.
 */
package www.glinkwin.com.glink.SYWMedia;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import www.glinkwin.com.glink.common.JCType;

public class SYWMediaRecord {

	/**
	 * While true, writeFrame drops every frame until a video keyframe arrives; newFile and Close
	 * set it back to true.
	 */
	boolean syncKeyFrame = true;
	FileOutputStream fp = null;
	File file=null;
	public SYWMediaRecord(String fpath){
		newFile(fpath);
	}
	
	public void closeAndDelete(){
		Close();
		if( null!=file&&file.exists()){
			file.delete();
		}
	}
	
	/**
	 * True only while an output stream is open; it turns false after a failed open, a close or a
	 * frame write error.
	 */
	public boolean isValued(){
		return (fp != null);
	}
	
	public void Close(){
		closeFile();
		syncKeyFrame = true;
	}

	/**
	 * Returns 0 on success and -1 when no file is open, the range lies outside data, or the write
	 * fails; a failed write also closes and deletes the file.
	 */
	public int writeHeader(byte[] data,int pos,int len){
		
		if(fp == null)
			return -1;
		
		if(!isRangeInside(data, pos, len))
			return -1;
		
		try {
			fp.write(data,pos,len);
		} catch (IOException e) {
			closeFile();
			file.delete();
			return -1;
		}
		return 0;
	}
	
	/**
	 * Any previous stream is closed first; on failure fp stays null, so isValued reports false and
	 * later writes return -1.
	 */
	int newFile(String fpath){
		
		closeFile();
		
		try {
			file = new File(fpath);
			file.createNewFile();
		} catch (IOException e) {
			
			return -1;
		}
		
		try {
			fp = new FileOutputStream (file);
		} catch (FileNotFoundException  e) {
			return -1;
		}

		syncKeyFrame = true;
		
		return 0;
	}
	
	public final static int AVI_FRAME_TYPE_UNKNOW	= 0;
	public final static int AVI_FRAME_TYPE_DUMMY	= 1;
	public final static int AVI_FRAME_TYPE_AUDIO	= 2;
	public final static int AVI_FRAME_TYPE_VKEYFRAME	= 3;
	public final static int AVI_FRAME_TYPE_VFRAME	= 4;
	
	public int writeFrame(byte[] data,int pos,int len,int type){
		
		byte[] buf = new byte[8];
		if(fp == null)
			return -1;
		
		if(!isRangeInside(data, pos, len))
			return -1;
		
		switch(type)
		{
			// Unknown and dummy types are skipped but still report success (0).
			default:
			 	return 0;
			case AVI_FRAME_TYPE_AUDIO:
				System.arraycopy("01wb".getBytes(), 0, buf, 0, 4);
				break;
			case AVI_FRAME_TYPE_VKEYFRAME:
				System.arraycopy("00db".getBytes(), 0, buf, 0, 4);
				break;
			case AVI_FRAME_TYPE_VFRAME:
				System.arraycopy("00dc".getBytes(), 0, buf, 0, 4);
				break;
		}
		// Audio and ordinary video frames before the first keyframe are dropped with success, so
		// callers don't treat them as errors.
		if (syncKeyFrame) {
			 if (type != AVI_FRAME_TYPE_VKEYFRAME)
				 return 0;
			 
			 syncKeyFrame = false;
		}

		JCType.int2byte(len, buf, 4);
		try {
			fp.write(buf);
			fp.write(data,pos,len);
		} catch (IOException e) {
			// Unlike writeHeader, a failed frame write keeps the partial file.
			closeFile ();
			return -1;
		}
		
		return 0;
	}

	/**
	 * Formats each byte as two lowercase hex digits plus a space, e.g. {0x0A, 0xFF} gives "0a ff
	 * "; null or empty input gives null.
	 */
	public static String bytesToHexString(byte[] src){   
	    StringBuilder stringBuilder = new StringBuilder("");   
	    if (src == null || src.length <= 0) {   
	        return null;   
	    }   
	    for (int i = 0; i < src.length; i++) {   
	        int v = src[i] & 0xFF;   
	        String hv = Integer.toHexString(v);   
	        if (hv.length() < 2) {   
	            stringBuilder.append(0);   
	        }   
	        stringBuilder.append(hv);   
	        stringBuilder.append(" ");
	    }   
	    return stringBuilder.toString();   
	}   

	private static boolean isRangeInside(byte[] data, int pos, int len){
		// Comparing pos with data.length - len avoids the overflow pos + len could hit; with
		// length 10 and pos 4, len 6 passes and len 7 fails.
		return data != null && pos >= 0 && len >= 0 && pos <= data.length - len;
	}

	/**
	 * Returns 0 only when an open stream was closed; -1 when none was open or close threw.
	 */
	int closeFile(){
		
		int ret = -1;
		try {
			if (fp != null) {
				fp.close ();
				fp = null;
				ret = 0;
			}
		} catch (IOException e) {
		}
		return ret;
	}
}
