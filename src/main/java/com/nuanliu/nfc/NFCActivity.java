package com.nuanliu.nfc;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.os.Bundle;

/**
 * Opened by the foreground dispatch when a tag is tapped: hands the tag's id, as upper-case hex,
 * to the listeners and finishes.
 */
public class NFCActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        byte[] id = getIntent().getByteArrayExtra(NfcAdapter.EXTRA_ID);
        StringBuilder hex = new StringBuilder();
        if (id != null) {
            for (byte b : id) {
                hex.append(String.format("%02X", b & 0xff));
            }
        }
        NFCUtil.onNfc(hex.toString());
        finish();
    }
}
