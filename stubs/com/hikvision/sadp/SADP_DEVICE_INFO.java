// Stand-in for Hikvision SADP's device record: the serial number bytes a device answered with.
package com.hikvision.sadp;

public class SADP_DEVICE_INFO {
    public byte[] szSerialNO = new byte[48];
}
