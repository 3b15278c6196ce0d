/*
 * Checks how native integer codes map to TunnelStatus and ConnectStatus values, and how
 * OzConnectInfo passes status changes to its listener.
 */
package com.bralelor.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TunnelStatusTest {
    @Test
    public void nativeCodesMapToStatusesAndOutOfRangeCodesFallBack() {
        assertEquals(TunnelStatus.OSN_OK_RELAYED, TunnelStatus.fromIndex(2));
        assertEquals(TunnelStatus.OSN_OK_DIRECT, TunnelStatus.fromIndex(13));
        // Codes past the highest mapped value, 13, and negative codes both fall back to OSN_ERROR;
        // ConnectStatus falls back to OSN_NOT_INITIALIZED the same way.
        assertEquals(TunnelStatus.OSN_ERROR, TunnelStatus.fromIndex(14));
        assertEquals(TunnelStatus.OSN_ERROR, TunnelStatus.fromIndex(-1));
        assertEquals(ConnectStatus.OSN_RELAYED, ConnectStatus.fromIndex(1));
        assertEquals(ConnectStatus.OSN_NOT_INITIALIZED, ConnectStatus.fromIndex(4));
        assertEquals(ConnectStatus.OSN_NOT_INITIALIZED, ConnectStatus.fromIndex(-1));

        // The fourth argument is a raw code: 99 reads back as OSN_ERROR, and after
        // settunnelStatus(1) the raw getter returns 1 unchanged.
        OzConnectInfo info = new OzConnectInfo("dev", 80, 8080, 99);
        assertEquals(TunnelStatus.OSN_ERROR, info.gettunnelStatus());
        info.settunnelStatus(1);
        assertEquals(1, info.gettunnelStatusValue());
    }

    @Test
    public void statusChangesReachTheListenerButNotFromACopy() {
        final OzConnectInfo[] seen = new OzConnectInfo[1];
        OzConnectInfo info = new OzConnectInfo("dev", 80, 8080, 0);
        info.setTunnelChangeCallback(new OzConnectInfo.OnTunnelStatusChangeListener() {
            public void onTunnelStatusChange(OzConnectInfo changed) {
                seen[0] = changed;
            }
        });
        // The copy constructor does not carry the listener over, so the copy's change reaches no
        // one, while the original forwards whatever instance it is given.
        OzConnectInfo copy = new OzConnectInfo(info);
        copy.onTunnelStatusChange(copy);
        assertNull(seen[0]);
        info.onTunnelStatusChange(copy);
        assertSame(copy, seen[0]);
    }
}
