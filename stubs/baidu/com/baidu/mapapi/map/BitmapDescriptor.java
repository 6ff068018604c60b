// Stand-in for the Baidu Map SDK's BitmapDescriptor (the SDK can't be had here): it keeps what the
// marker image was made from.
package com.baidu.mapapi.map;

public class BitmapDescriptor {
    final Object source;

    BitmapDescriptor(Object source) {
        this.source = source;
    }
}
