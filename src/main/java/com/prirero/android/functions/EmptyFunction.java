/*
 * A function whose execute does nothing, whatever fragment or activity it is given.
 */
package com.prirero.android.functions;

import android.app.Activity;
import android.app.Fragment;

public class EmptyFunction extends PrireRoFunction {

	@Override
	public void execute(Fragment frg,Activity activity) {
	}

}
