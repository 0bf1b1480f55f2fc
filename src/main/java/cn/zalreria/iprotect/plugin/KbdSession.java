/*
 * Wraps one native keyboard handle and drives the keyboard screen activity for it. applyConfig
 * pushes a KbdConfig into native code and sets a ready flag, and most setters and getters do
 * nothing or return a fallback until it has run. open starts CKbdActivity with extras built from
 * the config and session fields, then registers a local-broadcast receiver for events tagged with
 * the native handle. close sends a close command the same way and drops the receiver. Received
 * events are passed, with the current content length, to an optional KbdStateListener.
 */
package cn.zalreria.iprotect.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * @className KbdSession
 * @功能描述:该JAVA类用于调用CKBD的JNI接口, 实现密码键盘的主要功能
 * 该类使用本地广播的方式与密码键盘Activity通信
 */
public class KbdSession {
	
	/**
	 * These are the outgoing command action and the incoming event action. Each is suffixed with _
	 * and the native handle, so with handle 5 the events arrive on CET.ACTION_EDIT.HANDLE_5, and
	 * sessions with different handles do not pick up each other's broadcasts.
	 */
	private String kbdAction = "CKBD.ACTION_EDIT.HANDLE";
	private String cetAction = "CET.ACTION_EDIT.HANDLE";
	private Context context = null;
	private KbdConfig config = null;
	private CKbdJniLib jni = null;
	/**
	 * popMode and finishMode live here rather than in config, and buildExtras reads them on each
	 * open.
	 */
	private boolean popMode = true;
	private short finishMode = 0;
	private ActionReceiver receiver = null;
	/**
	 * Set only by a successful applyConfig, and never reset, even by destroy.
	 */
	private boolean ready = false;
	private String keyId = null;
	private KbdStateListener stateListener = null;
	private String callbackName = null;
	 
	public KbdSession(Context context, String key) {
		this.context = context;
		keyId = key;
		
		// The native session is created in the constructor, so each KbdSession holds a handle from
		// the start until destroy.
		jni = new CKbdJniLib(keyId);
	}

	/**
	 * Called from open only after the ready check, so config is set. maskChar becomes a
	 * one-character string, so '*' gives "*".
	 */
	public Bundle buildExtras() {
		Bundle bundle = new Bundle();
		bundle.putString("cEditTextName", config.name);
		bundle.putBoolean("kbdVibrator", config.kbdVibrator);
		bundle.putString("maskStr", "" + config.maskChar);
		bundle.putInt("textColor", config.textColor);
		bundle.putShort("softkbdView", config.softkbdView);
		bundle.putShort("softkbdType", config.kbdType);
		bundle.putBoolean("popMode", popMode);
		bundle.putShort("finishMode", finishMode);
		bundle.putBoolean("isZoomOut", config.isZoomOut);
		bundle.putFloat("zoomOutScaleX", config.zoomOutScaleX);
		bundle.putFloat("zoomOutScaleY", config.zoomOutScaleY);
		
		return bundle;
	}
	
	private class ActionReceiver extends BroadcastReceiver {
		/**
		 * Computed once when the receiver is built, from the handle fixed at construction.
		 */
		String expectedAction = cetAction + "_" + jni.sessionHandle;
		String updateInfo = "UpdateInfo";
		String closeInfo = "CloseInfo";
		String openInfo = "OpenInfo";
		String info;
		int handle;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(expectedAction)) {
				handle = intent.getIntExtra("CKbdHandle", -1);
				// A missing handle extra reads as -1, and any mismatch with this session's handle
				// drops the event.
				if (handle != jni.getHandle()) {
					return;
				}
				info = intent.getStringExtra("CKbdInfo");
				if (info == null) {
					return;
				}
				if (info.toLowerCase().compareTo(updateInfo.toLowerCase()) == 0) {
				}
				// Matching ignores case, so closeinfo also unregisters. The listener below still
				// runs for this same event after unregistering.
				if (info.toLowerCase().compareTo(closeInfo.toLowerCase()) == 0) {
					unregisterReceiver();
				}
				// This has no effect while a receiver is held, since registerReceiver returns
				// early when receiver is set.
				if (info.toLowerCase().compareTo(openInfo.toLowerCase()) == 0) {
					registerReceiver();
				}
				// Every event with a matching handle and non-null info reaches the listener
				// whatever its text, together with the current content length.
				if (stateListener != null) {
					stateListener.onKbdEvent(callbackName, keyId, info, jni.getContentLength());
				}
			}
		}
	}
	
	private void registerReceiver() {
		String tagString = null;
		// This guard makes repeated open calls register only one receiver.
		if (receiver != null) {
			return;
		}
		tagString = cetAction + "_" + jni.sessionHandle;
		receiver = new ActionReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(tagString);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
	}
	
	private void unregisterReceiver() {
		if (receiver == null) {
			return;
		}
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		// Cleared so that a later open can register a fresh receiver.
		receiver = null;
	}
	
	public void setStateListener(KbdStateListener listener) {
		stateListener = listener;
	}
	
	public void setCallbackName(String name) {
		callbackName = name;
	}
	
	/**
	 * A null config returns false and leaves the session not ready. The given object is stored,
	 * and its name is overwritten with this session's id; setZoomOut, setKbdVibrator and
	 * setSoftkbdView later write into that same object.
	 */
	public boolean applyConfig(KbdConfig cfg) {
		if (cfg == null) {
			return false;
		}
		config = cfg;
		config.name = keyId;
		
		jni.setKbdType(config.kbdType);
		jni.setKbdStyle(config.kbdStyle);
		jni.setAccepts(config.acceptPattern);
		jni.setMaxLength(config.maxLength);
		jni.setMinLength(config.minLength);
		jni.setKbdRandom(config.randomKeys);
		jni.setKbdRandomType(config.randomType);
		jni.setContentType(config.contentType);
		jni.setKbdMode(config.kbdMode);
		jni.setSwitchMode(config.switchMode);
		
		ready = true;
		
		return true;
	}
	
	public void setKbdType(short type) {
		if (!ready) {
			return;
		}
		jni.setKbdType(type);
	}
	
	public void setKbdRandom(boolean random) {
		// Goes to native code without the ready check, as setAlgorithmCode, setDictionaryFilter,
		// setFinishMode, setPopMode and setPublicKeyECC also do.
		jni.setKbdRandom(random);
	}
	
	public void setZoomOut(float scaleX, float scaleY) {
		// Writes into the config stored by applyConfig, so that call must come first. The scale
		// takes effect on the next open.
		config.isZoomOut = true;
		config.zoomOutScaleX = scaleX;
		config.zoomOutScaleY = scaleY;
	}
	
	public void setPopMode(boolean mode) {
		popMode = mode;
		jni.setPopMode(popMode);
	}

	public void setSoftkbdView(short view) {
		if (!ready) {
			return;
		}
		config.softkbdView = view;
	}
	
	public void setKbdStyle(short style) {
		if (!ready) {
			return;
		}
		jni.setKbdStyle(style);
	}

	public void setKbdVibrator(boolean vibrator) {
		config.kbdVibrator = vibrator;
		jni.setKbdVibrator(vibrator);
	}
	
	public void setKbdMode(short mode) {
		if (!ready) {
			return;
		}
		jni.setKbdMode(mode);
	}
	
	public void setMinLength(short length) {
		if (!ready) {
			return;
		}
		jni.setMinLength(length);
	}
	
	public void setMaxLength(short length) {
		if (!ready) {
			return;
		}
		jni.setMaxLength(length);
	}
	
	public void setContentType(int type) {
		if (!ready) {
			return;
		}
		jni.setContentType(type);
	}
	
	public void setAccepts(String accepts) {
		if (!ready) {
			return;
		}
		jni.setAccepts(accepts);
	}
	
	public void setAlgorithmCode(String code) {
		jni.setAlgorithmCode(code);
	}
	
	public void setDictionaryFilter(String dict) {
		jni.setDictionaryFilter(dict);
	}
	
	public void setFinishMode(short mode) {
		finishMode = mode;
		jni.setFinishMode(mode);
	}
	
	public boolean setPublicKeyModulus(String key) {
		if (!ready) {
			return false;
		}
		return jni.setPublicKeyModulus(key);
	}
	
	public boolean setPublicKeyAppModulus(String key) {
		if (!ready) {
			return false;
		}
		return jni.setPublicKeyAppModulus(key);
	}
	
	public boolean setPublicKeyECC(String hkey, String ekey) {
		return jni.setPublicKeyECC(hkey, ekey);
	}
	
	public String getValue(String requestCode) {
		if (!ready) {
			return null;
		}
		return jni.getContent(requestCode);
	}
	
	public String getMeasureValue() {
		return jni.getMeasureValue();
	}

	public String getLastError() {
		if (!ready) {
			return null;
		}
		return jni.getLastError();
	}
	
	public char getComplexDegree() {
		if (!ready) {
			// A session that is not ready gives '\0' here, while the bridge gives 'E' for an
			// unknown id.
			return '\0';
		}
		return jni.getDegree();
	}
	
	public String getPinValue(String requestCode) {
		if (!ready) {
			return null;
		}
		return jni.getPinContent(requestCode);
	}
	
	public short getLength() {
		if (!ready) {
			return 0;
		}
		return jni.getContentLength();
	}
	
	public short getVerify() {
		if (!ready) {
			return -1;
		}
		return jni.getVerify();
	}
	
	public long getVersion() {
		if (!ready) {
			return 0;
		}
		return jni.getVersion();
	}
	
	public void clearPlaintext() {
		if (!ready) {
			return;
		}
		jni.clearPlaintext();
	}
	
	public void open() {
		if (!ready) {
			return;
		}
		// The activity is started first, and events are delivered only once registerReceiver below
		// has run.
		Intent intent = new Intent(context, CKbdActivity.class);
		intent.putExtras(buildExtras());
		context.startActivity(intent);
		registerReceiver();
	}
	
	public void close() {
		if (!ready) {
			return;
		}
		
		Intent intent = new Intent();
		// The command reaches the activity by local broadcast on kbdAction plus the handle, with
		// the handle also repeated as an extra.
		intent.setAction(kbdAction + "_" + jni.sessionHandle);
		intent.putExtra("CKbdHandle", jni.sessionHandle);
		intent.putExtra("CKbdCommand", "close");
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		
		unregisterReceiver();
	}
	
	public void destroy() {
		// The receiver is dropped before the native handle is released. There is no ready check,
		// so this also runs for a session that was never configured.
		unregisterReceiver();
		jni.destroy();
	}
}
