// Stand-in for the Baidu map SDK's Polyline: the app only names the type.
package com.baidu.mapapi.map;

public class Polyline extends Overlay {
}
