/*
 * Bmob row for a project, pointed to by many other rows here; address is three strings, and
 * location is a geo point.
 */
package buider.bean.project;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BmobGeoPoint;
import cn.bmob.v3.datatype.BmobRelation;

import com.lorrabex.bean.User;

public class Project extends BmobObject {
    private static final long serialVersionUID = 1L;

    public String name;
    public String number;
    public String province;
    public String city;
    public String street;
    public User manager;
    public User documenter;
    /**
     * A relation, so it can link many rows, unlike the single pointers manager and documenter.
     */
    public BmobRelation engineer;
    public Integer money;
    public BmobGeoPoint location;
}
