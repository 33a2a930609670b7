package cz.dorvezo.forms.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import cz.dorvezo.forms.activity.mvxview.ProviderListPresenter;
import cz.dorvezo.forms.activity.mvxview.ProviderListViewMvx.ProviderItem;
import cz.dorvezo.gui.R;

/**
 * Lists the account providers, filtered by a search field. Picking one opens the new-account form
 * the provider supplies (its JSON), titled with its name.
 */
public class ProviderListActivity extends Activity {

    private ProviderListPresenter mPresenter;
    private ArrayAdapter<String> mAdapter;
    private final List<ProviderItem> mShown = new ArrayList<>();
    private EditText mSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        getLayoutInflater().inflate(R.layout.toolbar, root);
        mSearch = new EditText(this);
        mSearch.setSingleLine();
        root.addView(mSearch);
        LinearProgressIndicator progress = new LinearProgressIndicator(this);
        progress.setIndeterminate(true);
        root.addView(progress);
        ListView list = new ListView(this);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(mAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> openProvider(mShown.get(position)));
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        mPresenter = new ProviderListPresenter(this);
        mPresenter.getLoadingProgress().observe(this, loading ->
                progress.setVisibility(Boolean.TRUE.equals(loading) ? View.VISIBLE : View.GONE));
        mPresenter.getProviderList().observe(this, providers -> showProviders());
        mSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                showProviders();
            }
        });
        mPresenter.loadProviders();
    }

    private void showProviders() {
        mShown.clear();
        mShown.addAll(mPresenter.searchProviders(mSearch.getText().toString()));
        mAdapter.clear();
        for (ProviderItem item : mShown) {
            mAdapter.add(item.getTitle());
        }
    }

    private void openProvider(ProviderItem item) {
        Intent intent = new Intent(this, AccountActivity.class);
        intent.putExtra("FORM_JSON", item.getRawProviderJson());
        intent.putExtra(EXTRA_LABEL, item.getTitle());
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
