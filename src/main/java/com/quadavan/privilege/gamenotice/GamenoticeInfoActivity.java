/*
 * Shows one game notice at a time from a list passed in with a start index. The user can step back
 * and forth, delete the current notice, or open its game or welfare link. The index and the list
 * are injected as extras and kept in instance state, so they survive recreation. Each change of
 * the index goes through updateView, which reloads the fields from the list.
 */
package com.quadavan.privilege.gamenotice;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.quadavan.privilege.R;
import com.quadavan.privilege.base.BaseActivity;
import com.quadavan.privilege.common.utils.FormatDataUtil;
import com.quadavan.privilege.common.utils.StringUtils;
import com.quadavan.privilege.common.utils.ToastUtils;
import com.quadavan.privilege.gamenotice.db.GamenoticeDBController;
import com.quadavan.privilege.gamenotice.model.GamenoticeItem;
import com.quadavan.privilege.webview.WebViewActivity;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_gamenotice_info)
public class GamenoticeInfoActivity extends BaseActivity {

    @ViewById
    TextView title;
    @ViewById
    TextView createTime;
    @ViewById
    TextView content;
    @ViewById
    TextView gameUrlTv;
    @ViewById
    TextView wealUrlTv;
    @Extra
    @InstanceState
    int postion;
    @Extra
    @InstanceState
    ArrayList<GamenoticeItem> items;
    private int maxPostion;
    private GamenoticeItem gamenoticeItem;
    private GamenoticeDBController dbController;

    @AfterViews
    void doAfterViews() {
        dbController = new GamenoticeDBController();
        updateView();
    }

    private void updateView() {
        // Refreshed on every update, because delete shrinks the list.
        maxPostion = items.size();
        // Requires postion to lie within the list, or get throws.
        gamenoticeItem = items.get(postion);
        title.setText(gamenoticeItem.title);
        createTime.setText(FormatDataUtil.getTimeStr(gamenoticeItem.create_time));
        content.setText(gamenoticeItem.text);
        // setFlags replaces all paint flags, so anti-aliasing has to be switched back on
        // afterwards.
        gameUrlTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        wealUrlTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        gameUrlTv.getPaint().setAntiAlias(true);//抗锯齿
        wealUrlTv.getPaint().setAntiAlias(true);//抗锯齿
        // Each link view is hidden when its URL is empty, so its click handler only runs for a
        // non-empty URL.
        if (StringUtils.isEmpty(gamenoticeItem.game_url)) {
            gameUrlTv.setVisibility(View.GONE);
        } else {
            gameUrlTv.setVisibility(View.VISIBLE);
        }
        if (StringUtils.isEmpty(gamenoticeItem.weal_url)) {
            wealUrlTv.setVisibility(View.GONE);
        } else {
            wealUrlTv.setVisibility(View.VISIBLE);
        }
    }

    @Click
    void back() {
        finish();
    }

    @Click
    void pre() {
        // Stops at index 0 and shows a toast instead of moving.
        if (postion - 1 >= 0) {
            postion--;
            updateView();
        } else {
            ToastUtils.showToast("已经是第一条了");
        }
    }

    @Click
    void next() {
        // Stops at the last index and shows a toast instead of moving.
        if (postion + 1 < maxPostion) {
            postion++;
            updateView();
        } else {
            ToastUtils.showToast("已经是最后一条了");
        }
    }

    /**
     * With more than one notice, deletes the current row and jumps to the last remaining item. For
     * example, with 3 items, deleting index 0 leaves 2 items and moves to index 1. Deleting the
     * only notice closes the screen. The list screen picks up the deletion when it reloads on
     * resume.
     */
    @Click
    void delete() {
        if (maxPostion > 1) {
            dbController.deleteItem(gamenoticeItem.id);
            items.remove(postion);
            maxPostion = items.size();
            postion = maxPostion - 1;
            updateView();
        } else {
            dbController.deleteItem(gamenoticeItem.id);
            finish();
        }
    }

    @Click
    void gameUrlTv() {
        if (gamenoticeItem != null) {
            // A URL containing ".apk" goes to the system viewer, so the download can be handled
            // outside the app. Any failure to start that activity is only printed. Any other URL
            // opens in the in-app web view.
            if (gamenoticeItem.game_url.indexOf(".apk") != -1) {
                try {
                    Uri uri = Uri.parse(gamenoticeItem.game_url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                WebViewActivity.start(this, gamenoticeItem.game_url, "安装游戏");
            }
        }
    }

    @Click
    void wealUrlTv() {
        if (gamenoticeItem != null) {
            // Opens the welfare URL in the in-app web view, titled "Win rewards".
            WebViewActivity.start(this, gamenoticeItem.weal_url, "赢取福利");
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
