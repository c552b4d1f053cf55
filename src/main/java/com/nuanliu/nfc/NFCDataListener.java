package com.nuanliu.nfc;

/**
 * Receives the data of each NFC tag that NFCActivity is started with.
 */
public abstract class NFCDataListener {
    public abstract void onNfc(String data);
}
