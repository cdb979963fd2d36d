/*
 * Hosts a card-swiping quote screen: it binds the layout's buttons and drawer, loads the default
 * card fragment under the tag "main", and adds extra drawer entries for tags fetched from a
 * Firestore collection. The left and right buttons step the "main" fragment's cards, and copy puts
 * its visible quote on the clipboard. Share screenshots the layout, trims rows on a background
 * task, saves a PNG to the public Pictures directory and opens a share chooser. A drawer selection
 * looks up the tag stored for the item id in a static map and replaces the fragment with cards for
 * that tag. A wallpaper adapter is started just after creation and stopped in onDestroy.
 */
package com.zaltalio.hbnative;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.hvcb.crush_quotes.R;
import com.zaltalio.hbnative.Advert.AdvertHelper;
import com.zaltalio.hbnative.DataContract.Tag;
import com.zaltalio.hbnative.Fragments.MainFragmentStub;
import com.zaltalio.hbnative.Fragments.SingleArticleFragment;
import com.zaltalio.hbnative.Fragments.TinderCardsFragment;
import com.zaltalio.hbnative.RecyclerAdapters.RecyclerArticlesAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.jetbrains.annotations.NotNull;

public class TinderActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    private final static String LogTAG = "TinderActivity";


    @BindView(R.id.tinder_floating_right) FloatingActionButton rightButton;
    @BindView(R.id.tinder_floating_left) FloatingActionButton leftButton;
    @BindView(R.id.tinder_floating_share) FloatingActionButton shareButton;
    @BindView(R.id.tinder_floating_copy) FloatingActionButton copyButton;
    @BindView(R.id.tinder_burger) ImageView burgerButton;

    @BindView(R.id.activity_tinder_layout)
    DrawerLayout drawer;

    @BindView(R.id.tinder_nav_view)
    NavigationView navigationView;

    /**
     * Set at the start of onCreateStep2; LoadBackgroundImages and the tag query both read it, so
     * it must be assigned before either runs.
     */
    FirebaseFirestore mFirestore;

    /** The wallpaper listener that LoadBackgroundImages starts; it stops at onDestroy. */
    TinderBackgroundImagesAdapter mAdapter;

    /**
     * Drawer toggle built without a toolbar; syncState is called after each open or close so its
     * indicator matches the drawer.
     */
    ActionBarDrawerToggle upperMenuBurgerToggle;

    /**
     * Maps the string form of each drawer item id added from Firestore to its Tag; being static,
     * it is shared by all instances and outlives the activity, and the code here only ever adds
     * entries.
     */
    private static final Map<String, Tag> menuAdditionalItems = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        onCreateStep2();
    }

    protected void onCreateStep2() {

        mFirestore = FirebaseFirestore.getInstance();

        // Posting with zero delay still defers LoadBackgroundImages to a later turn of the main
        // loop, so it runs after this method has set the content view and bound the views.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LoadBackgroundImages();
            }
        }, 0);


        setContentView(R.layout.activity_tinder);
        // Fills the @BindView fields through TinderActivity_ViewBinding; every listener below uses
        // these fields, so binding must follow setContentView and come before them.
        ButterKnife.bind(this, this);

        upperMenuBurgerToggle = new ActionBarDrawerToggle(this, drawer, null, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(upperMenuBurgerToggle);
        upperMenuBurgerToggle.syncState();

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Looks up the card fragment by the "main" tag that openCardsInTags assigns; the
                // cast assumes whatever holds that tag is a TinderCardsFragment.
                TinderCardsFragment f = (TinderCardsFragment) getSupportFragmentManager().findFragmentByTag("main");
                if(f == null) {
                    Snackbar.make(view, "There is no fragment", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    return;
                }
                // A positive step moves forward one card; the left button passes -1 to move back.
                f.scrollCardsBy(1);
            }
        });
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TinderCardsFragment f = (TinderCardsFragment) getSupportFragmentManager().findFragmentByTag("main");
                if(f == null) {
                    Snackbar.make(view, "There is no fragment", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    return;
                }
                f.scrollCardsBy(-1);
            }
        });
        burgerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawer.openDrawer(GravityCompat.START);
                upperMenuBurgerToggle.syncState();
            }
        });

        // Captured so the inner classes can pass the activity as a Context.
        final TinderActivity act = this;
        shareButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("StaticFieldLeak")
            @Override
            public void onClick(final View view) {
                final View layout = findViewById(R.id.activity_tinder_layout);

                // The ad wrapper and all overlay buttons are hidden before the capture so the
                // screenshot shows only the cards and background, then shown again right after.
                final ArrayList<View> viewsToHide = new ArrayList<>();
                viewsToHide.add(findViewById(R.id.adView4_Wrap));
                viewsToHide.add(rightButton);
                viewsToHide.add(leftButton);
                viewsToHide.add(shareButton);
                viewsToHide.add(copyButton);
                viewsToHide.add(burgerButton);
                for(View v : viewsToHide)
                    v.setVisibility(View.GONE);

                // The drawing cache is built synchronously while those views are gone, and the
                // bitmap is taken before the cache is disabled, which releases it.
                layout.setDrawingCacheEnabled(true);
                layout.buildDrawingCache(true);
                final Bitmap rawBitmap = Bitmap.createBitmap(layout.getDrawingCache());
                layout.setDrawingCacheEnabled(false);
                for(View v : viewsToHide)
                    v.setVisibility(View.VISIBLE);


                // Cropping, saving and sharing run off the UI thread; the outcome code in
                // ShareTaskResult is handled in onPostExecute.
                @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, ShareTaskResult> task = new AsyncTask<Void, Void, ShareTaskResult>() {
                    @Override
                    protected ShareTaskResult doInBackground(Void... voids) {
                        Bitmap resultBitmap = rawBitmap;
                        // Check for permission
                        int permissionCheck = ContextCompat.checkSelfPermission(act, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        // Without storage permission it asks for it and returns code 1; the
                        // captured bitmap is dropped, so the user must tap share again after
                        // onRequestPermissionsResult.
                        if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
                            Log.w(LogTAG, "Permission for WRITE_EXTERNAL_STORAGE = " + permissionCheck);
                            ActivityCompat.requestPermissions(act,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    REQUEST_PERMISSION_FOR_SHARE
                            );
                            ShareTaskResult result = new ShareTaskResult();
                            result.result = 1; // permission failed
                            return result;
                        }

                        // Crop image
                        int imageWidth = rawBitmap.getWidth();
                        int imageHeight = rawBitmap.getHeight();
                        int lineWidth = imageWidth;
                        // The top-left pixel is taken as the background color for the top scan.
                        int backgroundColor = rawBitmap.getPixel(0, 0);
                        int topRangeCrop = 0, bottomRangeCrop = 0;

                        int []linePixels = new int[lineWidth];
                        // Counts leading rows in which every pixel equals that color; e.g. if rows
                        // 0 to 49 match and row 50 differs, topRangeCrop ends at 50.
                        for(; topRangeCrop < imageHeight; ++topRangeCrop) {
                            rawBitmap.getPixels(linePixels, 0, lineWidth, 0, topRangeCrop, lineWidth, 1);

                            // Check whether every pixel of the line has the background color
                            boolean lineIsTotallyConstant = true;
                            for(int i = 0; i < lineWidth; ++i)
                                if(linePixels[i] != backgroundColor) {
                                    lineIsTotallyConstant = false;
                                    break;
                                }

                            if(!lineIsTotallyConstant)
                                break;
                        }
                        // Counts trailing rows that are entirely fully transparent (pixel value
                        // 0), scanning up from the last row; the bound stops one short of the
                        // height, so row 0 is never examined here.
                        for(; bottomRangeCrop < imageHeight - 1; ++bottomRangeCrop) {
                            rawBitmap.getPixels(linePixels, 0, lineWidth, 0, imageHeight - bottomRangeCrop - 1, lineWidth, 1);

                            // Check whether every pixel of the line is fully transparent
                            boolean lineIsTotallyConstant = true;
                            for(int i = 0; i < lineWidth; ++i)
                                if(linePixels[i] != 0) {
                                    lineIsTotallyConstant = false;
                                    break;
                                }

                            if(!lineIsTotallyConstant)
                                break;
                        }
                        // Fewer than 10 transparent bottom rows are kept rather than trimmed; e.g.
                        // 8 rows gives 0, while 12 rows stays 12.
                        if(bottomRangeCrop < 10)
                            bottomRangeCrop = 0;

                        Bitmap croppedBitmap;
                        // With nothing to trim, the raw bitmap is used as is.
                        if(topRangeCrop <= 0 && bottomRangeCrop <= 0)
                            croppedBitmap = rawBitmap;
                        else {
                            // Cropping the image
                            Bitmap.Config config = rawBitmap.getConfig();
                            int croppedWidth = imageWidth;
                            // E.g. a 1920-row capture with 50 top rows and 12 bottom rows yields
                            // 1858 rows, copied from row 50 onward at full width and rebuilt with
                            // the raw bitmap's config.
                            int croppedHeight = imageHeight - topRangeCrop - bottomRangeCrop;
                            int[] croppedPixels = new int[croppedWidth * croppedHeight];
                            rawBitmap.getPixels(croppedPixels, 0, croppedWidth, 0, topRangeCrop, croppedWidth, croppedHeight);

                            croppedBitmap = Bitmap.createBitmap(croppedPixels, croppedWidth, croppedHeight, config);
                        }
                        resultBitmap = croppedBitmap;

                        // Generating a random file name
                        Random rand = new Random();
                        // The random suffix runs from 0 to 99,999,999 and names the PNG in the
                        // public Pictures directory.
                        int n = rand.nextInt(100000000);
                        String filePathString = String.format("%s/hbn-share-picture-%d.png", Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES), n);
                        File pictureFile = new File(filePathString);
                        // try-with-resources closes the stream; an IOException returns code 2 with
                        // its message for the snackbar.
                        try (FileOutputStream fos = new FileOutputStream(pictureFile.getAbsoluteFile())) {
                            resultBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            Log.d(LogTAG, "Screenshot saved to " + pictureFile.getAbsolutePath());
                        } catch (IOException e) {
                            e.printStackTrace();
                            ShareTaskResult result = new ShareTaskResult();
                            result.result = 2; // saving error
                            result.errorString = e.getMessage();
                            return result;
                        }
                        // The file is shared through a FileProvider whose authority is the
                        // lowercased package name plus ".fileprovider", which must match the
                        // provider the app declares; the read-grant flag lets the chosen app open
                        // the file.
                        Uri bmpUri = FileProvider.getUriForFile(act,
                                                                getApplication().getPackageName().toLowerCase() + ".fileprovider",
                                                                pictureFile);

                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        shareIntent.setType("image/png");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                        startActivity(Intent.createChooser(shareIntent, "Share with"));

                        ShareTaskResult result = new ShareTaskResult();
                        // Code 3 needs no feedback, so onPostExecute has no case for it.
                        result.result = 3; // file saved
                        return result;
                    }

                    @Override
                    protected void onPostExecute(ShareTaskResult result) {
                        switch (result.result) {
                            case 1:
                                Toast.makeText(TinderActivity.this.getApplicationContext(), "Please grant access to public storage to save the image", Toast.LENGTH_SHORT).show();
                                break;

                            case 2:
                                // Uses the share button view captured by the click handler as the
                                // snackbar anchor.
                                Snackbar.make(view, result.errorString, Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                                break;
                        }
                    }

                    @Override
                    protected void onCancelled() {

                    }
                };
                // Runs on the shared thread pool rather than the default serial executor, so it
                // does not wait behind other AsyncTasks.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Null when no "main" fragment exists; a null from the fragment itself is treated
                // the same way.
                String quote = act.getVisibleQuoteText();
                if(quote == null) {
                    Snackbar.make(view, "Can not copy quote", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    return;
                }

                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipData clip = ClipData.newPlainText("quote", quote);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(act, "Quote copied", Toast.LENGTH_SHORT).show();
            }
        });

        navigationView.setNavigationItemSelectedListener(this);

        // Loading cards
        openCardsInTags(null);

        final Menu navigationViewMenu = navigationView.getMenu();
        navigationViewMenu.findItem(R.id.nav_categories).setVisible(false);
        final Random rnd = new Random();
        // A one-element array lets the anonymous listener advance the menu order, which starts at
        // 100 and rises by one per added item.
        final int[] internalNumber=new int[1]; internalNumber[0] = 100;
        // The query completes asynchronously, so items appear after onCreate has returned; only
        // tags whose in-main-menu flag is true are added.
        CollectionReference tagsColRef = mFirestore.collection("/applications/crush-quotes-2/tags");
        tagsColRef.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    QuerySnapshot querySnapshot = task.getResult();
                    if(querySnapshot == null) {
                        Log.e(LogTAG, "querySnapshot is null");
                        return;
                    }
                    for (QueryDocumentSnapshot document : querySnapshot) {
                        Log.d(LogTAG, document.getId() + " => " + document.getData());
                        Tag tag = document.toObject(Tag.class);
                        if(!tag.getInMainMenu())
                            continue;
                        // The random id falls in 15728640 to 31457279, one draw per item; if two
                        // items draw the same id, the later put replaces the earlier tag in
                        // menuAdditionalItems.
                        int currentId =  15728640 + rnd.nextInt(15728640)  ;
                        MenuItem item = navigationViewMenu.add(R.id.group_additional, currentId, internalNumber[0], tag.getTitleDefault());

                        internalNumber[0] += 1;
                        item.setIcon(R.drawable.ic_menu_folder);
                        // The key is the id as a string, matching the lookup in
                        // onNavigationItemSelected.
                        menuAdditionalItems.put("" + item.getItemId(), tag);
                    }
                } else {
                    Log.e(LogTAG, "Error getting documents: ", task.getException());
                }
            }
        });

    }

    /**
     * Request code passed by the share task and matched below to prompt the user to retry sharing.
     */
    final int REQUEST_PERMISSION_FOR_SHARE = 1;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        StringBuilder builder = new StringBuilder();
        builder.append("onRequestPermissionsResult: ");
        for(int i = 0; i < permissions.length; ++i) {
            builder.append(permissions[i]);
            builder.append(" = ");
            builder.append(grantResults[i]);
            builder.append("; ");
        }
        Log.d(LogTAG, builder.toString());

        View view = findViewById(R.id.activity_tinder_layout);
        // Each denied permission gets its own snackbar naming it.
        for(int i = 0; i < permissions.length; ++i) {
            if(grantResults[i] == PackageManager.PERMISSION_DENIED) {
                Snackbar.make(view, "Permission " + permissions[i] + " isn't granted", Snackbar.LENGTH_LONG).show();
            }
        }

        // The share is not resumed automatically; the user is only asked to tap it again.
        if(requestCode == REQUEST_PERMISSION_FOR_SHARE)
            Toast.makeText(this, "Now click share again", Toast.LENGTH_SHORT).show();

    }

    @Override
    protected void onDestroy() {
        // Null if the deferred LoadBackgroundImages never ran before destruction.
        if (mAdapter != null) mAdapter.stopListening();
        super.onDestroy();
    }

    /**
     * Builds the wallpaper adapter on the wallpaper collection, runs checkAllLoadedImages, then
     * starts listening; an interruption during the check is reported to Crashlytics and listening
     * still starts.
     */
    protected void LoadBackgroundImages() {
        CollectionReference wallpapersColRef = mFirestore.collection("/applications/crush-quotes-2/wallpaper");
        mAdapter = new TinderBackgroundImagesAdapter(wallpapersColRef, this);
        try {
            mAdapter.checkAllLoadedImages();
        } catch (InterruptedException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        Log.d(LogTAG, "Loading wallpapers");
        mAdapter.startListening();
    }


    /**
     * A null tag loads the default cards without an ad; any chosen tag first calls
     * AdvertHelper.nextScreenShowAd.
     */
    protected void openCardsInTags(Tag tag) {
        if(tag != null)
            AdvertHelper.nextScreenShowAd(this);

        FragmentManager fragMan = getSupportFragmentManager();

        TinderCardsFragment fragment = TinderCardsFragment.newInstance(tag);
        FragmentTransaction fragTransaction = fragMan.beginTransaction();
        // Lines to add transition to fragment
        {
            fragTransaction.setCustomAnimations(
                    R.anim.enter_from_right, R.anim.exit_to_right,
                    R.anim.enter_from_right, R.anim.exit_to_right
            );
        }
        // The "main" tag is what the button handlers and getVisibleQuoteText look up; the
        // transaction is not added to the back stack.
        fragTransaction.replace(R.id.main_fragment_container_tinder, fragment, "main");
        fragTransaction.commit();
    }
    protected String getVisibleQuoteText() {
        TinderCardsFragment f = (TinderCardsFragment) getSupportFragmentManager().findFragmentByTag("main");
        if(f == null)
            return null;

        return f.getVisibleQuoteText();
    }

    /**
     * A SingleArticleFragment makes the burger act as Back; any other fragment, including null,
     * opens the drawer.
     */
    protected void onBurgerClick(MainFragmentStub fragment) {
        // If upper right burger is using as back arrow

        if(fragment instanceof SingleArticleFragment) {
            onBackPressed();
        } else {

            drawer.openDrawer(GravityCompat.START);
            upperMenuBurgerToggle.syncState();
        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        Log.d("HNNative:OIS",
                "" +
                        "\n\tid                 =\t" +  id +
                        "\n\tgetNumericShortcut =\t" + item.getNumericShortcut() +
                        "\n\tgetOrder           =\t" + item.getOrder() +
                        "\n\tgetGroupId         =\t" + item.getGroupId() +
                        "\n\tgetTitle           =\t" + item.getTitle());


        // The cast assumes the container holds a MainFragmentStub; only the home case uses it.
        MainFragmentStub fragment = (MainFragmentStub) getSupportFragmentManager().findFragmentById(R.id.main_fragment_container_tinder);

        switch(id) {
            case R.id.menu_search_button:
                Log.d("HBNative", "menu_search_button has not been implemented");
                break;

            case R.id.action_settings:
                break;

            case android.R.id.home:
                onBurgerClick(fragment);
                break;

        }

        // Whatever case ran, the result is always the superclass's.
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NotNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        Log.d("onNavigationItemSel", "" + id);

        // The fixed favorites and settings entries do nothing; any other id is looked up among the
        // items added from Firestore.
        switch (id) {
            case R.id.nav_favorites:
                break;

            case R.id.nav_settings:
                break;

            default:
                String idStr = "" + id;
                Tag tag = menuAdditionalItems.get(idStr);
                if(tag != null) {
                    openCardsInTags(tag);
                } else {
                    Log.w("onNavigationItemSel", "Action `" + id + "` does not exist");
                }
        }

        // The drawer closes and true is returned for every item, including ids with no stored tag.
        drawer.closeDrawer(GravityCompat.START);

        upperMenuBurgerToggle.syncState();
        return true;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the toggle in step with the new configuration; the card list's adapter, when it is
        // a RecyclerArticlesAdapter, also receives the new orientation.
        upperMenuBurgerToggle.onConfigurationChanged(newConfig);

        final RecyclerView recyclerView = findViewById(R.id.card_view_tinder_quotes);
        if(recyclerView != null && recyclerView.getAdapter() instanceof RecyclerArticlesAdapter) {
            ((RecyclerArticlesAdapter) recyclerView.getAdapter()).setOrientation(newConfig.orientation);
        }
    }


    @Override
    public void onBackPressed() {
        FragmentManager fragMan = getSupportFragmentManager();
        Fragment f = fragMan.findFragmentById(R.id.main_fragment_container_tinder);
        Log.d("HBNative", "Fragment: [" + fragMan.getBackStackEntryCount() + "]\t" + f.toString());
        // An open drawer takes priority and Back just closes it; otherwise a back stack entry is
        // popped if one exists, and only then does the default behavior run.
        if(drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            upperMenuBurgerToggle.syncState();
        } else {
            if(fragMan.getBackStackEntryCount() > 0) {
                fragMan.popBackStack();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Outcome of the share task: result 1 means permission was missing, 2 a save failure with
     * errorString set, and 3 the file was saved and the chooser started.
     */
    protected class ShareTaskResult {
        String errorString;
        int result;
    }
}
