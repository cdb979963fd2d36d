/*
 * Base fragment for the main container: it inflates a layout, binds its views and redraws on every
 * start. onStart calls drawSingleTime only on the first start and drawEveryTime on every start, so
 * subclasses put per-show work such as queries in drawEveryTime. Drawing and orientation changes
 * both go through fixAdMobBanners, which shows one of two activity-level banners. Picking a tag or
 * an article counts a screen for AdvertHelper and replaces the container with a back-stack entry.
 */
package com.zaltalio.hbnative.Fragments;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.hvcb.crush_quotes.R;
import com.zaltalio.hbnative.Advert.AdvertHelper;
import com.zaltalio.hbnative.DataContract.Article;
import com.zaltalio.hbnative.DataContract.Tag;
import com.zaltalio.hbnative.MainContentRenderType;
import com.zaltalio.hbnative.RecyclerAdapters.RecyclerArticlesAdapter;
import com.zaltalio.hbnative.RecyclerAdapters.RecyclerTagAdapter;

import org.jetbrains.annotations.NotNull;

public abstract class MainFragmentStub extends Fragment  implements  RecyclerArticlesAdapter.OnArticleSelectedListener, RecyclerTagAdapter.OnTagSelectedListener {

    /**
     * Static, so one icon is shared by every fragment. ArticleListFragment puts it on the toolbar
     * on each draw.
     */
    public static Drawable defaultNavigationBurgerIcon;
    private static final String LogTAG = "HBNative:FS";
    protected MainContentRenderType renderType;
    protected FirebaseFirestore mFirestore;
    protected Toolbar _toolbar;
    protected int onStartTriggeredCount = 0;
    protected Drawable backNavigationBurgerIcon;
    /**
     * Starts at -1, which matches no Configuration orientation value. The first
     * onConfigurationChanged therefore always reaches fixAdMobBanners.
     */
    protected int lastOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    protected boolean isPaused = false;

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(LogTAG, getLogPrefix() + "::onCreateView");

        View rootView = inflater.inflate(getLayoutId(), container, false);

        // Fills the @BindView fields of the concrete subclass, such as
        // ArticleListFragment.mRecycler, before any draw method reads them.
        ButterKnife.bind(this, rootView);

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.d(LogTAG, getLogPrefix() + "::onActivityCreated");
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.d(LogTAG, getLogPrefix() + "::onStart");
        isPaused = false;
        // Set before either draw method runs, because subclasses query mFirestore inside
        // drawEveryTime.
        mFirestore = FirebaseFirestore.getInstance();

        backNavigationBurgerIcon = getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp);

        // A fragment coming back from the back stack starts again with a count above 0, so only
        // drawEveryTime runs then.
        if (onStartTriggeredCount == 0)
            drawSingleTime();

        drawEveryTime();
        onStartTriggeredCount++;

        getActivity().invalidateOptionsMenu();

    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
        Log.d(LogTAG, getLogPrefix() + "::onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(LogTAG, getLogPrefix() + "::onResume");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(LogTAG, getLogPrefix() + "::onDestroyView");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(LogTAG, getLogPrefix() + "::onSaveInstanceState");
    }

    /**
     * Invalidates the root view so it is redrawn after a new adapter is set. Does nothing before
     * the view exists.
     */
    protected void fixRecyclerViewAfterDraw(RecyclerView recyclerView) {
        if (getView() != null)
            getView().invalidate();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Banners are reloaded only when the orientation differs from the last one applied, so
        // other configuration changes trigger no ad request.
        int newConfigOrientation = getResources().getConfiguration().orientation;
        if(newConfigOrientation != lastOrientation) {
            fixAdMobBanners((AppCompatActivity)getActivity(), newConfigOrientation);
        }
    }

    /**
     * Both banners are looked up in the activity, not in the fragment's view. If either is
     * missing, nothing changes, including lastOrientation. Portrait loads and shows the mini
     * banner and hides the full one, and landscape does the reverse. Any other orientation value
     * only updates lastOrientation.
     */
    protected void fixAdMobBanners(AppCompatActivity activity, int orientation)
    {
        AdView mAdMobBanner_mini = activity.findViewById(getAdMobBannerMini());
        AdView mAdMobBanner_full = activity.findViewById(getAdMobBannerFull());

        if (mAdMobBanner_mini == null || mAdMobBanner_full == null) return;

        AdRequest adRequest = new AdRequest.Builder().build();

        lastOrientation = orientation;
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                mAdMobBanner_mini.loadAd(adRequest);
                mAdMobBanner_mini.setVisibility(View.VISIBLE);
                mAdMobBanner_full.setVisibility(View.GONE);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                mAdMobBanner_full.loadAd(adRequest);
                mAdMobBanner_full.setVisibility(View.VISIBLE);
                mAdMobBanner_mini.setVisibility(View.GONE);
                break;
        }
    }


    protected void drawEveryTime() {

        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity == null) return;

        fixAdMobBanners(activity, getResources().getConfiguration().orientation);
    }


    protected void drawSingleTime() {

    }


    @Override
    public void onTagSelected(DocumentSnapshot tag) {
        // Open the list of articles for the selected tag

        Tag tagFromFireStore = tag.toObject(Tag.class);

        // toObject returns null when the snapshot has no document, so the selection is logged and
        // dropped.
        if (tagFromFireStore == null) {
            Log.w(LogTAG, "Selected tag is null");
            return;
        }
        tagFromFireStore.set_documentKey(tag.getId());

        openArticlesInTags(MainContentRenderType.AsTitles, tagFromFireStore);
    }

    @Override
    public void onArticleSelected(DocumentSnapshot article) {
        Article articleFromFireStore = article.toObject(Article.class);

        if (articleFromFireStore == null) {
            Log.w(LogTAG, "Selected article is null");
            return;
        }

        articleFromFireStore.set_documentKey(article.getId());
        openArticle(articleFromFireStore);
    }

    /**
     * Counts a screen for the interstitial before the swap. The new list replaces the container
     * under the tag "main" and goes on the back stack. Back therefore restores the previous
     * fragment, whose onStart runs drawEveryTime again.
     */
    protected void openArticlesInTags(MainContentRenderType renderType, Tag tag) {

        AdvertHelper.nextScreenShowAd(getActivity());

        FragmentManager fragmentManager = getFragmentManager();
        ArticleListFragment frag = ArticleListFragment.newInstance(renderType, _toolbar, tag);

        fragmentManager.beginTransaction()
                .setCustomAnimations(
                        R.anim.enter_from_right, R.anim.exit_to_left,
                        R.anim.enter_from_left, R.anim.exit_to_right
                )
                .replace(R.id.main_fragment_container, frag, "main")
                .addToBackStack("main")
                .commit();
    }

    /**
     * Uses the same ad count and back-stack replacement as openArticlesInTags, but with a
     * SingleArticleFragment for the chosen article.
     */
    protected void openArticle(Article article) {
        AdvertHelper.nextScreenShowAd(getActivity());
        FragmentManager fragmentManager = getFragmentManager();
        final SingleArticleFragment frag = SingleArticleFragment.newInstance(_toolbar, article);
        fragmentManager.beginTransaction()
                .setCustomAnimations(
                        R.anim.enter_from_right, R.anim.exit_to_left,
                        R.anim.enter_from_left, R.anim.exit_to_right
                )
                .replace(R.id.main_fragment_container, frag, "main")
                .addToBackStack("main")
                .commit();
    }

    public MainContentRenderType getRenderType() {
        return renderType;
    }

    public void setRenderType(MainContentRenderType renderType) {
        setRenderType(renderType, false);
    }

    /**
     * With redraw false, only the field changes, and the change takes effect at the next onStart.
     * With redraw true, the menu and the content are redrawn at once, which needs the fragment to
     * be attached because getActivity() is dereferenced.
     */
    public void setRenderType(MainContentRenderType renderType, boolean redraw) {
        this.renderType = renderType;
        if (redraw) {
            getActivity().invalidateOptionsMenu();
            drawEveryTime();
        }
    }

    protected int getLayoutId() {
        return R.layout.content_main2_recycler;
    }

    protected int getAdMobBannerFull() {
        return R.id.adView1_full;
    }

    protected int getAdMobBannerMini() {
        return R.id.adView1_mini;
    }

    /**
     * For example, an ArticleListFragment with identity hash 0x1a2b logs as
     * "MainFragmentStub[ArticleListFragment#1a2b]", which tells apart instances of the same class.
     */
    protected String getLogPrefix() {

        return "MainFragmentStub[" + this.getClass().getSimpleName() + "#" + Integer.toHexString(System.identityHashCode(this)) + "]";
    }
}
