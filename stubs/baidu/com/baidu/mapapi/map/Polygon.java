// Stand-in for the Baidu Map SDK's Polygon (the SDK can't be had here): a type only.
package com.baidu.mapapi.map;

public class Polygon {
}
