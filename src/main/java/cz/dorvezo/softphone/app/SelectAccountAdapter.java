/*
 * Adapter for the account list that shows one row per account id. Each row shows the account name,
 * a checkmark when the id equals the selected account id and a bottom divider on every row except
 * the last. Rows are recycled through convertView.
 */
package cz.dorvezo.softphone.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.util.AccountUtil;

public class SelectAccountAdapter extends BaseAdapter {

    /**
     * Account ids in display order; a row position indexes straight into this array.
     */
    private final String[] mAccountIds;
    private final LayoutInflater mLayoutInflater;
    /**
     * May be null, in which case no row shows the checkmark.
     */
    private final String mSelectedAccountId;

    public SelectAccountAdapter(LayoutInflater layoutInflater, String[] accountIds, String selectedAccountId) {
        mAccountIds = accountIds;
        mLayoutInflater = layoutInflater;
        mSelectedAccountId = selectedAccountId;
    }

    @Override
    public int getCount() {
        return mAccountIds.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A row is inflated only when nothing is recycled. Every visibility below is set
        // explicitly on each call, because a recycled row can still carry the checkmark or divider
        // state of another position.
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.select_account_item, parent, false);
        }

        String account = mAccountIds[position];
        TextView accountName = view.findViewById(R.id.txt_account_name);

        // An account whose name lookup yields an empty Optional is shown with empty text.
        accountName.setText(AccountUtil.getAccountName(account).orElse(""));

        final boolean currentAccount = mSelectedAccountId != null && mSelectedAccountId.equals(account);
        ImageView checkmark = view.findViewById(R.id.selected_checkmark);
        if (currentAccount) {
            checkmark.setVisibility(View.VISIBLE);
        } else {
            checkmark.setVisibility(View.GONE);
        }

        View divider = view.findViewById(R.id.bottom_divider);
        // Example: with 3 accounts, position 2 is the last row and hides its divider, while
        // positions 0 and 1 show theirs.
        if (getCount() - 1 == position) {
            // Hide divider from last item
            divider.setVisibility(View.GONE);
        } else {
            divider.setVisibility(View.VISIBLE);
        }

        return view;
    }
}
