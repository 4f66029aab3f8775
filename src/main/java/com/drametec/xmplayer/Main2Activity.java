/*
 * Launched with a data URI, this screen reads the web_hash, fsize, url and session_key query
 * values. A background task sends them to the server at url, parses the EUC-KR JSON reply and
 * hands the first "xm" entry to XMPlayer.startPlayer as a remote stream with its subtitle server.
 * The screen shows no list of its own. Success finishes it from inside the task, and any failure
 * reaches onPostExecute, which shows a message and finishes it. Before that, on Android 6.0 and
 * later, onCreate asks for the write-settings access used for brightness and for the storage
 * permission.
 */
package com.drametec.xmplayer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.zalbenia.XMPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main2Activity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.top_logo);
        getSupportActionBar().setTitle("");

        //동영상 시청 중 밝기조절 권한
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // Settings.System.canWrite exists only from API 23, hence the version check. When
                // access is missing, the dialog's button opens the system grant page for this
                // package, where the user grants it by hand.
                if (!Settings.System.canWrite(this)) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(Main2Activity.this);
                            builder.setTitle("시스템 설정 쓰기 허용");
                            builder.setMessage("동영상 시청 중 밝기조절을 위해 권한 설정이 필요합니다.\n권한을 부여하지 않으면 밝기 조절이 불가합니다.");
                            builder.setPositiveButton(" 확인 ", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    // ACTION_MANAGE_WRITE_SETTINGS with a package: URI opens the
                                    // page for this app only. A device without that page throws
                                    // ActivityNotFoundException, which becomes a toast instead of
                                    // a crash.
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:" + getPackageName()));
                                    try {
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        Toast.makeText(getApplicationContext(), "밝기 조절 미지원 기기입니다.", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                    });
                }
            }
            catch (ActivityNotFoundException e)
            {
                Toast.makeText(getApplicationContext(), "밝기 조절 미지원 기기입니다.", Toast.LENGTH_LONG).show();
            }
        }

        //권한 설정
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The prompt does not block, so the play-info task below starts while it may still be
            // showing; request code 1 tags the answer.
            int storagePermissionCheck = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (storagePermissionCheck == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE} ,1);
            }
        }

        if(getIntent() != null){
            Uri data = getIntent().getData();

            if(data != null) {
                // getQueryParameter gives null for an absent key, and the task then joins it into
                // its request as the text "null".
                String web_hash = data.getQueryParameter("web_hash");
                String fsize = data.getQueryParameter("fsize");
                String url = data.getQueryParameter("url");
                String session_key = data.getQueryParameter("session_key");
                // The four values go to the task in this fixed order, which doInBackground unpacks
                // by index 0 to 3.
                PlayInfoReaderTask task = new PlayInfoReaderTask();
                task.execute(web_hash, fsize, url, session_key);
            }
        }
    }

    /**
     * Its String result is always null, so onPostExecute tells success from failure by whether the
     * activity is already finishing.
     */
    private class PlayInfoReaderTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {

            String web_hash = urls[0];
            String fsize = urls[1];
            String url1 = urls[2];
            String session_key = urls[3];

            BufferedReader bf = null;
            try {
                // For url A, hash H, size S and key K the request is
                // A?web_hash=H&fsize=S&session_key=K.
                InputStream is = new URL(url1 + "?web_hash=" + web_hash + "&fsize=" + fsize + "&session_key=" + session_key).openStream();
                // readLine drops the line breaks and the lines are joined without them, which
                // leaves valid JSON intact because breaks between tokens are only whitespace.
                bf = new BufferedReader(new InputStreamReader(is, "euc-kr"));

                StringBuffer sb = new StringBuffer();
                String line = null;

                while ((line = bf.readLine()) != null) {
                    sb.append(line);
                }

                String str = sb.toString();

                JSONObject xobject = new JSONObject(str);

                // Only the first element of "xm" is played; a missing key or an empty array throws
                // JSONException, handled below as a failure.
                JSONArray result = xobject.getJSONArray("xm");

                JSONObject object = result.getJSONObject(0);

                // The ports arrive as JSON strings and go through Integer.parseInt, so "554"
                // becomes 554 while a non-numeric value throws NumberFormatException; file_size is
                // read with getLong.
                XMPlayer.startPlayer(
                        Main2Activity.this,
                        object.getString("site_key"),
                        object.getString("file_name"),
                        object.getString("web_hash"),
                        object.getLong("file_size"),
                        object.getString("idc_server_ip"),
                        Integer.parseInt(object.getString("idc_server_port")),
                        object.getString("idc_file_path"),
                        object.getString("idc_smi_ip"),
                        Integer.parseInt(object.getString("idc_smi_port")),
                        object.getString("idc_smi_path")
                );

                // Calling finish() here marks the activity as finishing before onPostExecute runs,
                // which is how that method knows the player was started.
                finish();

            }
            catch(UnsupportedEncodingException uee)
            {
                // Each failure only logs its stack trace and falls through to return null, leaving
                // the message and the exit to onPostExecute.
                uee.printStackTrace();
            }
            catch(MalformedURLException mue)
            {
                mue.printStackTrace();
            }
            catch(IOException ioe)
            {
                ioe.printStackTrace();
            }
            catch(JSONException jse)
            {
                jse.printStackTrace();
            }
            catch(NumberFormatException nfe)
            {
                nfe.printStackTrace();
            }
            finally
            {
                // The reader and the network stream under it are closed on every path.
                try { if(bf != null) bf.close(); } catch(IOException e) {}
            }
            return null;

        }

        @Override
        protected void onPostExecute(String result) {
            // Success finishes the activity in doInBackground; a failure says so and leaves too.
            if(!isFinishing()) {
                Toast.makeText(getApplicationContext(), "영상 정보를 받아오지 못했습니다.", Toast.LENGTH_LONG).show();
                finish();
            }
        }

    }

}
