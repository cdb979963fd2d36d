/*
 * Robolectric tests of Main2Activity, the reader that lists tags, then a tag's articles, then one
 * article. Each test passes JSON to data(), builds the activity through setup() and then drives it
 * the way a user would: it clicks list rows and the toolbar's navigation button, and it presses
 * back. The helpers read the screen state from the attached RecyclerView rows and the support
 * action bar title. The controller field keeps the activity's lifecycle open, so a test can later
 * stop and restart the same instance.
 */
package com.zaltalio.hbnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hvcb.crush_quotes.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zaltalio.hbnative.Advert.AdvertHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class CategoriesReaderTest extends AppTestBase {
    private ActivityController<Main2Activity> controller;

    /** Opens the reader on this data, with what the splash sets up: the image loader and the interstitial. */
    private Main2Activity open(String json) throws Exception {
        data(json);
        controller = Robolectric.buildActivity(Main2Activity.class).setup();
        Main2Activity activity = controller.get();
        // ImageLoader is a process-wide singleton, so an earlier test in the same process may
        // already have set it up; init is called only when it is not yet inited.
        if (!ImageLoader.getInstance().isInited()) ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(activity));
        AdvertHelper.prepareAdMobInterstitial(activity);
        // Runs the work posted to the main looper, such as the stub interstitial's posted
        // onAdLoaded, before the test looks at the screen.
        idle();
        return activity;
    }

    private static RecyclerView list(Main2Activity activity) {
        return activity.findViewById(R.id.card_view_titles);
    }

    private static List<String> titles(Main2Activity activity) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = list(activity);
        // Only rows attached to the RecyclerView are read, so rows scrolled out of view are
        // missing from the result.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.recycle_titles_icon__item_title)).getText().toString());
        }
        return titles;
    }

    private static void tap(Main2Activity activity, int position) {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so only
        // visible rows can be tapped.
        list(activity).findViewHolderForAdapterPosition(position).itemView.performClick();
        idleFor(500);
    }

    private static String title(Main2Activity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    private static void toolbarHome(Main2Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Clicks every ImageButton child of the toolbar; the support Toolbar's navigation (up)
        // button is one of them.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        idleFor(500);
    }

    /**
     * Two tags: love has an empty icon, and plain has an empty symlink and an icon URL. An article
     * with containTags false lands under plain, as the tests below show.
     */
    private static final String TAGS = "'" + APP + "tags': {love: {titleDefault: 'Love', symlink: 'love', icon: ''},"
            + " plain: {titleDefault: 'Untagged', symlink: '', icon: 'http://HOST/wallpaper-sea.png'}}";

    @Test
    public void tagsOpenTheirArticlesAndAnArticleReadsAsWritten() throws Exception {
        // a3 is tagged 'other', which neither tag uses, so it appears under no tag. a4 has
        // containTags false and only appears under Untagged.
        Main2Activity activity = open("{" + TAGS + ", '" + APP + "articles': {"
                + "a1: {title: 'Older', time: 1, tags: ['love'], containTags: true},"
                + " a2: {title: 'Newer', time: 2, tags: ['love'], containTags: true},"
                + " a3: {title: 'Elsewhere', time: 3, tags: ['other'], containTags: true},"
                + " a4: {title: 'Fish & <Chips>', time: 4, containTags: false,"
                + "  before_cut: \"<p>Plain <b>bold</b> <i>it</i></p><ul><li>One</li></ul><img src='http://HOST/wallpaper-night.png'>\","
                + "  after_cut: '<h2>End</h2>'}}}");
        assertEquals("Categories", title(activity));
        assertEquals(asList("Love", "Untagged"), titles(activity));
        ImageView loveIcon = list(activity).getChildAt(0).findViewById(R.id.recycle_titles_icon__item_icon);
        ImageView plainIcon = list(activity).getChildAt(1).findViewById(R.id.recycle_titles_icon__item_icon);
        // An empty icon string falls back to the bundled default icon resource.
        assertEquals(R.drawable.category_default_icon, shadowOf(loveIcon.getDrawable()).getCreatedFromResId());
        // The URL icon may not have loaded yet, so null is accepted; it just must not be the
        // default.
        assertTrue(plainIcon.getDrawable() == null || shadowOf(plainIcon.getDrawable()).getCreatedFromResId() != R.drawable.category_default_icon);

        tap(activity, 0);
        assertEquals("Love", title(activity));
        // Sorted by time, newest first: Newer (time 2) comes before Older (time 1).
        assertEquals(asList("Newer", "Older"), titles(activity));
        activity.onBackPressed();
        idleFor(500);
        assertEquals(asList("Love", "Untagged"), titles(activity));
        tap(activity, 1);
        assertEquals(asList("Fish & <Chips>"), titles(activity));

        tap(activity, 0);
        assertEquals("Fish & <Chips>", title(activity));
        LinearLayout content = activity.findViewById(R.id.contentContainer);
        List<String> texts = new ArrayList<>();
        TextView image = null;
        for (int i = 0; i < content.getChildCount(); i++) {
            if (!(content.getChildAt(i) instanceof TextView)) continue;
            TextView view = (TextView) content.getChildAt(i);
            texts.add(view.getText().toString());
            if (((Spanned) view.getText()).getSpans(0, view.length(), ImageSpan.class).length > 0) image = view;
        }
        // The title is shown literally, so '&' and '<Chips>' are not parsed as HTML. The list item
        // is rendered as "  * One". The img becomes U+FFFC, the object replacement character that
        // carries the ImageSpan. after_cut ('End') follows before_cut.
        assertEquals(asList("Fish & <Chips>", "Plain bold it", "  * One", "\uFFFC", "End"), texts);
        assertEquals("bold", styled(content, 1, Typeface.BOLD));
        assertEquals("it", styled(content, 1, Typeface.ITALIC));
        assertEquals("Fish & <Chips>", styled(content, 0, Typeface.BOLD));
        // The container tagged "inMobi1" holds exactly one child view.
        assertEquals(1, ((ViewGroup) content.findViewWithTag("inMobi1")).getChildCount());

        final TextView imageView = image;
        final ImageSpan span = ((Spanned) image.getText()).getSpans(0, 1, ImageSpan.class)[0];
        // The check passes once the image span's drawable has been scaled to the width of its
        // TextView.
        runUntil(50, () -> span.getDrawable().getBounds().width() == imageView.getWidth());

        // Up from an article returns to that tag's article list, not to the tags. Back from there
        // shows the tags, and back from the tags finishes the activity.
        toolbarHome(activity);
        assertEquals(asList("Fish & <Chips>"), titles(activity));
        activity.onBackPressed();
        idleFor(500);
        assertEquals(asList("Love", "Untagged"), titles(activity));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** The text of the view's first span of this style. */
    private static String styled(LinearLayout content, int textViewIndex, int style) {
        int index = -1;
        for (int i = 0; i < content.getChildCount(); i++) {
            // Short-circuit: index is only incremented for TextView children, so textViewIndex
            // counts TextViews only. Gives null when no TextView has that index or no span
            // matches.
            if (!(content.getChildAt(i) instanceof TextView) || ++index != textViewIndex) continue;
            Spanned text = (Spanned) ((TextView) content.getChildAt(i)).getText();
            for (CharacterStyle span : text.getSpans(0, text.length(), CharacterStyle.class)) {
                // getUnderlying is the span itself for a plain StyleSpan and the wrapped style for
                // a wrapper span, so both kinds are matched.
                CharacterStyle underlying = span.getUnderlying();
                if (underlying instanceof StyleSpan && ((StyleSpan) underlying).getStyle() == style) {
                    return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
                }
            }
        }
        return null;
    }

    @Test
    public void backReturnsToTheArticleListWhereItWasLeft() throws Exception {
        StringBuilder articles = new StringBuilder();
        // 40 articles, Article 0 to Article 39, with time equal to i and no tags, so all of them
        // land under Untagged. Newest first, position p shows Article 39 - p.
        for (int i = 0; i < 40; i++) articles.append(i == 0 ? "" : ",").append("a" + i + ": {title: 'Article " + i + "', time: " + i + ", containTags: false, before_cut: 'Text', after_cut: ''}");
        Main2Activity activity = open("{" + TAGS + ", '" + APP + "articles': {" + articles + "}}");
        tap(activity, 1);
        GridLayoutManager layout = (GridLayoutManager) list(activity).getLayoutManager();
        // Puts position 20 at the top of the grid.
        layout.scrollToPositionWithOffset(20, 0);
        idleFor(100);
        // Position 21 holds Article 39 - 21 = 18.
        tap(activity, 21);
        assertEquals("Article 18", title(activity));

        toolbarHome(activity);
        // After up, the grid scrolls back to position 20 under a new GridLayoutManager, so the
        // position was restored, not the old list view kept.
        assertEquals(20, ((GridLayoutManager) list(activity).getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        assertNotEquals(layout, list(activity).getLayoutManager());
    }

    @Test
    public void anArticleIsDrawnOnceWhenTheAppComesBackAndMayBeLeftBeforeItsAdLoads() throws Exception {
        Main2Activity activity = open("{" + TAGS + ", '" + APP + "articles': {a1: {title: 'Only', time: 1, containTags: false, before_cut: '<p>Text</p>', after_cut: ''}}}");
        tap(activity, 1);
        tap(activity, 0);
        LinearLayout content = activity.findViewById(R.id.contentContainer);
        int views = content.getChildCount();
        // A full restart must not add the article's views a second time.
        controller.pause().stop().restart().start().resume();
        idle();
        assertEquals(views, content.getChildCount());

        // the app is left before the ad of this start has loaded
        controller.pause().stop().restart().start();
        // Destroyed before idle(), so the callbacks that start posted only run after destroy; the
        // test passes if nothing throws.
        controller.pause().stop().destroy();
        idle();
    }

    private static List<String> asList(String... items) {
        // assertEquals compares through List.equals, so this fixed-size list equals the ArrayList
        // that titles() builds.
        return java.util.Arrays.asList(items);
    }
}
