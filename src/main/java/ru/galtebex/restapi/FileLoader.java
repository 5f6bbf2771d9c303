/*
 * Downloads a URL into a local file on a worker thread, then logs the transfer and sends a local
 * broadcast back on the thread that created the loader. execute starts a thread that runs
 * doInBackground, which copies the bytes in 4096-byte chunks and puts any failure in errorCode and
 * errorMsg instead of throwing. onPostExecute is then posted through handler. When the action is
 * "custom-event-endprogress" it also clears AppUI.uiIsBackground, so screens that call
 * AppUI.checkProgressDlg hide their progress dialog.
 */
package ru.galtebex.restapi;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

import ru.galtebex.ui.AppUI;

public class FileLoader{
    final String LOG_TAG = "MAIAMI FILELDR";
    public int errorCode = 0;
    /**
     * Same value as JsonLoader.ERR_NETWORK, so callers can test either loader's code against one
     * constant.
     */
    public static final int ERR_NETWORK = -13100;
    public String errorMsg = "";
    public URL url;
    public String fileName;
    public String action;
    public Application app;

    /**
     * The address is parsed here, so a malformed page throws to the caller before any thread
     * starts; fileName is a path handed directly to FileOutputStream.
     */
    public FileLoader(Application app, String page, String fileName, String action) throws MalformedURLException {
        this.fileName = fileName;
        this.action = action;
        this.app = app;
        url = new URL(page);
    }

    public void sendLocalBroadcast(Intent intent)
    {
        LocalBroadcastManager bcmanager = LocalBroadcastManager.getInstance(app.getApplicationContext());
        bcmanager.sendBroadcast(intent);
    }

    /**
     * Like JsonLoader's, it binds to the constructing thread, which must have a Looper.
     */
    public Handler handler = new Handler();
    /**
     * Always returns null: the outcome is left in errorCode and errorMsg, which stay 0 and "" on
     * success.
     */
    protected Void doInBackground() {
        URLConnection urlConnection;
        try {
            urlConnection = url.openConnection();
            // Connecting and each read may each wait up to 10 seconds before a
            // SocketTimeoutException reaches the first catch.
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setAllowUserInteraction(false);

            InputStream input = urlConnection.getInputStream();

            byte[] buffer = new byte[4096];
            int n = - 1;
            // The output file is opened only after the input stream is obtained, so a failed
            // connection leaves an existing file untouched.
            FileOutputStream output = new FileOutputStream(fileName);

            // read returns how many bytes it filled, or -1 at the end, and only those n bytes are
            // written; a 10000-byte body arrives as 4096, 4096 and 1808.
            while ((n = input.read(buffer)) != -1) {
                if (isCancelled()) {
                    input.close();
                    return null;
                }
                output.write(buffer, 0, n);
            }
            input.close();
            output.close();
        } catch (SocketTimeoutException e) {
            errorCode = ERR_NETWORK;
            errorMsg = "Превышение времени выполнения загрузки!";
            e.printStackTrace();
        }
        catch(IOException e) {
            errorCode = ERR_NETWORK;
            errorMsg = e.getMessage();
            // getMessage can be null; toString then gives at least the exception class name.
            if (errorMsg == null)
                errorMsg = e.toString();
            errorMsg = "Ошибка при получении файла: " + errorMsg;
            e.printStackTrace();
        }
        catch(NullPointerException e) {
            errorCode = ERR_NETWORK;
            errorMsg = "Внутренняя ошибка приложения! " + e.getMessage();
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs on handler's thread after success or failure alike; the intent carries no result, so
     * receivers must read errorCode and errorMsg from this loader.
     */
    protected void onPostExecute() {
        Log.d(LOG_TAG, "Download " + url + " to " + fileName);
        if(!TextUtils.isEmpty(action))
        {
            if("custom-event-endprogress".equals(action))
                AppUI.uiIsBackground = false;
            Intent intent = new Intent(action);
            sendLocalBroadcast(intent);
        }
    }
    boolean isCancel = false;
    boolean isCancelled() {
        return isCancel;
    }
    /**
     * Runs doInBackground on a new thread, then onPostExecute through handler.
     */
    public void execute(){

        Thread thread = new Thread() {
            @Override
            public void run() {
                doInBackground();
                handler.post(() -> {onPostExecute();
                });
            }
        };

        thread.start();
    }
}
