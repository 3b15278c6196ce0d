// Stand-in for Dahua NetSDK's found-device record: the serial number a device answered with.
package com.company.NetSDK;

public class DEVICE_NET_INFO_EX {
    public byte[] szSerialNo = new byte[48];
}
