/*
 * Base activity for a screen with two areas that take turns: a fullscreen container for pages such
 * as a landing page, and a tab area driven by a BottomNavigationView. Each tab is a
 * RootContainerFragment tagged with the tab's menu id, and it keeps its own child back stack.
 * setupTabs wires the views, badges, action bar and keyboard detection, then either shows the
 * landing page or restores saved state; the navigation methods need it to have run first. Tab
 * switches, showFragment, showFullscreenFragment and onBackPressed find the shown tab through
 * getCurrentRootFragment and finish with updateBackButton. The fullscreenActive flag decides
 * whether tab switches and back presses act on the tab area or the fullscreen area.
 */
package hamburg.appbase.lib.androidutilities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import hamburg.appbase.lib.picturetools.PictureView;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply initContent, handleIntent, setLoginCallback, confirmExit and
 * canCloseFullscreen. Most fields below, including bottomNavigation, backButton and both container
 * ids, are first set in setupTabs, so navigation calls made before it would find them null.
 */
public abstract class BottomBarActivity extends SnackbarActivity implements
        BottomNavigationView.OnNavigationItemReselectedListener,
        BottomNavigationView.OnNavigationItemSelectedListener {

    private BottomNavigationView bottomNavigation;
    /**
     * fullscreenView and contentView are shown one at a time by setFullscreen: one is VISIBLE and
     * the other GONE.
     */
    private View fullscreenView = null;
    private View contentView = null;
    private View rootView = null;
    /**
     * The keys are bottom navigation menu item ids; showRootFragment uses String.valueOf(key) as
     * the fragment tag of each tab's root.
     */
    protected SparseArray<Class> tabClasses;
    /**
     * Starts as true, so onNavigationItemSelected ignores tab taps until closeFullscreen runs, for
     * example from afterLogin.
     */
    private boolean fullscreenActive = true;
    /**
     * The view id of the fullscreen container, taken from setupTabs' fullscreenViewId; fullscreen
     * fragments are placed here in the activity's FragmentManager.
     */
    private int rootContainerId;
    /**
     * The view id the tab root fragments are added to, taken from setupTabs' rootViewId.
     */
    private int fragmentContainerId;
    private CustomFontTextView titleText;
    private CustomFontTextView subtitleText;
    private CustomFontTextView textButton;
    private ViewConfig defaultConfig;

    private PictureView leftProfileImage;
    private PictureView rightProfileImage;
    private ImageView actionBarImageButton = null;
    private ImageView actionBarImageButtonSecondary = null;
    private ImageView backButton = null;
    private ImageView titleImage = null;
    private FrameLayout actionBarContainer;
    private int defaultTab;
    /**
     * One badge per tab, keyed by the same menu item ids as tabClasses; filled once in setupTabs.
     */
    private SparseArray<q.rorbin.badgeview.Badge> badges = new SparseArray<>();
    /**
     * The height of the visible window frame at the last global layout, or -1 before the first
     * layout; the keyboard detection compares against it.
     */
    private int previousHeight = -1;
    /**
     * Measured once, at the first layout where the bar has a height above 0; while it is -1,
     * keyboard changes leave the bar and margins alone.
     */
    private int navigationBarHeight = -1;
    /**
     * The window's status bar colour captured in setupTabs on API 21+; setStatusBarColor falls
     * back to it when given Color.WHITE.
     */
    private int statusBarColor = 0;
    private final ArrayList<KeyboardListener> keyboardListeners = new ArrayList<>();
    /**
     * Places the badge at the top end of the nav item whose view id equals tabId. The offset is a
     * quarter of one item's share of the screen width: with 1080 px and 5 items, 1080 / 5 = 216
     * (integer division), and 216 / 4.0 = 54 px.
     */
    private q.rorbin.badgeview.Badge createBadge(int tabId) {
        log("initBadge");

        float margin = (getResources().getDisplayMetrics().widthPixels / bottomNavigation.getMaxItemCount()) / 4.0F;

        return new q.rorbin.badgeview.QBadgeView(this)
                .bindTarget(findViewById(tabId))
                .setGravityOffset(margin, 0, false)
                .setBadgeGravity(Gravity.END | Gravity.TOP)
                .setBadgeNumber(0);
    }

    /**
     * A null listener both clears the click handler and hides the view; a null view is ignored.
     * Callers may set visibility again afterwards, which then wins.
     */
    private void setClickListenerVisible(View view, View.OnClickListener clickListener) {
        if(view != null) {
            view.setOnClickListener(clickListener);
            view.setVisibility(clickListener == null ? View.GONE : View.VISIBLE);
        }
    }
    /**
     * Switches between the fullscreen and tab areas and hides the keyboard. On leaving fullscreen
     * it shows the action bar, restores the captured status bar colour and removes the fragment in
     * the fullscreen container.
     */
    private void setFullscreen(boolean value) {
        log("toggleFullscreen", value);
        hideKeyboard();
        fullscreenActive = value;
        if(fullscreenView != null) {
            fullscreenView.setVisibility(value ? View.VISIBLE : View.GONE);
        }

        if(contentView != null) {
            contentView.setVisibility(value ?  View.GONE: View.VISIBLE);
        }

        if(!fullscreenActive && getSupportActionBar() != null) {
            getSupportActionBar().setShowHideAnimationEnabled(false);
            getSupportActionBar().show();
        }

        if(!value) {
            // Color.WHITE makes setStatusBarColor restore the colour captured in setupTabs.
            setStatusBarColor(Color.WHITE);

            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = fm.findFragmentById(rootContainerId);
            if (fragment != null) {
                fm.beginTransaction().remove(fragment).commit();
                // Runs the removal at once, so getCurrentFragment and updateBackButton below see
                // the fullscreen container as empty.
                fm.executePendingTransactions();
            }
        }

        updateBackButton();
    }

    /**
     * When the bar height is known, opening hides the bar and drops rootView's bottom margin, and
     * closing restores both. The value passed on is adjusted by the bar height: a heightDiff of
     * 800 with a 168 px bar gives 632 on open, and -800 gives -632 on close. The layout params
     * object is changed in place.
     */
    private void onKeyboardStateChanged(boolean opened, int value) {
        log("onKeyboardStateChanged", opened, value, navigationBarHeight);
        int sendValue = value;
        if(navigationBarHeight != -1) {
            if (opened) {
                bottomNavigation.setVisibility(View.GONE);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rootView.getLayoutParams();
                params.bottomMargin = 0;
                sendValue -= navigationBarHeight;
            } else {
                bottomNavigation.setVisibility(View.VISIBLE);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rootView.getLayoutParams();
                params.bottomMargin = navigationBarHeight;
                sendValue += navigationBarHeight;
            }
        }

        for(KeyboardListener listener : keyboardListeners) {
            listener.onKeyboardStateChanged(opened, sendValue);
        }

    }


    /**
     * A null rootFragment means the current tab root (see getVisibleFragment). Only the chain
     * below its one visible direct child is walked.
     */
    private void deactivateVisibleFragment(Fragment rootFragment) {

        Fragment fragment = getVisibleFragment(rootFragment);
        if(fragment != null) {
            deactivateRecursive(fragment);
        }
    }

    private static void log(Object... msg) {
        DebugLog.log("BottomBarActivity", msg);
    }

    /**
     * Walks the tree depth first and calls onCancel on Callback fragments after their children, so
     * the deepest fragments are cancelled first. Only children that are added, visible, resumed
     * and have an attached view are followed.
     */
    private void deactivateRecursive(Fragment fragment) {

        if(fragment == null || !fragment.isAdded()) {
            return;
        }

        FragmentManager fm = fragment.getChildFragmentManager();
        if(fm != null && fm.getFragments() != null) {
            List<Fragment> fragments = fm.getFragments();
            for (int i = 0; i < fragments.size(); i++) {
                Fragment childFragment = fragments.get(i);
                if (childFragment != null
                        && childFragment.isAdded()
                        && childFragment.isVisible()
                        && childFragment.isResumed()
                        && childFragment.getView() != null
                        && childFragment.getView().getParent() != null) {
                    ViewParent parent = childFragment.getView().getParent();
                    // Pager pages are followed only through a FragmentProvider adapter; with any
                    // other adapter they are skipped.
                    if(parent instanceof ViewPager) {
                        ViewPager vp = (ViewPager)parent;
                        PagerAdapter adapter = vp.getAdapter();
                        // only the page currently shown by the pager is followed
                        if(adapter instanceof  FragmentProvider) {
                            FragmentProvider p = (FragmentProvider)adapter;
                            if(p.getFragment(vp.getCurrentItem()) == null
                                    || !p.getFragment(vp.getCurrentItem()).equals(childFragment)) {
                                continue;
                            }
                            log("tab change", "deactivate vp item", childFragment.getClass().getSimpleName());

                        } else {
                            continue;
                        }
                    }
                    deactivateRecursive(childFragment);
                }

            }
        }

        if(fragment instanceof Callback) {
            log("tab change", "deactivate", fragment.getClass().getSimpleName());
            ((Callback) fragment).onCancel();
        }
    }

    /**
     * tag is a tab id as a string. Tab roots are only hidden, never removed, so each tab keeps its
     * child back stack across switches. A root is created lazily the first time its tab is shown.
     */
    private void showRootFragment(String tag) {
        log("showRootFragment", tag);
        hideKeyboard();

        if(fullscreenActive) {
            log("not showing root fragment", tag, "-> fullscreen is active");
            return;
        }
        FragmentManager fm = getSupportFragmentManager();

        //deactivate current fragment
        Fragment currentFragment = getCurrentRootFragment();
        deactivateVisibleFragment(currentFragment);

        for(int i = 0; i < tabClasses.size(); i++) {
            String targetTag = String.valueOf(tabClasses.keyAt(i));
            if(!targetTag.equals(tag)) {
                Fragment otherFragment = fm.findFragmentByTag(targetTag);
                if(otherFragment != null && !otherFragment.isHidden()) {
                    fm.beginTransaction().hide(otherFragment).commit();
                }
            }
        }

        Fragment root = fm.findFragmentByTag(tag);
        if (root == null) {
            log("showRootFragment", tag, "->", "create new one");
            // The tag is both the FragmentManager tag and the argument to
            // RootContainerFragment.newInstance, which ties the root to its tab id.
            root = RootContainerFragment.newInstance(tag);
            fm.beginTransaction().add(fragmentContainerId, root, tag).commit();
        }

        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        fragmentTransaction.show(root).commit();
        // Runs the hide, add and show commits now, so the new root and its children are in place
        // before activateVisibleFragment walks them.
        fm.executePendingTransactions();

        activateVisibleFragment(root);

        updateBackButton();
    }


    /**
     * Mirrors deactivateVisibleFragment for the newly shown tab.
     */
    private void activateVisibleFragment(Fragment fragment) {
        fragment = getVisibleFragment(fragment);
        if(fragment != null) {
            activateRecursive(fragment);
        }
    }

    /**
     * Unlike deactivateRecursive, onConfirm is called on the parent before its children, so
     * activation runs top down.
     */
    private void activateRecursive(Fragment fragment) {

        if(fragment == null || !fragment.isAdded()) {
            return;
        }

        if(fragment instanceof Callback) {
            log("tab change", "activate", fragment.getClass().getSimpleName());
            ((Callback) fragment).onConfirm();
        }

        FragmentManager fm = fragment.getChildFragmentManager();
        if(fm != null && fm.getFragments() != null) {
            List<Fragment> fragments = fm.getFragments();
            for (int i = 0; i < fragments.size(); i++) {
                Fragment childFragment = fragments.get(i);
                if (childFragment != null
                        && childFragment.isAdded()
                        && childFragment.isVisible()
                        && childFragment.isResumed()
                        && childFragment.getView() != null
                        && childFragment.getView().getParent() != null) {
                    ViewParent parent = childFragment.getView().getParent();
                    if(parent instanceof ViewPager) {
                        ViewPager vp = (ViewPager)parent;
                        PagerAdapter adapter = vp.getAdapter();
                        // only the page currently shown by the pager is followed
                        if(adapter instanceof  FragmentProvider) {
                            FragmentProvider p = (FragmentProvider)adapter;
                            if(p.getFragment(vp.getCurrentItem()) == null
                                    || !p.getFragment(vp.getCurrentItem()).equals(childFragment)) {
                                continue;
                            }
                            log("tab change", "activate vp item", childFragment.getClass().getSimpleName());
                        } else {
                            continue;
                        }
                    }

                    activateRecursive(childFragment);
                }
            }
        }


    }

    /**
     * Looks one level below the root: it returns the first non-null child in the root's child
     * FragmentManager whose isVisible is true. It returns null when there is no root, the root has
     * no host, or no child is visible. A null root falls back to the current tab root.
     */
    private Fragment getVisibleFragment(Fragment root) {
        log("getVisibleFragment start", root);

        if(root == null) {
            root = getCurrentRootFragment();
        }

        log("getVisibleFragment found root", root);

        if(root != null && root.getHost() != null && root.getChildFragmentManager() != null) {
            List<Fragment> fragments = root.getChildFragmentManager().getFragments();
            if(fragments != null) {
                for(Fragment f : fragments) {
                    if(f != null && f.isVisible()) {
                        log("getVisibleFragment visible fragment found ", root, f);
                        return f;
                    }
                }
            }
            log("getVisibleFragment visible fragment not found ", root);
            return null;

        } else {
            log("getVisibleFragment", "-> no root or not hosted abort");
            return null;
        }

    }

    /**
     * If there is no support action bar, every action bar view field stays null;
     * applyFragmentConfig null-checks each of them.
     */
    private void setupActionBar() {

        log("setupActionbar");

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            View view = getLayoutInflater().inflate(R.layout.actionbar_headline_icon, null);
            actionBar.setCustomView(view);
            titleText = view.findViewById(R.id.actionbarTitle);
            subtitleText = view.findViewById(R.id.actionbarSubTitle);
            textButton = view.findViewById(R.id.actionbarTextButton);
            actionBarImageButton = view.findViewById(R.id.actionbarImageButton);
            actionBarImageButtonSecondary = view.findViewById(R.id.actionbarImageButtonSecondary);
            backButton = view.findViewById(R.id.actionbarBackButton);
            titleImage = view.findViewById(R.id.actionbarTitleImage);
            actionBarContainer = view.findViewById(R.id.actioBarContainer);

            rightProfileImage = view.findViewById(R.id.actionbarRightProfileImage);
            leftProfileImage = view.findViewById(R.id.actionbarLeftProfileImage);

            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);

            // The casts here and on the parent assume the action bar is backed by a Toolbar.
            // Zeroing its insets and padding lets the custom view span the whole bar.
            Toolbar.LayoutParams params = ((Toolbar.LayoutParams)view.getLayoutParams());
            params.width = Toolbar.LayoutParams.MATCH_PARENT;
            params.height = Toolbar.LayoutParams.MATCH_PARENT;
            view.setLayoutParams(params);

            final Toolbar parent = ((Toolbar)view.getParent());
            parent.setContentInsetsAbsolute(0, 0);
            parent.setPadding(0, 0, 0, 0);

            // The on-screen back arrow goes through onBackPressed, so it follows the same rules as
            // the system back key.
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }
    }

    /**
     * The back button is shown only when the current tab root's child back stack is non-empty; the
     * fullscreen back stack is not considered. With no tab root it is hidden.
     */
    private void updateBackButton() {
        log("updateBackbutton", "start");
        Fragment currentRootFragment = getCurrentRootFragment();
        boolean value = false;
        if(currentRootFragment != null) {
            log("updateBackbutton", "found current root fragment", currentRootFragment);
            value = currentRootFragment.getChildFragmentManager().getBackStackEntryCount() > 0;
        } else {
                log("updateBackbutton", "CURRENT ROOT FRAGMENT NOT FOUND");
        }

        if(value) {
            // While the back button shows, the left profile image is reset and hidden.
            // applyFragmentConfig also leaves that image untouched in this state.
            backButton.setVisibility(View.VISIBLE);
            if(leftProfileImage.getVisibility() == View.VISIBLE) {
                leftProfileImage.reset();
                leftProfileImage.setVisibility(View.GONE);
            }
        } else {

            // INVISIBLE rather than GONE, so the button keeps its space in the action bar layout.
            backButton.setVisibility(View.INVISIBLE);
        }

        log("updateBackbutton", "done", value);

    }

    /**
     * Called when state is restored in setupTabs and from afterLogin, before the default tab is
     * selected.
     */
    protected abstract void initContent();


    /**
     * Changes only the number; colours set by an earlier showBadgeWithColors stay on the reused
     * badge object.
     */
    public void showBadge(int tab, int count) {
        showBadgeWithColors(tab, count, -666, -666);
    }

    public void showBadgeWithColors(int tab, int count, int backgroundColor, int textColor) {
        log("showBadge", tab, count);
        // -666 means "not given". A textColor is applied only when a backgroundColor is given too.
        // tab must be a key of the tabClasses passed to setupTabs, or the SparseArray returns null.
        if(backgroundColor != -666 && textColor != -666) {
            badges.get(tab).setBadgeNumber(count).setBadgeBackgroundColor(backgroundColor).setBadgeTextColor(textColor);
        } else if(backgroundColor != -666) {
            badges.get(tab).setBadgeNumber(count).setBadgeBackgroundColor(backgroundColor);
        } else {
            badges.get(tab).setBadgeNumber(count);
        }


    }

    /**
     * fullscreenViewId becomes the fullscreen container and rootViewId the tab container.
     * mainViewId is the tab area that is hidden while fullscreen is active. defaultTab is selected
     * in afterLogin. The declared exceptions come from landingPageClass.newInstance().
     */
    protected void setupTabs(int containerViewId,
                             int tabBarViewId,
                             int fullscreenViewId,
                             int mainViewId,
                             int rootViewId,
                             Class landingPageClass,
                             SparseArray<Class> tabClasses,
                             Bundle savedInstanceState,
                             int defaultTab,
                             ViewConfig defaultConfig) throws IllegalAccessException, InstantiationException {
        this.defaultConfig = defaultConfig;
        setContainerId(containerViewId);

        bottomNavigation = findViewById(tabBarViewId);
        BottomNavigationHelper.disableShiftMode(bottomNavigation);
        bottomNavigation.setOnNavigationItemSelectedListener(this);
        bottomNavigation.setOnNavigationItemReselectedListener(this);

        fullscreenView = findViewById(fullscreenViewId);
        contentView = findViewById(mainViewId);
        rootView = findViewById(rootViewId);

        //init badges
        for (int i = 0; i < tabClasses.size(); i++) {
            badges.put(tabClasses.keyAt(i), createBadge(tabClasses.keyAt(i)));
        }

        this.tabClasses = tabClasses;
        this.defaultTab = defaultTab;
        this.rootContainerId = fullscreenViewId;
        this.fragmentContainerId = rootViewId;

        // Window.getStatusBarColor exists from API 21; below that the captured colour stays 0.
        if(Build.VERSION.SDK_INT >= 21) {
            statusBarColor = getWindow().getStatusBarColor();
        }

        setupActionBar();

        // Detects the soft keyboard by comparing the visible frame height between layouts; the
        // first pass only records it. For example, a frame going from 1800 to 1000 gives a
        // heightDiff of 800 (opened), and back to 1800 gives -800 (closed). Shrinks of 0 to 100 px
        // are ignored, but any growth counts as closed.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if(navigationBarHeight == -1 && bottomNavigation.getHeight() > 0) {
                    navigationBarHeight =  bottomNavigation.getHeight();
                }

                Rect r = new Rect();
                contentView.getWindowVisibleDisplayFrame(r);


                if(previousHeight != -1) {
                    int heightDiff = previousHeight - (r.bottom - r.top);
                    log("heightDiff", heightDiff);
                    if (heightDiff > 100) { // if more than 100 pixels its probably a keyboard...
                        onKeyboardStateChanged(true, heightDiff);
                    } else if (heightDiff < 0) {
                        onKeyboardStateChanged(false, heightDiff);
                    }

                }

                previousHeight = r.bottom - r.top;

            }
        });


        // Fresh start: show the landing page in fullscreen without a back stack entry and register
        // the login callback; initContent runs later in afterLogin. Restore: reapply the saved
        // fullscreen flag, action bar state and status bar colour, then build the content and
        // handle the intent.
        if (savedInstanceState == null) {
            if(landingPageClass != null) {
                showFullscreenFragment((Fragment)landingPageClass.newInstance(), false, false, FragmentReplacer.AnimationType.NO_ANIMATION);
            }
            setLoginCallback(loginCallback);
        } else {
            // Without a saved flag, the activity counts as fullscreen when a fragment sits in the
            // fullscreen container.
            setFullscreen(savedInstanceState.getBoolean("fullscreenActive", getSupportFragmentManager().findFragmentById(rootContainerId) != null));

            if (getSupportActionBar() != null) {

                if(savedInstanceState.getBoolean("actionbarVisible", false)) {
                    getSupportActionBar().setShowHideAnimationEnabled(false);
                    getSupportActionBar().show();
                } else {
                    getSupportActionBar().setShowHideAnimationEnabled(false);
                    getSupportActionBar().hide();
                }
            }

            setStatusBarColor(savedInstanceState.getInt("statusbarColor", Color.WHITE));

            initContent();
            handleIntent(getIntent());

        }
        // Stops the keyboard from opening on its own when the window gets focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Called on restore, after login and from onNewIntent.
     */
    protected abstract void handleIntent(Intent intent);

    public void showFragment(Fragment fragment) {
        // The (View[]) cast selects the varargs overload: (Fragment, View...) becomes direction
        // -1, then statusbarColor -1 with a back stack entry.
        showFragment(fragment, (View[])null);
    }

    public void showFragment(Fragment fragment, int direction) {
        showFragment(fragment, -1, direction, true, (View[])null);
    }

    /**
     * Replaces the content of R.id.rootContent inside the current tab root's child
     * FragmentManager, adding a back stack entry when addToBackstack is true. It does not leave
     * fullscreen. With no visible tab root, nothing is shown but the status bar colour still
     * changes. A statusbarColor of -1 equals Color.WHITE (0xFFFFFFFF), so it restores the captured
     * colour.
     */
    public void showFragment(Fragment fragment, int statusbarColor, int direction, boolean addToBackstack, View... sharedElements) {
        log("showFragment", fragment.getClass().getSimpleName(), statusbarColor, direction, Thread.currentThread().getName(), sharedElements);
        hideKeyboard();
        setStatusBarColor(statusbarColor);
        Fragment rootFragment = getCurrentRootFragment();

        if(rootFragment != null) {
            log("showFragment", "found root fragment", rootFragment.getTag());
            FragmentReplacer.replace(R.id.rootContent, rootFragment.getChildFragmentManager(), this, fragment, null, addToBackstack, FragmentReplacer.AnimationType.NO_ANIMATION, direction, sharedElements);
        } else {
            log("showFragment", fragment.getClass().getSimpleName(), "rootFragment not found -> fragment NOT showing");
        }
        updateBackButton();
    }

    public void showFragment(Fragment fragment, int direction, View... sharedElements) {
        showFragment(fragment, -1, direction, true, sharedElements);
    }

    /**
     * Applies viewConfig1 only when fragment belongs to the shown tab root and is its visible
     * child. With no tab root, both checks pass because visibleFragment is also null, so
     * fullscreen fragments get their config applied. updateBackButton runs first so the left
     * profile image check below sees the current back button state.
     */
    public void applyFragmentConfig(Fragment fragment, ViewConfig viewConfig1) {
        updateBackButton();
        //check intersection fragment to show, then apply
        Fragment root = getCurrentRootFragment();
        Fragment visibleFragment = getVisibleFragment(root);

        if(root != null && !root.getChildFragmentManager().getFragments().contains(fragment)) {
            return;
        } else if(visibleFragment != null && !visibleFragment.equals(fragment)) {
            return;
        }
        // With a default config, defaults are copied into a fresh ViewConfig first and viewConfig1
        // on top, so defaultConfig itself is never changed. How unset fields merge depends on
        // copyTo.
        ViewConfig viewConfig0 = defaultConfig;
        ViewConfig viewConfig;
        if(viewConfig0 != null) {
            viewConfig = new ViewConfig();
            viewConfig0.copyTo(viewConfig);
            viewConfig1.copyTo(viewConfig);
        } else {
            viewConfig = viewConfig1;
        }

        if(titleText != null) {
            String title = viewConfig.title;
            if(viewConfig.upperCaseTitle != null && viewConfig.upperCaseTitle && title != null) {
                title = viewConfig.title.toUpperCase();
            }
            titleText.setText(title);
            titleText.setVisibility(viewConfig.title == null ?  View.GONE : View.VISIBLE);
            // Sizes are in sp; an unset size gives 18 for the title and 16 for the subtitle.
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, viewConfig.titleTextSize != -1 ? viewConfig.titleTextSize : 18);
            // A colour of -1 leaves the current text colour unchanged instead of resetting it.
            if (viewConfig.titleTextColor != -1) {
                titleText.setTextColor(viewConfig.titleTextColor);
            }
            titleText.setOnClickListener(viewConfig.titleClickListener);
        }

        if(subtitleText != null) {
            subtitleText.setText(viewConfig.subtitle);
            subtitleText.setVisibility(viewConfig.subtitle == null ? View.GONE : View.VISIBLE);
            subtitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, viewConfig.subtitleTextSize != -1 ? viewConfig.subtitleTextSize : 16);

            if(viewConfig.subtitleTextColor != -1) {
                subtitleText.setTextColor(viewConfig.subtitleTextColor);
            }
        }

        if(actionBarImageButton != null) {

            // The listener decides visibility first, then the icon resource overrides it: an icon
            // without a listener is still shown, and a listener without an icon is hidden.
            setClickListenerVisible(actionBarImageButton, viewConfig.clickListener);
            if(viewConfig.imageButtonIconRes != -1) {
                actionBarImageButton.setImageResource(viewConfig.imageButtonIconRes);
                actionBarImageButton.setVisibility(View.VISIBLE);
            } else {
                actionBarImageButton.setVisibility(View.GONE);

            }
        }

        if(actionBarImageButtonSecondary != null) {
            setClickListenerVisible(actionBarImageButtonSecondary, viewConfig.secondaryImageButtonClickListener);
            if(viewConfig.secondaryImageButtonIconRes != -1) {
                actionBarImageButtonSecondary.setImageResource(viewConfig.secondaryImageButtonIconRes);
                actionBarImageButtonSecondary.setVisibility(View.VISIBLE);
            } else {
                actionBarImageButtonSecondary.setVisibility(View.GONE);

            }
        }

        // The text button shares viewConfig.clickListener with the primary image button; its final
        // visibility depends only on whether message is null.
        if(textButton != null) {
            textButton.setText(viewConfig.message);
            setClickListenerVisible(textButton, viewConfig.clickListener);
            textButton.setVisibility(viewConfig.message == null ? View.GONE : View.VISIBLE);

            if(viewConfig.textButtonColor != -1) {
                textButton.setTextColor(viewConfig.textButtonColor);
            }

        }

        if(titleImage != null) {
            if (viewConfig.titleImageRes != -1) {
                titleImage.setImageResource(viewConfig.titleImageRes);
                titleImage.setVisibility(View.VISIBLE);
            } else {
                titleImage.setVisibility(View.GONE);
            }
            titleImage.setOnClickListener(viewConfig.titleClickListener);
        }


        // Only touched while the back button is hidden; otherwise the back button keeps that image
        // hidden.
        if(leftProfileImage != null && backButton.getVisibility() != View.VISIBLE) {
            setClickListenerVisible(leftProfileImage, viewConfig.profileImageClickListener);
            // JSON data wins over the resource in leftProfileImageRes; with neither, the image is
            // hidden.
            if(viewConfig.leftProfilePicture != null) {
                leftProfileImage.loadJson(viewConfig.leftProfilePicture);
                leftProfileImage.setVisibility(View.VISIBLE);

            } else if(viewConfig.leftProfileImageRes == -1) {

                leftProfileImage.setVisibility(View.GONE);
            } else {
                leftProfileImage.loadResource(viewConfig.leftProfileImageRes);
                leftProfileImage.setVisibility(View.VISIBLE);
            }
        }

        if(rightProfileImage != null) {
            setClickListenerVisible(rightProfileImage, viewConfig.profileImageClickListener);
            // Same order for the right image: rightProfilePicture, then the rightProfileImageRes resource.
            if(viewConfig.rightProfilePicture != null) {
                rightProfileImage.loadJson(viewConfig.rightProfilePicture);
                rightProfileImage.setVisibility(View.VISIBLE);

            } else if(viewConfig.rightProfileImageRes == -1) {

                rightProfileImage.setVisibility(View.GONE);
            } else {
                rightProfileImage.loadResource(viewConfig.rightProfileImageRes);
                rightProfileImage.setVisibility(View.VISIBLE);
            }
        }

        // Removes the previous custom view on every call, so at most the one view from this config
        // is inside the container.
        if(actionBarContainer != null) {
            if(viewConfig.view != null) {
                actionBarContainer.setVisibility(View.VISIBLE);
                actionBarContainer.removeAllViews();
                actionBarContainer.addView(viewConfig.view);
            } else {
                actionBarContainer.removeAllViews();
                actionBarContainer.setVisibility(View.GONE);
            }
        }

        if(backButton != null) {
            // backButtonTint, when not -1, is the tint colour for the back arrow.
            if(viewConfig.backButtonTint != -1) {
                DrawableCompat.setTint(backButton.getDrawable(), viewConfig.backButtonTint);
            }
        }
    }

    /**
     * Enters fullscreen first, which hides the tab area and keyboard, then replaces the fullscreen
     * container in the activity's FragmentManager. The tag is the class's simple name, so two
     * instances of one class share a tag. The action bar is then shown or hidden without
     * animation, and statusbarColor -1 restores the captured colour.
     */
    public void showFullscreenFragment(Fragment fragment, boolean addToBackstack, boolean showActionBar, int statusbarColor, FragmentReplacer.AnimationType popAnimation, int direction, View... sharedContainer) {
        log("showFullscreenFragment", fragment.getClass().getSimpleName(), statusbarColor, direction, sharedContainer);
        hideKeyboard();

        setFullscreen(true);

        FragmentReplacer.replace(
                rootContainerId,
                getSupportFragmentManager(),
                this,
                fragment,
                fragment.getClass().getSimpleName(),
                addToBackstack,
                popAnimation,
                direction,
                sharedContainer);

        setStatusBarColor(statusbarColor);

        if (getSupportActionBar() != null) {

            if(showActionBar) {
                getSupportActionBar().setShowHideAnimationEnabled(false);
                getSupportActionBar().show();

            } else {
                getSupportActionBar().setShowHideAnimationEnabled(false);
                getSupportActionBar().hide();
            }
        }
        updateBackButton();
    }

    /**
     * Forwards with direction -1.
     */
    public void showFullscreenFragment(Fragment fragment, boolean addToBackstack, boolean showActionBar, int statusbarColor, FragmentReplacer.AnimationType popAnimation, View sharedContainer) {
        showFullscreenFragment(fragment, addToBackstack, showActionBar, statusbarColor, popAnimation, -1, sharedContainer);
    }



    /**
     * Uses statusbarColor -1 (restores the captured colour) and no pop animation.
     */
    public void showFullscreenFragment(Fragment fragment, boolean addToBackstack, boolean showActionBar, int direction, View... sharedContainer) {
        showFullscreenFragment(fragment, addToBackstack, showActionBar, -1, FragmentReplacer.AnimationType.NO_ANIMATION, direction, sharedContainer);
    }

    /**
     * Passes a null shared view; the chain runs through the overloads below with statusbarColor -1
     * and direction -1.
     */
    public void showFullscreenFragment(Fragment fragment, boolean addToBackstack, boolean showActionBar, FragmentReplacer.AnimationType popAnimation) {
        showFullscreenFragment(fragment, addToBackstack, showActionBar, popAnimation, null);
    }

    public void showFullscreenFragment(Fragment fragment, boolean addToBackstack, boolean showActionBar, FragmentReplacer.AnimationType popAnimation, View sharedContainer) {
        showFullscreenFragment(fragment, addToBackstack, showActionBar, -1, popAnimation, sharedContainer);
    }


    /**
     * Resolves to showFragment(Fragment, int, View...) with direction -1.
     */
    public void showFragment(Fragment fragment, View... sharedElement) {
        showFragment(fragment, -1, sharedElement);
    }

    protected abstract void setLoginCallback(LoginCallback loginCallback);

    /**
     * Without a focused view, a new unattached View is used so the call still runs; hiding is then
     * asked for with that view's window token.
     */
    public void hideKeyboard() {
        // Check if no view has focus:
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

        View v = getCurrentFocus();
        if(v == null) {
            v = new View(this);
        }
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }


    /**
     * Color.WHITE, and -1 since it has the same int value, restore the colour captured in
     * setupTabs; any other value is set directly. Below API 21 nothing happens.
     */
    public void setStatusBarColor(int statusbarColor) {
        log("setStatusbarColor", statusbarColor);
        if(Build.VERSION.SDK_INT >= 21) {
            if(statusbarColor == Color.WHITE) {
                getWindow().setStatusBarColor(this.statusBarColor);
            } else {
                getWindow().setStatusBarColor(statusbarColor);
            }

        }
    }


    /**
     * Goes to the (direction, View...) overload with addToBackstack true, the action bar hidden
     * and direction -1.
     */
    public void showFragmentWithoutBack(Fragment fragment, View... sharedContainer) {
        showFullscreenFragment(fragment, true, false, -1, sharedContainer);
    }

    /**
     * When the promise resolves with true, onBackPressed calls closeApplication.
     */
    protected abstract org.jdeferred.Promise<Boolean, Void, Void> confirmExit();

    public void setSelectedItem(int id) {
        log("setSelectedItem", id);
        // setSelectedItemId behaves like a tap, so it goes through onNavigationItemSelected or
        // onNavigationItemReselected.
        bottomNavigation.setSelectedItemId(id);
    }

    protected abstract boolean canCloseFullscreen();

    /**
     * closeFullscreen runs before setSelectedItem because onNavigationItemSelected ignores taps
     * while fullscreenActive is true.
     */
    public void afterLogin() {
        log("afterLogin");
        initContent();
        closeFullscreen();
        setSelectedItem(defaultTab);
        handleIntent(getIntent());
    }

    public void closeApplication() {
        log("closeApplication");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            finishAffinity();
        }

        // Ends the process after finishing the task's activities on API 16+.
        System.exit(0);
    }

    public boolean isFullscreen() {
        return fullscreenActive;
    }

    public void closeFullscreen() {
        setFullscreen(false);
    }

    /**
     * Returns the fragment in the fullscreen container, not the one shown inside a tab.
     */
    public Fragment getCurrentFragment() {
        FragmentManager fm = getSupportFragmentManager();
        return fm.findFragmentById(rootContainerId);
    }

    public void popBackstackToRoot() {
        log("popBackstackToRoot");
        Fragment rootFragment = getCurrentRootFragment();

        if(rootFragment != null) {
            FragmentManager fragmentManager = rootFragment.getChildFragmentManager();
            if(fragmentManager.getBackStackEntryCount() > 0) {
                // Pops back to and including the first entry, which empties the tab's child back
                // stack.
                fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            // Runs the pop now, so updateBackButton sees the empty stack.
            fragmentManager.executePendingTransactions();
        }
        updateBackButton();
    }

    /*
        ########################## Back Listener ##########################
     */

    @Override
    public void onBackPressed() {
        // Handles the tab's child back stack, the activity back stack of fullscreen pages and the
        // exit confirmation, in that order of priority. The keyboard is hidden first.
        log("onBackPressed", "fullscreenActive", fullscreenActive);
        hideKeyboard();
        Fragment currentRootFragment = getCurrentRootFragment();

        FragmentManager currentContentFragmentManager = currentRootFragment != null ? currentRootFragment.getChildFragmentManager() : null;
        FragmentManager fullscreenFragmentManager = getSupportFragmentManager();

        int currentBackStackCount = currentContentFragmentManager == null ? 0 : currentContentFragmentManager.getBackStackEntryCount();
        int fullscreenBackStackCount = fullscreenFragmentManager.getBackStackEntryCount();

        // Outside fullscreen with tab history, pop the tab. Outside fullscreen without it, use the
        // activity back stack if it has entries, or else ask confirmExit. In fullscreen, pop the
        // activity back stack if it has entries, or else close fullscreen when canCloseFullscreen
        // allows it, or else ask confirmExit.
        if (fullscreenActive || currentBackStackCount <= 0) {

            if(!fullscreenActive) {
                log("onBackPressed", "super -> onBackPressed");
                if(fullscreenBackStackCount > 0) {
                    super.onBackPressed();
                } else {

                    confirmExit().done(new org.jdeferred.DoneCallback<Boolean>(){

                        @Override
                        public void onDone(Boolean value) {
                            if(value) {
                                closeApplication();
                            }
                        }
                    });
                }
            } else if(fullscreenBackStackCount > 0) {
                log("onBackPressed", "fullscreen backstack -> pop");
                fullscreenFragmentManager.popBackStack();
            } else {
                if(canCloseFullscreen()) {
                    log("onBackPressed", "closeFullscreen");
                    closeFullscreen();
                } else {
                    confirmExit().done(new org.jdeferred.DoneCallback<Boolean>(){

                        @Override
                        public void onDone(Boolean value) {
                            if(value) {
                                closeApplication();
                            }
                        }
                    });
                }
            }
        } else {
            log("onBackPressed", "pop");
            currentContentFragmentManager.popBackStack();
        }
        // Runs the pops now so updateBackButton below sees the new back stack counts.
        fullscreenFragmentManager.executePendingTransactions();
        if(currentContentFragmentManager != null) {
            currentContentFragmentManager.executePendingTransactions();
        }

        updateBackButton();

    }

    /**
     * Returns the first non-hidden RootContainerFragment among the activity's fragments, or null
     * before any tab was shown. showRootFragment hides the other tab roots, which makes this the
     * shown tab.
     */
    private Fragment getCurrentRootFragment() {
        log("getCurrentRootFragment", "start");
        FragmentManager fragmentManager = getSupportFragmentManager();

        if(fragmentManager == null) {
            log("getCurrentRootFragment", "no fm -> null");
            return null;
        }

        List<Fragment> fragments = fragmentManager.getFragments();
        if(fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment instanceof  RootContainerFragment) {
                    log("getCurrentRootFragment", "check rcf", fragment, "hidden", fragment.isHidden());
                    if (!fragment.isHidden()) {
                        log("getCurrentRootFragment", "found", fragment);
                        return fragment;
                    }
                }
            }
        }
        log("getCurrentRootFragment", "not found");
        return null;
    }


    /**
     * An inner abstract class, so each instance keeps a reference to this activity.
     */
    public abstract class LoginCallback {
        public abstract void onLoggedIn();
        public abstract void onReinitRequested();
    }

    /**
     * With no tab root yet, the tap is treated as a selection, which creates the root. Otherwise
     * the shown tab's child back stack is cleared.
     */
    @Override
    public void onNavigationItemReselected(@NonNull MenuItem item) {
        log("onNavigationItemReselected");
        Fragment rootFragment = getCurrentRootFragment();

        if(rootFragment == null) {
            onNavigationItemSelected(item);
        } else {
            popBackstackToRoot();
        }
    }

    /**
     * Ignored while finishing or in fullscreen; returning false tells the BottomNavigationView not
     * to mark the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        if(!isFinishing() && !fullscreenActive) {
            item.setChecked(true);
            int id = item.getItemId();
            log("Switch to tab", id);
            showRootFragment(String.valueOf(id));
            return true;
        }
        log("Ignoring tab switch", isFinishing(), fullscreenActive);
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        log("onNewIntent", intent);
        handleIntent(intent);
    }

    /**
     * Saves the keys that setupTabs reads back on restore: action bar visibility, the fullscreen
     * flag and, on API 21+, the current status bar colour.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        outState.putBoolean("actionbarVisible", getSupportActionBar() != null && getSupportActionBar().isShowing());
        outState.putBoolean("fullscreenActive", fullscreenActive);
        if(Build.VERSION.SDK_INT >= 21) {
            outState.putInt("statusbarColor", getWindow().getStatusBarColor());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Passed to setLoginCallback on a fresh start. A login leads to afterLogin, and a reinit
     * request registers the same callback again.
     */
    private LoginCallback loginCallback = new LoginCallback() {
        @Override
        public void onLoggedIn() {
            afterLogin();
        }

        @Override
        public void onReinitRequested() {
            setLoginCallback(this);
        }
    };
}
