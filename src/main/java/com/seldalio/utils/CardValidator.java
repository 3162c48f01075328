package com.seldalio.utils;

import java.util.Calendar;

public class CardValidator {

	/**
	 * Checks shape only, so "13/99" passes. Month and year ranges are checked by the date
	 * validators.
	 */
	public static boolean isValidMMYYFormat(String dt) {
		return dt.matches("\\d{2}/\\d{2}");
	}
	
	public static boolean validateCardIssueDate(String dt) {
		//Expects MM/yy (two-digit year); must not be in the future
		boolean res = true;
		try {
			Calendar c = Calendar.getInstance();
			int cm = c.get(Calendar.MONTH) + 1;
			int cy = c.get(Calendar.YEAR);
			// Assumes the slash is at index 2. The year part is read as 2000-2099, so "07/25"
			// means July 2025.
			int mm = Integer.parseInt(dt.substring(0, 2));
			int yy = Integer.parseInt(dt.substring(3)) + 2000;
			if (mm < 1 || mm > 12) {
				res = false;
			} else if (yy == cy && mm > cm) {
				res = false;
			} else if (yy > cy) {
				res = false;
			}
		} catch (Exception e) {
			res = true;
		}
		return res;
	}


	/**
	 * Luhn check from the rightmost digit: every second digit is doubled, with 9 subtracted when
	 * the result exceeds 9. For example, "79927398713" sums to 70, so it is valid.
	 */
	public static boolean validateCardNum(String cardNum) {
		// Strip spaces and dashes
		cardNum = cardNum.replaceAll("[\\s-]+", "");
		// Check for only number string
		if (!cardNum.matches("\\d+"))
			return false;

		// The Luhn Algorithm.
		int nCheck = 0, nDigit = 0;
		boolean bEven = false;

		// bEven starts false, so the check digit itself is added undoubled.
		for (int n = cardNum.length() - 1; n >= 0; n--) {
			int cDigit = Integer.parseInt(cardNum.substring(n, n + 1));
			if (bEven) {
				if ((nDigit = cDigit * 2) > 9)
					nDigit -= 9;
			} else
				nDigit = cDigit;

			nCheck += nDigit;
			bEven = !bEven;
		}

		return (nCheck % 10) == 0;

	}

	public static boolean validateCardCVV(String cvv) {
		//It should match 3 or 4 digits 
		return cvv.matches("\\d{3}") || cvv.matches("\\d{4}");
	}
	
	public static boolean validateIssueNum(String issueNum) {
		//It should match one or more digits
		return issueNum.matches("\\d+");
	}
	
	public static boolean validateCardExpDate(String dt) {
		//Expects MM/yy (two-digit year); must not be in the past
		boolean res = true;
		try {
			Calendar c = Calendar.getInstance();
			int cm = c.get(Calendar.MONTH) + 1;
			int cy = c.get(Calendar.YEAR);
			int mm = Integer.parseInt(dt.substring(0, 2));
			int yy = Integer.parseInt(dt.substring(3)) + 2000;
			if (mm < 1 || mm > 12) {
				res = false;
			} else if (yy == cy && mm < cm) {
				res = false;
			} else if (yy < cy) {
				res = false;
			}
		} catch (Exception e) {
			res = true;
		}
		return res;
	}
	
	/**
	 * Empty and single-character addresses fail.
	 */
	public static boolean validateBillingAddress(String billAdd) {
		//It should be longer than one character
		return !(billAdd.length() <= 1);
	}

	public static boolean validateBillingPostCode(String billPc) {
		//It should not be empty
		return !(billPc.length() <= 0);
	}

}
