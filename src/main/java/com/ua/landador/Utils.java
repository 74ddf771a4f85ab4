/*
 * Holds shared helpers: two number formats set up in a static block, boolean, float and URL-string
 * parsing, price strings with smaller trailing text, and the app fonts that init loads from assets
 * and setDefaultFont applies.
 */
package com.ua.landador;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;

public class Utils {
	
	private static final String TAG = "Utils";
	
	private static final String TRUE_1 = "1";
	private static final String TRUE_2 = "true";
		
	public static DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance();
	public static DecimalFormat currencyFormat = (DecimalFormat) DecimalFormat.getInstance();
	
	static Typeface typeface;
	static Typeface boldTypeface;
	
	static {
		// getDecimalFormatSymbols returns a copy, so these changes reach currencyFormat only
		// through setDecimalFormatSymbols below.
		DecimalFormatSymbols symbols = decimalFormat.getDecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		symbols.setGroupingSeparator(' ');
		
		currencyFormat.setMinimumFractionDigits(0);
		// Prints up to two decimals and drops trailing zeros, grouping with spaces, for example
		// 12.5 rather than 12.50.
		currencyFormat.setMaximumFractionDigits(2);
		currencyFormat.setDecimalFormatSymbols(symbols);
		
		// A fresh copy, so the comma and dot for decimalFormat leave currencyFormat's symbols
		// unchanged.
		symbols = decimalFormat.getDecimalFormatSymbols();
		symbols.setDecimalSeparator(',');
		symbols.setGroupingSeparator('.');
		decimalFormat.setDecimalFormatSymbols(symbols);
	}
	
	public static void init(Context context) {
		typeface = Typeface.createFromAsset(context.getAssets(), "fonts/DroidSans.ttf");
		boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/DroidSans-Bold.ttf");
	}
	
	public static boolean parseBoolean(String value) {
		// True only for exactly "1" or "true" in any case; null and anything else give false.
		return TRUE_1.equals(value) || TRUE_2.equalsIgnoreCase(value);
	}
	
	public static float parseFloat(String value) {
		float rv = 0;
		try {
			// Reads a comma as the decimal mark, so "3,5" gives 3.5; parsing stops at the first
			// character it cannot use.
			rv = decimalFormat.parse(value).floatValue();
			Debug.logD(TAG, "parsing: " + value + " -> " + rv);
		} catch (ParseException e) {
			Debug.logE(TAG, "parseFloat exception for " + value, e);
			// Unparseable text yields 0, which callers cannot tell apart from a real zero.
			rv = 0;
		}
		
		return rv;
	}
	
	public static String formatCurrency(float value) {
		return currencyFormat.format(value);
	}
	
	public static String encodeUrlString(String str) {
		// Only spaces and newlines are escaped, so "a b" becomes "a%20b"; other characters pass
		// through unchanged.
		return str.replace(" ", "%20").replace("\n", "%0A");
	}
	
	public static SpannableString constructPriceString(Context context, int strId, float val) {
		SpannableString str = new SpannableString(context.getString(strId, formatCurrency(val)));
		AbsoluteSizeSpan smSpan = new AbsoluteSizeSpan(12);
		// Shrinks the last four characters to 12 pixels, so the formatted string needs at least
		// four characters.
		str.setSpan(smSpan, str.length() - 4, str.length(), 0);
		return str;
	}
	
	public static SpannableString constructPriceString(Context context, float val_min, float val_max) {
		SpannableString str = new SpannableString(context.getString(R.string.price_from_to, formatCurrency(val_min), formatCurrency(val_max)));
		int index = 0;
		for(int i = 0; i < str.length(); i++) {
			// Finds the first character with code 65533; if there is none, index stays 0 and the
			// span starts at the beginning.
			if(str.charAt(i) == (char)(65533)) {
				index = i;
				break;
			}
		}
	
		AbsoluteSizeSpan smSpan = new AbsoluteSizeSpan(12);
		str.setSpan(smSpan, index, index + 4, 0);
		
		smSpan = new AbsoluteSizeSpan(12);
		// Also shrinks the last four characters, as the single-price version does.
		str.setSpan(smSpan, str.length() - 4, str.length(), 0);
		return str;
	}
	
	public static void setDefaultFont(TextView tv) {
		if(tv != null) {
			// Bold text gets the bold typeface; everything else, including a view with no
			// typeface, gets the regular one loaded by init.
			if(tv.getTypeface() != null && tv.getTypeface().getStyle() == Typeface.BOLD) {
				tv.setTypeface(boldTypeface);
			} else {
				tv.setTypeface(typeface);
			}
		}
	}
}
