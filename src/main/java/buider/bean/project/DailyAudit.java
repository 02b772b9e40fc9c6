/*
 * Bmob row tying a user and a project to a nullable Integer status for one date.
 */
package buider.bean.project;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BmobDate;

import com.lorrabex.bean.User;

public class DailyAudit extends BmobObject {
    private static final long serialVersionUID = 1L;

    public User user;
    public Project project;
    public Integer status;
    public BmobDate date;
}
