/*
 * Lists the localized short weekday names for the context's configured locale.
 */
package www.glinkwin.com.glink.AlarmConfig;

import android.content.Context;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;

public class AlarmRule {

	/**
	 * The short week day names, Sunday first, in the context's language.
	 */
	public static ArrayList<String> getWeekLst(Context context) {
		String[] names = DateFormatSymbols.getInstance(context.getResources().getConfiguration().locale).getShortWeekdays();
		ArrayList<String> lst = new ArrayList<String>();
		// The array is indexed by the Calendar day constants 1..7 with slot 0 unused, so this loop
		// yields seven names.
		for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
			lst.add(names[day]);
		}
		return lst;
	}
}
