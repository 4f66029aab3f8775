/*
 * Holds one video row read from MediaStore: its display name, media id, mini thumbnail and the
 * file path from the DATA column, fixed at construction since there are no setters.
 */
package com.drametec.xmplayer;

import android.graphics.Bitmap;

import java.io.Serializable;

public class MovieDto implements Serializable {
    private String title;
    private long id;
    private Bitmap bitmap;
    private String data;

    public MovieDto(String title, long id, Bitmap bitmap, String data) {
        this.title = title;
        this.id = id;
        this.bitmap = bitmap;
        this.data = data;
    }

    public String getTitle() {
        return title;
    }

    public long getId() {
        return id;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getData(){
        return data;
    }
}
