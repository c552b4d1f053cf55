// Stand-in for the scan kit's permission helper: asks Android whether a permission is granted.
package com.huawei.hms.framework.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class ContextCompat {
    public static boolean checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
