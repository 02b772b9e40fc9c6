// Stand-in for the Bmob SDK's BmobGeoPoint: a location column ({"__type":"GeoPoint","latitude","longitude"}).
package cn.bmob.v3.datatype;

import java.io.Serializable;

public class BmobGeoPoint implements Serializable {
	private static final long serialVersionUID = 1L;

	private double latitude;
	private double longitude;

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
