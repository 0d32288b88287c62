/*
 * Screen where the user enters a bank-transfer reference code (CRO) and submits it. A click on the
 * send button checks that the field is filled and that its trimmed text has at least 11
 * characters. It then shows a progress dialog and calls IAFYBackend.purchaseBankTransferTRN. On
 * success the screen toasts and closes. On failure it toasts an error and stays open so the code
 * can be corrected.
 */
package it.rawfish.virtualphone.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.api.IAFYBackend;

/**
 * Implements the click listener itself so the send button can route straight to validation.
 */
public class BankTransferActivity extends IAFYActivity implements View.OnClickListener {
    Button mButtonSend;
    EditText mEditCro;
    TextView mText;

    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, BankTransferActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_transfer);

        mText = (TextView) findViewById(R.id.group_bank_transfer);
        mEditCro = (EditText) findViewById(R.id.edit_cro);
        mButtonSend = (Button) findViewById(R.id.button_send_cro);
        mButtonSend.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        validateAndSend();
    }

    private void validateAndSend() {
        String cro = mEditCro.getText().toString();
        boolean valid = true;
        // The empty check comes first, so a blank field gets the required-field error instead of
        // the invalid-code error.
        if (TextUtils.isEmpty(cro)) {
            mEditCro.setError(getString(R.string.error_required_field));
            valid = false;
        } else if (cro.trim().length() < 11) {
            mEditCro.setError(getString(R.string.error_cro_not_valid));
            valid = false;
        }
        if (!valid) {
            return;
        }
        showProgressDialog(R.string.progress_send_cro);
        IAFYBackend.instance(this)
                .purchaseBankTransferTRN(mEditCro.getText().toString(), new IAFYBackend.OnSuccessFailure() {
                    @Override
                    public void onSuccess() {
                        Toast.makeText(BankTransferActivity.this, R.string.progress_ok_generic, Toast.LENGTH_SHORT).show();
                        dismissProgressDialog();
                        finish();
                    }

                    @Override
                    public void onFailure(int responseCode) {
                        // A code of -1 gets the generic error; any other failure code is reported
                        // as an invalid CRO.
                        if (responseCode == -1) {
                            Toast.makeText(BankTransferActivity.this, R.string.progress_error_generic, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(BankTransferActivity.this, R.string.toast_error_cro_not_valid, Toast.LENGTH_SHORT).show();
                        }
                        dismissProgressDialog();
                    }
                });
    }
}
