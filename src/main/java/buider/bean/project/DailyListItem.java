/*
 * Plain holder of display strings for one list entry, not a Bmob row.
 */
package buider.bean.project;

public class DailyListItem {
    public String id;
    public String recorder;
    public String avatar;
    public String date;
}
