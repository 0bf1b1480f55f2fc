/*
 * Bound service that, on creation, sizes and adds two overlay windows: a full-width keyboard
 * window at the bottom and a transparent centered panel holding a swipe view under a background
 * view. It then creates a KeyboardDialog and dismisses it. The platform flags set first decide the
 * window type and whether the windows are added at all, and onDestroy's removal checks the same
 * test so it only removes what was added. Any message sent to the handler shows the popup.
 */
package cn.zalreria.iprotect.service;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import cn.zalreria.iprotect.keyboard.BackgroundGlView;
import cn.zalreria.iprotect.keyboard.DragTouchListener;
import cn.zalreria.iprotect.keyboard.KeyboardDialog;
import cn.zalreria.iprotect.keyboard.KeyboardGlView;
import cn.zalreria.iprotect.keyboard.SwipeDismissView;
import cn.zalreria.iprotect.plugin.KbdConfig;

public class CKeyBoardService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder that declares no members of its own.
		return new KeyBoardBinder();
	}

	public class KeyBoardBinder extends Binder {
	}

	private WindowManager windowManager;
	private WindowManager.LayoutParams layoutParams;

	private KeyboardGlView keyboardView;
	private SwipeDismissView swipeView;
	private BackgroundGlView backgroundView;
	private RelativeLayout rootLayout;
	private KeyboardDialog popup;
	private View anchorView;
	private int screenWidth;

	private int panelHeight;// 中间面板的高度：总高度减去两倍键盘窗口高度
	private int keyboardHeight;// 键盘窗口的高度：总高度 * maxZoom / 10

	private String password = null;
	private boolean isSpecialRom = false;// 是否是魅族、小米等特殊ROM
	// 品牌名称由Build.MANUFACTURER返回值确定

	private int windowType = WindowManager.LayoutParams.TYPE_TOAST;
	// 系统窗口类型：TYPE_TOAST

	private boolean isLegacyApi = false;

	@Override
	public void onCreate() {
		super.onCreate();
		initPlatformFlags();

		initialize();
	}

	@Override
	public void onDestroy() {
		removeViews();
		super.onDestroy();
	}

	private void initPlatformFlags() {
		// Below API 19 the window type falls back to TYPE_PHONE, and the legacy flag makes both
		// windows be added whatever the ROM.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			windowType = WindowManager.LayoutParams.TYPE_PHONE;
			isLegacyApi = true;
		}
		// The brand check ignores case; on those brands at API 19 or later neither overlay window
		// is added.
		if ("Xiaomi".equalsIgnoreCase(Build.MANUFACTURER) ||
				"MEIZU".equalsIgnoreCase(Build.MANUFACTURER)) {
			isSpecialRom = true;
		} else {
			isSpecialRom = false;
		}
	}

	private void initialize() {
		// Sizes must be computed first, because this call also fetches windowManager, which both
		// add methods use.
		computeLayoutSizes();

		addKeyboardView();
		addRootLayout();

		password = "1111111111";
		// The password is written to the name field of a new KbdConfig object that is not kept
		// here.
		new KbdConfig().name = password;

		popup = new KeyboardDialog(getApplicationContext());

		// The popup is created and then dismissed straight away; the returned password is ignored
		// here.
		dismissAndGetPassword();
	}

	private void addKeyboardView() {
		layoutParams = new WindowManager.LayoutParams();
		layoutParams.type = windowType;
		layoutParams.format = PixelFormat.RGB_888;
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_SECURE;
		layoutParams.gravity = Gravity.BOTTOM;
		layoutParams.x = 0;
		layoutParams.y = 0;
		layoutParams.width = screenWidth;
		layoutParams.height = keyboardHeight;

		keyboardView = new KeyboardGlView(getApplication());

		if (isLegacyApi || !isSpecialRom) {
			windowManager.addView(keyboardView, layoutParams);
		}
	}

	private void addRootLayout() {
		WindowManager.LayoutParams popupParams = new WindowManager.LayoutParams();
		popupParams.type = WindowManager.LayoutParams.TYPE_TOAST;
		popupParams.format = PixelFormat.RGB_888;
		popupParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		popupParams.gravity = Gravity.CENTER;
		popupParams.x = 0;
		popupParams.y = 0;
		popupParams.width = screenWidth;
		popupParams.height = panelHeight;

		rootLayout = new RelativeLayout(getApplication());
		anchorView = new View(getApplication());
		rootLayout.setBackgroundColor(Color.argb(0, 0, 0, 0));

		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, 1);
		param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// The ABOVE rule below refers to this id 1, so both must change together.
		anchorView.setId(1);
		rootLayout.addView(anchorView, param);

		swipeView = new SwipeDismissView(getApplication());
		backgroundView = new BackgroundGlView(getApplication());
		// The frame is a quarter of the keyboard height; for example, a keyboardHeight of 600
		// gives 150.
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, keyboardHeight / 4);

		// 置于anchorView的上一层
		rlp.addRule(RelativeLayout.ABOVE, 1);
		final FrameLayout frame = new FrameLayout(getApplication());
		rootLayout.addView(frame, rlp);

		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);

		frame.addView(swipeView, flp);
		backgroundView.bringToFront();
		// backgroundView is added after swipeView, so it draws on top inside the frame.
		frame.addView(backgroundView, flp);
		backgroundView.bringToFront();

		if (isLegacyApi || !isSpecialRom) {
			windowManager.addView(rootLayout, popupParams);
		}
	}

	private void computeLayoutSizes() {
		windowManager = (WindowManager) getApplication()
				.getSystemService(WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		// For example, with heightPixels 2000 and maxZoom 3 this gives 2000 * 3 / 10 = 600.
		keyboardHeight = (int) (dm.heightPixels * KbdConfig.maxZoom / 10);

		// Continuing the example, the panel is 2000 - 1200 = 800; it stays positive only while
		// keyboardHeight is under half the screen height.
		panelHeight = dm.heightPixels - keyboardHeight * 2;
	}

	private void showPopup() {
		popup.show();
	}

	// 移除Inputfield和键盘
	private void removeViews() {
		// This uses the same condition as when the windows were added, so removeView only sees
		// attached windows. The null checks and resets stop a second call from removing them
		// again.
		if (isLegacyApi || !isSpecialRom) {
			if (rootLayout != null) {
				windowManager.removeView(rootLayout);
				rootLayout = null;
			}
			if (keyboardView != null) {
				windowManager.removeView(keyboardView);
				keyboardView = null;
			}
		} else {
			// On special ROMs no windows exist, so only the drag callbacks are cleared.
			firstCallback = null;
			secondCallback = null;
		}
	}

	private DragTouchListener secondCallback;
	private DragTouchListener firstCallback;
	/**
	 * Built with no looper argument, the Handler uses the looper of the thread creating the
	 * service, which is the main thread. It ignores the message content.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			showPopup();
		}
	};

	/**
	 * Returns the stored password field, which stays null until initialize assigns it.
	 */
	public String dismissAndGetPassword() {
		popup.dismiss();

		return password;
	}
}
