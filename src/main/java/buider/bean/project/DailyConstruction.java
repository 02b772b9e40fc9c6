/*
 * Bmob row holding one user's construction notes on a project as text, with a list of file strings
 * alongside.
 */
package buider.bean.project;

import cn.bmob.v3.BmobObject;

import com.lorrabex.bean.User;

import java.util.ArrayList;

public class DailyConstruction extends BmobObject {
    private static final long serialVersionUID = 1L;

    public User user;
    public Project project;
    public String duty;
    public String labour;
    public String content;

    public ArrayList<String> files;
}
