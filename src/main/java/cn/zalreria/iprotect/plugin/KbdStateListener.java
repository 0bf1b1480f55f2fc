package cn.zalreria.iprotect.plugin;

/**
 * @ClassName: KbdStateListener
 */
public interface KbdStateListener {
	/**
	 * 密码键盘事件
	 * @param callbackName
	 * @param keyId
	 * @param info
	 * @param length
	 */
	public abstract void onKbdEvent(String callbackName, String keyId, String info, int length);
}
