/*
 * Streams a video from an IDC server and from grid member peers into a local file while a player
 * plays the part already downloaded; it also offers a plain whole-file download that reports
 * through callbacks. The static controller methods share static state: paths, sizes, the media
 * parser, the play position, the worker arrays and the pause and start flags. Each instance is one
 * downloader for one byte range over one socket. setBasicInfo must fill that state before
 * startDownload runs; its control thread creates the file, searches members, fetches subtitles,
 * then alternates idcDownProc with scheduling peers through getNextDownloadSlice and addLostSlice.
 * seek, seekFromNow and setPlayState feed the player position back, and checkDownFile pauses or
 * resumes the player depending on how far data reaches past that position.
 */
package com.zalbenia.griddownloader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import com.quararia.simplevlcplayer.activities.MediaPlayerActivity;
import com.zalbenia.XMPlayer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * An instance runs as a thread (run) when it fetches a peer range, and runs on the caller's thread
 * when idc_download or smi_download is called directly. The static methods set _end_signal and
 * _mode on instances to stop them or redirect them.
 */
public class MovieDownloader2 extends Thread {
	final static int DTM_HELLO_REQ = 0x20104140;
	/**
	 * This type code is packed with IDC range requests, while grid member requests use
	 * DTM_FILE_DOWNLOAD_HASH_START.
	 */
	final static int DTM_IDC_FILE_DOWNLOAD_HASH_START = 2;
	final static int DTM_FILE_DOWNLOAD_HASH_START = 0x20104150;
	final static int DTM_FILE_DOWNLOAD_HASH_START_EX = 0x20104151;
	final static int DTM_FILE_DOWNLOAD_HASH_START_MOBILE = 0x20104152;
	
	/**
	 * The value is in milliseconds and serves as both the connect timeout and the socket read
	 * timeout, so a read that stalls throws after 1.5 s.
	 */
	final static int TIMEOUT = 1500;
	final static long GRID_FILE_SLICE_SIZE = 1024000;
	/**
	 * This caps the slices idcDownProc fetches itself once playback has started.
	 */
	final static long MAX_FILE_SLICE_SIZE  = 6144000;
	final static long MIN_FILE_SLICE_SIZE  = 1024000;

	/**
	 * setSeekMode sets SEEK_MODE so that running readers stop after their current chunk.
	 * FRONT_SIDE and END_SIDE are the header-probing phases of checkDownFile. JUMP_DOWNLOAD_MODE
	 * marks a round that fetched a needed part out of order, so that the next round parses the
	 * file again.
	 */
	public enum Mode {NORMAL_MODE, SEEK_MODE, END_SIDE_DOWNLOAD_MODE, FRONT_SIDE_DOWNLOAD_MODE, JUMP_DOWNLOAD_MODE};
	public enum ServerType {GRID_MEMBER, IDC_SERVER};
	public enum FileExtKind {MP4, MKV, AVI, UNKNOWN};
	
	/**
	 * playOriginalStream launches its fallback player from the activity when one is set, and from
	 * the context otherwise.
	 */
	static Activity startActivity=null;
	static Context startContext=null;
	static MediaPlayerActivity media_player;
	/**
	 * setBasicInfo sets this from the extension, and parseMediaInfo uses it to pick the parser.
	 * UNKNOWN makes startDownload fall back to the original stream.
	 */
	private static FileExtKind file_kind = FileExtKind.MP4;
	/**
	 * This handle is shared by all run() threads, which lock on it so that each seek and write
	 * pair stays together.
	 */
	private static RandomAccessFile file_point = null;
	/**
	 * An empty idc_ip makes idcDownProc fetch its slices from member addresses instead of from an
	 * IDC server.
	 */
	static String site_code="", file_hash="", file_path="", idc_ip="", idc_file_path="", idc_smi_ip="", idc_smi_path="";
	static String video_base_path="", video_file_ext="", video_file_name="", video_url_for_fail="";
	static TrafficLogSender logSender;
	static SearchMemberThread searchMemberThread;
	/**
	 * The charset value "auto", or an empty value, makes the subtitle code detect the charset with
	 * checkCharset.
	 */
	static String smi_path="", real_name="", smi_url="", smi_charset="euc-kr";
	static int idc_port=0, idc_smi_port=0; 
	static long file_size=0;
	static FileDownloadInfo file_down_info;

	public static void setStartActivity(Activity activity) {
		startActivity = activity;
	}
	public static void setStartActivity(Context context) {
		startContext = context;
	}

	/**
	 * Workers restart from this file byte offset after setSeekMode puts them into SEEK_MODE.
	 */
	static long seek_pos=0;
	/**
	 * currentPosition and bufferedPosition are player time values (seekFromNow adds seconds times
	 * 1000 to them). positionSize is bytes of play data per unit of that time.
	 */
	private static long currentPosition=0, bufferedPosition=0;
	private static double positionSize=0;
	static MyFileParser fileParser;
	public static String getOrignalVideoUrl() {
		// A URL counts as present here only when it is longer than 3 characters; otherwise the
		// method returns null.
		if(video_url_for_fail!=null && video_url_for_fail.length() > 3 ) {
			return video_url_for_fail;
		}
		return null;
	}

	/**
	 * Interruptions are swallowed, so a call may return early.
	 */
	public static void Sleep(long msec) {
		try {
			sleep(msec);
		} catch (Exception e) {}
	}

	/**
	 * This is true when the download started on Wi-Fi. checkNoWifi clears it after its first
	 * check, so the user is asked at most once per start.
	 */
	static boolean use_wifi=false;
	public static boolean isWifiConnected(Activity ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A network that is still connecting counts as Wi-Fi.
		if( activeNetwork!=null && activeNetwork.isConnectedOrConnecting()) {
		    return true;
		} else {
		   return false;
		}
	}
	/**
	 * The method returns false only when the download began on Wi-Fi, Wi-Fi is now gone, and the
	 * user declines the mobile-network dialog, which waits up to 10 minutes; in that case it also
	 * stops the player. Every other path clears use_wifi and returns true.
	 */
	private static boolean checkNoWifi(Activity ctx) {
		if(use_wifi && !isWifiConnected(ctx)) {
			CallMessageBox msgBox=new CallMessageBox(ctx, "이동통신망 사용 알림", "무선랜(Wi-Fi)에 연결되지 않았습니다.\n가입하신 요금제에 따라 별도의 요금이 발생할 수 있습니다.\n이동통신망(3G/4G)으로 다운로드 하시겠습니까?", true);
			msgBox.waitClose(10*60*1000);
			if(msgBox.getResult()==false) {
				//사용자가 cancel버튼을 선택
				if(media_player!=null) {
					media_player.stopPlayer();
				}
				return false;
			}
		}
		//사용자가 ok버튼을 선택했거나, 이동통신사로 연결되었거나!
		use_wifi = false;
		return true;
	}

	/**
	 * With stopCurrent, a URL shorter than 5 characters shows a message and returns false.
	 * Otherwise every IDC worker is signalled to end. If a URL exists, a new thread stops the
	 * player and opens MediaPlayerActivity with only extra.video_url filled in. The return value
	 * is true as soon as that thread starts.
	 */
	public static boolean playOriginalStream(boolean stopCurrent) {
		if(stopCurrent) {
			if(video_url_for_fail==null || video_url_for_fail.length() < 5 ) {
				new CallMessageBox(media_player, "일반화질 정보 없음", "일반화질 영상 정보가 없어 일발화질로 재생할 수 없습니다.", false);
				return false;
			}
		}
		if(idc_worker!=null) {
			for(int ii=0; ii< idc_worker.length; ii++) {
				if(idc_worker[ii]!=null && idc_worker[ii].downloader!=null) {
					idc_worker[ii].downloader._end_signal = true;
				}
			}
		}
		if(video_url_for_fail!=null && video_url_for_fail.length() >= 5) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					media_player.stopPlayer();
					if(startActivity!=null) {
				        Intent intentPlay = new Intent(startActivity, MediaPlayerActivity.class);
				        intentPlay.putExtra("extra.site_code", "");
				        intentPlay.putExtra("extra.webhash", "");
				        intentPlay.putExtra("extra.realname", "");
				        intentPlay.putExtra("extra.video_url", video_url_for_fail);
				        startActivity.startActivity(intentPlay);
					} else if(startContext!=null) {
				        Intent intentPlay = new Intent(startContext, MediaPlayerActivity.class);
				        intentPlay.putExtra("extra.site_code", "");
				        intentPlay.putExtra("extra.webhash", "");
				        intentPlay.putExtra("extra.realname", "");
				        intentPlay.putExtra("extra.video_url", video_url_for_fail);
				        startContext.startActivity(intentPlay);
					}
				}
			}).start();
			return true;
		}
		return false;
	}
	/**
	 * Any orientation other than landscape, including an unspecified one, switches to landscape.
	 */
	public static void rotateScreen() {
		if(media_player==null) return;
		if( media_player.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ) {
			media_player.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		} else {
			media_player.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
		}
	}

	/**
	 * The old handle is closed first. For a new file, the subtitle file and any .avi, .mp4, .mkv
	 * or .smi file with the same base name are deleted, and delete failures are ignored. The file
	 * is then sized to file_size and reopened, so file_point is left open for the writers.
	 */
	public static void createFile(boolean newFile) throws IOException {
		if(file_point!=null) {
			file_point.close();
			file_point=null;
		}
		if(newFile) {
			try {
				File sFile = new File(smi_path);
				if(sFile.exists()) {
					sFile.delete();
				}
				sFile = new File(video_base_path+"/"+video_file_name+".avi");
				if(sFile.exists()) {
					sFile.delete();
				}
				sFile = new File(video_base_path+"/"+video_file_name+".mp4");
				if(sFile.exists()) {
					sFile.delete();
				}
				sFile = new File(video_base_path+"/"+video_file_name+".mkv");
				if(sFile.exists()) {
					sFile.delete();
				}
				sFile = new File(video_base_path+"/"+video_file_name+".smi");
				if(sFile.exists()) {
					sFile.delete();
				}
			} catch(Exception ie) {
			}
		}
		file_point = new RandomAccessFile(file_path, "rw");
		if(newFile) {
			// Truncating to zero before extending drops the old contents of a file whose hash no
			// longer matches.
			file_point.setLength(0L);
		}
		file_point.setLength(file_size);
		file_point.close();
		file_point = new RandomAccessFile(file_path, "rw");
	}
	/**
	 * Clearing down_callback makes stopFileDownload a no-op until the next file download starts.
	 */
	public static void setClear() {
		try {
			if(file_point!=null) {
				file_point.close();
			}
		} catch(Exception ie) {}
		file_point = null;
		media_player = null;
		is_started = false;
		fileParser = null;
		down_callback = null;
	}
	public static void setBasicInfo(MediaPlayerActivity _media_player, String _site_code, String base_path, String name_noext, String file_ext, String smi_fname
			, String _real_name
			, String _file_hash, long _file_size
			, String _idc_file_ip, int _idc_file_port, String _idc_file_path
			, String _idc_smi_ip, int _idc_smi_port, String _idc_smi_path
			, String _smi_url, String _smi_charset, String _video_url_for_fail) {

		if(file_ext.compareToIgnoreCase(".mp4")==0) {
			file_kind = FileExtKind.MP4;
			file_ext = ".mp4";
		} else if(file_ext.compareToIgnoreCase(".avi")==0) {
			file_kind = FileExtKind.AVI;
			file_ext = ".avi";
		} else if(file_ext.compareToIgnoreCase(".mkv")==0) {
			file_kind = FileExtKind.MKV;
			file_ext = ".mkv";
		} else {
			file_kind = FileExtKind.UNKNOWN;
		}
		
		video_base_path = base_path;
		video_file_name = name_noext;
		video_file_ext  = file_ext;
		media_player = _media_player;
		site_code = _site_code;
		file_path = base_path + "/" + name_noext + file_ext;
		smi_path = base_path + "/" + smi_fname;
		real_name = _real_name;
		file_hash = _file_hash;	file_size = _file_size;
		idc_ip = _idc_file_ip; idc_port = _idc_file_port; idc_file_path = _idc_file_path;
		if(_idc_smi_ip!=null  && _idc_smi_ip.length() >= 7 ) {
			idc_smi_ip = _idc_smi_ip;
			idc_smi_port = _idc_smi_port;
		} else {
			idc_smi_ip = _idc_file_ip;
			idc_smi_port = _idc_file_port;
		}
		idc_smi_path = _idc_smi_path;
		smi_url = _smi_url; smi_charset = _smi_charset;
		video_url_for_fail = _video_url_for_fail;
		
		file_down_info = new FileDownloadInfo(base_path, _file_size);
	}
	/**
	 * This is the earliest elapsed time at which the next short message may show. A message shown
	 * at 10,000 ms suppresses the others until 11,900 ms.
	 */
	static long msgShowTime=0;
	public static void showShortMsg(Activity activity, String msg, long n) {
		long curTime=SystemClock.elapsedRealtime();
		if(curTime>msgShowTime) {
			// The number is appended only when it is positive.
			if(n>0) {
				CallMessageBox.showShortMessage(activity, msg+String.valueOf(n));
			} else {
				CallMessageBox.showShortMessage(activity, msg);
			}
			msgShowTime = curTime+1900;
		}
	}
	public static void showBufferingMsg(String msg, long n) {
		showShortMsg(media_player, msg, n);
	}
	/**
	 * The list holds ranges that peer downloaders left unfinished, ordered by start.
	 * getNextDownloadSlice hands these out before any new range.
	 */
	static ArrayList<FileSlice> lostSliceList = new ArrayList<FileSlice>();
	/**
	 * This is the end of the latest slice handed out, and the next search for a missing range
	 * starts here. setSeekMode and idcDownProc reset it.
	 */
	static long last_down_req_pos=0;
	/**
	 * A new range goes before the first entry with a larger start, and an equal start goes after
	 * the existing entries. With starts [1000, 5000], a range starting at 3000 lands at index 1.
	 */
	private static synchronized void addLostSlice(long startPos, long endPos) {
		synchronized(lostSliceList) {
			for(int ii=0; ii<lostSliceList.size(); ii++) {
				if(startPos < lostSliceList.get(ii).start) {
					lostSliceList.add(ii, new FileSlice(startPos, endPos));
					return;
				}
			}
			lostSliceList.add(new FileSlice(startPos, endPos));
		}
	}
	/**
	 * A queued lost range is returned whole, and last_down_req_pos stays unchanged. Otherwise the
	 * next range from last_down_req_pos is clipped to the size limit, and the position advances to
	 * the range's end. Example: a gap 2,048,000–10,000,000 with a limit of 2,048,000 yields
	 * 2,048,000–4,096,000, and last_down_req_pos becomes 4,096,000.
	 */
	private static synchronized FileSlice getNextDownloadSlice(long maxFileSliceSize, boolean useLostSlice) {
		if(useLostSlice) {
			synchronized(lostSliceList) {
				if(lostSliceList.size() > 0 ) {
					FileSlice fslice = lostSliceList.get(0);
					lostSliceList.remove(0);
					fslice.size = fslice.end-fslice.start;
					return fslice;
				}
			}
		}
		FileSlice slice = file_down_info.getNextPosition(last_down_req_pos); 
		slice.size = slice.end - slice.start;
		if( slice.size > maxFileSliceSize) {
			slice.end = slice.start + maxFileSliceSize;
			slice.size = maxFileSliceSize;
		}
		last_down_req_pos = slice.end;
		return slice;
	}
	/**
	 * The call blocks until the search thread has ended. It returns the number of members
	 * found.
	 */
	public static synchronized int searchMember(String siteCode, String fh, long fileSize) {
		// The new thread replaces the shared searchMemberThread, whose addrs and grid_hash the
		// downloaders read afterwards.
		searchMemberThread = new SearchMemberThread(siteCode, fh, fileSize);
		searchMemberThread.start();
		synchronized(searchMemberThread) {
			try {
				searchMemberThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return searchMemberThread.addrs.size();
	}

	/**
	 * This variant uses the stored site code, hash and size, and resets idcDownIdx so that the
	 * member fallback in idcDownProc begins at the first address.
	 */
	private static synchronized int searchMember() {
		searchMemberThread = new SearchMemberThread(site_code, file_hash, file_size);
		searchMemberThread.start();
		idcDownIdx = 0;
		synchronized(searchMemberThread) {
			try {
				searchMemberThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return searchMemberThread.addrs.size();
	}

	/**
	 * The position is frozen while paused, so the target that setSeekMode stored survives until
	 * playback resumes. The buffered value is taken only when a parser exists.
	 */
	public static void setPlayState(long currentPos, long newBufferedPosition) {
		if(!is_paused) {
			currentPosition = currentPos;
		}
		if(newBufferedPosition!=bufferedPosition) {
			if(fileParser!=null) {
				bufferedPosition = newBufferedPosition;
				positionSize = ( (double)fileParser.getPlayDataSize(file_size) ) / bufferedPosition;
			}
		}
	}
	/**
	 * The result is a file byte offset. Before playback starts, or while no buffered value is
	 * known, it is the start of the play data, so downloads begin there. Without a parser it is 0.
	 */
	public static long getCurPlayPosition() {
		if(fileParser==null) return 0;
		if(is_started && bufferedPosition>0) {
			return fileParser.getCurrentPos(currentPosition, bufferedPosition, file_size);
		} 
		return fileParser.getPlayDataOffset();
	}

	/**
	 * The parser's own mapping is used when it gives a positive result. Otherwise the method
	 * estimates proportionally and backs off 1,024,000 bytes, not going below 0, then adds the
	 * play data offset. Example: 500,000,000 bytes of play data at 0.5 with an offset of 40,000
	 * gives 249,016,000. Without a parser the result is file_size times perc.
	 */
	private static long getFileSeekOffset(long seekPos, float perc) { 
		long n=0;
		if(fileParser!=null) {
			if( (n=fileParser.getOffsetWithPos(seekPos, perc, file_size)) > 0 ) {
				return n;
			}
			n =  (long)(fileParser.getPlayDataSize(file_size) * perc) - 1024000;
			if(n < 0 ) n = 0;
			return n + fileParser.getPlayDataOffset();
		} else {
			if((n= (long)(file_size * perc) ) >= 0 ) {
				return n;
			}
		}
		return 0;
	}

	/**
	 * Nothing happens before playback has started or without a parser. A negative perc maps to 0
	 * and a perc above 100 maps to 0.99, while 100 itself gives 1.0. Example: perc 25 with
	 * bufferedPosition 7,200,000 seeks the player to 1,800,000, and the download resumes from the
	 * matching file offset.
	 */
	public static void seek(int perc) {
		if(is_started && fileParser!=null) {
			float f=0;
			if(perc<0) f = 0;
			else if( perc > 100 ) f = 0.99f;
			else f = perc/100.0f;
			long pos, offset;
			media_player.pausePlayer();
			CallMessageBox.showShortMessage(media_player, "Check Buffering...");
			pos = (long)(f * bufferedPosition);
			media_player.setSeekTime(pos);
			seek_pos = getFileSeekOffset(pos, f);
			offset = pos + 10;
			setSeekMode(seek_pos, offset);
		}
	}
	/**
	 * The work happens under the idc_worker lock, so idcDownProc reads the mode and position as
	 * one consistent pair. SEEK_MODE ends each run() loop after its current read and makes
	 * idcDownProc restart from seek_pos. The player stays paused until checkDownFile or the
	 * control loop sees enough data.
	 */
	private static void setSeekMode(long last_down_req_pos, long currentPos) {
		synchronized(idc_worker) {
			MovieDownloader2.last_down_req_pos = last_down_req_pos;
			for(int ii=0; ii<idc_worker.length; ii++) {
				if(idc_worker[ii]!=null && idc_worker[ii].downloader!=null) {
					idc_worker[ii].downloader._mode = Mode.SEEK_MODE;
				}
			}
			if(downloaderList!=null) {
				for(int ii=0; ii<downloaderList.length; ii++) {
					if(downloaderList[ii]!=null && downloaderList[ii].downloader!=null) {
						downloaderList[ii].downloader._mode = Mode.SEEK_MODE;
					}
				}
			}
			currentPosition = currentPos;
			media_player.pausePlayer();
			is_paused = true;
		}
	}
	/**
	 * A negative backSec moves backwards; for example, currentPosition 60,000 with backSec -10
	 * gives 50,000. The method returns 0 with no known buffered value or when the target is at or
	 * past it, and it returns the position without seeking when no player is set.
	 */
	public static long seekFromNow(int backSec) {
		if(bufferedPosition<=0) return 0;
		long pos = currentPosition + backSec*1000;
		if(pos < 0) pos = 0;
		else if( pos >= bufferedPosition ) return 0;
		if(media_player==null) return pos;

		float f = ((float)pos) / bufferedPosition;
		long offset;
		media_player.pausePlayer();
		media_player.setSeekTime(pos);
		seek_pos = getFileSeekOffset(pos, f);
		offset = pos + 10;
		setSeekMode(seek_pos, offset);
		return pos;
	}

	/**
	 * Each call builds a new parser that reads the file from disk. If parsing throws, the error is
	 * printed, and fileParser keeps the new object in whatever state it reached.
	 */
	private static void parseMediaInfo() {
		try {
			if(file_kind == FileExtKind.MP4) {
				fileParser = new MP4Parser(file_path);
			} else if(file_kind == FileExtKind.AVI) {
				fileParser = new AVIParser(file_path);
			} else if(file_kind == FileExtKind.MKV) {
				fileParser = new MKVParser(file_path);
			} else {
				fileParser = null;
			}
			if(fileParser!=null) {
				fileParser.parseAll(file_size);
				fileParser.closeFile();
			}
		} catch(Exception ie) {
			ie.printStackTrace();
		}
	}

	/**
	 * The method blocks up to 10 minutes on the dialog, then marks this worker as ended with an
	 * error, which ends the control loop.
	 */
	private void onHeaderError() {
		new CallMessageBox(media_player, "파일 헤더 정보 오류", "파일의 헤더정보가 올바르지 않아 재생할 수 없습니다.", false).waitClose(10*60*1000);
		_error_end = true;
		media_player.stopPlayer();
	}
	
	/**
	 * The method requests the range from _end_pos to _end_pos plus _req_size. Subtitle data is
	 * stored in smi_path and is not counted. Video data is recorded in the download map and the
	 * traffic log only when bytes arrived.
	 */
	private long downloadData(boolean smi_data) {
		long req_size = _end_pos + _req_size; 
		long n;

		byte[] sendData=null;
		if(_serverType==ServerType.GRID_MEMBER) {
			sendData = getBufferForGridMemberDownloadReqPacket(_end_pos, req_size);
		} else if(_serverType==ServerType.IDC_SERVER) {
			sendData = getBufferForIDCServerDownloadReqPacket(_end_pos, req_size, (smi_data ? idc_smi_path : idc_file_path));
		}

		if(smi_data) {
			n = GridRecver.RecvData(sendData,sendData.length,
				idc_smi_ip, idc_smi_port, smi_path, _end_pos, _req_size);
		} else {
			n = GridRecver.RecvData(sendData,sendData.length, 
				_server_ip, _server_port, file_path, _end_pos, _req_size);
			if(n>0) {
				file_down_info.endDownloadSlice(_end_pos, n);
				logSender.addSize(_serverType, n);
			}
		}
		return  n	;
	}

	/**
	 * The method connects only while _end_pos is below the file size; otherwise it clamps _end_pos
	 * to the size and returns null. The requested end is absolute: _end_pos 1,024,000 with
	 * _req_size 2,048,000 asks for bytes up to 3,072,000. Any previous socket is closed first.
	 */
	private BufferedInputStream connectAndSendReq(ServerType st, String ip, int port, String path_or_smi_path) throws  IOException {
		final InetSocketAddress remoteAddr = new InetSocketAddress(ip,port);
		final long rcv_size = _end_pos + _req_size;
		
		byte[] sendData=null;
		if(_end_pos >= file_size) {
			_end_pos = file_size;
			return null;
		}

		if(_socket!=null) {
			_socket.close();
		}
		_socket = new Socket();
		_socket.setSoTimeout(TIMEOUT); 
			//로컬 포트 바인딩 안하는 코드
		_socket.connect(remoteAddr, TIMEOUT);
		_outputStream = new BufferedOutputStream(_socket.getOutputStream());
		_inputStream = new BufferedInputStream(_socket.getInputStream());
		if(st==ServerType.GRID_MEMBER) {
			sendData = getBufferForGridMemberDownloadReqPacket(_end_pos, rcv_size);
		} else if(st==ServerType.IDC_SERVER) {
			sendData = getBufferForIDCServerDownloadReqPacket(_end_pos, rcv_size, path_or_smi_path);
		}
		_outputStream.write(sendData, 0, sendData.length);
		_outputStream.flush();
		
		return _inputStream;
	}
	
	/**
	 * The packet carries grid_hash from the latest member search, so searchMember must have run
	 * before this.
	 */
	private static byte[] getBufferForGridMemberDownloadReqPacket(long startPos, long endPos) {
		byte[] data = PacketFactory.fileDownloadHashStartPacket(searchMemberThread.grid_hash, startPos, endPos);
		return PacketFactory.pack(DTM_FILE_DOWNLOAD_HASH_START,data,data.length);
	}
	
	/**
	 * Unlike grid requests, IDC requests name the file path or subtitle path on the server.
	 */
	private static byte[] getBufferForIDCServerDownloadReqPacket(long startPos, long endPos, String path_or_smi_path) {
		byte[] data = PacketFactory.IDCDownloadReqPacket(path_or_smi_path,startPos, endPos);
		return PacketFactory.pack(DTM_IDC_FILE_DOWNLOAD_HASH_START, data, data.length);
	}
	
	/**
	 * Before playback this caps each slice, and checkDownFile waits for this many bytes past the
	 * play data offset before starting the player.
	 */
	static long MIN_START_DOWNLOAD_SIZE= 2048000;
	/**
	 * This sets how far ahead of the play position data is fetched, and startDownload rescales it
	 * by file size.
	 */
	static long MAX_FRONT_DOWNLOAD_SIZE=8*1024000;
	/**
	 * When fewer bytes than this lie ahead of the play position, the player pauses for buffering.
	 */
	static long MIN_FRONT_DOWNLOAD_SIZE=3*1024000;
	/**
	 * Slot 0 holds the control thread's IDC worker, and slot 1 holds the second IDC worker of a
	 * file download. The array also serves as the lock for mode and seek changes.
	 */
	static DownloaderInfo[] idc_worker = new DownloaderInfo[4];
	/**
	 * Entry i pairs with searchMemberThread.addrs entry i.
	 */
	static DownloaderInfo[] downloaderList=null;
	static int idcDownIdx=0;

	/**
	 * Slot 0 is skipped because it belongs to the caller, and slots whose threads have died are
	 * cleared. Since the array stays locked while polling every 100 ms, setSeekMode and
	 * stopDownload wait until this returns.
	 */
	private static void waitIdcDownEnd(DownloaderInfo[] downloaders) {
		int activeCount;
		synchronized(downloaders) {
			for(;;) {
				activeCount = 0;
				for(int ii=1; ii<downloaders.length; ii++) {
					if(downloaders[ii]!=null && downloaders[ii].downloader!=null) {
						if(downloaders[ii].downloader.isAlive()) {
							activeCount++;
						} else {
							downloaders[ii] = null;
						}
					}
				}
				if(activeCount<=0) break;
				Sleep(100);
				showBufferingMsg("Load Header... ", file_down_info.save_size);
			}
		}
	}
	
	/**
	 * The method first stops every peer downloader and empties the lost list, so the IDC worker
	 * alone fills the region it picks. Each round chooses a position from the mode, fetches one
	 * slice itself when the data ahead is short, and returns once playback has enough. It returns
	 * -1 on a fatal stop, 0 after switching to the original stream, and otherwise the end of the
	 * data ahead.
	 */
	private static long idcDownProc(DownloaderInfo currentDownloader) {
		long n;
		synchronized(lostSliceList) {
			lostSliceList.clear();
			for(int ii=0; ii< downloaderList.length; ii++) {
				if(downloaderList[ii]!=null) {
					if(downloaderList[ii].downloader!=null) {
						downloaderList[ii].downloader._end_signal = true;
					}
					downloaderList[ii].downloader = null;
				}
			}
		}

		for(;;) {
			long pos;
			if(!MovieDownloader2.is_started) {
				waitIdcDownEnd(idc_worker);
			} 
			synchronized(idc_worker) {
				// A seek uses seek_pos once, realigns last_down_req_pos with it and returns to
				// normal mode.
				if(currentDownloader.downloader._mode==Mode.SEEK_MODE) {
					pos = seek_pos;
					last_down_req_pos = pos;
					currentDownloader.downloader._mode = Mode.NORMAL_MODE;
				} else if(currentDownloader.downloader._mode==Mode.END_SIDE_DOWNLOAD_MODE) {
					pos = fileParser.getEndSideOffset();
				} else if(currentDownloader.downloader._mode==Mode.JUMP_DOWNLOAD_MODE) {
					parseMediaInfo();
					currentDownloader.downloader._mode = Mode.NORMAL_MODE;
					pos = 0;
				} else if(is_started){
					pos = getCurPlayPosition();
				} else {
					pos = 0;
				}
			}

			long end_pos = file_down_info.getDownEndPosition(pos);
			// The IDC worker fetches only when the data ahead stops before the end of the file and
			// within MAX_FRONT_DOWNLOAD_SIZE of the position. Otherwise, once playing, it returns
			// and lets the peers work. While paused, checkDownFile may resume the player first.
			if(end_pos < file_size && end_pos <= pos+MAX_FRONT_DOWNLOAD_SIZE) {
				if(!checkNoWifi(media_player)) {
					currentDownloader.downloader._end_signal = true;
					return -1;
				}
			} else if(MovieDownloader2.is_started) {
				if(MovieDownloader2.is_paused) {
					currentDownloader.downloader._base_pos = pos;
					currentDownloader.downloader.checkDownFile();
				}
				return end_pos;
			}
			// Slices are capped at 2,048,000 bytes before playback, so that header checks run
			// often, and at 6,144,000 after playback starts.
			FileSlice fs = file_down_info.getNextPosition(end_pos);
			if(MovieDownloader2.is_started) {
				if(fs.size > MAX_FILE_SLICE_SIZE) {
					fs.end = fs.start + MAX_FILE_SLICE_SIZE;
					fs.size = MAX_FILE_SLICE_SIZE;
				}
			} else {
				if(fs.size > MIN_START_DOWNLOAD_SIZE) {
					fs.end = fs.start + MIN_START_DOWNLOAD_SIZE;
					fs.size = MIN_START_DOWNLOAD_SIZE;
				}
				// Before playback, a part the parser lists as needed and not yet present replaces
				// the sequential slice.
				if(currentDownloader.downloader._mode == Mode.NORMAL_MODE) {
					FileSlice slice;
					if((slice=checkNeedPart())!=null) {
						currentDownloader.downloader._mode = Mode.JUMP_DOWNLOAD_MODE;
						fs = slice;
					}
				}
			}
			currentDownloader.setDownPosition(fs.start, fs.size);
			String use_ip;
			int use_port;
			// Without an IDC address, member addresses are tried from idcDownIdx onwards until one
			// returns data. lt is the elapsed ms times 300; when it exceeds the bytes received,
			// meaning slower than 300 bytes per ms, the next round starts at the next address
			// unless this was the last one. Example: 1,024,000 bytes in 5,000 ms gives lt
			// 1,500,000, so the address moves on; the same bytes in 2,000 ms keep it.
			if(idc_ip==null || idc_ip.length() <= 0) {
				for(int ii=idcDownIdx; ii<searchMemberThread.addrs.size(); ii++) {
					Address addr = searchMemberThread.addrs.get(ii);
					use_ip = addr.ip; use_port = addr.port;
					if((n=currentDownloader.downloader.idc_download(ServerType.GRID_MEMBER,
							use_ip,use_port, idc_file_path)) > 0 ) {
						long lt = currentDownloader.downloader._endTime - currentDownloader.downloader._startTime;
						lt *= 300;
						idcDownIdx = ii;
						if(lt>n) {
							idcDownIdx++;
							if(idcDownIdx<searchMemberThread.addrs.size()) {
								break;
							} else {
								idcDownIdx = ii;
							}
						} else {
							break;
						}
					}
				}
			} else {
				n = currentDownloader.downloader.idc_download(ServerType.IDC_SERVER, idc_ip,idc_port,idc_file_path);
			}

			// If at most 10 bytes were saved before playback, the method tries the original stream
			// and treats the failure as fatal when that stream is missing.
			if(MovieDownloader2.is_started==false && file_down_info.save_size <= 10) {
				if(!playOriginalStream(false)) {
					new CallMessageBox(media_player, "파일 정보 확인 실패", "IDC센터에 파일 정보를 확인할 수 없습니다.\n"+
							"IDC서버 아이피, 포트, 파일경로를 확인해 주세요.", false).waitClose(10*60*1000);
					media_player.stopPlayer();
					return -1;
				}
				return 0;
			} else if(currentDownloader.downloader._write_error) {
				currentDownloader.downloader._end_signal = true;
				new CallMessageBox(media_player, "영상정보 저장 실패","영상정보 저장공간이 부족하여 더이상 시청이 불가능합니다.\n영상파일 크기 만큼의 여유공간이 필요합니다.", false).waitClose(10*60*1000);
				media_player.stopPlayer();
				return -1;
			}
			file_down_info.save();
			if(currentDownloader.downloader._end_signal==true || currentDownloader.downloader._error_end==true ) {
				return end_pos;
			}
			// The next peer requests continue after the data present from this slice's start.
			synchronized(idc_worker) {
				pos = file_down_info.getDownEndPosition(fs.start);
				last_down_req_pos = pos;
			}
			// After playback starts, each call fetches at most one slice, so the control loop
			// regains control.
			if(is_started) {
				return end_pos;
			}
			if(currentDownloader.downloader._end_signal==true || currentDownloader.downloader._error_end==true ) {
				return end_pos;
			}
		}
	}	

	static boolean is_started=false;
	static boolean is_paused=false;
	/**
	 * The method stops any previous run and requires a player. Every position and flag resets
	 * before the control thread starts, and that thread does all network work.
	 */
	public static synchronized void startDownload() {
		stopDownload();
		if(media_player==null) return;
		use_wifi = isWifiConnected(media_player);

		is_started = false;
		is_paused = false;

		seek_pos = 0;
		currentPosition=0;
		bufferedPosition=1;
		positionSize = 0;
		last_down_req_pos=0;
		
		// MAX_FRONT_DOWNLOAD_SIZE scales with the file size; for example, a 700,000,000-byte file
		// gets 10 × 1,024,000 = 10,240,000 bytes ahead.
		if(file_size < 512000000) {
			MAX_FRONT_DOWNLOAD_SIZE=8*1024000;
		} else if(file_size < 1024000000) {
			MAX_FRONT_DOWNLOAD_SIZE=10*1024000;
		} else if(file_size < 1536000000) {
			MAX_FRONT_DOWNLOAD_SIZE=12*1024000;
		} else if(file_size < 2048000000) {
			MAX_FRONT_DOWNLOAD_SIZE=14*1024000;
		} else if(file_size < 3072000000L) {
			MAX_FRONT_DOWNLOAD_SIZE=16*1024000;
		} else if(file_size < 4096000000L) {
			MAX_FRONT_DOWNLOAD_SIZE=18*1024000;
		} else {
			MAX_FRONT_DOWNLOAD_SIZE=20*1024000;
		}
		new Thread(new Runnable() {
			public void run() {
				if(!(file_kind==FileExtKind.MP4 || file_kind==FileExtKind.AVI || file_kind==FileExtKind.MKV)) {
					if(playOriginalStream(false)==false) {
						Sleep(1000);
						new CallMessageBox(media_player, "파일 포맷 오류", "플레이어에서 지원하지 않는 파일 포맷입니다.", false).waitClose(10*60*1000);
						media_player.stopPlayer();
					}
					return;
				}
				boolean newFile=false;
				// When the stored hash matches, the earlier progress and file are kept and the
				// download resumes; otherwise both reset.
				if(file_down_info.file_hash.compareTo(file_hash)!=0) {
					file_down_info.reset(real_name, file_hash, file_size);
					newFile = true;
				}
				try {
					createFile(newFile);
				} catch(IOException ie) {
					if(playOriginalStream(false)==false) {
						Sleep(1000);
						new CallMessageBox(media_player, "디스크 공간 부족", "파일 저장공간이 부족합니다."+"\n영상파일 크기 많큼의 공간이 필요합니다.", false).waitClose(10*60*1000);
						media_player.stopPlayer();
					}
					return;
				}
				logSender = new TrafficLogSender();
				logSender.setBasicInfo("192.168.0.1", site_code);
				logSender.start();
				searchMember();
				downloaderList = new DownloaderInfo[searchMemberThread.addrs.size()];

				long n=0;
				long pos;
				DownloaderInfo downloader = new DownloaderInfo();
				// The IDC worker starts in front-side mode so that checkDownFile probes the
				// header; idcDownProc calls its methods on this control thread.
				downloader.createDownloader(ServerType.IDC_SERVER, Mode.FRONT_SIDE_DOWNLOAD_MODE, idc_ip, idc_port, 0, file_size);
				idc_worker[0] = downloader;
 
				downloadSmi();

				downloader.setDownPosition(0, file_size);
				parseMediaInfo();
				
				// Each pass lets idcDownProc fill the data ahead, then lets peers extend it until
				// the buffer runs short, a seek happens or the download stops.
				for(;;) {
					n = idcDownProc(downloader);

					if(n<0 || downloader.downloader._end_signal || downloader.downloader._error_end ) {
						break;
					}
					if(searchMemberThread.addrs.size()>0) {
						long save_size = file_down_info.save_size;
						int nSave=0;
						int idx=0;
						for(;;) {
							nSave++;
							// Every 16 rounds the loop requests garbage collection and saves
							// progress; the counter wraps at 4000.
							if(nSave%16 == 0 ) {
								System.gc();
								file_down_info.save();
							}
							if(nSave>=4000) nSave=0;
							DownloaderInfo dlInfo;
							long curTimeMSec=SystemClock.elapsedRealtime();
							int noDownLoaderCount=0, downLoaderCount=0;
							// For each finished peer the loop measures its speed in bytes per
							// second; for example, 2,048,000 bytes in 4,000 ms gives 512,000. When
							// fewer bytes than ms passed, the speed is the byte count, and a peer
							// that got nothing scores 1. Except after a seek, any unfinished
							// remainder is queued as a lost range and the error time is stamped; a
							// peer faster than 100 bytes per second clears its error time.
							for(int ii=0; ii< downloaderList.length; ii++) {
								if(downloaderList[ii]==null) {
								} else if(downloaderList[ii].downloader == null) {
									noDownLoaderCount++;
								} else {
									if(!downloaderList[ii].downloader.isAlive()) {
										long tm = downloaderList[ii].downloader._endTime-downloaderList[ii].downloader._startTime ;
										long sz = downloaderList[ii].downloader._end_pos-downloaderList[ii].start;
										if(sz > 0) {
											if(tm <= 0) {
												downloaderList[ii].byte_per_sec = sz;
											} else {
												//kb/s가 아니고, byte/sec로 표시함
												if(sz > tm) {
													downloaderList[ii].byte_per_sec =  (sz*1000) / tm;
												} else {
													downloaderList[ii].byte_per_sec =  sz;
												}
											}
										} else {
											//다운로드 요청했는데 somthing wrong...
											downloaderList[ii].byte_per_sec =  1;
										}

										if(downloaderList[ii].downloader._mode != Mode.SEEK_MODE
												&& downloaderList[ii].downloader._end_pos < downloaderList[ii].end ) {
											addLostSlice(downloaderList[ii].downloader._end_pos, downloaderList[ii].end);
											downloaderList[ii].error_time = curTimeMSec;
										} else {
											if(downloaderList[ii].byte_per_sec > 100) downloaderList[ii].error_time = 0;
										}

										downloaderList[ii].downloader = null;
									} else {
										downLoaderCount++;
									}
									// noDownLoaderCount counts entries without a worker plus
									// entries with no recorded error.
									if(downloaderList[ii].error_time==0) {
										noDownLoaderCount++;
									}
								}
							}
							// At most 3 peers run at once, and idx carries the round-robin
							// position across rounds.
							for(int ii=0; ii < downloaderList.length && downLoaderCount<3; ii++) {
								if(downloader.downloader._end_signal==true || downloader.downloader._error_end==true ) {
									break;
								}
								if(idx >= downloaderList.length) idx = 0;
								dlInfo = downloaderList[idx];
								if(dlInfo==null) {
									downloaderList[idx] = new DownloaderInfo();
									dlInfo = downloaderList[idx];
								}
								if(dlInfo!=null) {
									if(dlInfo.downloader==null) { 
										// A peer slower than 1,000 bytes per second with an error
										// is skipped while other entries remain outside the count;
										// when every entry is in the count, it is skipped only
										// within 12 s of its error.
										if( (dlInfo.byte_per_sec<1000) 
											&& ((noDownLoaderCount<downloaderList.length && dlInfo.error_time>0) 
											|| (noDownLoaderCount>=downloaderList.length && (dlInfo.error_time+12000L)>curTimeMSec)) ) {
											//1초당 1K 미만으로 데이터가 수신되고 다른 주소들이 사용되는 중이면 다른 다음 대기
											//새로운 주소요청해서 쓰레드 환경이 변동되면 다시 시작할 수 있도록 한다.
											idx++;
											continue;
										}
										long pp;
										// Slice size follows the measured speed: above 500,000
										// gives 4,096,000, above 350,000 gives 3,072,000, above
										// 200,000 (or with exactly two peers) gives 2,048,000, and
										// otherwise 1,024,000. A fresh entry has speed 0 and gets
										// the smallest size.
										if(dlInfo.byte_per_sec>500000) {
											pp=1024*4000;
										} else if(dlInfo.byte_per_sec>350000) {
											pp=1024*3000;
										} else if(dlInfo.byte_per_sec>200000 || downloaderList.length==2) {
											pp=1024*2000;
										} else {
											pp=1024*1000;
										}
										FileSlice fslice;
										if(lostSliceList.size()>0) {
											fslice = getNextDownloadSlice(pp, true);
										} else {
											// New ranges stop once requests already reach
											// MAX_FRONT_DOWNLOAD_SIZE past the play position.
											// Counting one more downloader here keeps the loop
											// from treating that state as idle.
											pos = getCurPlayPosition()	+ MAX_FRONT_DOWNLOAD_SIZE;
											if( last_down_req_pos > pos ) {
												downLoaderCount++;
												break;
											} 
											fslice = getNextDownloadSlice(pp, false);
										}
										if(fslice.start >= file_size) {
											break;
										}
										Address addr = searchMemberThread.addrs.get(idx);
										dlInfo.createDownloader(ServerType.GRID_MEMBER, Mode.NORMAL_MODE
												, addr.ip, addr.port, fslice.start, fslice.size);
										dlInfo.downloader.start();
										downLoaderCount++;
										idx++;
									} else {
										idx++;
									}
								}
							}

							// With no peer running, control returns to idcDownProc.
							if(downLoaderCount==0 ) {
								break;
							}
							Sleep(300);
							if(n >= file_size || downloader.downloader._end_signal==true || downloader.downloader._error_end == true
									|| downloader.downloader._mode == Mode.SEEK_MODE) {
								break;
							}
							// Example: with pos 10,000,000, playing continues while the data end
							// is at least 13,072,000. A paused player resumes past that point or
							// past the end-side offset, and a playing player that falls short is
							// paused, and the loop breaks so that the IDC worker can fetch.
							synchronized(downloader) {
								pos = getCurPlayPosition();
								if(pos > file_size) pos = file_size;
								n = file_down_info.getDownEndPosition(pos);
								// While paused, the wait message shows on every 7th round.
								if(is_paused) {
									//재생중이 멈춤 상태인 경우
									if(n > fileParser.getEndSideOffset() || n > pos+MIN_FRONT_DOWNLOAD_SIZE){
										media_player.resumePlayer(); is_paused = false;
									} else {
										if(nSave%7 == 0 ) {
											CallMessageBox.showShortMessage(media_player,"Wait Buffering..."+(n-pos));
										}
									}
								} else {
									if (n < pos+MIN_FRONT_DOWNLOAD_SIZE) {
										media_player.pausePlayer(); is_paused = true;
										CallMessageBox.showShortMessage(media_player,"Wait Buffering...");
										break;
									}
								}
							}
							if( downloader.downloader._end_signal==true ) {
								break;
							} else if(downloader.downloader._mode == Mode.SEEK_MODE) {
								break;
							}
						}
					}

					// Once the whole file is present, the player starts if it has not started yet,
					// and the thread idles until a stop or a seek.
					if(n >= file_size) {
						file_down_info.save();
						for(;;) {
							if(downloader.downloader._end_signal==true ) {
								break;
							} else if(downloader.downloader._mode == Mode.SEEK_MODE) {
								break;
							}
							if(!is_started) {
								media_player.start();
								is_started = true;
							}
							Sleep(300);
						}
					}
					if(downloader.downloader._end_signal==true) {
						break;
					}
				}
				// Cleanup runs on every exit path of the loop, including a seek that leads to a
				// stop.
				stopDownload();
				file_down_info.save();
				
				if(logSender!=null) {
					logSender.setStop();
				}
				downloaderList = null;
				logSender=null;
				try {
					file_point.close();
					file_point=null;
				} catch(Exception ii) {}
			}
		}).start();
	}
	/**
	 * Every IDC slot is signalled and cleared, then the method spins until each peer thread has
	 * ended; a reader notices within its current read or the 1.5 s timeout. Since the idc_worker
	 * lock is held throughout, seeks wait.
	 */
	public static synchronized void stopDownload() {
		synchronized(idc_worker) {
			for(int ii=0; ii<idc_worker.length; ii++) {
				if(idc_worker[ii]!=null && idc_worker[ii].downloader!=null) {
					idc_worker[ii].downloader._end_signal = true;
				}
				idc_worker[ii] = null;
			}
			if(downloaderList==null) return;
			for(;;) {
				int aliveCount=0;
				for(int ii=0; ii< downloaderList.length; ii++) {
					if(downloaderList[ii]!=null && downloaderList[ii].downloader!=null) {
						downloaderList[ii].downloader._end_signal = true;
						if(downloaderList[ii].downloader.isAlive()) aliveCount++;
					}
				}
				if(aliveCount<=0) break;
			}
		}
	}
	/**
	 * Nothing happens unless a player is set.
	 */
	public static synchronized void stopPlayer() {
		if(media_player!=null) {
			media_player.stopPlayer();
			stopDownload();
			setClear();
		}
	}

	/**
	 * Without an IDC subtitle path (5 characters or fewer), subtitles come from smi_url over HTTP
	 * when that URL is longer than 10 characters; with neither, the method returns true. The
	 * method needs idc_worker[0] to be set already. On failure the user chooses whether to
	 * continue without subtitles, and only a refusal returns false.
	 */
	private static synchronized boolean downloadSmi() {
		boolean rtn = true;
		
		DownloaderInfo downloader = idc_worker[0];
		if(idc_smi_path==null || idc_smi_path.length() <= 5) {
			if(smi_url==null || smi_url.length() <= 10) {
				return true;
			}
			//SMI파일이 URL로 제공된 경우
			HttpURLConnection urlConnection = null;
			RandomAccessFile ra_file = null, tmp_file = null;
			try {
				URL url = new URL(smi_url);
				urlConnection = (HttpURLConnection) url.openConnection();
				int ret_code = urlConnection.getResponseCode();
				int n=0;

				if(ret_code != HttpURLConnection.HTTP_OK) {
					rtn = false;
				} else {
					InputStream in = new BufferedInputStream(urlConnection.getInputStream());
					byte[] buff = new byte[1024];
					String tmp_path = video_base_path+"/smi.tmp";
					tmp_file = new RandomAccessFile(tmp_path, "rw");
					tmp_file.seek(0);
					long allReadSize=0;
					// The body is buffered in a temporary file, then read back whole into memory
					// for charset conversion.
					do {
						n = in.read(buff);
						if(n>0) {
							allReadSize += n;
							tmp_file.write(buff, 0, n);
						}
					} while(n>0);
					tmp_file.setLength(allReadSize);
					byte[] all_smi_data = new byte[(int) allReadSize];
					tmp_file.seek(0);
					tmp_file.read(all_smi_data);
					tmp_file.close();
					new File(tmp_path).delete();

					File f = new File(smi_path);
					if(f.exists()) {
						f.delete();
					}
					ra_file = new RandomAccessFile(smi_path, "rw");

					String chset = "";
					if(MovieDownloader2.smi_charset!=null && MovieDownloader2.smi_charset.length() > 0 ) {
						if(MovieDownloader2.smi_charset.equals("auto")==false) {
							chset = MovieDownloader2.smi_charset;
						} 
					}
					if(chset==null || chset.length() <= 0) {
						chset = checkCharset(all_smi_data);
					}
					// Charsets other than UTF-8, UTF-16 and ISO-8859-1 are decoded, then
					// re-encoded with the platform default charset.
					chset = chset.toUpperCase();
					if(!chset.equals("UTF-8") && !chset.equals("UTF-16") && !chset.equals("ISO-8859-1")) {
						all_smi_data = Charset.forName(chset).decode(ByteBuffer.wrap(all_smi_data)).toString().getBytes();
					}
					ra_file.seek(0);
					ra_file.setLength(all_smi_data.length);
					ra_file.write(all_smi_data);
					ra_file.close();
				}
			} catch(Exception ie) {
				rtn=false;
				// The files are closed also when reading or writing fails midway.
				try { if(tmp_file!=null) tmp_file.close(); } catch(Exception e) {}
				try { if(ra_file!=null) ra_file.close(); } catch(Exception e) {}
			}
			if(urlConnection!=null) {
				urlConnection.disconnect();
			}
		} else {
			long n;
			n = downloader.downloader.smi_download(ServerType.IDC_SERVER, idc_smi_ip, idc_smi_port, idc_smi_path, smi_path);
			if( n <= 10 ) {
				rtn = false;
			}
		}
		if(rtn==false) {
			CallMessageBox msgBox=new CallMessageBox(media_player, "자막 다운로드 실패", "자막 파일을 다운로드를 실패했습니다.\n자막 없이 계속 시청하시겠습니까?", true);
			msgBox.waitClose(10*60*1000);
			if(msgBox.getResult()==false) {
				media_player.stopPlayer();
				return false;
			}
			return true;
		}
		return rtn;
	}

	/**
	 * _base_pos is the range start used by checkDownFile, _end_pos is the next byte to write, and
	 * _req_size is the range length. _end_signal is set by other threads to stop this one.
	 */
	long _startTime=0, _endTime=0;
	ServerType _serverType;
	Mode _mode;
	String _server_ip;
	int _server_port;
	long _base_pos;
	long _end_pos;
	long _req_size;
	Socket _socket;
	BufferedOutputStream _outputStream=null;
	BufferedInputStream _inputStream=null;
	boolean _end_signal=false, _error_end=false, _write_error=false;
	
	/**
	 * This resets the worker to a new range, so that progress starts again at s.
	 */
	protected void setDownPosition(long s, long n) {
		_base_pos = s;	_end_pos = s;	_req_size = n;
	}
	MovieDownloader2(ServerType type, Mode mode, String ip, int port, long s, long n) {
		_serverType = type;
		_mode = mode;
		_server_ip = ip;		_server_port = port;
		_base_pos = s;	_end_pos = s;	_req_size = n;
	}

	/**
	 * The method opens the output file before converting. It uses the configured charset unless
	 * that is empty or "auto", in which case it detects one. Converted bytes replace the input
	 * only when they differ.
	 */
	private static void saveSmiCharset(byte[] all_smi_data, String smi_file) throws Exception {
		RandomAccessFile ra_file = new RandomAccessFile(smi_file, "rw");
		String chset = "";
		byte[] chk_data;

		if(MovieDownloader2.smi_charset!=null && MovieDownloader2.smi_charset.length() > 0 ) {
			chset = MovieDownloader2.smi_charset; 
			if(MovieDownloader2.smi_charset.equals("auto")==true) {
				chset = checkCharset(all_smi_data);
			}
		} else {
			chset = checkCharset(all_smi_data);
		}
		
		chset = chset.toUpperCase();
		if(!chset.equals("UTF-8") && !chset.equals("UTF-16") && !chset.equals("ISO-8859-1")) {
			chk_data = Charset.forName(chset).decode(ByteBuffer.wrap(all_smi_data)).toString().getBytes();
			if(!Arrays.equals(all_smi_data, chk_data)) {
				all_smi_data = chk_data;
			}
		}
		ra_file.seek(0);
		ra_file.setLength(all_smi_data.length);
		ra_file.write(all_smi_data);
		ra_file.close();
	}

	/**
	 * Bytes land at _end_pos offsets but are read back from 0, which relies on _end_pos starting
	 * at 0; both callers create the worker at 0 before calling. The loop ends after _req_size
	 * bytes, at end of stream, or on a stop. A timeout or other error returns 0, and a start past
	 * the file size marks _error_end.
	 */
	public long smi_download(ServerType type, String ip, int port, String idc_path, String smi_file) {
		long totWriteSize=0;
		RandomAccessFile tmp_file=null;
		try {
			String tmp_path = video_base_path+"/smi.tmp";
		
			tmp_file = new RandomAccessFile(tmp_path, "rw");
			tmp_file.seek(0);

			_startTime = SystemClock.elapsedRealtime();
			BufferedInputStream inputStream = connectAndSendReq(type, ip, port, idc_path);
			if(inputStream==null) { 
				tmp_file.close();
				_error_end=true;	return 0; 
			}

			int readSize;
			byte[] bb = new byte[1024*100];
			while(_end_signal == false) {
				if((readSize=inputStream.read(bb)) > 0) {
					tmp_file.seek(_end_pos);
					tmp_file.write(bb, 0, readSize);
					_end_pos += readSize;
					totWriteSize += readSize;
				}
				if(totWriteSize>=_req_size || readSize<0) {
					break;
				}
			}
			if(_socket!=null) {
				_socket.close();
				_socket = null;
			}
			tmp_file.setLength(totWriteSize);
			byte[] all_smi_data = new byte[(int) totWriteSize];
			tmp_file.seek(0);
			tmp_file.read(all_smi_data);
			tmp_file.close();
			if(smi_file==null || smi_file.length() <= 0 ) smi_file = smi_path;
			new File(tmp_path).delete();
			File f = new File(smi_file);
			if(f.exists()) {
				f.delete();
			}

			saveSmiCharset(all_smi_data, smi_file);
		} catch(Exception ie) {
			ie.printStackTrace();
			totWriteSize=0;
			// The file and the connection are released also when the download fails.
			try { if(tmp_file!=null) tmp_file.close(); } catch(Exception e) {}
			try { if(_socket!=null) _socket.close(); } catch(Exception e) {}
			_socket = null;
		}
		_endTime = SystemClock.elapsedRealtime();
		return totWriteSize;
	}
			
	/**
	 * Each chunk is written under the file_point lock, recorded in the map and the traffic log,
	 * and _end_pos advances. The loop ends on a seek, on a satisfied range or at end of stream. An
	 * exception such as a read timeout marks _error_end only if nothing was written, so the
	 * control loop can requeue the remainder from _end_pos.
	 */
	@Override
	public void run()  {
		long allWriteSize=0;
		byte[] bb;

		bb = new byte[1024*100];
		_startTime = SystemClock.elapsedRealtime();
		try {
			BufferedInputStream inputStream = connectAndSendReq(_serverType, _server_ip,_server_port,idc_file_path);
			if(inputStream==null) { 
				_error_end=true;	return; 
			}

			while(_end_signal == false) {
				int readSize;
				if((readSize=inputStream.read(bb)) > 0) {
					synchronized(file_point) {
						try {
							file_point.seek(_end_pos);
							file_point.write(bb, 0, readSize);
						} catch(IOException ie) {
							_write_error = true;
							_socket.close();
							_socket = null;
							break;
						}
					}
					file_down_info.endDownloadSlice(_end_pos, readSize);
					logSender.addSize(_serverType, readSize);
					_end_pos += readSize;
					allWriteSize += readSize;
				}
				if( _mode == Mode.SEEK_MODE || allWriteSize >= _req_size || readSize < 0) {
					break;
				}
			}		
			if(_socket!=null) {
				_socket.close();
				_socket = null;
			}
		} catch(Exception ie) {
			if( allWriteSize <= 0 ) {
				_error_end = true;
			}
			try { if(_socket!=null) _socket.close(); } catch(Exception e) {}
			_socket = null;
		}
		_endTime = SystemClock.elapsedRealtime();
	}
	/**
	 * The method runs on the caller's thread with its own file handle, so its lock guards only
	 * that handle. With _req_size 0 it never connects, and the loop ends on the first pass. The
	 * result is the bytes written in this call.
	 */
	private long idc_download(ServerType type, String ip, int port, String idc_path) {			
		long totWriteSize=0;
		RandomAccessFile file = null;

		try {
			file = new RandomAccessFile(file_path, "rw");
			BufferedInputStream inputStream = null;
			if(_req_size > 0) {
				inputStream =connectAndSendReq(type, ip, port, idc_path);
			}
			int readSize;
			byte[] bb = new byte[1024*100];
			long lastCheckTick=0;
			while(_end_signal == false) {
				if(inputStream!=null) {
					readSize = inputStream.read(bb);
				} else {
					readSize = 0;
				}
				if(readSize > 0) {
					synchronized(file) {
						try {
							file.seek(_end_pos);
							file.write(bb, 0, readSize);
						} catch(IOException ie) {
							_write_error = true;
							_socket.close();
							_socket = null;
							break;
						}
					}
					file_down_info.endDownloadSlice(_end_pos, readSize);
					logSender.addSize(type, readSize);
					_end_pos += readSize;
					totWriteSize += readSize;
				} else {
					lastCheckTick = 0;
				}
				// Ticks are two-second buckets of elapsed seconds; 10.5 s gives tick 5.
				long tick = (SystemClock.elapsedRealtime() / 1000) / 2;
				// The loop continues only while data is still owed and not at end of stream. A new
				// tick calls checkDownFile, and false ends the loop. A pass with no data resets
				// lastCheckTick to 0, so checkDownFile runs on each such pass.
				boolean remain = totWriteSize < _req_size && readSize >= 0;
				// checkDownFile() is polled at most every 2 seconds while data is still arriving
				if( !((remain && lastCheckTick>=tick || checkDownFile()) && remain) ) {
					break;
				}
				// Remembering the last two-second tick makes checkDownFile run once per new tick
				// while data is still arriving, instead of on every read.
				lastCheckTick = tick;
			}		
			file.close();
			if(_socket!=null) {
				_socket.close();
				_socket = null;
			}
		} catch(Exception ie) {
			// The file and the connection are released also when connecting or reading fails.
			try { if(file!=null) file.close(); } catch(Exception e) {}
			try { if(_socket!=null) _socket.close(); } catch(Exception e) {}
			_socket = null;
		}

		return totWriteSize;
	}
	
	/**
	 * A false result ends the current idc_download. During playback, a seek always ends it. A
	 * paused player resumes once data from _base_pos reaches the end-side offset or pos plus
	 * MIN_FRONT_DOWNLOAD_SIZE. A playing player pauses, with seek_pos set to the data end, when
	 * the data end falls below that margin, capped at the file size. Before playback, each mode
	 * decides the next header step.
	 */
	private boolean checkDownFile() {
		long pos =getCurPlayPosition();
		long end_pos = file_down_info.getDownEndPosition(_base_pos);
		
		synchronized(idc_worker) {
			if(is_started) {	// 동영상 재생이 시작 된 상태
				if(_mode == Mode.SEEK_MODE) {
					//파일 seek가 시작된 상태가 우선하여 작업 종료되도록 한다.
					return false;
				}
				if(MovieDownloader2.is_paused) {
					if(end_pos<fileParser.getEndSideOffset() && end_pos <pos+MIN_FRONT_DOWNLOAD_SIZE) {
						showBufferingMsg("Buffering... ", pos-end_pos);
					} else {
						MovieDownloader2.is_paused = false;
						media_player.resumePlayer();
					}
				} else if(end_pos < (pos+MIN_FRONT_DOWNLOAD_SIZE> file_size? file_size : pos+MIN_FRONT_DOWNLOAD_SIZE) ) {
					seek_pos = end_pos;
					media_player.pausePlayer();
					is_paused = true;
					showBufferingMsg("Buffering... ", end_pos-pos);
				}
			} else {	//동영상 재생 시작 처리
				if(_mode == Mode.JUMP_DOWNLOAD_MODE) {
					showBufferingMsg("Load Header... ", file_down_info.save_size);
					return true;
				}
				if(_mode == Mode.NORMAL_MODE) {
					end_pos = file_down_info.getDownEndPosition(0);
					// Example: a play data offset of 40,000 starts playback once contiguous data
					// from 0 reaches 2,088,000; parsing happens again first so that the index
					// covers the new data.
					if( end_pos >= fileParser.getPlayDataOffset() + MIN_START_DOWNLOAD_SIZE ){
						showBufferingMsg("Load Index... ",0);
						try {
							parseMediaInfo();
							fileParser.loadIndexData();
						} catch (Exception e) {
							e.printStackTrace();
						}
						MovieDownloader2.is_started = true;
						MovieDownloader2.is_paused = false;
						media_player.start();
					} else {
						showBufferingMsg("Buffering... ", end_pos-fileParser.getPlayDataOffset());
					}
				} else if( _mode == Mode.END_SIDE_DOWNLOAD_MODE ) {
					end_pos = file_down_info.getDownEndPosition(fileParser.getEndSideOffset());
					// After 512,000 bytes past the end-side offset, or at the end of the file, the
					// file is parsed again. Once the moov box lies fully within the data, the
					// worker returns to normal mode from 0 and stops this fetch.
					if( end_pos >= file_size || end_pos > fileParser.getEndSideOffset()+512000) {
						//MOOV_BOX위치가 변동될 수 있으므로 Offset위치 다시 파악
						parseMediaInfo();
						if( end_pos >= file_size || ( fileParser.getMoovBoxOffset() > 0 && 
								end_pos >= fileParser.getMoovBoxOffset() + fileParser.getMoovBoxSize() )) {
							_mode = Mode.NORMAL_MODE;
							_end_pos = 0;
							return false;
						}
					}
					showBufferingMsg("Load Header... ", file_down_info.save_size);
				} else if(_mode==Mode.FRONT_SIDE_DOWNLOAD_MODE) {
					end_pos = file_down_info.getDownEndPosition(0);
					// The header is parsed after the first 512,000 bytes. Neither box found means
					// falling back or reporting a header error. An mdat without a moov, once
					// reached, switches to fetching the end side.
					if( end_pos >= 512000 ) {
						parseMediaInfo();
						if( fileParser.getMoovBoxOffset() < 0 && fileParser.getMdatBoxOffset() < 0 ) {
							if(playOriginalStream(false)==false) {
								onHeaderError();
							}
							return false;
						} else if( fileParser.getMdatBoxOffset() > 0 && fileParser.getMoovBoxOffset() < 0 && end_pos >= fileParser.getMdatBoxOffset()) {
							//MOOV ATOM이 없는 경우 선미디어에 데이터를 요청한다. 
							fileParser.getEndSideOffset();
							_mode = Mode.END_SIDE_DOWNLOAD_MODE;
							showBufferingMsg("Load Header... ", file_down_info.save_size);
							return false;
						} else if( fileParser.getMoovBoxOffset() > 0 ) {
							// The mode turns normal once the moov box is fully present, or once
							// data reaches the mdat; moov data reaching 1000 bytes past its end
							// also qualifies.
							long moov_end = fileParser.getMoovBoxOffset() + fileParser.getMoovBoxSize();
							long moov_down_end = file_down_info.getDownEndPosition(fileParser.getMoovBoxOffset());
							//MOOV Box 영역 확인하여 순차 다운로드 여부 부터 결정하고 MODE 변경한다.
							if(end_pos >= moov_end + 1000 || moov_down_end >= moov_end) {
								_mode = Mode.NORMAL_MODE;
								return true;
							}
							long mdat_offset = fileParser.getMdatBoxOffset();
							if( mdat_offset > 0 && end_pos >= mdat_offset ) {
								_mode = Mode.NORMAL_MODE;
								return true;
							}
						}
					}
					showBufferingMsg("Check Header... ", file_down_info.save_size);
				}
			}
		}
		return true;
	}
	/**
	 * The method returns the range from the first missing byte to the end of the first listed part
	 * not yet fully present. Example: a part at 100,000,000 of length 300,000 present up to
	 * 100,120,000 yields 100,120,000–100,300,000. It returns null when all parts are present or no
	 * parser exists.
	 */
	private static FileSlice checkNeedPart() {
		long end_pos;
		if(fileParser==null) return null;
		for(int ii=0; ii<fileParser.getNeedPartListCount(); ii++) {
			end_pos = fileParser.getNeedPartPosition(ii) + fileParser.getNeedPartLength(ii);
			long pos = file_down_info.getDownEndPosition(fileParser.getNeedPartPosition(ii));
			if(pos < file_size && pos < end_pos) {
				return new FileSlice(pos,end_pos);
			}
		}
		return null;
	}

	/**
	 * Names are tried in order, and the first whose decode-then-encode round trip reproduces the
	 * input bytes wins, so earlier names take precedence. "euc-kr" is the result when none match
	 * or every lookup fails.
	 */
	private static String checkCharset(byte[] data) {
		Charset[] chars = new Charset[7];
		String[] charNames = new String[] {"UTF-16", "UTF-8", "EUC-KR", "MS949", "KSC5601", "ISO-8859-1", "x-windows-949"};
		for(int ii=0; ii<chars.length; ii++) {
			boolean match=false;
			try {
				chars[ii] = Charset.forName(charNames[ii]);
				if(chars[ii]!=null && Arrays.equals(new String(data, chars[ii]).getBytes(charNames[ii]), data)){
					match = true;
				}
			} catch (Exception e) {}
			if(match==true) {
				return charNames[ii];
			}
		}
		return "euc-kr";
	}

	/**
	 * A non-null callback marks a file download as active for stopFileDownload.
	 */
	static XMPlayer.DownloadCallback down_callback=null;
	static Object callback_param=null;
	static Activity down_ctx=null;

	/**
	 * The method refuses while streaming or without a callback; 0 means only that the worker
	 * thread started. The name splits at its last dot, so "a.b.mp4" gives "a.b" and ".mp4", and a
	 * name whose only dot is first gets no extension. An existing file's length counts as
	 * downloaded from 0, so a 30,000,000-byte file resumes there.
	 */
	public static int startFileDownload(Activity ctx, XMPlayer.DownloadCallback cb, Object param
			, String base_path, String siteCode, String real_name, String fh, long _file_size
			, String fileServerIp, int fileServerPort, String idcFilePath
			, String smiServerIp, int smiServerPort, String smiPath
			, String _smi_charset) {

		if(media_player!=null) {
			return XMPlayer.ERR_ON_STREAMMING;
		}
		if(cb==null) {
			return XMPlayer.ERR_NEED_CALLBACK;
		}
		down_ctx = ctx;
		down_callback = cb;
		callback_param = param;
		use_wifi = isWifiConnected(down_ctx);

		String ext="";
		String basename=real_name;
		int idx=real_name.lastIndexOf('.');
		if(idx > 0) {
			basename = real_name.substring(0, idx);
			ext = real_name.substring(idx);
		}
		setBasicInfo(null,
				siteCode, base_path, basename, ext, basename + ".smi"
				, real_name, fh, _file_size
				, fileServerIp, fileServerPort, idcFilePath
				, smiServerIp, smiServerPort, smiPath
				, "", _smi_charset, "");
		new Thread(new Runnable() {
			@Override
			public void run() {
				down_callback.onStart(callback_param, file_hash, file_path, file_size);
				
				file_down_info.reset(real_name, file_hash, file_size);
				try {
					long start_pos=0;
					File f = new File(file_path);
					if(f.exists()) {
						start_pos = f.length();
						file_down_info.endDownloadSlice(0, start_pos);
					}
					file_point = new RandomAccessFile(file_path, "rw");
					file_point.seek(start_pos);
				} catch(IOException ie) {
					Sleep(1000);
					new CallMessageBox(down_ctx, "파일 생성 실패", "파일을 생성할 수 없습니다.\n"+file_path, false).waitClose(10*60*1000);
					down_callback.onFinish(callback_param, XMPlayer.ERR_FILE_OPEN_FAIL, 0, file_size); 
					return;
				}
				logSender = new TrafficLogSender();
				logSender.setBasicInfo("192.168.0.1", site_code);
				logSender.start();
				searchMember();
				downloaderList = new DownloaderInfo[searchMemberThread.addrs.size()];
				
				long n=0;
				DownloaderInfo downloader = new DownloaderInfo();
				downloader.createDownloader(ServerType.IDC_SERVER, Mode.FRONT_SIDE_DOWNLOAD_MODE, idc_ip, idc_port, 0, file_size);
				idc_worker[0] = downloader;
 
				// Subtitles are fetched only from an IDC path, and at most 10 bytes ends the
				// download with ERR_SMI_DOWN_FAIL.
				if(idc_smi_path==null || idc_smi_path.length() <= 5) {
				} else {
					n = downloader.downloader.smi_download(ServerType.IDC_SERVER, idc_smi_ip, idc_smi_port, idc_smi_path, smi_path);
					if( n <= 10 ) {
						down_callback.onFinish(callback_param, XMPlayer.ERR_SMI_DOWN_FAIL, 0, file_size); 
						return;
					}
					downloader.setDownPosition(0, file_size);
				}
				
				long pos=0;
				int nn=0;
				// One peer runs at a time, fetching the first gap from the start of the file. A
				// live peer that has run at least 1 s is stopped when it falls below 100,000 bytes
				// per second; 80,000 bytes in 1,000 ms gives 80,000 and stops it. The Wi-Fi check
				// follows each finished peer.
				for(;;) {
					if(downloader.downloader._end_signal==true || downloader.downloader._error_end) {
						break;
					}
					if(searchMemberThread.addrs.size()>0) {
						nn=0;
						int idx=0;
						for(;;) {
							nn++;
							if(nn>=4000) nn=0;
							DownloaderInfo dlInfo;
							long curTimeMSec=SystemClock.elapsedRealtime();
							int downLoaderCount=0;
							for(int ii=0; ii< downloaderList.length; ii++) {
								if(downloaderList[ii]==null) {
								} else if(downloaderList[ii].downloader == null) {
								} else {
									if(!downloaderList[ii].downloader.isAlive()) {
										long tm = downloaderList[ii].downloader._endTime-downloaderList[ii].downloader._startTime ;
										long sz = downloaderList[ii].downloader._end_pos-downloaderList[ii].start;
										if(sz > 0) {
											if(tm <= 0) {
												downloaderList[ii].byte_per_sec =  sz;
											} else {
												//kb/s가 아니고, byte/sec로 표시함
												if(sz > tm) {
													downloaderList[ii].byte_per_sec =  (sz*1000) / tm;
												} else {
													downloaderList[ii].byte_per_sec =  sz;
												}
											}
										} else {
											//다운로드 요청했는데 somthing wrong...
											downloaderList[ii].byte_per_sec =  1;
											downloaderList[ii].error_time = curTimeMSec;
										}
										downloaderList[ii].downloader = null;
										if(!checkNoWifi(down_ctx)) {
											downloader.downloader._end_signal = true;
											break;
										}
									} else {
										downLoaderCount++;

										long sz = downloaderList[ii].downloader._end_pos-downloaderList[ii].start;
										long tm = SystemClock.elapsedRealtime() - downloaderList[ii].downloader._startTime;
										if(tm >= 1000) {
											downloaderList[ii].byte_per_sec =  (sz*1000) / tm;
											if(downloaderList[ii].byte_per_sec < 100000) {
												downloaderList[ii].downloader._end_signal = true;
												downLoaderCount--;
											}
										}
									}
								}
							}
	
							int ii=0;
							// The search visits each entry at most once per round, and stops once
							// a peer runs or a stop or error is flagged.
							while(ii < downloaderList.length && downLoaderCount<1 && (downloader.downloader._end_signal==false) && (downloader.downloader._error_end==false) ) {
								if(idx >= downloaderList.length) idx = 0;
								dlInfo = downloaderList[idx];
								if(dlInfo==null) {
									downloaderList[idx] = new DownloaderInfo();
									dlInfo = downloaderList[idx];
								}
								if(dlInfo!=null) {
									if(dlInfo.downloader==null) {
										// A slow peer that failed within the last 12 s is skipped
										// this round.
										if( dlInfo.byte_per_sec<1000 
												&& dlInfo.error_time>0 
												&& (dlInfo.error_time+12000L)>curTimeMSec ) {
											//1초당 1K 미만으로 데이터가 수신되고 최근 오류가 있었으면 잠시 대기
											ii++;	idx++;
											continue;
										}
										// The whole first gap becomes the slice, with no size cap.
										FileSlice fslice= file_down_info.getNextPosition(0);
										if(fslice.start >= file_size) {
											break;
										}
										Address addr = searchMemberThread.addrs.get(idx);
										dlInfo.createDownloader(ServerType.GRID_MEMBER, Mode.NORMAL_MODE
												, addr.ip, addr.port, fslice.start, fslice.size);
										dlInfo.downloader.start();
										downLoaderCount++;
										idx++;
									} else {
										idx++;
									}
								}
								ii++;
							}

							if(downLoaderCount==0 ) {
								break;
							}
							Sleep(300);
							// Progress is the contiguous data from 0, reported about every 300 ms.
							pos = file_down_info.getDownEndPosition(0);
							down_callback.onProgress(callback_param, file_hash, pos, file_size);

							if(pos >= file_size || downloader.downloader._end_signal==true || downloader.downloader._error_end == true ) {
								break;
							}
						}
					}

					pos = file_down_info.getDownEndPosition(0);
					if(pos >= file_size) {
						break;
					} else if(downloader.downloader._end_signal==true || downloader.downloader._error_end == true ) {
						break;
					}

					// Wi-Fi is checked again before the IDC fallback, since that fallback moves
					// data too.
					if(checkNoWifi(down_ctx)==false) {
						downloader.downloader._end_signal = true;
						break;
					}
					// When the grid members cannot finish, a second IDC worker fetches from the
					// first gap to the end. It is then polled until it completes, stops, or dies,
					// through its own reference, as stopDownload clears the slot.
					DownloaderInfo idcWorker = idc_worker[1] = new DownloaderInfo();
					// The second worker requests from the first gap to the file size.
					idcWorker.createDownloader(ServerType.IDC_SERVER, Mode.FRONT_SIDE_DOWNLOAD_MODE, idc_ip, idc_port, 0, file_size);

					idcWorker.setDownPosition(pos, file_size);
					idcWorker.downloader.start();
					for(;;) {
						Sleep(300);
						pos = file_down_info.getDownEndPosition(0);
						down_callback.onProgress(callback_param, file_hash, pos, file_size);
						if(pos >= file_size || idcWorker.downloader._end_signal==true || idcWorker.downloader._error_end==true || !idcWorker.downloader.isAlive()) {
							break;
						}
					}
					idc_worker[1] = null;
					if(pos >= file_size ||downloader.downloader._end_signal==true) {
						break;
					}
				}
			
				// A stop signal takes precedence over completion when the result code is chosen.
				if(downloader.downloader._end_signal) {
					down_callback.onFinish(callback_param, XMPlayer.ERR_USER_STOP, pos, file_size); 
				} else if(pos >= file_size) {
					down_callback.onFinish(callback_param, XMPlayer.ERR_OK, pos, file_size); 
				} else {
					down_callback.onFinish(callback_param, XMPlayer.ERR_SEND_RECV_FAIL, pos, file_size); 
				}
				// setClear runs last, so down_callback stays available to the cleanup steps before
				// it.
				stopDownload();
				
				if(logSender!=null) {
					logSender.setStop();
				}
				downloaderList = null;
				logSender=null;
				try {
					file_point.close();
					file_point=null;
				} catch(Exception ii) {}
				setClear();
			}
		}
	).start();
	
	return 0;	
	}
	
	/**
	 * stopDownload signals idc_worker[0], which the worker thread sees as a user stop and reports
	 * as ERR_USER_STOP.
	 */
	public static void stopFileDownload() {
		if(down_callback!=null) {
			stopDownload();
		}
	}
}
