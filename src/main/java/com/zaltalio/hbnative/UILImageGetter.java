/*
 * Supplies images for Html-rendered text. For each img source it immediately returns a UrlDrawable
 * wrapper showing a stub image, while Universal Image Loader fetches the real image in the
 * background. The loading listener swaps the wrapper's inner drawable, sets new bounds scaled to
 * the text view's width and re-sets the text view's text, so the spans are laid out and drawn
 * again. Every callback uses the text view and context given to the constructor.
 */
package com.zaltalio.hbnative;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hvcb.crush_quotes.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.InputStream;

public class UILImageGetter implements Html.ImageGetter {
    private TextView textView = null;
    private Context context = null;

    /**
     * The view is cast to TextView, so passing any other view type throws ClassCastException.
     */
    public UILImageGetter(View t, Context c)
    {
        textView = (TextView)t;
        context = c;
    }

    //images are scaled to the width of the text view
    @Override
    public Drawable getDrawable(String url) {
        // The url goes to the file-path constructor, and the inner drawable it builds is replaced
        // by the stub on the next line.
        UrlDrawable urlDrawable
                = new UrlDrawable(context.getResources(), url);

        // show a placeholder until the image is loaded
        urlDrawable.drawable = context.getResources().getDrawable(R.drawable.image_loader_stub);
        urlDrawable.drawable.setBounds(0, 0,
                urlDrawable.drawable.getIntrinsicWidth(),
                urlDrawable.drawable.getIntrinsicHeight());

        // Loading is asynchronous; the listener holds the wrapper and updates it when the load
        // starts, finishes or fails.
        ImageLoader.getInstance().loadImage(url, new SimpleListener(urlDrawable));

        // return reference to URLDrawable which will asynchronously load the image specified in the src tag
        return urlDrawable;
    }

    /**
     * The text layout uses this wrapper's bounds; drawing goes to the inner drawable when it is
     * set, and otherwise to the BitmapDrawable itself.
     */
    private class UrlDrawable extends BitmapDrawable {
        Drawable drawable;

        public UrlDrawable(Resources res, InputStream is) {
            super(res, is);
        }

        public UrlDrawable(Resources res, String filepath) {
            super(res, filepath);
            drawable = new BitmapDrawable(res, filepath);
        }

        public UrlDrawable(Resources resources, Bitmap bitmap) {
            super(resources, bitmap);
        }

        @Override
        public void draw(Canvas canvas) {
            Log.d("UILImageGetter", "draw" + "\t" + (canvas != null ? "+" : "-") + (drawable != null ? "\t+" : "\t-"));
            if (drawable != null) {
                drawable.draw(canvas);
            }
            else {
                super.draw(canvas);
            }
        }
    }

    private class SimpleListener extends SimpleImageLoadingListener {
        UrlDrawable urlDrawable;

        SimpleListener(UrlDrawable urlDrawable) {
            super();
            this.urlDrawable = urlDrawable;
        }

        /**
         * Shrinks the stub to the text width when it is wider, keeping its aspect ratio, and
         * otherwise leaves it unscaled.
         */
        @Override
        public void onLoadingStarted(String imageUri, View view) {
            final int drawableWidth = urlDrawable.drawable.getIntrinsicWidth();
            int drawableHeight = urlDrawable.drawable.getIntrinsicHeight();
            final int textWidth = textView.getWidth();
            int newWidth = drawableWidth;

            if (drawableWidth > textWidth) {
                newWidth = textWidth;
                // Float math keeps the ratio: a 600x300 stub in a 400-wide view gets height
                // round(300*400/600) = 200.
                drawableHeight = Math.round(drawableHeight * newWidth * 1f / drawableWidth);
            }

            urlDrawable.setBounds(0, 0, newWidth, drawableHeight);
            urlDrawable.drawable.setBounds(0, 0, newWidth, drawableHeight);

            textView.setText(textView.getText()); // re-set the text so the image is redrawn
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            final int fullWidth = loadedImage.getWidth();
            final int fullHeight = loadedImage.getHeight();

            Log.d("UILImageGetter", "onLoadingComplete" + "\t" + imageUri + "\t" + fullWidth + "x" + fullHeight);

            final int textWidth = textView.getWidth();

            int newWidth = fullWidth;
            int newHeight = fullHeight;

            // Unlike the stub, the loaded image is scaled up or down to exactly the text width:
            // 800x600 in a 400-wide view becomes 400x300, and 200x100 becomes 400x200.
            if (fullWidth != textWidth) {
                newWidth = textWidth;
                newHeight = Math.round(fullHeight * newWidth * 1f / fullWidth);
            }

            // view may be null, so layout params are changed only when a view is given.
            if (view != null) {
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.width = newWidth;
                layoutParams.height = newHeight;
            }

            Drawable drawable = new BitmapDrawable(context.getResources(), loadedImage);
            drawable.setBounds(0, 0, newWidth, newHeight);
            // The wrapper and the inner drawable get the same bounds, so the space the span
            // reserves matches what is drawn.
            urlDrawable.setBounds(0, 0, newWidth, newHeight);

            urlDrawable.drawable = drawable;
            textView.setText(textView.getText()); // re-set the text so the image is redrawn
        }

        /**
         * Shows the not-loaded drawable, shrunk to the text width only when it is wider, as with
         * the stub.
         */
        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            Log.w("UILImageGetter", "onLoadingFailed" + "\t" + imageUri + "\t" + failReason.toString());

            Drawable drawable = context.getResources().getDrawable(R.drawable.image_not_loaded);
            int drawableWidth = drawable.getIntrinsicWidth();
            int drawableHeight = drawable.getIntrinsicHeight();
            int textWidth = textView.getWidth();

            int newWidth = drawableWidth;
            int newHeight = drawableHeight;

            if (drawableWidth > textWidth) {
                newWidth = textWidth;
                newHeight = Math.round(drawableHeight * newWidth * 1f / drawableWidth);
            }

            if (view != null) {
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.width = newWidth;
                layoutParams.height = newHeight;
            }

            drawable.setBounds(0, 0, newWidth, newHeight);
            urlDrawable.setBounds(0, 0, newWidth, newHeight);
            urlDrawable.drawable = drawable;

            textView.setText(textView.getText()); // re-set the text so the image is redrawn
        }
    }
}
