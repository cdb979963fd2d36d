/*
 * Lists Firestore article documents in a RecyclerView, either as image cards in a grid or as
 * single-column rows of title and icon, depending on the render type given at construction. When
 * the first holder is created, the adapter keeps the parent RecyclerView and sets its grid span
 * from the current orientation and render type; setOrientation reapplies that span later. Each
 * bind takes the snapshot at the position from the base adapter, maps it to an Article, fills the
 * views that match the inflated layout, and wires a click that passes the raw snapshot to the
 * listener.
 */
package com.zaltalio.hbnative.RecyclerAdapters;

import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.hvcb.crush_quotes.R;
import com.zaltalio.hbnative.DataContract.Article;
import com.zaltalio.hbnative.FirestoreAdapter;
import com.zaltalio.hbnative.MainContentRenderType;

public class RecyclerArticlesAdapter  extends FirestoreAdapter<RecyclerArticlesAdapter.ViewHolder> {
    /**
     * The listener may be null, and clicks are then only logged. The render type is fixed for the
     * adapter's life and decides both the layout and the span.
     */
    protected RecyclerArticlesAdapter(Query query, OnArticleSelectedListener listener, MainContentRenderType t) {
        super(query);
        mListener = listener;
        renderType = t;
    }

    private static final String LogTAG = "RecyclerArticlesAdapter";

    /**
     * Null until the first holder is created, so orientation changes made before that are only
     * stored.
     */
    private RecyclerView ourParent;

    private OnArticleSelectedListener mListener;

    private MainContentRenderType renderType;

    private int orientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * Image cards get 3 columns in landscape and 2 in portrait; title rows, and any other
     * orientation value, get 1. The parent's layout manager must be a GridLayoutManager for the
     * cast to hold.
     */
    private void fixSpanColumns() {
        int span = 1;
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                switch (renderType) {
                    case AsTitlesAndImages:
                        span = 3;
                        break;
                }
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                switch (renderType) {
                    case AsTitlesAndImages:
                        span = 2;
                        break;
                }
                break;
        }
        if (ourParent != null) {
            GridLayoutManager glm = (GridLayoutManager) ourParent.getLayoutManager();
            glm.setSpanCount(span);
        }
    }

    /**
     * Expects a Configuration orientation constant; an unrecognised value falls back to one
     * column.
     */
    public void setOrientation(int o) {
        orientation = o;
        fixSpanColumns();
    }

    @NonNull
    @Override
    public RecyclerArticlesAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Capturing the parent here is how the adapter reaches the layout manager whose span it
        // controls.
        if (parent instanceof RecyclerView) {
            ourParent = (RecyclerView) parent;
            fixSpanColumns();
        }
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        int viewID = -1;
        // The layout chosen here must contain the view ids that ViewHolder.bind looks up for the
        // same render type.
        switch (renderType) {
            case AsTitlesAndImages:
                viewID = R.layout.card_view_images_item;
                break;
            case AsTitles:
                viewID = R.layout.card_view_titles_icon_item;
                break;
        }
        return new RecyclerArticlesAdapter.ViewHolder(inflater.inflate(viewID, parent, false), renderType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerArticlesAdapter.ViewHolder viewHolder, int position) {
        DocumentSnapshot snapshot = getSnapshot(position);
        viewHolder.bind(snapshot, mListener);
    }

    /**
     * Receives the snapshot rather than the mapped Article, so the caller can read the document id
     * and any fields itself.
     */
    public interface OnArticleSelectedListener {
        void onArticleSelected(DocumentSnapshot article);
    }




    class ViewHolder extends RecyclerView.ViewHolder {

        private MainContentRenderType renderType;

        ViewHolder(View itemView, MainContentRenderType t) {
            super(itemView);
            renderType = t;
        }

        void bind(final DocumentSnapshot snapshot,
                  final OnArticleSelectedListener listener) {
            // A snapshot that does not map to an Article leaves the holder showing whatever it was
            // last bound to, old click listener included.
            Article article = snapshot.toObject(Article.class);
            if (article == null) {
                Log.e(LogTAG, "!");
                return;
            }
            article.set_documentKey(snapshot.getId());

            switch (renderType) {
                case AsTitlesAndImages:
                    ImageView img = itemView.findViewById(R.id.recycle_images__item_image);
                    TextView tx = itemView.findViewById(R.id.recycle_images__item_label);
                    Glide.with(img.getContext())
                            .load(article.getImage_url())
                            .into(img);
                    tx.setText(article.getTitle());
                    break;
                case AsTitles:
                    ImageView icon = itemView.findViewById(R.id.recycle_titles_icon__item_icon);
                    TextView title = itemView.findViewById(R.id.recycle_titles_icon__item_title);
                    title.setText(article.getTitle());

                    // Null and empty icon fields both fall back to the bundled default drawable
                    // instead of a Glide load.
                    if (article.getIcon() == null || article.getIcon().equals("")) {
                        icon.setImageResource(R.drawable.article_default_icon);
                    }
                    else {
                        Glide.with(icon.getContext())
                                .load(article.getIcon())
                                .into(icon);
                    }
                    break;
            }

            // Click listener
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(LogTAG, v.toString());
                    // A new listener is set on each successful bind, so a recycled view opens the
                    // snapshot from its latest bind.
                    if (listener != null) {
                        listener.onArticleSelected(snapshot);
                    }
                }
            });
        }
    }
}
