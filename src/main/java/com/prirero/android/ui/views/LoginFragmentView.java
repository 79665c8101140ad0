/*
 * Drives the login screen built from an activation configuration. The constructor runs setupViews,
 * which creates the holder once, wires the scan button, sizes the content for the current
 * orientation and applies the theme. When the activation info is ready, setPager fills the pager,
 * the page indicator, the footers and the scan button label. After onDestroy, every later setPager
 * does nothing. Footer taps start a mail or browser intent. The scan button waits until the app is
 * visible, then swaps this fragment for the scan fragment.
 */
package com.prirero.android.ui.views;

import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.R;
import com.prirero.android.adapters.ActivationPagerAdapter;
import com.prirero.android.fragments.CoreFragment;
import com.prirero.android.fragments.LoginScanFragment;
import com.prirero.android.fragments.SyncFragment;
import com.prirero.android.helpers.ActivationHelper;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.ActivationInfo;
import com.prirero.android.utils.PrireRoLog;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * Login screen: full screen splash with the activation pager (one page per activation type of the
 * login configuration), a scan button for activation QR codes and the two optional footer actions.
 */
public class LoginFragmentView extends CoreFragmentView {

    /**
     * Created on the first setupViews and kept for every later call.
     */
    protected LoginViewHolder mViewHolder;
    /**
     * The last info passed to setPager; it stays null until then.
     */
    protected ActivationInfo mActivationInfo;
    /**
     * Set by onDestroy. A setPager arriving later (the delayed second set, or a configuration
     * load finishing after the screen closed) is then ignored.
     */
    private boolean mDestroyed;

    public LoginFragmentView(CoreFragment frg, View root) {
        // No nav document is passed, which is why getNavThemeDirectives is overridden to read the
        // container theme.
        super(frg, null, root);
        // The constructor builds the holder and theming, so callers need not call setupViews.
        setupViews();
    }

    @Override
    public LoginViewHolder getViewHolder() {
        return mViewHolder;
    }

    @Override
    public void setupViews() {
        // A repeated setupViews keeps the same holder, so the views found earlier stay valid.
        if (mViewHolder == null) {
            mViewHolder = new LoginViewHolder(mFragmentView);
        }

        // The listener is replaced on each setupViews call, so only one is ever set.
        mViewHolder.scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivationScan();
            }
        });

        // Applies the orientation current at setup; a later rotation needs another configChange
        // call.
        configChange(getFragment().getResources().getConfiguration());
        themeViews();
    }

    /**
     * Shows one page per activation type of the info, the page dots when there is more than one
     * page, the footers and the scan button. The branding texts are cached once the info is
     * parsed, so the labels can be translated here.
     */
    public void setPager(ActivationInfo activationInfo) {
        if (mDestroyed) {
            return;
        }
        mActivationInfo = activationInfo;

        // Nested child fragment managers are only used on Jelly Bean MR1 and later; older versions
        // fall back to the regular fragment manager.
        FragmentManager fm;
        if (DeviceHelper.isJellyBeanMR1()) {
            fm = getFragment().getChildFragmentManager();
        } else {
            fm = getFragmentManager();
        }

        // Each call builds a new adapter, so a repeated setPager rebuilds every page.
        ActivationPagerAdapter adapter = new ActivationPagerAdapter(fm, activationInfo);
        mViewHolder.pager.setAdapter(adapter);
        // The indicator is bound after the adapter is set, so it reads the new page count.
        mViewHolder.indicator.setViewPager(mViewHolder.pager);
        mViewHolder.indicator.notifyDataSetChanged();
        // Example: a configuration with one activation type gives one page and hides the dots; two
        // or more types show them.
        mViewHolder.indicator.setVisibility(adapter.getCount() > 1 ? View.VISIBLE : View.GONE);

        bindFooter(mViewHolder.leftFooter, activationInfo.leftFooter);
        bindFooter(mViewHolder.rightFooter, activationInfo.rightFooter);
        // The footer bar is hidden when neither footer is shown
        mViewHolder.footers.setVisibility(mViewHolder.leftFooter.getVisibility() == View.VISIBLE
                || mViewHolder.rightFooter.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);

        mViewHolder.scanButton.setText(ActivationHelper.translateBranding("instantiation.scan.title"));
        // The scan button is made visible here, once a configuration has arrived.
        mViewHolder.scanButton.setVisibility(View.VISIBLE);
    }

    /**
     * In landscape the pages keep a narrower width, centred, so the code field does not stretch
     * across the whole screen; in portrait they take the full width.
     */
    public void configChange(Configuration newConfig) {
        // Changes the content's existing layout params, then sets them back so the new width takes
        // effect.
        ViewGroup.LayoutParams params = mViewHolder.content.getLayoutParams();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            float density = getFragment().getResources().getDisplayMetrics().density;
            // Example: a 640dp wide screen at density 2.0 gives 640 × 2.0 × 0.6 = 768 pixels, 60%
            // of the screen width.
            params.width = Math.round(newConfig.screenWidthDp * density * .6f);
        } else {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        mViewHolder.content.setLayoutParams(params);
    }

    public void onDestroy() {
        mDestroyed = true;
    }

    @Override
    protected void themeViews() {
        String themeFileName;
        // Tablets and phones get different background images from the theme.
        if (mApp.isTablet()) {
            themeFileName = "background_tablet.png";
        } else {
            themeFileName = "background_phone.png";
        }
        getThemeHelper().setBackgroundImage(themeFileName, mViewHolder.splash);

        // Button styling is applied only when the theme defines the "instantiation_nav" entry.
        JsonNode navDirectives = getNavThemeDirectives();
        if (navDirectives != null) {
            Themer.themeButton("button", mViewHolder.scanButton, navDirectives);
        }
    }

    @Override
    public void reThemeViews() {
        super.reThemeViews();
        themeViews();
    }

    @Override
    public JsonNode getNavThemeDirectives() {
        // No event is loaded on the login screen, so the container theme styles it.
        return getThemeHelper().getContainerTheme().getNav(SyncFragment.NAV_NAME);
    }

    private void bindFooter(TextView footerView, final ActivationInfo.Footer footer) {
        // A missing footer or one of unknown type is hidden; setPager uses this visibility to
        // decide whether the footer bar shows.
        if (footer == null || footer.getType() == ActivationInfo.Footer.FooterType.Unknown) {
            footerView.setVisibility(View.GONE);
            return;
        }

        footerView.setText(ActivationHelper.translateBranding(footer.title));
        footerView.setVisibility(View.VISIBLE);
        // The listener captures this footer, so a later setPager with new info binds the new one.
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runFooterAction(footer);
            }
        });
    }

    /**
     * An e-mail footer opens a mail to its address with the translated subject and body; a url
     * footer opens its page in the browser. The footer's error text is shown when no application
     * can do it.
     */
    private void runFooterAction(ActivationInfo.Footer footer) {
        Intent intent;
        // Every type other than Email that bindFooter lets through is treated as a url.
        if (footer.getType() == ActivationInfo.Footer.FooterType.Email) {
            // The address becomes the scheme-specific part of a mailto uri, and ACTION_SENDTO
            // limits the choice to apps that handle mailto.
            intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", footer.email, null));
            intent.putExtra(Intent.EXTRA_SUBJECT, ActivationHelper.translateBranding(footer.subject));
            intent.putExtra(Intent.EXTRA_TEXT, ActivationHelper.translateBranding(footer.body));
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(footer.url));
        }

        try {
            getFragment().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            PrireRoLog.w(TAG, "No application for the login footer action " + footer.type, e);
            displayToast(ActivationHelper.translateBranding(footer.error));
        }
    }

    /**
     * The login page is swapped for the activation scan screen on the back stack, so back returns
     * to it.
     */
    private void openActivationScan() {
        // The transaction waits until an activity is visible, then runs on that activity's
        // fragment manager.
        AppHelper.onActivityVisible(new AppHelper.OnAppVisibleCallBack() {
            @Override
            public void onAppVisible(FragmentManager currentFragmentManager) {
                // commitAllowingStateLoss lets the swap run even after the activity state is
                // saved, at the cost of the change being lost on restore.
                currentFragmentManager.beginTransaction()
                        .remove(getFragment())
                        .add(R.id.fullscreen_container, new LoginScanFragment(), "activation_scan")
                        .addToBackStack("activation_scan")
                        .commitAllowingStateLoss();
            }
        });
    }

    /**
     * Looks up every login view once, in the constructor. Each id must exist in the layout,
     * otherwise the field stays null and the first use of that view fails.
     */
    public class LoginViewHolder extends FragmentViewHolder {

        public LoginViewHolder(View view) {
            super(view);
            splash = (FullScreenSplashImage) view.findViewById(R.id.splash);
            content = (LinearLayout) view.findViewById(R.id.content);
            pager = (ViewPager) view.findViewById(R.id.viewpager);
            indicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
            scanButton = (Button) view.findViewById(R.id.login_scan_button);
            footers = (LinearLayout) view.findViewById(R.id.login_footers);
            leftFooter = (TextView) view.findViewById(R.id.login_left_footer);
            rightFooter = (TextView) view.findViewById(R.id.login_right_footer);
        }

        public final FullScreenSplashImage splash;
        protected final LinearLayout content;
        protected final ViewPager pager;
        protected final CirclePageIndicator indicator;
        protected final Button scanButton;
        protected final LinearLayout footers;
        protected final TextView leftFooter;
        protected final TextView rightFooter;
    }
}
