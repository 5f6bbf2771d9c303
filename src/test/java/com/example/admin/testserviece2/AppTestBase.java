package com.example.admin.testserviece2;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Path;

import stub.DispatchServer;
import stub.Host;

/** Starts the stand-in server and the host for each test, and logs in as the app's user does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected DispatchServer server;
    protected Host host;

    @Before
    public void startStandIns() throws Exception {
        server = new DispatchServer(Path.of("stubs/data.txt")).start();
        host = new Host(server);
    }

    @After
    public void stopStandIns() {
        host.end();
        server.stop();
    }

    /** Taps a view of the top screen and lets the app answer. */
    protected void tap(int id) {
        host.top().findViewById(id).performClick();
        host.settle();
    }

    /** Taps the visible view of the top screen that shows this text, and lets the app answer. */
    protected void tap(String text) {
        View v = find(host.top().getWindow().getDecorView(), text);
        assertTrue("on screen: " + text, v != null);
        v.performClick();
        host.settle();
    }

    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
                View found = find(((ViewGroup) v).getChildAt(k), text);
                if (found != null) return found;
            }
        return null;
    }

    /** The text a view of the top screen shows. */
    protected String text(int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    /** Types into a search field of the top screen and taps its search button. */
    protected void search(String text, int button) {
        ((EditText) host.top().findViewById(R.id.etSearch)).setText(text);
        tap(button);
    }

    /** Taps the row of a list that shows this text. */
    protected void pick(int listId, String item) {
        ListView list = host.top().findViewById(listId);
        for (int k = 0; k < list.getAdapter().getCount(); k++)
            if (item.equals(String.valueOf(list.getAdapter().getItem(k)))) {
                shadowOf(list).performItemClick(k);
                host.settle();
                return;
            }
        throw new AssertionError("No " + item + " in the list");
    }

    /** The view of a RecyclerView's row, laid out as on screen. */
    protected View row(int recyclerId, int k) {
        RecyclerView rv = host.top().findViewById(recyclerId);
        rv.measure(0, 0);
        rv.layout(0, 0, 480, 2000);
        return rv.findViewHolderForAdapterPosition(k).itemView;
    }

    /** Presses a button of the dialog on screen (DialogInterface.BUTTON_POSITIVE...) and lets the app answer. */
    protected void answer(int button) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("a dialog is shown", d != null && d.isShowing());
        d.getButton(button).performClick();
        host.settle();
    }

    /** Presses Back on the top screen and lets the app answer. */
    protected void back() {
        host.top().onBackPressed();
        host.settle();
    }

    /** Taps a button and confirms the question it asks. */
    protected void confirmed(int button) {
        tap(button);
        answer(android.content.DialogInterface.BUTTON_POSITIVE);
    }

    /** The message of the dialog on screen, or null. */
    protected static String dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? String.valueOf(shadowOf(d).getMessage()) : null;
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Logs in from the launcher with the data file's driver and lands on MainActivity. */
    protected MainActivity login() {
        start_app_activity start = (start_app_activity) host.launch();
        ((EditText) start.findViewById(R.id.editTextLogin)).setText(server.login);
        ((EditText) start.findViewById(R.id.editTextPassword)).setText(server.password);
        start.findViewById(R.id.btnLogin).performClick();
        host.until("main screen", () -> host.top() instanceof MainActivity);
        assertTrue(host.service(MyService.class) != null);
        return (MainActivity) host.top();
    }
}
