/*
 * VideoView that, when sfqp is true, fills the space its parent offers instead of keeping the
 * video's aspect ratio.
 */
package com.valteza.app.ui;

import android.content.Context;
import android.widget.VideoView;

public class CustomerVideoView extends VideoView {
    public boolean sfqp;

    /**
     * This constructor defaults to filling.
     */
    public CustomerVideoView(Context context) {
        super(context);
        this.sfqp = true;
    }
    public CustomerVideoView(Context context,boolean fullScreen) {
        super(context);
        this.sfqp = fullScreen;
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!sfqp){
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }else {
            // With size 0, getDefaultSize takes the spec size for EXACTLY or AT_MOST and 0 for
            // UNSPECIFIED; for example, an AT_MOST 1080 width yields 1080.
            int width = getDefaultSize(0, widthMeasureSpec);
            int height = getDefaultSize(0, heightMeasureSpec);
            setMeasuredDimension(width, height);
        }
    }
}
