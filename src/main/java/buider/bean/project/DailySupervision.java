/*
 * Bmob row for one user's supervision record on a project, holding question, solution and
 * inspection text with file strings.
 */
package buider.bean.project;

import cn.bmob.v3.BmobObject;

import com.lorrabex.bean.User;

import java.util.ArrayList;

public class DailySupervision extends BmobObject {
    private static final long serialVersionUID = 1L;

    public User user;
    public Project project;
    public String question;
    public String solution;
    public String inspection;

    public ArrayList<String> files;
}
