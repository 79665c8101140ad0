/*
 * Shared base for a nav screen's view binder. Subclasses supply the holder through getViewHolder,
 * and every helper here reads the spinner and toolbar from that holder. Each helper does nothing
 * when the holder or the view it needs is absent. setupToolBar fills the toolbar from the nav
 * document through ToolbarHelper, and themeToolBar styles it from the nav's theme directives, so a
 * subclass typically calls both while setting up its views. The fade helpers act only when
 * visibility actually changes, so repeated calls don't replay the animation.
 */
package com.prirero.android.ui.views;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.prirero.android.R;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.helpers.Themer;
import com.prirero.android.helpers.ToolbarHelper;
import com.prirero.android.models.NavDocument;
import com.prirero.android.utils.RenderValues;

/**
 * View binder of a nav screen: knows its {@link NavFragment}, shows and hides the loading
 * spinner of its layout ({@code loading_spinner}) and fills the bottom toolbar of its layout
 * ({@code nav_toolbar}) from the nav document's "toolbar" items.
 */
public abstract class NavFragmentView<F extends NavFragment> extends CoreFragmentView {

    protected NavFragmentView(F frg, NavDocument navDoc, View view) {
        super(frg, navDoc, view);
    }

    /**
     * Views every nav layout may have: the loading spinner and the bottom toolbar.
     */
    public static class NavFragmentViewHolder extends CoreFragmentView.FragmentViewHolder {

        /**
         * Either field is null when the layout lacks that id, and every user below checks for
         * this.
         */
        protected final ProgressBar loadingSpinner;
        protected final ViewGroup toolbar;

        public NavFragmentViewHolder(View view) {
            super(view);
            loadingSpinner = (ProgressBar) view.findViewById(R.id.loading_spinner);
            toolbar = (ViewGroup) view.findViewById(R.id.nav_toolbar);
        }
    }

    /**
     * Holder whose action bar buttons show their description as a hint on a long press.
     */
    public static class HintingFragmentViewHolder extends NavFragmentViewHolder {

        public HintingFragmentViewHolder(View view) {
            super(view);
        }

        /**
         * A null button is ignored, so callers can pass a lookup result directly. Without a
         * description the long press returns false, so it is not consumed and other long-click
         * handling can still run. With a description it shows a short toast and consumes the
         * press.
         */
        protected void addActionBarButtonHit(final View button) {
            if (button == null) {
                return;
            }
            button.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    CharSequence hint = v.getContentDescription();
                    if (hint == null || Strings.isNullOrEmpty(hint.toString())) {
                        return false;
                    }
                    Toast.makeText(v.getContext(), hint, Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
        }
    }

    @Override
    public abstract NavFragmentViewHolder getViewHolder();

    /**
     * The constructor accepts only an F, so the cast matches the fragment handed to super.
     */
    @SuppressWarnings("unchecked")
    public F getNavFragment() {
        return (F) getFragment();
    }

    @Override
    public void showSpinner() {
        // getViewHolder may return null, as in ScanFragmentView before its constructor has set
        // mHolder, hence the check.
        NavFragmentViewHolder holder = getViewHolder();
        if (holder != null && holder.loadingSpinner != null) {
            holder.loadingSpinner.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideSpinner() {
        NavFragmentViewHolder holder = getViewHolder();
        if (holder != null && holder.loadingSpinner != null) {
            holder.loadingSpinner.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the bottom toolbar from the nav document's items; without items (or without a
     * toolbar in the layout) the toolbar stays hidden.
     */
    protected void setupToolBar() {
        NavFragmentViewHolder holder = getViewHolder();
        if (holder == null || holder.toolbar == null) {
            return;
        }
        // A null, missing or empty toolbar item list hides the toolbar instead of leaving an empty
        // bar.
        if (getNavDoc() == null || getNavDoc().getToolbar() == null || getNavDoc().getToolbar().isEmpty()) {
            holder.toolbar.setVisibility(View.GONE);
            return;
        }
        // A fresh RenderValues carries only the global mappings, so toolbar item templates can use
        // those but no row values.
        ToolbarHelper.setupToolbar(getNavDoc(), new RenderValues(), holder.toolbar, getFragment());
        holder.toolbar.setVisibility(View.VISIBLE);
    }

    protected void themeToolBar() {
        NavFragmentViewHolder holder = getViewHolder();
        if (holder == null || holder.toolbar == null) {
            return;
        }
        Themer.themeBackgroundView("tool_bar", holder.toolbar, getNavThemeDirectives());
    }

    protected void showViewWithAnimation(View view) {
        // Skipped when already visible, so a second call doesn't restart the fade.
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
            view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in));
        }
    }

    protected void hideViewWithAnimation(View view) {
        // Only a visible view fades out; hidden or gone views are left as they are.
        if (view.getVisibility() == View.VISIBLE) {
            view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_out));
            view.setVisibility(View.GONE);
        }
    }
}
