/*
 * Lets the user edit a short text message and returns it to the caller as an activity result. The
 * caller's starting text arrives in an extra, a live counter shows the length against the limit,
 * and a long press on the field replaces the text with a template filled with the stored profile
 * name. Confirm returns RESULT_OK with the text only when it is longer than 10 characters and at
 * most MESSAGE_SIZE_MAX; cancel returns RESULT_CANCELED.
 */
package it.rawfish.virtualphone.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.settings.AppSettings;
import it.rawfish.virtualphone.utils.PlayHelper;

public class EditMessageActivity extends AppCompatActivity implements TextWatcher, View.OnLongClickListener {

    private static final int MESSAGE_SIZE_MAX = 150;
    public static final String EXTRA_MESSAGE = "extra_message";
    public static final String EXTRA_DEFAULT_MESSAGE_ID = "extra_default_message_id";

    private EditText mEditText;
    private TextView mTextCount;
    private PlayHelper mPlayHelper;

    /**
     * defaultMessageId is a string resource id used as the long-press template; requestCode comes
     * back to the caller's onActivityResult.
     */
    public static void startActivityForResult(Activity activity, String message, int defaultMessageId, int requestCode) {
        Intent i = new Intent(activity, EditMessageActivity.class);
        i.putExtra(EXTRA_MESSAGE, message);
        i.putExtra(EXTRA_DEFAULT_MESSAGE_ID, defaultMessageId);
        activity.startActivityForResult(i, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_message);

        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        findViewById(R.id.button_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = mEditText.getText().toString();
                // Text that is too long, or 10 characters or fewer, only shows a toast and keeps
                // the screen open. Example: 11 characters is accepted, while 151 is rejected.
                if (text.length() > MESSAGE_SIZE_MAX) {
                    Toast.makeText(EditMessageActivity.this, getString(R.string.error_text_message_too_long), Toast.LENGTH_LONG).show();
                } else if (text.length() > MESSAGE_SIZE_MAX || text.length() <= 10) {
                    Toast.makeText(EditMessageActivity.this, getString(R.string.error_text_message_too_short), Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_MESSAGE, text);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        });

        ImageView buttonPlay = (ImageView) findViewById(R.id.button_play);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress);

        mEditText = (EditText) findViewById(R.id.edit_message);
        mEditText.setOnLongClickListener(this);

        mTextCount = (TextView) findViewById(R.id.text_message_size_count);

        if (getIntent().getStringExtra(EXTRA_MESSAGE) != null) {
            mEditText.setText(getIntent().getStringExtra(EXTRA_MESSAGE));
        }

        // The watcher is added after the initial setText, so filling in the passed message does
        // not trigger it; the explicit updateTextSizeCount call below sets the counter instead.
        mEditText.addTextChangedListener(this);

        mPlayHelper = new PlayHelper(buttonPlay, null, progressBar);

        updateTextSizeCount();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        updateTextSizeCount();
    }

    private void updateTextSizeCount() {
        String message = mEditText.getText().toString();
        int messageSize = message.length();

        // The counter turns red past MESSAGE_SIZE_MAX characters, the same point where confirm
        // rejects the text.
        mTextCount.setTextColor(getResources().getColor(messageSize > MESSAGE_SIZE_MAX ? R.color.redTimeToBuy : R.color.white));
        // Example: a 42-character message shows 42/150.
        mTextCount.setText(String.format("%d/%d", messageSize, MESSAGE_SIZE_MAX));
    }

    @Override
    public boolean onLongClick(View v) {
        // Falls back to the foreign-message template when the caller passed no id; the format
        // argument is the stored profile name, or null when unset, which String.format prints as
        // the text null.
        int id = getIntent().getIntExtra(EXTRA_DEFAULT_MESSAGE_ID, R.string.text_message_template_foreign);
        String template = String.format(getString(id), AppSettings.instance(this).profileName.get(null));
        mEditText.setText(template);
        // Returning true consumes the long press, so the field's default long-press handling, such
        // as text selection, does not run.
        return true;
    }
}
