/*
 * Drives the options menu and the account screens as a user would. Each test logs in first, then
 * checks which screen opens, the texts shown and the requests the server recorded.
 */
package com.example.admin.testserviece2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.location.LocationManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.time.Duration;

/** The options menu and the account screens. */
public class AccountTest extends AppTestBase {

    @Test
    public void optionsOpenTheirScreensAndTheNewOnesReturnToMain() {
        login();
        // buttons and screens are paired by index: the k-th label must open the k-th class, so
        // both arrays must change together.
        String[] buttons = {"Информация", "Журнал заявок", "Безлимит", "Всё моё", "Терминалы оплаты", "Длина пути",
                "Закрытие района", "Настройки"};
        Class<?>[] screens = {information_activity.class, journal_of_applications_activity.class, unlimited_activity.class,
                all_is_mine_activity.class, map_terminals_activity.class, path_length_activity.class,
                area_closure_activity.class, settings_activity.class};
        for (int k = 0; k < buttons.length; k++) {
            // Back from each chosen screen must land on MainActivity, so every round opens the
            // options menu again.
            tap("Опции");
            tap(buttons[k]);
            assertEquals(screens[k], host.top().getClass());
            back();
            host.top(MainActivity.class);
        }
        // Купля-продажа is checked after the loop, straight from the main screen, and Back from it
        // must also return to MainActivity.
        tap("Купля-продажа");
        back();
        host.top(MainActivity.class);
    }

    @Test
    public void informationShowsTheAccountAndOpensPayments() {
        login();
        // The balance button is labelled with the balance itself and opens the information screen
        // whose fields are checked next.
        tap("1500р.");
        assertEquals("Версия программы: 1.0", text(R.id.tvVersion));
        assertEquals("Баланс: 1500р.", text(R.id.tvBalance));
        assertEquals("Безнал: 2000p.", text(R.id.tvNoCashBalance));
        assertEquals("Онлайн: на линии", text(R.id.tvOnline));
        assertEquals("Тариф: Эконом", text(R.id.tvTariff));
        assertEquals(2, ((RecyclerView) host.top().findViewById(R.id.rvInfo)).getAdapter().getItemCount());
        // row() measures and lays out the list before asking for a view holder, since a
        // RecyclerView that has not been laid out has no row views.
        assertEquals("Диспетчерская: +7 8482 00-00-00", ((TextView) row(R.id.rvInfo, 0)).getText().toString());
        tap("Банковские карты");
        host.top(BankCardListActivity.class);
        back();
        tap("Безналичные операции");
        host.top(NoCashOperActivity.class);
    }

    @Test
    public void journalListsPastOrders() {
        login();
        tap("Журнал заявок");
        assertEquals("16.12.2026 18:40 Ленина 1 -> Победы 10, 250 р.", ((TextView) row(R.id.rvClaim, 0)).getText().toString());
    }

    @Test
    public void pathLengthShowsTheRadiusAndSetsANewOne() {
        login();
        tap("Длина пути");
        assertTrue(((ToggleButton) host.top().findViewById(R.id.btnKm3)).isChecked());
        assertTrue(!((ToggleButton) host.top().findViewById(R.id.btnKm5)).isChecked());
        // Choosing 5 km must reach the server as radius 5, be saved under path_length, toast a
        // confirmation and close back to MainActivity.
        tap(R.id.btnKm5);
        assertEquals(5, server.radius);
        assertEquals(5, PreferenceManager.getDefaultSharedPreferences(host.app).getInt("path_length", 0));
        assertEquals("Радиус установлен.", toast());
        host.top(MainActivity.class);
    }

    @Test
    public void allIsMineSetsTheChosenOffer() {
        login();
        tap("Всё моё");
        ListView list = host.top().findViewById(R.id.lvAll);
        assertEquals(2, list.getAdapter().getCount());
        // Row index 1 is the second offer; confirming it sends all_id "2", and the negative button
        // on the success dialog leaves for MainActivity.
        shadowOf(list).performItemClick(1);
        host.settle();
        assertEquals("Включить всё моё 'Всё моё: заявки из аэропорта'?", dialog());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("2", server.last("all.set").get("all_id"));
        assertEquals("Всё моё успешно активировано! Подключено: Всё моё: заявки из аэропорта", dialog());
        answer(DialogInterface.BUTTON_NEGATIVE);
        host.top(MainActivity.class);
    }

    @Test
    public void terminalsMapLoadsForTheCurrentPosition() {
        login();
        host.location(LocationManager.GPS_PROVIDER, 53.6, 49.6, 5);
        // The clock moves 18 seconds, as in the other tests that wait for one service poll, before
        // the map screen builds its URL from lat 53.6 and lon 49.6.
        host.advance(Duration.ofSeconds(18));
        tap("Терминалы оплаты");
        WebView web = host.top().findViewById(R.id.webTerminals);
        assertEquals("http://terminals.example/terminal/?lat=53.6&lon=49.6", shadowOf(web).getLastLoadedUrl());
    }
}
