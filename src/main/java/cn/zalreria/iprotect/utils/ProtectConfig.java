/*
 * Holds the native library name that AlgUtils loads; a new value only takes effect if set before
 * AlgUtils initializes.
 */
package cn.zalreria.iprotect.utils;

public class ProtectConfig {
	public static String appTag = "iProtectSZRCB";
}
