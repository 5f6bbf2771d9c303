/*
 * Shows the card-registration web form in a WebView, loading the address that BankCardListActivity
 * left in the static url field. When the page tries to navigate to the merchant finish page, the
 * WebView client stops loading and calls sendRefund with sberId. sendRefund's parser sets
 * refundMsg on success and alertError on failure. mMessageReceiver then handles
 * "custom-event-endprogress" by showing either the error or the success message, and after the
 * success message it returns to the card list. The receiver is active only between onResume and
 * onPause.
 */
package com.example.admin.testserviece2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

import ru.galtebex.restapi.JsonParser;
import ru.galtebex.ui.AppUI;

public class BankCardNewActivity extends Activity {

  static final String	LOG_TAG = "MAIAMI_BANK_CARD_NEW";
  WebView				webView;
  ProgressDialog		progressDlg;
  MyApplication			app;
  /**
   * Static fields filled by BankCardListActivity before it starts this screen: url is loaded once
   * in onCreate, and sberId is sent with the refund request.
   */
  public static String	url = "";
  public static String	sberId = "";
  /**
   * Holds the success text when the refund reply's result is "OK", and is empty otherwise.
   */
  public static String	refundMsg = "";

protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ExceptionHandler.bindReporter(this, getLocalClassName());
    getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    app = (MyApplication) getApplication();
    AppUI.selectTheme(this, app.getMyTheme());
    setContentView(R.layout.activity_bank_card_new);
	ContextCompat.registerReceiver(this, finishReceiver, new IntentFilter("finishActivity"), ContextCompat.RECEIVER_NOT_EXPORTED);
	final ProgressBar pgbLoadingProgress = findViewById(R.id.pgbLoadingProgress);
	webView = findViewById(R.id.webView);
	WebSettings webSettings = webView.getSettings();
	webSettings.setSavePassword(true);
	webSettings.setSaveFormData(true);
	webSettings.setJavaScriptEnabled(true);
	webView.setWebViewClient(new WebViewClient() {
	  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		Log.e(LOG_TAG, "WebViewErr: errorCode=" + errorCode + " description=" + description);
	    // Shows the numeric WebView error code in the message; an SSL handshake failure gets its
	    // own message.
	    String errMsg = getString(R.string.err_wrong_connect, errorCode);
	    if (errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE)
	      errMsg = getString(R.string.err_wrong_ssl);
		AppUI.showMsgBox(BankCardNewActivity.this, "Ошибка", errMsg, "OK", "", null);
	  }
	  public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    super.onPageStarted(view, url, favicon);
	    // The indeterminate bar stays visible from page start until onPageFinished hides it.
	    pgbLoadingProgress.setVisibility(View.VISIBLE);
	    pgbLoadingProgress.setIndeterminate(true);
	  }
	  public void onPageFinished(WebView view, String url) {
	    super.onPageFinished(view, url);
	    pgbLoadingProgress.setVisibility(View.GONE);
	  }
	  public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning true marks the finish page as handled here, so it is never displayed and the
		// refund request goes out instead.
		if (url.startsWith("https://securepayments.sberbank.ru/payment/merchants/taximaimi/finish.html")) {
		  sendRefund();
		  view.stopLoading();
		  return true;
		} else view.loadUrl(url);
		return false;
	  }
	});
	webView.loadUrl(url);
  }

/**
 * Sends sberId to the refund endpoint. The reply only sets refundMsg or alertError; the receiver
 * shows the result when the parser's "custom-event-endprogress" event arrives.
 */
public void sendRefund() {
    progressDlg = AppUI.loadJson(this,
	   MyService.getUrl("/pay.refund.php", "&id=" + sberId), new JsonParser(getApplication(), false, "", "custom-event-endprogress") {
	      @Override
	      public JSONObject parse(String str) {
		    JSONObject obj = super.parse(str);
		    MyApplication.alertError = errorMsg;
		    if (!TextUtils.isEmpty(errorMsg))  return obj;
		    // Any result other than "OK" leaves refundMsg empty, so the receiver shows nothing and
		    // the user stays on the form.
		    refundMsg = "OK".equals(obj.optString("result")) ? "Карта зарегистрирована в Сбербанке." : "";
		    return obj;
	      }
	});
  }

@Override
public void onBackPressed() {
    // Back always returns to the card list, which reloads its bindings in onCreate.
    startActivity(new Intent(this, BankCardListActivity.class));
    finish();
  }

//------------------ system --------------------------
@Override
public void onDestroy() {
    // Unregistering a receiver that is not registered throws, and this catch stops that from
    // breaking onDestroy.
    try {  unregisterReceiver(finishReceiver);  } catch (Exception e) { e.printStackTrace(); }
    super.onDestroy();
  }

//--- сообщения ---------------------------------------------
private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) { finish(); }
  };

@Override
protected void onPause() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    super.onPause();
    app.setScreenForServer("BKG");
  }

@Override
protected void onResume() {
    super.onResume();
    IntentFilter iFilter = new IntentFilter("custom-event-updateinfo");
    iFilter.addAction("custom-event-endprogress");
    LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, iFilter);
    progressDlg = AppUI.checkProgressDlg(this, progressDlg);
    app.setScreenForServer("NEW_BANK_CARD");
  }

private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
	  String action = intent.getAction();
      // An error takes priority; the success message appears only when there is no error.
      if ("custom-event-endprogress".equals(action)) {
		progressDlg = AppUI.dismissProgressDlg(progressDlg);
	    if (! TextUtils.isEmpty(MyApplication.alertError))
		  AppUI.showMsgBox(BankCardNewActivity.this, "Ошибка", MyApplication.getAlertError(), "OK", "", null);
	    else if (!TextUtils.isEmpty(refundMsg)) {
		  AppUI.showMsgBox(BankCardNewActivity.this, "Информация", refundMsg, "OK", "",
				  new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int id) {
		        dialog.cancel();
		        // Confirming the success message returns the user to the card list.
		        onBackPressed();
		      }
		    });
		}
	  }
	  // Once the screen is in the foreground, any progress dialog still showing is closed whatever
	  // the action was.
	  if ((progressDlg != null) && (! AppUI.uiIsBackground))
	    AppUI.dismissProgressDlg(progressDlg);
    }
  };

}
