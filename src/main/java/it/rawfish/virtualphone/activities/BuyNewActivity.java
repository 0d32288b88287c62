/*
 * Shows the purchasable subscriptions as a list of SubscriptionView rows and routes each row's
 * activate, deactivate and verify presses to payment screens, confirmation dialogs or a
 * renewal-cancel request. The list is rebuilt from subscriptions and profile values stored in
 * AppSettings by updateContent. That runs on create, on every resume, and whenever the receiver,
 * registered between onStart and onStop, delivers an update intent flagged for profile or
 * subscription changes. Each rebuild also records whether any row reports an active plan, and that
 * flag blocks new activations.
 */
package it.rawfish.virtualphone.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import it.rawfish.virtualphone.PremiumBuySelectPaymentActivity;
import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.api.IAFYBackend;
import it.rawfish.virtualphone.api.Subscription;
import it.rawfish.virtualphone.fragments.Updatable;
import it.rawfish.virtualphone.logging.Log;
import it.rawfish.virtualphone.model.UpdateHelper;
import it.rawfish.virtualphone.settings.AppSettings;
import it.rawfish.virtualphone.utils.SubscriptionHelper;
import it.rawfish.virtualphone.views.SubscriptionView;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class BuyNewActivity extends IAFYActivity implements Updatable, SubscriptionView.SubscriptionButtonCallbacks {

    public static final String TAG = BuyNewActivity.class.getSimpleName();

    /**
     * Shared by every instance and starting at 1, so the first id handed out is 1; it is advanced
     * only by compare-and-set, so concurrent callers never receive the same value.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);
    /**
     * True when at least one row's setCurrentSubscription returned true in the latest
     * inflateSubscriptions pass; while set, activate refuses to start any purchase.
     */
    private boolean mIsSomethingActive;
    private ViewGroup mViewGroup;
    private TextView mTextLabelEnd;
    private TextView mTextLabelBegin;
    private View mOnlyPremium;

    /**
     * Snapshot taken from AppSettings on each rebuild; when it is null or empty no rows are added.
     */
    private List<Subscription> mSubscriptions;

    /**
     * Live only between onStart and onStop, so broadcasts sent while the screen is stopped are not
     * received; the refresh in onResume covers that gap.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateContent(intent);
        }
    };

    public static void startActivity(Context context) {
        Intent i = new Intent(context, BuyNewActivity.class);
        context.startActivity(i);
    }

    /**
     * Read once in onCreate, defaulting to -1 when unset; deactivate compares it with 1 to choose
     * which dialog to show.
     */
    private int paymentType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_new);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mViewGroup = findViewById(R.id.group_subscriptions);
        mOnlyPremium = findViewById(R.id.only_premium);

        mTextLabelEnd = (TextView) findViewById(R.id.text_label_end);
        mTextLabelBegin = (TextView) findViewById(R.id.text_label_begin);

        paymentType = AppSettings.instance(this).profilePaymentType.get(-1);

        // A null intent always forces a full rebuild in updateContent.
        updateContent(null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerReceiver(mReceiver, UpdateHelper.sIntentFilter);
        // The only-premium view is visible only when the stored agent type id is exactly 3; an
        // unset value defaults to -1 and hides it.
        mOnlyPremium.setVisibility(AppSettings.instance(this).apiAgentTypeId.get(-1) == 3 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Must stay paired with the registration in onStart, because unregistering a receiver that
        // is not registered throws.
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh profile is requested only for a valid user, and the screen then redraws at once
        // from whatever is already stored.
        if (AppSettings.instance(this).isValidUser()) {
            IAFYBackend.instance(this).getUserProfile();
        }

        Log.d(TAG, "OnResume ");
        updateContent(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves exactly like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the current counter value and advances it, retrying whenever another thread changed
     * the counter in between. Example: with the counter at 0x00FFFFFF the call returns 0x00FFFFFF
     * and stores 1, so ids stay within 1 to 0x00FFFFFF.
     */
    public static int generateViewId() {
        for (; ; ) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * Rebuilds from scratch: clears the container, resets mIsSomethingActive, then adds one row
     * per stored subscription, each with a fresh id, its subscription, the current profile state
     * and this activity as callbacks. Unset profile fields fall back to -1, 0 or false.
     */
    private void inflateSubscriptions(ViewGroup viewGroup) {
        int licenceType = AppSettings.instance(this).profileLicenceType.get(-1);
        int purchaseStatus = AppSettings.instance(this).profilePurchaseStatus.get(0);
        boolean purchaseRenewable = AppSettings.instance(this).profilePurchaseRenewable.get(false);
        boolean profileHasCro = AppSettings.instance(this).profileHasCro.get(false);
        boolean profileHasStockType = AppSettings.instance(this).profileHasStockType.get(false);

        mSubscriptions = AppSettings.instance(this).getSubscriptions();

        viewGroup.removeAllViews();
        mIsSomethingActive = false;
        if (mSubscriptions != null && mSubscriptions.size() > 0) {
            for (Subscription subscription : mSubscriptions) {
                // Entries priced at 0 cents are skipped and never get a row, so they can never be
                // activated from here.
                if (subscription.PriceCent == 0){
                    continue;
                }
                SubscriptionView view = new SubscriptionView(this);
                view.setId(generateViewId());
                view.setSubscription(subscription);

                // Accumulated with OR, so a single matching row is enough to mark the screen as
                // having an active plan.
                mIsSomethingActive |= view.setCurrentSubscription(licenceType, purchaseStatus, purchaseRenewable, profileHasCro, profileHasStockType);
                view.setCallbacks(this);
                viewGroup.addView(view);
            }
        }
    }


    @Override
    public void updateContent(Intent intent) {
        // A null intent (a local refresh) always rebuilds; a broadcast rebuilds only when it
        // carries the profile-info or subscriptions flag, so any other update leaves the list and
        // labels untouched.
        if (intent == null || intent.getBooleanExtra("it.rawfish.virtualphone.iafy_updated_extra_profile_info", false) ||
                intent.getBooleanExtra("it.rawfish.virtualphone.iafy_updated_extra_subscriptions", false)) {
            inflateSubscriptions(mViewGroup);
            mTextLabelEnd.setText(SubscriptionHelper.getLicenceEndText(this));
            mTextLabelBegin.setText(SubscriptionHelper.getLicenceBeginText(this));
        }
    }


    /**
     * Type 5 goes to the premium payment selection screen; every other type opens the payment info
     * screen with the type passed along.
     */
    private void doActivate(final Subscription subscription) {
        if (subscription.Type != 5) {
            PaymentInfoActivity.startActivity(this, subscription.Type);
        } else {
            PremiumBuySelectPaymentActivity.startActivity(this);
        }
    }

    @Override
    public void activate(final Subscription subscription) {
        // While any plan is active, the purchase is blocked outright with an OK-only dialog, and
        // no confirmation or payment screen follows.
        if (mIsSomethingActive) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton(getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //do nothing
                }
            });
            builder.setMessage(getString(R.string.error_you_have_to_deactivate));
            builder.create().show();
        } else {

            int licenceType = AppSettings.instance(this).profileLicenceType.get(-1);
            int purchaseStatus = AppSettings.instance(this).profilePurchaseStatus.get(0);
            boolean profileHasStockType = AppSettings.instance(this).profileHasStockType.get(false);

            String messageBasicRenewable = "Acquistando questo abbonamento, i giorni residui non andranno persi. Potrai recuperarli una volta disattivato il rinnovo IAFY Premium";
            String messageBasicBirthdayPlan = "Acquistando questo abbonamento, i giorni residui non andranno persi. Potrai recuperarli una volta terminati i giorni IAFY Premium";

            // Some changes from the current licence need a confirmation before buying
            String confirmMsg = null;
            // Only certain pairs of current licence type and requested type need confirmation, and
            // only when profileHasStockType is true; every other pair leaves confirmMsg null and
            // activates directly. Example: licence 4 with request type 5 and stock type set gets
            // that pair's message, while licence 4 with request type 4 matches no case and
            // proceeds at once.
            switch (licenceType) {
                case 3:
                    switch (subscription.Type) {
                        case 4:
                            if (profileHasStockType) {
                                confirmMsg = messageBasicRenewable;
                            }
                            break;
                        case 5:
                            if (profileHasStockType) {
                                confirmMsg = messageBasicBirthdayPlan;
                            }
                            break;
                    }
                    break;
                case 4:
                    switch (subscription.Type) {
                        case 5:
                            if (profileHasStockType) {
                                confirmMsg = "Scegliendo Premium 1 Anno, i giorni residui di servizio verranno sommati a quelli del nuovo piano";
                            }
                            break;
                        case 3:
                            if (profileHasStockType) {
                                confirmMsg = "Procedendo con l'acquisto, IAFY BASIC verra attivato solo al termine del periodo PREMIUM mensile restante";
                            }
                            break;
                    }
                    break;
                case 5:
                    switch (subscription.Type) {
                        case 4:
                            if (profileHasStockType) {
                                confirmMsg = messageBasicRenewable;
                            }
                            break;
                        case 3:
                            if (profileHasStockType) {
                                confirmMsg = "Per poter procedere alla sottoscrizione dell'abbonamento IAFY Basic devi attendere la fine del piano corrente";
                            }
                            break;
                    }
                    break;
                case 6:
                    // For licence 6, a purchase status of 0 skips every prompt, whatever type is
                    // requested.
                    if (purchaseStatus == 0) {
                        break;
                    }
                    switch (subscription.Type) {
                        case 4:
                            if (profileHasStockType) {
                                confirmMsg = messageBasicRenewable;
                            }
                            break;
                        case 5:
                            if (profileHasStockType) {
                                confirmMsg = messageBasicBirthdayPlan;
                            }
                            break;
                    }
            }

            // With a message, doActivate runs only from the positive button; the negative button
            // just closes the dialog.
            if (confirmMsg != null) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("").setMessage(confirmMsg)
                        .setPositiveButton("Continua", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                doActivate(subscription);
                            }
                        })
                        .setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .create()
                        .show();
            } else {
                doActivate(subscription);
            }
        }
    }

    @Override
    public void deactivate(final Subscription subscription) {
        Log.d(TAG, "PaymentType: " + paymentType);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // A payment type of 1 sends the user to an external autopay web page instead of a backend
        // request; any other value, including the -1 default, asks the backend to disable renewal
        // for this subscription's type.
        if (paymentType == 1) {
            builder.setPositiveButton(getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    doDeactivatePayPal(subscription);
                }
            });
            builder.setNegativeButton(getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //DO nothing
                }
            });
            builder.setMessage(getString(R.string.dialog_want_to_deactivate_paypal));

        } else {
            builder.setPositiveButton(getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    doDeactivate(subscription);
                }
            });
            builder.setNegativeButton(getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //DO nothing
                }
            });
            // The localized template gets the subscription name as its format argument.
            builder.setMessage(String.format(getString(R.string.dialog_want_to_deactivate_x), subscription.Name));
        }

        builder.create().show();
    }

    @Override
    public void verify(Subscription subscription) {
        // Only type 5 subscriptions open the bank transfer screen; verify presses for other types
        // do nothing.
        if (subscription.Type == 5) {
            BankTransferActivity.startActivity(this);
        }
    }

    private void doDeactivatePayPal(Subscription subscription) {
        String url = "https://www.paypal.com/myaccount/autopay";
        PayPalWebActivity.startActivity(this, url);
    }

    /**
     * The progress dialog stays up until the backend answers, and both outcomes only dismiss it;
     * the list is not redrawn here, so any change appears through a later update broadcast or
     * resume.
     */
    private void doDeactivate(final Subscription subscription) {
        showProgressDialog(R.string.dialog_send_request);
        IAFYBackend.instance(this).disableRenewal(subscription.Type, new IAFYBackend.OnSuccessFailure() {
            @Override
            public void onSuccess() {
                dismissProgressDialog();
            }

            @Override
            public void onFailure(int errorCode) {
                dismissProgressDialog();
            }
        });
    }

    /**
     * No action is taken when a row reports its plan as already activated.
     */
    @Override
    public void alreadyActivated(Subscription subscription) {

    }
}
