/*
 * Serializable value object pairing a filter title with the names of its choices, mapped from the
 * JSON keys "title" and "name_of_choices". Equality and hashing both use exactly these two fields.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.Serializable;
import java.util.ArrayList;

public class Filter implements Serializable {

	private static final long serialVersionUID = -3204437487768922374L;
	@JsonProperty("title")
	String title;				//Title of the filter array
	@JsonProperty("name_of_choices")
	ArrayList<String> choicesName; //List of name of choices available

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public ArrayList<String> getChoicesName() {
		return choicesName;
	}
	public void setChoicesName(ArrayList<String> choicesName) {
		this.choicesName = choicesName;
	}

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Filter)) {
            return false;
        }
        Filter other = (Filter) obj;

        // Objects.equal accepts nulls on either side, and list equality depends on order, so the
        // same choice names in a different order make the filters unequal.
        return Objects.equal(title, other.title) && Objects.equal(choicesName, other.choicesName);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal filters always hash alike.
        return Objects.hashCode(title, choicesName);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("title", title)
                .add("choicesName", choicesName)
                .toString();
    }
}
