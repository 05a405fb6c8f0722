/*
 * Stand-in for the Baidu location SDK's listener (com.baidu.location.BDLocationListener). No registry
 * serves that SDK and its native libraries are Android builds that can't load on this JVM; the
 * LocationClient stand-in here calls this with each answer.
 */
package com.baidu.location;

public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);
}
