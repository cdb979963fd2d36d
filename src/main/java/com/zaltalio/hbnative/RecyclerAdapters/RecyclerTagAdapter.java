/*
 * Lists Firestore tag documents in a RecyclerView, either as image cards in a grid or as
 * single-column rows of title and icon, depending on the render type fixed at construction. The
 * first created holder gives the adapter its parent RecyclerView, whose grid span is then set from
 * orientation and render type and reset whenever setOrientation is called. Binding maps the
 * snapshot at the position to a Tag, shows its default title with its image or icon, and wires a
 * click that hands the raw snapshot to the listener. Unlike binding errors in the article list,
 * errors thrown while binding are caught here per item.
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
import com.zaltalio.hbnative.DataContract.Tag;
import com.zaltalio.hbnative.FirestoreAdapter;
import com.zaltalio.hbnative.MainContentRenderType;

public class RecyclerTagAdapter  extends FirestoreAdapter<RecyclerTagAdapter.ViewHolder> {
    /**
     * The listener may be null, in which case clicks are only logged.
     */
    protected RecyclerTagAdapter(Query query, OnTagSelectedListener listener, MainContentRenderType t) {
        super(query);
        mListener = listener;
        renderType = t;
    }

    private static final String LogTAG = "RecyclerTagAdapter";

    /**
     * Set by onCreateViewHolder; while it is null, span changes are computed but not applied.
     */
    private RecyclerView ourParent;

    private OnTagSelectedListener mListener;

    private MainContentRenderType renderType;

    /**
     * Portrait until setOrientation says otherwise.
     */
    private int orientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * Image cards get 3 columns in landscape and 2 in portrait; title rows, and orientations that
     * are neither, get 1. The cast requires the parent to use a GridLayoutManager.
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
     * Stores the orientation and applies the new span at once if the parent is already known.
     */
    public void setOrientation(int o) {
        orientation = o;
        fixSpanColumns();
    }

    @NonNull
    @Override
    public RecyclerTagAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent is captured here because this is the first point at which the adapter sees
        // its RecyclerView.
        if (parent instanceof RecyclerView) {
            ourParent = (RecyclerView) parent;
            fixSpanColumns();
        }
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        int viewID = -1;
        // Each render type has its own layout, and bind reads view ids from that same layout.
        switch (renderType) {
            case AsTitlesAndImages:
                viewID = R.layout.card_view_images_item;
                break;
            case AsTitles:
                viewID = R.layout.card_view_titles_icon_item;
                break;
        }
        return new RecyclerTagAdapter.ViewHolder(inflater.inflate(viewID, parent, false), renderType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerTagAdapter.ViewHolder viewHolder, int position) {
        DocumentSnapshot snapshot = getSnapshot(position);
        // Any exception from bind is logged and swallowed, so one bad tag document does not stop
        // the list. The view then keeps whatever it showed before, but no longer opens that tag.
        try {
            viewHolder.bind(snapshot, mListener);
        }
        catch (Exception e) {
            Log.d("HB:onBindViewHolder:c", e.toString());
            viewHolder.itemView.setOnClickListener(null);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private MainContentRenderType renderType;

        ViewHolder(View itemView, MainContentRenderType t) {
            super(itemView);
            renderType = t;
        }

        void bind(final DocumentSnapshot snapshot,
                  final OnTagSelectedListener listener) {
            // toObject returns null when the snapshot has no data; the view then keeps its
            // previous content and click listener.
            Tag tag = snapshot.toObject(Tag.class);
            if (tag == null) {
                Log.e(LogTAG, "!");
                return;
            }
            // The tag carries its Firestore document id alongside its fields.
            tag.set_documentKey(snapshot.getId());

            switch (renderType) {
                case AsTitlesAndImages:
                    ImageView img = itemView.findViewById(R.id.recycle_images__item_image);
                    TextView tx = itemView.findViewById(R.id.recycle_images__item_label);
                    Glide.with(img.getContext())
                            .load(tag.getImage())
                            .into(img);
                    // Image mode shows the default title and loads the image field through Glide
                    // asynchronously.
                    tx.setText(tag.getTitleDefault());
                    break;
                case AsTitles:
                    ImageView icon = itemView.findViewById(R.id.recycle_titles_icon__item_icon);
                    TextView title = itemView.findViewById(R.id.recycle_titles_icon__item_title);
                    // A null or empty icon gets the bundled category icon; anything else is loaded
                    // by Glide.
                    if (tag.getIcon() == null || tag.getIcon().equals("")) {
                        icon.setImageResource(R.drawable.category_default_icon);
                    } else {
                        Glide.with(icon.getContext())
                                .load(tag.getIcon())
                                .into(icon);
                    }
                    title.setText(tag.getTitleDefault());
                    break;
            }

            // Click listener
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(LogTAG, v.toString());
                    // The listener gets the snapshot itself, not the mapped Tag.
                    if (listener != null) {
                        listener.onTagSelected(snapshot);
                    }
                }
            });
        }
    }

    /**
     * Callback for a tapped tag, receiving that tag's document snapshot.
     */
    public interface OnTagSelectedListener {
        void onTagSelected(DocumentSnapshot tag);
    }
}
