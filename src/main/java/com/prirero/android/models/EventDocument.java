/*
 * Jackson-mapped event document that adds a localized description, an allowed-language list and an
 * event time zone to PrireRoDocument. The zone is held as a Joda DateTimeZone but reaches JSON as
 * its ID string through the package-private "timezone" accessor pair, while the public zone getter
 * is ignored. Reads of the language list never return null.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.prirero.android.api.PrireRoDocument;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTimeZone;

/**
 * Field auto-detection is off, so JSON property names come only from the accessors, not from the
 * field names.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
public class EventDocument extends PrireRoDocument {
    private static final long serialVersionUID = -1796786884472390971L;
    private List<Locale> allowedLocales = null;

    protected PrireRoEvent.EventDescriptionMap description;
    protected DateTimeZone eventTimeZone = null;
    protected LinkedList<String> allowedLanguages;

    @JsonProperty("description")
    public PrireRoEvent.EventDescriptionMap getDescription() {
        return description;
    }

    public void setDescription(PrireRoEvent.EventDescriptionMap description) {
        this.description = description;
    }

    @JsonIgnore
    public DateTimeZone getEventTimeZone() {
        return eventTimeZone;
    }

    @JsonProperty("languages")
    public List<String> getAllowedLanguages() {
        // When unset, this returns a shared immutable empty list, so callers can iterate without a
        // null check but must not add to it.
        return (allowedLanguages != null) ? allowedLanguages : Collections.<String>emptyList();
    }

    public void setAllowedLanguages(LinkedList<String> allowedLanguages) {
        this.allowedLanguages = allowedLanguages;
    }

    // For parsing timezone to IANA values.. e.g. Europe/Paris
    @JsonProperty("timezone")
    String getEventTimeZonePersistent() {
        // Serializes the zone as its ID, for example "Europe/Paris"; with no zone set the property
        // is written as null.
        return (eventTimeZone != null ? eventTimeZone.getID() : null);
    }

    void setEventTimeZonePersistent(String timeZoneId) {
        // A null or empty ID leaves any earlier zone in place instead of clearing it, and an
        // unknown ID makes DateTimeZone.forID throw IllegalArgumentException.
        if (!Strings.isNullOrEmpty(timeZoneId)) {
            eventTimeZone = DateTimeZone.forID(timeZoneId);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Languages are left out of the string form.
        return MoreObjects.toStringHelper(this)
                      .add("eventTimeZone", eventTimeZone)
                      .add("description", description)
                      .toString();
    }
}
