/*
 * Wraps the default SharedPreferences with static typed getters and setters, fetching the
 * preferences from the given context on every call. Reads return the caller's default when a key
 * is absent. Each setter writes one key through its own editor and commit(), which blocks until
 * the write finishes; the returned success flag is ignored. RateUs keeps its "rated" and
 * "rate_condition" state here.
 */
package coloring.book.engine.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Set;

public class SettingsHelper {

	public static int getInt(Context context,String key, int defValue){
		return SettingsHelper.getSharedPreferences(context).getInt(key, defValue);
	}
	
	public static void setInt(Context context,String key, int value){
		SharedPreferences.Editor editor = SettingsHelper.getSharedPreferences(context).edit();
		editor.putInt(key,value);
		editor.commit();
	}
	
	public static long getLong(Context context,String key, long defValue){
		return SettingsHelper.getSharedPreferences(context).getLong(key, defValue);
	}
	
	public static void setLong(Context context,String key, long value){
		SharedPreferences.Editor editor = SettingsHelper.getSharedPreferences(context).edit();
		editor.putLong(key,value);
		editor.commit();
	}
	
	/**
	 * The Boolean value is unboxed for putBoolean, so passing null throws NullPointerException.
	 */
	public static void setBoolean(Context context,String key, Boolean value){
		SharedPreferences.Editor editor = SettingsHelper.getSharedPreferences(context).edit();
		editor.putBoolean(key,value);
		editor.commit();
	}
	
	/**
	 * The result is boxed from the primitive API, and a null default throws NullPointerException
	 * when unboxed.
	 */
	public static Boolean getBoolean(Context context,String key, Boolean defValue){
		return SettingsHelper.getSharedPreferences(context).getBoolean(key, defValue);
	}
	
	public static String getString(Context context,String key, String defValue){
		return SettingsHelper.getSharedPreferences(context).getString(key, defValue);
	}
	
	public static void setString(Context context,String key, String value){
		SharedPreferences.Editor editor = SettingsHelper.getSharedPreferences(context).edit();
		editor.putString(key,value);
		editor.commit();
	}
	
	private static SharedPreferences getSharedPreferences(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/**
	 * The SharedPreferences contract forbids modifying the returned set, so callers must copy it
	 * before changing it.
	 */
	public static Set<String> getStringSet(Context context,String key, Set<String> defValue)
	{
		return SettingsHelper.getSharedPreferences(context).getStringSet(key, defValue);
	}
	
	public static void setStringSet(Context context,String key, Set<String> values)
	{
		SharedPreferences.Editor editor = SettingsHelper.getSharedPreferences(context).edit();
		editor.putStringSet(key,values);
		editor.commit();
	}
}
