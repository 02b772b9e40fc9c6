/*
 * Plain holder, not a Bmob row, pairing an id with a newness flag.
 */
package buider.bean.project;

public class DailyExist {

    public boolean isNew;
    public String id;
}
