/*
 * Completes a pending account by collecting a nickname and a gender, then sends them to
 * LoginClient.activateUser with the yyuid and cookie from the starting Intent. On success the
 * resulting user goes back to the caller as a RESULT_OK login result and the screen closes. On
 * error the message is shown and the form is unlocked. Gender comes from a popup and is kept as 0
 * for none, 1 for male and 2 for female. updateView derives every enabled state and clear icon
 * from processing, gender and the field texts.
 */
package com.quadavan.privilege.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.quadavan.privilege.R;
import com.quadavan.privilege.base.BaseActivity;
import com.quadavan.privilege.common.widget.view.ClearableEditText;
import com.quadavan.privilege.login.internal.LoginClient;
import com.quadavan.privilege.login.internal.LoginUtils;
import com.umeng.analytics.MobclickAgent;

public class ActivateUserActivity extends BaseActivity implements View.OnClickListener, ClearableEditText.OnClearTextListener {

    public static final String YYUID = "com.duowan.bbs.login.YYUID";
    public static final String UDB_COOKIE = "com.duowan.bbs.login.UDB_COOKIE";

    /**
     * Packs the account id and cookie under the YYUID and UDB_COOKIE keys that onCreate reads
     * back.
     */
    public static Intent getActivateUserIntent(Context context, long yyuid, String userCookie) {
        Intent intent = new Intent(context, ActivateUserActivity.class);
        intent.putExtra(YYUID, yyuid);
        intent.putExtra(UDB_COOKIE, userCookie);
        return intent;
    }

    private ClearableEditText nicknameEditText;
    private TextView genderTextView;
    private ClearableEditText emailEditText;
    private Button submitButton;

    private View popupView;
    private PopupWindow popupWindow;

    private boolean processing;

    private long yyuid;
    private String userCookie;

    private int gender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate_user);

        // A missing YYUID extra leaves yyuid at 0, and a missing cookie leaves userCookie null;
        // both are passed to activateUser as they are.
        yyuid = getIntent().getLongExtra(YYUID, 0L);
        userCookie = getIntent().getStringExtra(UDB_COOKIE);

        gender = 0;

        // One watcher serves both text fields, so every edit re-evaluates the clear icons and the
        // submit button.
        TextWatcher updateWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateView();
            }
        };

        findViewById(R.id.iv_back).setOnClickListener(this);

        submitButton = (Button) findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(this);

        nicknameEditText = (ClearableEditText) findViewById(R.id.et_nickname);
        nicknameEditText.setOnClearTextListener(this);
        nicknameEditText.addTextChangedListener(updateWatcher);
        nicknameEditText.setHintTextColor(getResources().getColor(R.color.register_login_hint_color));

        genderTextView = (TextView) findViewById(R.id.tv_gender);
        genderTextView.setHintTextColor(getResources().getColor(R.color.register_login_hint_color));
        genderTextView.setOnClickListener(this);

        emailEditText = (ClearableEditText) findViewById(R.id.et_email);
        emailEditText.setOnClearTextListener(this);
        emailEditText.addTextChangedListener(updateWatcher);
        emailEditText.setHintTextColor(getResources().getColor(R.color.register_login_hint_color));

        submitButton = (Button) findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        if (id == R.id.iv_back) {
            hideSoftInput();
            onBackPressed();
        } else if (id == R.id.tv_gender) {
            hideSoftInput();
            toggleGenderPopup();
        } else if (id == R.id.btn_submit) {
            submit();
        } else if (id == R.id.tv_male) {
            // Picking a gender stores its code and shows its label. It then closes the popup,
            // which is showing because these rows live in it, and may enable submit.
            gender = 1;
            genderTextView.setText(R.string.male);
            toggleGenderPopup();
            updateView();
        } else if (id == R.id.tv_female) {
            gender = 2;
            genderTextView.setText(R.string.female);
            toggleGenderPopup();
            updateView();
        } else if (id == R.id.fl_popup || id == R.id.tv_cancel) {
            // Closes the popup without changing the gender. fl_popup is matched here because
            // toggleGenderPopup registers the popup's root view for clicks.
            toggleGenderPopup();
        }
    }

    @Override
    public boolean onClearText(View v) {
        final int id = v.getId();

        // Clearing a field empties it and runs updateView, so its clear icon goes away; clearing
        // the nickname also disables submit again.
        if (id == R.id.et_nickname) {
            nicknameEditText.setText(null);
            updateView();
        } else if (id == R.id.et_email) {
            emailEditText.setText(null);
            updateView();
        }

        return true;
    }

    /**
     * The first call inflates and configures the popup; later calls show it if hidden and dismiss
     * it if showing. It is full screen and focusable, with the mask color as its background.
     */
    private void toggleGenderPopup() {
        if (popupWindow != null) {
            if (!popupWindow.isShowing()) {
                popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.LEFT | Gravity.TOP, 0, 0);
            } else {
                popupWindow.dismiss();
            }
        } else {
            popupView = LayoutInflater.from(this).inflate(R.layout.popup_gender, null, false);
            popupView.setOnClickListener(this);
            popupView.findViewById(R.id.tv_male).setOnClickListener(this);
            popupView.findViewById(R.id.tv_female).setOnClickListener(this);
            popupView.findViewById(R.id.tv_cancel).setOnClickListener(this);

            popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            popupWindow.setTouchable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.mask)));
            popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.LEFT | Gravity.TOP, 0, 0);
        }
    }

    private void submit() {
        hideSoftInput();

        // processing disables every input and the submit button until onError clears it, so a
        // second request cannot start while one is pending. On success the screen finishes with
        // the flag still set.
        processing = true;
        updateView();

        LoginClient.activateUser(nicknameEditText.getText().toString(), gender, yyuid, userCookie, new LoginClient.LoginListener() {
            @Override
            public void onComplete(LoginUser loginUser) {
                // The user is wrapped by LoginUtils.generateLoginResult and returned with
                // RESULT_OK before the screen finishes.
                setResult(RESULT_OK, LoginUtils.generateLoginResult(loginUser));
                finish();
                MobclickAgent.onEvent(ActivateUserActivity.this, "active_user_succeed");
            }

            @Override
            public void onActivationRequired(long yyuid, String userCookie) {

            }

            @Override
            public void onError(int errorCode, String errorMessage, String captchaTicket, byte[] captchaImage) {
                // Unlocks the form so the user can correct the input and resubmit; the error text
                // is both shown and logged to analytics.
                processing = false;
                updateView();
                Toast.makeText(ActivateUserActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                MobclickAgent.onEvent(ActivateUserActivity.this, "activate_user_error", errorMessage);
            }
        });
    }

    private void hideSoftInput() {
        // Nothing is hidden when no view has focus, since the window token comes from the focused
        // view.
        final View focusView = getCurrentFocus();
        if (focusView != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }
    }

    private void updateView() {
        nicknameEditText.setEnabled(!processing);
        // Each field shows the delete icon at its end only while it has text; resource 0 removes
        // the drawable.
        nicknameEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, nicknameEditText.getText().length() > 0 ? R.mipmap.delete : 0, 0);

        genderTextView.setEnabled(!processing);

        emailEditText.setEnabled(!processing);
        emailEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, emailEditText.getText().length() > 0 ? R.mipmap.delete : 0, 0);

        // Submit needs no pending request, a chosen gender and a non-empty nickname; the email
        // does not count. Example: nickname "abc" with gender 0 stays disabled, and choosing
        // female (2) enables it.
        submitButton.setEnabled(!processing && gender > 0 && !TextUtils.isEmpty(nicknameEditText.getText()));
    }
}
