/*
 * Screen that lists purchasable subscriptions as radio buttons. onCreate reads a JSON list stored
 * in AppSettings.subscriptions, parses it with the backend's Gson and sorts it by price.
 * inflateSubscriptions then adds one button for each entry with a nonzero price, with the first
 * added button checked. Cancel closes the screen, and confirm passes the checked button id to
 * doBuyAndFinish, which also closes it.
 */
package it.rawfish.virtualphone.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.reflect.TypeToken;

import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.api.IAFYBackend;
import it.rawfish.virtualphone.api.Subscription;
import it.rawfish.virtualphone.settings.AppSettings;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class BuyActivity extends AppCompatActivity {
    private RadioGroup mRadioGroup;
    /**
     * Stays null when no stored JSON exists; inflateSubscriptions repeats the same emptiness check
     * and returns before using it.
     */
    private List<Subscription> mSubscriptions;

    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, BuyActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy);

        mRadioGroup = (RadioGroup) findViewById(R.id.radio_group);
        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.button_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doBuyAndFinish(mRadioGroup.getCheckedRadioButtonId());
            }
        });

        if (!TextUtils.isEmpty(AppSettings.instance(this).subscriptions.get(null))) {
            // get from preferences
            Type listOfSubscription = new TypeToken<ArrayList<Subscription>>() {
            }.getType();
            mSubscriptions = IAFYBackend.instance(this).getGson().fromJson(AppSettings.instance(this).subscriptions.get(null), listOfSubscription);
            // Entries count as equal when their Price values are equal; otherwise they are ordered
            // by PriceCent, ascending. For example, 499 sorts before 999.
            Collections.sort(mSubscriptions, new Comparator<Subscription>() {
                @Override
                public int compare(Subscription lhs, Subscription rhs) {
                    if (lhs.Price == rhs.Price) {
                        return 0;
                    }
                    return lhs.PriceCent < rhs.PriceCent ? -1 : 1;
                }
            });
        }

        inflateSubscriptions(mRadioGroup, mSubscriptions);
    }

    /**
     * Shared by every instance and starts at 1, so the first generated id is 1.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Generate a value suitable for use as a view id.
     * This value will not collide with ID values generated at build time by aapt for R.id.
     *
     * @return a generated ID value
     */

    public static int generateViewId() {
        // Retries when another thread changed the counter between get and compareAndSet, so no two
        // callers receive the same value.
        for (; ; ) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            // For example, when the counter holds 0x00FFFFFF, that value is returned and 1 is
            // stored.
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    private void inflateSubscriptions(RadioGroup radioGroup, List<Subscription> subscriptions) {
        radioGroup.removeAllViews();
        if (TextUtils.isEmpty(AppSettings.instance(this).subscriptions.get(null))) {
            return;
        }
        // Reached only with non-empty stored JSON. An empty parsed list leaves the group without
        // buttons.
        if (subscriptions.size() == 0) {
            // TODO visualizzare un avviso che mostri l'indisponibilita' al servizio!
            return;
        }

        boolean checked = true;
        for (Subscription sub : subscriptions) {
            // Entries with a zero cent price get no button.
            if (sub.PriceCent == 0f) {
                continue;
            }
            RadioButton radioButton = (RadioButton) LayoutInflater.from(this).inflate(R.layout.layout_buy_item, radioGroup, false);
            // Each button needs an id so the RadioGroup can track the checked one and report it
            // through getCheckedRadioButtonId.
            radioButton.setId(generateViewId());
            radioButton.setText(String.format("%s: %s %s", sub.Name, sub.Price, sub.Currency));
            // The flag is cleared after the first added button. If the cheapest entry is free and
            // skipped, the first paid entry is the one checked.
            radioButton.setChecked(checked);
            checked = false;
            radioGroup.addView(radioButton);
        }
    }

    private void doBuyAndFinish(int radioGroup) {
        finish();
    }
}
