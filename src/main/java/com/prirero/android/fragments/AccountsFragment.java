/*
 * Shows the accounts stored in the cached MeDocument as a vertical list, with one row per account
 * showing its id and a trash icon. Confirming a deletion removes the row, removes the entry from
 * the cached accounts map and saves the document. Expired email accounts also get a refresh icon
 * that reruns ActivateByEmailTask and reports success in a dialog. A deletion sets
 * accountsChanged, and onDestroy then calls the subclass's reloadEventList.
 */
package com.prirero.android.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prirero.android.R;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.MeDocument;
import com.prirero.android.tasks.ActivateByEmailTask;
import com.prirero.android.tasks.LocalDbTask;

import java.util.Map;

public abstract class AccountsFragment extends Fragment {

    /**
     * Set only by a confirmed deletion and read in onDestroy; refreshes do not set it.
     */
    private boolean accountsChanged;
    private Context mContext;
    private LinearLayout contentLayout;

    private final TrHelper mTrHelper = TrHelper.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_accounts, container, false);

        // Must be assigned before the row loop below, since createLine builds every view with this
        // context.
        mContext = getActivity();
        contentLayout = (LinearLayout) rootView.findViewById(R.id.content);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics disMetrics = new DisplayMetrics();
        display.getMetrics(disMetrics);

        // The minimum width is the full display width in pixels, so the list stretches across the
        // screen even when the container would wrap it narrower.
        contentLayout.setMinimumWidth(disMetrics.widthPixels);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        int defaultPadding = (int) mContext.getResources().getDimension(R.dimen.tpl_padding_activation_dialog);
        int topPadding = (int) mContext.getResources().getDimension(R.dimen.accounts_dialog_top_padding);
        contentLayout.setPadding(defaultPadding, topPadding, defaultPadding, topPadding);

        // Rows follow the map's iteration order; only the values are used.
        for (Map.Entry<String, MeDocument.AccountType> item: MeDocument.getCachedMeDocument().getAccounts().entrySet()) {
            contentLayout.addView(createLine(item.getValue()));
        }

        return rootView;
    }

    private View createLine(final MeDocument.AccountType account) {
        final RelativeLayout layout = new RelativeLayout(mContext);
        int padding = (int) getResources().getDimension(R.dimen.accounts_dialog_row_padding);
        layout.setPadding(0, padding, 0, padding);

        TextView textView = new TextView(mContext);
        RelativeLayout.LayoutParams txParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // -1 is RelativeLayout.TRUE, which turns the verb rule on.
        txParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        textView.setLayoutParams(txParams);
        textView.setText(account.id);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

        layout.addView(textView);

        final ImageView trash = new ImageView(mContext);
        // A fixed id is needed so the refresh icon can be placed LEFT_OF the trash icon.
        trash.setId(R.id.trash_img);
        RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(
                (int) getResources().getDimension(R.dimen.accounts_dialog_img_size),
                (int) getResources().getDimension(R.dimen.accounts_dialog_img_size)
        );
        imgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        trash.setLayoutParams(imgParams);

        ThemeHelper.getInstance().setBackgroundImage("account_trash.png", trash);

        layout.addView(trash);

        trash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(mContext)
                        .setTitle(mTrHelper.findBundled("account.deletion.title"))
                        .setMessage(mTrHelper.findBundled("account.deletion.text"))
                        .setPositiveButton(mTrHelper.findBundled("account.deletion.delete"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Removes the row, then the map entry keyed by account.id, then
                                // persists the document. If saving fails the error is only
                                // printed, and the row and in-memory entry stay removed.
                                contentLayout.removeView(layout);
                                MeDocument.getCachedMeDocument().getAccounts().remove(account.id);

                                try {
                                    MeDocument.getCachedMeDocument().saveMeDocument();
                                } catch (LocalDbTask.LocalDbException e) {
                                    e.printStackTrace();
                                }

                                // Set whether or not the save succeeded.
                                accountsChanged = true;
                            }
                        })
                        .setNegativeButton(mTrHelper.findBundled("account.deletion.cancel"), null)
                        .show();
            }
        });

        // Refresh is offered only for email accounts flagged expired; other rows have just the
        // trash icon.
        if (account.getType() == MeDocument.AccountType.Type.Email && account.expired) {

            final ImageView refresh = new ImageView(mContext);
            RelativeLayout.LayoutParams refreshImgParams = new RelativeLayout.LayoutParams(
                    (int) getResources().getDimension(R.dimen.accounts_dialog_img_size),
                    (int) getResources().getDimension(R.dimen.accounts_dialog_img_size)
            );
            refreshImgParams.addRule(RelativeLayout.LEFT_OF, trash.getId());
            refreshImgParams.rightMargin = (int) getResources().getDimension(R.dimen.accounts_dialog_refresh_margin_right);

            refresh.setLayoutParams(refreshImgParams);

            ThemeHelper.getInstance().setBackgroundImage("refresh.png", refresh);

            layout.addView(refresh);

            refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Hidden right away so the task cannot be started twice from this row; nothing
                    // in this code shows it again.
                    refresh.setVisibility(View.GONE);
                    new ActivateByEmailTask() {
                        @Override
                        protected void onSuccess(Void result) {
                            new AlertDialog.Builder(mContext)
                                    .setTitle(mTrHelper.findBundled("account.refresh.title"))
                                    .setMessage(mTrHelper.findBundled("account.refresh.text"))
                                    .setPositiveButton(mTrHelper.findBundled("account.refresh.button"), new DialogInterface.OnClickListener() {
                                        // An empty listener: the button only closes the dialog.
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();
                        }
                    }.execute(account.id, false);
                }
            });
        }

        return layout;
    }

    @Override
    public void onDestroy() {
        // The reload runs before super.onDestroy, and only when a deletion happened.
        if (accountsChanged) {
            reloadEventList();
        }
        super.onDestroy();
    }

    /**
     * Subclasses refresh the event list after accounts were deleted.
     */
    public abstract void reloadEventList();
}
