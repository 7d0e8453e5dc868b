/*
 * Checks user-entered login fields and shows a short toast naming the first problem found,
 * returning false at that point. Regular expressions test the format of passwords, phone numbers
 * and ID numbers. It also builds a random account-style string from a lowercase letter, ten digits
 * and one more letter or digit.
 */
package com.zentevan.gamble.box.utility;

import android.app.Activity;
import android.text.TextUtils;

import java.util.Random;

public class ValidateUtil {

	public static final String chars = "abcdefghijklmnopqrstuvwxyz";
	private static int waitTime = 60;
	public static boolean checkUserName(Activity context, String username) {

		boolean ok = true;
		if (TextUtils.isEmpty(username)) {
			ToastUtil.shortToast(context, "用户名不能为空!");
			ok = false;
			return ok;
		}
		// Only an empty name or a leading underscore is rejected here; any other name passes as
		// is.
		if ("_".equals(String.valueOf(username.charAt(0)))) {
			ToastUtil.shortToast(context, "用户名不能以_开头!");
			ok = false;
			return ok;
		}
		return ok;
	}

	public static boolean checkPassword(Activity context, String pwd) {

		boolean ok = true;

		if (TextUtils.isEmpty(pwd)) {
			ToastUtil.shortToast(context, "密码不能为空!");
			ok = false;
			return ok;
		}

		if (!passwordValidation(pwd)) {
			ToastUtil.shortToast(context, "密码需为6-20位字母或数字!");
			ok = false;
			return ok;
		}
		return ok;
	}

	public static boolean checkPhoneNumber(Activity context, String phone) {

		boolean ok = true;
		if (TextUtils.isEmpty(phone)) {
				ToastUtil.shortToast(context, "手机号不能为空");
			ok = false;
			return ok;
		}
		if (!phoneValidation(phone)) {
			ToastUtil.shortToast(context, "手机号格式错误");
			ok = false;
			return ok;
		}
		return ok;
	}

	/**
	 * @Title: usernameValidation
	 * @param username
	 * @return 用户名规则[_字母数字]5-20个字符，不能全为数字
	 */
	private static boolean usernameValidation(String username) {

		String regex = "^(?![0-9]+$)[_0-9A-Za-z]{5,20}$";
		return username.matches(regex);
	}

	/**
	 * @Title: passwordValidation
	 * @param password
	 * @return 密码必须字母数字[6,20]位
	 */
	private static boolean passwordValidation(String password) {
		String regex = "^[a-zA-Z0-9]{6,20}$";
		return password.matches(regex);
	}

	/**
	 * @Title: phoneValidation
	 * @param phone
	 * @return 有效的手机号码
	 */
	private static boolean phoneValidation(String phone) {

		// Accepts an optional prefix of 0, 86 or 17951, then 1 and ten more digits. For example,
		// 8613812345678 passes.
		String regex = "^(0|86|17951)?1[0-9]{10}$";
		return phone.matches(regex);
	}

	/**
	 * 校验15位或18位身份证号码格式
	 */
	public static boolean idNumberValidation(String idNumber) {

		// The first branch is the 18-digit form: a nonzero lead, five more area digits, a year
		// from 1800 to 3999, a month and a day, three digits, and a final digit or X. The second
		// branch is the 15-digit form, with a two-digit year and no check character.
		String regex = "(^[1-9]\\d{5}(18|19|([23]\\d))\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{3}[0-9Xx]$)|(^[1-9]\\d{5}\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{3}$)";
		return idNumber.matches(regex);
	}

	private static String getCharAndNum(int length) {

		try {
			String val = "";
			Random random = new Random();
			for (int i = 0; i < length; i++) {
				// nextInt(2) is 0 or 1, so each position is a letter or a digit with equal chance.
				String charOrNum = random.nextInt(2) % 2 == 0 ? "char" : "num";
				if ("char".equalsIgnoreCase(charOrNum)) {
					int choice = 97;
					// 97 is the code of 'a', so adding 0 to 25 gives a lowercase letter from a to
					// z.
					val += (char) (choice + random.nextInt(26));
				} else if ("num".equalsIgnoreCase(charOrNum)) {
					val += String.valueOf(random.nextInt(10));
				}
			}
			return val;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String getRandomString() {
		try {
			String account = "";
			// Math.random() is below 1, so the index stays within 0 to 25.
			char c = chars.charAt((int) (Math.random() * 26));
			account += c;
			for (int i = 0; i < 10; i++) {
				account += (int) (Math.random() * 10);
			}

			// The result is always 12 characters, for example k + 0481937265 + z.
			account += getCharAndNum(1);

			return account;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
