package it.rawfish.virtualphone.adapters;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adapter that have header and footer support
 */

public abstract class AdapterWithHeaderFooter extends RecyclerView.Adapter {

    /**
     * Item rows use type 0 and the header and footer use negative types, so subclasses that return
     * their own item types must keep them non-negative to avoid clashing.
     */
    public final int VIEW_TYPE_ITEM = 0;
    public final int VIEW_TYPE_HEADER = -1;
    public final int VIEW_TYPE_FOOTER = -2;

    private Context mContext;

    private boolean mHasHeader;

    private boolean mHasFooter;

    public AdapterWithHeaderFooter(Context context) {
        mContext = context;
    }

    /**
     * The header and footer flags default to false with the one-argument constructor.
     */
    public AdapterWithHeaderFooter(Context context, boolean hasHeader, boolean hasFooter) {
        mContext = context;
        mHasHeader = hasHeader;
        mHasFooter = hasFooter;
    }

    public Context getContext() {
        return mContext;
    }

    public boolean hasHeader() {
        return mHasHeader;
    }

    public void setHasHeader(boolean hasHeader) {
        mHasHeader = hasHeader;
    }

    public boolean hasFooter() {
        return mHasFooter;
    }

    public void setHasFooter(boolean hasFooter) {
        mHasFooter = hasFooter;
    }

    /**
     * Create header for the list
     * @param parent    parent view
     * @return header view
     */
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        // Returns null unless overridden, so a subclass that enables the header must override
        // this.
        return null;
    }

    /**
     * Create footer for the list
     * @param parent    parent view
     * @return footer view
     */
    public RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent) {
        return null;
    }

    /**
     * Create item of the list
     * @param parent parent view
     * @param viewType view type
     * @return item view
     */
    public abstract RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Header and footer types are checked first; any other type, including a subclass's own,
        // goes to onCreateItemViewHolder.
        if (viewType == VIEW_TYPE_HEADER) {
            return onCreateHeaderViewHolder(parent);
        } else if (viewType == VIEW_TYPE_FOOTER) {
            return onCreateFooterViewHolder(parent);
        }

        return onCreateItemViewHolder(parent, viewType);
    }

    protected boolean isHeader(int position) {
        // The header, when enabled, is always adapter position 0.
        return mHasHeader && position == 0;
    }

    protected boolean isFooter(int position) {
        // The footer, when enabled, is always the last adapter position, after the header and all
        // real items.
        return mHasFooter && position == getItemCount() - 1;
    }

    protected boolean isItem(int position) {
        return !isFooter(position) && !isHeader(position);
    }

    /**
     * Returns position offset depending of whether header is present of not.
     * @return 1 if header is present, 0 if not.
     */
    protected int getFirstItemOffset() {
        // Example: with a header, adapter position 3 maps to data position 2.
        return mHasHeader ? 1 : 0;
    }

    /**
     * Gets the real Item position in the data set depending of whether
     * header is present or not.
     * @param position position in view type
     * @return real item position in the data set.
     */
    public int getRealItemPosition(int position) {
        return position - getFirstItemOffset();
    }

    /**
     * Callback called from onBindViewHolder method when a Header is bound to RecyclerView.ViewHolder
     * Subclasses may override this to bind the header.
     */
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
    }

    /**
     * Callback called from onBindViewHolder method when a Footer is bound to RecyclerView.ViewHolder
     * Subclasses may override this to bind the footer.
     */
    public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
    }

    /**
     * Callback called from onBindViewHolder method when an Item is bound to RecyclerView.ViewHolder
     * Subclasses must override this method to bind the item at the given real position.
     */
    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // With no real items and both header and footer, positions 0 and 1 are header and footer;
        // each check is independent, so a position gets only the callback its flags match.
        if (isHeader(position)) {
            onBindHeaderViewHolder(holder);
        }

        if (isFooter(position)) {
            onBindFooterViewHolder(holder);
        }

        if (isItem(position)) {
            // Items receive the data position, not the adapter position.
            onBindItemViewHolder(holder, getRealItemPosition(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeader(position)) {
            return VIEW_TYPE_HEADER;
        } else if (isFooter(position)) {
            return VIEW_TYPE_FOOTER;
        }

        return VIEW_TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // Example: 10 real items with header and footer give 12 adapter positions.
        int count = getRealItemCount();
        count += mHasHeader ? 1 : 0;
        count += mHasFooter ? 1 : 0;
        return count;
    }

    /**
     * Implement this method to return how many items will be shown.
     * This method is used to establish positions with Headers and Footers.
     * @return number of items.
     */
    public abstract int getRealItemCount();

    /**
     * Override this method if you use load more mechanism.
     * @return true if has more items.
     */
    public abstract boolean hasMoreItems();
}
