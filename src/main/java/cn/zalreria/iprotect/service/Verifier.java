/*
 * Single-method check that reports whether an object is ready.
 */
package cn.zalreria.iprotect.service;

public interface Verifier {
	boolean isReady();
}
