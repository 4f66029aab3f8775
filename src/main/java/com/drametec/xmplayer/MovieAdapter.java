/*
 * Binds MovieDto rows to list items showing the title, the thumbnail and a play button. It reads
 * from the very list object it was given, so the owner's changes show after notifyDataSetChanged.
 * The adapter is also the click listener of every button: getView tags each button with its row
 * position, and onClick reads the tag back to start XMPlayer with that row's file path.
 */
package com.drametec.xmplayer;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalbenia.XMPlayer;

import java.util.List;

public class MovieAdapter extends BaseAdapter implements View.OnClickListener {
    List<MovieDto> list;
    Activity activity;
    LayoutInflater inflater;

    public MovieAdapter(Activity activity, List<MovieDto> list){
        this.list = list;
        this.activity = activity;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public MovieAdapter(){}

    @Override
    public void onClick(View v) {
        // Recycled rows are re-tagged on every getView, so the tag names the row currently shown.
        int pos = (Integer) v.getTag();

        XMPlayer.startPlayer(activity, list.get(pos).getData());

    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Layout params are set only when a row is first inflated, and recycled rows keep them.
        if(convertView == null){
            convertView = inflater.inflate(R.layout.listview_item, parent, false);

            convertView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }

        TextView title = convertView.findViewById(R.id.title);
        title.setText(list.get(position).getTitle());

        ImageView image = convertView.findViewById(R.id.album);
        image.setImageBitmap(list.get(position).getBitmap());

        Button button = convertView.findViewById(R.id.button);
        button.setTag(position);
        button.setOnClickListener(this);


        return convertView;
    }
}
