/*
 * Stores and restores objects in SharedPreferences by reflection over fields marked with
 * ConfigField or ConfigOption, searched across the whole class hierarchy. A scalar field goes
 * under prefix plus its annotation key, a nested object's fields extend that key, and an array
 * keeps its length under key plus "_array_length" and each element under key plus its index. For
 * example, an array annotated "p" holding two objects whose field is annotated "ip" yields
 * "p_array_length", "p0ip" and "p1ip". Saving and removing share one writer, writeValue, so both
 * visit the same keys, and loading mirrors that key scheme when reading back.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util;

import android.content.SharedPreferences;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.ConfigField;
import jp.co.fenrovex.bsd.ad.sdk.core.annotation.ConfigOption;

public class PrefsSerializer {
	
	/**
	 * Uses the first declared constructor without parameters, even a private one, since
	 * setAccessible opens it. A class without one stops with IllegalStateException, while a
	 * constructor that throws is only logged and yields null.
	 */
	private static Object createInstance(Class<?> clazz) {
		// no arguments constructorを適当に抽出する
		Constructor<?> noarg = null;
		for (Constructor<?> c : clazz.getDeclaredConstructors()) {
			if (c.getParameterTypes().length == 0) {
				noarg = c;
				break;
			}
		}
		if (noarg == null) {
			throw new IllegalStateException("no argument constructor is required " + clazz.toString());
		}
		noarg.setAccessible(true);
		Object instance = null;
		try {
			instance = noarg.newInstance();
		} catch (InstantiationException | IllegalAccessException |
				IllegalArgumentException | InvocationTargetException e) {
			Logger.error(e.toString());
		}
		return instance;
	}
	
	// mode bit 1: fields with ConfigField, bit 2: fields with ConfigOption
	private static void writeValue(SharedPreferences.Editor editor, String key, Class<?> type, Object value, int mode) {
		if (type == null || value == null) throw new IllegalArgumentException();
		// Scalars are written directly under the accumulated key; primitive and boxed types share
		// each branch because value arrives boxed.
		if (type.equals(boolean.class) || type.equals(Boolean.class)) {
			editor.putBoolean(key, (Boolean) value);
		} else if (type.equals(float.class) || type.equals(Float.class)) {
			editor.putFloat(key, (Float) value);
		} else if (type.equals(int.class) || type.equals(Integer.class)) {
			editor.putInt(key, (Integer) value);
		} else if (type.equals(long.class) || type.equals(Long.class)) {
			editor.putLong(key, (Long) value);
		} else if (type.equals(String.class)) {
			editor.putString(key, (String) value);
		} else {
			// Any other type is treated as a container: each annotated field, inherited ones
			// included, is written under key plus its annotation key. With mode bit 1 set, a
			// ConfigField key wins over a ConfigOption on the same field.
			for (Field f : getAllFields(type)) {
				String key2 = null;
				if ((mode & 1) != 0) {
					ConfigField ann = f.getAnnotation(ConfigField.class);
					key2 = ann == null ? null : ann.key();
				}
				if (key2 == null && (mode & 2) != 0) {
					ConfigOption ann = f.getAnnotation(ConfigOption.class);
					key2 = ann == null ? null : ann.key();
				}
				// Fields whose annotation mode does not select are skipped, and mode passes down
				// unchanged, so under mode 2 a nested object is reached only through a
				// ConfigOption field.
				if (key2 == null) continue;
				f.setAccessible(true);
				Class<?> fieldType = f.getType();
				try {
					if (fieldType.isArray()) {
						Object vals = f.get(value);
						int length = Array.getLength(vals);
						// The length counts null elements too; they get no key, so loading them
						// yields the annotation default or a fresh instance.
						editor.putInt(key + key2 + "_array_length", length);
						for (int i = 0; i < length; i++) {
							Object element = Array.get(vals, i);
							if (element != null) {
								// The element's runtime class is used, so elements of an int array
								// arrive as Integer and take the scalar branches.
								writeValue(editor, key + key2 + String.valueOf(i), element.getClass(), element, mode);
							}
						}
					}
					else {
						Object val = f.get(value);
						// nullは保存しない
						if (val != null)
							writeValue(editor, key + key2, fieldType, val, mode);
					}
				} catch (IllegalAccessException | IllegalArgumentException e) {
					Logger.error(e.toString());
				}
			}
		}
	}
	/**
	 * Mode 3 writes fields with either annotation, and apply() commits the batch asynchronously.
	 * Keys not written now, such as those of fields that are null, keep their stored values.
	 */
	public static void saveAll(SharedPreferences prefs, Object value) {
		if (prefs == null || value == null)
			throw new IllegalArgumentException("prefs and printer cannot be null");
		SharedPreferences.Editor editor = prefs.edit();
		writeValue(editor, "", value.getClass(), value, 3);
		editor.apply();
	}
	/**
	 * Reads every field with either annotation, ConfigField first, whatever mode saved it. A
	 * missing key falls back to a default from the annotation: optional for booleans, scale for
	 * floats, index for ints; longs default to -1 and Strings to null.
	 */
	public static void loadWithPrefix(SharedPreferences prefs, String prefix, Object value) {
		if (value == null) throw new IllegalArgumentException();
		for(Field f : getAllFields(value.getClass())) {
			boolean optional;
			float scale;
			int index;
			String key;
			ConfigField ann1 = f.getAnnotation(ConfigField.class);
			if (ann1 != null) {
				key = ann1.key();
				optional = ann1.optional();
				scale = ann1.scale();
				index = ann1.index();
			} else {
				ConfigOption ann2 = f.getAnnotation(ConfigOption.class);
				if (ann2 != null) {
					key = ann2.key();
					optional = ann2.optional();
					scale = ann2.scale();
					index = ann2.index();
				} else {
					continue;
				}
			}
			f.setAccessible(true);
			Class<?> type = f.getType();
			try {
				if (type.equals(boolean.class)) {
					f.setBoolean(value, prefs.getBoolean(prefix + key, optional));
				} else if (type.equals(Boolean.class)) {
					f.set(value, prefs.getBoolean(prefix + key, optional));
				} else if (type.equals(float.class)) {
					f.setFloat(value, prefs.getFloat(prefix + key, scale));
				} else if (type.equals(Float.class)) {
					f.set(value, prefs.getFloat(prefix + key, scale));
				} else if (type.equals(int.class)) {
					f.setInt(value, prefs.getInt(prefix + key, index));
				} else if (type.equals(Integer.class)) {
					f.set(value, prefs.getInt(prefix + key, index));
				} else if (type.equals(long.class)) {
					f.setLong(value, prefs.getLong(prefix + key, -1));
				} else if (type.equals(Long.class)) {
					f.set(value, prefs.getLong(prefix + key, -1));
				} else if (type.equals(String.class)) {
					f.set(value, prefs.getString(prefix + key, null));
				} else if (type.isArray()) {
					// With no stored length the array is empty, and it still replaces whatever the
					// field held.
					int length = prefs.getInt(prefix + key + "_array_length", 0);
					
					Class<?> clazz = type.getComponentType();
					if (clazz.equals(boolean.class)) {
						boolean[] array = new boolean[length];
						for (int i = 0; i < array.length; i++)
						{
							array[i] = prefs.getBoolean(prefix + key + String.valueOf(i), optional);
						}
						f.set(value, array);
					} else if (clazz.equals(Boolean.class)) {
						Boolean[] array = new Boolean[length];
						for (int i = 0; i < array.length; i++) 
						{
							array[i] = prefs.getBoolean(prefix + key + String.valueOf(i), optional);
						}
						f.set(value, array);
					} else if (clazz.equals(float.class)) {
						float[] array = new float[length];
						for (int i = 0; i < array.length; i++) array[i] = prefs.getFloat(prefix + key + String.valueOf(i), scale);
						f.set(value, array);
					} else if (clazz.equals(Float.class)) {
						Float[] array = new Float[length];
						for (int i = 0; i < array.length; i++) array[i] = prefs.getFloat(prefix + key + String.valueOf(i), scale);
						f.set(value, array);
					} else if (clazz.equals(int.class)) {
						int[] array = new int[length];
						for (int i = 0; i < array.length; i++) array[i] = prefs.getInt(prefix + key + String.valueOf(i), index);
						f.set(value, array);
					} else if (clazz.equals(Integer.class)) {
						Integer[] array = new Integer[length];
						for (int i = 0; i < array.length; i++) array[i] = prefs.getInt(prefix + key + String.valueOf(i), index);
						f.set(value, array);
					} else if (clazz.equals(long.class)) {
						long[] array = new long[length];
						for (int i = 0; i < array.length; i++) array[i] = prefs.getLong(prefix + key + String.valueOf(i), -1);
						f.set(value, array);
					} else if (clazz.equals(Long.class)) {
						Long[] array = new Long[length];
						for (int i = 0; i < array.length; i++) array[i] = prefs.getLong(prefix + key + String.valueOf(i), -1);
						f.set(value, array);
					} else if (clazz.equals(String.class)) {
						String[] array = new String[length];
						for (int i = 0; i < array.length; i++) array[i] = prefs.getString(prefix + key + String.valueOf(i), null);
						f.set(value, array);
					} else {
						// Each element of another type is a fresh instance filled from key plus
						// index as its prefix, mirroring writeValue's element keys.
						Object[] array = (Object[]) Array.newInstance(clazz, length);
						for (int i = 0; i < array.length; i++) {
							array[i] = createInstance(clazz);
							loadWithPrefix(prefs, prefix + key + String.valueOf(i), array[i]);
						}
						f.set(value, array);
					}
				}
				else {
					// Any other type is always replaced by a new instance loaded under prefix plus
					// key, even when nothing was stored for it.
					Object obj = createInstance(type);
					loadWithPrefix(prefs, prefix + key, obj);
					f.set(value, obj);
				}
			} catch (IllegalAccessException | IllegalArgumentException e) {
				Logger.error(e.toString());
			}
		}
	}
	/**
	 * Mode 2 writes only fields marked ConfigOption and leaves the keys of ConfigField-only fields
	 * untouched.
	 */
	public static void saveAnnotated(SharedPreferences prefs, Object value) {
		if (prefs == null || value == null)
			throw new IllegalArgumentException("prefs and printer cannot be null");
		SharedPreferences.Editor editor = prefs.edit();
		writeValue(editor, "", value.getClass(), value, 2);
		editor.apply();
	}
	/**
	 * Removes the keys that saveAll writes for the value.
	 */
	public static void removeAll(SharedPreferences prefs, Object value) {
		if (prefs == null || value == null)
			throw new IllegalArgumentException("prefs and printer cannot be null");
		final SharedPreferences.Editor editor = prefs.edit();
		// Each key that saveAll would put is removed instead.
		SharedPreferences.Editor remover = (SharedPreferences.Editor) Proxy.newProxyInstance(
				SharedPreferences.Editor.class.getClassLoader(), new Class<?>[] { SharedPreferences.Editor.class },
				(proxy, method, args) -> method.getName().startsWith("put") ? editor.remove((String) args[0]) : editor);
		// Mode 3 walks the same fields as saveAll, so keys of fields that are null in value now
		// are not removed even if an earlier save stored them. Calls other than put go through the
		// proxy without effect and return the real editor.
		writeValue(remover, "", value.getClass(), value, 3);
		editor.apply();
	}
	public static void loadAll(SharedPreferences prefs, Object value) {
		if (prefs == null || value == null)
			throw new IllegalArgumentException("prefs and printer cannot be null");
		loadWithPrefix(prefs, "", value);
	}
	/**
	 * Collects the declared fields of the class and each superclass up to Object, subclass first;
	 * static fields are included as well.
	 */
	private static List<Field> getAllFields(Class<?> type) {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			fields.addAll(Arrays.asList(c.getDeclaredFields()));
		}
		return fields;
	}
}
