/*
 * Static entry points that start MediaPlayerActivity and file downloads through MovieDownloader2.
 * Each start method first hands its Context or Activity to MovieDownloader2.setStartActivity; the
 * playback methods then pack their arguments into "extra.*" Intent extras. Two static settings
 * shape later calls. smiCharset stays until it is changed and goes into remote plays and
 * downloads. streamUrl is used by the next remote-server play and then reset to empty. Playback by
 * site code and web hash first asks MovieDownloader2.searchMember and falls back to a live URL
 * when that lookup returns zero or less.
 */
package com.zalbenia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.quararia.simplevlcplayer.activities.MediaPlayerActivity;
import com.zalbenia.griddownloader.MovieDownloader2;

import java.io.File;

/**
 * 플레이어(MediaPlayerActivity) 실행과 파일 다운로드를 위한 API
 */
public class XMPlayer
{
    /**
     * Status codes: ERR_OK is zero and each failure is a distinct negative value from -1000 to
     * -1005.
     */
    public static final int ERR_OK = 0;
    public static final int ERR_SEND_RECV_FAIL = -1000;
    public static final int ERR_ON_STREAMMING = -1001;
    public static final int ERR_NEED_CALLBACK = -1002;
    public static final int ERR_FILE_OPEN_FAIL = -1003;
    public static final int ERR_SMI_DOWN_FAIL = -1004;
    public static final int ERR_USER_STOP = -1005;

    /**
     * Applies to every later remote play and download until it is changed; unlike streamUrl, it is
     * not reset after use.
     */
    private static String smiCharset = "auto";
    /**
     * One-shot URL: the remote-server startPlayer overloads send it as extra.video_url and then
     * clear it, so each value set here reaches only the next such call.
     */
    private static String streamUrl = "";

    /**
     * 다운로드 인터페이스의 콜백함수 리스너
     */
    public interface DownloadCallback
    {
        public void onStart(Object obj, String realName, String save_path, long file_size);
        public void onProgress(Object obj, String errmsg, long save_size, long file_size);
        public void onFinish(Object obj, int status, long save_size, long file_size);
    }

    /**
     * 자막 인코딩 문자셋을 지정한다. 기본값은 "auto".
     * @param charset SMI 자막파일의 한글 문자셋, "auto", "utf-8", "cp949", "euc-kr" 등이 가능
     */
    public static void setSmiCharset(String charset)
    {
        smiCharset = charset;
    }

    /**
     * Must be called before the remote-server startPlayer it is meant for; the local-file and
     * web-hash overloads neither read nor clear it.
     */
    public static void setStreamUrl(String url)
    {
        streamUrl = url;
    }

    /**
     * 원격에 저장된 파일을 실행한다.
     *
     * @param context 화면표시에 사용되는 Context 객체
     */
    public static void startPlayer(Context context,
                                   String site_code,
                                   String real_name,
                                   String webhash,
                                   long file_size,
                                   String idc_ip,
                                   int idc_port,
                                   String idc_file_path,
                                   String idc_smi_ip,
                                   int idc_smi_port,
                                   String idc_smi_path)
    {
        // Context overload; Java picks the Activity overload instead when the caller's static type
        // is Activity. MovieDownloader2 receives the caller before any Intent is built.
        MovieDownloader2.setStartActivity(context);
        Intent i = new Intent(context, MediaPlayerActivity.class);
        i.putExtra("extra.site_code", site_code);
        i.putExtra("extra.webhash", webhash);
        i.putExtra("extra.realname", real_name);
        i.putExtra("extra.file_size", file_size);

        // Address and path of the data on the remote server, sent as separate extras with the port
        // as an int.
        i.putExtra("extra.idc_ip", idc_ip);
        i.putExtra("extra.idc_port", idc_port);
        i.putExtra("extra.idc_file_path", idc_file_path);

        // The subtitle source is given as its own server address, port and path, so extra.smi_url
        // is sent empty.
        i.putExtra("extra.idc_smi_ip", idc_smi_ip);
        i.putExtra("extra.idc_smi_port", idc_smi_port);
        i.putExtra("extra.idc_smi_path", idc_smi_path);

        i.putExtra("extra.smi_url", "");
        i.putExtra("extra.smi_charset", smiCharset);
        // Sends the URL set by setStreamUrl, or an empty string if none was set since the last
        // remote-server play.
        i.putExtra("extra.video_url", streamUrl);
        context.startActivity(i);
        // Cleared after startActivity has been called, so the next play gets no earlier URL unless
        // setStreamUrl is called again.
        streamUrl = "";
    }

    /**
     * 원격에 저장된 파일을 실행한다.
     *
     * @param context 화면표시에 사용되는 Activity 객체
     */
    public static void startPlayer(Activity context,
                                   String site_code,
                                   String real_name,
                                   String webhash,
                                   long file_size,
                                   String idc_ip,
                                   int idc_port,
                                   String idc_file_path,
                                   String idc_smi_ip,
                                   int idc_smi_port,
                                   String idc_smi_path)
    {
        // Same extras and streamUrl handling as the Context overload above; only the parameter
        // type differs.
        MovieDownloader2.setStartActivity(context);
        Intent i = new Intent(context, MediaPlayerActivity.class);
        i.putExtra("extra.site_code", site_code);
        i.putExtra("extra.webhash", webhash);
        i.putExtra("extra.realname", real_name);
        i.putExtra("extra.file_size", file_size);

        i.putExtra("extra.idc_ip", idc_ip);
        i.putExtra("extra.idc_port", idc_port);
        i.putExtra("extra.idc_file_path", idc_file_path);

        i.putExtra("extra.idc_smi_ip", idc_smi_ip);
        i.putExtra("extra.idc_smi_port", idc_smi_port);
        i.putExtra("extra.idc_smi_path", idc_smi_path);

        i.putExtra("extra.smi_url", "");
        i.putExtra("extra.smi_charset", smiCharset);
        i.putExtra("extra.video_url", streamUrl);
        context.startActivity(i);
        streamUrl = "";
    }

    public static void stopPlayer()
    {
        // Delegates entirely to MovieDownloader2; none of XMPlayer's own fields change.
        MovieDownloader2.stopPlayer();
    }

    /**
     * 로컬 스토리지의 파일을 실행한다. Activity와 함께 사용
     */
    public static void startPlayer(Activity context, String video_path)
    {
        // Local file: the path travels in extra.realname with an empty site code and web hash. No
        // size, charset, subtitle or video URL extras are sent, and streamUrl is left untouched.
        MovieDownloader2.setStartActivity(context);
        Intent i = new Intent(context, MediaPlayerActivity.class);
        i.putExtra("extra.site_code", "");
        i.putExtra("extra.webhash", "");
        i.putExtra("extra.realname", video_path);
        context.startActivity(i);
    }

    /**
     * 로컬 스토리지의 파일을 실행한다. Context와 함께 사용
     */
    public static void startPlayer(Context context, String video_path)
    {
        // Same as the Activity overload above, for callers holding only a Context.
        MovieDownloader2.setStartActivity(context);
        Intent i = new Intent(context, MediaPlayerActivity.class);
        i.putExtra("extra.site_code", "");
        i.putExtra("extra.webhash", "");
        i.putExtra("extra.realname", video_path);
        context.startActivity(i);
    }

    /**
     * 원격 파일을 실행한다.
     * 등록된 파일을 찾지 못하면 live_url 로 재생한다.
     *
     * @param context 화면표시에 사용되는 Context 객체
     */
    public static void startPlayer(Activity context, String site_code, String real_name, String web_hash, long file_size, String live_url, String smi_url)
    {
        MovieDownloader2.setStartActivity(context);
        // A result of zero or less means the site code, web hash and size found no registered
        // file, and the live URL path is taken instead.
        long webHashID = MovieDownloader2.searchMember(site_code, web_hash, file_size);
        if( webHashID <= 0 )
        {
            if(live_url != null && live_url.length() > 5)
            {
                Intent i = new Intent(context, MediaPlayerActivity.class);
                // Empty identifiers with only extra.video_url set, so the player gets no size,
                // subtitle or charset extras.
                i.putExtra("extra.site_code", "");
                i.putExtra("extra.webhash", "");
                i.putExtra("extra.realname", "");
                i.putExtra("extra.video_url", live_url);
                context.startActivity(i);
            }
            // Returns whether or not the fallback started the player; the found-file extras below
            // are never sent in this case.
            return;
        }

        Intent i = new Intent(context, MediaPlayerActivity.class);
        i.putExtra("extra.site_code", site_code);
        i.putExtra("extra.webhash", web_hash);
        i.putExtra("extra.file_size", file_size);
        i.putExtra("extra.realname", real_name);

        // Subtitles come from the given URL here, and live_url is still sent as video_url
        // alongside the found file.
        i.putExtra("extra.smi_url", smi_url);
        i.putExtra("extra.smi_charset", smiCharset);
        i.putExtra("extra.video_url", live_url);
        context.startActivity(i);
    }

    /**
     * startPlayer() 함수와 동일한 기능이지만, Context 를 받는 경우에 사용..
     * @param context 호출하는 쪽의 컨택스트
     */
    public static void startPlayer(Context context, String site_code, String real_name, String web_hash, long file_size, String live_url, String smi_url)
    {
        // Context counterpart of the overload above, with identical lookup, fallback and extras.
        MovieDownloader2.setStartActivity(context);
        long webHashID = MovieDownloader2.searchMember(site_code, web_hash, file_size);
        if( webHashID <= 0 )
        {
            if(live_url != null && live_url.length() > 5)
            {
                Intent i = new Intent(context, MediaPlayerActivity.class);
                i.putExtra("extra.site_code", "");
                i.putExtra("extra.webhash", "");
                i.putExtra("extra.realname", "");
                i.putExtra("extra.video_url", live_url);
                context.startActivity(i);
            }
            return;
        }

        Intent i = new Intent(context, MediaPlayerActivity.class);
        i.putExtra("extra.site_code", site_code);
        i.putExtra("extra.webhash", web_hash);
        i.putExtra("extra.file_size", file_size);
        i.putExtra("extra.realname", real_name);

        i.putExtra("extra.smi_url", smi_url);
        i.putExtra("extra.smi_charset", smiCharset);
        i.putExtra("extra.video_url", live_url);
        context.startActivity(i);
    }

    public static void deleteCacheFile(Activity context)
    {
        // Cache files live in the app's internal files directory under the base name xmobilecache,
        // with one of three extensions.
        String app_filepath = context.getFilesDir().getAbsolutePath() + "/xmobilecache";
        // File.delete returns false for a missing file and that result is ignored, so an absent
        // cache file is not an error.
        new File(app_filepath + ".mp4").delete();
        new File(app_filepath + ".avi").delete();
        new File(app_filepath + ".mkv").delete();
    }

    /**
     * 파일 다운로드와 자막파일 다운로드를 같이 한다.
     * 다운로드 진행 상태는 callback 객체를 이용해서 전달된다.
     *
     * @param context Activitiy 컨텍스트
     * @param callback 다운로드 진행 상태 콜백 리스너
     * @param obj 다운로드를 사용하는 객체정보(리스너로 전송된다.)
     * @param site_code 사이트코드
     * @param real_name 파일의 정식파일명
     * @param web_hash 다운로드할 파일의 WebHash 값
     * @param file_size 파일 용량
     * @param idc_file_path 데이터가 저장되어 있는 IDC 경로
     * @param idc_smi_path 자막이 저장되어 있는 IDC 경로
     *
     * @return MovieDownloader2.startFileDownload() 의 결과값
     */
    public static int startDownload(Activity context, DownloadCallback callback, Object obj, String site_code, String real_name, String web_hash, String ip_list, long file_size, String idc_file_path, int idc_port, String idc_smi_ip, String idc_smi_path, int idc_smi_port, String smi_url)
    {
        MovieDownloader2.setStartActivity(context);

        // Downloads always go to the shared public Downloads directory, which is passed on as the
        // save root.
        String base_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        // Arguments are reordered for startFileDownload: file_size comes before ip_list, idc_port
        // before idc_file_path, and idc_smi_port before idc_smi_path. The stored smiCharset is
        // appended, and the call's return code is passed straight back.
        return MovieDownloader2.startFileDownload(context, callback, obj, base_path, site_code, real_name, web_hash, file_size, ip_list, idc_port, idc_file_path, idc_smi_ip, idc_smi_port, idc_smi_path, smiCharset);
    }

    /**
     * startDownload() 함수로 시작한 다운로드를 중지시킨다.
     */
    public static void stopDownload()
    {
        // Takes no argument, so it stops whatever download MovieDownloader2 is running rather than
        // one chosen download.
        MovieDownloader2.stopFileDownload();
    }
}
