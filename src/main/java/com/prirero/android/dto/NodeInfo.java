/*
 * Serializable result of resolving an event to its server node: Jackson reads "eid" and a "nodes"
 * list of objects carrying "instanceurl". The activation code and the blockers-agreed flag are
 * @JsonIgnore and live only in the app object. getNodeUrl, which toString also calls, takes the
 * first node's URL through StringUtils.removeLastSlash.
 */
package com.prirero.android.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.prirero.android.helpers.StringUtils;

import java.io.Serializable;
import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
public class NodeInfo implements Serializable {

    private static final long serialVersionUID = -1791986332052257948L;

    protected String activationCode;
    protected String eventId;
    protected List<NodeUrl> nodes;

    boolean mBlockersAgreed;

    @JsonIgnore
    public boolean isBlockersAgreed() {
        return mBlockersAgreed;
    }

    public void setBlockersAgreed(boolean blockersAgreed) {
        this.mBlockersAgreed = blockersAgreed;
    }

    @JsonIgnore
    public String getActivationCode() {
        return activationCode;
    }

    public void setActivationCode(String activationCode){
        this.activationCode = activationCode;
    }

    @JsonProperty("eid")
    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eid) {
        this.eventId = eid;
    }

    @JsonIgnore
    public String getNodeUrl() {
        // Requires nodes to be set and non-empty: a null list or an empty one makes this call
        // throw, and so does toString.
        String nodeUrl = nodes.get(0).getUrl();
        return StringUtils.removeLastSlash(nodeUrl);
    }

    @JsonProperty("nodes")
    List<NodeUrl> getNodesSent() {
        return nodes;
    }

    void setNodesSent(List<NodeUrl> nodes) {
        this.nodes = nodes;
    }

    @Override
    public String toString() {
        return MoreObjects
                .toStringHelper(this)
                .add("Eid", getEventId())
                .add("NodeUrl", getNodeUrl())
                .add("ActivationCode", getActivationCode())
                .toString();
    }

    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
    static class NodeUrl implements Serializable {

        private static final long serialVersionUID = 7356108710550136933L;

        String url;

        @JsonProperty("instanceurl")
        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        @Override
        public String toString() {
            return " {instanceurl: " + this.url + " } ";
        }
    }
}
