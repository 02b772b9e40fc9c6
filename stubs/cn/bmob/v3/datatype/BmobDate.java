// Stand-in for the Bmob SDK's BmobDate: a Date column value, kept as "yyyy-MM-dd HH:mm:ss" text.
package cn.bmob.v3.datatype;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BmobDate implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The time as "yyyy-MM-dd HH:mm:ss", the form the server stores ({"__type":"Date","iso":...}). */
	private String iso;

	public BmobDate(Date date) {
		iso = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	/** The time as "yyyy-MM-dd HH:mm:ss". */
	public String getDate() {
		return iso;
	}
}
