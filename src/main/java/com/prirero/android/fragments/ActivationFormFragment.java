/*
 * Builds a form from the Field map passed in the fragment arguments, renders one input view per
 * field, and hands the collected values to a task that each subclass supplies. onCreate reads the
 * endpoint and the form, and re-sorts the form into a TreeMap ordered by comparing the Field
 * values themselves. onCreateView then walks that map and adds each view returned by createField
 * to both the layout and formFields. The send menu item calls sendForm, which reads every view in
 * formFields back through valueFromComponent, keyed by the view tag, and passes the map to
 * newActivationFormTask. formFields is the state shared between view creation and submission, so
 * it is filled only once onCreateView has run.
 */
package com.prirero.android.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.prirero.android.R;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.helpers.ActivationHelper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.ActivationInfo.Field;
import com.prirero.android.models.ActivationInfo.Value;
import com.prirero.android.tasks.ActivationFormTask;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

public abstract class ActivationFormFragment extends Fragment {

	/**
	 * Field map keyed by form key but iterated in the order ValueComparator derives from the Field
	 * values, which fixes the on-screen order of the inputs.
	 */
	protected TreeMap<String, Field> form;
	protected String endpoint;
	protected Context context;
	protected View rootView;
    /**
     * Input views in display order; each carries its form key as its tag, so sendForm can rebuild
     * the parameter map from the views alone.
     */
    protected List<View> formFields = new ArrayList<View>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		context = getActivity();
		endpoint = getArguments().getString("endpoint");

		// The arguments are expected to hold a serializable map under form and a string under
		// endpoint; neither is checked here.
		Map<String, Field> argsForm = (Map<String, Field>) getArguments().getSerializable("form");
		// The comparator looks up Field values by key in argsForm, so it is built from the
		// unsorted map before the TreeMap is filled.
		ValueComparator formKeyComparator = new ValueComparator(argsForm);
		form = new TreeMap<String, Field>(formKeyComparator);
		form.putAll(argsForm);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.rootView = inflater.inflate(R.layout.fragment_activation_form, container, false);
		final TextView title = (TextView) rootView.findViewById(R.id.title);
		final LinearLayout formLayout = (LinearLayout) rootView.findViewById(R.id.form_layout);

		title.setText(getArguments().getString("title"));

		// Only views that createField can build are kept; a field type with no case yields null
		// and is left out of both the layout and the submitted parameters.
		for (Entry<String, Field> item: form.entrySet()) {
			final View view = this.createField(item.getKey(), item.getValue());
			if (view != null) {
                formFields.add(view);
				formLayout.addView(view);
			}
		}

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.activation_form, menu);
		menu.findItem(R.id.menu_send).setTitle(TrHelper.getInstance().findBundled("general.send"));
		getPrireRoActivity().getSupportActionBar().setTitle("");
		getPrireRoActivity().getSupportActionBar().show();

        // The keyboard is raised only when the first field is an EditText, so a form that starts
        // with a Spinner opens without it.
        if (!formFields.isEmpty() && formFields.get(0) instanceof EditText)
            DeviceHelper.showKeyboard(getActivity(), formFields.get(0));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch(item.getItemId()) {
			// Consumes the send item; every other item falls through to the framework.
			case R.id.menu_send:
				sendForm();
				ret = true;
					break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}

		return ret;
	}

	/**
	 * Allows for getting the PrireRoActivity from within a fragment
	 * @return The PrireRoActivity this is attached to
	 */
	public PrireRoActivity getPrireRoActivity() {
		return (PrireRoActivity) super.getActivity();
	}

	protected void sendForm() {
		if (getActivity() != null) { //the user may had left the screen.
			// Keys are the tags set in createField, so each parameter name matches its form key;
			// for example a Select tagged country submits the identifier of the chosen Value, not
			// its displayed text.
			Map<String, String> params = new HashMap<String, String>();
			for (View view: formFields)
				params.put((String) view.getTag(), valueFromComponent(view));

            // The keyboard is hidden before the task starts, with the first field supplying the
            // context and window.
            DeviceHelper.hideKeyboard(formFields.get(0).getContext(), formFields.get(0));
			newActivationFormTask(params).execute();
		}
	}

	/**
	 * Subclasses return a task bound to endpoint and the collected parameters; sendForm executes
	 * it straight away.
	 */
	protected abstract ActivationFormTask newActivationFormTask(Map<String, String> params);

	/**
	 * Textfield, Email, Number and Password each produce a single-line EditText that differs only
	 * in input type; each is tagged with its form key and gets the branding-translated placeholder
	 * as hint when one is set.
	 */
	private View createField(String id, Field field) {
		View view = null;

		switch (field.getType()) {
            case Textfield: {
                EditText text = new EditText(getActivity());
                view = text;
                text.setTag(id);
                text.setSingleLine(true);
                if (field.placeholder != null)
                    text.setHint(ActivationHelper.translateBranding(field.placeholder));
                text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            }
			case Email: {
                EditText text = new EditText(getActivity());
                view = text;
                text.setTag(id);
                text.setSingleLine(true);
                if (field.placeholder != null)
                    text.setHint(ActivationHelper.translateBranding(field.placeholder));
                text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				break;
			}
			case Number: {
                EditText text = new EditText(getActivity());
                text.setTag(id);
                text.setSingleLine(true);
                view = text;
                if (field.placeholder != null)
                    text.setHint(ActivationHelper.translateBranding(field.placeholder));
                text.setInputType(InputType.TYPE_CLASS_NUMBER);
				break;
			}
			case Password: {
                EditText text = new EditText(getActivity());
                text.setTag(id);
                text.setSingleLine(true);
                view = text;
                if (field.placeholder != null)
                    text.setHint(ActivationHelper.translateBranding(field.placeholder));
                text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				break;
			}
			// Select builds a Spinner over the field's values with vertical margins from the
			// spinner dimension resource; it is tagged the same way so valueFromComponent can read
			// it back.
			case Select: {
				final Spinner spinner = new Spinner(getActivity());
				spinner.setTag(id);
				final ActivationSpinnerAdapter dataAdapter = new ActivationSpinnerAdapter(field.values);
				spinner.setAdapter(dataAdapter);

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, (int) getResources().getDimension(R.dimen.tpl_margin_spinner), 0, (int) getResources().getDimension(R.dimen.tpl_margin_spinner));
				spinner.setLayoutParams(params);
                view = spinner;
				break;
			}
		}

		return view;
	}

	/**
	 * Returns an EditText's current text, a Spinner's selected Value identifier, or an empty
	 * string for any other kind of view.
	 */
	private String valueFromComponent(View view) {

		String value = "";
		if (view instanceof EditText) {
			final EditText et = (EditText) view;
			value = et.getText().toString();

		} else if (view instanceof Spinner) {
			int position = ((Spinner) view).getSelectedItemPosition();
			ActivationSpinnerAdapter activationSpinnerAdapter = (ActivationSpinnerAdapter) ((Spinner) view).getAdapter();
			Value spinnerVal = activationSpinnerAdapter.getItem(position);
			value = spinnerVal.identifier;
		}

		return value;
	}

	/**
	 * Adapter over a field's Value list; both the closed row and the drop-down rows show the
	 * branding-translated text, while valueFromComponent reads identifier through getItem.
	 */
	class ActivationSpinnerAdapter extends BaseAdapter {

		private List<Value> entries;

		public ActivationSpinnerAdapter(List<Value> values) {
			entries = values;
		}

		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public Value getItem(int position) {
			return entries.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on each call; convertView is not reused.
			View item = getActivity().getLayoutInflater().inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
			TextView val = (TextView) item.findViewById(android.R.id.text1);
			val.setText(ActivationHelper.translateBranding(entries.get(position).text));
			return item;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View item = getActivity().getLayoutInflater().inflate(android.R.layout.simple_spinner_item, parent, false);
			TextView val = (TextView) item.findViewById(android.R.id.text1);
			val.setText(ActivationHelper.translateBranding(entries.get(position).text));
			return item;
		}

	}

	/**
	 * Orders form keys by comparing the Field each key maps to in base, so the TreeMap sorts by
	 * Field.compareTo rather than by the key strings.
	 */
	class ValueComparator implements Comparator<String> {

		Map<String, Field> base;

		public ValueComparator(Map<String, Field> base) {
			this.base = base;
		}

		// Note: this comparator imposes orderings that are inconsistent with equals.
		public int compare(String a, String b) {
			return base.get(a).compareTo(base.get(b));
		}
	}
}
