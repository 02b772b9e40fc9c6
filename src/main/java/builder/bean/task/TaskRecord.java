/*
 * A Bmob record that ties a text entry to one Task and one User.
 */
package builder.bean.task;

import cn.bmob.v3.BmobObject;

import com.lorrabex.bean.User;

public class TaskRecord extends BmobObject {
    private static final long serialVersionUID = 1L;

    public String content;
    public Task task;
    public User user;
}
