// Stand-in for Dahua NetSDK's search callback: given each device that answers a search.
package com.company.NetSDK;

public interface CB_fSearchDevicesCB {
    void invoke(DEVICE_NET_INFO_EX devNetInfoEx);
}
