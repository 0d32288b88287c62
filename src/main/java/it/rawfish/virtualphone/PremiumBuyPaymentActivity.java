/*
 * Activity that takes payment for a subscription by one of three routes, chosen by an intent
 * extra: submitting a bank transfer reference, opening a PayPal web page, or paying by card
 * through Stripe. onCreate reads the subscription and backend endpoint from settings, shows the
 * matching box, and restores the Stripe client after a recreation. The card route runs in order:
 * validateAndPayWithStripe stores the card params, startCheckout fetches a publishable key and
 * client secret with OkHttp, onPaymentSuccess builds the Stripe client and confirms,
 * onActivityResult hands the result to PaymentResultCallback, and displayAlert leads to
 * sendPaymentConfirmationToServer, which reports the outcome to the backend. A separate
 * invoice-data form posts its fields through Volley with the same custom headers.
 */
package it.rawfish.virtualphone;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.PaymentIntentResult;
import com.stripe.android.Stripe;
import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.PaymentIntent;
import com.stripe.android.model.PaymentMethodCreateParams;
import com.stripe.android.model.StripeIntent;
import com.stripe.android.view.CardInputWidget;

import it.rawfish.virtualphone.activities.IAFYActivity;
import it.rawfish.virtualphone.activities.PayPalWebActivity;
import it.rawfish.virtualphone.api.IAFYBackend;
import it.rawfish.virtualphone.api.Subscription;
import it.rawfish.virtualphone.settings.AppSettings;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses showProgressDialog and dismissProgressDialog from IAFYActivity to cover the time the bank
 * transfer and card requests are in flight.
 */
public class PremiumBuyPaymentActivity extends IAFYActivity {

    /**
     * Despite its key text, the value selects the payment method, not the subscription: "CARD",
     * "PAYPAL" or "BONIFICO". Any other value leaves all three boxes hidden.
     */
    public static final String EXTRA_PAYMENT_TYPE = "extra_subscription_type";

    CardInputWidget cardInputWidget;
    /**
     * Stays null until the checkout response arrives or onCreate rebuilds it from saved state.
     */
    private Stripe stripe;
    /**
     * Set as a side effect of the check in validateAndPayWithStripe and read later in
     * onPaymentSuccess, so it must be filled before startCheckout runs.
     */
    PaymentMethodCreateParams params;
    private OkHttpClient httpClient = new OkHttpClient();
    /**
     * Used first to confirm the payment and then to identify it in the OK/KO reports sent by
     * sendPaymentConfirmationToServer.
     */
    private String paymentIntentClientSecret;
    /**
     * Comes from the checkout response, not from the app, and is kept in saved state so the client
     * can be rebuilt.
     */
    private String stripePublishableKey;
    private TelephonyManager mTelephonyManager;
    /**
     * Static, so every instance shares it. Each onCreate overwrites it from the "EndPointGive"
     * preference.
     */
    private static String BACKEND_URL = "";
    private static String CHECKOUT_URL = "";
    /**
     * Header names shared by the Volley invoice request and the OkHttp checkout request, so both
     * calls present the same device and account context.
     */
    private static final String HEADER_PLATFORM_TYPE = "platformType";
    private static final String HEADER_MNC = "mnc";
    private static final String HEADER_MCC = "mcc";
    private static final String HEADER_LOCALE = "locale";
    private static final String HEADER_CURRENCY = "currency";
    private static final String HEADER_AGENT_ID = "agentID";
    private static final String HEADER_PERSONAL_AUTH_KEY = "personalAuthKey";
    private static final String PLATFORM_TYPE_ANDROID = "1";
    private ProgressBar loading;

    private CheckBox mCheckBoxConditions;
    private CheckBox mCheckBoxConditions2;
    private TextView mText;

    private Subscription mSubscription;
    private Preferenze mPref;

    private LinearLayout BonificoBox;
    private LinearLayout PayPalBox;
    private LinearLayout CardBox;
    private Button mButtonSend;
    private EditText mEditCro;

    private LinearLayout DatiBox;
    private EditText mRagSociale;
    private EditText mPartitaIVA;
    private EditText mCF;
    private EditText mVia;
    private EditText mCivico;
    private EditText mCap;
    private EditText mCitta;
    private EditText mProvincia;
    private EditText mSDI;
    private TextView InserisciDati;

    /**
     * The string passed here becomes the payment-method selector. The subscription itself is
     * looked up again in onCreate.
     */
    public static void startActivity(Context context, String subscriptionType) {
        Intent intent = new Intent(context, PremiumBuyPaymentActivity.class);
        intent.putExtra(EXTRA_PAYMENT_TYPE, subscriptionType);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium_buy_payment);

        // Looked up by a fixed id whatever extra was passed. Its Type feeds the checkout URL and
        // the OK/KO reports, and its URLPP feeds the PayPal page.
        mSubscription = AppSettings.instance(this).findSubscription(5);

        mPref = new Preferenze(this);

        BACKEND_URL = mPref.getStringByLabel("EndPointGive");

        // The subscription type is appended unencoded as the st query parameter, so the backend
        // picks the amount from it.
        CHECKOUT_URL = BACKEND_URL + "/purchaseCC4AppGetData?st=" + mSubscription.Type;

        Log.d("Stripe_URL","Url: " + CHECKOUT_URL);

        // The telephony service supplies the SIM state and operator code that both request
        // builders turn into mcc/mnc headers.
        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        cardInputWidget = (CardInputWidget) findViewById(R.id.cardInputWidget);
        mPref = new Preferenze(this);

        BonificoBox = (LinearLayout) findViewById(R.id.box_bonifico);
        PayPalBox = (LinearLayout) findViewById(R.id.box_paypal);
        CardBox = (LinearLayout) findViewById(R.id.box_card);

        DatiBox = (LinearLayout) findViewById(R.id.box_dati_fattura);

        mRagSociale = (EditText) findViewById(R.id.edit_ragione_sociale);
        mPartitaIVA = (EditText) findViewById(R.id.edit_iva);
        mCF = (EditText) findViewById(R.id.edit_cf);
        mVia = (EditText) findViewById(R.id.edit_via);
        mCivico = (EditText) findViewById(R.id.edit_civico);
        mCap = (EditText) findViewById(R.id.edit_cap);
        mCitta = (EditText) findViewById(R.id.edit_citta);
        mProvincia = (EditText) findViewById(R.id.edit_provincia);
        mSDI = (EditText) findViewById(R.id.edit_sdi);

        loading = (ProgressBar) findViewById(R.id.loading);
        mCheckBoxConditions = (CheckBox) findViewById(R.id.checkbox_conditions);
        mCheckBoxConditions2 = (CheckBox) findViewById(R.id.checkbox_conditions_2);

        mCheckBoxConditions.setText(Html.fromHtml(getString(R.string.text_privacy_checkbox)));
        mCheckBoxConditions.setMovementMethod(LinkMovementMethod.getInstance());

        mCheckBoxConditions2.setText(Html.fromHtml(getString(R.string.text_privacy_checkbox)));
        mCheckBoxConditions2.setMovementMethod(LinkMovementMethod.getInstance());
        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Only one box becomes visible. The payment buttons inside the hidden boxes are never
        // reachable for the other methods.
        String payment_type = getIntent().getStringExtra(EXTRA_PAYMENT_TYPE);
        if (!payment_type.equals("")){
            switch (payment_type){
                case "CARD":
                    CardBox.setVisibility(View.VISIBLE);
                    break;
                case "PAYPAL":
                    PayPalBox.setVisibility(View.VISIBLE);
                    break;
                case "BONIFICO":
                    BonificoBox.setVisibility(View.VISIBLE);
                    break;
            }
        }


        mText = (TextView) findViewById(R.id.group_bank_transfer);
        mEditCro = (EditText) findViewById(R.id.edit_cro);
        mButtonSend = (Button) findViewById(R.id.button_send_cro);
        InserisciDati = (TextView) findViewById(R.id.inserisci_dati_fatturazione);
        // The invoice-form link appears only when the stored flag is exactly "OK". Any other
        // value, including a differently cased one, hides it.
        if (mPref.getStringByLabel("RichiestaFattura").equals("OK")){
            InserisciDati.setVisibility(View.VISIBLE);
        }else{
            InserisciDati.setVisibility(View.GONE);
        }

        // Recreated while Stripe's card authentication was open: its result needs the client again
        if (savedInstanceState != null && savedInstanceState.getString("stripePublishableKey") != null) {
            stripePublishableKey = savedInstanceState.getString("stripePublishableKey");
            paymentIntentClientSecret = savedInstanceState.getString("paymentIntentClientSecret");
            stripe = new Stripe(getApplicationContext(), stripePublishableKey);
        }
    }

    /**
     * Before checkout both values are null. That makes the null check on the key in onCreate skip
     * the restore, so a recreation then leaves stripe null.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("stripePublishableKey", stripePublishableKey);
        outState.putString("paymentIntentClientSecret", paymentIntentClientSecret);
    }

    /**
     * Takes a View so it can serve as a click handler. Only visibility changes, so fields already
     * typed keep their text while the form is closed.
     */
    public void ActionApriForm(View view){
        DatiBox.setVisibility(View.VISIBLE);
    }

    public void ActionChiudiForm(View view){
        DatiBox.setVisibility(View.GONE);
    }
    /**
     * Lets a tap on an empty area dismiss the soft keyboard left open by the form fields.
     */
    public void ActionBlank(View view){
        hideKeyboard(this);
    }

    /**
     * Static so any activity can use it. A flags value of 0 means the keyboard is hidden without
     * extra conditions.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Collects the nine invoice fields, refuses to send unless all are filled, then POSTs them as
     * one JSON object to the "EndPointGive" endpoint plus "/sendInvoiceData". Both the success and
     * the error dialog close the form when dismissed with OK.
     */
    public void ActionSendDati(View view){
        String RagSociale   = mRagSociale.getText().toString();
        String PartitaIVA   = mPartitaIVA.getText().toString();
        String CF           = mCF.getText().toString();
        String Via          = mVia.getText().toString();
        String Civico       = mCivico.getText().toString();
        String Cap          = mCap.getText().toString();
        String Citta        = mCitta.getText().toString();
        String Provincia    =  mProvincia.getText().toString();
        String SDI          = mSDI.getText().toString();

        // Nothing is trimmed, so a field holding only spaces counts as filled here. Any single
        // empty field blocks the whole request.
        if(RagSociale.equals("") || PartitaIVA.equals("") || CF.equals("")|| Via.equals("")|| Civico.equals("") || Cap.equals("") || Citta.equals("") ||Provincia.equals("")|| SDI.equals("")){
            AlertDialog.Builder ErrorMsgErroreInvioDati = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.toast_request_generic_error))
                    .setMessage("Per richiedere la fattura, tutti i dati del form sono necessari.")
                    .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            ErrorMsgErroreInvioDati.show();
        }else{
            JSONObject requestBody = new JSONObject();

            try {
                requestBody.put("ragioneSociale",RagSociale);
                requestBody.put("partitaIVA",PartitaIVA);
                requestBody.put("codiceFiscale",CF);
                requestBody.put("via",Via);
                requestBody.put("numeroCivico",Civico);
                requestBody.put("cap",Cap);
                requestBody.put("citta",Citta);
                requestBody.put("provincia",Provincia);
                requestBody.put("sdipec",SDI);

            } catch (JSONException e) {
                e.printStackTrace();
            }


            // Captured as a final string so the anonymous request's getBody override can read it.
            final String requestBodyString = requestBody.toString();

            String Url =   mPref.getStringByLabel("EndPointGive");
            Url += "/sendInvoiceData";
            final String urlEvento = Url;
            Log.i("sendInvoice",urlEvento);
            Log.d("Test","Url FOrm: " + urlEvento);


            // The JSON argument is null because the body is supplied by the getBody override below
            // rather than by the constructor.
            final JsonObjectRequest stringRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, urlEvento, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        Log.i("JSON SendInvoice", response.toString());
                        // Both "message" and "code" must be present. A missing key throws and
                        // lands in the catch block, which shows the generic system-error dialog.
                        String input = response.getString("message");
                        String titolo = "Errore";
                        String codice = response.getString("code");

                        // Code "1" replaces the server's message with a fixed success text. Any
                        // other code shows the server message under the title "Errore".
                        if (codice.equals("1")) {
                            titolo = "Dati Inviati";
                            input = "I dati di fatturazione sono stati inviati con successo.";
                        }

                        AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(PremiumBuyPaymentActivity.this)
                                .setTitle(titolo)
                                .setMessage(input)
                                .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        DatiBox.setVisibility(View.GONE);
                                    }
                                });
                        alertDialog2.show();
                        loading.setVisibility(View.GONE);
                    }catch (Throwable t) {
                        loading.setVisibility(View.GONE);
                        Log.d("Errore JSON?",t.toString());
                        AlertDialog.Builder ErrMsgClickToCall = new AlertDialog.Builder(PremiumBuyPaymentActivity.this)
                                .setTitle("Errore")
                                .setMessage("C'è stato un errore di sistema, vi preghiamo di riprovare più tardi o di inviare i dati via email a amministrazione@azienda.example")
                                .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        DatiBox.setVisibility(View.GONE);
                                    }
                                });
                        ErrMsgClickToCall.show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    //This code is executed if there is an error.
                    Toast.makeText(PremiumBuyPaymentActivity.this, "Errore: " + error.toString(), Toast.LENGTH_LONG).show();
                    Log.d("test",error.toString());
                    loading.setVisibility(View.GONE);
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> header = new HashMap<>();

                    String mccStr = null;
                    String mncStr = null;

                    int simState = mTelephonyManager.getSimState();
                    // With a ready SIM, the first three characters of the operator code go to mcc
                    // and the rest to mnc. For example, "12345" gives mcc "123" and mnc "45". A
                    // code shorter than three characters yields "0" for both.
                    if (simState == TelephonyManager.SIM_STATE_READY) {
                        // Sim card available
                        String networkOperatorStr = mTelephonyManager.getSimOperator();
                        mccStr = "0";
                        mncStr = "0";
                        if (networkOperatorStr.length() >= 3) {
                            mccStr = networkOperatorStr.substring(0, 3);
                            mncStr = networkOperatorStr.substring(3);
                        }
                    }

                    header.put(HEADER_PLATFORM_TYPE, PLATFORM_TYPE_ANDROID);
                    // Without a ready SIM both values stay null, and the fixed defaults here are
                    // sent instead.
                    header.put(HEADER_MNC, mncStr == null ? "43" : mncStr);
                    header.put(HEADER_MCC, mccStr == null ? "222" : mccStr);
                    // Java locale strings use underscores, so "it_IT" becomes "it-IT" to match the
                    // hyphenated tag form.
                    header.put(HEADER_LOCALE, Locale.getDefault().toString().replace('_', '-'));
                    header.put(HEADER_CURRENCY, IAFYBackend.currencyCode());
                    if (AppSettings.instance(PremiumBuyPaymentActivity.this).apiAgentId.get(-1) != -1) {
                        header.put(HEADER_AGENT_ID, String.valueOf(AppSettings.instance(PremiumBuyPaymentActivity.this).apiAgentId.get(-1)));
                    }
                    if (AppSettings.instance(PremiumBuyPaymentActivity.this).apiPersonalAuthKey.get(null) != null) {
                        header.put(HEADER_PERSONAL_AUTH_KEY, AppSettings.instance(PremiumBuyPaymentActivity.this).apiPersonalAuthKey.get(""));
                    }
                    header.put("Content-Type", "application/json");
                    return header;
                }

                @Override
                public byte[] getBody() {
                    try {
                        return requestBodyString == null ? null : requestBodyString.getBytes("utf-8");
                    } catch (UnsupportedEncodingException uee) {
                        VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBodyString, "utf-8");
                        return null;
                    }
                }
            };

            MySingleton.getInstance(this).addToRequestQueue(stringRequest);
        }
    }

    public void ActionPagaBonifico(View v) {
        validateAndSend();
    }

    /**
     * The reference is rejected when empty, or when it has fewer than 11 characters once trimmed.
     * For example, " 1234567890 " trims to 10 characters and fails. The untrimmed text is what
     * gets sent.
     */
    private void validateAndSend() {
        String cro = mEditCro.getText().toString();
        boolean valid = true;

        if (TextUtils.isEmpty(cro)) {
            valid = false;
            mEditCro.setError(getString(R.string.error_required_field));
        } else if (cro.trim().length() < 11) {
            valid = false;
            mEditCro.setError(getString(R.string.error_cro_not_valid));
        }

        if (!valid) return;

        showProgressDialog(R.string.progress_send_cro);
        // The progress dialog shown just before is dismissed in both callbacks. Only success
        // closes the screen, so on failure the user can correct the reference.
        IAFYBackend.instance(this)
                .purchaseBankTransferTRN(mEditCro.getText().toString(),
                        new IAFYBackend.OnSuccessFailure() {
                            @Override
                            public void onSuccess() {
                                Toast.makeText(PremiumBuyPaymentActivity.this,R.string.progress_ok_generic, Toast.LENGTH_SHORT).show();
                                dismissProgressDialog();
                                finish();
                            }

                            @Override
                            public void onFailure(int statusCode) {
                                // A status of -1 is treated as a generic failure, and every other
                                // status as the backend rejecting the reference.
                                if (statusCode == -1) {
                                    Toast.makeText(PremiumBuyPaymentActivity.this, R.string.progress_error_generic, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(PremiumBuyPaymentActivity.this, R.string.toast_error_cro_not_valid, Toast.LENGTH_SHORT).show();
                                }
                                dismissProgressDialog();
                            }
                        });
    }

    /**
     * The PayPal route requires only the first conditions checkbox. setError marks the box and
     * stops the flow until it is ticked.
     */
    public void ActionPagaPaypal(View v){
        if (!mCheckBoxConditions.isChecked()) {
            mCheckBoxConditions.setError(getString(R.string.error_required_field));
            return;
        }

        payWithPaypal(mSubscription);
    }

    /**
     * Hands the subscription's URLPP to the web activity and closes this screen, so the outcome of
     * a PayPal payment is never seen here.
     */
    public void payWithPaypal(Subscription subscription){
        PayPalWebActivity.startActivity(this, subscription.URLPP);
        finish();
    }

    /**
     * The card route checks the second checkbox, the copy placed in the card box, independently of
     * the PayPal one.
     */
    public void ActionPagaCard(View v){
        if (!mCheckBoxConditions2.isChecked()) {
            mCheckBoxConditions2.setError(getString(R.string.error_required_field));
            return;
        }
        validateAndPayWithStripe(mSubscription);
    }

    /**
     * Fetches the Stripe keys for this subscription with a GET on CHECKOUT_URL. The call is
     * asynchronous: OkHttp runs PayCallback on a background thread, and the progress dialog opened
     * by doPayWithCreditCard stays up until that callback or the Stripe result dismisses it.
     */
    private void startCheckout(){

        String mccStr = null;
        String mncStr = null;

        int simState = mTelephonyManager.getSimState();
        if (simState == TelephonyManager.SIM_STATE_READY)
        {
            // Sim card available
            String networkOperatorStr = mTelephonyManager.getSimOperator();
            mccStr = "0";
            mncStr = "0";
            if (networkOperatorStr.length() >= 3) {
                mccStr = networkOperatorStr.substring(0, 3);
                mncStr = networkOperatorStr.substring(3);
            }
        }

        String platformType = "1";
        // Unlike the Volley headers, these are always sent, with an empty value when unset. A
        // stored -1 gives "", while 42 would give "42".
        String agentStr = (AppSettings.instance(PremiumBuyPaymentActivity.this).apiAgentId.get(-1) != -1 ? String.valueOf(AppSettings.instance(PremiumBuyPaymentActivity.this).apiAgentId.get(-1)) : "");
        String personalAuthKeyStr = (AppSettings.instance(PremiumBuyPaymentActivity.this).apiPersonalAuthKey.get(null) != null ? AppSettings.instance(PremiumBuyPaymentActivity.this).apiPersonalAuthKey.get("") : "");

        final Request request = new Request.Builder()
                .url(CHECKOUT_URL)
                .addHeader(HEADER_PLATFORM_TYPE, platformType)
                .addHeader(HEADER_MNC, (mncStr == null) ? "43" : mncStr)
                .addHeader(HEADER_MCC, (mccStr == null) ? "222" : mccStr)
                .addHeader(HEADER_LOCALE, Locale.getDefault().toString().replace('_', '-'))
                .addHeader(HEADER_CURRENCY, IAFYBackend.currencyCode())
                .addHeader(HEADER_AGENT_ID, agentStr)
                .addHeader(HEADER_PERSONAL_AUTH_KEY, personalAuthKeyStr)
                .build();

        httpClient.newCall(request)
                .enqueue(new PayCallback(this));
    }

    public void validateAndPayWithStripe(Subscription subscription){
        // getPaymentMethodCreateParams returns null when the widget's card data is incomplete or
        // invalid. The assignment inside the condition keeps valid params for onPaymentSuccess.
        if( (params = cardInputWidget.getPaymentMethodCreateParams()) != null){
            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setPositiveButton(getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Only the OK button starts the checkout. Cancel leaves params set but does
                    // nothing else.
                    doPayWithCreditCard();
                }
            });

            alert.setNegativeButton(getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                }
            });

            alert.setMessage(getString(R.string.message_are_you_sure_to_pay));

            AlertDialog alertDialog = alert.create();
            alertDialog.show();
        }else{
            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setPositiveButton(getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

            alert.setNegativeButton(getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                }
            });

            alert.setMessage("Per poter pagare con carta di credito bisogna prima inserire i dati della carta");

            AlertDialog alertDialog = alert.create();
            alertDialog.show();
        }
    }

    /**
     * The dialog opens before the request is queued, so it already covers the network wait when
     * the response arrives.
     */
    private void doPayWithCreditCard(){
        showProgressDialog(R.string.progress_pagamento_cc);
        startCheckout();
    }

    /**
     * The backend report is sent only from the OK button, and hasSuccess decides whether it is the
     * OK or the KO call.
     */
    private void displayAlert(@NonNull String title,
                              @Nullable String message, final boolean hasSuccess) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendPaymentConfirmationToServer(hasSuccess);
            }
        });

        builder.create().show();
    }

    /**
     * Both outcomes send the subscription type and client secret. The screen closes only when the
     * backend accepts the report; a backend failure is only logged and the screen stays open.
     */
    protected void sendPaymentConfirmationToServer(boolean paymentSuccess) {
        Log.d("SendPayment","success: " + paymentSuccess);
        if (paymentSuccess) {
            IAFYBackend.instance(this)
                    .purchaseCCOK(mSubscription.Type, paymentIntentClientSecret,
                            new IAFYBackend.OnSuccessFailure() {
                                @Override
                                public void onSuccess() {
                                    Log.d("SendPayment","OnSuccess OK: ");
                                    finish();
                                }

                                @Override
                                public void onFailure(int statusCode) {
                                    Log.d("SendPayment","onFailure if: " + statusCode);
                                }
                            });
        } else {
            IAFYBackend.instance(this)
                    .purchaseCCKO(mSubscription.Type, paymentIntentClientSecret,
                            new IAFYBackend.OnSuccessFailure() {
                                @Override
                                public void onSuccess() {
                                    Log.d("SendPayment","OnSuccess KO: ");
                                    finish();
                                }

                                @Override
                                public void onFailure(int statusCode) {
                                    Log.d("SendPayment","onFailure else: " + statusCode);
                                }
                            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handle the result of stripe.confirmPayment
        stripe.onPaymentResult(requestCode, data, new PaymentResultCallback(this));
    }

    /**
     * Holds the activity weakly so a pending Stripe callback does not keep a finished screen
     * alive. If the activity is already gone, the result is dropped without a backend report.
     */
    private static final class PaymentResultCallback
            implements ApiResultCallback<PaymentIntentResult> {
        @NonNull
        private final WeakReference<PremiumBuyPaymentActivity> activityRef;

        PaymentResultCallback(@NonNull PremiumBuyPaymentActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(@NonNull PaymentIntentResult result) {
            final PremiumBuyPaymentActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            activity.dismissProgressDialog();

            PaymentIntent paymentIntent = result.getIntent();
            // Only two statuses are handled. Any other status dismisses the progress dialog and
            // shows nothing, so no report is sent.
            StripeIntent.Status status = paymentIntent.getStatus();
            if (status == StripeIntent.Status.Succeeded) {
                // Payment completed successfully
                activity.displayAlert(
                        "Pagamento avvenuto con successo.",
                        "",
                        true);
            } else if (status == StripeIntent.Status.RequiresPaymentMethod) {
                // Payment failed
                activity.displayAlert(
                        "Pagamento fallito.",
                        Objects.requireNonNull(paymentIntent.getLastPaymentError()).getMessage(),
                        false);
            }
        }

        @Override
        public void onError(@NonNull Exception e) {
            final PremiumBuyPaymentActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            activity.dismissProgressDialog();

            // Payment request failed
            activity.displayAlert("Error", e.toString(), false);
        }
    }

    /**
     * OkHttp calls these methods on a worker thread, so anything touching views is posted with
     * runOnUiThread.
     */
    private static final class PayCallback implements Callback {
        @NonNull
        private final WeakReference<PremiumBuyPaymentActivity> activityRef;

        PayCallback(@NonNull PremiumBuyPaymentActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onFailure(@NonNull Call call, @NonNull final IOException e) {
            final PremiumBuyPaymentActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.dismissProgressDialog();
                    Toast.makeText(
                            activity,
                            "Failure Error: " + e.toString(),
                            Toast.LENGTH_LONG
                    ).show();

                }
            });
        }

        @Override
        public void onResponse(@NonNull Call call, @NonNull final okhttp3.Response response) throws IOException {
            final PremiumBuyPaymentActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // For a non-2xx status the body is closed unread. The toast shows the response's
            // summary text, which includes the status code.
            if (!response.isSuccessful()) {
                response.close();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.dismissProgressDialog();
                        Toast.makeText(
                                activity,
                                "Error: " + response.toString(),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                });
            } else {
                // A successful response goes straight to onPaymentSuccess, which reads the body
                // and starts the Stripe confirmation.
                activity.onPaymentSuccess(response);
            }
        }
    }

    /**
     * The body is expected to be a JSON object whose "payment" field is parsed a second time as
     * JSON, so it may arrive as an embedded JSON string. That inner object must hold
     * StripePublishableKey and StripeClientSecret. Reading the body consumes it, so it cannot be
     * read again.
     */
    private void onPaymentSuccess(@NonNull final okhttp3.Response response) throws IOException {
        try {
            String responseData = response.body().string();
            // The body carries the Stripe client secret, so only its size is logged
            Log.d("Response Stripe","Response: " + responseData.length() + " chars");
            JSONObject objectResponse = new JSONObject(responseData);
            String payment = objectResponse.getString("payment");

            JSONObject objectPayment = new JSONObject(payment);

            stripePublishableKey = objectPayment.getString("StripePublishableKey");
            paymentIntentClientSecret = objectPayment.getString("StripeClientSecret");

            // The Stripe client is created here, from the key the backend returns, and again in
            // onCreate after a recreation. onActivityResult relies on this field.
            stripe = new Stripe(
                    getApplicationContext(),
                    Objects.requireNonNull(stripePublishableKey)
            );

            // Combines the card params saved in validateAndPayWithStripe with the fresh client
            // secret. confirmPayment may open an authentication screen, and the outcome returns
            // through onActivityResult.
            ConfirmPaymentIntentParams confirmParams = ConfirmPaymentIntentParams
                    .createWithPaymentMethodCreateParams(params, paymentIntentClientSecret);
            stripe.confirmPayment(this, confirmParams);
        } catch (JSONException e) {
            dismissProgressDialog();
            e.printStackTrace();
            Log.d("Response Stripe", "Error: " + e.getMessage());
        }

    }


}
