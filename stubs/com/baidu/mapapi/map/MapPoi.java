// Stand-in for the Baidu map and location SDK: small working replacement (not the real SDK).
package com.baidu.mapapi.map;

public class MapPoi {
}
