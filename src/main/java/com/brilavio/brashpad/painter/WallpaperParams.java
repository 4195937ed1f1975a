package com.brilavio.brashpad.painter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

/**
 * Store parameters for a painter.
 *
 * @see WallpaperPainter
 */
public class WallpaperParams {
	/**
	 * Hashtable rejects null keys and values, so put with a null name or value throws
	 * NullPointerException, and a null from params.get always means the key is absent.
	 */
	private Hashtable<String, String> params;
	/**
	 * Only one level of defaults is consulted: lookups into defaults use its own params and never
	 * its defaults.
	 */
	private WallpaperParams defaults;

	public WallpaperParams() {
		params = new Hashtable<String, String>();
	}

	/**
	 * Create an instance from the given blob representation.
	 *
	 * @param paramsBlob
	 * @see #toBlob()
	 */
	public WallpaperParams(String paramsBlob) {
		params = new Hashtable<String, String>();
		// The blob is "k=v,k=v". A value is split at the first '=', so it may hold '=' but not
		// ','. For example "a=1,b=x=y,c" gives a→"1" and b→"x=y", and "c" is dropped. An empty
		// blob yields no entries.
		for (String part : paramsBlob.split(",")) {
			int eqPos = part.indexOf('=');
			if (eqPos != -1) {
				params.put(part.substring(0, eqPos),
						part.substring(eqPos + 1));
			}
		}
	}

	/**
	 * Copy constructor.
	 *
	 * @param params
	 */
	public WallpaperParams(WallpaperParams params) {
		// The map is copied, but the defaults object is shared with the source.
		this.params = new Hashtable<String, String>(params.params);
		this.defaults = params.defaults;
	}

	public WallpaperParams getDefaults() {
		return defaults;
	}

	/**
	 * Set the default values to be used for the missing parameters.
	 *
	 * @param params
	 */
	public void setDefaults(WallpaperParams params) {
		this.defaults = params;
	}

	/**
	 * Get a blob representation of the params which can be later passed
	 * to a constructor.
	 *
	 * @see #WallpaperParams(String)
	 * @return blob
	 */
	public String toBlob() {
		StringBuilder blob = new StringBuilder();
		ArrayList<String> keys = new ArrayList<String>();
		keys.addAll(params.keySet());
		// Keys are sorted so that equal params always produce the same blob string.
		Collections.sort(keys);
		for (String k : keys) {
			Object v = params.get(k);
			blob.append(k).append("=").append(v).append(",");
		}
		// This drops the trailing comma. Empty params produce "".
		if (blob.length() > 0)
			blob.deleteCharAt(blob.length() - 1);
		return blob.toString();
	}

	/**
	 * Store the given String value with the specified name.
	 *
	 * @param name The name by which the value will be retrieved later.
	 * @param value String to store
	 * @see #get(String)
	 */
	public void put(String name, String value) {
		params.put(name, value);
	}

	/**
	 * Store the given integer value with the specified name.
	 * @param name The key by which the value will be retrieved later.
	 * @param value integer to store
	 * @see #get(String)
	 */
	public void putInt(String name, int value) {
		params.put(name, "" + value);
	}

	/**
	 * Retrieve a String value from the params.
	 *
	 * @param name The key whose value in the params must be returned.
	 * @param def Value to return if the key is absent.
	 * @return Value of the key
	 * @see #getInt(String, int)
	 * @see #put(String, String)
	 * @see #putInt(String, int)
	 */
	public String get(String name, String def) {
		String v = params.get(name);
		return v != null ? v : def;
	}

	/**
	 * Retrieve an integer from the params. This method does not fall back
	 * to the default params.
	 *
	 * @param name The name by which the value will be retrieved later.
	 * @param def Value to return if the key is not present.
	 * @return Value of the key
	 * @see #get(String, String)
	 * @see #put(String, String)
	 * @see #putInt(String, int)
	 */
	public int getInt(String name, int def) {
		String v = params.get(name);
		// Integer.parseInt throws NumberFormatException if the stored string is not a decimal
		// integer.
		return v != null ? Integer.parseInt(v) : def;
	}

	/**
	 * Retrieve a String value from the params. If the key is absent, the
	 * value from default parameters is returned. The key is assumed to be
	 * absent if the value is null.
	 *
	 * @param name The name by which the value will be retrieved later.
	 * @see #put(String, String)
	 */
	public String get(String name) {
		// Defaults are used only when this instance has no value. A key missing from both gives
		// null.
		return get(name, defaults != null ? defaults.get(name, null) : null);
	}

	/**
	 * Retrieve the value of the given name from default parameters. This
	 * method will not fall back to default parameter if the value of the
	 * given name is absent.
	 *
	 * @param name Name of the value to retrieve from default parameters.
	 * @return value associated with name from the default parameters.
	 * @see #get(String)
	 * @see #put(String, String)
	 */
	public String getDefault(String name) {
		return defaults != null ? defaults.get(name, null) : null;
	}

	/**
	 * Retrieve an integer from the params. This method will fallback to
	 * the default params if key is absent.
	 *
	 * @param name The name by which the value will be retrieved later.
	 * @see #get(String)
	 * @see #getDefaultInt(String)
	 * @see #put(String, String)
	 * @see #putInt(String, int)
	 */
	public int getInt(String name) {
		// A key missing from both this instance and the defaults gives 0.
		return getInt(name, defaults != null ? defaults.getInt(name, 0) : 0);
	}

	/**
	 * Retrieve the value of the given name from default parameters. This
	 * method will not fall back to default parameter if the value of the
	 * given name is absent.
	 *
	 * @param name Name of the value to retrieve from default parameters.
	 * @return value associated with name from the default parameters.
	 * @see #getDefault(String)
	 * @see #get(String)
	 * @see #put(String, String)
	 * @see #putInt(String, int)
	 */
	public int getDefaultInt(String name) {
		return defaults != null ? defaults.getInt(name, 0) : 0;
	}

	/**
	 * Reset the value of the given key to the value from default params.
	 * If the default params is absent or the key is not present in the
	 * default, the value is removed from params.
	 *
	 * @param name Name of the key whose value to reset
	 */
	public void reset(String name) {
		// This reads the defaults' map directly, so the defaults of the defaults are not
		// consulted.
		String def = defaults == null ? null : defaults.params.get(name);
		if (def == null) {
			params.remove(name);
		} else {
			params.put(name, def);
		}
	}

	/**
	 * Check if the integer at the given key falls between the given
	 * minimum and maximum (inclusive).
	 *
	 * @param name The name by which the value will be retrieved later.
	 * @return true if integer is within bounds.
	 */
	public boolean check(String name, int min, int max) {
		// An absent key reads as a value just outside the range, so the check fails. If min is
		// Integer.MIN_VALUE, min - 1 wraps to MAX_VALUE and is not below min, so max + 1 is used
		// instead. For min=0 the absent value is -1. Only this instance's own params are checked.
		int value = getInt(name, min - 1 < min ? min - 1 : max + 1);
		return value >= min && value <= max;
	}

	/**
	 * Check if the String at the given key is equal to any of the given
	 * possible values.
	 *
	 * @param name The name by which the value will be retrieved later.
	 * @param values Possible values (logical OR).
	 * @return True if the value retrieved using name is equal to one of the
	 * possible values (logical OR).
	 */
	public boolean check(String name, String... values) {
		boolean found = false;
		// Only this instance's own params are checked. A null among values matches an absent key.
		String value = get(name, null);
		for (String v : values)
			if ((v == null && value == null) || (v != null && v.equals(value))) {
				found = true;
				break;
			}
		return found;
	}
}
