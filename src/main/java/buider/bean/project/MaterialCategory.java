/*
 * Bmob row for a material category, pointing to the MaterialRoll it sits under.
 */
package buider.bean.project;

import cn.bmob.v3.BmobObject;

public class MaterialCategory extends BmobObject {
    private static final long serialVersionUID = 1L;

    public String name;
    public MaterialRoll roll;
}
