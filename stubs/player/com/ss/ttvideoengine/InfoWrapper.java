// Stand-in for TTSDK's device info (com.ss.ttvideoengine), which is not served: asks Android's
// codec list whether a hardware H.265 decoder is there.
package com.ss.ttvideoengine;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

public class InfoWrapper {
    private static Integer h265HardwareEnable;

    /** 1 when the device decodes H.265 in hardware, else 0. */
    public static synchronized int geth265HardwareEnable() {
        if (h265HardwareEnable == null) {
            h265HardwareEnable = 0;
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (info.isEncoder() || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || !info.isHardwareAccelerated()) {
                    continue;
                }
                for (String type : info.getSupportedTypes()) {
                    if (type.equalsIgnoreCase("video/hevc")) h265HardwareEnable = 1;
                }
            }
        }
        return h265HardwareEnable;
    }
}
