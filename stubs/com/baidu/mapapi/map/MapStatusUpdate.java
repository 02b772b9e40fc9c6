// Stand-in for the Baidu map SDK's MapStatusUpdate (com.baidu.mapapi.map): a change of the map's zoom or centre.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/**
 * Made by MapStatusUpdateFactory; a null field leaves that part of the map as it is.
 */
public class MapStatusUpdate {

	final Float zoom;
	final LatLng target;

	MapStatusUpdate(Float zoom, LatLng target) {
		this.zoom = zoom;
		this.target = target;
	}
}
