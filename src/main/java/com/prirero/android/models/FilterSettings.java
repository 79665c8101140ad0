/*
 * Holds one filter's settings as read from JSON: a title template, predefined values, a comparison
 * template under "key", and a mode string kept as a boolean reset flag. For a given row, the
 * comparison template is rendered with the row's data and split into the row's choice values.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.utils.RenderValues;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Fields are not auto-detected; the annotated package-private setters are what Jackson calls when
 * reading.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
public class FilterSettings implements Serializable {

	private static final long serialVersionUID = 1084344038526930886L;
	String titleTemplate;
	List<String> predefinedValues;
	String templateForComparison;
	boolean reset;
	private static String resetModeValue = "reset";
	private static String listFilterModeValue = "list";

	public String getTitleTemplate() {
		return titleTemplate;
	}

	@JsonProperty("title")
	void setTitleTemplate(String title) {
		this.titleTemplate = title;
	}

	public List<String> getPredefinedValues() {
		return (predefinedValues != null) ? predefinedValues : Collections.<String>emptyList();
	}

	@JsonProperty("values")
	void setPredefinedValues(List<String> values) {
		this.predefinedValues = values;
	}

	// Renders the comparison template for the row and splits multiple values on "|"
	@JsonIgnore
	public ArrayList<String> getRenderedFilterChoiceValuesForRow(Map<String, Object> rowData) {
		// The key template is rendered against this row's values; for example, a rendered value of
		// "red||blue" splits into ["red", "", "blue"], and removing empty entries leaves ["red",
		// "blue"].
		String renderedRowValue = MustacheHelper.execute(getTemplateForComparison(), new RenderValues(rowData));
		ArrayList<String> filterChoices;
		if (renderedRowValue.contains("|")) {
			String[] tokens = renderedRowValue.split("\\|");
			filterChoices = new ArrayList<String>(Arrays.asList(tokens));
		} else {
			filterChoices = new ArrayList<String>(1);
			filterChoices.add(renderedRowValue);
		}
		// Every empty string is dropped, so a template that renders to "" yields an empty list
		// rather than [""].
		filterChoices.removeAll(Collections.singletonList(""));
		return filterChoices;
	}

	public String getTemplateForComparison() {
		return templateForComparison;
	}

	@JsonProperty("key")
	void setTemplateForComparison(String templateForComparison) {
		this.templateForComparison = templateForComparison;
	}

    @JsonIgnore
	public boolean isReset() {
		return reset;
	}

	String getResetModePersistent() {
		// Inverse of the mode setter: true maps to "reset" and false maps to "list".
		return reset? resetModeValue : listFilterModeValue;
	}

	@JsonProperty("mode")
	void setResetModePersistent(String mode) {
		// Only the exact string "reset" turns reset on; "list", any other value and null all give
		// false, and null is safe because equals is called on the constant.
		reset = resetModeValue.equals(mode);
	}
}
