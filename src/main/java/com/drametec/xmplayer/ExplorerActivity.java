/*
 * Browses folders from the external storage root and launches the player for video files. open
 * fills the shared names list, which the adapter shows. The list holds an up entry when the folder
 * has a parent, then subfolders tagged with a trailing slash, then files whose names end in .mp4,
 * .avi or .mkv in any case. onItemClick reads that tagging back and resolves each name against
 * current. It goes up, enters a folder, or hands the file's absolute path to XMPlayer.startPlayer.
 */
package com.drametec.xmplayer;

import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalbenia.XMPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 저장소 폴더 탐색기. 폴더를 누르면 들어가고 ".." 은 상위 폴더로, 동영상 파일은 플레이어로 재생한다.
 */
public class ExplorerActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    static final String UP = "..";

    /**
     * Folder whose entries names holds; onItemClick resolves every name against it.
     */
    File current;
    ArrayList<String> names = new ArrayList<>();
    ArrayAdapter<String> adapter;
    TextView pathView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explorer);

        pathView = findViewById(R.id.path);
        ListView listView = findViewById(R.id.files);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        open(Environment.getExternalStorageDirectory());
    }

    /**
     * Lists the folders first and then the video files, each group by name; folders end in "/".
     */
    void open(File dir) {
        current = dir;
        pathView.setText(dir.getAbsolutePath());
        names.clear();
        if (dir.getParentFile() != null) names.add(UP);
        // listFiles gives null for a folder it cannot read, leaving at most the up entry in the
        // list.
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                if (f.isDirectory()) names.add(f.getName() + "/");
            }
            for (File f : files) {
                if (f.isFile() && isVideo(f.getName())) names.add(f.getName());
            }
        }
        adapter.notifyDataSetChanged();
    }

    static boolean isVideo(String name) {
        String n = name.toLowerCase();
        return n.endsWith(".mp4") || n.endsWith(".avi") || n.endsWith(".mkv");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String name = names.get(position);
        if (name.equals(UP)) {
            open(current.getParentFile());
        } else if (name.endsWith("/")) {
            // Strips the slash open added, e.g. "movies/" opens current/movies.
            open(new File(current, name.substring(0, name.length() - 1)));
        } else {
            XMPlayer.startPlayer(this, new File(current, name).getAbsolutePath());
        }
    }
}
