/*
 * Walks the driver's money screens from the account page: moving non-cash funds to the balance,
 * paying rent, withdrawing to a card, and listing, adding, deleting and paying with bound cards.
 * Tests type into fields with type, tap by label and answer dialogs. They then check both the
 * screen and the fake server's fields (noCash, rent, billingPaid) and its last calls. Billing
 * declines until a test sets billingPaid, so the card paths are first seen failing with the bank's
 * refusal and then succeeding.
 */
package com.example.admin.testserviece2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.time.Duration;

/** The non-cash balance, payments and bank cards (billing answers unpaid unless a test pays). */
public class PaymentsTest extends AppTestBase {

    /**
     * Settling after setText lets whatever reacts to the new text, such as the note line, the card
     * formatting or a card lookup, finish before the next check.
     */
    void type(int id, String text) {
        ((EditText) host.top().findViewById(id)).setText(text);
        host.settle();
    }

    /**
     * Opens the non-cash menu from the main screen's balance label "1500р.".
     */
    void noCashMenu() {
        login();
        tap("1500р.");
        tap("Безналичные операции");
        host.top(NoCashOperActivity.class);
    }

    @Test
    public void paymentsOpenOnlyWhenTheBalanceCoversThemAndRentOnlyForRenters() {
        // 100 on the non-cash account is below the 300 minimum for a withdrawal, so that path is
        // refused, while a renter still gets the rent button.
        server.noCash = 100;
        noCashMenu();
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.btnPayToCarRent).getVisibility());
        tap("Вывести на карту");
        assertEquals("На безналичном счете недостаточно средств! Сумма безнала для вывода должна быть от 300 руб.", dialog());
        answer(DialogInterface.BUTTON_NEGATIVE);
        tap("Оплатить аренду");
        host.top(PayToRentActivity.class);

        // With rent set to 0 the rent button is hidden, but only once the account page has
        // reloaded.
        server.rent = 0;
        back();
        back();          // back to the account, which reloads it
        tap("Безналичные операции");
        assertEquals(View.GONE, host.top().findViewById(R.id.btnPayToCarRent).getVisibility());
    }

    @Test
    public void payToBalanceChecksTheSumAndMovesIt() {
        noCashMenu();
        tap("Перевести на баланс");
        assertEquals("Баланс: 1500р.\nБезналичный баланс: 2000 руб.", text(R.id.tvPayInfo));
        // A sum above the non-cash 2000 is flagged in the note line while typing, before any tap.
        type(R.id.edtPaySum, "2500");
        assertEquals("Сумма должна быть не больше 2000 руб.", text(R.id.tvPayNote));
        type(R.id.edtPaySum, "0");
        // A sum of 0 passes the live note but is refused by a dialog on tap.
        tap("Перевести");
        assertEquals("Сумма должна быть не меньше 1 руб.", dialog());
        answer(DialogInterface.BUTTON_NEGATIVE);
        type(R.id.edtPaySum, "500");
        host.advance(Duration.ofSeconds(2));     // a second tap within 2 s is ignored
        tap("Перевести");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("500", server.last("pay.toBalance").get("p"));
        assertEquals("Переведено на баланс 500 руб.", dialog());
        answer(DialogInterface.BUTTON_POSITIVE);
        host.top(information_activity.class);
        // Balance 1500 + 500 = 2000, and non-cash 2000 - 500 = 1500.
        assertEquals("Баланс: 2000р.", text(R.id.tvBalance));
        assertEquals("Безнал: 1500p.", text(R.id.tvNoCashBalance));
    }

    @Test
    public void payToRentTakesMultiplesOfFifty() {
        noCashMenu();
        tap("Оплатить аренду");
        // The sum starts filled with the whole non-cash 2000.
        assertEquals("2000", text(R.id.edtPaySum));
        type(R.id.edtPaySum, "120");
        tap("Оплатить");
        assertEquals("Сумма должна быть кратна 50 руб.", dialog());
        answer(DialogInterface.BUTTON_NEGATIVE);
        // After the refusal, 120 is rounded down to the nearest multiple of 50, giving 100.
        assertEquals("100", text(R.id.edtPaySum));
        host.advance(Duration.ofSeconds(2));
        tap("Оплатить");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("100", server.last("pay.toRent").get("p"));
        // Non-cash 2000 - 100 = 1900.
        assertEquals(1900, server.noCash);
        assertEquals("Аренда оплачена: 100 руб.", dialog());
    }

    @Test
    public void payToCardChecksTheCardAndLimitsAndShowsTheCommission() {
        noCashMenu();
        tap("Вывести на карту");
        type(R.id.edtCardNum, "4000000000000001");
        // The number is shown in groups of four; this one fails the number check.
        assertEquals("4000 0000 0000 0001", text(R.id.edtCardNum));
        assertEquals("Неверный номер карты.", text(R.id.tvPayNote));
        type(R.id.edtCardNum, "4000000000000002");
        // A number that passes is looked up with pay.cardInfo, sent without spaces.
        assertEquals("4000000000000002", server.last("pay.cardInfo").get("card"));
        type(R.id.edtPaySum, "100");
        assertEquals("Сумма вывода должна быть не меньше 300 руб.", text(R.id.tvPayNote));
        type(R.id.edtPaySum, "1000");
        // The commission is 30 on 1000 here, as it is 3 on 100 and 6 on 200 in the bound-card
        // test, i.e. 3 percent; the total is 1000 + 30 = 1030.
        assertEquals("Комиссия банка: 30 руб. Всего спишется: 1030 руб.", text(R.id.tvPayNote));
        tap("Вывести");
        assertEquals("Вы действительно хотите вывести 1000 руб. c комиссией банка 30 руб. (Итого спишется с безнала 1030 руб.) ?", dialog());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Платёж не выполнен: банк отклонил операцию.", dialog());
        // A declined withdrawal leaves the non-cash amount at 2000.
        assertEquals(2000, server.noCash);

        answer(DialogInterface.BUTTON_NEGATIVE);
        server.billingPaid = true;
        tap("Вывести");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Выведено на карту 1000 руб.", dialog());
        // 2000 - 1030 = 970 once billing pays.
        assertEquals(970, server.noCash);
    }

    void cardList() {
        login();
        tap("1500р.");
        tap("Банковские карты");
        host.top(BankCardListActivity.class);
    }

    /**
     * The k-th item view of the rvBankCard recycler.
     */
    View card(int k) {
        return row(R.id.rvBankCard, k);
    }

    @Test
    public void boundCardsAreListedAndDeleted() {
        cardList();
        assertEquals("4276 **** **** 1234", ((TextView) card(0).findViewById(R.id.tvCardCode)).getText().toString());
        card(0).findViewById(R.id.imgDelete).performClick();
        host.settle();
        assertEquals("Удалить карту?", dialog());
        answer(DialogInterface.BUTTON_POSITIVE);
        // The delete unbinds card b-1; with the only card gone, the empty-list text replaces the
        // list.
        assertEquals("b-1", server.last("pay.unBind").get("b"));
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.tvEmptyListInfo).getVisibility());
        assertEquals(View.GONE, host.top().findViewById(R.id.rvBankCard).getVisibility());
    }

    @Test
    public void aNewCardIsRegisteredThroughTheBanksForm() {
        cardList();
        tap("Добавить карту");
        // While billing declines, adding a card stops at the bank's refusal and opens no form.
        assertEquals("Платёж не выполнен: банк отклонил операцию.", dialog());
        answer(DialogInterface.BUTTON_NEGATIVE);

        server.billingPaid = true;
        tap("Добавить карту");
        BankCardNewActivity form = host.top(BankCardNewActivity.class);
        WebView web = form.findViewById(R.id.webView);
        // The bank form loads in the WebView with an id in its query.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://127.0.0.1:8282/bank/form?id="));
        // Feeding the client the bank's finish-page URL completes registration: the app sends
        // pay.refund with BankCardNewActivity.sberId and reports success.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "https://securepayments.sberbank.ru/payment/merchants/taximaimi/finish.html?orderId=1");
        host.settle();
        assertEquals(BankCardNewActivity.sberId, server.last("pay.refund").get("id"));
        assertEquals("Карта зарегистрирована в Сбербанке.", dialog());
        answer(DialogInterface.BUTTON_POSITIVE);
        host.top(BankCardListActivity.class);
        // Back on the list, the new card makes two items.
        assertEquals(2, ((RecyclerView) host.top().findViewById(R.id.rvBankCard)).getAdapter().getItemCount());
    }

    @Test
    public void payingWithABoundCardShowsTheCommissionAndTheResult() {
        cardList();
        card(0).performClick();
        host.settle();
        host.top(BankCardPaymentActivity.class);
        // The default sum is 100 with commission 3, credit 97; typing 200 gives commission 6,
        // credit 194.
        assertEquals("Комиссия: 3 руб. На баланс поступит: 97 руб.", text(R.id.tvPayNote));
        type(R.id.edtPaySum, "200");
        assertEquals("Комиссия: 6 руб. На баланс поступит: 194 руб.", text(R.id.tvPayNote));
        tap("Оплатить");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("b-1", server.last("pay.payment").get("b"));
        assertEquals("Платёж не выполнен: банк отклонил операцию.", dialog());

        answer(DialogInterface.BUTTON_NEGATIVE);
        server.billingPaid = true;
        tap("Оплатить");
        answer(DialogInterface.BUTTON_POSITIVE);
        // Balance 1500 + 194 = 1694.
        assertEquals("Платёж выполнен. Баланс: 1694р.", dialog());
    }
}
