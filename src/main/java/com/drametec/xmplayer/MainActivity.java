/*
 * Lists the device's videos from MediaStore, newest first, each with a mini thumbnail and a button
 * that plays the file's path through XMPlayer. A background task builds a fresh set of rows, and
 * on the UI thread swaps it into the static list that MovieAdapter shows. Pulling down clears the
 * list and starts another load. The action-bar menu opens ExplorerActivity. On Android 6.0 and
 * later, onCreate also asks for write-settings access for brightness and for the storage
 * permission the video query needs.
 */
package com.drametec.xmplayer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener{


    public MovieAdapter adapter;
    public ListView listView;
    /**
     * Static, so it outlives one activity instance. Every onCreate replaces it with a new empty
     * list before building the adapter, and the adapter keeps that same list object, so changes
     * made here show after notifyDataSetChanged.
     */
    public static ArrayList<MovieDto> list;
    SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.top_logo);
        getSupportActionBar().setTitle("");

        //동영상 시청 중 밝기조절 권한
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // When write-settings access is missing, the dialog's button opens the system
                // grant page for this package; a device without that page gets a toast instead.
                if (!Settings.System.canWrite(this)) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setTitle("시스템 설정 쓰기 허용");
                            builder.setMessage("동영상 시청 중 밝기조절을 위해 권한 설정이 필요합니다.\n권한을 부여하지 않으면 밝기 조절이 불가합니다.");
                            builder.setPositiveButton(" 확인 ", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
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
            // The prompt does not block, so the first load below starts at once and may run before
            // the user answers.
            int storagePermissionCheck = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (storagePermissionCheck == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE} ,1);
            }
        }

        list = new ArrayList<>();
        // The task is started before the adapter exists. This works because onPostExecute is
        // posted to the UI thread, which stays busy in onCreate until the adapter is set on the
        // list view below.
        MovieReaderTask task = new MovieReaderTask();
        task.execute();

        listView = findViewById(R.id.listview);
        adapter = new MovieAdapter(MainActivity.this, list);
        listView.setAdapter(adapter);

        mSwipeRefreshLayout = findViewById(R.id.swiperefreshlayout_home_pulldown);
        mSwipeRefreshLayout.setOnRefreshListener(this);


    }

    @Override
    public void onRefresh(){
        // Clearing and notifying first empties the screen at once; the spinner stays on until the
        // new load's onPostExecute turns it off.
        mSwipeRefreshLayout.setRefreshing(true);
        list.clear();
        adapter.notifyDataSetChanged();
        MovieReaderTask task = new MovieReaderTask();
        task.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu1, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == R.id.itemExplorer){
            Intent intent = new Intent(MainActivity.this, ExplorerActivity.class);
            startActivity(intent);
            return true;
        }

        // Any item other than the explorer goes to the base class.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Takes no parameters and always returns null; the rows travel through the found field
     * instead.
     */
    private class MovieReaderTask extends AsyncTask<String, Void, String> {
        // Filled in the background; the shared list, which the adapter shows, changes only on the
        // UI thread in onPostExecute.
        ArrayList<MovieDto> found = new ArrayList<>();

        @Override
        protected String doInBackground(String... urls) {

            // Column order matters: the loop reads DISPLAY_NAME at index 1 and DATA, the file
            // path, at index 2, while _ID is looked up by name.
            String[] projection = new String[]{
                    MediaStore.Video.VideoColumns._ID,
                    MediaStore.Video.VideoColumns.DISPLAY_NAME,
                    MediaStore.Video.Media.DATA
            };

            Uri collectionUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

            Cursor c;
            try {
                // Rows are sorted by the date-taken column, descending, so the newest videos come
                // first. A query refused for lack of storage permission throws SecurityException.
                c = getContentResolver().query(collectionUri
                        , projection
                        , null
                        , null
                        , MediaStore.Images.Media.DATE_TAKEN + " DESC");
            } catch (SecurityException e) {
                c = null;
            }
            // Without the storage permission there is nothing to read; a pull-down reloads.
            if(c == null) return null;

            while(c.moveToNext()){
                String title = c.getString(1);
                long id = c.getLong(c.getColumnIndex(MediaStore.Video.Media._ID));
                // One thumbnail is fetched per row and may be generated on the spot, which is one
                // reason this loop runs in the background. It can be null, and the row's ImageView
                // then shows no image.
                Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(
                        getContentResolver(),
                        id,
                        MediaStore.Images.Thumbnails.MINI_KIND,
                        null
                );
                // This path is what MovieAdapter later passes to XMPlayer.startPlayer when the
                // row's button is tapped.
                String data = c.getString(2);


                MovieDto dto = new MovieDto(title, id, bitmap, data);
                found.add(dto);
            }
            c.close();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread, so the spinner, the list and the adapter are touched only
            // there.
            mSwipeRefreshLayout.setRefreshing(false);
            // Each load replaces the list, so loads that overlap add nothing twice.
            list.clear();
            list.addAll(found);
            adapter.notifyDataSetChanged();
            super.onPostExecute(result);
        }
    }
}
