/*
 * Lists the hostnames for which the engine holds certificate exceptions, and lets the user delete
 * them one by one. onCreate builds the screen in code: a toolbar, a message view for the empty
 * case and, when there are exceptions, a list of hostnames. A long press on a row asks for
 * confirmation. Confirming removes that host's exceptions from the engine and the row from the
 * list. When the last row goes, swapViews hides the list and shows the message instead.
 */
package cz.dorvezo.forms.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.CertificateExceptions;
import cz.dorvezo.util.ViewUtil;

import java.util.ArrayList;

public class ExceptionSettingsActivity extends Activity {

	/**
	 * A snapshot taken once in onCreate. Later deletions change values and the engine, but not
	 * this array.
	 */
	private CertificateExceptions[] exceptions;

	private LinearLayout clearExceptionParentView;
	private View mTextViewNoRules = null;
	private LinearLayout mListViewRules = null;
	private LinearLayout exceptionListParentView;
	private ListView exceptionsListView;
	/**
	 * The hostnames shown by adapter. A row's position is its index here, and the delete dialog
	 * removes by that index.
	 */
	private ArrayList<String> values;
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);

		final LayoutInflater inflater = this.getLayoutInflater();
		inflater.inflate(R.layout.toolbar, mainLayout);

		// The engine's exceptions are listed; the "cleared" message view shows when there are none.
		exceptions = Instance.Network.Certificates.getExceptions();
		// The message view is always added, even when hidden, so that swapViews can reveal it once
		// the list is emptied.
		mainLayout.addView(createClearExceptionsView(exceptions.length == 0));
		if (exceptions.length > 0) {
			mainLayout.addView(createExceptionsList(exceptions));
		}

		setContentView(mainLayout);

	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private View createExceptionsList(CertificateExceptions[] exceptions_) {

		exceptionListParentView = new LinearLayout(this);
		exceptionListParentView.setOrientation(LinearLayout.VERTICAL);
		exceptionListParentView.setGravity(Gravity.CENTER);

		exceptionsListView = new ListView(this);
		exceptionsListView
				.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// values starts with one hostname per exception, in array order.
		values = new ArrayList<String>(exceptions_.length);
		for (int i = 0; i < exceptions_.length; i++) {
			values.add(i, exceptions_[i].hostname);
		}

		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, values) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final View view = super.getView(position, convertView, parent);
				TextView text = view.findViewById(android.R.id.text1);
				text.setTypeface(Application.instance().getDefaultFont());
				text.setTextColor(Color.BLACK);
				view.setBackgroundColor(Color.WHITE);
				return view;
			}
		};

		exceptionsListView.setAdapter(adapter);
		exceptionsListView.setOnItemLongClickListener((parentView, childView, position, id) -> {
			displayDeleteAlert(position);
			return false;
		});

		exceptionListParentView.addView(exceptionsListView);
		return exceptionListParentView;
	}

	private void displayDeleteAlert(final int position) {
		final AlertDialog alertDialog = new AlertDialog.Builder(AndroidUtil.getContext())
				.setTitle("Delete Exception")
				.setMessage("Do you want to delete exception?")
				.setPositiveButton(R.string.delete, (dialog, which) -> {
					// The engine forgets the exceptions of the row's host, and the row goes.
					Instance.Network.Certificates.removeExceptions(values.remove(position));
					adapter.notifyDataSetChanged();
					swapViews();
				})
				.setNegativeButton(R.string.keep, (dialog, which) -> dialog.dismiss())
				.create();

		ViewUtil.setDialogShowListener(alertDialog);
		alertDialog.show();
	}

	/**
	 * Works in one direction only. The list never grows here, so once it is empty it stays hidden.
	 */
	private void swapViews() {
		if (values.isEmpty()) {
			exceptionListParentView.setVisibility(View.GONE);
			clearExceptionParentView.setVisibility(View.VISIBLE);
			clearExceptionParentView.invalidate();
		}
	}

	private View createClearExceptionsView(boolean listIsEmpty) {
		clearExceptionParentView = new LinearLayout(this);
		clearExceptionParentView.setOrientation(LinearLayout.VERTICAL);
		clearExceptionParentView.setGravity(Gravity.CENTER);

		// The padding comes from dimension resources: left and right use one value, top and bottom
		// the other.
		int leftRightPadding = AndroidUtil.getDimension(R.dimen.main_content_lr_padding);
		int topBottomPadding = AndroidUtil.getDimension(R.dimen.main_content_tb_padding);
		clearExceptionParentView.setPadding(leftRightPadding, topBottomPadding, leftRightPadding, topBottomPadding);

		TextView empty = new TextView(this);
		empty.setTypeface(Application.instance().getDefaultFont());
		empty.setText(R.string.clear_exceptions);
		empty.setTextSize(TypedValue.COMPLEX_UNIT_PX, AndroidUtil.getDimension(R.dimen.body_txt_size));

		clearExceptionParentView.addView(empty);

		mListViewRules = new LinearLayout(this);
		mListViewRules.setOrientation(LinearLayout.VERTICAL);
		clearExceptionParentView.addView(mListViewRules);

		// Shown only when there were no exceptions at start. Otherwise it waits, hidden, for
		// swapViews.
		if (listIsEmpty) {
			clearExceptionParentView.setVisibility(View.VISIBLE);
		} else {
			clearExceptionParentView.setVisibility(View.GONE);
		}
		return clearExceptionParentView;
	}
}
