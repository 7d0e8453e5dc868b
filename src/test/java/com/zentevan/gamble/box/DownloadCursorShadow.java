package com.zentevan.gamble.box;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.CursorWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

/** Robolectric's download cursor lacks getFloat, which the app reads progress with; this answers it from getLong. */
@Implements(DownloadManager.class)
public class DownloadCursorShadow extends ShadowDownloadManager {

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        return new CursorWrapper(super.query(query)) {
            @Override
            public float getFloat(int column) {
                return getLong(column);
            }
        };
    }
}
