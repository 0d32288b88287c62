/*
 * Screen where the user picks a payment method and says whether an invoice is wanted before moving
 * on to payment. onCreate binds the two radio groups and a Preferenze instance. It also installs a
 * listener that shows a reminder dialog whenever the invoice "si" button becomes checked.
 * ActionProcedi then stores the invoice choice in Preferenze under "RichiestaFattura" and opens
 * PremiumBuyPaymentActivity with a text label for the chosen method.
 */
package it.rawfish.virtualphone;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class PremiumBuySelectPaymentActivity extends AppCompatActivity {
    private RadioGroup mGroupPayment;
    private RadioGroup mGroupFattura;
    private RadioButton mRadioCard;
    private RadioButton mRadioPaypal;
    private RadioButton mRadioBonifico;
    private RadioButton mFatturaSi;
    private RadioButton mFatturaNo;
    Preferenze mPref;


    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, PremiumBuySelectPaymentActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium_buy_select_payment);
        mGroupPayment = findViewById(R.id.radio_group_payment);
        mRadioCard = findViewById(R.id.radio_card);
        mRadioPaypal = findViewById(R.id.radio_paypal);
        mRadioBonifico = findViewById(R.id.radio_bonifico);
        mGroupFattura = findViewById(R.id.radio_group_fattura);
        mFatturaSi = findViewById(R.id.radio_fattura_si);
        mFatturaNo = findViewById(R.id.radio_fattura_no);
        mPref = new Preferenze(this);

        // Runs on every change of the checked invoice button. Only the "si" id shows the reminder;
        // switching to "no" shows nothing.
        mGroupFattura.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if(i == R.id.radio_fattura_si) {
                    new AlertDialog.Builder(PremiumBuySelectPaymentActivity.this)
                            .setTitle("Attenzione")
                            .setMessage("Per richiedere la fattura, ricordati, nella prossima schermata, di inserire i dati di fatturazione!")
                            .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                                // The OK button only closes the dialog; the invoice choice stays
                                // selected.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).show();
                }
            }
        });

    }

    /**
     * Takes a View so it can serve as a click handler.
     */
    public void ActionProcedi(View view) {
        int fatturaRadioId = mGroupFattura.getCheckedRadioButtonId();
        int paymentRadioId = mGroupPayment.getCheckedRadioButtonId();

        // Any other state stores "KO", including no invoice button checked (-1).
        if(fatturaRadioId == R.id.radio_fattura_si) {
            mPref.putStringByLabel("RichiestaFattura", "OK");
        } else {
            mPref.putStringByLabel("RichiestaFattura", "KO");
        }

        // If no payment button is checked, the id is -1 and no case matches, so nothing opens. The
        // invoice flag has already been written by then.
        switch (paymentRadioId) {
            case R.id.radio_bonifico:
                PremiumBuyPaymentActivity.startActivity(this, "BONIFICO");
                break;
            case R.id.radio_card:
                PremiumBuyPaymentActivity.startActivity(this, "CARD");
                break;
            case R.id.radio_paypal:
                PremiumBuyPaymentActivity.startActivity(this, "PAYPAL");
                break;
        }
    }
}
