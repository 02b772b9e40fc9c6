/*
 * Bmob row naming a material file under one MaterialCategory, the lowest level of roll, category
 * and file name.
 */
package buider.bean.project;

import cn.bmob.v3.BmobObject;

public class MaterialFileName extends BmobObject {
    private static final long serialVersionUID = 1L;

    public String name;
    public MaterialCategory category;
}
