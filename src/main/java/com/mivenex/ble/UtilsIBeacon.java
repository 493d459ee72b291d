package com.mivenex.ble;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

import java.util.ArrayDeque;

/**
 * Proximity of the phone to the car from the key's signal strength. The mean of the last RSSI
 * samples (how many: the "config.btpkerate" setting, a tenth of it, 1 to 10, 3 when unset) is
 * compared with the device type's distance list ("ibeacon.distance": the RSSI, in dBm, at the
 * edge of the near and of the middle zone; -65 and -80 when not given). Entering the near zone
 * unlocks and leaving into the far zone locks, as the proximity key (PKE) does.
 */
public class UtilsIBeacon {
    public static final int NEAR = 1, MIDDLE = 2, FAR = 3;

    private final ArrayDeque<Integer> _rssi = new ArrayDeque<>();
    private int _near = -65, _middle = -80;
    private int _rate = 3;
    private int _level = FAR;

    /** Forgets the samples: the car counts as far until new samples come. */
    public synchronized void init() {
        _rssi.clear();
        _level = FAR;
    }

    /** Reads the distance list of the current device type. */
    public synchronized void updateDisList() {
        TreeNode cfg = UtilsField.bleCfg();
        String[] list = (cfg == null ? "" : cfg.get("ibeacon.distance")).split(",");
        try {
            _near = list.length > 0 && !list[0].trim().isEmpty() ? Integer.parseInt(list[0].trim()) : -65;
            _middle = list.length > 1 ? Integer.parseInt(list[1].trim()) : _near - 15;
        } catch (NumberFormatException e) {
            _near = -65;
            _middle = -80;
        }
    }

    /** Reads how many samples are averaged. */
    public synchronized void updateRate() {
        int rate = UtilsApp.gsRuntime().getInt("config.btpkerate");
        _rate = rate <= 0 ? 3 : Math.max(1, Math.min(10, rate / 10));
        while (_rssi.size() > _rate)
            _rssi.removeFirst();
    }

    public void addRssi(int rssi) {
        int before, after;
        synchronized (this) {
            _rssi.addLast(rssi);
            while (_rssi.size() > _rate)
                _rssi.removeFirst();
            before = _level;
            int mean = mean();
            _level = mean >= _near ? NEAR : mean >= _middle ? MIDDLE : FAR;
            after = _level;
        }
        if (after == NEAR && before != NEAR)
            BLESend.bleUnlock();
        else if (after == FAR && before != FAR)
            BLESend.bleLock();
    }

    private int mean() {
        int sum = 0;
        for (int r : _rssi)
            sum += r;
        return _rssi.isEmpty() ? -127 : sum / _rssi.size();
    }

    /** The zone: NEAR, MIDDLE or FAR. */
    public synchronized int getDistance() {
        return _level;
    }

    /**
     * The distance in decimetres (0 to 255) estimated from the mean RSSI, with -59 dBm at one
     * metre and free-space loss, as the key's heartbeat reports it.
     */
    public synchronized int getDis() {
        if (_rssi.isEmpty())
            return 255;
        double m = Math.pow(10, (-59 - mean()) / 20.0);
        return (int) Math.max(0, Math.min(255, Math.round(m * 10)));
    }
}
