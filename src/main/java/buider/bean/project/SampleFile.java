/*
 * Bmob row holding only a name; Sample rows point to it as filename.
 */
package buider.bean.project;

import cn.bmob.v3.BmobObject;

public class SampleFile extends BmobObject {
    private static final long serialVersionUID = 1L;

    public String name;
}
