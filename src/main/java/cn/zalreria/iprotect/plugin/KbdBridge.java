/*
 * Exposes keyboard sessions to page script through a WebView, keyed by string ids that script
 * chooses. Two parallel lists hold the sessions and their ids at matching indexes, so every add
 * and remove touches both. Each method after creation scans for the id, forwards to that
 * KbdSession, and returns a fixed fallback when no id matches. Keyboard state changes come back
 * through a listener that builds a script call and loads it into the same WebView. createKeyBoard
 * must run for an id before any other call for it has an effect.
 */
package cn.zalreria.iprotect.plugin;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.zalreria.iprotect.utils.AlgUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * @className KbdBridge
 * @功能描述:该JAVA类用于Java和JS混合交互的JS接口, JS调用该类的方法可以实现相关的UI
 */
public class KbdBridge {
	private Context context;
	private WebView webView;
	// 密码键盘数量定义
	private final int maxKeyboards = 8;
	/**
	 * Index i here and in keyIds refers to the same keyboard, so the two lists must always change
	 * together or lookups will forward to the wrong session.
	 */
	private List<KbdSession> keyboards;
	private List<String> keyIds;
	
	public KbdBridge(Context context, WebView webView) {
		this.context = context;
		this.webView = webView;
		keyboards = new ArrayList<KbdSession>();
		keyIds = new ArrayList<String>();
	}
	
	/** 
	 * JS调用创建密码键盘入口函数
	 * @param key
	 * @return
	 */
	@JavascriptInterface
	public boolean createKeyBoard(String key) {
	    KbdSession session = null;
	    KbdConfig config = null;
	    int i = 0;
	    
		// A null id is refused here, so keyIds never holds null and a null id passed to any other
		// method simply matches nothing.
		if (key == null) {
			return false;
		}
		
		// An id that is already present reports success without creating a second session, so the
		// existing session and its settings are kept.
		for (i = 0; i < keyboards.size(); i++) {
			if (keyIds.get(i).equals(key)) {
				return true;
			}
		}
		// At the cap of 8, the entry at index 0 (the oldest one still held) is destroyed and
		// dropped, so a ninth id evicts the first. Script that still uses the evicted id then gets
		// only the fallbacks.
		if (keyboards.size() >= maxKeyboards) {
			keyboards.get(0).destroy();
			keyboards.remove(0);
			keyIds.remove(0);
		}
		
		// Each new session starts from KbdConfig defaults, and applyConfig pushes them to native
		// code and marks the session ready, which many KbdSession methods require.
		session = new KbdSession(context, key);
		config = new KbdConfig();
		config.name = key;
		session.applyConfig(config);
		keyboards.add(session);
		keyIds.add(key);
        
		return true;
	}
	
	// 打开密码键盘
	@JavascriptInterface
	public void openKeyBoard(String key) {
		int i = 0;
		
		// Unknown ids are ignored silently, here and in the other void setters below.
		for (i = 0; i < keyboards.size(); i++) {
			if (keyIds.get(i).equals(key)) {
				keyboards.get(i).open();
				break;
			}
		}
	}
	
	// 关闭密码键盘
	@JavascriptInterface
	public void closeKeyBoard(String key) {
		int i = 0;
		for (i = 0; i < keyboards.size(); i++) {
			if (keyIds.get(i).equals(key)) {
				keyboards.get(i).close();
				break;
			}
		}
	}
	
	// 销毁密码键盘
	@JavascriptInterface
	public void destroyKeyBoard(String key) {
		int i = 0;
		
		for (i = 0; i < keyboards.size(); i++) {
			// The native session is destroyed before the entries are removed, and the loop stops
			// at once because removal shifts later indexes down.
			if (keyIds.get(i).equals(key)) {
				keyboards.get(i).destroy();
				keyboards.remove(i);
				keyIds.remove(i);
				break;
			}
		}
	}
	
	// 设置密码键盘是否启用乱序键盘
	@JavascriptInterface
	public void setKeyBoardRandom(String key, boolean random) {
		int i = 0;
		
		for (i = 0; i < keyboards.size(); i++) {
			if (keyIds.get(i).equals(key)) {
				keyboards.get(i).setKbdRandom(random);
				break;
			}
		}
	}
	
	// 设置密码键盘是否启用乱序键盘
	@JavascriptInterface
	public void setKeyBoardRandom(String key, short random) {
		int i = 0;
		
		for (i = 0; i < keyboards.size(); i++) {
			if (keyIds.get(i).equals(key)) {
				// 0 turns shuffling off and any other value turns it on; for example, 2 enables
				// it.
				if (random == 0) keyboards.get(i).setKbdRandom(false);
			    else keyboards.get(i).setKbdRandom(true);
				break;
			}
		}
	}
	
	// 设置密码键盘是否启用震动功能
	@JavascriptInterface
	public void setVibrator(String key, boolean vibrate) {
		int i = 0;
		
		for (i = 0; i < keyboards.size(); i++) {
			if (keyIds.get(i).equals(key)) {
				keyboards.get(i).setKbdVibrator(vibrate);
				break;
			}
		}
	}
	
	// 设置密码键盘内嵌还是弹出键盘
	@JavascriptInterface
	public void setKeyBoardView(String key, short type) {
		int i = 0;
		
		for (i = 0; i < keyboards.size(); i++) {
			if (keyIds.get(i).equals(key)) {
				// Type 1 also switches the session to pop-up mode, while other types leave the
				// pop-up flag as it was. setSoftkbdView is ignored before the session is ready,
				// but setPopMode is not.
				keyboards.get(i).setSoftkbdView(type);
				if (type == 1) {
					keyboards.get(i).setPopMode(true);
				}
				break;
			}
		}
	}
	
	// 设置密码键盘的工作模式(正常模式或HID硬键盘模式) 
	@JavascriptInterface
	public void setSoftkbdMode(String key, short type) {
		int i = 0;
		
		for (i = 0; i < keyboards.size(); i++) {
			if (keyIds.get(i).equals(key)) {
				keyboards.get(i).setKbdMode(type);
				break;
			}
		}
	}
	
	// 设置密码键盘的软键盘的图片模式,0:处理密码键盘,0.png, 1:系统键盘
	@JavascriptInterface
	public void setKeyBoardStyle(String key, short style) {
		int i = 0;
		
		for (i = 0; i < keyboards.size(); i++) {
			if (keyIds.get(i).equals(key)) {
				keyboards.get(i).setKbdStyle(style);
				break;
			}
		}
	}
	
	// 设置密码键盘的键盘类型
	@JavascriptInterface
	public void setKeyBoardType(String key, short type) {
		int i = 0;
		
		for (i = 0; i < keyboards.size(); i++) {
			if (keyIds.get(i).equals(key)) {
				keyboards.get(i).setKbdType(type);
				// Type 0 forces pop-up mode off, which undoes a pop-up mode set earlier by
				// setKeyBoardView with type 1.
				if (type == 0) keyboards.get(i).setPopMode(false);
				break;
			}
		}
	}
	
	// 设置密码键盘输入最大长度
	@JavascriptInterface
	public void setMaxLength(String key, short length) {
		int i = 0;
		
		for (i = 0; i < keyboards.size(); i++) {
			if (keyIds.get(i).equals(key)) {
				keyboards.get(i).setMaxLength(length);
				break;
			}
		}
	}
	
	// 设置密码键盘输入最短长度
	@JavascriptInterface
	public void setMinLength(String key, short length) {
		int i = 0;
		
		for (i = 0; i < keyboards.size(); i++) {
			if (keyIds.get(i).equals(key)) {
				keyboards.get(i).setMinLength(length);
				break;
			}
		}
	}
	
	// 设置密码键盘可输入内容的类型
	@JavascriptInterface
	public void setAccepts(String key, String accepts) {
		int i = 0;
		
		for (i = 0; i < keyboards.size(); i++) {
			if (keyIds.get(i).equals(key)) {
				keyboards.get(i).setAccepts(accepts);
				break;
			}
		}
	}
	
	// 设置密码键盘的接口回调接口名称
	@JavascriptInterface
	public void setStateInterface(String key, String callbackName) {
		int i = 0;
		
		for (i = 0; i < keyboards.size(); i++) {
			if (keyIds.get(i).equals(key)) {
				// The name and the listener replace any set earlier for this id, and the listener
				// receives the name back as cbName.
				keyboards.get(i).setCallbackName(callbackName);
				keyboards.get(i).setStateListener(new KbdStateListener() {
					@Override
					public void onKbdEvent(String cbName, String key,
							String info, int length) {
						// 回调名称只能是函数名(可带对象路径), 不能带入其他脚本
						if (cbName == null || !cbName.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*")) {
							return;
						}
						// The call is built as text. For example, name app.onKbd, key k1, info
						// CloseInfo and length 6 give javascript:app.onKbd('k1','CloseInfo',6).
						// The name has passed the pattern check above, and both strings are
						// escaped by toJsString.
						webView.loadUrl("javascript:" + cbName + "(" + toJsString(key) + "," + toJsString(info) + "," + length + ")");
					}
				});
				break;
			}
		}
	}
	
	// 将文本转换为JS字符串字面量
	private static String toJsString(String value) {
		// A null value becomes the four letters null, so script receives the string 'null' rather
		// than a null value.
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length() + 2);
		sb.append('\'');
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				sb.append(c);
			} else {
				// Each UTF-16 unit is escaped on its own, so a surrogate pair yields two escapes,
				// which a JS string literal reads back as the same character.
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		sb.append('\'');
		return sb.toString();
	}
	
	// 设置密码键盘弹出式键盘的缩放比例
	@JavascriptInterface
	public void setZoomOut(String key, float sx, float sy) {
		int i = 0;
		
		for (i = 0; i < keyboards.size(); i++) {
			if (keyIds.get(i).equals(key)) {
				// Only the stored config changes here; the new scale reaches the keyboard screen
				// through buildExtras on the next open.
				keyboards.get(i).setZoomOut(sx, sy);
				break;
			}
		}
	}
	
	// 清除密码键盘明文
	@JavascriptInterface
	public void clearKeyBoard(String key) {
		int i = 0;
		
		for (i = 0; i < keyboards.size(); i++) {
			if (keyIds.get(i).equals(key)) {
				keyboards.get(i).clearPlaintext();
				break;
			}
		}
	}
	
	// 密码键盘版本号
	@JavascriptInterface
	public long getVersion(String key) {
		int i = 0;
		
		for (i = 0; i < keyboards.size(); i++) {
			if (keyIds.get(i).equals(key)) {
				return keyboards.get(i).getVersion();
			}
		}
		// The fallbacks for an unknown id are 0 here, null for the string getters, -1 for verify,
		// 0 for getLength, 'E' for the degree and false for the key setters.
		return 0;
	}
	
	// 密码键盘采集的复杂度信息
	@JavascriptInterface
	public String getMeasureValue(String key) {
		int i = 0;
		
		for (i = 0; i < keyboards.size(); i++) {
			if (keyIds.get(i).equals(key)) {
				return keyboards.get(i).getMeasureValue();
			}
		}
		return null;
	}
	
	// 获取密码键盘的内容
	@JavascriptInterface
	public String getValue(String key, String requestCode) {
		int i = 0;
		
		for (i = 0; i < keyboards.size(); i++) {
			if (keyIds.get(i).equals(key)) {
				return keyboards.get(i).getValue(requestCode);
			}
		}
		return null;
	}
	
	// 获取密码键盘的PIN内容
	@JavascriptInterface
	public String getPinValue(String key, String requestCode) {
		int i = 0;
		
		for (i = 0; i < keyboards.size(); i++) {
			if (keyIds.get(i).equals(key)) {
				return keyboards.get(i).getPinValue(requestCode);
			}
		}
		return null;
	}
	
	// 获取密码键盘所对应的状态信息
	@JavascriptInterface
	public short verify(String key) {
		int i = 0;
		
		for (i = 0; i < keyboards.size(); i++) {
			if (keyIds.get(i).equals(key)) {
				return keyboards.get(i).getVerify();
			}
		}
		return -1;
	}
	
	// 获取密码最后数据长度
	@JavascriptInterface
	public short getLength(String key) {
		int i = 0;
		
		for (i = 0; i < keyboards.size(); i++) {
			if (keyIds.get(i).equals(key)) {
				return keyboards.get(i).getLength();
			}
		}
		return 0;
	}
	
	// 获取密码键盘的复杂度
	@JavascriptInterface
	public char getComplexDegree(String key) {
		int i = 0;
		
		for (i = 0; i < keyboards.size(); i++) {
			if (keyIds.get(i).equals(key)) {
				return keyboards.get(i).getComplexDegree();
			}
		}
		// 'E' comes back only when no keyboard has this id.
		return 'E';
	}
	
	// 密码字符串的加密函数
	@JavascriptInterface
	public int getCipherText(String key, String salt, String iv2, String challenge, String pinIv2, StringBuffer out) {
		// No keyboard lookup happens here; key goes straight to AlgUtils with the other inputs,
		// and both the return code and what is written to out come from that call.
		return AlgUtils.computeCipherText(key, salt, iv2, challenge, pinIv2, out);
	}
	
	// 密码字符串的加密函数(JS无法传入StringBuffer, 密文作为返回值, 失败时返回null)
	@JavascriptInterface
	public String getCipherText(String key, String salt, String iv2, String challenge, String pinIv2) {
		StringBuffer out = new StringBuffer();
		// A fresh buffer collects the result, and any return code other than 0 yields null, so
		// script sees either the ciphertext text or null.
		return getCipherText(key, salt, iv2, challenge, pinIv2, out) == 0 ? out.toString() : null;
	}
	
	// 设置密码键盘的公钥函数
	@JavascriptInterface
	public boolean publicKeyModulus(String key, String modulus) {
		int i = 0;
		
		for (i = 0; i < keyboards.size(); i++) {
			if (keyIds.get(i).equals(key)) {
				return keyboards.get(i).setPublicKeyModulus(modulus);
			}
		}
		return false;
	}
	
	// 设置密码键盘的应用公钥函数
	@JavascriptInterface
	public boolean publicKeyAppModulus(String key, String modulus) {
		int i = 0;
		
		for (i = 0; i < keyboards.size(); i++) {
			if (keyIds.get(i).equals(key)) {
				return keyboards.get(i).setPublicKeyAppModulus(modulus);
			}
		}
		return false;
	}
	
	// 设置密码键盘的公钥函数
	@JavascriptInterface
	public boolean publicKeyECC(String key, String hkey, String ekey) {
		int i = 0;
		
		for (i = 0; i < keyboards.size(); i++) {
			if (keyIds.get(i).equals(key)) {
				// hkey and ekey pass through unchanged. Unlike the two RSA setters, KbdSession
				// does not check readiness for this call.
				return keyboards.get(i).setPublicKeyECC(hkey, ekey);
			}
		}
		return false;
	}
	
	// 设置密码键盘的算法
	@JavascriptInterface
	public void setAlgorithmCode(String key, String algorithmCode) {
		int i = 0;
		
		for (i = 0; i < keyboards.size(); i++) {
			if (keyIds.get(i).equals(key)) {
				keyboards.get(i).setAlgorithmCode(algorithmCode);
				break;
			}
		}
	}
	
	// 设置密码键盘的内容类型
	@JavascriptInterface
	public void setContentType(String key, int type) {
		int i = 0;
		
		for (i = 0; i < keyboards.size(); i++) {
			if (keyIds.get(i).equals(key)) {
				keyboards.get(i).setContentType(type);
				break;
			}
		}
	}
	
	// 设置密码键盘的字典匹配
	@JavascriptInterface
	public void setDictionaryFilter(String key, String filter) {
		int i = 0;
		
		for (i = 0; i < keyboards.size(); i++) {
			if (keyIds.get(i).equals(key)) {
				keyboards.get(i).setDictionaryFilter(filter);
				break;
			}
		}
	}
	
	// 设置密码键盘输入完成方式
	@JavascriptInterface
	public void setFinishMode(String key, short mode) {
		int i = 0;
		
		for (i = 0; i < keyboards.size(); i++) {
			if (keyIds.get(i).equals(key)) {
				keyboards.get(i).setFinishMode(mode);
				break;
			}
		}
	}
	
	// 获取密码键盘最后一次错误信息
	@JavascriptInterface
	public String lastError(String key) {
		int i = 0;
		
		for (i = 0; i < keyboards.size(); i++) {
			if (keyIds.get(i).equals(key)) {
				return keyboards.get(i).getLastError();
			}
		}
		return null;
	}
}
