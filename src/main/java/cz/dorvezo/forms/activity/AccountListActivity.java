/*
 * Lists accounts in two sections, enabled then disabled, rebuilt from registration on every resume
 * so that edits made in AccountActivity show up on return. Tapping an item's primary action makes
 * an enabled account the default, and the secondary action opens it in AccountActivity for
 * editing. Rows can be reordered by dragging through an ItemTouchHelper that the adapter starts
 * through the drag listener. The add button opens the provider list when one is available,
 * otherwise a new-account form, and the INTENT_EXTRA_NEW_ACCOUNT extra presses it automatically at
 * creation.
 */
package cz.dorvezo.forms.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import cz.dorvezo.app.Application;
import cz.dorvezo.data.ItemData;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.settings.AccountAdapter;
import cz.dorvezo.settings.AdapterGestureCallback;
import cz.dorvezo.settings.DraggableAdapter;
import cz.dorvezo.settings.OnDragStartListener;
import cz.dorvezo.util.AccountExt;

import java.util.List;
import java.util.stream.Collectors;

public class AccountListActivity extends Activity {

    /**
     * The Up button finishes the activity; every other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }

    public static final String TYPE = "accountList";

    private ItemTouchHelper mTouchHelper;
    private AccountAdapter mAdapter;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.accounts);
        final FloatingActionButton add = findViewById(R.id.add);

        RecyclerView accountList = findViewById(R.id.account_list);
        // The lambda reads mTouchHelper only when a drag starts, so assigning the helper after the
        // adapter is built is fine.
        OnDragStartListener dragListener = viewHolder -> mTouchHelper.startDrag(viewHolder);
        final var itemListener = new DraggableAdapter.ItemClickedListener() {
            @Override public void onItemPrimaryActionClicked(String id) {
                // A disabled account cannot become the default, so the tap is ignored.
                if (Instance.Registration.isAccountEnabled(id)) {
                    Instance.Registration.setDefaultAccount(id);
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override public void onItemSecondaryActionClicked(String id) {
                startActivity(AccountActivity.getAccountActivityIntent(AccountListActivity.this, id, AccountActivity.EDIT_ACCOUNT));
            }
        };
        mAdapter = new AccountAdapter(
                this,
                dragListener,
                getString(R.string.forms_activity_accounts_list_enabled),
                getString(R.string.forms_activity_accounts_list_disabled),
                itemListener,
                getContentView(),
                this
        );

        accountList.setAdapter(mAdapter);
        accountList.setLayoutManager(new LinearLayoutManager(this));
        final AdapterGestureCallback callback = new AdapterGestureCallback(mAdapter);
        mTouchHelper = new ItemTouchHelper(callback);
        mTouchHelper.attachToRecyclerView(accountList);

        add.setOnClickListener(v -> {
            final Intent intent;
            if (Application.instance().isProviderListAvailable()) {
                intent = new Intent(this, ProviderListActivity.class);
            } else {
                intent = AccountActivity.getAccountActivityIntent(this, null, AccountActivity.NEW_ACCOUNT);
            }
            startActivity(intent);
        });

        // The add action runs immediately, opening the new-account flow on top of the list.
        if (getIntent().hasExtra("INTENT_EXTRA_NEW_ACCOUNT")) {
            add.callOnClick();
        }
    }

    /**
     * The adapter is cleared and refilled, enabled accounts before disabled ones.
     */
    protected void loadAccount() {
        mAdapter.clearItems();
        mAdapter.addEnabledItems(getEnabledAccounts());
        mAdapter.addDisabledItems(getDisabledAccounts());
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadAccount();
    }

    private static @NonNull List<ItemData<String>> getEnabledAccounts() {
        return AccountExt.filterAccounts(AccountExt.AccountFilter.Enabled)
                .map(AccountListActivity::buildItemData)
                .collect(Collectors.toList());
    }

    private static @NonNull List<ItemData<String>> getDisabledAccounts() {
        return AccountExt.filterAccounts(AccountExt.AccountFilter.Disabled)
                .map(AccountListActivity::buildItemData)
                .collect(Collectors.toList());
    }

    /**
     * The title may be absent, in which case the item text is null. The account id is the item
     * key.
     */
    @NonNull private static ItemData<String> buildItemData(AccountExt.AccountInfo info) {
        return new ItemData<>(
                info.getStringProp("title").orElse(null),
                info.getId(),
                false
        );
    }
}
