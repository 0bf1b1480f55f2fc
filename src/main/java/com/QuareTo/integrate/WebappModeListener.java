/*
 * Embeds a DCloud web app in a host activity's rootView. When the core is ready it initializes the
 * SDK and image loader. When core init ends it starts the app at "/apps/tenant", moves the app's
 * main view into rootView hidden, shows a progress dialog during each page load and reveals the
 * view once a page finishes. The splash callbacks add and remove a plain frame with the splash
 * drawable, and stopping the app removes its main view.
 */
package com.QuareTo.integrate;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import io.dcloud.RInformation;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.ICore;
import io.dcloud.common.DHInterface.IOnCreateSplashView;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.IWebviewStateListener;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.feature.internal.sdk.SDK;

class WebappModeListener implements ICore.ICoreStatusListener, IOnCreateSplashView{

	View splashView = null;
	IApp app = null;
	ProgressDialog pd = null;
	Activity activity;
	ViewGroup rootView;


	public WebappModeListener(Activity activity, ViewGroup rootView) {
		this.activity = activity;
		this.rootView = rootView;
	}


	@Override
	public void onCoreInitEnd(ICore coreHandler) {
		app = SDK.startWebApp(activity, "/apps/tenant", "{url:'http://www.baidu.com'}", new IWebviewStateListener() {

			@Override
			public Object onCallBack(int pType, Object pArgs) {
				switch (pType) {
				case IWebviewStateListener.ON_WEBVIEW_READY:
					// A view cannot have two parents, so it is detached before being added at
					// index 0, behind later children such as the splash frame.
					View wv = ((IWebview)pArgs).obtainApp().obtainWebAppRootView().obtainMainView();
					wv.setVisibility(View.INVISIBLE);
					if(wv.getParent() != null){
						((ViewGroup)wv.getParent()).removeView(wv);
					}
					rootView.addView(wv, 0);
					break;
				case IWebviewStateListener.ON_PAGE_STARTED:
					// A new dialog is created on each page start; one still shown from an earlier
					// start, such as before a redirect, is dismissed first.
					if(pd != null){
						pd.dismiss();
					}
					pd = ProgressDialog.show(activity, "加载中", "0/100");
					break;
				case IWebviewStateListener.ON_PROGRESS_CHANGED:
					if(pd != null){
						// The progress argument is shown out of 100; for example, a progress of 45
						// reads "45/100".
						pd.setMessage(pArgs + "/100");
					}
					break;
				case IWebviewStateListener.ON_PAGE_FINISHED:
					if(pd != null){
						pd.dismiss();
						pd = null;
					}
					// The view stays invisible from ON_WEBVIEW_READY until a page finishes, so
					// partly loaded pages are never shown.
					app.obtainWebAppRootView().obtainMainView().setVisibility(View.VISIBLE);
					break;
				default:
					break;

				}
				return null;
			}
		}, this);

		app.setIAppStatusListener(new IApp.IAppStatusListener() {

			@Override
			public boolean onStop() {
				rootView.removeView(app.obtainWebAppRootView().obtainMainView());
				return false;
			}

			@Override
			public void onStart() {

			}

			@Override
			public void onPause(IApp old, IApp pNewApp) {

			}

			@Override
			public String onStoped(boolean isManual, String runningAppInfo) {
				return null;
			}
		});
	}

	@Override
	public boolean onCoreStop() {

		return false;
	}

	@Override
	public void onCoreReady(ICore coreHandler) {
		SDK.initSDK(coreHandler);
		SDK.requestAllFeature();
		ImageLoaderUtil.initImageLoaderL(activity);
	}


	@Override
	public Object onCreateSplash(Context context) {
		 splashView = new FrameLayout(activity);
		 splashView.setBackgroundResource(RInformation.DRAWABLE_SPLASH);
		 rootView.addView(splashView);
		// Returns null because the splash is shown by adding the frame straight to rootView.
		return null;
	}


	@Override
	public void onCloseSplash() {
		// The frame is kept in a field so that this call can remove the same instance.
		rootView.removeView(splashView);

	}

}
