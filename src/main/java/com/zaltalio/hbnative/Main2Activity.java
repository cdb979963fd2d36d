package com.zaltalio.hbnative;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.hvcb.crush_quotes.R;
import com.zaltalio.hbnative.Const.AppConst;
import com.zaltalio.hbnative.Fragments.MainFragmentStub;
import com.zaltalio.hbnative.Fragments.SingleArticleFragment;
import com.zaltalio.hbnative.Fragments.TagListFragment;

/**
 * Hosts the categories reader: the tag list, then a tag's articles, then one article, each
 * pushed onto the back stack in main_fragment_container under the toolbar.
 */
public class Main2Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        MainFragmentStub.defaultNavigationBurgerIcon = getResources().getDrawable(R.drawable.ic_menu_white_24dp);

        if (savedInstanceState == null) {
            MainContentRenderType renderType = AppConst.ViewModeCategoriesAsImages
                    ? MainContentRenderType.AsTitlesAndImages : MainContentRenderType.AsTitles;
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_fragment_container, TagListFragment.TagListSet(renderType, toolbar), "main")
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While an article is open, the toolbar's back arrow acts as Back.
        if (item.getItemId() == android.R.id.home
                && getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof SingleArticleFragment) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
