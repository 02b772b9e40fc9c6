package builder.bean.task;

import buider.bean.project.Files;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.datatype.BmobRelation;

import com.lorrabex.bean.User;

import java.util.List;

public class Task extends BmobObject {
    private static final long serialVersionUID = 1L;

    public String demands;
    public BmobDate endDate;
    public User executor;
    public User sponsor;
    /**
     * assistant is a relation, so one task can have several assistants.
     */
    public BmobRelation assistant;
    /**
     * status is an Integer (0 in progress, 1 done), so an update that sets only other fields
     * leaves it alone.
     */
    public Integer status;
    public List<Files> attachment;
    public List<Files> submitAttachment;
    public String remark;
}
