/*
 * Feeds JsonParser the reply shapes a server may send, bare or whole, success or error, and checks
 * the object returned, the error text and code on the parser and in JsonLoader's statics, the
 * toast and the broadcast. The last two tests run JsonLoader and FileLoader over real local
 * sockets, with waitFor polling until they report back.
 */
package ru.galtebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import ru.galtebex.restapi.FileLoader;
import ru.galtebex.restapi.JsonLoader;
import ru.galtebex.restapi.JsonParser;
import ru.galtebex.ui.AppUI;
import stub.DispatchServer;

/** ru.galtebex.restapi: the reply forms JsonParser accepts, its broadcast, and the loaders' errors. */
@RunWith(RobolectricTestRunner.class)
public class RestApiTest {
    final Application app = RuntimeEnvironment.getApplication();

    JsonParser parser() {
        // Passes false; the tests that read toasts build their parsers with true.
        return new JsonParser(app, false);
    }

    @Test
    public void bareMembersAndWholeObjectsGiveTheResponseObjectOrTheWholeObject() throws Exception {
        JsonParser p = parser();
        // Bare members may carry surrounding spaces and a trailing newline; when "response" holds
        // an object, that inner object is returned, and without a "response" member the whole
        // object is.
        assertEquals(7, p.parse(" \"response\":{\"a\":7} \n").getInt("a"));
        assertEquals(7, p.parse("{\"response\":{\"a\":7}}").getInt("a"));
        JSONObject whole = p.parse("{\"items\":[1,2]}");
        assertEquals(2, whole.getJSONArray("items").length());
        assertEquals("", p.errorMsg);
        assertEquals(0, JsonLoader.lastErrCode);
    }

    @Test
    public void anIntegerResponseOtherThanOneIsAnErrorButTheObjectComesBack() {
        JsonParser ok = parser();
        // A response of 1 is success and returns the whole object, so both response and warn stay
        // readable.
        assertEquals(1, ok.parse("\"response\":1, \"warn\":\"w\"").optInt("response"));
        assertEquals("", ok.errorMsg);

        JsonParser bad = new JsonParser(app, true, "Готово", "");
        // A response other than 1 still returns the object with its warn, while setting the error
        // text and ERR_JSON on the parser.
        JSONObject obj = bad.parse("\"response\":0, \"warn\":\"w\"");
        assertEquals("w", obj.optString("warn"));
        assertEquals("Недопустимый ответ сервера", bad.errorMsg);
        assertEquals(JsonLoader.ERR_JSON, bad.errorCode);
        assertEquals("Недопустимый ответ сервера", ShadowToast.getTextOfLatestToast());   // no success toast
    }

    @Test
    public void errorsKeepTheirCodeOrGetTheApiErrorCode() {
        JsonParser p = new JsonParser(app, true);
        // An Error member yields its inner object; a non-zero err_code becomes both the parser's
        // code and JsonLoader.lastErrCode, and with the flag true its msg is shown as a toast.
        JSONObject err = p.parse("\"Error\":{\"msg\":\"Сеанс устарел\",\"err_code\":-13}");
        assertEquals("Сеанс устарел", err.optString("msg"));
        assertEquals(-13, p.errorCode);
        assertEquals(-13, JsonLoader.lastErrCode);
        assertEquals("Сеанс устарел", ShadowToast.getTextOfLatestToast());

        // Without err_code the code falls back to ERR_API_ERROR.
        p.parse("{\"Error\":{\"msg\":\"Нет\"}}");
        assertEquals(JsonLoader.ERR_API_ERROR, p.errorCode);

        // An err_code of 0 stays 0 on the parser, while the static code still gets ERR_API_ERROR
        // and the static message the text.
        p.parse("\"Error\":{\"msg\":\"Ноль\",\"err_code\":0}");
        assertEquals(0, p.errorCode);
        assertEquals(JsonLoader.ERR_API_ERROR, JsonLoader.lastErrCode);
        assertEquals("Ноль", JsonLoader.lastErrMsg);

        // An Error given as a plain string is wrapped as an object under msg.
        err = p.parse("\"Error\":\"Нет доступа\"");
        assertEquals("Нет доступа", err.optString("msg"));
        assertEquals("Нет доступа", p.errorMsg);
        assertEquals(JsonLoader.ERR_API_ERROR, p.errorCode);
    }

    @Test
    public void emptyAndBrokenTextGiveNoObject() {
        JsonParser p = parser();
        // Empty text and invalid JSON both give null, each with its own message; the second adds
        // more text after the fixed prefix.
        assertNull(p.parse(""));
        assertEquals("Ошибка Json! Нет данных.", p.errorMsg);
        assertNull(p.parse("\"a\":"));
        assertTrue(p.errorMsg.startsWith("Ошибка Json! Неверные данные. "));
        assertEquals(JsonLoader.ERR_JSON, JsonLoader.lastErrCode);
    }

    @Test
    public void theBroadcastComesAfterParsingAndEndsTheProgress() {
        List<String> seen = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the static code at delivery, so seeing 5 proves the broadcast went out
                // after the error was stored.
                seen.add(intent.getAction() + " " + JsonLoader.lastErrCode);
            }
        }, new IntentFilter("custom-event-endprogress"));
        AppUI.uiIsBackground = true;
        new JsonParser(app, false, "", "custom-event-endprogress").parseContent("\"Error\":{\"msg\":\"x\",\"err_code\":5}");
        // LocalBroadcastManager delivers through the main looper, so nothing arrives until it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("custom-event-endprogress 5"), seen);
        assertFalse(AppUI.uiIsBackground);
    }

    void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of a 10 ms sleep, about 5 seconds, idling the main looper each round so
        // results posted to it are handled.
        for (int k = 0; k < 500 && !done.getAsBoolean(); k++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void jsonLoaderGivesTheParserANetworkErrorWhenTheServerIsUnreachable() throws Exception {
        JsonParser p = parser();
        // Port 1 on the local machine is expected to refuse the connection, which must give a
        // network error.
        new JsonLoader("http://127.0.0.1:1/news.php", p).execute();
        waitFor(() -> p.errorCode != 0);
        assertEquals(JsonLoader.ERR_NETWORK, p.errorCode);
        assertTrue(p.errorMsg, p.errorMsg.startsWith("Ошибка запроса! "));
    }

    @Test
    public void fileLoaderDownloadsOrRecordsTheNetworkError() throws Exception {
        // Seeded from stubs/data.txt relative to the working directory and listening on the port
        // the URLs below use; finally stops it so the port is free for other tests.
        DispatchServer server = new DispatchServer(Path.of("stubs/data.txt")).start();
        try {
            // The bytes, a zero among them, are served as the body of /update.apk and must arrive
            // unchanged.
            server.updateFile = new byte[]{1, 2, 3, 0, 5};
            Path file = Files.createTempFile("update", ".apk");
            List<String> seen = new ArrayList<>();
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    seen.add(intent.getAction());
                }
            }, new IntentFilter("custom-event-download"));
            FileLoader ok = new FileLoader(app, "http://127.0.0.1:8282/update.apk", file.toString(), "custom-event-download");
            ok.execute();
            waitFor(() -> !seen.isEmpty());
            assertEquals(0, ok.errorCode);
            assertArrayEquals(server.updateFile, Files.readAllBytes(file));

            // A failed download broadcasts too, so the wait is for a second delivery to the same
            // receiver.
            FileLoader bad = new FileLoader(app, "http://127.0.0.1:1/update.apk", file.toString(), "custom-event-download");
            bad.execute();
            waitFor(() -> seen.size() == 2);
            assertEquals(FileLoader.ERR_NETWORK, bad.errorCode);
            assertTrue(bad.errorMsg.startsWith("Ошибка при получении файла: "));
        } finally {
            server.stop();
        }
    }
}
