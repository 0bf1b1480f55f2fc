/*
 * Single-method check that reports whether an object is valid.
 */
package cn.zalreria.iprotect.service;

public interface Validator {
	boolean isValid();
}
