/*
 * Bmob row naming an acceptance file under one WorkAcceptanceCategory; WorkAcceptance rows point
 * to it.
 */
package buider.bean.project;

import cn.bmob.v3.BmobObject;

public class WorkAcceptanceFile extends BmobObject {
    private static final long serialVersionUID = 1L;

    public WorkAcceptanceCategory category;
    public String name;
}
