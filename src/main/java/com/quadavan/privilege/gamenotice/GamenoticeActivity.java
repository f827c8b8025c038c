/*
 * Hosts the game-notice list screen by placing the list fragment into its content container once
 * the views are injected.
 */
package com.quadavan.privilege.gamenotice;

import com.quadavan.privilege.R;
import com.quadavan.privilege.base.BaseActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_gamenotice)
public class GamenoticeActivity extends BaseActivity {

    @AfterViews
    void doAfterViews() {
        // commitAllowingStateLoss lets the swap go through even after the state has been saved, at
        // the cost of possibly losing it on restore.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContent, GamenoticeFragment_.builder().build()).commitAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The annotation binds this method to the view whose id matches the method name.
     */
    @Click
    void back() {
        finish();
    }
}
