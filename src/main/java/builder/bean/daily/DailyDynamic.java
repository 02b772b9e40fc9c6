/*
 * Plain holder, not a Bmob row, of display strings plus an int type that defaults to 0.
 */
package builder.bean.daily;

public class DailyDynamic {
    public int type;
    public String id;
    public String user;
    public String avatar;
    public String time;
    public String text;
    public String uid;
}
