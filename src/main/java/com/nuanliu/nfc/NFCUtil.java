package com.nuanliu.nfc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The registry of NFC listeners. Each added listener gets its own id, which removes it again.
 */
public class NFCUtil {
    private static final Map<Integer, NFCDataListener> listeners = new LinkedHashMap<>();

    private static int nextId = 0;

    public static synchronized int add(NFCDataListener listener) {
        listeners.put(++nextId, listener);
        return nextId;
    }

    public static synchronized void remove(int id) {
        listeners.remove(id);
    }

    /**
     * Hands a tag's data to every registered listener, in the order they were added.
     */
    public static void onNfc(String data) {
        List<NFCDataListener> current;
        synchronized (NFCUtil.class) {
            current = new ArrayList<>(listeners.values());
        }
        for (NFCDataListener listener : current) {
            listener.onNfc(data);
        }
    }
}
