/*
 * Subclass of the org.json JSONObject whose readers and writers catch exceptions and fall back to
 * a default, null or no-op instead of throwing. parse and fromJsonObject build new objects from
 * JSON text. readObject is the common lookup that maps missing keys and JSON null to null, and
 * toMap and clearAll build on it.
 */
package app.json;

import app.ui.FileStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SafeJsonObject extends JSONObject {
	
	public void clearAll() {
		// Iterates a separate map of the keys, so entries are removed without changing the object
		// under its own key iterator.
		for (String key : toMap().keySet())
			remove(key);
	}
	    
	//convert normal json object into safe-object
	//return null if failed
	public static SafeJsonObject fromJsonObject(JSONObject o) {
		if (o==null) return null;
		try {
			// Copies by serialising and re-parsing; a failed parse yields null, not an empty
			// object.
			String str = o.toString();
			return SafeJsonObject.parse(str);
		} catch(Throwable e){
			return null;
		}
	}
	
	public SafeJsonObject() {
		
	}
	
	public SafeJsonObject(String json) throws JSONException {
		super(json);
	}
	
	//for safe-reading
	public Object readObject(String key) {
		try {
			if (super.has(key)==false)
				return null;
			// JSON null and a missing key both come back as null, so callers cannot tell them
			// apart.
			if (super.isNull(key)) return null;
			return super.get(key);
		} catch (Throwable e) {
			return null;
		}
	}
	
	public void putValue(Object value, String key) {
		try {
			// Any exception from put, such as for a non-finite number, is ignored and the key
			// keeps its old value.
			super.put(key, value);
		} catch (Throwable e) {
			
		}
	}
	
	public void putInt(int value, String key) {
		try {
			super.put(key, value);
		} catch (Throwable e) {
			
		}
	}
	
	public void putBoolean(boolean value, String key) {
		try {
			super.put(key, value);
		} catch(Throwable e) {
			
		}
	}
	
	//a null value removes the key
	public void putString(String val, String key) {
		try {
			if (val==null)
				removeKey(key);
			else
				super.put(key, val);
		} catch(Throwable e) {
		}
	}
	
	public void putIfNotNull(Object v, String key) {
		if (v!=null)
			this.putValue(v, key);
	}
	
	public void saveToFile(String filename, String category) {
		final String json = this.toString();
		final byte[] data = json.getBytes();
		// Writes the bytes of the JSON text through FileStore; loadFromFile reads back with the
		// same filename and category.
		FileStore.writeBytes(data, 0, data.length, filename, category);
	}

	public static SafeJsonObject loadFromFile(String filename, String category) {
		try {
			final String data = FileStore.readFileText(filename, category);
			return new SafeJsonObject(data);
		} catch(Throwable e) {
			e.printStackTrace();
		}
		// Any read or parse failure gives an empty object, never null, unlike parse.
		return new SafeJsonObject();
	}

	//accepts either a json array or a string holding one
	public ArrayList<SafeJsonObject> parseObjectList(String key) {
		try {
			if (hasKey(key)) {
				Object lst_obj = this.readObject(key);
				JSONArray array;
				// A value stored as text is parsed as an array: the string [{"a":1}] gives a list
				// of one object.
				if (lst_obj instanceof String) {
					array = new JSONArray((String) lst_obj);
				} else {
					array = getJSONArray(key);
				}

				if (array!=null) {
					ArrayList<SafeJsonObject> lst = new ArrayList<>();
					for (int i = 0; i < array.length(); i++) {
						// getJSONObject throws on an element that is not an object, so one such
						// element makes the whole method return null.
						JSONObject obj = array.getJSONObject(i);
						SafeJsonObject o = fromJsonObject(obj);
						lst.add(o);
					}
					return lst;
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// Also reached when the key is missing; an empty array gives an empty list instead.
		return null;
	}


	//for safe-reading
	public boolean readBoolean(String key, boolean defaultVal) {
		try {
			Object res = this.readObject(key);
			if (res instanceof Boolean)
				return (boolean) res;
			else if (res instanceof Number)
				return ((Number) res).intValue() == 1;
			else if (res instanceof String) {
				String txt = (String) res;
				if (txt.equalsIgnoreCase("true")) return true;
				if (txt.equalsIgnoreCase("false")) return false;
				if (txt.equalsIgnoreCase("yes")) return true;
				if (txt.equalsIgnoreCase("no")) return false;
				// Any other text gives false, not defaultVal; only a missing, null or non-scalar
				// value uses the default.
				return txt.equalsIgnoreCase("1");
			}
			return defaultVal;
		} catch (Throwable e) {
			return defaultVal;
		}
	}
	
	//for safe-reading
	public String readString(String key, String defaultVal) {
		try {
			String res = super.getString(key);
			// The literal text null becomes an empty string, while a missing key returns
			// defaultVal.
			if (res!=null && res.equals("null"))
				return "";

			return res;
		} catch (Throwable e) {
			return defaultVal;
		}
	}
	
	//for safe-reading
	public int readInt(String key, int defaultVal) {
		try {
			return super.getInt(key);
		} catch (Throwable e) {
			return defaultVal;
		}
	}
	
	//for safe-reading
	public long readLong(String key, long defaultVal) {
		try {
			return super.getLong(key);
		} catch (Throwable e) {
			return defaultVal;
		}
	}
	
	//for safe-reading
	public double readDouble(String key, double defaultVal) {
		try {
			return super.getDouble(key);
		} catch (Throwable e) {
			return defaultVal;
		}
	}
	
	public float readFloat(String key) {
		return (float) readDouble(key, 0.0);
	}
	
	public boolean readBoolean(String s) {
		return readBoolean(s, false);
	}
	
	public int readInt(String s) {
		return readInt(s, 0);
	}
	
	public long readLong(String s) {
		return readLong(s, 0);
	}
	
	public String readString(String s) {
		return readString(s, null);
	}
	
	public static SafeJsonObject parse(String json) {
		// A null input gives an empty object, but malformed text gives null.
		if (json==null) return new SafeJsonObject();
		try {
			return new SafeJsonObject(json);
		} catch (Throwable e) {
			return null;
		}
	}
	
	//just convert into string
	public String toJsonString() {
		return super.toString();
	}
	
	public HashMap<String, Object> toMap() {
		HashMap<String, Object> m = new HashMap<>();
		Iterator<String> it = keys();
		while (it.hasNext()) {
			String k = it.next();
			Object o = readObject(k);
			m.put(k, o);
		}
		return m;
	}
	
	public boolean hasKey(String key) {
		return super.has(key);
	}
	
	public void removeKey(String key) {
		if (hasKey(key))
			super.remove(key);		
	}

	public ArrayList<SafeJsonObject> getObjectList(String key) {
		return parseObjectList(key);
	}
}
