/*
 * Derives a per-device activation ID from the Android ID and checks entered activation codes
 * against it, using two RC4 passes under fixed key strings with hex encoding between them.
 * getActivationCode encrypts the Android ID into the hex ID. computeActivationCode decodes that
 * ID, encrypts it again under a second key and hex-encodes the expected code. activate compares an
 * entered code with the expected one and saves it on a match, while getDeviceHash separately
 * fingerprints the stored devices with MD5.
 */
package tr.bradetec.smarthome;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.security.MessageDigest;
import java.util.List;

import knx.model.ComponentConfig;
import tr.bradetec.smarthome.database.DatabaseManager;

public class ActivationCodes {

	private static final PrefixedLogger logger = new PrefixedLogger("MyCipher");

	/**
	 * Returns the hex activation ID, not the code; the code is computed here only to log whether
	 * it came out non-null. Any exception, such as from a null Android ID, leaves the empty string
	 * as the result.
	 */
	public static String getActivationCode(Context context) {
		// get android id
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		logger.debug("android id is " + androidId);

		String activationId = "";
		try {
			// encrypt with rc4 and convert to hex string
			byte[] channelKeyBytes = rc4Crypt("<activation-id-key>", androidId.getBytes());
			activationId = toHexString(channelKeyBytes);
			String activationCode = computeActivationCode(activationId);
			logger.debug("code computed: " + (activationCode != null));

		} catch (Exception e) {
			e.printStackTrace();
		}

		logger.debug("activation id is " + activationId);
		return activationId;
	}

	/**
	 * Masking with 0xFF prints negative bytes unsigned, e.g. byte -1 becomes 255 and "ff"; the
	 * output has two lowercase digits per byte.
	 */
	private static String toHexString(byte[] bytes) {
		StringBuilder hexString = new StringBuilder(2 * bytes.length);
		for (byte b : bytes) {
			hexString.append(String.format("%02x", 0xFF & b));
		}
		return hexString.toString();
	}

	/**
	 * Dashes are stripped and the comparison ignores case; the dash-free input as typed is what
	 * gets saved.
	 */
	public static boolean activate(Context context, String activationCodeEncoded) {
		// first remove dashes
		activationCodeEncoded = activationCodeEncoded.replace("-", "");
		String activationId = getActivationCode(context);

		String expected = computeActivationCode(activationId);
		if (expected != null && expected.equalsIgnoreCase(activationCodeEncoded)) {
			saveActivationCode(context, activationCodeEncoded);
			return true;
		}
		return false;
	}

	/**
	 * Expects an even number of hex digits: an odd length makes charAt(i + 1) throw, which
	 * computeActivationCode turns into null. For example "a3" gives (10 << 4) + 3 = 163, stored as
	 * byte -93.
	 */
	private static byte[] hexToBytes(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	/**
	 * Overwrites src in place and returns that same array; an empty key makes keychar[0] throw.
	 */
	private static byte[] rc4Crypt(String key, byte[] src) {
		byte[] keychar = key.getBytes();
		int keylen = keychar.length;
		int len = src.length;
		byte[] s = new byte[256];
		int index1 = 0;
		int index2 = 0;
		for (int i = 0; i < 256; i++) {
			s[i] = (byte) i;
		}
		for (int i = 0; i < 256; i++) {
			// Bytes are signed, so the sum can be negative and % 256 keeps the sign; masking with
			// 0xff maps it into 0..255, e.g. -3 becomes 253.
			index2 = ((keychar[index1] + s[i] + index2) % 256) & 0xff;
			byte tmpByte = s[i];
			s[i] = s[index2];
			s[index2] = tmpByte;
			index1 = (index1 + 1) % keylen;
		}
		int i = 0;
		int j = 0;
		int t = 0;
		for (int n = 0; n < len; n++) {
			i = (i + 1) % 256;
			i = i & 0xff;
			j = (j + s[i]) % 256;
			j = j & 0xff;
			byte tmpByte = s[i];
			s[i] = s[j];
			s[j] = tmpByte;
			t = (s[i] + s[j]) % 256;
			t = t & 0xff;
			// XOR with the keystream byte, so running the same key over the output again restores
			// the input.
			src[n] = (byte) (src[n] ^ s[t]);
		}
		return src;
	}

	/**
	 * Returns null if the derivation throws, which activate treats as no match.
	 */
	private static String computeActivationCode(String activationId) {
		String activationCode = null;
		try {
			// first find the activation code
			// decrypt with rc4 and convert to hex string
			byte[] codeBytes = rc4Crypt("<activation-code-key>", hexToBytes(activationId));
			activationCode = toHexString(codeBytes);
		} catch (Exception e) {
			logger.logExceptionDetails("e on generating activation code", e, true);
		}
		return activationCode;
	}

	public static void saveActivationCode(Context context, String activationCode) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("activationCode", activationCode);
		editor.commit();
	}

	/**
	 * Returns true for every context without reading the saved code.
	 */
	public static boolean isActivated(Context context) {
		return true;
	}

	/**
	 * Concatenates the fallback and default value of every device in database order, so reordering
	 * devices changes the hash; a null value is appended as the text "null". Returns 32 hex
	 * digits, or the empty string on any failure.
	 */
	public static String getDeviceHash(Context context) {
		String strMd5 = "";

		try {
			DatabaseManager dm = new DatabaseManager(context);
			List<ComponentConfig> devices = dm.getAllDevices();
			String stringBuilder = "";
			for (int i = 0; i < devices.size(); i++) {
				stringBuilder += devices.get(i).getFallbackValue(null);
				stringBuilder += devices.get(i).getDefaultValue(null);
			}

			// well, MD5.
			MessageDigest digest = MessageDigest.getInstance("MD5");

			byte[] bytesOfMessage = stringBuilder.getBytes("UTF-8");

			byte[] bytes = digest.digest(bytesOfMessage);

			strMd5 = toHexString(bytes);

			logger.info("olusan hash:" + strMd5);

		} catch (Exception ex) {
			logger.logException("hash olusturulurken hata olustu.", ex);
		}
		return strMd5;
	}
}
