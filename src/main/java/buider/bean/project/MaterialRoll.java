/*
 * Bmob row holding only a name; MaterialCategory rows point to it.
 */
package buider.bean.project;

import cn.bmob.v3.BmobObject;

public class MaterialRoll extends BmobObject {
    private static final long serialVersionUID = 1L;

    public String name;
}
