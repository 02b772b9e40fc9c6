// Stand-in for the Baidu map SDK's SDKInitializer (com.baidu.mapapi): the stand-in map needs no set-up.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	/**
	 * The stand-in map loads no native code and no tiles, so there is nothing to set up.
	 */
	public static void initialize(Context context) {
	}
}
