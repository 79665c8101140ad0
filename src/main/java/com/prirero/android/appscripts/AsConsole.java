/*
 * Gives scripts console-style logging. Each method appends every argument followed by a space,
 * writes the joined text to the log at the matching level, and returns that text. Both log and
 * info write at info level, and warn accepts only strings.
 */
package com.prirero.android.appscripts;

import com.prirero.android.utils.PrireRoLog;

public class AsConsole {
	protected static final String TAG = AsConsole.class.getSimpleName();

	public String log(Object... msgs) {
		StringBuilder res = new StringBuilder();
		// A null argument is appended as "null", and no arguments yield an empty string.
		for (Object msg : msgs) {
			res.append(msg).append(" ");
		}
		PrireRoLog.i(TAG, res.toString());
		return res.toString();
	}

	public String info(Object... msgs) {
		StringBuilder res = new StringBuilder();
		for (Object msg : msgs) {
			res.append(msg).append(" ");
		}
		PrireRoLog.i(TAG, res.toString());
		return res.toString();
	}

	public String debug(Object... msgs) {
		StringBuilder res = new StringBuilder();
		for (Object msg : msgs) {
			res.append(msg).append(" ");
		}
		PrireRoLog.d(TAG, res.toString());
		return res.toString();
	}

	public String warn(String... msgs) {
		StringBuilder res = new StringBuilder();
		for (String msg : msgs) {
			res.append(msg).append(" ");
		}
		PrireRoLog.w(TAG, res.toString());
		return res.toString();
	}

	public String error(Object... msgs) {
		StringBuilder res = new StringBuilder();
		for (Object msg : msgs) {
			res.append(msg).append(" ");
		}
		PrireRoLog.e(TAG, res.toString());
		return res.toString();
	}

}
