/*
 * Collects the last five digits of the mobile number and a password in a stepped form, then
 * returns them to the caller as a result intent, optionally with a licence duration in months.
 * mStep selects which group of views update() shows, and checkAndGoNext validates the current step
 * before advancing or building the result. The licence radio groups are wired so that the month
 * choices are enabled only while "yes" is checked. A password-recovery email can be requested at
 * any point through the backend.
 */
package it.rawfish.virtualphone.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.api.IAFYBackend;
import it.rawfish.virtualphone.utils.FormUtils;

public class VerifyAccountActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Keys the caller reads from the result intent. EXTRA_LICENSE_DURATION is present only when
     * the licence "yes" option is checked.
     */
    public static final String EXTRA_LAST5 = "extra_last5";
    public static final String EXTRA_PASSWORD = "extra_password";
    public static final String EXTRA_LICENSE_DURATION = "extra_licence_duration";
    /**
     * The result intent's action is this class's canonical name.
     */
    public static final String RESULT_ACTION = VerifyAccountActivity.class.getCanonicalName();

    enum Steps {
        INFO_MOBILE_LAST_5,
        INFO_LICENCE,
        INFO_PASSWORD,
        FINISH
    }

    /**
     * The form starts at the number step, and update() maps the current step to the visible group.
     */
    private Steps mStep = Steps.INFO_MOBILE_LAST_5;
    private RadioGroup mRadioGroupHasLicence;
    private RadioGroup mRadioGroupMonthNumber;
    private View mButtonCancel;
    private View mButtonConfirm;
    private CheckBox mCheckBox3;

    private View mGroupNumber;
    private View mGroupLicence;
    private View mGroupPassword;
    private EditText mEditNumber;
    private EditText mEditPassword;
    private EditText mEditEmail;
    private View mButtonSendEmail;
    private View mTextSendEmail;
    private RadioButton mRadioYes;
    private RadioButton mRadioNo;

    /**
     * The caller receives the result in its onActivityResult under requestCode.
     */
    public static void startActivityForResult(Activity context, int requestCode) {
        final Intent intent = new Intent(context, VerifyAccountActivity.class);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_verify);

        mRadioGroupHasLicence = (RadioGroup) findViewById(R.id.radio_group_has_licence);
        mRadioGroupMonthNumber = (RadioGroup) findViewById(R.id.radio_group_number_of_month);
        mGroupNumber = findViewById(R.id.group_step_1);
        mGroupLicence = findViewById(R.id.group_step_2);
        mGroupPassword = findViewById(R.id.group_step_3);
        mEditNumber = (EditText) findViewById(R.id.edit_number);
        mEditPassword = (EditText) findViewById(R.id.edit_password);
        mEditEmail = (EditText) findViewById(R.id.edit_email_recovery);
        mButtonCancel = findViewById(R.id.button_cancel);
        mButtonConfirm = findViewById(R.id.button_confirm);
        mButtonSendEmail = findViewById(R.id.button_send_email);
        mTextSendEmail = findViewById(R.id.text_send_password);
        mRadioYes = (RadioButton) findViewById(R.id.radio_yes);
        mCheckBox3 = (CheckBox) findViewById(R.id.check_step3);

        mRadioGroupHasLicence.setOnCheckedChangeListener(this);
        mRadioGroupMonthNumber.setOnCheckedChangeListener(this);
        mButtonCancel.setOnClickListener(this);
        mButtonConfirm.setOnClickListener(this);
        mButtonSendEmail.setOnClickListener(this);
        mTextSendEmail.setOnClickListener(this);

        // Sets the initial enabled state from any selection already restored. With no radio
        // checked (-1), the month options start disabled.
        enableMonthRadioGroup(mRadioGroupHasLicence.getCheckedRadioButtonId() != -1);
        update();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group == mRadioGroupHasLicence) {
            // Only changes in the licence group matter. Checking "yes" enables the months, any
            // other id disables them, and changes in the month group are ignored.
            enableMonthRadioGroup(checkedId == R.id.radio_yes);
        }
    }

    private void enableMonthRadioGroup(boolean enable) {
        // Each child radio button is enabled or disabled separately, because changing the enabled
        // state of the RadioGroup alone does not reach its buttons.
        for (int i = 0; i < mRadioGroupMonthNumber.getChildCount(); i++) {
            mRadioGroupMonthNumber.getChildAt(i).setEnabled(enable);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mButtonConfirm) {
            checkAndGoNext();
        } else if (v == mButtonCancel) {
            cancelAndFinish();
        } else if (v == mButtonSendEmail) {
            sendEmailPasswordRecovery();
        } else if (v == mTextSendEmail){
            // Toggles the email field and its send button together, based on the field's current
            // visibility.
            boolean visible = mEditEmail.getVisibility() == View.VISIBLE;
            mEditEmail.setVisibility(visible ? View.GONE : View.VISIBLE);
            mButtonSendEmail.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
    }

    private void sendEmailPasswordRecovery(){
        // The email is checked with FormUtils before any backend call, and the error is cleared
        // once the email is valid.
        if (!FormUtils.isValidEmail(mEditEmail.getText().toString())) {
            mEditEmail.setError(getString(R.string.error_invalid_email));
        } else {
            mEditEmail.setError(null);
            // Sends the typed number digits with the email, and the number is not validated on
            // this path. Either outcome is shown as a short toast, and the failure code is not
            // used.
            IAFYBackend.instance(this).sendEmailForPasswordRecovery(mEditNumber.getText().toString(), mEditEmail.getText().toString(), new IAFYBackend.OnSuccessFailure() {
                @Override
                public void onSuccess() {
                    Toast.makeText(VerifyAccountActivity.this, R.string.message_password_recovery_request_ok, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(int code) {
                    Toast.makeText(VerifyAccountActivity.this, R.string.message_password_recovery_request_error, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void returnResultAndFinish() {
        final Intent result = new Intent(RESULT_ACTION);
        result.putExtra(EXTRA_LAST5, mEditNumber.getText().toString());
        result.putExtra(EXTRA_PASSWORD, mEditPassword.getText().toString());
        // The month count defaults to 1 and is overridden only for the 3, 6 and 12 options. For
        // example, radio_month_6 gives 6, and no month selection gives 1.
        if (mRadioYes.isChecked()) {
            int numMonth = 1;
            switch (mRadioGroupMonthNumber.getCheckedRadioButtonId()) {
                case R.id.radio_month_3:
                    numMonth = 3;
                    break;
                case R.id.radio_month_6:
                    numMonth = 6;
                    break;
                case R.id.radio_month_12:
                    numMonth = 12;
                    break;
            }
            result.putExtra(EXTRA_LICENSE_DURATION, numMonth);
        }
        // On cancel, the screen finishes without setResult, so the caller sees RESULT_CANCELED
        // instead of this OK result.
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    private void cancelAndFinish() {
        finish();
    }

    private void update(){
        // Exactly one input group is visible for the number, licence and password steps. FINISH
        // shows none.
        mGroupNumber.setVisibility(mStep == Steps.INFO_MOBILE_LAST_5 ? View.VISIBLE : View.GONE);
        mGroupLicence.setVisibility(mStep == Steps.INFO_LICENCE ? View.VISIBLE : View.GONE);
        mGroupPassword.setVisibility(mStep == Steps.INFO_PASSWORD ? View.VISIBLE : View.GONE);

        // The step-3 checkbox is checked only while the password step is shown.
        boolean checkBox3 = false;

        switch (mStep) {
            case INFO_PASSWORD:
                checkBox3 = true;
                break;
        }

        mCheckBox3.setChecked(checkBox3);
    }

    /**
     * The number step advances to the password step, and the password step builds the result. Any
     * other step leaves ok false, so confirm does nothing. finish() only schedules the close, so
     * the step assignment and update() after it still run.
     */
    private void checkAndGoNext() {
        boolean ok = false;
        Steps nextStep = Steps.INFO_MOBILE_LAST_5;
        switch (mStep) {
            case INFO_MOBILE_LAST_5:
                ok = validateNumber5();
                nextStep = Steps.INFO_PASSWORD;
                break;
            case INFO_PASSWORD:
                ok = validatePassword();
                nextStep = Steps.INFO_PASSWORD;
                break;
        }

        if (ok) {
            if (mStep == Steps.INFO_PASSWORD) {
                returnResultAndFinish();
            }
            mStep = nextStep;
            update();
        }
    }

    private boolean validateNumber5(){
        // Only the length is checked: exactly five characters. Digits are not verified here.
        if (mEditNumber.getText().length() != 5){
            mEditNumber.setError("5 digits");
            return false;
        }
        return true;
    }

    private boolean validateLicenceInfo() {
        // Fails only when "yes" is chosen and no month is selected.
        return !(mRadioGroupHasLicence.getCheckedRadioButtonId() == R.id.radio_yes && mRadioGroupMonthNumber.getCheckedRadioButtonId() == -1);
    }

    private boolean validatePassword() {
        // Any non-empty password passes.
        if (mEditPassword.getText().length() == 0){
            mEditPassword.setError(getString(R.string.error_required_field));
            return false;
        }
        return true;
    }
}
