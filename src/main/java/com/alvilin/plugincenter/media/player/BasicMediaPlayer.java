package com.alvilin.plugincenter.media.player;

import android.os.Build;

public class BasicMediaPlayer {

    /**
     * True on a WeBox device, told by its model name.
     */
    public static boolean isWeboxDevice() {
        // Checked for null first; any model containing the name in any case matches.
        return Build.MODEL != null && Build.MODEL.toLowerCase().contains("webox");
    }
}
