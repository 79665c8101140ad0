/*
 * Document listing the available filters together with the selected choice indexes for each
 * Integer key, held in an ArrayMap. Getter and setter detection is disabled, so Jackson reads and
 * writes only the two annotated fields. hashSelectedFilters reports whether any choice is
 * selected, and clearSelectedFilters empties the selections in place.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.prirero.android.api.PrireRoDocument;
import com.prirero.android.patched.ArrayMap;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * With accessor detection off, the public getters and setters here do not create extra JSON
 * properties.
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
		isGetterVisibility = JsonAutoDetect.Visibility.NONE,
		setterVisibility = JsonAutoDetect.Visibility.NONE)
public class FiltersDocument extends PrireRoDocument {

	private static final long serialVersionUID = 792612240415061179L;
	@JsonProperty("selected_choices")
	ArrayMap<Integer, HashSet<Integer>> selectedFilterChoices;
	@JsonProperty("available_filters")
	ArrayList<Filter> availableFilters;

	public ArrayMap<Integer, HashSet<Integer>> getSelectedFilterChoices() {
		return selectedFilterChoices;
	}

	/**
	 * Stops at the first non-null, non-empty set; for example, {0: {}, 1: {2}} gives true, while a
	 * map holding only null or empty sets gives false.
	 */
	public boolean hashSelectedFilters() {
		boolean hasSelectedFilters = false;
		if (selectedFilterChoices != null) {
			for (HashSet<Integer> selectedChoicesIndexes : selectedFilterChoices.values()) {
				if (selectedChoicesIndexes != null && ! selectedChoicesIndexes.isEmpty()) {
					hasSelectedFilters = true;
					break;
				}
			}
		}
		return hasSelectedFilters;
	}

	public void clearSelectedFilters() {
		if (selectedFilterChoices != null) {
			// The existing map is emptied in place, so other holders of the same map see the
			// change; a null map is left null.
			selectedFilterChoices.clear();
		}
	}

	public void setSelectedFilterChoices(
			ArrayMap<Integer, HashSet<Integer>> selectedFilterChoices) {
		this.selectedFilterChoices = selectedFilterChoices;
	}
	public ArrayList<Filter> getAvailableFilters() {
		return availableFilters;
	}
	public void setAvailableFilters(ArrayList<Filter> availableFilters) {
		this.availableFilters = availableFilters;
	}


	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
		              .add("selectedFilterChoices", selectedFilterChoices)
		              .add("availableFilters", availableFilters)
		              .toString();
	}
}
