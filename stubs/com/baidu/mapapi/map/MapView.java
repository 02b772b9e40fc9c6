// Stand-in for the Baidu map SDK's MapView (com.baidu.mapapi.map): a plain map without tiles that draws its markers around its centre.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

/**
 * No map renderer can be had, so this view shows a plain background and draws each marker's
 * picture where the marker lies relative to the centre at the current zoom (Web Mercator, 256
 * pixels a tile at zoom 0, scaled by the screen density). The picture's bottom centre is on the
 * point.
 */
public class MapView extends View {

	private static final int BACKGROUND = 0xffeae6df;
	private static final int TILE_SIZE = 256;

	private final BaiduMap mBaiduMap = new BaiduMap(this);
	private final SparseArray<Bitmap> mBitmaps = new SparseArray<Bitmap>();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaiduMap getMap() {
		return mBaiduMap;
	}

	/**
	 * Nothing runs while the map is shown, so there is nothing to start again.
	 */
	public void onResume() {
	}

	/**
	 * Nothing runs while the map is shown, so there is nothing to stop.
	 */
	public void onPause() {
	}

	/**
	 * Frees the loaded marker pictures.
	 */
	public void onDestroy() {
		for (int i = 0; i < mBitmaps.size(); i++) {
			mBitmaps.valueAt(i).recycle();
		}
		mBitmaps.clear();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(BACKGROUND);
		double worldSize = TILE_SIZE * getResources().getDisplayMetrics().density
				* Math.pow(2, mBaiduMap.zoom);
		double centerX = projectX(mBaiduMap.center.longitude, worldSize);
		double centerY = projectY(mBaiduMap.center.latitude, worldSize);
		for (MarkerOptions marker : mBaiduMap.markers) {
			Bitmap bitmap = getBitmap(marker.icon.resourceId);
			float x = (float) (getWidth() / 2.0
					+ projectX(marker.position.longitude, worldSize) - centerX);
			float y = (float) (getHeight() / 2.0
					+ projectY(marker.position.latitude, worldSize) - centerY);
			canvas.drawBitmap(bitmap, x - bitmap.getWidth() / 2f, y - bitmap.getHeight(), null);
		}
	}

	private Bitmap getBitmap(int resourceId) {
		Bitmap bitmap = mBitmaps.get(resourceId);
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(getResources(), resourceId);
			mBitmaps.put(resourceId, bitmap);
		}
		return bitmap;
	}

	private static double projectX(double longitude, double worldSize) {
		return (longitude + 180) / 360 * worldSize;
	}

	private static double projectY(double latitude, double worldSize) {
		double sin = Math.sin(Math.toRadians(latitude));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
	}
}
