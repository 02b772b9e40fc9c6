// Stand-in for the Bmob SDK's BmobFile: an uploaded file's name and its http:// url.
package cn.bmob.v3.datatype;

import java.io.Serializable;

public class BmobFile implements Serializable {
	private static final long serialVersionUID = 1L;

	private String filename;
	private String url;

	public BmobFile(String filename, String url) {
		this.filename = filename;
		this.url = url;
	}

	public String getFilename() {
		return filename;
	}

	public String getUrl() {
		return url;
	}
}
