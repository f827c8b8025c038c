/*
 * Shows the saved login accounts and lets the user switch to one, add one through the login
 * screen, log out, or enter an edit mode that ticks accounts for deletion. Every handler shares
 * selectedIds. Outside edit mode it normally holds the current user's id, or the tapped account
 * while the switch confirmation popup is open; in edit mode it holds the ticked ids. Each change
 * to that set or to isEditing is followed by updateView, which rebuilds all rows. EventBus events
 * arrive only between onStart and onStop, and login-screen results are passed back to this
 * activity's caller.
 */
package com.quadavan.privilege.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quadavan.privilege.R;
import com.quadavan.privilege.base.BaseActivity;
import com.quadavan.privilege.common.utils.StringUtils;
import com.quadavan.privilege.login.internal.LoginUtils;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class AccountManagerActivity extends BaseActivity implements View.OnClickListener, PopupWindow.OnDismissListener {

    public static Intent getAccountManagerIntent(Context context) {
        Intent intent = new Intent(context, AccountManagerActivity.class);
        return intent;
    }

    private static final int RC_LOGIN = 1;
    private static final int RC_ADD_ACCOUNT = 2;

    private TextView editTextView;
    private LinearLayout accountLayout;
    private View addAccountView;
    private View logoutAccountView;

    private LayoutInflater inflater;

    private ArrayList<LoginUser> accountList;
    private HashSet<Integer> selectedIds = new HashSet<Integer>();

    private boolean isEditing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_manager);

        inflater = LayoutInflater.from(this);

        editTextView = (TextView) findViewById(R.id.tv_edit);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_edit).setOnClickListener(this);
        addAccountView = findViewById(R.id.rl_account_add);
        addAccountView.setOnClickListener(this);
        logoutAccountView = findViewById(R.id.ll_logout);
        logoutAccountView.setOnClickListener(this);
        findViewById(R.id.ll_logout).setOnClickListener(this);

        accountLayout = (LinearLayout) findViewById(R.id.ll_account);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a logout, the login screen's result is forwarded whatever it is. An add-account
        // result is forwarded only when it carries a logged-in user, so cancelling the add keeps
        // this screen open.
        if (requestCode == RC_LOGIN) {
            setResult(resultCode, data);
            finish();
        }
        if (requestCode == RC_ADD_ACCOUNT) {
            LoginUser user = LoginUtils.getLoginResultFromIntent(data);
            if (user != null && user.isLogin()) {
                setResult(resultCode, data);
                finish();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);

        // The list is reloaded on every start because another screen may have changed the saved
        // accounts while this one was stopped.
        accountList = LoginController.getInstance().loadAccountList();

        // The selection is not reset while editing or while the switch popup shows, so ticks and
        // the pending switch target survive a trip to another activity.
        if (!isEditing && (popupWindow == null || !popupWindow.isShowing())) {
            selectedIds.clear();
            selectedIds.add(LoginStatus.getLoginUser().getUserId());
        }
        updateView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus delivers this on the main thread because of the method name. The selection follows
     * the event's user rather than LoginStatus, under the same guard as onStart.
     */
    public void onEventMainThread(LoginUserChangedEvent event) {
        accountList = LoginController.getInstance().loadAccountList();
        if (!isEditing && (popupWindow == null || !popupWindow.isShowing())) {
            selectedIds.clear();
            selectedIds.add(event.loginUser.getUserId());
        }
        updateView();
    }

    /**
     * Every call removes and reinflates all rows, so row state always comes from accountList,
     * isEditing and selectedIds. The logout entry shows only outside edit mode and only when the
     * current user is logged in.
     */
    private void updateView() {
        editTextView.setText(getString(isEditing ? R.string.account_manager_delete : R.string.account_manager_edit));

        addAccountView.setVisibility(isEditing ? View.GONE : View.VISIBLE);
        logoutAccountView.setVisibility(!isEditing && LoginStatus.getLoginUser().isLogin() ? View.VISIBLE : View.GONE);

        accountLayout.removeAllViews();
        final int n = accountList != null ? accountList.size() : 0;
        for (int i = 0; i < n; i++) {
            bindAccountView(accountList.get(i), accountLayout, i, n);
        }
    }

    private void bindAccountView(LoginUser user, ViewGroup parent, int position, int count) {
        View view = inflater.inflate(R.layout.account_manager_item_view, parent, false);
        SimpleDraweeView icon = (SimpleDraweeView) view.findViewById(R.id.iv_avatar);
        icon.setImageURI(Uri.parse(StringUtils.getAvatarUrl(user.getUserId(), "middle")));

        TextView nicknameTextView = (TextView) view.findViewById(R.id.tv_nickname);
        nicknameTextView.setText(user.getUserName());

        ImageView editImageView = (ImageView) view.findViewById(R.id.iv_edit);
        editImageView.setVisibility(isEditing ? View.VISIBLE : View.GONE);
        // In edit mode the iv_edit mark is ticked for each id in selectedIds. Outside edit mode
        // the iv_current mark is selected instead, normally for the current user only.
        editImageView.setSelected(isEditing && selectedIds.contains(user.getUserId()));

        View currentView = view.findViewById(R.id.iv_current);
        currentView.setVisibility(isEditing ? View.GONE : View.VISIBLE);
        currentView.setSelected(!isEditing && selectedIds.contains(user.getUserId()));

        // Only in edit mode does the last row hide its divider; with count 3, that is the row at
        // position 2.
        view.findViewById(R.id.divider).setVisibility(isEditing && position == count - 1 ? View.GONE : View.VISIBLE);
        // onClick reads the account back from this tag and recognises rows by the id
        // ll_account_item, so the item layout's root view must carry that id.
        view.setTag(user);
        view.setOnClickListener(this);
        parent.addView(view);
    }

    private View popupView;
    private PopupWindow popupWindow;

    /**
     * The first call builds the full-screen, focusable popup, and later calls only show or hide
     * it. Its root view is registered for clicks, and onDismiss runs after confirm, cancel or an
     * outside touch alike.
     */
    private void toggleSwitchAccountPopup() {
        if (popupWindow != null) {
            if (!popupWindow.isShowing()) {
                popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.LEFT | Gravity.TOP, 0, 0);
            } else {
                popupWindow.dismiss();
            }
        } else {
            popupView = inflater.inflate(R.layout.popup_switch_account, null, false);
            popupView.setOnClickListener(this);
            popupView.findViewById(R.id.tv_confirm).setOnClickListener(this);
            popupView.findViewById(R.id.tv_cancel).setOnClickListener(this);

            popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            popupWindow.setOnDismissListener(this);
            popupWindow.setTouchable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.mask)));
            popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.LEFT | Gravity.TOP, 0, 0);
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves edit mode instead of closing the screen, dropping the ticks and reselecting
        // the current user.
        if (isEditing) {
            isEditing = false;
            selectedIds.clear();
            selectedIds.add(LoginStatus.getLoginUser().getUserId());
            updateView();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        String eventId = null;

        if (id == R.id.iv_back) {
            onBackPressed();
        } else if (id == R.id.tv_edit) {
            // In edit mode this button deletes the ticked accounts. Example: with ids {7, 12}
            // ticked and 7 current, both leave the saved list, the user is logged out, and the
            // login screen opens under RC_LOGIN, whose result then closes this screen. With
            // nothing ticked, it only leaves edit mode.
            if (isEditing) {
                if (selectedIds.size() > 0) {
                    LoginController.getInstance().deleteFromAccountList(selectedIds);
                    accountList = LoginController.getInstance().loadAccountList();
                    if (selectedIds.contains(LoginStatus.getLoginUser().getUserId())) {
                        LoginController.getInstance().logout();

                        startActivityForResult(LoginController.getLoginIntent(this), RC_LOGIN);
                    }
                    eventId = "账号管理页_删除";
                }
                isEditing = false;
                selectedIds.clear();
                selectedIds.add(LoginStatus.getLoginUser().getUserId());
                updateView();
            } else {
                isEditing = true;
                // Edit mode starts with no ticks, not even on the current user.
                selectedIds.clear();
                updateView();
                eventId = "账号管理页_编辑";
            }
        } else if (id == R.id.ll_account_item) {
            final LoginUser user = (LoginUser) v.getTag();
            final int uid = user.getUserId();
            if (isEditing) {
                // HashSet.add returns false for an id already present, so a second tap on the same
                // row unticks it.
                if (!selectedIds.add(uid)) {
                    selectedIds.remove(uid);
                }
                updateView();
            } else {
                final int currentId = LoginStatus.getLoginUser().getUserId();
                // Tapping the current account does nothing. Tapping another account makes it the
                // only selection, and the popup asks to confirm the switch.
                if (uid != currentId) {
                    selectedIds.clear();
                    selectedIds.add(uid);
                    updateView();
                    toggleSwitchAccountPopup();
                }
            }
        } else if (id == R.id.rl_account_add) {
            startActivityForResult(LoginController.getLoginIntent(this), RC_ADD_ACCOUNT);
            eventId = "账号管理页_添加账号";
        } else if (id == R.id.ll_logout) {
            LoginController.getInstance().logout();

            startActivityForResult(LoginController.getLoginIntent(this), RC_LOGIN);
            eventId = "账号管理页_退出当前账号";
        } else if (id == R.id.tv_confirm) {
            // Here the set holds just the tapped account. The switch logs in with the matching
            // saved user and then calls onBackPressed, which finishes the screen because isEditing
            // is false. If no saved user matches, only the popup closes. The analytics event is
            // logged in both cases.
            if (selectedIds.size() == 1) {
                final int uid  = selectedIds.iterator().next();
                if (accountList != null) {
                    for (int i = 0; i < accountList.size(); i++) {
                        LoginUser user = accountList.get(i);
                        if (user.getUserId() == uid) {
                            LoginController.getInstance().login(user);
                            onBackPressed();
                            break;
                        }
                    }
                }
                eventId = "账号管理页_切换账号";
            }

            // Hides the popup, which is showing at this point, and onDismiss then resets the
            // selection.
            toggleSwitchAccountPopup();
        } else if (id == R.id.fl_popup || id == R.id.tv_cancel) {
            toggleSwitchAccountPopup();
            eventId = "账号管理页_取消切换账号";
        }

        // Only branches that set eventId report to analytics. The uid is read when the event is
        // sent, so after a logout or switch it is whatever user LoginStatus reports by then.
        if (eventId != null) {
            MobclickAgent.onEvent(this, eventId, new HashMap<String, String>() {
                {
                    put("uid", String.valueOf(LoginStatus.getLoginUser().getUserId()));
                }
            });
        }
    }

    @Override
    public void onDismiss() {
        // Moves the current-user mark off a tapped but unconfirmed account and back to the
        // logged-in one. This is skipped in edit mode so the ticks survive.
        if (!isEditing) {
            selectedIds.clear();
            selectedIds.add(LoginStatus.getLoginUser().getUserId());
            updateView();
        }
    }
}
