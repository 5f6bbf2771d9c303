/*
 * Turns text from JsonLoader into a JSONObject and records the outcome both in this instance and
 * in JsonLoader's static last-error fields, optionally showing toasts. parseContent is the entry
 * point that JsonLoader calls: it runs parse and then sends the action as a local broadcast. For
 * "custom-event-endprogress" it also clears AppUI.uiIsBackground. parse accepts bare fragments by
 * wrapping them in braces, reports a server "Error" entry, and unwraps a "response" object.
 */
package ru.galtebex.restapi;

import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import ru.galtebex.ui.AppUI;

public class JsonParser{
    public Application app;
    public String errorMsg;
    public String successMsg;
    public int errorCode;
    public boolean isToast = false;
    public String action;

    public JsonParser(Application app, boolean isToast)
    {
        this.app = app;
        this.isToast = isToast;
        errorMsg = "";
        successMsg = "";
        action = "";
        errorCode = 0;
    }

    /**
     * Unlike the first constructor, errorCode is not assigned here and keeps its default of 0.
     */
    public JsonParser(Application app, boolean isToast, String successMsg, String action)
    {
        this.app = app;
        this.isToast = isToast;
        errorMsg = "";
        this.successMsg = successMsg;
        this.action = action;
    }

    /**
     * Always returns null, so parse can return its result directly; sets ERR_JSON locally and in
     * JsonLoader's static fields.
     */
    public JSONObject setParsingError(String msg)
    {
        errorMsg = msg;
        errorCode = JsonLoader.ERR_JSON;
        JsonLoader.lastErrCode = errorCode;
        JsonLoader.lastErrMsg = errorMsg;
        if(isToast)
            AppUI.showToast(app.getApplicationContext(), errorMsg);
        return null;
    }

    public void sendLocalBroadcast(Intent intent)
    {
        LocalBroadcastManager bcmanager = LocalBroadcastManager.getInstance(app.getApplicationContext());
        bcmanager.sendBroadcast(intent);
    }

    /**
     * Returns null for empty or unparsable text, the error object when an "Error" key is present,
     * and otherwise the unwrapped "response" object or the whole object.
     */
    public JSONObject parse(String content)
    {
        if(TextUtils.isEmpty(content))
            return setParsingError("Ошибка Json! Нет данных.");
        try {
            // Работаем с JSON
            content = content.trim();

            // Accepts fragments from JsonLoader.getJsonError, e.g. "Error":{"msg":"x"} becomes
            // {"Error":{"msg":"x"}}.
            if(!content.startsWith("{"))
                content = "{" + content + "}";
            JSONObject obj = new JSONObject(content);
            if (obj.has("Error"))
            {
                JSONObject objError = obj.optJSONObject("Error");
                // An error given as plain text is its message.
                if (objError == null)
                    objError = new JSONObject().put("msg", obj.getString("Error"));
                errorMsg = objError.optString("msg");
                // A missing err_code falls back to ERR_API_ERROR; {"Error":"Denied"} yields
                // message "Denied" and that code.
                errorCode = objError.optInt("err_code", JsonLoader.ERR_API_ERROR);
                JsonLoader.lastErrMsg = errorMsg;
                JsonLoader.lastErrCode = errorCode;
                // An explicit err_code of 0 with a non-empty message is still recorded statically
                // as ERR_API_ERROR, while errorCode here stays 0.
                if(!TextUtils.isEmpty(JsonLoader.lastErrMsg) && JsonLoader.lastErrCode == 0)
                    JsonLoader.lastErrCode = JsonLoader.ERR_API_ERROR;
                if(isToast)
                    AppUI.showToast(app.getApplicationContext(), errorMsg);
                return objError;
            }
            // Clears errors left by an earlier parse, locally and statically, before the response
            // is inspected.
            errorMsg = "";
            errorCode = 0;
            JsonLoader.lastErrMsg = "";
            JsonLoader.lastErrCode = 0;
            if (obj.has("response"))
            {
                Object objResponse = obj.get("response");
                if (objResponse instanceof Integer)
                {
                    // An integer response means success only when it is 1; any other value records
                    // a parsing error, which also suppresses the success toast, yet the object is
                    // still returned.
                    if(obj.optInt("response", 0) != 1)
                        setParsingError("Недопустимый ответ сервера");
                }
                else if(objResponse instanceof JSONObject)
                    obj = (JSONObject)objResponse;
            }
            if(isToast)
            {
                if(TextUtils.isEmpty(errorMsg) && !TextUtils.isEmpty(successMsg))
                    AppUI.showToast(app.getApplicationContext(), successMsg);
            }
            return obj;

        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("JSON", content);
            // The raw content is appended so the message or toast shows what failed to parse.
            return setParsingError("Ошибка Json! Неверные данные. " + content);
        }
    }

    /**
     * The broadcast goes out whether parsing failed or not; receivers check errorMsg and
     * errorCode.
     */
    public JSONObject parseContent(String content)
    {
        JSONObject json = parse(content);
        if(!TextUtils.isEmpty(action))
        {
            if("custom-event-endprogress".equals(action))
                AppUI.uiIsBackground = false;
            Intent intent = new Intent(action);
            sendLocalBroadcast(intent);
        }
        return json;
    }
}
