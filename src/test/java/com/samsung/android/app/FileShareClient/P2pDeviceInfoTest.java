/*
 * Checks how P2pDeviceInfo reads a peer. The icon comes from the number before the first dash of
 * the primary device type, and the connect status from the WifiP2pDevice status. The MAC forms are
 * derived from the device address, and Receiver.isMyMacAddress accepts each of them.
 */
package com.samsung.android.app.FileShareClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.wifi.p2p.WifiP2pDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class P2pDeviceInfoTest {

    private static P2pDeviceInfo info(String mac, String type) {
        return new P2pDeviceInfo(mac, "Peer", type);
    }

    /**
     * Always type 1, so a device built this way gets the computer icon whatever its status.
     */
    private static P2pDeviceInfo info(int status) {
        WifiP2pDevice dev = new WifiP2pDevice();
        dev.deviceAddress = "02:11:22:33:44:55";
        dev.primaryDeviceType = "1-0050F204-1";
        dev.status = status;
        return new P2pDeviceInfo(dev);
    }

    @Test
    public void typeIconFollowsTheWpsCategoryAndLinkStatusTheDeviceStatus() {
        String mac = "02:11:22:33:44:55";
        assertEquals(R.drawable.ic_wifi_direct_computer, info(mac, "1-0050F204-1").getTypeIcon());
        assertEquals(R.drawable.ic_wifi_direct_displays, info(mac, "7-0050F204-1").getTypeIcon());
        assertEquals(R.drawable.ic_wifi_direct_audio, info(mac, "11-0050F204-1").getTypeIcon());
        // Outside 1..11, unparsable, dashes only or missing: the telephone icon.
        for (String type : new String[] {"0-0050F204-1", "12-0050F204-1", "x-0050F204-1", "---", null}) {
            // The type is the assertion message, so a failure names the input that broke.
            assertEquals(type, R.drawable.ic_wifi_direct_telephone, info(mac, type).getTypeIcon());
        }
        assertEquals(R.drawable.ic_wifi_direct_computer, info(WifiP2pDevice.INVITED).getTypeIcon());

        assertEquals(P2pDeviceInfo.CONNECTED, info(WifiP2pDevice.CONNECTED).getConnectStatus());
        // INVITED and AVAILABLE both count as CONNECTING; FAILED and UNAVAILABLE both count as
        // CONNECT_FAILED.
        assertEquals(P2pDeviceInfo.CONNECTING, info(WifiP2pDevice.INVITED).getConnectStatus());
        assertEquals(P2pDeviceInfo.CONNECTING, info(WifiP2pDevice.AVAILABLE).getConnectStatus());
        assertEquals(P2pDeviceInfo.CONNECT_FAILED, info(WifiP2pDevice.FAILED).getConnectStatus());
        assertEquals(P2pDeviceInfo.CONNECT_FAILED, info(WifiP2pDevice.UNAVAILABLE).getConnectStatus());
    }

    @Test
    public void macFormsDerivedFromTheP2pMac() {
        // Interface form: bit 0x80 of the fifth octet toggled; the other vendor form: bit 0x02 of
        // the first octet set.
        P2pDeviceInfo a = info("00:11:22:33:44:55", "10-0050F204-5");
        // 0x44 with 0x80 toggled is 0xc4, and 0x00 with 0x02 set is 0x02.
        assertEquals("00:11:22:33:c4:55", a.getInterfaceMacAddress());
        assertEquals("02:11:22:33:44:55", a.getAtherosMacAddress());
        P2pDeviceInfo b = info("02:11:22:33:c4:55", "10-0050F204-5");
        // Toggling again turns 0xc4 back into 0x44, and a first octet that already has 0x02 set
        // stays 02.
        assertEquals("02:11:22:33:44:55", b.getInterfaceMacAddress());
        assertEquals("02:11:22:33:c4:55", b.getAtherosMacAddress());
        // A MAC that is not hex is left as it is.
        P2pDeviceInfo c = info("zz:11:22:33:zz:55", "10-0050F204-5");
        assertEquals("zz:11:22:33:zz:55", c.getInterfaceMacAddress());
        assertEquals("zz:11:22:33:zz:55", c.getAtherosMacAddress());

        // A receiver is matched by any of the three forms.
        Receiver r = new Receiver(1, 0, a, "Me", RuntimeEnvironment.getApplication());
        assertTrue(r.isMyMacAddress("00:11:22:33:44:55"));
        assertTrue(r.isMyMacAddress("00:11:22:33:c4:55"));
        assertTrue(r.isMyMacAddress("02:11:22:33:44:55"));
        // This address is none of a's three forms: its first octet matches the vendor form but its
        // fifth octet matches the interface form.
        assertFalse(r.isMyMacAddress("02:11:22:33:c4:55"));
    }
}
