// Stand-in for Dahua NetSDK's network parameters: timing values handed to SetNetworkParam.
package com.company.NetSDK;

public class NET_PARAM {
    public int nWaittime;
    public int nConnectTime;
    public int nSubConnectSpaceTime;
    public int nGetConnInfoTime;
    public int byNetType;
}
