/*
 * Bmob row describing one stored file by name, URL, guid, owning user and a nullable Integer size.
 */
package buider.bean.project;

import cn.bmob.v3.BmobObject;

import com.lorrabex.bean.User;

public class Files extends BmobObject {

    private static final long serialVersionUID = 1L;
    public String name;
    public String url;
    public String guid;
    public User user;
    public Integer size;
}
