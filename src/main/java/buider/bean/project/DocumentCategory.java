/*
 * Department-owned category row; parent points to another DocumentCategory row, so categories can
 * form a tree.
 */
package buider.bean.project;

import cn.bmob.v3.BmobObject;

import com.lorrabex.bean.Department;

public class DocumentCategory extends BmobObject {
    private static final long serialVersionUID = 1L;

    public String name;
    public Department dept;
    public DocumentCategory parent;
}
