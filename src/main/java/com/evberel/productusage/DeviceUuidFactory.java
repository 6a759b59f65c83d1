package com.evberel.productusage;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Patterns;

import com.evberel.webservice.UpdateLicenseActiveStateConfiguration;

import java.io.UnsupportedEncodingException;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Builds per-install identifiers once per process and keeps them in static fields. The static
 * getters return null until a constructor has run at least once.
 */
public class DeviceUuidFactory {
	/**
	 * derived from the Android ID, or random if that is not usable
	 */
	protected static UUID uuid;
	protected static String uuid_String;
	protected static UUID device_Id_only;
	protected static String device_Id_only_String;
	protected static String user_email;
	protected static final String PREFS_DEVICE_ID = "device_id";
	protected static final String PREFS_DEVICE_ID_ONLY = "device_id_only";

	public DeviceUuidFactory(Context context) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Both stored values are read before any lock; each is used only if the matching static
		// field is still null.
		String id = prefs.getString(PREFS_DEVICE_ID, null);
		String id_only = prefs.getString(PREFS_DEVICE_ID_ONLY, null);

		// get UUID
		if (uuid == null) {
			// The check is repeated inside the lock because another thread may have set the field
			// while this one waited.
			synchronized (DeviceUuidFactory.class) {
				if (uuid == null) {
					if (id != null) {
						// Use the ids previously computed and stored in the
						// prefs file
						uuid = UUID.fromString(id);
						uuid_String = uuid.toString();
					} else {
						final String androidId = Settings.Secure.getString(
								context.getContentResolver(),
								Settings.Secure.ANDROID_ID);

						// Use the Android ID unless it's missing or broken,
						// in which case fallback on a random number which we
						// store to a prefs file
						try {

							// 9774d56d682e549c is a known buggy Android ID
							if (androidId != null
									&& !("9774d56d682e549c").equals(androidId)) {
								// A name-based UUID is derived from the bytes, so the same Android
								// ID always yields the same UUID.
								uuid = UUID.nameUUIDFromBytes(androidId
										.getBytes("utf8"));
							} else {
								// A random UUID stays stable across launches only because it is
								// written to the prefs below.
								uuid = UUID.randomUUID(); // generiere eine neue
															// UUID
							}
						} catch (UnsupportedEncodingException e) {
							throw new RuntimeException(e);
						}
						uuid_String = uuid.toString();
						// Write the value out to the prefs file
						prefs.edit().putString(PREFS_DEVICE_ID, uuid_String)
								.commit();
					}
				}
			}
		} else {
			if (uuid_String == null) {
				uuid_String = uuid.toString();
			}
		}

		// get UUID device Id Only
		if (device_Id_only == null) {
			synchronized (DeviceUuidFactory.class) {
				if (device_Id_only == null) {
					if (id_only != null) {
						// Use the ids previously computed and stored in the
						// prefs file
						device_Id_only = UUID.fromString(id_only);
						device_Id_only_String = device_Id_only.toString();
					} else {
						final TelephonyManager tm = (TelephonyManager) context
								.getSystemService(Context.TELEPHONY_SERVICE);
						final String tmDevice;
						// A null device ID falls back to a random UUID, which is stored below like
						// a derived one.
						tmDevice = tm.getDeviceId();
						if (tmDevice == null) {
							device_Id_only = UUID.randomUUID(); // generiere
																// eine neue
																// UUID
						} else {
							try {
								device_Id_only = UUID
										.nameUUIDFromBytes(tmDevice
												.getBytes("utf8"));
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
						device_Id_only_String = device_Id_only.toString();
						// Write the value out to the prefs file
						prefs.edit().putString(PREFS_DEVICE_ID_ONLY, device_Id_only_String).commit();
					}
				}
			}
		} else {
			if (device_Id_only_String == null) {
				device_Id_only_String = device_Id_only.toString();
			}
		}

		// get Email
		if (user_email == null) {
			synchronized (DeviceUuidFactory.class) {
				if (user_email == null) {

					Pattern emailPattern = Patterns.EMAIL_ADDRESS;
					AccountManager accountManager = AccountManager
							.get(context);
					Account[] accounts = accountManager
							.getAccountsByType("com.google");

					// no Google accounts: fall back to all accounts
					if (accounts.length <= 0) {
						accounts = AccountManager.get(context).getAccounts();
					}

					// No break, so the last matching account name wins, not the first.
					for (Account account : accounts) {
						if (emailPattern.matcher(account.name).matches()) {
							user_email = account.name;
						}
					}
					// An empty string marks that the search ran and found nothing, so later
					// constructors skip it and getDeviceIdAsString can call equals without a null
					// check.
					if (user_email == null) {
						user_email = "";
					}
				}
			}
		}
	}

	public static UUID getDeviceUuid() {
		return uuid;
	}

	/**
	 * Returns the same UUID as getDeviceUuid.
	 */
	public static UUID getUserId() {
		return uuid;
	}

	public static UUID getDeviceId() {
		return device_Id_only;
	}

	public static String getUserIdAsString() {
		return uuid_String;
	}

	public static String getDeviceIdAsString() {
		return UpdateLicenseActiveStateConfiguration.PLATFORM_ID
		+" "
		+(user_email.equals("")? "":user_email+" ")
		+device_Id_only_String;
	}
	
	/**
	 * Returns a new random value on every call; nothing is cached or stored.
	 */
	public static String generateRandomUUIDString(){
		
		synchronized (DeviceUuidFactory.class) {
			return UUID.randomUUID().toString();
		} 
	}
}
