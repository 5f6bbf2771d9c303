/*
 * Shows the chat with one user, whose id and name come from the intent extras "userId" and
 * "userName", and sends new messages to that user. LoadMessages and onClickSend both start
 * requests through AppUI.loadJson. Their parsers only store data and error text, and
 * mMessageReceiver acts afterwards: on "custom-event-endprogress" it redraws and scrolls the list,
 * and on "custom-event-sent" it clears the input and reloads. The message list is a static field,
 * so it is shared by every instance and outlives the screen. Local broadcasts arrive only between
 * onResume and onPause.
 */
package com.example.admin.testserviece2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.galtebex.adapter.ChatMessageAdapter;
import ru.galtebex.model.ChatMessage;
import ru.galtebex.restapi.JsonParser;
import ru.galtebex.ui.AppUI;

public class message_get_activity extends Activity {

    ProgressDialog progressDlg;
    /**
     * Static list filled by the load parser; the adapter is told of changes only in
     * mMessageReceiver.
     */
    public static ArrayList<ChatMessage> items = new ArrayList<>();
    ChatMessageAdapter adpChat;
    RecyclerView rvChat;
    String userId;
    String userName;
    EditText edtMessage;
    MyApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ExceptionHandler.bindReporter(this, getLocalClassName());
        requestWindowFeature(Window.FEATURE_NO_TITLE); // Нет заголовка
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        app = (MyApplication) this.getApplication();
        AppUI.selectTheme(this, app.getMyTheme());

        setContentView(R.layout.activity_message_get);

        Intent intent = getIntent();
        userId = intent.getStringExtra("userId");
        userName = intent.getStringExtra("userName");

        TextView tv = (TextView) findViewById(R.id.tvTitle);
        tv.setText(userName);

        edtMessage = (EditText) findViewById(R.id.edtMessage);
        edtMessage.setImeOptions(EditorInfo.IME_ACTION_SEND); // устанавливаем кнопку ввода
        edtMessage.setRawInputType(InputType.TYPE_CLASS_TEXT); // обычная текстовая клавиатура
        edtMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard send key calls onClickSend; returning false leaves the event to
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    onClickSend(v);
                }
                return false;
            }
        });

        adpChat = new ChatMessageAdapter(items);
        rvChat = (RecyclerView) findViewById(R.id.rvChat);
        rvChat.setAdapter(adpChat);

        LinearLayoutManager linearlayoutManager = new LinearLayoutManager(this);
        // Anchors the list at its bottom end.
        linearlayoutManager.setStackFromEnd(true);
        rvChat.setLayoutManager(linearlayoutManager);

        LoadMessages();
    }

    public void LoadMessages() {
        // Asks for messages from id 1, and the parser clears the list first, so each load replaces
        // the whole list.
        String params = "&user_id=" + userId + "&start_message_id=1";

        progressDlg = AppUI.loadJson(this, MyService.getUrl("/message.get.php", params), new JsonParser(getApplication(),false, "", "custom-event-endprogress") {
            @Override
            public JSONObject parse(String jsonString) {
                JSONObject jsonAnswer = super.parse(jsonString);
                JSONArray jArray;

                // The list is cleared before the error check, so a failed load leaves it empty.
                items.clear();
                MyApplication.alertError = errorMsg;

                if (!TextUtils.isEmpty(errorMsg)) {
                    return jsonAnswer;
                }

                jArray = jsonAnswer.optJSONArray("items");
                if (jArray == null) return jsonAnswer;

                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jsonObjItem = jArray.optJSONObject(i);

                    // A non-object element ends the loop, which drops it and every element after
                    // it.
                    if (jsonObjItem == null)
                        break;

                    items.add(new ChatMessage(jsonObjItem));
                }

                return jsonAnswer;
            }
        });
    }

    public void onClickSend(View v) {
        // Text is trimmed, so whitespace-only input is treated as empty and only a toast is shown.
        String messageText = edtMessage.getText().toString().trim();

        if (TextUtils.isEmpty(messageText)) {
            AppUI.showToast(this, "Введите сообщение.");
            return;
        }

        try {
            // Encodes the text in cp1251 for the query string; if encoding throws, nothing is
            // sent.
            messageText = URLEncoder.encode(messageText, "cp1251"); // кодируем в cp1251
        } catch (Exception e) {
            e.printStackTrace();
            AppUI.showToast(this, "Сообщение содержит недопустимые символы.");
            return;
        }

        String params = "&user_id=" + userId + "&message=" + messageText;

        // Uses its own action "custom-event-sent", so the receiver can tell a send from a load.
        progressDlg = AppUI.loadJson(this, MyService.getUrl("/message.send.php", params), new JsonParser(getApplication(), false, "Сообщение отправлено.", "custom-event-sent") {
            @Override
            public JSONObject parse(String jsonString) {
                JSONObject jsonAnswer = super.parse(jsonString);

                MyApplication.alertError = errorMsg;

                return jsonAnswer;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back returns to messages_activity and finishes the chat.
        Intent i = new Intent(this, messages_activity.class);
        startActivity(i);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("custom-event-endprogress".equals(action)) {
                // After a load the dialog is dismissed, the adapter is notified and the list
                // scrolls to the last row; for example, 12 messages scroll to position 11.
                progressDlg = AppUI.dismissProgressDlg(progressDlg);

                // Обновим список
                adpChat.notifyDataSetChanged();
                int cnt = adpChat.getItemCount();
                // и полистаем вниз
                if (cnt > 0) {
                    rvChat.smoothScrollToPosition(cnt - 1);
                }

                if (!TextUtils.isEmpty(MyApplication.alertError)) {
                    AppUI.showMsgBox(message_get_activity.this, "Ошибка", MyApplication.getAlertError(), "OK", "", null);
                }
            }
            else if ("custom-event-sent".equals(action)) {
                progressDlg = AppUI.dismissProgressDlg(progressDlg);

                // On a send error, the typed text stays in the field and no reload starts.
                if (!TextUtils.isEmpty(MyApplication.alertError)) {
                    AppUI.showMsgBox(message_get_activity.this, "Ошибка", MyApplication.getAlertError(), "OK", "", null);
                    return;
                }

                // A successful send clears the input and reloads the full list.
                edtMessage.setText("");
                LoadMessages(); // перечитаем список сообщений
            }
            else {
                // For "custom-event-updateinfo", the dialog is dismissed only when the UI is not
                // marked as in background.
                if (!AppUI.uiIsBackground) {
                    progressDlg = AppUI.dismissProgressDlg(progressDlg);
                }
            }
        }
    };

    // Используется при приостановке Activity: снимаем подписку на локальное оповещение
    @Override
    protected void onPause() {
        // Unsubscribes while paused, so load or send results that arrive in that time are not
        // handled.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
        app.setScreenForServer("BKG");
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter iFilter = new IntentFilter("custom-event-updateinfo");
        iFilter.addAction("custom-event-endprogress");
        iFilter.addAction("custom-event-sent");

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, iFilter);

        // Keeps whatever dialog AppUI.checkProgressDlg returns, then reports "MSG" as the current
        // screen.
        progressDlg = AppUI.checkProgressDlg(this, progressDlg);
        app.setScreenForServer("MSG");
    }

}
