/*
 * Serializable holder for an event's activation data as exchanged in JSON: event and person ids,
 * authentication and private keys, startup lists, bootstrap configuration, manifest and
 * replsettings. Jackson ignores the fields and maps each property through its getter's
 * @JsonProperty name, so the plain setters take on the same snake_case keys. toString prints only
 * the ids, the manifest and the two keys, with the keys masked.
 */
package com.prirero.android.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.prirero.android.models.ReplSettings;
import com.prirero.android.models.PrireRoEvent;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * With field visibility NONE, a property exists for Jackson only through an annotated getter or a
 * setter linked to one by bean name; for example, setAuthenticationKey fills "auth_key".
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
public class EventInfo implements Serializable {

    /**
     * Fixed so that Java-serialized copies stay readable as long as the field layout stays
     * compatible, instead of depending on a computed default UID.
     */
    private static final long serialVersionUID = 6414065018671935588L;

    protected String activationUuid;
    protected String eventId;
    protected String personId;
    protected String authenticationKey;
    protected String privateKey;
    protected List<String> beforeStarts;
    protected List<String> waitFors;
    protected PrireRoEvent.BootstrapConfig bootstrapConfig;
    protected Set<String> kickbacks;
    protected PrireRoEvent.ApplicationManifest appManifest;
    protected String startWith;
    protected ReplSettings replsettings;

    @JsonProperty("before_starts")
    public List<String> getBeforeStarts() {
        return beforeStarts;
    }

    @JsonProperty("bootstrap_config")
    public PrireRoEvent.BootstrapConfig getBootstrapConfig() {
        return bootstrapConfig;
    }

    @JsonProperty("eid")
    public String getEventId() {
        return eventId;
    }

    /**
     * Jackson binds this setter to the property renamed by getEventId, so it receives the JSON
     * "eid" value.
     */
    public void setEventId(String eid) {
        this.eventId = eid;
    }

    @JsonProperty("kickbacks")
    public Set<String> getKickbacks() {
        return kickbacks;
    }

    @JsonProperty("activation_uuid")
    public String getActivationUuid() {
        return activationUuid;
    }

    public void setActivationUuid(String activationUuid) {
        this.activationUuid = activationUuid;
    }

    @JsonProperty("pid")
    public String getPersonId() {
        return personId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    @JsonProperty("auth_key")
    public String getAuthenticationKey() {
        return authenticationKey;
    }

    public void setAuthenticationKey(String authenticationKey) {
        this.authenticationKey = authenticationKey;
    }

    @JsonProperty("private_key")
    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    @JsonProperty("start_with")
    public String getStartWith() {
        return startWith;
    }

    @JsonProperty("manifest")
    public PrireRoEvent.ApplicationManifest getAppManifest() {
        return appManifest;
    }

    @JsonProperty("replsettings")
    public ReplSettings getReplsettings() {
        return replsettings;
    }

    public void setAppManifest(PrireRoEvent.ApplicationManifest appManifest) {
        this.appManifest = appManifest;
    }

    /**
     * toString masks authenticationKey and privateKey, so a log of this object contains neither
     * value.
     */
    @Override
    public String toString() {
        // Masked fields print null when unset and "****" when set, so a log shows whether a key is
        // present but never its value. The lists, the set, the bootstrap config, start_with and
        // replsettings are not printed at all.
        return MoreObjects
                .toStringHelper(this)
                .add("eventId", eventId)
                .add("personId", personId)
                .add("authenticationKey", authenticationKey == null ? null : "****")
        .add("privateKey", privateKey == null ? null : "****")
                .add("appManifest", appManifest)
                .toString();
    }
}
