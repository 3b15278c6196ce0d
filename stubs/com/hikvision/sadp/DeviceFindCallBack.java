// Stand-in for Hikvision SADP's device callback: given each device that answers a search.
package com.hikvision.sadp;

public interface DeviceFindCallBack {
    void fDeviceFindCallBack(SADP_DEVICE_INFO sadp_device_info);
}
