/*
 * Bmob row for a unit on a project; type is a primitive int, so it reads 0 when never set.
 */
package buider.bean.project;

import cn.bmob.v3.BmobObject;

public class ProjectUnit extends BmobObject {
    private static final long serialVersionUID = 1L;

    public Project project;
    public int type;
    public String name;
    public String tel;
    public String fax;
}
