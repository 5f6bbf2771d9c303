/*
 * Covers fixing the driver's place by search, and the messaging screens: the conversation list, a
 * chat and the news. Place search rejects short input and sends the query to the server. An object
 * is fixed directly, while a street leads on to a house picker, and the fixed type and id land in
 * the server's placeType and placeId. The message tests read rows through the adapters and send
 * both by button and by the keyboard's send action, checking the server's last message.send call.
 */
package com.example.admin.testserviece2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import stub.Host;

/** Where I stand, conversations, a chat and the news. */
public class PlaceAndMessagesTest extends AppTestBase {

    @Test
    public void placeAnObjectOrAHouseOnAStreet() {
        login();
        tap("Где я стою");
        // Fewer than 3 characters only gives a toast.
        search("Во", R.id.btnSearchObj);
        assertEquals("Вы ввели менее 3х символов", toast());
        search("вокз", R.id.btnSearchObj);
        assertEquals("вокз", server.last("place.get").get("search"));
        pick(R.id.lvSearch, "Вокзал");
        // Picking an object fixes type "o" with id 1 and returns to the main screen.
        assertEquals("o", server.placeType);
        assertEquals(1, server.placeId);
        assertEquals("Ваше местоположение зафиксировано! Ваше место: Вокзал (Ленина 15)", toast());
        host.top(MainActivity.class);

        tap("Где я стою");
        search("Лен", R.id.btnSearchObj);
        pick(R.id.lvSearch, "Ленина");
        // Picking a street instead opens the house search titled with that street.
        host.top(search_house_activity.class);
        assertEquals("Ленина", ((TextView) host.top().findViewById(R.id.textViewTitle)).getText().toString());
        search("", R.id.btnSearchHouse);
        assertEquals("Введите номер дома!", toast());
        search("2", R.id.btnSearchHouse);
        pick(R.id.lvSearch, "27");
        // A house is fixed with type "h" and its id, here 103.
        assertEquals("h", server.placeType);
        assertEquals(103, server.placeId);
        host.top(MainActivity.class);
    }

    /**
     * Builds each row through the adapter's getView with no recycled view, so the rows come out
     * even if the ListView has not laid them out; each becomes "name: last message".
     */
    List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int k = 0; k < list.getAdapter().getCount(); k++) {
            android.view.View row = list.getAdapter().getView(k, null, list);
            out.add(((TextView) row.findViewById(R.id.taxi_name_user)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.taxi_body_msg)).getText());
        }
        return out;
    }

    @Test
    public void conversationsShowEachPersonsLastMessageAndOpenTheirChat() {
        login();
        tap("Сообщения (1)");
        ListView list = host.top().findViewById(R.id.lvDialog);
        // The dispatcher's row shows the latest message, and a person with no message still gets a
        // row with "-".
        assertEquals(List.of("Диспетчер: Проверил, спасибо.", "Бухгалтерия: -"), rows(list));
        // Clicking position 1 opens the chat with that person's id and name.
        shadowOf(list).performItemClick(1);
        host.settle();
        message_get_activity chat = host.top(message_get_activity.class);
        assertEquals("2", chat.getIntent().getStringExtra("userId"));
        assertEquals("Бухгалтерия", chat.getIntent().getStringExtra("userName"));
    }

    @Test
    public void withNoMessagesEveryPersonStillHasARow() {
        server.messages.clear();
        login();
        // With no messages the label carries no count.
        tap("Сообщения");
        ListView list = host.top().findViewById(R.id.lvDialog);
        assertEquals(List.of("Диспетчер: -", "Бухгалтерия: -"), rows(list));
        shadowOf(list).performItemClick(0);
        host.settle();
        assertEquals("1", host.top(message_get_activity.class).getIntent().getStringExtra("userId"));
    }

    @Test
    public void chatShowsTheConversationAndSendsMessages() {
        login();
        tap("Сообщения (1)");
        shadowOf((ListView) host.top().findViewById(R.id.lvDialog)).performItemClick(0);
        host.settle();
        message_get_activity chat = host.top(message_get_activity.class);
        RecyclerView rv = chat.findViewById(R.id.rvChat);
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals(1, rv.getAdapter().getItemViewType(0));    // to the driver: income
        assertEquals(0, rv.getAdapter().getItemViewType(1));

        tap("Отправить");
        // An empty message only gives a toast.
        assertEquals("Введите сообщение.", toast());
        EditText text = chat.findViewById(R.id.edtMessage);
        text.setText("Еду на вокзал, см. http://example.org/map");
        tap("Отправить");
        assertEquals("Еду на вокзал, см. http://example.org/map", server.last("message.send").get("message"));
        // A sent message clears the field and is added to the chat at once, and the link in it
        // becomes one URLSpan.
        assertEquals("", text.getText().toString());
        assertEquals(3, rv.getAdapter().getItemCount());
        TextView body = row(R.id.rvChat, 2).findViewById(R.id.tvBody);
        assertEquals(1, ((Spanned) body.getText()).getSpans(0, body.length(), URLSpan.class).length);

        text.setText("Спасибо");
        // The keyboard's send action sends in the same way as the button.
        text.onEditorAction(EditorInfo.IME_ACTION_SEND);
        host.settle();
        assertEquals("Спасибо", server.last("message.send").get("message"));
        assertEquals(4, rv.getAdapter().getItemCount());
    }

    @Test
    public void newsMarkTheUnreadOnes() {
        login();
        tap("Объявления (1)");
        TextView read = (TextView) row(R.id.rvNews, 0);
        TextView unread = (TextView) row(R.id.rvNews, 1);
        // Each news text is the date, a newline, then the body.
        assertEquals("15.12.2026\nИзменён тариф Эконом с 1 декабря.", read.getText().toString());
        assertEquals("17.12.2026\nСегодня вечером много заявок у вокзала.", unread.getText().toString());
        assertEquals(0, ((Spanned) read.getText()).getSpans(0, read.length(), ForegroundColorSpan.class).length);
        // Only the unread item carries a ForegroundColorSpan.
        assertEquals(1, ((Spanned) unread.getText()).getSpans(0, unread.length(), ForegroundColorSpan.class).length);
        assertTrue(Host.texts(host.top()).size() > 2);

        back();                       // news left: the main screen shows its own error
        server.sessions.clear();
        ((android.widget.Switch) host.top(MainActivity.class).findViewById(R.id.monitored_switch2)).performClick();
        host.settle();
        assertTrue(dialog().startsWith("Сеанс связи устарел"));
        // The dialog's context is unwrapped through ContextWrapper down to its Activity, which
        // must be MainActivity: the error shows on the screen that made the request, not on the
        // news screen that was left.
        android.content.Context owner = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getContext();
        while (!(owner instanceof android.app.Activity)) owner = ((android.content.ContextWrapper) owner).getBaseContext();
        assertTrue(owner instanceof MainActivity);
    }
}
