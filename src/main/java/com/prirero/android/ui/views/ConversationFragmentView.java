/*
 * Shows one conversation: a message list that stacks from the bottom, a header that names the
 * other participants, and a reply box with a send button. The conversation id and the participant
 * map come from the nav document's data-source context, and the participant map is keyed by person
 * id with display names as values. Sending builds a "conversationmessage" map on a background
 * SimpleTask, creates it in the active event's device database and flushes upstream replication.
 * The sender, recipients and tenants are all worked out from that map by comparing each key with
 * the activated person's "_id".
 */
package com.prirero.android.ui.views;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.exceptions.DatabaseOperationException;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.fragments.ConversationNavFragment;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.NavDocument;
import com.prirero.android.models.ReplStreamType;
import com.prirero.android.services.ServiceManager;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConversationFragmentView extends NavFragmentView<ConversationNavFragment> {

    protected ConversationViewHolder mHolder;

    public ConversationFragmentView(final ConversationNavFragment frg, NavDocument navDoc, View view){
        super(frg, navDoc, view);
        mHolder = new ConversationViewHolder(view);
    }

    @Override
    public void setupViews() {

        // The hint and button text use plain translation keys, not the nav document's overrides.
        mHolder.sendText.setHint(mTrHelper.find("wv.mail.write_a_reply"));
        mHolder.sendButton.setText(mTrHelper.find("general.send"));

        JsonNode navDirectives = getNavThemeDirectives();
        JsonNode textfieldDirectives = navDirectives.path("textfield");
        JsonNode headerDirectives = navDirectives.path("header_view");
        themeViews();

        // The trailing "and you" text is coloured with the secondary font colour of the header's
        // title directive.
        setParticipants(Themer.getSecondaryValue("title", "font_color", headerDirectives));

        mHolder.sendText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Non-empty text gets the title style and empty text gets the placeholder style,
                // and the send button is enabled only while there is at least one character.
                if (s.length() > 0)
                    Themer.themeTextView("title", mHolder.sendText, textfieldDirectives);
                else
                    Themer.themeTextView("_placeholder", mHolder.sendText, textfieldDirectives);
                mHolder.sendButton.setEnabled(s.length() > 0 ? true : false);
            }
        });

        mHolder.sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without a conversation id there is nowhere to post, so the tap is silently
                // ignored.
                if (getNavDoc().getDsContext() == null
                        || getNavDoc().getDsContext().get("conversation_id") == null)
                    return;
                new SimpleTask() {

                    @Override
                    protected void doInBackground() {
                        // Runs off the UI thread; writeMessageDocument rethrows database and I/O
                        // failures as RuntimeException so that they leave doInBackground.
                        writeMessageDocument((String) getNavDoc().getDsContext().get("conversation_id"));
                    }

                    @Override
                    protected void onSuccess() {
                        // The box is cleared only after a successful write, so a failed send keeps
                        // the typed text.
                        mHolder.sendText.setText("");
                    }

                    @Override
                    protected void onError(Throwable t) {
                        PrireRoLog.e(CoreFragmentView.TAG, "Failed to send the message: " + t.getMessage(), t);
                        ErrorUiNotifier.showDialog(1282, "conversation_nav.send_message_failed");
                    }
                }.execute();
            }
        });
        setupToolBar();
        themeViews();
    }

    @Override
    protected void themeViews() {
        super.themeViews();
        themeToolBar();
        JsonNode navDirectives = getNavThemeDirectives();
        JsonNode textfieldDirectives = navDirectives.path("textfield");
        JsonNode headerDirectives = navDirectives.path("header_view");

        Themer.themeTextView("title", mHolder.participants, headerDirectives);
        // The placeholder style below is applied to sendText after this title style, so the empty
        // box ends up showing the placeholder styling.
        Themer.themeTextView("title", mHolder.sendText, navDirectives);
        Themer.themeBackgroundView("header_view", mHolder.participants, navDirectives);
        Themer.themeBackgroundView("footer_view", mHolder.sendLayout, navDirectives);
        Themer.themeButton("button", mHolder.sendButton, navDirectives);
        Themer.themeTextView("_placeholder", mHolder.sendText, textfieldDirectives);
        Themer.themeRecyclerView("list", mHolder.listView, navDirectives, false);
    }

    public class ConversationViewHolder extends NavFragmentViewHolder {

        protected final ViewGroup mainContent;
        protected final RecyclerView listView;
        protected final EditText sendText;
        protected final Button sendButton;
        protected final ImageView image;
        protected final RelativeLayout sendLayout;
        protected final TextView participants;

        protected final LinearLayoutManager layoutManager;


        public ConversationViewHolder(View view){
            super(view);
            mainContent   = (ViewGroup) view.findViewById(R.id.main_content);
            listView = (RecyclerView) view.findViewById(R.id.list);
            sendText = (EditText) view.findViewById(R.id.sendmessage_tv);
            sendButton = (Button) view.findViewById(R.id.sendmessage_button);
            image = (ImageView) view.findViewById(R.id.image);
            sendLayout = (RelativeLayout) view.findViewById(R.id.sendmessage_layout);
            participants = (TextView) view.findViewById(R.id.participants);

            layoutManager=  new LinearLayoutManager(view.getContext());
            // Stacking from the end anchors the items to the bottom of the list, as a chat view
            // does.
            layoutManager.setStackFromEnd(true);
            listView.setLayoutManager(layoutManager);
        }

        public RecyclerView getRecyclerView(){
            return listView;
        }
        public LinearLayoutManager getLayoutManager(){
            return layoutManager;
        }
    }

    @Override
    public ConversationViewHolder getViewHolder() {
        return mHolder;
    }

    @Override
    public void reThemeViews(){
        // Only the base behaviour runs here; themeViews is not called again.
        super.reThemeViews();
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        mHolder.listView.setAdapter(adapter);
    }

    public void setParticipants(String fontColor) {

        String[] recipients = getRecipientNames();

        // With no recipients, or null when the lookup failed, the header is left as it was.
        if (recipients != null && recipients.length > 0) {
            StringBuffer participants = new StringBuffer();

            for (int i = 0; i < recipients.length; i++) {
                // Names are escaped since the text is rendered as HTML
                participants.append(TextUtils.htmlEncode(String.valueOf(recipients[i])));

                // Names are separated by ", ", so ["Ann","Bo"] becomes "Ann, Bo" before the "and
                // you" suffix is added.
                if (i < recipients.length - 1) {
                    participants.append(", ");
                }
            }

            String color = fontColor;
            if (color != null) {

                // Html color needs to support either long (#FFFFFF) or short (#FFF) form
                if (color.length() == 4) {
                    // A short colour is widened by doubling each digit, so "#A3F" becomes
                    // "#AA33FF"; strings of any other length are used as they are.
                    color = "#" + color.charAt(1) + color.charAt(1) + color.charAt(2) + color.charAt(2) + color.charAt(3) + color.charAt(3);
                }
            }
            else {
                // Used when the header directives give no font colour.
                color = "#999999";
            }

            participants.append(" <font color='")
                        .append(color)
                        .append("'>")
                        .append(mTrHelper.find("wv.mail.and_you"))
                        .append("</font>");

            // Html.fromHtml reads the font tag, which is why the names were HTML-encoded above.
            mHolder.participants.setText(Html.fromHtml(participants.toString()));
            mHolder.participants.setVisibility(View.VISIBLE);
        }
    }

    protected String getSender() {
        for (Map.Entry<String, String> entry : getParticipants().entrySet()) {
            // The key that equals the activated person's "_id" marks the current user, and its
            // value is the sender's name; if no key matches, an empty string is returned.
            if (entry.getKey().equals(mApp.getActiveEvent().getActivatedPerson().get("_id"))) {
                return entry.getValue();
            }
        }
        return "";
    }

    protected Map<String, String> getParticipants() {
        // An unchecked cast: the context entry is assumed to map person ids to display names.
        return (Map<String, String>) getNavDoc().getDsContext().get("participants");
    }

    protected String[] getTenantList() {
        try {
            List<String> tenants = new ArrayList<String>();
            // All participants become tenants, the current user included.
            for (String pid : getParticipants().keySet()) {
                tenants.add(pid);
            }
            // Arrays.copyOf with String[].class turns the Object[] from toArray into a String[].
            return Arrays.copyOf(tenants.toArray(), tenants.toArray().length, String[].class);
        }
        catch (Exception e) {
            // Any failure, such as a missing participant map, yields null, and that null is then
            // stored in the message unchanged.
            PrireRoLog.e(TAG, "Error while getting the tenant list: "+e);
            return null;
        }
    }

    protected String[] getRecipientNames() {
        try {
            List<String> recipients = new ArrayList<String>();

            for (Map.Entry<String, String> entry : getParticipants().entrySet()) {
                // The current user is excluded, so only the other people's names are returned.
                if (!entry.getKey().equals(mApp.getActiveEvent().getActivatedPerson().get("_id"))) {
                    recipients.add(entry.getValue());
                }
            }

            return Arrays.copyOf(recipients.toArray(), recipients.toArray().length, String[].class);
        }
        catch (Exception e) {
            PrireRoLog.e(TAG, "Error while getting the recipients name: "+e);
            return null;
        }
    }

    protected void writeMessageDocument(String conversationId) {
        PrireRoApplication app = PrireRoApplication.getInstance();
        Map<String, Object> message = new HashMap<String, Object>();
        message.put("body", mHolder.sendText.getText().toString());
        message.put("conversation_id", conversationId);
        message.put("fp_owner", app.getActiveEvent().getActivatedPerson().get("_id"));
        message.put("fp_repl", "unsafe");
        message.put("fp_tenants", getTenantList());
        message.put("fp_type", "mail");
        message.put("recipients", getRecipientNames());
        message.put("sender", getSender());
        // Stored in whole seconds: 12345 ms becomes 12.
        message.put("timestamp", System.currentTimeMillis() / 1000);
        message.put("type", "conversationmessage");
        message.put("participants", getParticipants());

        PrireRoDatabase db = app.getActiveEvent().getDeviceDatabase();

        try {
            // The document is created locally first, and replication upstream is flushed only
            // after the create succeeds.
            db.create(message);

            ServiceManager smgr = ServiceManager.getInstance();
            smgr.flushReplication(ReplStreamType.UPSTREAM);
        }
        catch (DatabaseOperationException de) {
            PrireRoLog.w(TAG, "Unable to commit document to database!", de);
            throw new RuntimeException(de);
        } catch (IOException e) {
            // The I/O failure is logged with an empty message and then rethrown unchecked, like
            // the database failure above.
            PrireRoLog.w(TAG, "");
            throw new RuntimeException(e);
        }
    }
}
