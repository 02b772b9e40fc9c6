// Stand-in for the Baidu map SDK's BitmapDescriptor (com.baidu.mapapi.map): the picture of a marker.
package com.baidu.mapapi.map;

/**
 * A drawable resource, loaded by the MapView that draws it.
 */
public class BitmapDescriptor {

	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
