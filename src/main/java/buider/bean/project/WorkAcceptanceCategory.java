/*
 * Name-only Bmob row that WorkAcceptanceFile and WorkAcceptance point to as their category.
 */
package buider.bean.project;

import cn.bmob.v3.BmobObject;

public class WorkAcceptanceCategory extends BmobObject {
    private static final long serialVersionUID = 1L;

    public String name;
}
