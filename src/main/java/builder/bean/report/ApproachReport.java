package builder.bean.report;

import buider.bean.project.Project;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BmobDate;

import com.lorrabex.bean.User;

public class ApproachReport extends BmobObject {
    private static final long serialVersionUID = 1L;

    /**
     * date is null while the project has no approach report.
     */
    public BmobDate date;
    public User user;
    public Project project;
}
