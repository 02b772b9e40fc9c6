/*
 * Bmob row for a predicted event: text fields plus expectedDate held as a BmobDate.
 */
package builder.bean.flow;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BmobDate;

public class EventPredict extends BmobObject {
    private static final long serialVersionUID = 1L;

    public String matters;
    public BmobDate expectedDate;
    public String attention;
    public String summary;
}
