/*
 * Bmob row for a bid form; every field is a String except openingDate, a BmobDate, so
 * contactNumber keeps its digits as text.
 */
package builder.bean.flow;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BmobDate;

public class BidForm extends BmobObject {

    private static final long serialVersionUID = 1L;
    public String projectName;
    public String contact;
    public String owner;
    public String contactNumber;
    public String projectPlace;
    public String fundsSource;
    public String projectSummary;
    public BmobDate openingDate;
}
