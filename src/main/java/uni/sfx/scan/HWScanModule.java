/*
 * Exposes barcode and QR scanning to the uni-app JavaScript side through the HMS Scan Kit.
 * scanCode turns the JS options into analyzer options and stores them and the JS callback in
 * fields. It then either starts the scan activity at once or first asks for runtime permissions,
 * in which case onRequestPermissionsResult resumes the scan with the stored options.
 * onActivityResult turns the scan activity's result into a JSON response of code, message and
 * result. Only one pending callback is held, so a second scanCode call before the first one
 * finishes replaces it.
 */
package uni.sfx.scan;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Parcelable;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.framework.common.ContextCompat;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.List;

public class HWScanModule extends UniModule {

    /**
     * Callback of the scan in progress: set by scanCode, and cleared in onActivityResult once a
     * result for SCAN_REQUEST_CODE arrives.
     */
    private UniJSCallback scanCallBack = null;

    /**
     * Options from the latest scanCode call, kept so the permission callback can start the same
     * scan later.
     */
    private HmsScanAnalyzerOptions hmsScanAnalyzerOptions = null;

    /**
     * These request codes tag this module's activity result and permission result; any other code
     * is passed to the superclass.
     */
    public static int SCAN_REQUEST_CODE = 10861;

    public static int PERMISSION_SCAN_REQUEST_CODE = 10862;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.e("ScanModule", requestCode + " resultCode = " + resultCode);

        if (requestCode == SCAN_REQUEST_CODE) {
            // Any result code other than RESULT_OK, such as the user backing out, is reported as a
            // cancel.
            if (resultCode != Activity.RESULT_OK) {
                if (this.scanCallBack != null) {
                    this.scanCallBack.invoke(this.createResponse(-1, "已取消", null));
                }
            } else if (this.scanCallBack != null) {
                // A missing extra reads as 0, so it takes the success path and the parcelable is
                // then checked.
                int errorCode = data.getIntExtra("SCAN_RESULT_CODE", 0);
                Log.e("ScanModule", requestCode + " errorCode = " + errorCode);
                if (errorCode == 0) {
                    Parcelable result = data.getParcelableExtra("SCAN_RESULT");
                    if (result instanceof HmsScan) {
                        HmsScan hmsScan = (HmsScan) result;
                        // Success is code 0 with a null message, and the decoded text from
                        // originalValue goes in result.
                        this.scanCallBack.invoke(this.createResponse(0, null, hmsScan.originalValue));
                    } else {
                        this.scanCallBack.invoke(this.createResponse(-1, "扫码插件错误", null));
                    }
                } else {
                    // A nonzero Scan Kit code is passed through as the response code. For example,
                    // error 3 gives code 3 with "[3]" appended to the message.
                    this.scanCallBack.invoke(this.createResponse(errorCode, "扫码插件错误 [" + errorCode + "]", null));
                }
            }

            // Cleared on every scan result, even when no callback was held, so no callback
            // outlives its scan.
            this.scanCallBack = null;

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_SCAN_REQUEST_CODE) {
            Context context = this.mUniSDKInstance.getContext();
            // The options are non-null only after scanCode has run in this module. Without them
            // there is no scan to resume. Every permission asked must be granted; an empty result
            // means the request was cancelled.
            boolean granted = grantResults.length > 0;
            // All results are ANDed. For example, {GRANTED, DENIED} gives true, then false, and
            // false stays false.
            for (int result : grantResults) {
                granted = granted && result == PackageManager.PERMISSION_GRANTED;
            }
            if (granted && this.hmsScanAnalyzerOptions != null && context instanceof Activity) {
                ScanUtil.startScan((Activity) context, SCAN_REQUEST_CODE, this.hmsScanAnalyzerOptions);
            } else {
                if (scanCallBack != null) {
                    this.scanCallBack.invoke(this.createResponse(-1, "权限被拒绝", null));
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @UniJSMethod(uiThread = true)
    public void scanCode(JSONObject options, UniJSCallback scanCallBack) {
        Context context = this.mUniSDKInstance.getContext();
        if (context instanceof Activity) {
            this.scanCallBack = scanCallBack;

            List<String> perms = new ArrayList<String>();
            perms.add(Manifest.permission.CAMERA);


            // fastjson returns null for an absent key, so only an explicit true selects
            // camera-only mode.
            Boolean onlyFromCamera = options.getBoolean("onlyFromCamera");
            JSONArray scanType = options.getJSONArray("scanType");
            // A missing scanType counts as empty.
            if (scanType == null) scanType = new JSONArray();

            HmsScanAnalyzerOptions.Creator creator = new HmsScanAnalyzerOptions.Creator();
            if (onlyFromCamera != null && onlyFromCamera) {
                creator.setPhotoMode(false);
            } else {
                // Photo mode picks images from the gallery, so it also needs to read them.
                creator.setPhotoMode(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    perms.add(Manifest.permission.READ_MEDIA_IMAGES);
                } else {
                    perms.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                }
            }
            creator.setViewType(0);

            List<Integer> typeList = new ArrayList<Integer>();


            // Each entry is compared case-insensitively, by its toString, against every name
            // below; names not listed add nothing.
            for (Object item : scanType) {
                if ("Code-128".equalsIgnoreCase(item.toString()))
                    typeList.add(HmsScan.CODE128_SCAN_TYPE);
                if ("Code-39".equalsIgnoreCase(item.toString()))
                    typeList.add(HmsScan.CODE39_SCAN_TYPE);
                if ("Code-93".equalsIgnoreCase(item.toString()))
                    typeList.add(HmsScan.CODE93_SCAN_TYPE);
                if ("CodeBar".equalsIgnoreCase(item.toString()))
                    typeList.add(HmsScan.CODABAR_SCAN_TYPE);
                if ("EAN-13".equalsIgnoreCase(item.toString()))
                    typeList.add(HmsScan.EAN13_SCAN_TYPE);
                if ("EAN-8".equalsIgnoreCase(item.toString()))
                    typeList.add(HmsScan.EAN8_SCAN_TYPE);
                if ("ITF14".equalsIgnoreCase(item.toString()))
                    typeList.add(HmsScan.ITF14_SCAN_TYPE);
                if ("UPC-A".equalsIgnoreCase(item.toString()))
                    typeList.add(HmsScan.UPCCODE_A_SCAN_TYPE);
                if ("UPC-E".equalsIgnoreCase(item.toString()))
                    typeList.add(HmsScan.UPCCODE_E_SCAN_TYPE);
                if ("EAN-8".equalsIgnoreCase(item.toString()))
                    typeList.add(HmsScan.EAN8_SCAN_TYPE);
                if ("datamatrix".equalsIgnoreCase(item.toString()))
                    typeList.add(HmsScan.DATAMATRIX_SCAN_TYPE);
                if ("Aztec".equalsIgnoreCase(item.toString()))
                    typeList.add(HmsScan.AZTEC_SCAN_TYPE);
                if ("pdf417".equalsIgnoreCase(item.toString()))
                    typeList.add(HmsScan.PDF417_SCAN_TYPE);
            }

            // The boxed list is copied into an int array because setHmsScanTypes takes the extra
            // types as ints.
            int[] typeArray = new int[typeList.size()];
            for (int i = 0; i < typeList.size(); i++) {
                typeArray[i] = typeList.get(i);
            }

            // QR code is always passed as the first type, so QR scanning stays enabled even when
            // scanType is empty; the array only adds formats.
            creator.setHmsScanTypes(HmsScan.QRCODE_SCAN_TYPE, typeArray);

            // The options are stored before the permission check so that
            // onRequestPermissionsResult can start the same scan.
            this.hmsScanAnalyzerOptions = creator.setShowGuide(true).setErrorCheck(true).create();

            boolean isHasPermission = true;

            // Below Android M, permissions are granted at install time, so the check is skipped
            // and the scan starts at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The whole list is requested again when any permission is missing. The answer
                // arrives in onRequestPermissionsResult under PERMISSION_SCAN_REQUEST_CODE, and
                // the scan then starts there instead of below.
                if (!checkPermissions(context, perms)) {
                    isHasPermission = false;
                    ((Activity) context).requestPermissions(perms.toArray(new String[0]), PERMISSION_SCAN_REQUEST_CODE);
                }
            }

            if (isHasPermission) {
                ScanUtil.startScan((Activity) context, SCAN_REQUEST_CODE, this.hmsScanAnalyzerOptions);
            }
        } else {
            // Without an Activity there is nothing to start the scan for a result, so the error
            // goes to the callback passed in, which is never stored.
            scanCallBack.invoke(this.createResponse(-1, "系统异常", null));
        }
    }

    /**
     * Returns true only when every listed permission is held, and true for an empty list. The HMS
     * ContextCompat used here returns a boolean, not a grant code.
     */
    private boolean checkPermissions(Context context, List<String> perms) {
        for (String perm : perms) {
            if (!ContextCompat.checkSelfPermission(context, perm)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the object passed to the JS callback: code 0 on success, -1 for a cancel, a refusal
     * or a missing result, or else the Scan Kit error code.
     */
    private JSONObject createResponse(int code, String message, String result) {
        JSONObject response = new JSONObject();
        response.put("code", code);
        response.put("message", message);
        response.put("result", result);
        return response;
    }
}
