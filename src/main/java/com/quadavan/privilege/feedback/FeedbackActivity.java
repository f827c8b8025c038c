/*
 * Hosts the feedback screen: once views are bound it puts a FeedbackFragment from the generated
 * builder into fragmentContent, and the back view closes the activity.
 */
package com.quadavan.privilege.feedback;

import com.quadavan.privilege.R;
import com.quadavan.privilege.base.BaseActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_feedback)
public class FeedbackActivity extends BaseActivity {

    FeedbackFragment mainFragment;

    @AfterViews
    void doAfterViews() {
        mainFragment = FeedbackFragment_.builder().build();
        // Allows the commit even after the activity state has been saved.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContent, mainFragment)
                .commitAllowingStateLoss();
    }

    @Click
    void back() {
        finish();
    }
}
