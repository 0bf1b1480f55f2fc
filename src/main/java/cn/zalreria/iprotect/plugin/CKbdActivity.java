/*
 * Runs a full-screen secure soft keyboard whose drawing and key handling live in CKbdJniLib.
 * onCreate reads the caller's extras, sizes the key area from the screen, and builds a root layout
 * holding a keyboard GL surface and, while popMode stays on, a toolbar strip of two more GL
 * surfaces. Touches on the keyboard surface go to sendTouch, and the returned event code decides
 * vibration, toasts and whether the keyboard closes. Results go out as local broadcasts, both on a
 * per-session state action and on a shared action carrying the key id, flag and touch position.
 * Every close path checks and clears running, so destroy runs once, and a receiver registered in
 * onStart lets a caller close the keyboard with a command broadcast.
 */
package cn.zalreria.iprotect.plugin;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.Iterator;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CKbdActivity extends Activity {
	/**
	 * Created in readIntentExtras from the cEditTextName extra; the layout builders and every
	 * broadcast read it, so readIntentExtras must run first.
	 */
	private CKbdJniLib keyboardLib;
    private String[] messages;
    
    /**
     * Joined with an underscore and the session handle, this forms the one action the command
     * receiver is registered for and checks again on receipt.
     */
    private String commandActionPrefix = "CKBD.ACTION_EDIT.HANDLE";
    
    
    /**
     * closeCode maps to CloseInfo and openCode to OpenInfo in sendStateBroadcast; every other
     * value, including 0 and -1, becomes UpdateInfo.
     */
    private final short closeCode = 1;	
    private final short openCode = 2;
    
	private RelativeLayout rootLayout;
	private RelativeLayout toolbarLayout;
	private RelativeLayout keyboardLayout;
	/**
	 * IDs set on the layouts with setId; onCreate places the toolbar with an ABOVE rule on
	 * keyboardViewId, so that ID must stay on keyboardLayout.
	 */
	private final int rootViewId = 0x00010001;
	private final int toolbarViewId = 0x00010002;
	private final int keyboardViewId = 0x00010003;
	private GLSurfaceView backgroundView;
	private GLSurfaceView overlayView;
	private GLSurfaceView keyboardView;
    
	private Vibrator vibrator;
	private boolean vibratorEnabled;
	/**
	 * Stays true until the first close path runs; each path checks it before destroy and finish,
	 * so the native session is released only once.
	 */
	private boolean running = true;
	
	private KbdCommandReceiver receiver;

	private int screenWidth;
	private int screenHeight;
	/**
	 * Pixel height of the keyboard surface; the toolbar height, its divider line and the touch
	 * cutoff in rootTouchListener are all derived from it.
	 */
	private int keyHeight;
	/**
	 * Equal to the screen width except in landscape zoom-out, where readIntentExtras scales it by
	 * zoomScaleX.
	 */
	private int viewWidth;
	/**
	 * 1 when the screen is taller than wide, else 0; passed to the native side on every keyboard
	 * surface change.
	 */
	private int portraitMode;
	
	private short viewType;
	private short keyboardType;
	
	/**
	 * From the finishMode extra; when nonzero, event codes 1 and 2 report a close but leave the
	 * keyboard open.
	 */
	private short finishMode;
	
	/**
	 * Starts true and can only be switched off, by applyDeviceWorkaround or a false popMode extra;
	 * when off, the toolbar is never added to the layout.
	 */
	private boolean popMode = true;
	
	private boolean isZoomOut = false;
	/**
	 * readIntentExtras replaces these with getFloat, which yields 0 for an absent key.
	 */
	private float zoomScaleX = 0.6666667f;
	private float zoomScaleY = 0.6666667f;
	
	/**
	 * Replaced by the clearWhenOnPause extra; onStop clears the typed text only while it is true.
	 */
	private boolean clearWhenPaused = true;
	
 	private Context appContext;
	
 	/**
 	 * Returns false when this package's process is not in the running list. Otherwise it returns
 	 * true only when that process's importance is not IMPORTANCE_FOREGROUND.
 	 */
 	public static boolean isAppInForeground(Context context) {
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
		Iterator<RunningAppProcessInfo> iterator = appProcesses.iterator();
		
		RunningAppProcessInfo info;
		// Walks the list until the first process named after this package; running out of entries
		// returns false before any importance is read.
		do {
			if (!iterator.hasNext()) {
				return false;
			}
			
			info = iterator.next();
		} while (!info.processName.equals(context.getPackageName()));

		return info.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
	}
	
	private void applyDeviceWorkaround()
	{
		String model = Build.MODEL;
		
		// Only this one model string at API level FROYO or lower turns popMode off; every other
		// device keeps its current value.
		if (model.equals("meizu_m9"))
		{
			int api = Build.VERSION.SDK_INT;
			if (api <= Build.VERSION_CODES.FROYO)
			{
				popMode = false;
			}
		}
	}

	//Broadcasting during keyboard input
	private void sendStateBroadcast(int appEventType) {
		Intent intent = new Intent();
		// The action carries the session handle, so each keyboard session has its own state
		// action.
		intent.setAction(stateActionPrefix + "_" + keyboardLib.sessionHandle);
		intent.putExtra("CKbdHandle", keyboardLib.sessionHandle);
		
		// Example: a value of 1 sends CloseInfo and 2 sends OpenInfo, while the 0 from onStop or a
		// -1 from the touch listener sends UpdateInfo.
		intent.putExtra("CKbdInfo", appEventType == closeCode ? "CloseInfo" : 
						(appEventType == openCode ? "OpenInfo" : "UpdateInfo"));
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	/**
	 * Declared after its first use, but as an instance field it is set before any method runs.
	 */
	private String stateActionPrefix = "CET.ACTION_EDIT.HANDLE";
	//Close broadcast carrying the event flag and touch position
	private void sendEventBroadcast(int flag, float x, float y) {
		Intent intent = new Intent();
		// This action is the same for every session, so receivers tell keyboards apart by
		// CKbdName. The flag goes as a decimal string: 0 for the back key or a close command, 1
		// for a touch outside the keyboard with its position, 2 and 3 for native event codes 1 and
		// 2.
		intent.setAction("cn.zalreria.iprotect.plugin.ckbd");
		intent.putExtra("CKbdName", keyboardLib.keyId);
		intent.putExtra("CKbdInfo", "CloseInfo");
		intent.putExtra("CKbdFlag",String.format("%d", flag));
		intent.putExtra("CKbdEventX", x);
		intent.putExtra("CKbdEventY", y);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
    
	
	
	
	/**
	 * Repeats the height sizing from readIntentExtras for the new screen size, with viewWidth and
	 * keyHeight updated to it. Unlike readIntentExtras, it does not apply the zoom-out scale.
	 */
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
	    screenWidth = dm.widthPixels;
	    screenHeight = dm.heightPixels;
	    viewWidth = screenWidth;
	    
	    // Height type 1 or 2 sets the portrait aspect ratio and any other type sets the landscape
	    // maxZoom, leaving the other value in the shared KbdConfig as it was.
	    if(keyboardLib.getHeightType()==1)
	    {
	    KbdConfig.aspectRatio= 0.6818f;	
	    }else if(keyboardLib.getHeightType()==2)
	    {
	    KbdConfig.aspectRatio = 0.6429f;
	    }else
	    {
	    	KbdConfig.maxZoom = 0.5625f;
	    }
		
	    int newKeyHeight;
	    // Example: in portrait at 1080 pixels wide with ratio 0.6818, 1080*4/10 is 432 in integer
	    // arithmetic and 432/0.6818 gives 633; in landscape at 1080 high with maxZoom 0.5625,
	    // 607.5/8 gives 75.
	    if (screenWidth < screenHeight) {
	    	  portraitMode = 1;
	    	  newKeyHeight = (int)(viewWidth * 4 / 10 / KbdConfig.aspectRatio);
	    	  
	    	  // In portrait the background stays nearly clear for viewType 0 and is dimmed
	    	  // otherwise; landscape always dims and makes the toolbar visible.
	    	  if(viewType == 0) {
	    		  rootLayout.setBackgroundColor(Color.argb(10, 0, 0, 0));
	    	  }else{
	    		  rootLayout.setBackgroundColor(Color.argb(120, 0, 0, 0));
	    	  }
	    } else {
	    	  portraitMode = 0;
	    	  toolbarLayout.setVisibility(View.VISIBLE);
	    	  
	    	  rootLayout.setBackgroundColor(Color.argb(120, 0, 0, 0));  
	    	  newKeyHeight = (int) (screenHeight * KbdConfig.maxZoom / 8.0F);
	    }
	    
	    // The keyboard view sits in keyboardLayout, a RelativeLayout, so it takes that layout's params.
	    RelativeLayout.LayoutParams kbdParams = new RelativeLayout.LayoutParams(screenWidth, newKeyHeight);
	    keyboardView.setLayoutParams(kbdParams);
	    // The touch bounds in rootTouchListener follow the new height.
	    keyHeight = newKeyHeight;
	}
	

	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		//this feature must be requested before setContentView
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// FLAG_SECURE is added from API 14 on, keeping the window out of screenshots and
		// non-secure displays.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		
		// Kept for the toasts shown from the keyboard touch listener.
		appContext = getApplicationContext();
		
		// Both this and readIntentExtras can only clear popMode, so their order does not change
		// the result.
		applyDeviceWorkaround();
		
		createRootLayout();
		setContentView(rootLayout);
		
		// Must come before the two create methods, which read the keyboardLib, keyHeight,
		// viewWidth and portraitMode it sets.
		readIntentExtras();
	
		createKeyboardLayout();
		createToolbarLayout();

	    //Keyboard and toolbar layouts created, add them
		RelativeLayout.LayoutParams keyboardParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 
																				 RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The keyboard is pinned to the bottom and the toolbar placed above it through
		// keyboardLayout's ID.
		keyboardParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		RelativeLayout.LayoutParams toolbarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 
																					RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		toolbarParams.addRule(RelativeLayout.ABOVE, keyboardViewId);
		rootLayout.addView(keyboardLayout, keyboardParams);
		
		if (popMode)
			rootLayout.addView(toolbarLayout, toolbarParams);

		// rootLayout fills the window, so touches outside the keyboard surface reach
		// rootTouchListener, while the keyboard surface consumes its own.
		rootLayout.setOnTouchListener(rootTouchListener);
		keyboardView.setOnTouchListener(keyboardTouchListener);
		
		pollKeyboard();
    
		//Broadcast that the keyboard was opened
		sendOpenBroadcast();
    	
		//send keyboard opened state broadcast
		sendStateBroadcast(openCode);
	}
	
    public void onDestroy()
    {
		// Pairs with the registration made in onStart.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		// Closed by none of the handlers, e.g. by the system: the native session is released here.
		if (running) {
			running = false;
			keyboardLib.destroy();
		}
		
		super.onDestroy();
    }
    
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Every key returns true, so all key events are consumed here.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// The back key reports flag 0 and a close state, then releases the session and
			// finishes; a later press only returns true.
			if (this.running)
			{
				sendEventBroadcast(0, 0, 0);
				sendStateBroadcast(closeCode);
				this.running = false;
				this.keyboardLib.destroy();
				this.finish();
			}
			
			return true;
		}
		
		return true;
	}
    
	protected void onPause()
    {
		super.onPause();
		
		// GLSurfaceView must be told of the pause so its render thread stops; onResume restarts
		// all three surfaces the same way.
		keyboardView.onPause();
		backgroundView.onPause();
		overlayView.onPause();
    }
	
    protected void onResume()
    {
		super.onResume();
		
		keyboardView.onResume();
		backgroundView.onResume();
		overlayView.onResume();
    }
        
    public void onStart()
    {
    	super.onStart();
    	
    	// The receiver is built in createKeyboardLayout during onCreate, so it exists here;
    	// onReceive checks the same action string again.
    	IntentFilter filter = new IntentFilter();
    	filter.addAction(commandActionPrefix + "_" + keyboardLib.sessionHandle);   
    	LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    	
    	
    }
    
	protected void onStop() {
		super.onStop();
		
		//clear the input when the app is no longer in the foreground
		if(CKbdActivity.isAppInForeground(this.getApplicationContext()) && this.clearWhenPaused) {
			keyboardLib.clearPlaintext();
			sendStateBroadcast(0);
		}
	}
	
	/**
	 * Closes the keyboard on a command broadcast only when the action matches this session, the
	 * CKbdHandle extra equals getHandle(), and the CKbdCommand extra is close.
	 */
	public class KbdCommandReceiver extends BroadcastReceiver
	{
		String closeCommandName = "close";
		int handleId;
		String command;
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String filterString = commandActionPrefix + "_" + keyboardLib.sessionHandle;
		
			if (intent.getAction().equals(filterString))
			{
				// A missing handle extra reads as 0xFFFFFFFF, which as an int is -1, and is then
				// compared with getHandle().
				handleId = intent.getIntExtra("CKbdHandle", 0xFFFFFFFF);
				//the same Handle
				if (handleId == keyboardLib.getHandle())
				{
					command = intent.getStringExtra("CKbdCommand");
				
					if (command.compareTo(closeCommandName) == 0)
					{
						// Same close sequence as the back key, ending with running cleared.
						if (running)
						{
							sendEventBroadcast(0, 0, 0);
							sendStateBroadcast(closeCode);
							keyboardLib.destroy();
							finish();
						    running = false;
						}
					}
				}
			}
 		}
	}
	
	private View.OnTouchListener rootTouchListener = new View.OnTouchListener()
	{
		public boolean onTouch(View view, MotionEvent event)
		{
			// Only the release of a touch is acted on; down and move events are consumed with no
			// effect.
			if (event.getAction() ==  MotionEvent.ACTION_UP)
			{
				float keyboardTop;
				
				// keyHeight/4 is integer division: with keyHeight 633 it is 158, so the cutoff
				// sits 47.4 pixels above the keyboard for viewType 0 and 205.4 otherwise, i.e. at
				// 1239.6 or 1081.6 on a 1920-pixel screen.
				if(viewType == 0) {
					keyboardTop = screenHeight - keyHeight - keyHeight / 4 * 0.3f;
				}else{
					keyboardTop = screenHeight - keyHeight - keyHeight / 4 * 1.3f;
				}
				
				//Touches on the keyboard or its toolbar are ignored
				if (event.getY() > keyboardTop)
				{
					return true;
				}
				
				// A release above the cutoff closes the keyboard and reports flag 1 with the touch
				// position.
				if (running)
				{
					keyboardLib.destroy();
					finish();				
					
					//send keyboard closed broadcast
					sendEventBroadcast(1, event.getX(), event.getY());
					sendStateBroadcast(closeCode);
					running = false;
				}
			}
			
			return true;
		}
	};
	
	private View.OnTouchListener keyboardTouchListener = new View.OnTouchListener()
	{
		public boolean onTouch(View v, MotionEvent event)
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN
					|| event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_MOVE)
			{
				// The touch reaches the native side before the checks below, so positions near the
				// top or left edge are still sent; those then return early with no vibration or
				// broadcast.
				int eventCode = keyboardLib.sendTouch(event.getAction(),
						event.getX(), event.getY());
				
				if(event.getY() < 0.1) {
					return true;
				}
				
				if(event.getX() < 0.1) {
					return true;
				}
				
				// The vibration fires on ACTION_DOWN of a key press when vibration is enabled.
				if (vibratorEnabled && eventCode != -1)
				{
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
						vibrator
						.vibrate(60L);
					}
				}
				
				// For -1 nothing else happens except a state sent when the content is empty, and
				// that state is UpdateInfo because -1 matches neither code.
				if (eventCode == -1)
				{
					if (keyboardLib.getContentLength() == 0)
					{
						sendStateBroadcast(eventCode);
					}
					
					return true;
				}
				
				//Event code 1: report flag 2, close when finishMode is 0
				if ((eventCode == 1)
						&& running)
				{
					sendEventBroadcast(2, 0, 0);
					sendStateBroadcast(closeCode);
					
					// With finishMode nonzero the keyboard stays open and the code falls through,
					// so for event code 1 the later sendStateBroadcast sends CloseInfo again, and
					// for event code 2 it sends OpenInfo.
					if (finishMode == 0)
					{
						keyboardLib.destroy();
						finish();

						running = false;
						return true;
					}
				}
				
				//Event code 2: report flag 3, close when finishMode is 0
				if ((eventCode == 2)
						&& running)
				{
					sendEventBroadcast(3, 0, 0);
					sendStateBroadcast(closeCode);
					
					if (finishMode == 0)
					{
						keyboardLib.destroy();
						finish();

						running = false;
						return true;
					}
				}
				
				//Show the second message for this event code
				if ((eventCode == 524289))
				{
					// messages comes from getMessages in createKeyboardLayout; index 1 is used
					// here and index 0 by showDebugToast.
					Toast.makeText(appContext, messages[1], Toast.LENGTH_SHORT).show();
				}
				
				//Warn when a debugger is attached
				showDebugToast();
				
				// Every code that reaches this point is sent both as a state and as an update with
				// flag 0.
				sendStateBroadcast(eventCode);
				sendUpdateBroadcast();
			}
			
			pollKeyboard();
			// The keyboard surface is not clickable, so the press is consumed here; otherwise its
			// move and up events would not come back to this listener.
			return true;
		}
	};
	// Renderer thread
	private GLSurfaceView.Renderer keyboardRenderer = new GLSurfaceView.Renderer()
	{
		public void onDrawFrame(GL10 gl)
		{
			// Runs on this surface's render thread for each frame; all drawing is done by the
			// native side.
			keyboardLib.drawFrame();
		}
		
		public void onSurfaceChanged(GL10 gl, int width, int height)
		{
			// Each size change passes the current portraitMode and starts another refresh loop.
			keyboardLib.onSurfaceChanged(width, height, portraitMode);
			startRefreshLoop();
		}
		
		public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
			keyboardLib.onSurfaceCreated();
		}
	};
	private GLSurfaceView.Renderer backgroundRenderer = new GLSurfaceView.Renderer(){

		@Override
		public void onDrawFrame(GL10 gl) {
			// This renderer draws nothing itself; each frame it only tells the native side whether
			// pop drawing is on, off for viewType 0.
			if(viewType==0){
				keyboardLib.setPopDrawEnabled(false);
			}else{
				keyboardLib.setPopDrawEnabled(true);
			}
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			keyboardLib.onPopSurfaceChanged(width, height);
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			keyboardLib.onPopSurfaceCreated();
		}	
	};
	
	private GLSurfaceView.Renderer overlayRenderer = new GLSurfaceView.Renderer(){

		@Override
		public void onDrawFrame(GL10 gl) {
			keyboardLib.onPopTopDrawFrame();
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			keyboardLib.onPopTopSurfaceChanged(width, height);
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			keyboardLib.onPopTopSurfaceCreated();
		}	
	};
	
	/**
	 * Created while the activity is built on the main thread, so its messages run there, letting
	 * the refresh thread request invalidate on the UI thread.
	 */
	private Handler refreshHandler = new Handler(){
		@Override  
        public void handleMessage(Message msg) {  
            switch (msg.what) {  
            case 10001:  
            	keyboardView.invalidate();		
            	break;
            } 
        }
	};
	
	private void startRefreshLoop() {
		
		int api = Build.VERSION.SDK_INT;
		// Only API 18 and lower get the extra refreshes; newer versions return at once.
		if(api > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return;
		}
		 new Thread(new Runnable()  
	        {  
	            @Override  
	            public void run()  
	            {  
	            	// The delay doubles after each message while elapsed time counts from the
	            	// start, so invalidate is requested five times, about 10, 30, 70, 150 and 310
	            	// ms in, and the loop ends when the delay reaches 320.
	            	long refreshDelay = 10;
	            	
	            	long startedTime = System.currentTimeMillis();
	            	while(refreshDelay < 300) {
	            		if((System.currentTimeMillis() - startedTime) < (refreshDelay - 5)) {
	            			try {
								// An interrupted sleep skips the continue and goes straight to the
								// doubling step.
								Thread.sleep(refreshDelay);
								continue;
							} catch (InterruptedException e) {
							}
	            		}
	            		
	            		refreshDelay +=refreshDelay;
	            		refreshHandler.sendEmptyMessage(10001);

	            	}
	            }
	        }).start();
	}
	
	private void readIntentExtras()
	{
		Bundle bundle = getIntent().getExtras();

		// Missing boolean and short keys read as false and 0, so by default there is no vibration,
		// viewType and keyboardType are 0, and finishMode closes on event codes 1 and 2.
		vibratorEnabled = bundle.getBoolean("kbdVibrator");
		viewType = bundle.getShort("softkbdView");
		keyboardType = bundle.getShort("softkbdType");
		
		finishMode = bundle.getShort("finishMode");
		// The local shadows the field: false turns the field off, true leaves it as it was.
		boolean popMode = bundle.getBoolean("popMode");
		
		if(!popMode) {
			this.popMode = false;
		}
				
		isZoomOut = bundle.getBoolean("isZoomOut");
		zoomScaleX = bundle.getFloat("zoomOutScaleX");
		zoomScaleY = bundle.getFloat("zoomOutScaleY");
		clearWhenPaused = bundle.getBoolean("clearWhenOnPause");
		
		String keyName = bundle.getString("cEditTextName");
		
		keyboardLib = new CKbdJniLib(keyName);
		
		if(keyboardLib.getHeightType()==1)
		    {
		    KbdConfig.aspectRatio= 0.6818f;	
		    }else if(keyboardLib.getHeightType()==2)
		    {
		    KbdConfig.aspectRatio = 0.6429f;
		    }else
		    {
		    	KbdConfig.maxZoom = 0.5625f;
		    }
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
	    screenWidth = dm.widthPixels;
	    screenHeight = dm.heightPixels;
	    
		viewWidth = screenWidth;
		
	    // Same sizing as onConfigurationChanged plus landscape zoom-out: with keyHeight 75 and
	    // scale 0.6666667 the height becomes 50, and a 1920-pixel width becomes 1280.
	    if (screenWidth < screenHeight) {
	    	  portraitMode = 1;
	    	  keyHeight = (int)(viewWidth * 4 / 10 / KbdConfig.aspectRatio);  
	    } else {
	    	  portraitMode = 0;
	    	  keyHeight = (int) (screenHeight * KbdConfig.maxZoom / 8.0F);
	    	  
	    	  if(isZoomOut) {
	    		  keyHeight = (int)(keyHeight * zoomScaleY);
	    		  viewWidth = (int)(viewWidth * zoomScaleX);
	    	  }
	    }	    
	}
	
	private void createRootLayout()
	{
		rootLayout = new RelativeLayout(this);
		rootLayout.setId(rootViewId);
		// Starts transparent; createToolbarLayout and onConfigurationChanged later set the dimming
		// colour.
		rootLayout.setGravity(Gravity.BOTTOM);
		rootLayout.setBackgroundColor(Color.TRANSPARENT);
	}

	private void createKeyboardLayout()
	{
		keyboardLayout = new RelativeLayout(this);
		keyboardLayout.setId(keyboardViewId);
		keyboardLayout.setBackgroundColor(Color.TRANSPARENT);
		
		// Fetched before any touch can arrive, since the toasts index into it.
		messages = keyboardLib.getMessages();
		keyboardLib.setPopMode(popMode);
		
		// In landscape any keyboard type other than 0 is switched to type 0 on the native side,
		// while the keyboardType field keeps the extra's value.
		if (portraitMode == 0)
		{
			if (keyboardType != 0)
			{
				keyboardLib.setKbdType((short) 0);
			}
		}
		
		keyboardView = new GLSurfaceView(this);
		// Secure surfaces stay out of screenshots like the secure window.
		keyboardView.setSecure(true);
		keyboardView.setBackgroundDrawable(null);
		keyboardView.setRenderer(keyboardRenderer);
				
		keyboardLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		//Render at the view width and the calculated height
		keyboardLayout.addView(keyboardView, viewWidth, keyHeight);
   	
		// Built here so onStart, which runs after onCreate, has a receiver to register.
		receiver = new KbdCommandReceiver();	
	}
	
	private void showDebugToast()
	{
		// Checked on each handled keyboard touch, not once at start.
		if (Debug.isDebuggerConnected())
		{
			Toast.makeText(appContext, messages[0], Toast.LENGTH_SHORT).show();
		}	
	}
	
	private void createToolbarLayout()
	{
		toolbarLayout = new RelativeLayout(this);
		toolbarLayout.setId(toolbarViewId);
		
		if(viewType == 0) {
			toolbarLayout.setBackgroundColor(Color.TRANSPARENT);
		}

		FrameLayout toolbar = new FrameLayout(this);
		// The strip is a quarter of the key height, 158 pixels for keyHeight 633, and stacks the
		// divider, background and overlay in one FrameLayout.
		FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams
				(FrameLayout.LayoutParams.MATCH_PARENT, keyHeight / 4);
		
		toolbarLayout.addView(toolbar, barParams);
		
		if(viewType == 0) {
			// Only viewType 0 with keyboard type 0 gets a divider along the bottom, keyHeight/50
			// thick in portrait and keyHeight/32 in landscape, e.g. 12 pixels for 633 or 2 for 75.
			if(keyboardType == 0) {
				LinearLayout line = new LinearLayout(this);
				line.setBackgroundColor(Color.rgb(240 - 28, 240 - 25, 240 - 22));
				
				int lineHeight = keyHeight / 50;
				if(portraitMode == 0) {
					lineHeight = keyHeight / 32;
				}
				RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams
								(RelativeLayout.LayoutParams.MATCH_PARENT, lineHeight);
				lineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					
				RelativeLayout toolbarParent = new RelativeLayout(this);
				toolbarParent.addView(line, lineParams);
				toolbar.addView(toolbarParent);
			}
		}
	
		if(viewType == 0) {
			rootLayout.setBackgroundColor(Color.argb(0, 0, 0, 0));

		}else{
			rootLayout.setBackgroundColor(Color.argb(120, 0, 0, 0));
		}
		
		this.backgroundView = new GLSurfaceView(this);
		backgroundView.setSecure(true);
		
    	// Only viewType 0 asks for 8-bit RGBA with a 16-bit depth buffer and a translucent
    	// surface, so what lies behind can show through.
    	if(viewType == 0) {
        	backgroundView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        	backgroundView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
    	}
    	
    	backgroundView.setRenderer(backgroundRenderer);
		FrameLayout.LayoutParams backgroundParams = new FrameLayout.LayoutParams
				(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		toolbar.addView(backgroundView, backgroundParams);
		
		this.overlayView = new GLSurfaceView(this);
		overlayView.setSecure(true);
    	// setZOrderOnTop puts this surface above the window, and its translucent format lets only
    	// what the overlay renderer draws cover the views below.
    	overlayView.setZOrderOnTop(true);
    	
		overlayView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		overlayView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
    	
    	overlayView.setRenderer(overlayRenderer);
		FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams
				(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		overlayView.bringToFront();
		toolbar.addView(overlayView, overlayParams);
		overlayView.bringToFront();
	}
	
	private void pollKeyboard()
	{
		for (int i = 0; i < keyboardLib.getContentLength(); ++i)
		{
		}
	}
	
    //Content change broadcast
	private void sendUpdateBroadcast()
	{
		Intent intent = new Intent();
		// Uses the same shared action as sendEventBroadcast, but sends UpdateInfo with flag 0 and
		// no position.
		intent.setAction("cn.zalreria.iprotect.plugin.ckbd");
		intent.putExtra("CKbdName", keyboardLib.keyId);
		intent.putExtra("CKbdInfo", "UpdateInfo");
		intent.putExtra("CKbdFlag",String.format("%d", 0));
		
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		
	}
	
	//Open keyboard broadcast
	private void sendOpenBroadcast()
	{
		Intent intent = new Intent();
		// Sent once from onCreate with no flag extra, just before the per-session OpenInfo state.
		intent.setAction("cn.zalreria.iprotect.plugin.ckbd");
		intent.putExtra("CKbdName", keyboardLib.keyId);
		intent.putExtra("CKbdInfo", "OpenInfo");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		
	   Log.e("CKbdActivity", "CKbdActivity:" + keyboardLib.keyId);
	   Log.e("CKbdActivity", "CKbdActivity: OpenInfo");

	}

}
