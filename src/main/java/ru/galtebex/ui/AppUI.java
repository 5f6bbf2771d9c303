/*
 * Static UI helpers for toasts, message boxes, progress dialogs, themes and the soft keyboard,
 * plus loadJson, which starts a JsonLoader behind a progress dialog. The static flag
 * uiIsBackground links them: loadJson sets it when a request starts. JsonParser.parseContent and
 * FileLoader.onPostExecute clear it for the "custom-event-endprogress" action, and
 * dismissProgressDlg clears it too. checkProgressDlg shows or dismisses a screen's dialog to match
 * the flag.
 */
package ru.galtebex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import com.example.admin.testserviece2.R;

import java.net.MalformedURLException;

import ru.galtebex.restapi.JsonLoader;
import ru.galtebex.restapi.JsonParser;

public class AppUI {
    public static final String LOG_TAG = "MAIAMI_APPUI";
    public static final int APP_LIGHT_THEME = 1;
    public static final int APP_DARK_THEME = 0;

    public static void showToast(Context context, String text){
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void showToast(Context context, String text, int duration){
        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }

    /**
     * Both buttons share one listener, which tells them apart by its button id; without a
     * listener, any button just cancels the dialog. The dialog cannot be dismissed with back only
     * when the caller gives a listener and no cancel label, so it closes only through that
     * listener. If both labels are empty, a single negative "OK" button is added.
     */
    public static AlertDialog showMsgBox(Context context, String title, String msg, String btnOk, String btnCancel, DialogInterface.OnClickListener onClick)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_TRADITIONAL);
        builder.setTitle(title).setMessage(msg);
        int countBtn = 0;
        if(TextUtils.isEmpty(btnCancel) && onClick != null)
        {
            builder.setCancelable(false);
        }

        if(onClick == null)
        {
            onClick = (dialog, id) -> {
                dialog.cancel();
            };
        }

        if(!TextUtils.isEmpty(btnOk))
        {
            builder.setPositiveButton(btnOk, onClick);
            countBtn++;
        }

        if(!TextUtils.isEmpty(btnCancel))
        {
            builder.setNegativeButton(btnCancel, onClick);
            countBtn++;
        }

        if(countBtn == 0) {
            builder.setNegativeButton("OK", onClick);
            countBtn++;
        }

        AlertDialog dialog = builder.create();
        dialog.show();
        // On API levels above 28 the buttons are resized: 90% of the visible frame width is split
        // among the buttons, and a lone button gets a third of that. A 1080-pixel frame gives
        // 972/2 = 486 each for two buttons, and 972/3 = 324 for one.
        if(android.os.Build.VERSION.SDK_INT > 28){
            Button btn1 = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button btn2 = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            Rect rect = new Rect();
            int w = 0;
            Window window = dialog.getWindow();
            if(window != null)
            {
                window.getDecorView().getWindowVisibleDisplayFrame(rect);
                w = (int)(rect.width() * 0.9) / countBtn;
            }
            if(countBtn == 1) w = w / 3;
            if(w > 0) {
                btn1.setWidth(w);
                btn2.setWidth(w);
            }
        }
        return dialog;
    }

    public static boolean uiIsBackground = false;

    /**
     * Neither back nor an outside touch closes this dialog; only code can dismiss it.
     */
    public static ProgressDialog showProgressDialog(Context context){
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle("Пожалуйста, подождите ...");
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    /**
     * The returned dialog belongs to the caller, who must dismiss it when the request ends; on a
     * malformed address it is returned already cancelled. The parser callback is posted to this
     * thread's handler, so it cannot run before this method sets uiIsBackground and returns.
     */
    public static ProgressDialog loadJson(Context context, String page, JsonParser jsonParser){
        ProgressDialog dialog = showProgressDialog(context);
        try {
            new JsonLoader(page, jsonParser).execute();
            uiIsBackground = true;
            Log.d(LOG_TAG, "AppUI.loadJson: " + page);
        }
        catch(MalformedURLException e) {
            e.printStackTrace();
            uiIsBackground = false;
            try {
                dialog.cancel();
            }
            catch(Exception err){
                err.printStackTrace();
            }
            jsonParser.setParsingError("Неправильный адрес запроса: " + page);
            if (jsonParser.isToast)
                AppUI.showToast(context, jsonParser.errorMsg);
        }
        return dialog;
    }

    /**
     * Any unrecognised or null style falls through to the dark little theme. Activities apply a
     * theme before inflating views for it to take effect.
     */
    public static int selectTheme(Context context, String prefStyle){
        int res = 0;
        if("LightBig".equals(prefStyle)) {
            context.setTheme(R.style.MyThemeLightBig);
            res = APP_LIGHT_THEME;
        }
        else if("LightLittle".equals(prefStyle)) {
            context.setTheme(R.style.MyThemeLightLittle);
            res = APP_LIGHT_THEME;
        }
        else if("DarkBig".equals(prefStyle)) {
            context.setTheme(R.style.MyThemeDarkBig);
            res = APP_DARK_THEME;
        }
        else{
            context.setTheme(R.style.MyThemeDarkLittle);
            res = APP_DARK_THEME;
        }
        return res;
    }

    /**
     * Syncs a screen's dialog with uiIsBackground, for example when the screen resumes. It may
     * create a new dialog, so the caller must keep the returned reference.
     */
    public static ProgressDialog checkProgressDlg(Context context, ProgressDialog progressDlg){
        if(uiIsBackground) {
            if(progressDlg == null) {
                progressDlg = AppUI.showProgressDialog(context);
            }
            else {
                progressDlg.show();
            }
        }
        else if(progressDlg != null && progressDlg.isShowing()){
            try {
                progressDlg.dismiss();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return progressDlg;
    }

    public static ProgressDialog dismissProgressDlg(ProgressDialog progressDlg) {
        uiIsBackground = false;
        if (progressDlg != null) {
            try {
                progressDlg.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Returns null so callers can write dlg = dismissProgressDlg(dlg) and drop the old
        // reference.
        return null;
    }

    /**
     * Does nothing when no view has focus, since the window token comes from the focused view.
     */
    public static void hideSoftInput(Activity activity){
        if(activity == null)
            return;
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null) {
            View focus = activity.getCurrentFocus();
            if (focus != null)
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

}
