/*
 * Runs BluetoothLeService under Robolectric against a shadow GATT link to a fixed address. The
 * test changes the RSSI that the shadow reports, then idles the main looper so the service reads
 * it. The checks put the cut-off between -80 (far) and -79 (near), show that each reading is also
 * broadcast, and show that disconnecting ends the near state at once.
 */
package com.zenrivo.watchcontrol.bluetoothle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.List;

/** Follow mode: the watch is near while the RSSI that the GATT link reads is above -80. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {

    private static final String ADDRESS = "00:11:22:33:44:55";

    @Test
    public void rssiReadingsDecideWhetherTheWatchIsInDistance() {
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        // connect() is expected to return 0 here; the GATT it opened is then taken from the shadow
        // of the remote device.
        assertEquals(0, service.connect(ADDRESS, "860000000000001"));
        BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS))
                .getBluetoothGatts().get(0);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        // The watch is not near before the link is up.
        assertFalse(service.isInDistance());

        shadowGatt.notifyConnection(ADDRESS);
        shadowGatt.setRssi(-60);
        // Two seconds of main-looper time let the service read the RSSI set above.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(service.isInDistance());

        // -80 is the boundary: it is not above -80, so the watch counts as out of distance.
        shadowGatt.setRssi(-80);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(service.isInDistance());
        // Each reading is also broadcast, and the latest intent carries the RSSI in its data
        // extra.
        List<Intent> sent = shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.example.bluetooth.le.ACTION_DATA_AVAILABLE", last.getAction());
        assertEquals(-80, last.getIntExtra("com.example.bluetooth.le.EXTRA_DATA", 0));

        shadowGatt.setRssi(-79);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(service.isInDistance());

        // No looper idling is needed here: the disconnect callback alone clears the near state.
        shadowGatt.notifyDisconnection(ADDRESS);
        assertFalse(service.isInDistance());
    }
}
