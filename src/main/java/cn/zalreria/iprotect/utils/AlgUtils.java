/*
 * Thin wrapper around a native method in the library named by ProtectConfig.appTag, which loads
 * when the class initializes. The output goes into the caller's StringBuffer, and the native int
 * is returned unchanged.
 */
package cn.zalreria.iprotect.utils;

public class AlgUtils {
	static {
		System.loadLibrary(ProtectConfig.appTag);
	}

	public static int computeCipherText(String password, String seed,
			String iv, String salt, String publicData, StringBuffer result) {

		return getNativeCipherText(password, seed, iv, salt,
				publicData, result);
	}

	private static native int getNativeCipherText(String request, String seed,
			String iv, String salt, String publicData, StringBuffer result);
}
