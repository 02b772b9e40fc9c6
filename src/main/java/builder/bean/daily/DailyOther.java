/*
 * Plain holder, not a Bmob row, of a time, id and content string.
 */
package builder.bean.daily;

public class DailyOther {
    public String time;
    public String id;
    public String content;
}
