/*
 * Handles the WeChat payment result callback. onCreate shows a results layout whose button only
 * shows a toast. For pay responses, onResp first lets the base class handle the response. On
 * errCode 0 it searches every DCloud webview for one whose original URL contains "Pay.html", calls
 * invokeJsFromJava there with a success message and closes the activity. Any other code closes it
 * at once.
 */
package cn.midelor.wftpay.wxapi;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.zzyx.zxw.t.R;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.feature.internal.sdk.SDK;
import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

import java.util.ArrayList;

/**
 * 
 * wx支付结果回调，可重写
 */
public class WXPayEntryActivity extends AbsWXPayCallbackActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_results);

		findViewById(R.id.pay_finsh).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Toast.makeText(WXPayEntryActivity.this, "支付完成", Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onReq(BaseReq req) {
		super.onReq(req);
	}

	@Override
	public void onResp(BaseResp resp){
		super.onResp(resp);
		// Only pay-type responses are handled; any other response type leaves the activity open.
		if(resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX){
			int errCode = resp.errCode;
			if(errCode==0){
				Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show();
				ArrayList<IWebview> views = SDK.obtainAllIWebview();
				for(int i=0;i<views.size();i++){
					Log.e("autoDebug", views.get(i).toString());
					IWebview webview = views.get(i);
					// Only the first matching webview is notified because of the break; if no
					// webview matches, the activity stays open after the success toast.
					if(webview.getOriginalUrl().contains("Pay.html")){
						Log.e("invokeJsFromJava", webview.toString());
						webview.evalJS("javascript:invokeJsFromJava('支付成功')");
						
						finish();
						break;
					}
				}
			}else{
				finish();
			}
		}
	}
}
