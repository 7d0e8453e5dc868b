// Stand-in for the progress-button UI library (not served by any registry): a TextView that shows
// its current text, or the download progress while downloading.
package com.xiaochen.progressroundbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AnimDownloadProgressButton extends TextView {
    public static final int DOWNLOADING = 1;

    public AnimDownloadProgressButton(Context context) {
        super(context);
    }

    public AnimDownloadProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCurrentText(CharSequence text) {
        setText(text);
    }

    public void setProgressText(String text, float progress) {
        setText(text + (int) progress + "%");
    }

    public void setState(int state) {
        setEnabled(state != DOWNLOADING);
    }
}
