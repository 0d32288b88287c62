/*
 * Implements a horizontal search and delete bar with three modes held in two flags: idle,
 * searching (mIsSearching) and multiple-selection deleting (mIsDeleting). Clicks, long clicks and
 * the public start/cancel methods change the flags and then call update, which rebuilds the bar's
 * visibility, icons and colours from them and reports to the optional SearchBoxCallbacks. Typed
 * search text reaches the callbacks through afterTextChanged as onSearchChange. Each callback call
 * first checks that callbacks are set, so the bar still works with none.
 */
package it.rawfish.virtualphone.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.markushi.ui.CircleButton;

import it.rawfish.virtualphone.R;

public class SearchBoxView extends LinearLayout implements View.OnClickListener, TextWatcher, View.OnLongClickListener {
    private EditText mEditSearch;
    private CircleButton mButtonDelete;
    private CircleButton mButtonSelectAll;
    private ImageView mButtonSearch;
    private boolean mIsSearching;
    private boolean mIsDeleting;

    private SearchBoxCallbacks mCallbacks;

    public SearchBoxCallbacks getCallbacks() {
        return mCallbacks;
    }

    public void setCallbacks(SearchBoxCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    public SearchBoxView(Context context) {
        super(context);
        init();
    }

    public SearchBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SearchBoxView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Sends onDeleteStart or onDeleteCancel only when the flag really changes, so calling
     * startDelete twice reports once; the flag is stored even without callbacks.
     */
    private void setIsDeleting(boolean isDeleting) {
        if (isDeleting != mIsDeleting && mCallbacks != null) {
            if (isDeleting) {
                mCallbacks.onDeleteStart();
            } else
                mCallbacks.onDeleteCancel();
        }

        mIsDeleting = isDeleting;
    }

    public void startSearch() {
        mIsSearching = true;

        update();
    }

    public void cancelSearch() {
        mIsSearching = false;

        update();
    }

    public void startDelete() {
        setIsDeleting(true);

        update();
    }

    public void cancelDelete() {
        setIsDeleting(false);

        update();
    }

    private void init() {
        setOrientation(HORIZONTAL);

        LayoutInflater.from(getContext()).inflate(R.layout.layout_search_box, this, true);

        mEditSearch = (EditText) findViewById(R.id.edit_search);
        mButtonSearch = (ImageView) findViewById(R.id.button_search);
        mButtonDelete = (CircleButton) findViewById(R.id.button_delete);
        mButtonSelectAll = (CircleButton) findViewById(R.id.button_select_all);

        mButtonSearch.setOnClickListener(this);
        mButtonDelete.setOnClickListener(this);
        mButtonDelete.setOnLongClickListener(this);
        mButtonSelectAll.setOnClickListener(this);

        mEditSearch.addTextChangedListener(this);

        update();
    }

    @Override
    public void onClick(View v) {
        // The search button toggles search mode and clears deleting by writing the field directly,
        // so leaving delete mode this way sends no onDeleteCancel.
        if (v == mButtonSearch) {
            mIsSearching = !mIsSearching;
            mIsDeleting = false;
        } else if (v == mButtonDelete) {
            // Only in delete mode does a short click confirm; outside it the click just shows a
            // toast, since delete mode is entered through a long click.
            if (mIsDeleting) {
                if (mCallbacks != null)
                    mCallbacks.onDeleteConfirmation();
            } else {
                Toast.makeText(getContext(), getContext().getString(R.string.label_activate_multiple_selection),
                        Toast.LENGTH_SHORT).show();
            }
        } else if (v == mButtonSelectAll) {
            if (mCallbacks != null)
                mCallbacks.onSelectAll();
        }

        update();
    }

    @Override
    public boolean onLongClick(View v) {
        // Goes through setIsDeleting so the delete start and cancel callbacks fire, and always
        // leaves search mode.
        if (v == mButtonDelete) {
            setIsDeleting(!mIsDeleting);
            mIsSearching = false;
        }

        update();

        // Returning true consumes the long click, so no short click follows it.
        return true;
    }

    /**
     * Recomputes the whole bar from the two flags; every public state change and every click ends
     * here.
     */
    private void update() {
        setBackgroundResource(mIsSearching ? R.color.hippie_blue : android.R.color.transparent);

        mEditSearch.setEnabled(mIsSearching);
        mEditSearch.setVisibility(mIsSearching ? VISIBLE : INVISIBLE);
        // Clearing the text on each update also triggers afterTextChanged, so callbacks receive
        // onSearchChange with an empty string every time update runs.
        mEditSearch.setText(null);

        // Each button shows and hides together with its word (their group in layout_search_box).
        ((View) mButtonSearch.getParent()).setVisibility(!mIsDeleting ? VISIBLE : GONE);
        ((View) mButtonDelete.getParent()).setVisibility(!mIsSearching ? VISIBLE : GONE);
        ((View) mButtonSelectAll.getParent()).setVisibility(mIsDeleting ? VISIBLE : GONE);

        // Fires whenever update runs out of search mode, so also when search ends.
        if (!mIsSearching && mCallbacks != null)
            mCallbacks.onSearchCancel();

        // The search button and its label switch between close and search, and the delete button
        // turns jade with the multiple-delete icon while deleting.
        mButtonSearch.setImageResource(mIsSearching ? R.drawable.annulla : R.drawable.search);
        ((TextView) findViewById(R.id.text_search)).setText(mIsSearching ? R.string.label_close : R.string.label_search);
        mButtonDelete.setImageResource(mIsDeleting ? R.drawable.delete_multiple : R.drawable.delete_white);
        mButtonDelete.setColor(getResources().getColor(mIsDeleting ? R.color.jade : R.color.silver));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Reports the full current text after every change, including the clear done by update.
        if (mCallbacks != null)
            mCallbacks.onSearchChange(mEditSearch.getText().toString());
    }

    /**
     * Receives the search and delete events raised by the bar; all six methods are called on the
     * UI thread from listeners or update.
     */
    public interface SearchBoxCallbacks {
        void onSearchCancel();

        void onSearchChange(String text);

        void onDeleteStart();

        void onDeleteCancel();

        void onDeleteConfirmation();

        void onSelectAll();
    }
}
