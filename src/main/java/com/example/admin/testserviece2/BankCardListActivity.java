/*
 * Shows the user's saved bank-card bindings, lets them open one for payment, delete one after
 * confirmation, or start registering a new card. onCreate wraps the shared items list in the
 * adapter and calls sendBindRequest, whose JsonParser subclass refills items and leaves any error
 * in MyApplication.alertError. The parser is given "custom-event-listupdated" or
 * "custom-event-endprogress" as its event name, and mMessageReceiver handles those actions to
 * dismiss the progress dialog and show errors. That receiver is registered only between onResume
 * and onPause. Card choice and registration hand their data to the next screen through its static
 * fields, then finish this one.
 */
package com.example.admin.testserviece2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.galtebex.adapter.BankCardListAdapter;
import ru.galtebex.model.BankCard;
import ru.galtebex.restapi.JsonParser;
import ru.galtebex.ui.AppUI;

public class BankCardListActivity extends Activity implements BankCardListAdapter.OnItemClickListener {
  RecyclerView rvBankCard;
  TextView		tvEmptyListInfo;
  ProgressDialog progressDlg;
  MyApplication	app;
  BankCardListAdapter adpBankCard;
  /**
   * The adapter holds this same list, so it is cleared and refilled in place rather than replaced.
   */
  ArrayList<BankCard>	items = new ArrayList<>();
  /**
   * Static so that the receiver's error dialog can read the flag set by the latest sendBindRequest
   * call.
   */
  public static boolean	isBackOnError = true;

protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ExceptionHandler.bindReporter(this, getLocalClassName());
    getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    app = (MyApplication) getApplication();
    AppUI.selectTheme(this, app.getMyTheme());
    setContentView(R.layout.activity_bank_card_list);
	// Any in-app "finishActivity" broadcast closes this screen; it is unregistered in onDestroy.
	ContextCompat.registerReceiver(this, finishReceiver, new IntentFilter("finishActivity"), ContextCompat.RECEIVER_NOT_EXPORTED);
	tvEmptyListInfo = findViewById(R.id.tvEmptyListInfo);
	adpBankCard = new BankCardListAdapter(items, this);
	rvBankCard = findViewById(R.id.rvBankCard);
	rvBankCard.setAdapter(adpBankCard);
	rvBankCard.setLayoutManager(new LinearLayoutManager(this));
	// The list is still empty here, so the empty-list text shows until the first reply fills it.
	setCurrState();
	sendBindRequest("/pay.bindList.php", "", true);
  }

/**
 * Serves both the initial load and card deletion; both replies are parsed as the full "bindings"
 * array, so items always ends up mirroring the server's list. When isBackOnError is true, a failed
 * request makes the error dialog leave this screen.
 */
public void sendBindRequest(String urn, String params, final boolean isBackOnError) {
    BankCardListActivity.isBackOnError = isBackOnError;
    progressDlg = AppUI.loadJson(this,
	   MyService.getUrl(urn, params), new JsonParser(getApplication(), false, "", "custom-event-listupdated") {
	      @Override
	      public JSONObject parse(String str) {
		    JSONObject obj = super.parse(str);
		    // An empty errorMsg also clears an error left over from an earlier request, so the
		    // receiver shows no stale dialog.
		    MyApplication.alertError = errorMsg;
		    if (!TextUtils.isEmpty(errorMsg))  return obj;
		    JSONArray jsonArr = obj.optJSONArray("bindings");
		    // A reply without "bindings" is reported as a bad response and leaves the current
		    // items untouched.
		    if (jsonArr == null) {
		      MyApplication.alertError = BankCardListActivity.this.getString(R.string.err_wrong_respond);
			  return obj;
		    }
		    // Clearing first makes a repeat request replace the list rather than append to it. For
		    // example, after deleting one of three cards the reply lists two, and items ends with
		    // two.
		    items.clear();
		    JSONObject jItem;
		    for (int i = 0; i < jsonArr.length(); i++) {
		      jItem = jsonArr.optJSONObject(i);
			  items.add(new BankCard(jItem.optString("bindingId"),
					  jItem.optString("maskedPan"), jItem.optString("expiryDate")));
		    }
		    // Updates visibility and notifies the adapter with the new contents.
		    setCurrState();
		    return obj;
	      }
	   });
  }

/**
 * Shows the list when it has at least one card and the empty-list text otherwise, then redraws the
 * rows.
 */
public void setCurrState() {
    if (items.size() > 0) {
	  tvEmptyListInfo.setVisibility(View.GONE);
	  rvBankCard.setVisibility(View.VISIBLE);
    } else {
	  tvEmptyListInfo.setVisibility(View.VISIBLE);
	  rvBankCard.setVisibility(View.GONE);
	}
    adpBankCard.notifyDataSetChanged();
  }

/**
 * Requests a registration form. The parser copies its address and id into BankCardNewActivity's
 * static fields before that screen starts, because it reads them when it is created.
 */
public void onClickNew(View view) {
    progressDlg = AppUI.loadJson(this,
	   MyService.getUrl("/pay.regCard.php", ""), new JsonParser(getApplication(), false, "", "custom-event-endprogress") {
	      @Override
	      public JSONObject parse(String str) {
		    JSONObject obj = super.parse(str);
		    MyApplication.alertError = errorMsg;
		    if (!TextUtils.isEmpty(errorMsg))  return obj;
		    BankCardNewActivity.url = obj.optString("formUrl");
		    // An empty form address is treated as a bad response, and the user stays here with an
		    // error.
		    if (TextUtils.isEmpty(BankCardNewActivity.url)) {
		      MyApplication.alertError = BankCardListActivity.this.getString(R.string.err_wrong_respond);
			  return obj;
		    }
		    BankCardNewActivity.sberId = obj.optString("id");
		    // The dialog is dismissed before this activity finishes and hands over to the new-card
		    // screen.
		    progressDlg = AppUI.dismissProgressDlg(progressDlg);
			startActivity(new Intent(BankCardListActivity.this, BankCardNewActivity.class));
		    finish();
		    return obj;
	      }
	   });
  }

@Override
public void onItemClick(View view, int pos) {
    // Ignores positions outside the current list, such as a click that arrives after the list
    // shrank.
    if ((pos < 0) || (pos >= items.size()))  return;
    BankCardPaymentActivity.bindingId = items.get(pos).bindingId;
    startActivity(new Intent(this, BankCardPaymentActivity.class));
    finish();
  }

@Override
public void onDelClick(View view, int pos) {
    if ((pos < 0) || (pos >= items.size()))  return;
    final String bindingId = items.get(pos).bindingId;
    // The binding id is captured before the dialog, so the card chosen is deleted even if items
    // changes meanwhile.
    AppUI.showMsgBox(this, "Подтверждение", "Удалить карту?", "Да", "Нет", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        if(id == DialogInterface.BUTTON_POSITIVE) {
		  // false keeps the user on the list after a failed deletion.
		  sendBindRequest("/pay.unBind.php", "&b=" + bindingId, false);
	    }
	    dialog.cancel();
	  }
	});
  }

@Override
public void onBackPressed() {
    // Back always goes to information_activity instead of popping the back stack.
    startActivity(new Intent(this, information_activity.class));
    finish();
  }

//------------------ system --------------------------
@Override
protected void onDestroy() {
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
    // Broadcasts sent while paused are missed, so onResume re-checks the progress dialog and
    // redraws the list.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    super.onPause();
    app.setScreenForServer("BKG");
  }

@Override
protected void onResume() {
    super.onResume();
    IntentFilter iFilter = new IntentFilter("custom-event-updateinfo");
    iFilter.addAction("custom-event-endprogress");
    iFilter.addAction("custom-event-listupdated");
    LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, iFilter);
    progressDlg = AppUI.checkProgressDlg(this, progressDlg);
	setCurrState();
    app.setScreenForServer("BANK_CARD_LIST");
  }

private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
	  String action = intent.getAction();
      if ("custom-event-listupdated".equals(action)) {
        AppUI.dismissProgressDlg(progressDlg);
	    if (! TextUtils.isEmpty(MyApplication.alertError)) {
		  AppUI.showMsgBox(BankCardListActivity.this, "Ошибка", MyApplication.getAlertError(), "OK", "",
				  new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int id) {
		        dialog.cancel();
		        // After a failed initial load the user leaves this screen; after a failed deletion
		        // the user stays.
		        if (isBackOnError)  onBackPressed();
		      }
		    });
		}
	    setCurrState();
      } else if ("custom-event-endprogress".equals(action)) {
		AppUI.dismissProgressDlg(progressDlg);
		if (!TextUtils.isEmpty(MyApplication.alertError))
		  AppUI.showMsgBox(BankCardListActivity.this, "Ошибка", MyApplication.getAlertError(), "OK", "", null);
	  }
	  // Once the screen is in the foreground, any progress dialog still showing is closed whatever
	  // the action was.
	  if ((progressDlg != null) && (! AppUI.uiIsBackground))
	    AppUI.dismissProgressDlg(progressDlg);
    }
  };

}
