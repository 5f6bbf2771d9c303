/*
 * Fetches a text response on a worker thread, decoding it as cp1251, and hands the text or a
 * synthetic error fragment to a JsonParser on the thread that created the loader. doInBackground
 * stores the body in content and the static lastJson, or builds an "Error" fragment with
 * getJsonError. onPostExecute, posted through handler, passes content to the parser and then drops
 * the url and parser. The static fields hold process-wide state for the last request; JsonParser
 * writes lastErrMsg and lastErrCode.
 */
package ru.galtebex.restapi;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

public class JsonLoader  {
    final String LOG_TAG = "MAIAMI JSONLDR";
    public static final int ERR_JSON = -13200;
    public static final int ERR_NETWORK = -13100;
    public static final int ERR_NULL_POINTER = -13999;
    public static final int ERR_API_ERROR = -13000;
    public static final int ERR_API_SESSION_EXPIRED = -13;

    /**
     * Holds the body of the latest successful request only; failed requests leave it unchanged.
     */
    public static String lastJson = "";
    public static String lastErrMsg = "";
    public static int lastErrCode = 0;
    /**
     * Request counter shared by all loaders; jsonCnt keeps this instance's number.
     */
    public static int lastJsonCnt = 0;
    public Handler handler = new Handler();
    int jsonCnt;
    String content;
    private URL url;
    private JsonParser jsonParser;

    public JsonLoader(String page, JsonParser jsonParser) throws MalformedURLException {
        url = new URL(page);
        this.jsonParser = jsonParser;
    }

    /**
     * Builds a fragment without outer braces, which JsonParser.parse then wraps. For example
     * ("Bad", -13100) gives "Error":{"msg":"Bad", "err_code":-13100}. Double quotes become single
     * quotes so the message cannot end the JSON string early. A code of 0 leaves out err_code,
     * which parse then reads as ERR_API_ERROR.
     */
    public String getJsonError(String errorMsg, int errCode)
    {
        if(errorMsg != null)
            errorMsg = errorMsg.replace('"', '\'');
        else
            errorMsg = "";

        if(errCode == 0)
            return "\"Error\":{\"msg\":\"" + errorMsg + "\"}";

        return "\"Error\":{\"msg\":\"" + errorMsg + "\", \"err_code\":" + errCode + "}";
    }

    protected Void doInBackground() {
        // Pre-increment, so the first request in the process gets number 1.
        jsonCnt = ++lastJsonCnt;

        try {

            URLConnection urlConnection = url.openConnection();
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setAllowUserInteraction(false);

            urlConnection.setDoOutput(true);
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "cp1251"));

            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line terminator is replaced by the system line separator, so the text
                // always ends with one; parse trims it off.
                builder.append(line).append(System.getProperty("line.separator"));
            }
            reader.close();

            // content and lastJson are both set only when the whole body was read.
            lastJson = content = builder.toString();

        }
        catch (SocketTimeoutException e)
        {
            content = getJsonError("Превышение времени выполнения запроса! Повторите попытку.", ERR_NETWORK);
            e.printStackTrace();
        }
        catch (IOException e)
        {
            content = e.getMessage();
            if(content == null)
                content = e.toString();
            content =  getJsonError("Ошибка запроса! " + content, ERR_NETWORK);
            e.printStackTrace();
        }
        catch (NullPointerException e)
        {
            content =  getJsonError("Внутренняя ошибка приложения! " + e.getMessage(), ERR_NULL_POINTER);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs on handler's thread. Clearing url and jsonParser makes the loader single-use: a later
     * run has neither.
     */
    protected void onPostExecute() {
        if(jsonParser != null)
        {
            jsonParser.parseContent(content);
            Log.d(LOG_TAG, "parseContent " + content);
        }
        url = null;
        jsonParser = null;
    }

    public void execute(){

        Thread thread = new Thread() {
            @Override
            public void run() {
                doInBackground();
                handler.post(() -> {
                    onPostExecute();
                });

            }
        };

        thread.start();
    }
}
