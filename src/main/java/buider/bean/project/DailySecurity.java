/*
 * Bmob row for one user's safety record on a project: five free-text fields plus a list of file
 * strings.
 */
package buider.bean.project;

import cn.bmob.v3.BmobObject;

import com.lorrabex.bean.User;

import java.util.ArrayList;

public class DailySecurity extends BmobObject {
    private static final long serialVersionUID = 1L;

    public User user;
    public Project project;
    public String environment;
    public String content;
    public String security;
    public String other;
    public String solution;

    public ArrayList<String> files;
}
