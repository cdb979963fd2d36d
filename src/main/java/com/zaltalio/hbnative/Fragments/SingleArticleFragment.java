/*
 * Shows one article as a vertical stack of views: the title as an h1, an ad placeholder, then the
 * before-cut and after-cut HTML. Each HTML string is parsed with Jsoup and walked by
 * addJsoupElementToTextView, which writes block elements (div, p, ul, ol, li and two-letter h
 * tags) out as separate TextViews. Inline text, with its bold, italic and size styles, is gathered
 * through parseSubElement into SimpleSpannedMeta ranges that drawSpannableString applies. An
 * InMobi native is loaded on each draw, its listener finds the placeholder by a shared tag and
 * fills it, and onStop destroys every native loaded since the last stop.
 */
package com.zaltalio.hbnative.Fragments;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableString;
import android.text.style.CharacterStyle;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.hvcb.crush_quotes.R;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiNative;
import com.inmobi.ads.listeners.NativeAdEventListener;
import com.zaltalio.hbnative.Const.AppConst;
import com.zaltalio.hbnative.ConvertToHTMLCode;
import com.zaltalio.hbnative.DataContract.Article;
import com.zaltalio.hbnative.MainContentRenderType;
import com.zaltalio.hbnative.UILImageGetter;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

public class SingleArticleFragment extends MainFragmentStub {
    /**
     * Natives loaded by drawEveryTime since the last onStop; onStop destroys them and empties the
     * list.
     */
    protected final List<InMobiNative> mobiNativesList = new ArrayList<>();
    /**
     * Set only through newInstance, and drawEveryTime reads it with no null check, so the fragment
     * must be created there.
     */
    protected Article article;
    @BindView(R.id.main_view_nested_scroll)
    protected NestedScrollView mNestedScroll;
    @BindView(R.id.contentContainer)
    protected LinearLayout mContentContainer;


    /**
     * Builds the fragment by assigning fields directly: it renders as AsPreview and uses the given
     * toolbar, whose navigation icon and title drawEveryTime replaces.
     */
    static public SingleArticleFragment newInstance(Toolbar _toolbar, Article article) {
        SingleArticleFragment singleArticleFragment = new SingleArticleFragment();
        singleArticleFragment.renderType = MainContentRenderType.AsPreview;
        singleArticleFragment._toolbar = _toolbar;
        singleArticleFragment.article = article;
        return singleArticleFragment;
    }

    @Override
    protected void drawEveryTime() {
        super.drawEveryTime();
        // A start after a stop keeps the view, so the last draw is cleared before this one.
        this.mContentContainer.removeAllViews();
        this._toolbar.setNavigationIcon(this.backNavigationBurgerIcon);
        AppCompatActivity activity = (AppCompatActivity) getActivity();

        {//Setup InMobi ad
            // Must equal the tag set on the placeholder below, because the listener finds that
            // container with findViewWithTag.
            final String InMobiTag = "inMobi1";
            InMobiNative inMobiNative = new InMobiNative(getActivity(), AppConst.InMobiArticle1Native, new InMobiListener(getView(), InMobiTag));
            inMobiNative.load();
            this.mobiNativesList.add(inMobiNative);
        }

        // lp gives body text 16 dp side margins and no vertical margin. lpTitle adds 32 dp above
        // and below and is also used for block-level images.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        lp.setMargins(margin, 0, margin, 0);
        RelativeLayout.LayoutParams lpTitle = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpTitle.setMargins(margin, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics()), margin, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics()));

        // Running pixel estimate passed through each call. Each image counts a fixed 300 dp, and
        // each text view counts the height it reports when added.
        int viewHeightPx = 0;
        // The title goes through ConvertToHTMLCode and is wrapped in h1, so the walker gives it
        // the heading bold and a 1.6x size.
        viewHeightPx += addHtmlToTextView("<h1>" + ConvertToHTMLCode.convertToHTMLCodes(article.getTitle()) + "</h1>", activity, lp, lpTitle, viewHeightPx);

        {
            // placeholder that receives the InMobi ad once it is loaded
            LinearLayout linearLayout = new LinearLayout(getActivity());
            linearLayout.setTag("inMobi1");
            // Added right after the title, so the ad sits between the title and the article body.
            this.mContentContainer.addView(linearLayout, lp);
        }

        viewHeightPx += addHtmlToTextView(article.getBefore_cut(), activity, lp, lpTitle, viewHeightPx);
        viewHeightPx += addHtmlToTextView(article.getAfter_cut(), activity, lp, lpTitle, viewHeightPx);

        Log.d("HBNative:FS", "Article " + article.get_documentKey() + " opened");
        // getSupportActionBar is used with no null check, so the hosting activity must have set a
        // support action bar.
        activity.getSupportActionBar().setTitle(article.getTitle());
    }

    /**
     * Jsoup wraps the fragment in a full document. Its body element becomes the root handed to the
     * walker, with no inherited styles and this fragment's container.
     */
    protected int addHtmlToTextView(String html, Activity activity, RelativeLayout.LayoutParams lp, RelativeLayout.LayoutParams lpTitle, int viewHeightPx) {
        Element el =  Jsoup.parse(html).body();
        return this.addJsoupElementToTextView(el, activity, new ArrayList<CharacterStyle>(), lp, lpTitle, this.mContentContainer, viewHeightPx);
    }

    /**
     * Walks one element's children in order. Text nodes and inline elements collect into rawText,
     * with their style ranges in meta. When a block child arrives, the pending text is first
     * written out as its own TextView to keep reading order. The block is then handled by a
     * recursive call with the inherited spans plus any heading styles. Text left at the end
     * becomes a final TextView, and each text view gets the inherited spans over its full length.
     */
    protected int addJsoupElementToTextView(Element element, Activity activity, ArrayList<CharacterStyle> spans, RelativeLayout.LayoutParams lp, RelativeLayout.LayoutParams lpTitle, LinearLayout mContentContainer, int viewHeightPx) {
        // 300 dp in pixels, the fixed height counted for each image rather than a measured size.
        final int IMAGE_HEIGHT = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics());
        Typeface TextFont = ResourcesCompat.getFont(activity.getApplicationContext(), R.font.roboto);

        String rawText = "";

        String tagName = element.nodeName().toLowerCase();
        // A list item's text starts with a two-space and asterisk marker, so "Tea" inside li is
        // shown as "  * Tea".
        if (tagName.equals("li")) {
            rawText += "" + "  * ";
        }

        ArrayList<SimpleSpannedMeta> meta = new ArrayList<>();


        for (Node node : element.childNodes()) {
            if (node instanceof TextNode) {
                TextNode textNode = (TextNode) node;
                rawText += sanifyRawText(textNode.text());
            } else if (node instanceof Element) {
                Element el = (Element) node;
                tagName = el.nodeName().toLowerCase();

                // An image at block level becomes a separate TextView, built by Html.fromHtml from
                // a one-image snippet with UILImageGetter supplying the drawable. It is added at
                // once, so it sits above any text of this element still pending in rawText.
                if (tagName.equals("img")) {
                    String imageURL = el.attr("src");
                    // Images without a src attribute produce no view at all.
                    if (imageURL != null && !imageURL.equals("")) {
                        final TextView imageTextView = new TextView(activity);
                        UILImageGetter uilImageGetter = new UILImageGetter(imageTextView, activity);
                        imageTextView.setText(Html.fromHtml("<img src='" + imageURL + "'>", uilImageGetter, null));
                        imageTextView.setTextSize(18);
                        imageTextView.setElevation(5);
                        mContentContainer.addView(imageTextView, lpTitle);

                        viewHeightPx += IMAGE_HEIGHT;
                    }
                } else if ((tagName.substring(0, 1).equals("h") && tagName.length() == 2) || tagName.equals("div") || tagName.equals("p") || tagName.equals("ul") || tagName.equals("li") || tagName.equals("ol")) {
                    // Flushes before the block child, so text that came before it is shown above
                    // it.
                    if (rawText.length() > 0) {
                        for (CharacterStyle span : spans) {
                            SimpleSpannedMeta span_meta = new SimpleSpannedMeta();
                            span_meta.indexStart = 0;
                            span_meta.indexEnd = rawText.length();
                            span_meta.style = span;
                            meta.add(span_meta);
                        }
                        SpannableString spannableString = drawSpannableString(rawText, meta);
                        TextView text = new TextView(activity);
                        text.setText(spannableString);
                        text.setTypeface(TextFont);
                        text.setTextSize(18);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            text.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
                        }
                        mContentContainer.addView(text, lp);
                        viewHeightPx += text.getHeight();
                        // Fresh lists, so the next run of text starts with indices from 0.
                        meta = new ArrayList<SimpleSpannedMeta>();
                        rawText = "";
                    }

//                    =============create new span array for childs elements===============
                    ArrayList<CharacterStyle> newSpans = new ArrayList<>(spans);
                    {//        insert style for heading tags
                        // isHeading also requires a digit, so hr passes the block test but gets no
                        // style, and parseInt is only reached when the second character is a
                        // digit.
                        boolean isHeading = tagName.substring(0, 1).equals("h") && tagName.length() == 2 && Character.isDigit(tagName.charAt(1));
                        if (isHeading) {
                            newSpans.add(boldSpan);
                            // The size factor falls by 0.1 per level: h1 gives 1 + (7-1)*0.1 =
                            // 1.6, h3 gives 1.4 and h6 gives 1.1.
                            float textSizeMultiply = 1 + ((7 - Integer.parseInt(tagName.substring(1))) * 0.1f);
                            newSpans.add(new RelativeSizeSpan(textSizeMultiply));
                        }
                    }
                    // The child writes its views straight into the same container, after the text
                    // just flushed.
                    addJsoupElementToTextView(el, activity, newSpans, lp, lpTitle, mContentContainer, viewHeightPx);
                } else {
                    // An inline element's text and ranges come back measured from 0 and are
                    // shifted by the length already collected. For example, "Hi " followed by
                    // <b>you</b> turns the bold range 0..3 into 3..6.
                    parseSubElementOutput subElementOutput = parseSubElement(el, new ArrayList<>(spans));

                    int startPos = rawText.length();
                    rawText += subElementOutput.text;

                    for (SimpleSpannedMeta simpleSpannedMeta : subElementOutput.meta) {
                        simpleSpannedMeta.indexStart += startPos;
                        simpleSpannedMeta.indexEnd += startPos;
                        meta.add(simpleSpannedMeta);
                    }
                }
            } else {
                // Other node kinds, such as comments, are logged and skipped.
                Log.d("HB:html", "Can not parse node with class = " + node.getClass().getName());
            }
        }

        // Handles text after the last block child, or all the text of an element with no block
        // children, with the inherited spans over its whole length.
        if (!rawText.equals("")) {
            for (CharacterStyle span : spans) {
                SimpleSpannedMeta span_meta = new SimpleSpannedMeta();
                span_meta.indexStart = 0;
                span_meta.indexEnd = rawText.length();
                span_meta.style = span;
                meta.add(span_meta);
            }
            SpannableString spannableString = drawSpannableString(rawText, meta);
            TextView text = new TextView(activity);
            text.setText(spannableString);
            text.setTypeface(TextFont);
            text.setTextSize(18);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                text.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
            }
            mContentContainer.addView(text, lp);
            viewHeightPx += text.getHeight();
        }
        return viewHeightPx;
    }

    /**
     * Shared by every instance and every draw, and only ever applied through CharacterStyle.wrap
     * in drawSpannableString.
     */
    final static StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
    final static StyleSpan italicSpan = new StyleSpan(Typeface.ITALIC);

    /**
     * Applies each range in meta as given. Each range must lie within rawText, with indexStart at
     * most indexEnd and indexEnd at most its length, or setSpan throws. Overlapping ranges are
     * allowed.
     */
    protected SpannableString drawSpannableString(String rawText, ArrayList<SimpleSpannedMeta> meta) {
        SpannableString spannableString = new SpannableString(rawText);
        for (SimpleSpannedMeta _meta : meta) {
            // wrap shared styles so each range gets its own span object
            spannableString.setSpan(CharacterStyle.wrap(_meta.style), _meta.indexStart, _meta.indexEnd, 0);
        }
        return spannableString;
    }

    /**
     * One style over the end-exclusive character range from indexStart to indexEnd of the text it
     * was built for. Callers shift both indices when that text is appended to a longer string.
     */
    protected class SimpleSpannedMeta {
        CharacterStyle style;
        int indexStart;
        int indexEnd;
    }

    /**
     * Result of parseSubElement: the flattened text of an inline element and its style ranges,
     * counted from the start of that text.
     */
    protected class parseSubElementOutput {
        String text = "";
        ArrayList<SimpleSpannedMeta> meta;
    }


    /**
     * Flattens one inline element. It adds its own style to the spans list, which callers pass as
     * a copy: italic for i or em, bold for b or strong. It then recurses into inline children and
     * shifts their ranges, and finally adds one range per span covering all its text. Other tags
     * such as a or span add no style, but their text is kept.
     */
    protected parseSubElementOutput parseSubElement(Element element, ArrayList<CharacterStyle> spans) {
        parseSubElementOutput output = new parseSubElementOutput();

        output.meta = new ArrayList<SimpleSpannedMeta>();
        String tagName = element.nodeName().toLowerCase();
        switch (tagName) {
            case "i":
            case "em":
                spans.add(italicSpan);
                break;
            case "b":
            case "strong":
                spans.add(boldSpan);
                break;
        }

        for (Node node : element.childNodes()) {
            if (node instanceof TextNode) {
                TextNode textNode = (TextNode) node;
                output.text += sanifyRawText(textNode.text());
            } else if (node instanceof Element) {
                Element el = (Element) node;
                tagName = el.nodeName().toLowerCase();

                if (tagName.equals("img")) {
                    // Inside inline text an image shows as its alt text with one space on each
                    // side. An empty alt still yields two spaces, since sanifying runs only on
                    // text nodes.
                    String alt = " " + el.attr("alt") + " ";
                    output.text += alt;
                } else if ((tagName.substring(0, 1).equals("h") && tagName.length() == 2) || tagName.equals("div") || tagName.equals("p") || tagName.equals("ul") || tagName.equals("li") || tagName.equals("ol")) {
                    // Block elements nested inside inline ones are logged, and their content is
                    // left out.
                    Log.w("HB:html", "block element within non block element");
                } else {
                    parseSubElementOutput subElementOutput = this.parseSubElement(el, new ArrayList<>(spans));

                    int startPos = output.text.length();
                    output.text += subElementOutput.text;

                    for (SimpleSpannedMeta simpleSpannedMeta : subElementOutput.meta) {
                        simpleSpannedMeta.indexStart += startPos;
                        simpleSpannedMeta.indexEnd += startPos;
                        output.meta.add(simpleSpannedMeta);
                    }
                }
            } else {
                Log.d("HB:html", "Can not parse node with class = " + node.getClass().getName());
            }
        }
        // Each span covers the whole text. With no outer spans, <b>x<i>y</i></b> gives "xy" with
        // bold 0..2 from here, plus bold and italic 1..2 from the nested call.
        for (CharacterStyle span : spans) {
            SimpleSpannedMeta toInsert = new SimpleSpannedMeta();
            toInsert.indexStart = 0;
            toInsert.indexEnd = output.text.length();
            toInsert.style = span;
            output.meta.add(toInsert);
        }
        return output;
    }

    /**
     * Collapses each run of spaces, newlines and carriage returns down to its first character. For
     * example, "a \n b" becomes "a b" and "a\n b" becomes "a\nb". Tabs and other whitespace are
     * kept as they are. The flag starts fresh on each call, so a run split across two text nodes
     * keeps one character from each.
     */
    protected String sanifyRawText(String text) {
        StringBuilder sanified = new StringBuilder();
        boolean spaceFlag = false;
        for (int i = 0; i < text.length(); i++) {
            String character = text.charAt(i) + "";
            if (character.equals("\n") || character.equals("\r") || character.equals(" ")) {
                if (spaceFlag) {
                    continue;
                } else {
                    spaceFlag = true;
                }
            } else {
                spaceFlag = false;
            }
            sanified.append(character);
        }
        return sanified.toString();
    }

    /**
     * Listener for one native ad, bound to the tag of the placeholder it fills. As an inner class,
     * it reaches the fragment's container and activity at callback time.
     */
    protected class InMobiListener extends NativeAdEventListener {
        View fragmentView;
        String tag;

        InMobiListener(View fragmentView, String tag) {
            this.fragmentView = fragmentView;
            this.tag = tag;
        }

        @Override
        public void onAdLoadSucceeded(@NonNull InMobiNative ad) {
            super.onAdLoadSucceeded(ad);
            // The ad may load after the user has left and the fragment is detached.
            if (getActivity() == null) return;
            ViewGroup adViewGroup = mContentContainer.findViewWithTag(this.tag);
            // A missing placeholder only logs a warning, and the ad is then not shown.
            if (adViewGroup == null) {
                Log.w("HB:InMobi", "AdView[" + this.tag + "] viewGroup is null, but it has been loaded");
                return;
            }
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            // The ad view is requested at the full screen width in pixels.
            int screenW = displaymetrics.widthPixels;

            // The native that loaded, which is the one this draw's placeholder waits for.
            View adView = ad.getPrimaryViewOfWidth(getContext(), mContentContainer, adViewGroup, screenW);
            if (adView != null) {
                Log.d("HB:InMobi", "Mobi AdView[" + this.tag + "] loaded");
                adViewGroup.addView(adView, lp);
            } else {
                Log.w("HB:InMobi", "Mobi AdView[" + this.tag + "] is null, but it has been loaded");
            }
        }

        @Override
        public void onAdLoadFailed(@NonNull InMobiNative ad, @NonNull InMobiAdRequestStatus status) {
            super.onAdLoadFailed(ad, status);
            Log.w("HB:InMobi", "Ad[" + this.tag + "] Load failed (" + status.getMessage() + ")");
        }

        @Override
        public void onAdClicked(@NonNull InMobiNative ad) {
            super.onAdClicked(ad);
            Log.d("HB:InMobi", "Ad[" + this.tag + "] clicked");
        }

        @Override
        public void onAdStatusChanged(@NonNull InMobiNative ad) {
            super.onAdStatusChanged(ad);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // drawEveryTime loads a new native on every start, so this start's natives end here.
        for (InMobiNative inMobiNative : mobiNativesList) {
            inMobiNative.destroy();
        }
        mobiNativesList.clear();
    }

    @Override
    protected int getAdMobBannerFull() {
        return R.id.adView3_full;
    }

    @Override
    protected int getAdMobBannerMini() {
        return R.id.adView3_mini;
    }

    /**
     * content_main2_nested must contain views with the ids main_view_nested_scroll and
     * contentContainer, which the view binding requires.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.content_main2_nested;
    }
}
