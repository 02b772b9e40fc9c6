/*
 * Bmob row giving a document a name and its location as a URL string.
 */
package buider.bean.project;

import cn.bmob.v3.BmobObject;

public class Document extends BmobObject {
    private static final long serialVersionUID = 1L;

    public String name;
    public String url;
}
