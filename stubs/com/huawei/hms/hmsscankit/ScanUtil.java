// Stand-in for the scan kit's entry point (the camera scanner is a device): starts the scanner
// Activity for result, with the asked scan types and photo mode on the Intent.
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

public class ScanUtil {
    public static final String ACTION_SCAN = "com.huawei.hms.hmsscankit.SCAN";

    public static void startScan(Activity activity, int requestCode, HmsScanAnalyzerOptions options) {
        Intent intent = new Intent(ACTION_SCAN)
                .putExtra("scanTypes", options.scanTypes)
                .putExtra("photoMode", options.photoMode);
        activity.startActivityForResult(intent, requestCode);
    }
}
