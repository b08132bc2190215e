package com.selrolor.tools;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;

public class AndroidTools {
	/**
	 * Bundle from alternating keys and values: {@code createBundle("id", 5L, "search", true)}.
	 * Values may be String, Integer, Long or Boolean; a null value leaves the key out.
	 */
	public static Bundle createBundle(Object... keyValuePairs) {
		if (keyValuePairs.length % 2 != 0)
			throw new IllegalArgumentException("createBundle needs key/value pairs");

		Bundle bundle = new Bundle();
		for (int i = 0; i < keyValuePairs.length; i += 2) {
			String key = (String) keyValuePairs[i];
			Object value = keyValuePairs[i + 1];

			if (value == null)
				continue;
			else if (value instanceof String)
				bundle.putString(key, (String) value);
			else if (value instanceof Integer)
				bundle.putInt(key, (Integer) value);
			else if (value instanceof Long)
				bundle.putLong(key, (Long) value);
			else if (value instanceof Boolean)
				bundle.putBoolean(key, (Boolean) value);
			else
				throw new IllegalArgumentException("createBundle: unsupported value type " + value.getClass().getName() + " for " + key);
		}
		return bundle;
	}

	/** The resource id (e.g. a drawable) that the theme attribute points to. */
	public static int resolveAttribute(Context context, int attr) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		return value.resourceId;
	}
}
