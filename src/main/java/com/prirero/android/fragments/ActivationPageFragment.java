/*
 * Renders one page of the activation screen for a single ActivationType and wires up the input
 * that type offers. newInstance stores the type in the arguments. onCreateView reads it back,
 * chooses which of the title, text field and button are visible, and attaches both an editor
 * action listener and a button click listener, so the visibility decides which path a user can
 * take. A typed code goes to email activation when it looks like an email address, is rejected
 * when the cached account already has an event with that code, and otherwise is handed to
 * SyncFragment. The button opens the type's endpoint in a browser for Sso, or pushes a login form
 * fragment built from the type's form.
 */
package com.prirero.android.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Strings;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.dialogs.ErrorDialog;
import com.prirero.android.helpers.ActivationHelper;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.ActivationInfo.ActivationType;
import com.prirero.android.models.ActivationInfo.Type;
import com.prirero.android.models.MeDocument;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.tasks.ActivateByEmailTask;
import com.prirero.android.ui.views.EditTextAjustPanFix;

public class ActivationPageFragment extends Fragment {
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();

	/**
	 * Argument key under which newInstance stores the ActivationType.
	 */
	private static final String TYPE = "type";

	/** The title/header text at the top of the screen */
	private TextView title;
	private TextView text;
	private Button button;
	private EditTextAjustPanFix textField;
	private View pageLayout;

	public static ActivationPageFragment newInstance(ActivationType type) {
		ActivationPageFragment pageFragment = new ActivationPageFragment();
		Bundle args = new Bundle();
		args.putSerializable(TYPE, type);
		pageFragment.setArguments(args);
		return pageFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so layout parameters from the container are not applied to
		// the root view.
		pageLayout = inflater.inflate(R.layout.fragment_activation_page, null);

		final ActivationType type = (ActivationType) getArguments().getSerializable(TYPE);

		title = (TextView) pageLayout.findViewById(R.id.title);
		text = (TextView) pageLayout.findViewById(R.id.text);
		button = (Button) pageLayout.findViewById(R.id.button);
		textField = (EditTextAjustPanFix) pageLayout.findViewById(R.id.edittext);

        text.setText(ActivationHelper.translateBranding(type.text));

		// Standard pages take a typed code, the three login-style types offer only the button,
		// Text shows a title above the text, and Unknown shows only the text.
		switch (type.getType()) {
			case Standard:
				title.setVisibility(View.GONE);
				button.setVisibility(View.GONE);
				textField.setVisibility(View.VISIBLE);
				break;

			case PublicLogin:
			case ThirdPartyLogin:
			case Sso:
				title.setVisibility(View.GONE);
				button.setVisibility(View.VISIBLE);
				textField.setVisibility(View.GONE);
				break;

			case Text:
				title.setVisibility(View.VISIBLE);
				button.setVisibility(View.GONE);
				textField.setVisibility(View.GONE);
				title.setText(ActivationHelper.translateBranding(type.title));
				break;

			case Unknown:
				title.setVisibility(View.GONE);
				button.setVisibility(View.GONE);
				textField.setVisibility(View.GONE);
				break;
		}

		textField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Fires on the keyboard send action or on any key-down event, such as Enter on a
				// hardware keyboard.
				if (actionId == EditorInfo.IME_ACTION_SEND || (event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {
					final String actcode = textField.getText().toString();
					// Returning true consumes the action on an empty field, so nothing else reacts
					// to it.
					if (Strings.isNullOrEmpty(actcode))
						return true;
					// The field is cleared before any branch runs, so the entered code does not
					// stay on screen whichever path is taken.
					textField.setText("");

					/** Support for events using email activation */
					if (isEmailValid(actcode)) {
						new ActivateByEmailTask() {
							@Override
							protected void onSuccess(Void result) {
								new AlertDialog.Builder(textField.getContext())
										.setTitle(TrHelper.getInstance().findBundled("account.refresh.title"))
										.setMessage(TrHelper.getInstance().findBundled("account.refresh.text"))
										.setPositiveButton(TrHelper.getInstance().findBundled("account.refresh.button"), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												//  TODO more diligence may be required than this presently:
											}
										}).show();
							}
						}.execute(actcode, type.legacy_mode);
						return false;
					}

					//TODO: do we still need this ? or is the "already_activated" error enough ?
					MeDocument cachedMe = MeDocument.getCachedMeDocument();
					for (PrireRoEvent event1 : cachedMe.getEvents().values()) {
						if (actcode.equalsIgnoreCase(event1.getActcode())) {
							//already activated
							ErrorDialog errorDialog = new ErrorDialog();
							errorDialog.show(TrHelper.getInstance().findBundled("instantiation.already_activated"));
							return false;
						}
					}

					// Only a new code that is not an email address gets here; the sync fragment is
					// started with false, unlike the true passed after a third-party login.
					DeviceHelper.hideKeyboard(textField.getContext(), textField);
					SyncFragment.startSyncFragmentWithActCode(actcode, false);

					return false;
				}
				return false;
			}
		});

		// Only Standard pages show the field, so only they get the title as hint and the initial
		// focus.
		if (textField.getVisibility() == View.VISIBLE) {
			textField.setHint(ActivationHelper.translateBranding(type.title));
			textField.requestFocus();
		}

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                AppHelper.onActivityVisible(new AppHelper.OnAppVisibleCallBack() {
                    @Override
                    public void onAppVisible(final FragmentManager currentFragmentManager) {
                        // Sso opens the endpoint URL in an external viewer; the login types need a
                        // form, and when it is missing an operation-failed error is shown.
                        if (type.getType() == Type.Sso) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(type.endpoint)));
                        } else if (type.form != null) {
                            Fragment formFragment = null;

                            if (type.getType() == Type.ThirdPartyLogin) {
                                formFragment = new ActivationFormTplFragment();
                            } else if (type.getType() == Type.PublicLogin) {
                                formFragment = new ActivationFormPublicLoginFragment();

                            }
                            final Bundle bundle = new Bundle();
                            bundle.putSerializable("form", type.form);
                            bundle.putString("endpoint", type.endpoint);
                            // The form fragment reads form, endpoint and title from these argument
                            // keys.
                            bundle.putString("title", ActivationHelper.translateBranding(type.title));
                            formFragment.setArguments(bundle);

                            // The current fragment in the container is removed and the form added
                            // in one transaction under back stack name tpl, so Back or a back
                            // stack pop restores the activation page.
                            final Fragment loginFragment = currentFragmentManager.findFragmentById(R.id.fullscreen_container);

                            currentFragmentManager.beginTransaction()
                                    .remove(loginFragment)
                                    .add(R.id.fullscreen_container, formFragment, "tpl")
                                    .addToBackStack("tpl")
                                    .commitAllowingStateLoss();
                        } else {
                            ErrorDialog errorDialog = new ErrorDialog();
                            errorDialog.show(TrHelper.getInstance().findBundled("general.operation_failed"));
                        }
                    }
                });
			}
		});

		// The button label is the type's branding-translated title, the same text used for the
		// Text title and the Standard hint.
		button.setText(ActivationHelper.translateBranding(type.title));

		themeViews();

		return pageLayout;
	}

	/**
	 * Uses the platform EMAIL_ADDRESS pattern and requires the whole input to match.
	 */
	private boolean isEmailValid(CharSequence email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * The button keeps its layout styling when the container theme has no instantiation_nav entry.
	 */
	private void themeViews() {
		JsonNode button_theme = ThemeHelper.getInstance().getContainerTheme().getNav("instantiation_nav");
		if (button_theme != null)
			Themer.themeButton("button", button, button_theme);
	}

}
