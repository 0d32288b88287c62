/*
 * Renders one purchasable Subscription as a card with name, description, price, duration and one
 * action button. setSubscription fills the texts from the model; setCurrentSubscription compares
 * the card with the user's current number type and state and picks one of five ButtonType values,
 * and setButtonType gives each value its own background and label. A click sends the subscription
 * to the SubscriptionButtonCallbacks method that matches the current button type. setSubscription
 * must come before setCurrentSubscription, which reads mSubscription.Type, and a button type must
 * be set before the button is clicked.
 */
package it.rawfish.virtualphone.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.api.Subscription;
import it.rawfish.virtualphone.utils.SubscriptionHelper;

public class SubscriptionView extends FrameLayout implements View.OnClickListener {
    private TextView mTextName;
    private TextView mTextDescription;
    private TextView mTextPrice;
    private TextView mTextDuration;
    private Button mButtonActivate;
    private ButtonType mButtonType;

    private Subscription mSubscription;
    private SubscriptionButtonCallbacks mCallbacks;

    public SubscriptionView(Context context) {
        // Both shorter constructors delegate to the three-argument one, so inflation and lookups
        // run exactly once.
        this(context, null, 0);
    }

    public SubscriptionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SubscriptionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The two-argument inflate attaches the layout to this view, as the children found below
        // require.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_buy_new_item, this);

        mTextName = (TextView) findViewById(R.id.text_subscription_name);
        mTextDescription = (TextView) findViewById(R.id.text_subscription_description);
        mTextPrice = (TextView) findViewById(R.id.text_subscription_price);
        mTextDuration = (TextView) findViewById(R.id.text_subscription_duration);
        mButtonActivate = (Button) findViewById(R.id.button_subscription_activate);

        mButtonActivate.setOnClickListener(this);
    }

    public ButtonType getButtonType() {
        return mButtonType;
    }

    /**
     * The type must not be null, since switching on null throws NullPointerException; it is stored
     * before the switch so onClick dispatches on it.
     */
    public void setButtonType(ButtonType type) {
        mButtonType = type;

        switch (type) {
            case ACTIVATE:
                mButtonActivate.setBackgroundResource(R.drawable.background_button_green_selector);
                mButtonActivate.setText(R.string.text_subscription_activate);
                break;
            case DEACTIVATE:
                mButtonActivate.setBackgroundResource(R.drawable.background_button_red_selector);
                mButtonActivate.setText(R.string.text_subscription_deactivate);
                break;
            case ACTIVATED:
                mButtonActivate.setBackgroundResource(R.drawable.background_button_blue_already_selector);
                mButtonActivate.setText(R.string.text_subscription_activated);
                break;
            case VERIFY:
                mButtonActivate.setBackgroundResource(R.drawable.background_button_yellow_selector);
                mButtonActivate.setText(R.string.text_subscription_verify);
                break;
            case VERIFIED:
                mButtonActivate.setBackgroundResource(R.drawable.background_button_verified_selector);
                mButtonActivate.setText(R.string.text_subscription_verified);
                break;
        }
    }

    public SubscriptionButtonCallbacks getCallbacks() {
        return mCallbacks;
    }

    public void setCallbacks(SubscriptionButtonCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * Sets name, price and description only; the duration text changes only through setDuration.
     */
    public void setSubscription(Subscription subscription) {
        mSubscription = subscription;

        setName(subscription.Name);
        setPrice(subscription.Price);

        mTextDescription.setText(subscription.Description);
    }

    /**
     * Returns true only when the card is set to DEACTIVATE. For type 5 the verification state
     * decides: 0 gives ACTIVATE, 1 gives VERIFIED or VERIFY depending on verified, 2 gives
     * ACTIVATED, and any other value leaves the button unchanged. Another matching type gives
     * DEACTIVATE when isIAFY is true, otherwise ACTIVATE. For example, a card of Type 3 with
     * numberType 6 and isPremiumRewardsFromBasic false also gets DEACTIVATE and returns true;
     * every other case gets ACTIVATE.
     */
    public boolean setCurrentSubscription(int numberType, int verificationState, boolean isIAFY, boolean verified, boolean isFree) {
        boolean isSame = false;

        // The helper result is negated, so this flag is true when isPremiumRewardsFromBasic is
        // false.
        boolean isYouveBeenPremiumRewards = !SubscriptionHelper.isPremiumRewardsFromBasic(getContext());

        if (mSubscription.Type == numberType) {
            if (numberType == 5) {
                switch (verificationState) {
                    case 0:
                        setButtonType(ButtonType.ACTIVATE);
                        break;
                    case 1:
                        setButtonType(verified ? ButtonType.VERIFIED : ButtonType.VERIFY);
                        break;
                    case 2:
                        setButtonType(ButtonType.ACTIVATED);
                        break;
                }
            } else {
                if (isIAFY) {
                    setButtonType(ButtonType.DEACTIVATE);
                    isSame = true;
                } else
                    setButtonType(ButtonType.ACTIVATE);
            }
        } else if (mSubscription.Type == 3 && numberType == 6 && isYouveBeenPremiumRewards) {
            setButtonType(ButtonType.DEACTIVATE);
            isSame = true;
        } else
            setButtonType(ButtonType.ACTIVATE);

        return isSame;
    }

    public void setName(CharSequence name) {
        mTextName.setText(name);
    }

    public void setDescription(CharSequence desc) {
        mTextDescription.setText(desc);
    }

    public void setPrice(CharSequence price) {
        mTextPrice.setText(price);
    }

    public void setDuration(CharSequence duration) {
        mTextDuration.setText(duration);
    }

    @Override
    public void onClick(View v) {
        // Without callbacks the click is ignored; with callbacks set, a null button type throws in
        // the switch.
        if (mCallbacks == null) return;

        switch (mButtonType) {
            case ACTIVATE:
                mCallbacks.activate(mSubscription);
                break;
            case DEACTIVATE:
                mCallbacks.deactivate(mSubscription);
                break;
            // Both verify states send the same callback, so a verified card can still be clicked
            // to verify.
            case VERIFIED:
            case VERIFY:
                mCallbacks.verify(mSubscription);
                break;
            case ACTIVATED:
                mCallbacks.alreadyActivated(mSubscription);
                break;
        }
    }

    public enum ButtonType {
        ACTIVATE,
        DEACTIVATE,
        ACTIVATED,
        VERIFY,
        VERIFIED
    }

    /**
     * Each method receives the subscription shown on the clicked card.
     */
    public interface SubscriptionButtonCallbacks {
        void activate(Subscription subscription);

        void deactivate(Subscription subscription);

        void verify(Subscription subscription);

        void alreadyActivated(Subscription subscription);
    }
}
