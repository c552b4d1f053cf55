/*
 * Exposes NFC helpers to the script layer: a status check, opening the system NFC settings,
 * starting and stopping foreground tag dispatch on the current uni activity, and registering
 * string callbacks with NFCUtil. The ByJs functions forward to the plain ones, first adapting a
 * UTSCallback into a Kotlin function. startNFC and stopNFC run the status check first and touch
 * the adapter only when it returns 0.
 */
package uts.sdk.modules.nlUtsNfc

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.provider.Settings

import com.nuanliu.nfc.NFCActivity
import com.nuanliu.nfc.NFCUtil

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSNumber
import io.dcloud.uts.numberEquals

// 是否支持NFC以及是否开启
fun isEnableNFC(): Number {
    // Returns -1 when the device lacks the NFC feature, 1 when there is no default adapter, 2 when
    // the adapter is switched off, and 0 when NFC is usable.
    val activity = UTSAndroid.getUniActivity()!!
    // 检查设备是否支持NFC
    if (!activity.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC)) {
        return -1
    }

    val adapter: NfcAdapter? = NfcAdapter.getDefaultAdapter(activity)
    if (adapter == null) {
        return 1
    } else {
        if (!adapter.isEnabled) {
            return 2
        } else {
            return 0
        }
    }
};

// 跳转到“设置”-》“NFC设置”界面
fun openNFCSettings() {
    val activity = UTSAndroid.getUniActivity()!!;
    activity.startActivity(Intent(Settings.ACTION_NFC_SETTINGS));
};

// 开启NFC前台调用
fun startNFC(): Number {
    val isEnableNFCVal = isEnableNFC()
    if (!numberEquals(isEnableNFCVal, 0)) {
        return UTSNumber.from(isEnableNFCVal)
    }
    val activity = UTSAndroid.getUniActivity()!!
    val adapter = NfcAdapter.getDefaultAdapter(activity.getApplicationContext())

    // Null filters and tech lists make every discovered tag come to this activity, and the mutable
    // flag lets the system add the tag extras to the intent aimed at NFCActivity.
    val pendingIntent: PendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 10086, Intent(activity.getApplicationContext(), NFCActivity::class.java), PendingIntent.FLAG_MUTABLE)
    adapter.enableForegroundDispatch(
        activity,
        pendingIntent,
        null,
        null);
    return 0
};

// 关闭NFC的前台调度，
// 这样可以在Activity不再需要响应NFC标签事件时，减少不必要的消息
fun stopNFC(): Number {
    val isEnableNFCVal = isEnableNFC()
    // Without a ready adapter there is no dispatch to disable, so 0 is returned directly.
    if (!numberEquals(isEnableNFCVal, 0)) {
        return 0
    }
    val activity = UTSAndroid.getUniActivity()!!
    val adapter = NfcAdapter.getDefaultAdapter(activity.getApplicationContext());
    adapter.disableForegroundDispatch(activity);
    return 0
};

// 添加监听
fun addListener(action: (res: String) -> Unit): Number {
    // The value NFCUtil.add returns is handed back as the index that removeListener later passes
    // to NFCUtil.remove.
    return UTSNumber.from(NFCUtil.add(StartNFCDataListener(action)))
};

fun removeListener(index: Number) {
    NFCUtil.remove(index.toInt());
}

fun isEnableNFCByJs(): Number {
    return isEnableNFC();
}

fun openNFCSettingsByJs() {
    openNFCSettings();
}

fun startNFCByJs(): Number {
    return startNFC();
}

fun stopNFCByJs(): Number {
    return stopNFC();
}

fun addListenerByJs(action: UTSCallback): Number {
    // 首次调用时为JS回调生成对应的Kotlin函数
    if (action.fnJS == null) {
        // The function is stored on the callback, so registering the same JS callback again reuses
        // one Kotlin function object.
        action.fnJS = fun(res: String) {
            action.invoke(res)
        }
    }
    return addListener(action.fnJS as (res: String) -> Unit);
}


fun removeListenerByJs(index: Number) {
    removeListener(index);
}
