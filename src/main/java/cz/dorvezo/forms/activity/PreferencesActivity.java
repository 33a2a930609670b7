/*
 * Settings screen driven by the form tree that FormActivity loads into mForm. When started with
 * INTENT_EXTRA_NEW_ACCOUNT, it finds the first account widget in the tree and opens that widget's
 * nested form at once. It does not do this when the activity is recreated with a successful save.
 * open() adds extras to account and reset intents before delegating, and getStorage lazily builds
 * the storage after making sure the Application is running.
 */
package cz.dorvezo.forms.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.forms.action.Action;
import cz.dorvezo.forms.action.FormAction;
import cz.dorvezo.forms.storage.PreferencesStorage;
import cz.dorvezo.forms.widget.Widget;
import cz.dorvezo.forms.widget.WidgetList;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.R;
import cz.dorvezo.libsoftphone.account.AccountXml;

import java.util.List;

public class PreferencesActivity extends FormActivity {
	public static final String ENTRY_FORM_NAME = "settings";
	public static final String INTENT_EXTRA_NEW_ACCOUNT = "INTENT_EXTRA_NEW_ACCOUNT";
	/**
	 * Saved-state key holding the boolean result of save() from onSaveInstanceState.
	 */
	public static final String ACTIVITY_RECREATE = "recreating";

	private PreferencesStorage mStorage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (mForm == null)
			return;

		// True only when there is saved state and save() returned true at that time. After a
		// failed save, a recreated activity opens the account form again.
		boolean recreating = savedInstanceState != null &&
				             savedInstanceState.getBoolean(ACTIVITY_RECREATE);

		if (getIntent().hasExtra(INTENT_EXTRA_NEW_ACCOUNT) && !recreating) {
			Widget accountWidget = findAccountWidget(mForm.getChildren());
			if (accountWidget == null)
				return;
			// The cast holds because findAccountWidget returns only widgets whose action is a
			// FormAction.
			Class<?> formClass = ((FormAction) accountWidget.getAction()).getNestedFormClass();
			Context app = AndroidUtil.getContext();
			Intent intent = new Intent(app, formClass)
					.putExtra(INTENT_EXTRA_NEW_ACCOUNT, true)
					.putExtra("LABEL", accountWidget.getTitleJson());
			// Only type "account" gets an empty account XML with root "account"; an "accountList"
			// widget opens its form without it.
			if (((FormAction) accountWidget.getAction()).getType().equals("account"))
				intent.putExtra("ACCOUNT_XML", new Xml("account").toString());
			open(intent);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(ACTIVITY_RECREATE, save());
	}

	/**
	 * Depth-first search in child order, descending into WidgetList children. Returns the first
	 * widget whose FormAction type is "accountList" or "account", or null if none matches.
	 */
	private Widget findAccountWidget(List<Widget> widgets) {
		for (Widget w : widgets) {
			if (w instanceof WidgetList) {
				Widget subWidget = findAccountWidget(((WidgetList) w).getChildren());
				if (subWidget != null)
					return subWidget;
			} else {
				Action action = w.getAction();
				if (action instanceof FormAction) {
					String type = ((FormAction) action).getType();
					if (type != null) {
						if (type.equals("accountList") || type.equals("account")) {
							return w;
						}
					}
				}
			}
		}
		return null;
	}

	@Override
	public void open(Intent intent) {
		// Matched by class-name substring. The account opens in edit mode only when a default
		// account exists and its import is not pending; otherwise it opens as a new account.
		if (intent.getComponent().getClassName().contains("AccountActivity")) {
			final AccountXml defaultAccount = Instance.Registration.getDefaultAccount();
			final boolean hasActiveAccount = defaultAccount != null && defaultAccount.isImportPending() == false;
			AccountActivity.addAccountExtrasToIntent(intent, Instance.Registration.getDefaultAccountId(),
					hasActiveAccount ? AccountActivity.EDIT_ACCOUNT : AccountActivity.NEW_ACCOUNT);
		}
		if (intent.getComponent().getClassName().contains("ResetActivity")) {
			intent.setAction(AndroidUtil.getResources().getString(R.string.reset_intent_action,
					AndroidUtil.getApplicationId()));
		}
		super.open(intent);
	}

	@Override
	public PreferencesStorage getStorage() {
		// Created on first call and reused afterwards.
		if (mStorage == null) {
			if (!Application.isRunning()) {
				Application.start();
			}
			mStorage = new PreferencesStorage();
		}
		return mStorage;
	}

	public void refreshWidgets() {
		if (mForm != null) {
			refreshWidgets(mForm.getChildren());
		}
	}

	/**
	 * Recurses into WidgetList children and refreshes only leaf widgets, not the lists themselves.
	 */
	public void refreshWidgets(List<Widget> children) {
		for (final Widget w : children) {
			if (w instanceof WidgetList) {
				refreshWidgets(((WidgetList) w).getChildren());
			} else {
				w.refreshWidget();
			}
		}
	}
}
