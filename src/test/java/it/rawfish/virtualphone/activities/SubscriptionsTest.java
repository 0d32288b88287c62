/*
 * Robolectric tests for buying, paying for and stopping subscriptions, run against the stub
 * backend, where no payment is ever confirmed. setUp registers and activates a fresh number,
 * requests the subscription catalogue and waits until it is stored in settings, because the
 * purchase screens build their rows from it. Tests move from screen to screen with next(), which
 * checks the recorded intent's target and builds that activity from the same intent. They drive
 * dialogs with confirm(), which presses the positive button and drains the main looper. Server
 * state is set and checked through the stub's user record, and refresh() or profile() make the app
 * fetch it again before any assertion on the screen.
 */
package it.rawfish.virtualphone.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.stripe.android.view.CardInputWidget;
import com.stripe.android.view.PaymentRelayActivity;

import it.rawfish.virtualphone.PremiumBuyPaymentActivity;
import it.rawfish.virtualphone.PremiumBuySelectPaymentActivity;
import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.TestBackend;
import it.rawfish.virtualphone.api.IAFYBackend;
import it.rawfish.virtualphone.settings.AppSettings;
import it.rawfish.virtualphone.views.SubscriptionView;
import it.rawfish.virtualphone.views.SubscriptionView.ButtonType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

import stubserver.StubServer;

/** Jobs 31-36 against the stub, where no payment can be verified: every purchase ends unpaid. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {
    /**
     * Short alias so that expected row states read as A, A, A.
     */
    private static final ButtonType A = ButtonType.ACTIVATE;
    private Context mContext;
    private StubServer.User mUser;

    @Before
    public void setUp() throws Exception {
        mContext = TestBackend.setUp();
        String number = TestBackend.newNumber();
        // as the activation step does once the number is active
        TestBackend.registerAndActivate(mContext, number).getSubscriptions();
        // get(null) stays null until the catalogue has been stored.
        TestBackend.waitFor(() -> AppSettings.instance(mContext).subscriptions.get(null) != null);
        mUser = TestBackend.server().user(number);
    }

    /**
     * Fails if the next started activity is not of the given type, then sets up that activity from
     * the exact intent so it sees the extras the previous screen put in.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Needs the latest dialog to be an AlertDialog; idling the main looper runs whatever the click
     * posted before the test goes on.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns an empty string when the latest dialog is not an AlertDialog, and also when none has
     * been shown, since null fails instanceof.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : "";
    }

    private static View last(View group) {
        // Used where the button to press is the final view in its box.
        return ((ViewGroup) group).getChildAt(((ViewGroup) group).getChildCount() - 1);
    }

    /** The catalogue's rows (plans 3, 4, 5 of the stub) by their button. */
    private static ButtonType[] states(Activity buy) {
        // One entry per catalogue row, in row order, so with three plans the array has length
        // three.
        ViewGroup rows = buy.findViewById(R.id.group_subscriptions);
        ButtonType[] states = new ButtonType[rows.getChildCount()];
        for (int i = 0; i < states.length; i++) {
            states[i] = ((SubscriptionView) rows.getChildAt(i)).getButtonType();
        }
        return states;
    }

    /**
     * Presses the activate button inside the row at the 0-based index, whatever state that button
     * shows.
     */
    private static void tap(Activity buy, int row) {
        ((ViewGroup) buy.findViewById(R.id.group_subscriptions)).getChildAt(row)
                .findViewById(R.id.button_subscription_activate).performClick();
    }

    /** The screen shown again asks for the profile; waits until the rows read as expected. */
    private static void refresh(ActivityController<BuyNewActivity> buy, ButtonType... expected) throws Exception {
        // Pause then resume makes the screen request the profile again; the wait compares the
        // whole array, so it keeps polling until every row matches.
        buy.pause().resume();
        TestBackend.waitFor(() -> Arrays.equals(expected, states(buy.get())));
    }

    private void profile() throws Exception {
        // Asks for the profile directly and waits until the stored payment type equals the stub's;
        // the default -1 keeps an unset value from matching.
        IAFYBackend.instance(mContext).getUserProfile();
        TestBackend.waitFor(() -> AppSettings.instance(mContext).profilePaymentType.get(-1) == mUser.paymentType);
    }

    /** Premium 1 year: the choice of payment and invoice, then the payment screen it opens. */
    private static PremiumBuyPaymentActivity selectPayment(int payment, int invoice) {
        // payment and invoice are radio button ids, for example R.id.radio_card and
        // R.id.radio_fattura_no.
        PremiumBuySelectPaymentActivity select = Robolectric.buildActivity(PremiumBuySelectPaymentActivity.class).setup().get();
        ((RadioButton) select.findViewById(payment)).setChecked(true);
        ((RadioButton) select.findViewById(invoice)).setChecked(true);
        // The continue button is the last view in the parent of the invoice radio group.
        last((View) select.findViewById(R.id.radio_group_fattura).getParent()).performClick();
        return next(select, PremiumBuyPaymentActivity.class);
    }

    @Test
    public void catalogueShowsPaidPlansWithTheButtonOfTheUsersLicence() throws Exception {
        ActivityController<BuyNewActivity> buy = Robolectric.buildActivity(BuyNewActivity.class).setup();
        // With the licence the new user starts with, every row offers activation.
        refresh(buy, A, A, A);
        assertEquals("IAFY Basic", ((TextView) buy.get().findViewById(R.id.text_subscription_name)).getText().toString());
        tap(buy.get(), 1);
        // Row 1 opens the card form with plan type 4 in the extra, while row 2 opens the payment
        // selection instead.
        assertEquals(4, shadowOf(buy.get()).getNextStartedActivity().getIntExtra(PaymentInfoActivity.EXTRA_SUBSCRIPTION_TYPE, -1));
        tap(buy.get(), 2);
        next(buy.get(), PremiumBuySelectPaymentActivity.class);

        // Licence 4 and renewable turns that row's button into deactivate; tapping another plan
        // then only shows the error dialog and starts nothing.
        mUser.licenceType = 4;
        mUser.isRenewable = 1;
        refresh(buy, A, ButtonType.DEACTIVATE, A);
        tap(buy.get(), 2);
        assertEquals(buy.get().getString(R.string.error_you_have_to_deactivate), dialogMessage());
        assertNull(shadowOf(buy.get()).getNextStartedActivity());

        // Licence 5 with purchaseStatus 1 shows VERIFY; sending a CRO through the bank transfer
        // screen moves it to VERIFIED, and purchaseStatus 2 moves it to ACTIVATED.
        mUser.licenceType = 5;
        mUser.purchaseStatus = 1;
        refresh(buy, A, A, ButtonType.VERIFY);
        tap(buy.get(), 2);
        BankTransferActivity bank = next(buy.get(), BankTransferActivity.class);
        ((EditText) bank.findViewById(R.id.edit_cro)).setText("CRO1234567890");
        bank.findViewById(R.id.button_send_cro).performClick();
        TestBackend.waitFor(bank::isFinishing);
        refresh(buy, A, A, ButtonType.VERIFIED);
        mUser.purchaseStatus = 2;
        refresh(buy, A, A, ButtonType.ACTIVATED);

        // the older list screen: paid plans by price, the first one chosen
        RadioGroup plans = Robolectric.buildActivity(BuyActivity.class).setup().get().findViewById(R.id.radio_group);
        assertEquals(3, plans.getChildCount());
        assertTrue(((RadioButton) plans.getChildAt(0)).isChecked());
        assertTrue(((RadioButton) plans.getChildAt(2)).getText().toString().startsWith("IAFY Premium 1 Anno: 24.99"));
    }

    @Test
    public void cardPaymentHandsTheSecretToStripeAndEndsUnpaid() throws Exception {
        BuyNewActivity buy = Robolectric.buildActivity(BuyNewActivity.class).setup().get();
        tap(buy, 1);
        // Row 1 leads straight to the card form.
        PaymentInfoActivity pay = next(buy, PaymentInfoActivity.class);
        CardInputWidget card = pay.findViewById(R.id.cardInputWidget);
        card.setCardNumber("4242424242424242");
        card.setExpiryDate(12, 2040);
        card.setCvcCode("123");
        CheckBox conditions = pay.findViewById(R.id.checkbox_conditions);
        View button = pay.findViewById(R.id.button_subscription_activate);
        // The first click, with conditions unchecked, only puts the required-field error on the
        // checkbox.
        button.performClick();
        assertEquals(pay.getString(R.string.error_required_field), conditions.getError().toString());

        conditions.setChecked(true);
        button.performClick();
        // The payment is created only after the confirmation dialog is accepted; the stub then
        // holds one pending payment.
        confirm();
        TestBackend.waitFor(() -> mUser.pendingPayments.size() == 1);
        // Stripe can't be reached: its relay screen carries the error back
        ShadowActivity.IntentForResult[] started = {null};
        // The one-element array lets the lambda keep the matched intent; other started activities
        // are popped and skipped until the relay one appears.
        TestBackend.waitFor(() -> (started[0] = shadowOf(pay).getNextStartedActivityForResult()) != null
                && started[0].intent.getComponent().getClassName().equals(PaymentRelayActivity.class.getName()));
        PaymentRelayActivity relay = Robolectric.buildActivity(PaymentRelayActivity.class, started[0].intent).setup().get();
        // The two activities are built separately, so the relay's result is handed back to the
        // payment screen by hand.
        shadowOf(pay).receiveResult(started[0].intent, shadowOf(relay).getResultCode(), shadowOf(relay).getResultIntent());
        assertTrue(dialogMessage().contains("APIConnectionException"));
        confirm();
        // the KO report names the secret that the server handed out
        TestBackend.waitFor(() -> mUser.pendingPayments.isEmpty() && pay.isFinishing());
        // The licence type stays 3, unchanged by the failed payment.
        assertEquals(3, mUser.licenceType);
    }

    @Test
    public void cardPaymentByALocaleWithoutCountryOutlivesARecreationWhileStripeIsOpen() throws Exception {
        // A controller of its own, built from the payment screen's intent, so that this screen can
        // be recreated later.
        ActivityController<PremiumBuyPaymentActivity> pay = Robolectric.buildActivity(PremiumBuyPaymentActivity.class,
                selectPayment(R.id.radio_card, R.id.radio_fattura_no).getIntent()).setup();
        CardInputWidget card = pay.get().findViewById(R.id.cardInputWidget);
        card.setCardNumber("4242424242424242");
        card.setExpiryDate(12, 2040);
        card.setCvcCode("123");
        ((CheckBox) pay.get().findViewById(R.id.checkbox_conditions_2)).setChecked(true);
        // The last view in the card box is the pay button, which shows the confirmation dialog.
        last(pay.get().findViewById(R.id.box_card)).performClick();
        ShadowActivity.IntentForResult[] started = {null};
        Locale locale = Locale.getDefault();
        // Locale.ENGLISH has no country; the default is swapped only around the step that starts
        // the payment and is restored in finally so later tests keep their locale.
        Locale.setDefault(Locale.ENGLISH);
        try {
            confirm();
            TestBackend.waitFor(() -> (started[0] = shadowOf(pay.get()).getNextStartedActivityForResult()) != null
                    && started[0].intent.getComponent().getClassName().equals(PaymentRelayActivity.class.getName()));
        } finally {
            Locale.setDefault(locale);
        }
        PaymentRelayActivity relay = Robolectric.buildActivity(PaymentRelayActivity.class, started[0].intent).setup().get();
        // turned while Stripe's screen is open, then its answer comes to the new screen
        pay.recreate();
        // The result goes to the recreated instance with the original request code, as it would
        // after a rotation.
        shadowOf(pay.get()).callOnActivityResult(started[0].requestCode, shadowOf(relay).getResultCode(), shadowOf(relay).getResultIntent());
        assertTrue(dialogMessage().contains("APIConnectionException"));
        confirm();
        // The pending payment is cleared even though the result reached a different instance from
        // the one that started it.
        TestBackend.waitFor(() -> mUser.pendingPayments.isEmpty() && pay.get().isFinishing());
    }

    @Test
    public void payPalCheckoutEndsOnTheFailurePageUnpaid() throws Exception {
        PremiumBuyPaymentActivity pay = selectPayment(R.id.radio_paypal, R.id.radio_fattura_no);
        // With no invoice chosen, the invoice data link stays hidden.
        assertEquals(View.GONE, pay.findViewById(R.id.inserisci_dati_fatturazione).getVisibility());
        ((CheckBox) pay.findViewById(R.id.checkbox_conditions)).setChecked(true);
        last(pay.findViewById(R.id.box_paypal)).performClick();
        // The payment screen finishes as soon as it hands over to the web screen.
        assertTrue(pay.isFinishing());
        PayPalWebActivity web = next(pay, PayPalWebActivity.class);
        WebView view = web.findViewById(R.id.webview);
        String url = shadowOf(view).getLastLoadedUrl();
        // The web screen loads the PayPal URL that the catalogue stores for plan 5.
        assertEquals(AppSettings.instance(mContext).findSubscription(5).URLPP, url);
        // the WebView's part: follow the page to where it ends
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        // getResponseCode sends the request and follows redirects, so getURL then gives the page
        // the checkout ends on.
        page.getResponseCode();
        // The client decides from that final URL; here it shows the error toast and closes the
        // screen.
        shadowOf(view).getWebViewClient().onPageFinished(view, page.getURL().toString());
        assertEquals(web.getString(R.string.toast_payment_paypal_error), ShadowToast.getTextOfLatestToast());
        assertTrue(web.isFinishing());
        assertEquals(3, mUser.licenceType);
    }

    @Test
    public void payPalPageKeepsWhereItGotWhileTheScreenWasOff() {
        ActivityController<PayPalWebActivity> web = Robolectric.buildActivity(PayPalWebActivity.class,
                new Intent().putExtra(PayPalWebActivity.EXTRA_URL, "https://paypal.example/checkout")).setup();
        WebView view = web.get().findViewById(R.id.webview);
        // the shadow keeps no history of its own: the pages as the WebView would list them
        shadowOf(view).pushEntryToHistory("https://paypal.example/checkout");
        // A page loaded while paused must still be the one shown after resume, not the start URL
        // loaded again.
        web.pause();
        view.loadUrl("https://paypal.example/checkout/review");
        shadowOf(view).pushEntryToHistory("https://paypal.example/checkout/review");
        web.resume();
        assertEquals("https://paypal.example/checkout/review", view.getUrl());
    }

    @Test
    public void bankTransferRefusesAShortCroAndLeavesAValidOneAwaitingVerification() throws Exception {
        PremiumBuyPaymentActivity pay = selectPayment(R.id.radio_bonifico, R.id.radio_fattura_no);
        EditText cro = pay.findViewById(R.id.edit_cro);
        // The padded, short code only sets the field error; nothing reaches the server.
        cro.setText(" CRO123456   ");
        pay.findViewById(R.id.button_send_cro).performClick();
        assertEquals(pay.getString(R.string.error_cro_not_valid), cro.getError().toString());

        // A valid CRO is stored on the server as btTrn with purchaseStatus 1 while the licence
        // stays 3, and the app records that it has a CRO.
        cro.setText("CRO1234567890");
        pay.findViewById(R.id.button_send_cro).performClick();
        TestBackend.waitFor(pay::isFinishing);
        assertEquals("CRO1234567890", mUser.btTrn);
        assertEquals(1, mUser.purchaseStatus);
        assertEquals(3, mUser.licenceType);
        assertTrue(AppSettings.instance(mContext).profileHasCro.get(false));
    }

    @Test
    public void invoiceDataReachTheServerOnlyWhenComplete() throws Exception {
        PremiumBuyPaymentActivity pay = selectPayment(R.id.radio_card, R.id.radio_fattura_si);
        // With card and invoice chosen, the link opens the invoice form.
        pay.findViewById(R.id.inserisci_dati_fatturazione).performClick();
        ViewGroup form = pay.findViewById(R.id.box_dati_fattura);
        assertEquals(View.VISIBLE, form.getVisibility());
        int[] fields = {R.id.edit_ragione_sociale, R.id.edit_iva, R.id.edit_cf, R.id.edit_via, R.id.edit_civico,
                R.id.edit_cap, R.id.edit_citta, R.id.edit_provincia, R.id.edit_sdi};
        // Fills every field but the last, edit_sdi, with v0, v1 and so on.
        for (int i = 0; i < fields.length - 1; i++) {
            ((EditText) pay.findViewById(fields[i])).setText("v" + i);
        }
        // The send button is the last view of the form's last child.
        View send = last(last(form));
        send.performClick();
        // With edit_sdi empty, sending is refused with a dialog.
        assertTrue(dialogMessage().startsWith("Per richiedere la fattura"));

        ((EditText) pay.findViewById(R.id.edit_sdi)).setText("ABC1234");
        send.performClick();
        // Once complete, the form reaches the server, stored by key: the first field as
        // ragioneSociale and the SDI field as sdipec.
        TestBackend.waitFor(() -> mUser.invoice != null && dialogMessage().contains("successo"));
        assertEquals("v0", mUser.invoice.get("ragioneSociale"));
        assertEquals("ABC1234", mUser.invoice.get("sdipec"));
    }

    @Test
    public void stoppingRenewalReachesTheServerOrThePayPalAutopayPage() throws Exception {
        // A renewable licence 4 with paymentType 1; profile() makes the app store that payment
        // type before the screen is built.
        mUser.licenceType = 4;
        mUser.isRenewable = 1;
        mUser.paymentType = 1;
        profile();
        ActivityController<BuyNewActivity> buy = Robolectric.buildActivity(BuyNewActivity.class).setup();
        refresh(buy, A, ButtonType.DEACTIVATE, A);
        tap(buy.get(), 1);
        // For paymentType 1, confirming opens the PayPal autopay page, and the server keeps the
        // plan renewable.
        confirm();
        assertEquals("https://www.paypal.com/myaccount/autopay",
                shadowOf(buy.get()).getNextStartedActivity().getStringExtra(PayPalWebActivity.EXTRA_URL));
        assertEquals(1, mUser.isRenewable);

        // With paymentType 2 the same confirmation reaches the server, which clears isRenewable,
        // and the row goes back to ACTIVATE.
        mUser.paymentType = 2;
        profile();
        buy = Robolectric.buildActivity(BuyNewActivity.class).setup();
        refresh(buy, A, ButtonType.DEACTIVATE, A);
        tap(buy.get(), 1);
        confirm();
        refresh(buy, A, A, A);
        assertEquals(0, mUser.isRenewable);
    }
}
