/*
 * Orders users by their sort letters as plain strings, except that "#" goes after every other
 * value.
 */
package builder.utils;

import com.lorrabex.bean.User;

import java.util.Comparator;

/**
 * 按 sortLetters 排序用户，"#" 排在最后
 */
public class PinyinComparator implements Comparator<User> {

	@Override
	public int compare(User o1, User o2) {
		if (o1.getSortLetters().equals(o2.getSortLetters()))
			return 0;
		if (o1.getSortLetters().equals("#"))
			return 1;
		if (o2.getSortLetters().equals("#"))
			return -1;
		return o1.getSortLetters().compareTo(o2.getSortLetters());
	}
}
