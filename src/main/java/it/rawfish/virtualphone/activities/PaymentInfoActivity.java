/*
 * Collects a subscription payment either by card through the Stripe SDK or through a PayPal web
 * page. The card path is a chain of steps. The activate button checks the terms box and the card
 * fields, and a confirm dialog then sends an OkHttp request to the backend checkout URL. Its
 * response yields a publishable key and client secret, and Stripe confirms the payment and reports
 * back through onActivityResult. The result is shown in an alert whose OK button reports success
 * or failure to the backend, and the activity finishes when that report succeeds. The card params,
 * client secret and Stripe instance are fields written at one step and read at a later one, so the
 * steps depend on running in this order.
 */
package it.rawfish.virtualphone.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.stripe.android.ApiResultCallback;
import com.stripe.android.PaymentIntentResult;
import com.stripe.android.Stripe;
import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.PaymentIntent;
import com.stripe.android.model.PaymentMethodCreateParams;
import com.stripe.android.model.StripeIntent;
import com.stripe.android.view.CardInputWidget;

import it.rawfish.virtualphone.Preferenze;
import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.api.IAFYBackend;
import it.rawfish.virtualphone.api.Subscription;
import it.rawfish.virtualphone.settings.AppSettings;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentInfoActivity extends IAFYActivity
        implements RadioGroup.OnCheckedChangeListener, View.OnFocusChangeListener, View.OnClickListener {

    public static final String EXTRA_SUBSCRIPTION_TYPE = "extra_subscription_type";
    /**
     * Value sent in the platformType header of the checkout request.
     */
    private static final String PLATFORM_TYPE_ANDROID = "1";
    private static final String HEADER_PLATFORM_TYPE = "platformType";
    private static final String HEADER_PERSONAL_AUTH_KEY = "personalAuthKey";
    private static final String HEADER_MNC = "mnc";
    private static final String HEADER_MCC = "mcc";
    private static final String HEADER_LOCALE = "locale";
    private static final String HEADER_CURRENCY = "currency";
    private static final String HEADER_AGENT_ID = "agentID";
    /**
     * Both URLs are static but are rewritten on every onCreate from the stored endpoint
     * preference, so the latest created instance decides them for all.
     */
    private static String BACKEND_URL = "";
    private static String CHECKOUT_URL = "";

    /**
     * Handles the checkout HTTP call. OkHttp invokes it off the UI thread, so every UI change is
     * posted with runOnUiThread. The activity is held weakly, and when it is gone the result is
     * dropped.
     */
    private static final class PayCallback implements Callback {
        @NonNull
        private final WeakReference<PaymentInfoActivity> activityRef;

        PayCallback(@NonNull PaymentInfoActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onFailure(@NonNull Call call, @NonNull final IOException e) {
            final PaymentInfoActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.dismissProgressDialog();
                    Toast.makeText(activity, "Error: " + e.toString(), Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void onResponse(@NonNull Call call, @NonNull final Response response) throws IOException {
            final PaymentInfoActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // A non-2xx reply ends the flow here with a toast; only a successful reply moves on to
            // parsing the payment data.
            if (!response.isSuccessful()) {
                Log.e("Stripe Error:", "Errore: " + response.toString());
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.dismissProgressDialog();
                        Toast.makeText(activity, "Error: " + response.toString(), Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                activity.onPaymentSuccess(response);
            }
        }
    }

    /**
     * Receives Stripe's confirmation result. Only the Succeeded and RequiresPaymentMethod statuses
     * open an alert; any other status just closes the progress dialog.
     */
    private static final class PaymentResultCallback
            implements ApiResultCallback<PaymentIntentResult> {
        @NonNull
        private final WeakReference<PaymentInfoActivity> activityRef;

        PaymentResultCallback(@NonNull PaymentInfoActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(@NonNull PaymentIntentResult result) {
            final PaymentInfoActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.dismissProgressDialog();
            PaymentIntent paymentIntent = result.getIntent();
            StripeIntent.Status status = paymentIntent.getStatus();
            if (status == StripeIntent.Status.Succeeded) {
                // Passing true here makes the alert's OK button report the purchase as successful
                // to the backend.
                activity.displayAlert("Pagamento avvenuto con successo.","",true);
            } else if (status == StripeIntent.Status.RequiresPaymentMethod) {
                // Payment failed
                activity.displayAlert("Pagamento fallito.", Objects.requireNonNull(paymentIntent.getLastPaymentError()).getMessage(), false);
            }
        }

        @Override
        public void onError(@NonNull Exception e) {
            final PaymentInfoActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.dismissProgressDialog();
            activity.displayAlert("Error", e.toString(), false);
        }
    }

    private Preferenze mPref;


    private OkHttpClient httpClient = new OkHttpClient();
    /**
     * Set in onPaymentSuccess and later sent to the backend with the outcome, so the backend can
     * match the report to the payment intent.
     */
    private String paymentIntentClientSecret;
    private String stripePublishableKey;
    /**
     * Created only once the checkout response arrives; onActivityResult relies on it being set by
     * then.
     */
    private Stripe stripe;
    private RadioGroup mGroupPayment;
    private RadioButton mRadioCard;
    private RadioButton mRadioPaypal;

    private View mViewCard;
    private LinearLayout mViewPaypal;
    private Subscription mSubscription;
    private DateTime mExpiryDate;
    private CheckBox mCheckBoxConditions;
    private View mButtonActivate;
    private TelephonyManager mTelephonyManager;

    CardInputWidget cardInputWidget;
    /**
     * Card data captured when the user taps activate, and reused later in onPaymentSuccess to
     * build the confirm params.
     */
    PaymentMethodCreateParams params;

    /**
     * Entry point for other screens; the subscription type travels as an int extra and is looked
     * up again in onCreate.
     */
    public static void startActivity(@NonNull Context context, int subscriptionType) {
        Intent i = new Intent(context, PaymentInfoActivity.class);
        i.putExtra(EXTRA_SUBSCRIPTION_TYPE, subscriptionType);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payment_info);

        // -1 marks a missing extra, in which case no subscription is looked up and mSubscription
        // stays null.
        int subscriptionType = getIntent().getIntExtra(EXTRA_SUBSCRIPTION_TYPE, -1);
        if (subscriptionType != -1) {
            mSubscription = AppSettings.instance(this).findSubscription(subscriptionType);
        }

        // Acquisizione url backend
        mPref = new Preferenze(this);
        BACKEND_URL = mPref.getStringByLabel("EndPointGive");
        // For a subscription of Type 3 this gives "<endpoint>/purchaseCC4AppGetData?st=3".
        CHECKOUT_URL = BACKEND_URL + "/purchaseCC4AppGetData?st=" + mSubscription.Type;
        Log.d("Stripe_URL","Url: " + CHECKOUT_URL);

        mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        cardInputWidget = (CardInputWidget) findViewById(R.id.cardInputWidget);

        mGroupPayment = (RadioGroup) findViewById(R.id.radio_group_payment);
        mRadioCard = (RadioButton) findViewById(R.id.radio_card);
        mRadioPaypal = (RadioButton) findViewById(R.id.radio_paypal);
        mViewCard = findViewById(R.id.group_card);
        mViewPaypal = (LinearLayout) findViewById(R.id.group_paypal);

        mCheckBoxConditions = (CheckBox) findViewById(R.id.checkbox_conditions);
        mCheckBoxConditions.setText(Html.fromHtml(getString(R.string.text_privacy_checkbox)));
        mCheckBoxConditions.setMovementMethod(LinkMovementMethod.getInstance());
        mButtonActivate = findViewById(R.id.button_subscription_activate);
        mButtonActivate.setOnClickListener(this);

        // Card is preselected, and update is called directly because the change listener is only
        // attached afterwards, at the end of onCreate.
        mRadioCard.setChecked(true);
        update(mRadioCard.getId());

        mGroupPayment.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        update(checkedId);
    }

    /**
     * Hides both payment panels, then shows only the one for the checked id; an unknown id leaves
     * both hidden.
     */
    private void update(int checkedId) {
        mViewCard.setVisibility(View.GONE);
        mViewPaypal.setVisibility(View.GONE);
        switch (checkedId) {
            case R.id.radio_card:
                mViewCard.setVisibility(View.VISIBLE);
                break;
            case R.id.radio_paypal:
                mViewPaypal.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mButtonActivate) {
            // With no subscription resolved, the button does nothing.
            if (mSubscription == null) {
                return;
            }

            // The terms box must be ticked before any payment starts; otherwise an error is shown
            // on the checkbox and the click ends.
            if (!mCheckBoxConditions.isChecked()) {
                mCheckBoxConditions.setError(getString(R.string.error_required_field));
                return;
            }
            else {

                // If no radio button is checked, the id is -1, no case matches and nothing
                // happens.
                switch (mGroupPayment.getCheckedRadioButtonId()) {
                    case R.id.radio_card:
                        validateAndPayWithStripe(mSubscription);
                        Log.d("PaymentInfoActivity","Radio CARD");
                        break;
                    case R.id.radio_paypal:
                        payWithPaypal(mSubscription);
                        Log.d("PaymentInfoActivity","Radio PayPal");
                        break;
                }
            }
        }
    }
    /**
     * Builds and sends the request that fetches the payment keys, with device and account data
     * passed as headers. The result arrives in PayCallback.
     */
    private void startCheckout() {

        String mnc = null;
        String mcc = null;

        // The SIM operator string is split into its first three characters and the rest; for
        // example "12345" gives mcc "123" and mnc "45". A ready SIM with a shorter string sends
        // "0" for both, and a SIM that is not ready keeps null until the defaults below apply.
        if (mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            String simOperator = mTelephonyManager.getSimOperator();
            if (simOperator.length() >= 3) {
                mcc = simOperator.substring(0, 3);
                mnc = simOperator.substring(3);
            } else {
                mcc = "0";
                mnc = "0";
            }
        }
        if (mcc == null) mcc = "222";
        if (mnc == null) mnc = "43";

        // agentId
        String agentId = "";
        // -1 is the stored "no agent" default, in which case an empty agentID header is sent.
        if (AppSettings.instance(this).apiAgentId.get(-1) != -1) {
            agentId = String.valueOf(AppSettings.instance(this).apiAgentId.get(-1));
        }

        // personalAuthKey
        String personalKey = "";
        // A null stored key means none is set, so an empty personalAuthKey header is sent.
        if (AppSettings.instance(this).apiPersonalAuthKey.get(null) != null) {
            personalKey = AppSettings.instance(this).apiPersonalAuthKey.get("");
        }

        Request.Builder request = new Request.Builder()
                .url(CHECKOUT_URL)
                .addHeader(HEADER_PLATFORM_TYPE,PLATFORM_TYPE_ANDROID)
                .addHeader(HEADER_MNC,mnc)
                .addHeader(HEADER_MCC,mcc)
                .addHeader(HEADER_LOCALE,Locale.getDefault().toString().replace('_','-'))
                .addHeader(HEADER_CURRENCY,IAFYBackend.currencyCode())
                .addHeader(HEADER_AGENT_ID,agentId)
                .addHeader(HEADER_PERSONAL_AUTH_KEY,personalKey);
        httpClient.newCall(request.build()).enqueue(new PayCallback(this));
    }

    public void payWithPaypal(Subscription subscription) {
        // The PayPal flow runs in its own web activity using the subscription's PayPal URL, and
        // this screen closes right away.
        PayPalWebActivity.startActivity(this, subscription.URLPP);
        finish();
    }

    /**
     * Stores the widget's card params in the params field; they are null while the card input is
     * not complete. With valid params, the user is asked to confirm before any charge; otherwise
     * only an informative dialog is shown, and both of its buttons do nothing.
     */
    public void validateAndPayWithStripe(final Subscription subscription) {

        if ((params=cardInputWidget.getPaymentMethodCreateParams())!=null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton(getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    doPayWithCreditCard();
                }
            });

            builder.setNegativeButton(getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            builder.setMessage(getString(R.string.message_are_you_sure_to_pay));
            builder.create().show();

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton(getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            builder.setNegativeButton(getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            builder.setMessage("Per poter pagare con carta di credito bisogna prima inserire i dati della carta");
            builder.create().show();
        }
    }

    /**
     * The progress dialog opened here is closed by PayCallback on failure or by
     * PaymentResultCallback once Stripe answers.
     */
    private void doPayWithCreditCard() {
        showProgressDialog(R.string.progress_pagamento_cc);
        startCheckout();
    }



    /**
     * The backend is told of the outcome only when the user taps OK, so the confirmation call and
     * the finish that follows happen after the user has read the result.
     */
    private void displayAlert(@NonNull String title, String message, boolean success) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendPaymentConfirmationToServer(success);
            }
        });
        builder.create().show();
    }

    /**
     * Reports the outcome with the subscription type and client secret. The OK and KO calls differ
     * only in the endpoint. In both cases the activity finishes on backend success and stays open,
     * with only a log line, on backend failure.
     */
    protected void sendPaymentConfirmationToServer(boolean success) {

        Log.d("SendPayment","success: " + success);
        if(success) {
            IAFYBackend.instance(this).purchaseCCOK(mSubscription.Type, paymentIntentClientSecret , new IAFYBackend.OnSuccessFailure() {
                    @Override
                    public void onSuccess() {
                        Log.d("SendPayment","OnSuccess OK: ");
                        finish();
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        Log.d("SendPayment","onFailure if: " + errorCode);
                    }
            });
        }
        else {
            IAFYBackend.instance(this).purchaseCCKO(mSubscription.Type, paymentIntentClientSecret, new IAFYBackend.OnSuccessFailure() {
                    @Override
                    public void onSuccess() {
                        Log.d("SendPayment", "OnSuccess KO: ");
                        finish();
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        Log.d("SendPayment", "onFailure else: " + errorCode);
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
     * Runs on the OkHttp callback thread. It reads the "payment" object, keeps the publishable key
     * and client secret, and then confirms the payment with the card params saved in
     * validateAndPayWithStripe.
     */
    private void onPaymentSuccess(@NonNull final Response response) throws IOException {
        try {
            final String strResponse = response.body().string();
            // The body carries the client secret, so only its code is logged
            Log.d("Response Stripe","Response: " + response.code());
            JSONObject jObject = new JSONObject(strResponse);

            // The payment value is read as a string and then parsed again as its own JSON object.
            JSONObject jObjPayment = new JSONObject(jObject.getString("payment"));
            stripePublishableKey = jObjPayment.getString("StripePublishableKey");
            paymentIntentClientSecret = jObjPayment.getString("StripeClientSecret");

            stripe = new Stripe(
                    getApplicationContext(),
                    Objects.requireNonNull(stripePublishableKey)
            );

            ConfirmPaymentIntentParams confirmParams = ConfirmPaymentIntentParams
                    .createWithPaymentMethodCreateParams(params, paymentIntentClientSecret);
            stripe.confirmPayment(PaymentInfoActivity.this, confirmParams);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("Response Stripe","Error: " + e.getMessage());
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

    }
}
