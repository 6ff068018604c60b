// Stand-in for the Baidu Location SDK's listener (the SDK, a device service, can't be had here).
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
