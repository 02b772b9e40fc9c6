// Stand-in for the Baidu map SDK's BaiduMap (com.baidu.mapapi.map): the centre, the zoom and the markers of a MapView.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps what the map is given and has its MapView draw it again after each change. Changes take
 * effect at once; animateMapStatus does not animate.
 */
public class BaiduMap {

	private final MapView mMapView;
	/** The map starts over Beijing at city zoom, as the real map does when told nothing. */
	LatLng center = new LatLng(39.915, 116.404);
	float zoom = 12;
	final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();

	BaiduMap(MapView mapView) {
		mMapView = mapView;
	}

	public void setMapStatus(MapStatusUpdate update) {
		if (update.zoom != null) {
			zoom = update.zoom;
		}
		if (update.target != null) {
			center = update.target;
		}
		mMapView.invalidate();
	}

	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}

	/**
	 * Adds a marker (the only overlay the stand-in knows) to the map.
	 */
	public void addOverlay(OverlayOptions options) {
		markers.add((MarkerOptions) options);
		mMapView.invalidate();
	}
}
