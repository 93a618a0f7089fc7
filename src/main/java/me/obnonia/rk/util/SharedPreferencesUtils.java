package me.obnonia.rk.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

public class SharedPreferencesUtils {

    private SharedPreferences sp;
    private SharedPreferences.Editor editor;

    /**
     * 构造函数
     *
     * @param context SharedPreferences parameters
     * @param name    文件名为SharedPreferences
     */
    public SharedPreferencesUtils(Context context, String name) {
        this(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    private SharedPreferencesUtils(SharedPreferences sp) {
        this.sp = sp;
        this.editor = this.sp.edit();//获取编辑器
    }

    public static SharedPreferencesUtils practice(Context context, String name) {
        return new SharedPreferencesUtils(PracticePreferences.open(context, name));
    }

    /**
     * 添加一个string数据
     *
     * @param key
     * @param value
     */
    public void put(String key, String value) {
        editor.putString(key, value).apply();
    }

    /**
     * 获取string数据
     *
     * @param key
     * @return
     */
    public String getString(String key) {
        return getString(key, "");
    }

    /**
     * 取得String类型的值，如果取不到值，返回默认值
     *
     * @param key
     * @param defaultValue
     * @return
     */
    public String getString(String key, String defaultValue) {
        return sp.getString(key, defaultValue);
    }

    /**
     * Put int.
     *
     * @param key   the key
     * @param value the value
     */
    public void put(String key, int value) {
        editor.putInt(key, value).apply();
    }

    /**
     * Gets int.
     *
     * @param key the key
     * @return the int
     */
    public int getInt(String key) {
        return getInt(key, -1);
    }

    /**
     * Gets int.
     *
     * @param key          the key
     * @param defaultValue the default value
     * @return the int
     */
    public int getInt(String key, int defaultValue) {
        return sp.getInt(key, defaultValue);
    }

    /**
     * Put long.
     *
     * @param key   the key
     * @param value the value
     */
    public void put(String key, long value) {
        editor.putLong(key, value).apply();
    }

    /**
     * Gets long.
     *
     * @param key the key
     * @return the long
     */
    public long getLong(String key) {
        return getLong(key, -1);
    }

    /**
     * Gets long.
     *
     * @param key          the key
     * @param defaultValue the default value
     * @return the long
     */
    public long getLong(String key, long defaultValue) {
        return sp.getLong(key, defaultValue);
    }

    /**
     * Put float.
     *
     * @param key   the key
     * @param value the value
     */
    public void put(String key, float value) {
        editor.putFloat(key, value).apply();
    }

    /**
     * Gets float.
     *
     * @param key the key
     * @return the float
     */
    public float getFloat(String key) {
        return getFloat(key, -1L);
    }

    /**
     * Gets float.
     *
     * @param key          the key
     * @param defaultValue the default value
     * @return the float
     */
    public float getFloat(String key, float defaultValue) {
        return sp.getFloat(key, defaultValue);
    }

    /**
     * Put boolean.
     *
     * @param key   the key
     * @param value the value
     */
    public void put(String key, boolean value) {
        editor.putBoolean(key, value).apply();
    }

    /**
     * Gets boolean.
     *
     * @param key the key
     * @return the boolean
     */
    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    /**
     * Gets boolean.
     *
     * @param key          the key
     * @param defaultValue the default value
     * @return the boolean
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        return sp.getBoolean(key, defaultValue);
    }

    /**
     * Put string set.
     *
     * @param key   the key
     * @param value the value
     */
    public void put(String key, Set<String> value) {
        editor.putStringSet(key, value).apply();
    }

    /**
     * Gets string set.
     *
     * @param key the key
     * @return the string set
     */
    public Set<String> getStringSet(String key) {
        return getStringSet(key, null);
    }

    /**
     * Gets string set.
     *
     * @param key          the key
     * @param defaultValue the default value
     * @return the string set
     */
    public Set<String> getStringSet(String key, Set<String> defaultValue) {
        return sp.getStringSet(key, defaultValue);
    }

    /**
     * Gets all.
     *
     * @return the all
     */
    public Map<String, ?> getAll() {
        return sp.getAll();
    }

    /**
     * Remove.
     *
     * @param key the key
     */
    public void remove(String key) {
        editor.remove(key).apply();
    }

    /**
     * Contains boolean.
     *
     * @param key the key
     * @return the boolean
     */
    public boolean contains(String key) {
        return sp.contains(key);
    }

    /**
     * Clear.
     */
    public void clear() {
        editor.clear().apply();
    }
}
