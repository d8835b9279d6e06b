package org.welnofen.lib.propeller;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Map;

/**
 * Internal utility class that provides methods for storing data locally
 * so that it can be used across multiple app sessions.
 */
final class PropellerSDKStorage {
	/**
	 * Throwing here also stops creation through reflection, so the class stays a holder of static
	 * methods only.
	 */
	private PropellerSDKStorage() {
		throw new AssertionError("Cannot instantiate " + this.getClass().getSimpleName());
	}

	/**
	 * Each qualifier starts with a dot because it is appended straight after ".psdk" to form the
	 * file name. Renaming one points to a different file, so data stored under the old name would
	 * no longer be found.
	 */
	private static final String SHARED_PREFERENCES_QUALIFIER_USER_DETAILS = ".user_details";
	private static final String SHARED_PREFERENCES_QUALIFIER_SOCIAL_LOGIN = ".social_login";
	private static final String SHARED_PREFERENCES_QUALIFIER_DYNAMIC_DATA = ".dynamic_data";
	private static final String SHARED_PREFERENCES_QUALIFIER_TOURNAMENT_INFO = ".tournament_info";
	private static final String SHARED_PREFERENCES_QUALIFIER_COOLDOWN = ".cooldown";
	private static final String SHARED_PREFERENCES_QUALIFIER_APPLICATION = ".application";
	/**
	 * These two are keys inside the ".application" file, not file qualifiers.
	 */
	private static final String SHARED_PREFERENCES_KEY_APPLICATION_LAUNCH_ACTIVITY = "applicationLaunchActivity";
	private static final String SHARED_PREFERENCES_KEY_APPLICATION_ICON = "applicationIcon";
	private static final String SHARED_PREFERENCES_QUALIFIER_LAST_MATCH_RESULT = ".last_match_result";

	/**
	 * Generates the specified {@link android.content.SharedPreferences SharedPreferences} file
	 * using the provided {@link android.content.Context Context} and shared preference
	 * qualifier. The qualifier will be the distinguishing part of the name for each
	 * SharedPreferences file. To get a unique SharedPreferences name, the qualifier
	 * will be appended to the context's package name.
	 * @param context The context to get the application settings from.
	 * @param qualifier The name that will be appended to the SharedPreferences file name.
	 * @return The SharedPreferences file for the provided context and qualifier.
	 */
	private static SharedPreferences getSharedPreferences(final Context context, final String qualifier) {
		SharedPreferences sharedPreferences = null;
		// A null context or qualifier yields null rather than throwing. Every public getter passes
		// this null on, and the load and store helpers treat it as nothing to read or write.
		if (context != null && qualifier != null) {
			// The application context gives the same file for any Activity passed in, and the
			// returned object holds no reference to that Activity.
			final Context safeContext = context.getApplicationContext();
			// For a package "com.example.game" and qualifier ".cooldown", the file is named
			// "com.example.game.psdk.cooldown".
			String sharedPreferencesName = safeContext.getPackageName();
			sharedPreferencesName += ".psdk";
			sharedPreferencesName += qualifier;

			sharedPreferences = safeContext.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
		}

		return sharedPreferences;
	}

	/**
	 * Iterates through all the entries in the provided SharedPreferences
	 * file and loads them into a new Bundle.
	 * @param sharedPreferences The SharedPreferences file to load.
	 * @return The Bundle with the data from the provided SharedPreferences file.
	 */
	private static Bundle loadBundle(final SharedPreferences sharedPreferences) {
		// Null comes back only when there is no file to read; an empty file gives an empty Bundle.
		Bundle bundle = null;
		if (sharedPreferences != null) {
			bundle = new Bundle();

			Object objectValue;
			final Map<String, ?> sharedPreferencesValues = sharedPreferences.getAll();
			for (final String key : sharedPreferencesValues.keySet()) {
				if (key != null) {
					objectValue = sharedPreferencesValues.get(key);

					if (objectValue != null) {
						// Only the types below are copied. A string set, which SharedPreferences
						// can also hold, reaches the warning branch and is left out of the Bundle.
						if (objectValue instanceof String) {
							bundle.putString(key, (String)objectValue);
						} else if (objectValue instanceof Long) {
							bundle.putLong(key, (Long)objectValue);
						} else if (objectValue instanceof Integer) {
							bundle.putInt(key, (Integer)objectValue);
						} else if (objectValue instanceof Double) {
							bundle.putDouble(key, (Double)objectValue);
						} else if (objectValue instanceof Float) {
							bundle.putFloat(key, (Float)objectValue);
						} else if (objectValue instanceof Boolean) {
							bundle.putBoolean(key, (Boolean)objectValue);
						} else {
							PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Unable to load unhandled type for " + key);
						}
					}
				}
			}
		}

		return bundle;
	}

	/**
	 * Loads the value for the provided key that is stored in the
	 * provided SharedPreferences file. If no value is found, the
	 * provided defaultObjectValue will be returned.
	 * @param sharedPreferences The shared preferences to load from.
	 * @param key The key used to lookup the value to load.
	 * @param defaultObjectValue The default value to return if no value is found.
	 * @param clazz The class to indicate the return type.
	 * @return The value for the provided key. If none is found, it
	 * 			will be the provided default value.
	 */
	private static Object loadValue(final SharedPreferences sharedPreferences,
									final String key,
									final Object defaultObjectValue,
									final Class<?> clazz) {
		// The default is returned unchanged whenever the file, key or class is null.
		Object objectValue = defaultObjectValue;

		if (sharedPreferences != null && key != null && clazz != null) {
			// The default must be null or exactly of clazz, because it is cast to that type as the
			// fallback. Any other default is returned without reading the file.
			if (objectValue == null || clazz.equals(objectValue.getClass())) {
				// SharedPreferences throws ClassCastException when the value under key was written
				// with a different type, so a key must always be read with the class it was stored
				// with.
				if (clazz.equals(String.class)) {
					objectValue = sharedPreferences.getString(key, (String)objectValue);
				} else if (clazz.equals(Long.class)) {
					objectValue = sharedPreferences.getLong(key, (Long)objectValue);
				} else if (clazz.equals(Integer.class)) {
					objectValue = sharedPreferences.getInt(key, (Integer)objectValue);
				} else if (clazz.equals(Float.class)) {
					objectValue = sharedPreferences.getFloat(key, (Float)objectValue);
				} else if (clazz.equals(Boolean.class)) {
					objectValue = sharedPreferences.getBoolean(key, (Boolean)objectValue);
				} else {
					// For an unhandled class nothing is read and the default is returned.
					PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Unable to store unhandled type for " + key);
				}
			}
		}

		return objectValue;
	}

	/**
	 * Stores each entry in the provided Bundle to the specified
	 * SharedPreferences file. Entries with a null value are removed.
	 * If the provided Bundle is null or empty, all the data in the
	 * SharedPreferences file will be cleared.
	 * @param sharedPreferences The SharedPreferences to store the data into.
	 * @param bundle The Bundle that holds the data to store.
	 * @return Whether the commit was successful or not.
	 */
	private static boolean storeBundle(final SharedPreferences sharedPreferences, final Bundle bundle) {
		boolean success = false;
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();

			Object objectValue;
			// A non-empty Bundle is merged into the file: keys absent from it keep their stored
			// values, and only keys mapped to null are removed.
			if (bundle != null && !bundle.isEmpty()) {
				for (final String key : bundle.keySet()) {
					if (key != null) {
						objectValue = bundle.get(key);

						// A key present with a null value is how a caller deletes a single entry.
						if (objectValue == null) {
							editor.remove(key);
						} else if (objectValue instanceof String) {
							editor.putString(key, (String)objectValue);
						} else if (objectValue instanceof Long) {
							editor.putLong(key, (Long)objectValue);
						} else if (objectValue instanceof Integer) {
							editor.putInt(key, (Integer)objectValue);
						} else if (objectValue instanceof Float) {
							editor.putFloat(key, (Float)objectValue);
						} else if (objectValue instanceof Boolean) {
							editor.putBoolean(key, (Boolean)objectValue);
						} else {
							// Unhandled types, including Double, are skipped, while the other
							// entries are still committed.
							PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Unable to store unhandled type for " + key);
						}
					}
				}
			} else {
				// A null or empty Bundle wipes every key in the file. This is the only path here
				// that clears the whole file.
				editor.clear();
			}

			// commit writes synchronously on the calling thread, and its result is what the caller
			// receives.
			success = editor.commit();
		}

		return success;
	}

	/**
	 * Stores the provided objectValue in the provided
	 * SharedPreferences file using the provided key.
	 * @param sharedPreferences The shared preferences to store to.
	 * @param key The key that identifies the value to store.
	 * @param objectValue The object to store.
	 * @param clazz The class to indicate the type of the object to store.
	 * @return Whether the commit was successful or not.
	 */
	private static boolean storeValue(final SharedPreferences sharedPreferences,
									 final String key,
									 final Object objectValue,
									 final Class<?> clazz) {
		boolean success = false;
		if (sharedPreferences != null && key != null && clazz != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();

			// A null value deletes the key, so storing null is how a single entry is cleared.
			if (objectValue == null) {
				editor.remove(key);
			} else if (clazz.equals(objectValue.getClass())) {
				if (clazz.equals(String.class)) {
					editor.putString(key, (String)objectValue);
				} else if (clazz.equals(Long.class)) {
					editor.putLong(key, (Long)objectValue);
				} else if (clazz.equals(Integer.class)) {
					editor.putInt(key, (Integer)objectValue);
				} else if (clazz.equals(Float.class)) {
					editor.putFloat(key, (Float)objectValue);
				} else if (clazz.equals(Boolean.class)) {
					editor.putBoolean(key, (Boolean)objectValue);
				} else {
					PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Unable to store unhandled type for " + key);
				}
			} else {
				// When the value's class is not exactly clazz, nothing is written and false is
				// returned without committing.
				return success;
			}

			// The removal or the single put above is written with one synchronous commit.
			success = editor.commit();
		}

		return success;
	}

	/**
	 * Returns the SharedPreferences file used to store the user details.
	 * @param context The context to use when looking for the SharedPreferences file.
	 * @return The SharedPreferences file that holds the user details, or null if
	 * 			an invalid context is provided.
	 */
	public static SharedPreferences getUserDetailsSharedPreferences(final Context context) {
		return getSharedPreferences(context, SHARED_PREFERENCES_QUALIFIER_USER_DETAILS);
	}

	/**
	 * Returns the SharedPreferences file used to store the social
	 * login data.
	 * @param context The context to use when looking for the SharedPreferences file.
	 * @return The SharedPreferences file that holds the social login data,
	 * 			or null if an invalid context is provided.
	 */
	public static SharedPreferences getSocialLoginSharedPreferences(final Context context) {
		return getSharedPreferences(context, SHARED_PREFERENCES_QUALIFIER_SOCIAL_LOGIN);
	}

	/**
	 * Returns the SharedPreferences file used to store the dynamic data.
	 * @param context The context to use when looking for the SharedPreferences file.
	 * @return The SharedPreferences file that holds the dynamic data, or null
	 * 			if an invalid context is provided.
	 */
	public static SharedPreferences getDynamicDataSharedPreferences(final Context context) {
		return getSharedPreferences(context, SHARED_PREFERENCES_QUALIFIER_DYNAMIC_DATA);
	}

	/**
	 * Returns the SharedPreferences file used to store the tournament info.
	 * @param context The context to use when looking for the SharedPreferences file.
	 * @return The SharedPreferences file that holds the tournament info,
	 * 			or null if an invalid context is provided.
	 */
	public static SharedPreferences getTournamentInfoSharedPreferences(final Context context) {
		return getSharedPreferences(context, SHARED_PREFERENCES_QUALIFIER_TOURNAMENT_INFO);
	}

	/**
	 * Returns the SharedPreferences file used to store the cooldown data.
	 * @param context The context to use when looking for the SharedPreferences file.
	 * @return The SharedPreferences file that holds the cooldown data, or null
	 * 			if an invalid context is provided.
	 */
	public static SharedPreferences getCooldownSharedPreferences(final Context context) {
		return getSharedPreferences(context, SHARED_PREFERENCES_QUALIFIER_COOLDOWN);
	}

	/**
	 * Returns the SharedPreferences file used to store the application data.
	 * @param context The context to use when looking for the SharedPreferences file.
	 * @return The SharedPreferences file that holds the application data, or
	 * 			null if an invalid context is provided.
	 */
	public static SharedPreferences getApplicationSharedPreferences(final Context context) {
		return getSharedPreferences(context, SHARED_PREFERENCES_QUALIFIER_APPLICATION);
	}

	/**
	 * Returns the SharedPreferences file used to store the last match result.
	 * @param context The context to use when looking for the SharedPreferences file.
	 * @return The SharedPreferences file that holds the last match result, or
	 * 			null if an invalid context is provided.
	 */
	public static SharedPreferences getLastMatchResultSharedPreferences(final Context context) {
		return getSharedPreferences(context, SHARED_PREFERENCES_QUALIFIER_LAST_MATCH_RESULT);
	}

	/**
	 * Loads the data saved in the user details SharedPreferences file into a Bundle.
	 * @param context The context from which to load the user details file.
	 * @return The Bundle loaded from the user details SharedPreferences file.
	 */
	public static Bundle loadUserDetails(final Context context) {
		return loadBundle(getUserDetailsSharedPreferences(context));
	}

	/**
	 * Loads the data saved in the social login SharedPreferences file into a String.
	 * @param context The context from which to load the social login file.
	 * @return The String loaded from the social login SharedPreferences file.
	 */
	public static String loadSocialLoginData(final Context context) {
		// The social login string is stored under the qualifier itself as its key.
		// storeSocialLoginData must keep using the same key for this to find it.
		return (String)loadValue(getSocialLoginSharedPreferences(context), SHARED_PREFERENCES_QUALIFIER_SOCIAL_LOGIN, null, String.class);
	}

	/**
	 * Loads the data saved in the dynamic data SharedPreferences file into a Bundle.
	 * @param context The context from which to load the dynamic data file.
	 * @return The Bundle loaded from the dynamic data SharedPreferences file.
	 */
	public static Bundle loadDynamicData(final Context context) {
		return loadBundle(getDynamicDataSharedPreferences(context));
	}

	/**
	 * Loads the data saved in the tournament info SharedPreferences file into a String.
	 * @param context The context from which to load the tournament info file.
	 * @return The String loaded from the tournament info SharedPreferences file.
	 */
	public static String loadTournamentInfoData(final Context context) {
		// As with social login, the qualifier doubles as the key, matching
		// storeTournamentInfoData.
		return (String)loadValue(getTournamentInfoSharedPreferences(context), SHARED_PREFERENCES_QUALIFIER_TOURNAMENT_INFO, null, String.class);
	}

	/**
	 * Loads the value for the provided key stored in the cooldown
	 * SharedPreferences file.
	 * @param context The context from which to load the cooldown file.
	 * @param key The key the cooldown data is stored under.
	 * @return The value loaded from the cooldown SharedPreferences file, or 0 if none is found.
	 */
	public static long loadCooldownData(final Context context, final String key) {
		// The 0L default makes the unboxing cast safe: 0 comes back for a missing key, a null key
		// or a null context.
		return (Long)loadValue(getCooldownSharedPreferences(context), key, 0L, Long.class);
	}

	/**
	 * Loads the application launch activity stored in the
	 * application settings SharedPreferences file.
	 * @param context The context from which to load the application settings file.
	 * @return The application launch activity stored in the application settings
	 * 			SharedPreferences file.
	 */
	public static String loadApplicationLaunchActivityData(final Context context) {
		return (String)loadValue(getApplicationSharedPreferences(context), SHARED_PREFERENCES_KEY_APPLICATION_LAUNCH_ACTIVITY, null, String.class);
	}

	/**
	 * Loads the application icon resource stored in the
	 * application settings SharedPreferences file.
	 * @param context The context from which to load the application settings file.
	 * @return The application icon resource stored in the application settings
	 * 			SharedPreferences file.
	 */
	public static Integer loadApplicationIconData(final Context context) {
		// 0 is returned when no icon is stored or the context is null.
		return (Integer)loadValue(getApplicationSharedPreferences(context), SHARED_PREFERENCES_KEY_APPLICATION_ICON, 0, Integer.class);
	}

	/**
	 * Loads the data saved in the last match result SharedPreferences file into a Bundle.
	 * @param context The context from which to load the last match result file.
	 * @return The Bundle loaded from the last match result SharedPreferences file.
	 */
	public static Bundle loadLastMatchResultData(final Context context) {
		return loadBundle(getLastMatchResultSharedPreferences(context));
	}

	/**
	 * Stores the contents of the provided Bundle in the user details
	 * SharedPreferences file. See {@link #storeBundle(android.content.SharedPreferences, android.os.Bundle) }
	 * for more information on how the provided Bundle is stored into the SharedPreferences file.
	 * @param context The context to use to get the user details file.
	 * @param bundle The Bundle to store in the user details file.
	 * @return Whether the operation was successful.
	 */
	public static boolean storeUserDetails(final Context context, final Bundle bundle) {
		return storeBundle(getUserDetailsSharedPreferences(context), bundle);
	}

	/**
	 * Stores the provided data in the social login SharedPreferences file.
	 * If the provided data is null then the old data will be cleared and
	 * nothing will be saved in its place.
	 * @param context The context to use to get the social login file.
	 * @param data The data to store.
	 * @return Whether the operation was successful.
	 */
	public static boolean storeSocialLoginData(final Context context, final String data) {
		// Same key as loadSocialLoginData; changing either one alone loses the stored value.
		return storeValue(getSocialLoginSharedPreferences(context), SHARED_PREFERENCES_QUALIFIER_SOCIAL_LOGIN, data, String.class);
	}

	/**
	 * Stores the contents of the provided Bundle in the dynamic data
	 * SharedPreferences file. See {@link #storeBundle(android.content.SharedPreferences, android.os.Bundle) }
	 * for more information on how the provided Bundle is stored into the SharedPreferences file.
	 * @param context The context to use to get the dynamic data file.
	 * @param bundle The Bundle to store in the dynamic data file.
	 * @return Whether the operation was successful.
	 */
	public static boolean storeDynamicData(final Context context, final Bundle bundle) {
		return storeBundle(getDynamicDataSharedPreferences(context), bundle);
	}

	/**
	 * Stores the provided data in the tournament info SharedPreferences file.
	 * If the provided data is null then the old data will be cleared and
	 * nothing will be saved in its place.
	 * @param context The context to use to get the tournament info file.
	 * @param data The data to store.
	 * @return Whether the operation was successful.
	 */
	public static boolean storeTournamentInfoData(final Context context, final String data) {
		return storeValue(getTournamentInfoSharedPreferences(context), SHARED_PREFERENCES_QUALIFIER_TOURNAMENT_INFO, data, String.class);
	}

	/**
	 * Stores the provided data in the cooldown info SharedPreferences file.
	 * If the provided data is null then the old data will be cleared and
	 * nothing will be saved in its place.
	 * @param context The context to use to get the cooldown file.
	 * @param key The key to store the cooldown data under.
	 * @param data The data to store.
	 * @return Whether the operation was successful.
	 */
	public static boolean storeCooldownData(final Context context, final String key, final Long data) {
		// Null data removes the key rather than storing 0, so a later load falls back to its 0
		// default.
		return storeValue(getCooldownSharedPreferences(context), key, data, Long.class);
	}

	/**
	 * Retrieves the application package launch activity class name and the application icon resource id
	 * then stores it in the application SharedPreferences file.
	 * @param activity The activity used to get the application extras.
	 * @return Whether the operation was successful.
	 */
	public static boolean storeApplicationData(final Activity activity) {
		// class name of the activity used to launch the app
		final boolean applicationLaunchActivityStored = storeValue(getApplicationSharedPreferences(activity), SHARED_PREFERENCES_KEY_APPLICATION_LAUNCH_ACTIVITY, activity.getClass().getName(), String.class);
		// A failed first write is only logged; the icon is still stored, and each value gets its
		// own commit.
		if (!applicationLaunchActivityStored) {
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Problem storing the application launch activity data");
		}
		// resource id of the application icon
		final boolean applicationIconStored = storeValue(getApplicationSharedPreferences(activity), SHARED_PREFERENCES_KEY_APPLICATION_ICON, PropellerSDKUtil.getApplicationIconResId(activity), Integer.class);
		if (!applicationIconStored) {
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Problem storing the application icon data");
		}

		// True only when both commits succeeded. One value may have been written while the other
		// failed.
		return applicationLaunchActivityStored && applicationIconStored;
	}

	/**
	 * Stores the contents of the provided Bundle in the last match result
	 * SharedPreferences file. See {@link #storeBundle(android.content.SharedPreferences, android.os.Bundle) }
	 * for more information on how the provided Bundle is stored into the SharedPreferences file.
	 * @param context The context to use to get the last match result file.
	 * @param bundle The Bundle to store in the last match result file.
	 * @return Whether the operation was successful.
	 */
	public static boolean storeLastMatchResultData(final Context context, final Bundle bundle) {
		return storeBundle(getLastMatchResultSharedPreferences(context), bundle);
	}
}
