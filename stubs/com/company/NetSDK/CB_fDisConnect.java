// Stand-in for Dahua NetSDK's disconnect callback: told when a device link drops.
package com.company.NetSDK;

public interface CB_fDisConnect {
    void invoke(long loginHandle, String ip, int port);
}
