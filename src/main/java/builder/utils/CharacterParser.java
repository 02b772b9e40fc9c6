/*
 * The constructor fixes one output format (lowercase, no tones, v for ü), and getSelling reuses it
 * for every character. Each character is converted on its own and the results are joined in order.
 */
package builder.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音，由 pinyin4j 完成
 */
public class CharacterParser {
	private HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

	public CharacterParser() {
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// WITH_V writes ü as v, so lü comes out as lv.
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * 词组转拼音（小写、无声调）。汉字取第一个读音，其他字符原样保留，如 "张三A" → "zhangsanA"
	 * 
	 * @param chs
	 */
	public String getSelling(String chs) {
		StringBuilder buffer = new StringBuilder();
		// The loop works char by char, so a character outside the basic plane is split; each half
		// has no reading and is appended as it is.
		for (int i = 0; i < chs.length(); i++) {
			char c = chs.charAt(i);
			String[] pinyins = null;
			try {
				// pinyin4j returns null for a character with no reading, which sends it to the
				// branch that keeps it as it is.
				pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				// The fixed format is a valid combination, so this catch is not expected to run;
				// if it did, pinyins stays null and the character is kept.
				e.printStackTrace();
			}
			if (pinyins != null && pinyins.length > 0)
				buffer.append(pinyins[0]);
			else
				buffer.append(c);
		}
		return buffer.toString();
	}
}
