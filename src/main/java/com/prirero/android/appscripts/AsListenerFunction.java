/*
 * A pending JS function that gets a generated UUID at creation. Equality and hashing use only that
 * id, so two listeners wrapping the same function stay distinct in sets and maps.
 */
package com.prirero.android.appscripts;

import com.couchbase.lite.Misc;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class AsListenerFunction extends AsPendingFunction {

	private final String id;

	public AsListenerFunction(Function function, Context context, Scriptable scope) {
		super(function, context, scope);
		id = Misc.TDCreateUUID();
	}

	public String getId() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// The exact class comparison means a subclass instance never equals an instance of this
		// class.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		AsListenerFunction that = (AsListenerFunction) o;

		return id.equals(that.id);

	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
