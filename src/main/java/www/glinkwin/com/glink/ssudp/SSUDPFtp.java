/*
 * Runs directory listing, file download, file upload and file commands against a remote end over
 * one SSUDPClient, one listing or transfer at a time per instance. Requests go out through
 * mClient.send. Replies come back through a listener that the constructor registers with
 * SSUDPClientGroup. That listener passes each stream from this instance's client to the listing,
 * download or upload handler chosen by currentMode. Each start method requires MODE_IDLE and sets
 * its mode before sending; reply handlers and the cancel methods set it back to idle. Progress
 * goes to an OnProgressChangeListener as (status, percent), where status is 0 for progress, 1 for
 * done and -1 for failure.
 */
package www.glinkwin.com.glink.ssudp;

import android.os.Handler;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import www.glinkwin.com.glink.common.JCType;

public class SSUDPFtp {
	private final String TAG = "SSUDPFtp";
	public final static int MSG_FILENAME = 80;
	public final static int MSG_LS_FILENAME_OK = 81;
	/**
	 * Transfer packet layout: bytes 0–3 hold the header word, byte 4 the command or result flag,
	 * bytes 5–8 the token, and payload from byte 9, so the header is ftp_data = 9 bytes.
	 */
	private final int ftp_flag = 4;
	private final int ftp_param = 5;
	private final int ftp_data = (ftp_param + 4);
	private final int ftp_hdsz = (ftp_data);

	private final int MODE_IDLE = 0;
	private final int MODE_LSDIR = 1;
	private final int MODE_DOWNLOAD = 2;
	private final int MODE_UPLOAD = 3;

	/**
	 * Offsets within one listing entry: fid 0, isdir 4, ctime 8, fsize 12 (8 bytes), name 20. In a
	 * received stream they sit 4 bytes later, after the stream header, so isdir is read at 8,
	 * ctime at 12, fsize at 16 and the name from 24.
	 */
	private final int NDSK_FILE_SZ = 20;
	private final int fid_idx = 0;
	private final int isdir_idx = (fid_idx + 4);
	private final int ctime_idx = (isdir_idx + 4);
	private final int fsize_idx = (ctime_idx + 4);
	private final int name_idx = (fsize_idx + 8);

	// Counters shared by all instances, so that no two transfers get the same token; each instance
	// checks replies against its own current token only.
	private static int dn_tokenid;
	private static int up_tokenid;
	/**
	 * Token of this instance's current download or upload; replies carrying any other token are
	 * dropped.
	 */
	private int dn_token;
	private int up_token;

	private int currentMode;

	public Handler handler;
	private SSUDPClient mClient;

	private getFileNameListener mGetFileName;

	private OnProgressChangeListener mOnProgressChangeListener;

	/**
	 * Progress counters shared by download and upload. Percent is completeSize * 100 / fileSize,
	 * and it is only reported while fileSize > 0.
	 */
	public long fileSize;
	public long completeSize;

	public interface getFileNameListener {
		void getFileName(int result, FileAttrib fileAttrib);
	}

	public interface OnProgressChangeListener {
		void OnProgressChange(int reslut, int value);// for
														// uploadFile,downLoadFile
	}

	public class FileAttrib {
		public int isdir; // 0 file, others dir
		public long ctime;
		public long fsize; // dir file num, file size
		public String name;
	}

	public SSUDPFtp(SSUDPClient client) {
		mClient = client;
		currentMode = MODE_IDLE;
		System.out.println("ssudpftp init");
		SSUDPClientGroup.getInstance().addOnStreamRecvedListener(
				mOnStreamRecvedListener);
		System.out.println("ssudpftp init Complete");
	}

	public boolean isBusy() {
		return currentMode != MODE_IDLE;
	}

	public void destroy() {

		cancelDownlaod();
		cancelUpload();
		System.out.println("ssudpftp destory");
		SSUDPClientGroup.getInstance().removeOnStreamRecvedListener(
				mOnStreamRecvedListener);
		mOnProgressChangeListener = null;

	}

	/**
	 * Sends a 5-byte zeroed cancel request. This does not close fout; closing happens on the error
	 * or complete paths.
	 */
	public void cancelDownlaod() {
		// A new token makes processDownloadStream ignore any data still arriving for the cancelled
		// transfer.
		dn_token = ++dn_tokenid;
		currentMode = MODE_IDLE;
		byte[] data = new byte[5];

		// download abort request
		mClient.sendPacket(SSUDPConst.TAGID_FTP_DOWNLOAD_CANCEL, data, data.length);

	}

	/**
	 * Closing fin also ends a running uploadNow loop, which stops once it finds fin null or the
	 * mode idle.
	 */
	public void cancelUpload() {
		up_token = ++up_tokenid;
		currentMode = MODE_IDLE;
		closeUploadFile();
		byte[] data = new byte[5];
		// upload abort request
		mClient.sendPacket(SSUDPConst.TAGID_FTP_UPLOAD_CANCEL, data,
				data.length);

	}

	/**
	 * Each LS_ACK stream reports one entry with status 0. Listing ends with a null entry: status
	 * -1 for a path error, 0 for completion, and both of these reset the mode. Other stream types
	 * leave the mode unchanged.
	 */
	private int processFileNameStream() {
		FileAttrib fileattrib;
		switch (mClient.stream.type) {
		case SSUDPConst.TAGID_FTP_LS_ACK: // file info
			if (mGetFileName != null) {
				fileattrib = new FileAttrib();
				fileattrib.ctime = JCType.byte2uint2long(mClient.stream.buffer,
						12);
				fileattrib.isdir = JCType.byte2int(mClient.stream.buffer, 8);
				fileattrib.fsize = JCType.byte2long(mClient.stream.buffer, 16);
				int k = 0;
				// The name is read up to its first zero byte, capped at 512 bytes and at the
				// buffer end. For example, a 100-byte buffer allows at most 76 name bytes.
				int maxNameLen = Math.max(0, Math.min(512,
						mClient.stream.buffer.length - (4 + NDSK_FILE_SZ)));
				for (; k < maxNameLen; k++) {
					if (mClient.stream.buffer[4 + NDSK_FILE_SZ + k] == 0) {
						break;
					}
				}
				fileattrib.name = new String(mClient.stream.buffer, 4 + NDSK_FILE_SZ, k);
				mGetFileName.getFileName(0, fileattrib);
			}
			break;
		case SSUDPConst.TAGID_FTP_LS_ACK_PATH_ERR:
		case SSUDPConst.TAGID_FTP_LS_ACK_NOPATH:
			Log.e("ftp", "TAGID_FTP_LS_ACK_NOPATH err");
			if (mGetFileName != null) {
				mGetFileName.getFileName(-1, null);
			}

			currentMode = MODE_IDLE;
			break;
		case SSUDPConst.TAGID_FTP_LS_ACK_COMPLETE: // listing finished
			if (mGetFileName != null) {
				mGetFileName.getFileName(0, null);
			}

			currentMode = MODE_IDLE;
			break;
		default:
			break;
		}

		return 0;
	}

	// start ls dir
	public int lsdir(String dir, getFileNameListener listener) {
		System.out.println("initData------1--------");
		if (currentMode != MODE_IDLE)
			return -1;
		System.out.println("initData------2--------");
		currentMode = MODE_LSDIR;
		mGetFileName = listener;

		byte[] packet = new byte[4 + dir.getBytes().length + 1];

		JCType.int2byte(((dir.getBytes().length + 1) << 8) | SSUDPConst.TAGID_FTP_LS, packet, 0);
		System.arraycopy(dir.getBytes(),0, packet, 4, dir.getBytes().length);

		System.out.println("initData------3--------");
		if (-1 == mClient.send(packet, packet.length)) {
			currentMode = MODE_IDLE;
			return -1;
		}
		System.out.println("initData------4--------");
		return 0;
	}

	/**
	 * Local file streams for the running download (fout) and upload (fin).
	 */
	FileOutputStream fout = null;
	FileInputStream fin = null;

	/**
	 * The token check comes first, so replies from a cancelled or earlier download are ignored.
	 * The 0x40 bit is tested before the COMPLETE and FILEDATA values.
	 */
	private int processDownloadStream() {
		if (JCType.byte2int(mClient.stream.buffer, ftp_param) != dn_token)
			return 0;
		if (mClient.stream.type != SSUDPConst.TAGID_FTP_DOWNLOAD_RESULT)
			return 0;
		byte cmd = mClient.stream.buffer[ftp_flag];
		// The file-info reply replaces the caller's size estimate with the size the remote end reports.
		if (cmd == SSUDPConst.FTP_RESULT_FILEINFO) {
			// file opened, carries the file size
			fileSize = JCType.byte2long(mClient.stream.buffer, ftp_data + 4);
			completeSize = 0;
		} else if ((cmd & 0x40) > 0) {
			// error reply
			currentMode = MODE_IDLE;
			ssudpftpGetFileData(-1, cmd);
		} else if (cmd == SSUDPConst.FTP_RESULT_COMPLETE) {
			// download finished
			currentMode = MODE_IDLE;
			ssudpftpGetFileData(0, 0);
		} else if (cmd == SSUDPConst.FTP_RESULT_FILEDATA) {
			// file data
			ssudpftpGetFileData(0, 1);
		}

		return 0;
	}

	private void closeDownloadFile() {
		if (fout != null) {
			try {
				fout.close();
			} catch (Exception e) {
			}
			fout = null;
		}
	}

	private void closeUploadFile() {
		System.out
				.println("------------------closeUploadFile()--------------------");

		if (fin != null) {
			try {
				fin.close();
			} catch (Exception e) {
			}
			fin = null;
		}
	}

	/**
	 * With status != 0 this closes the file and reports (-1, 0). With cmdid 0 it closes the file
	 * and reports (1, 100). Any other call is a data chunk.
	 */
	private int ssudpftpGetFileData(int status, int cmdid) {
		if (status != 0) {
			closeDownloadFile();
			if (mOnProgressChangeListener != null)
				mOnProgressChangeListener.OnProgressChange(-1, 0);
			return 0;
		} else {
			if (cmdid == 0) {
				closeDownloadFile();
				if (mOnProgressChangeListener != null)
					mOnProgressChangeListener.OnProgressChange(1, 100);

				return 0;
			}
		}

		// Progress counts the whole stream length, while the bytes written are that length minus 5
		// (flag and token). For example, stream.length 1029 writes 1024 bytes from offset 9.
		// Adding 1029 to 4000 of a 10000-byte file reports 50%.
		completeSize = completeSize + mClient.stream.length;
		if (fileSize > 0)
		{
			if (mOnProgressChangeListener != null)
				mOnProgressChangeListener
						.OnProgressChange(0, (int) (completeSize * 100 / fileSize));
		}
		try {
			int dataLen = mClient.stream.length -4 -1;
			// A length outside the buffer goes to the catch path. That path resets the mode, sends
			// a download cancel and reports -1.
			if (dataLen < 0 || dataLen > mClient.stream.buffer.length - ftp_data)
				throw new IOException("invalid data length");
			fout.write(mClient.stream.buffer, ftp_data, dataLen);
		} catch (Exception ex) {
			fout = null;
			currentMode = MODE_IDLE;
			cancelDownlaod();
			if (mOnProgressChangeListener != null)
				mOnProgressChangeListener.OnProgressChange(-1, 0);

		}
		return 0;
	}

	/**
	 * Uses the same zero-terminated framing as lsdir, with TAGID_FTP_FILEOP. It does not check or
	 * change currentMode, and it returns only whether the send succeeded.
	 */
	public int fileCommand(String cmd) {
		byte[] packet = new byte[4 + cmd.getBytes().length + 1];

		JCType.int2byte(((cmd.getBytes().length + 1) << 8) | SSUDPConst.TAGID_FTP_FILEOP,packet, 0);
		System.arraycopy(cmd.getBytes(),0, packet, 4, cmd.getBytes().length);

		if (-1 == mClient.send(packet, packet.length))
			return -1;
		return 0;
	}

	public int deleteFile(String filename) {

		return fileCommand("rm \"" + filename + "\"");
	}

	/**
	 * Builds header, flag and token, then copies data to offset 9. data.length must not exceed
	 * size, or arraycopy throws. Callers pass size = data.length, so a 4-byte path gives a 13-byte
	 * packet with length field 9.
	 */
	byte[] make_packet(byte[] data,byte tagid,byte ftp_cmd_id,int token,int size) {
		byte[] packet = new byte[ftp_data + size];
		JCType.int2byte(((size+ftp_data-4) << 8) | tagid, packet,0);
		System.arraycopy(data, 0, packet, ftp_data, data.length);
		packet[ftp_flag] = ftp_cmd_id;
		JCType.int2byte(token, packet, ftp_param);
		return packet;
	}

	/**
	 * Writes only the header fields into an existing buffer. This lets uploadNow reuse one buffer
	 * whose payload is already in place from the read.
	 */
	void make_buffer(byte[] buf,byte tagid,byte ftp_cmd_id,int token,int size) {
		JCType.int2byte(((size+ftp_data-4) << 8) | tagid, buf,0);
		JCType.int2byte(token, buf, ftp_param);
		buf[ftp_flag] = ftp_cmd_id;
	}

	/**
	 * fsize is only a first estimate until the FILEINFO reply arrives. Returns -1 if busy, if
	 * localpath cannot be opened for writing, or if send fails. A fresh token is taken for each
	 * request, so late data from a previous download is dropped.
	 */
	public int downLoadFile(String localpath, String path, long fsize,OnProgressChangeListener onProgressChangeListener) {
		System.out.println("dolwnload:" + path);
		System.out.println("dolwnload:" + localpath);
		System.out.println("dolwnload:" + fsize);
		if (currentMode != MODE_IDLE)
			return -1;

		byte[] data = new byte[path.getBytes().length + 1];
		System.arraycopy(path.getBytes(), 0, data, 0, path.getBytes().length);
		dn_token = ++dn_tokenid;
		byte[] sendpacket = make_packet(data, SSUDPConst.TAGID_FTP_DOWNLOAD,
				(byte) 0, dn_token, data.length);
		completeSize = 0;
		fileSize = fsize;
		mOnProgressChangeListener = onProgressChangeListener;
		// The local file is opened before the request goes out: the robot's data can arrive before
		// send returns.
		try {
			if (fout != null) {
				fout.close();
			}
			fout = new FileOutputStream(localpath);

		} catch (Exception ex) {
			ex.printStackTrace();
			fout = null;
			currentMode = MODE_IDLE;
			return -1;
		}
		currentMode = MODE_DOWNLOAD;
		if (-1 == mClient.send(sendpacket, sendpacket.length)) {
			currentMode = MODE_IDLE;
			return -1;
		}
		return 0;
	}

	/**
	 * overwrite travels as the flag byte, cast to a byte. fileSize is taken from fin.available()
	 * and serves as the total for progress. Returns -1 if busy, if the file cannot be opened or
	 * sized, or if send fails.
	 */
	public int uploadFile(String localpath, String path, int overwrite,OnProgressChangeListener onProgressChangeListener) {

		if (currentMode != MODE_IDLE)
			return -1;

		try {
			if (fin != null) {
				fin.close();
				fin = null;
			}
		} catch (IOException e1) {
		}

		try {
			fin = new FileInputStream(localpath);
			completeSize = 0;
		} catch (FileNotFoundException e) {
			return -1;
		}
		try {
			fileSize = fin.available();
		} catch (IOException e) {
			fin = null;
			return -1;
		}

		byte[] data = new byte[path.getBytes().length + 1];
		System.arraycopy(path.getBytes(), 0, data, 0, data.length - 1);

		up_token = ++up_tokenid;
		byte[] sendpacket = make_packet(data, SSUDPConst.TAGID_FTP_UPLOAD,
				(byte) (overwrite), up_token, data.length);
		// The mode becomes MODE_UPLOAD before the request is sent, so a quick ready reply is taken;
		// a failed send leaves the instance idle.
		Log.e("ddd", new String(sendpacket, ftp_data, data.length));

		mOnProgressChangeListener = onProgressChangeListener;
		currentMode = MODE_UPLOAD;
		if (-1 == mClient.send(sendpacket, sendpacket.length)) {
			currentMode = MODE_IDLE;
			try {
				if (fin != null) {
					fin.close();
					fin = null;
				}
			} catch (IOException e) {
			}
			return -1;
		}
		return 0;
	}

	/**
	 * READY starts a new thread that streams the file with uploadNow, and each READY reply starts
	 * another one. The synchronized block locks the anonymous Thread object itself. Completion is
	 * reported only when the remote end's COMPLETE result arrives; an error result reports (-1,
	 * cmd).
	 */
	private int uploadStreamRecv() {
		if (JCType.byte2int(mClient.stream.buffer, ftp_param) != up_token)
			return 0;
		if (mClient.stream.type != SSUDPConst.TAGID_FTP_UPLOAD_RESULT)
			return 0;
		byte cmd = mClient.stream.buffer[ftp_flag];

		if (cmd == SSUDPConst.FTP_RESULT_COMPLETE) {
			// upload finished
			System.out.println("eeeeeeeeeeeeeee");
			closeUploadFile();
			currentMode = MODE_IDLE;
			if (mOnProgressChangeListener != null)
				mOnProgressChangeListener.OnProgressChange(1, 100);
		} else if (cmd == SSUDPConst.FTP_RESULT_READY) {
			// ready to upload;
			new Thread() {
				public void run() {
					synchronized (this) {
						uploadNow();
					}
				}
			}.start();

		} else if ((cmd & 0x40) > 0) {
			System.out.println("ffffffffffffffffffff");
			closeUploadFile();
			currentMode = MODE_IDLE;
			if (mOnProgressChangeListener != null)
				mOnProgressChangeListener.OnProgressChange(-1, cmd);

		}
		return 0;
	}

	/**
	 * Reads up to 1024 bytes at a time into offset 9 of one reused buffer and sends each chunk
	 * under up_token. For a 3000-byte file the chunks are 1024, 1024 and 952, reported as 34%, 68%
	 * and 100%. A zero-byte read sends nothing and adds nothing.
	 */
	private int uploadNow() {
		byte[] sendpacket = new byte[1024 + ftp_data];
		while (true) {
			FileInputStream in = fin;
			if (in == null || currentMode == MODE_IDLE)
				break;
			int size = 0;
			try {
				size = in.read(sendpacket, ftp_data, 1024);
				if (size > 0) {
					make_buffer(sendpacket, SSUDPConst.TAGID_FTP_UPLOAD_DATA,(byte) 0, up_token, size);// data

					if (-1 == mClient.send(sendpacket, size + ftp_data))
					{
						System.out.println("aaaaaaaaaaaaaaaaaa");
						closeUploadFile();
						currentMode = MODE_IDLE;
						if (mOnProgressChangeListener != null)
							mOnProgressChangeListener.OnProgressChange(-1, 0);

						return -1;
					}
				} else if (size == -1)// end;
				{
					System.out.println("bbbbbbbbbbbbbbbbbb");
					// End of file closes fin and sends UPLOAD_COMPLETE with an empty payload, so
					// the header length field is 5.
					closeUploadFile();
					// send file end;
					make_buffer(sendpacket, SSUDPConst.TAGID_FTP_UPLOAD_COMPLETE, (byte) 0,up_token, 0);
					mClient.send(sendpacket,ftp_data);
					return 0;

				}
			} catch (IOException e) {
				// Without a listener there is no return here. The loop then stops at its next
				// check, because the mode is already idle.
				currentMode = MODE_IDLE;
				if (mOnProgressChangeListener != null) {
					mOnProgressChangeListener.OnProgressChange(-1, 0);
					System.out.println("ccccccccccccccccccccccccc");
					cancelUpload();
					closeUploadFile();
					return -1;
				}
			}

			if (fileSize > 0) {
				completeSize += size;
				int process = (int) (completeSize * 100 / fileSize);
				if (mOnProgressChangeListener != null)
					mOnProgressChangeListener.OnProgressChange(0, process);
			}
		}
		// This point is reached when fin is null or the mode is idle. cancelUpload then sends a
		// cancel request and takes a new token.
		System.out.println("dddddddddddddddddddddd");
		cancelUpload();
		closeUploadFile();
		return -1;
	}

	// dispatches received streams by the current mode
	private SSUDPClientGroup.OnStreamRecvedListener mOnStreamRecvedListener = new SSUDPClientGroup.OnStreamRecvedListener() {
		@Override
		public void OnStreamRecved(SSUDPClient client) {
			// A null client cancels both transfers.
			if (client == null) {
				cancelDownlaod();
				cancelUpload();
				return;
			}
			// A stream from any other client is not for this instance.
			if (client != mClient) {
				return;
			}
			switch (currentMode) {
			case MODE_IDLE:
				break;
			case MODE_LSDIR:
				processFileNameStream();
				break;
			case MODE_DOWNLOAD:
				processDownloadStream();
				break;
			case MODE_UPLOAD:
				uploadStreamRecv();
				break;
			}
		}
	};
}
