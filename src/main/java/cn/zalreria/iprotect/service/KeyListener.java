/*
 * Callback for a key press that receives the key's text, an index and a char.
 */
package cn.zalreria.iprotect.service;

public interface KeyListener {
	void onKeyPressed(String letter, int index, char openChar);
}
