/*
 * Drives the sign-in screen, where the account and password fields enable the login button and
 * pressing it calls one LoginClient login method chosen by the last error type. A LoginListener
 * reports the outcome. onError stores the returned type and picture id and shows the extra code
 * row, so the next press sends the typed code. onActivationRequired starts ActivateUserActivity
 * for a result, and onComplete or that result goes to complete(), which hands the user to
 * LoginController and finishes with the login result. The processing flag, set before a request
 * and cleared on error or on the activation result, locks the inputs through updateView.
 */
package com.quadavan.privilege.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quadavan.privilege.R;
import com.quadavan.privilege.base.BaseActivity;
import com.quadavan.privilege.common.widget.view.ClearableEditText;
import com.quadavan.privilege.login.api.LoginEvent;
import com.quadavan.privilege.login.internal.LoginClient;
import com.quadavan.privilege.login.internal.LoginUtils;
import com.quadavan.privilege.webview.WebViewActivity;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

public class LoginActivity extends BaseActivity implements View.OnClickListener, ClearableEditText.OnClearTextListener {
    /**
     * Request code for the activation screen; onActivityResult reacts only to this value.
     */
    private static final int RC_ACTIVATE_USER = 1;

    private Button loginButton;
    private ClearableEditText accountEditText;
    private ClearableEditText passwordEditText;
    private View codeContainer;
    private View codeDivider;
    private EditText codeEditText;
    private ImageView codeImageView;
    private TextView codeText;

    /**
     * Last error type reported by LoginClient, 0 when there is none; login() switches on it to
     * pick the request, and only updateCode changes it.
     */
    private int errorType;
    /**
     * Picture code id that goes with ERROR_PIC_CODE and is sent back together with the typed code.
     */
    private String picId;

    /**
     * Dialog shown for the current request, kept so any later callback can dismiss it.
     */
    private ProgressDialogFragment dialogFragment;

    /**
     * True from the start of a login until an error or the activation result; updateView disables
     * both fields and the button while it is set.
     */
    private boolean processing;

    public static Intent getLoginIntent(Context context) {
        return new Intent(context, LoginActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_register).setOnClickListener(this);
        findViewById(R.id.tv_forget_password).setOnClickListener(this);
        loginButton = (Button) findViewById(R.id.btn_login);
        loginButton.setOnClickListener(this);

        accountEditText = (ClearableEditText) findViewById(R.id.et_account);
        accountEditText.setOnClearTextListener(this);
        accountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int afeter) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A changed account makes any pending challenge stale, so type 0 hides the code
                // row, clears the typed code and sends the next login down the plain account and
                // password path.
                updateCode(0, null, null);
                updateView();
            }
        });
        accountEditText.setHintTextColor(getResources().getColor(R.color.register_login_hint_color));
        passwordEditText = (ClearableEditText) findViewById(R.id.et_password);
        passwordEditText.setOnClearTextListener(this);
        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int afeter) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Password edits keep the challenge and only refresh the enabled state and the
                // delete icon.
                updateView();
            }
        });
        passwordEditText.setHintTextColor(getResources().getColor(R.color.register_login_hint_color));
        codeContainer = findViewById(R.id.ll_code);
        codeEditText = (EditText) findViewById(R.id.et_code);
        codeImageView = (ImageView) findViewById(R.id.iv_code);
        codeImageView.setOnClickListener(this);
        codeText = (TextView) findViewById(R.id.tv_code);
        codeText.setOnClickListener(this);
        codeDivider = findViewById(R.id.divider_code);
        // Both fields start empty, so this first pass leaves the login button disabled.
        updateView();
        LoginClient.init(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The returned user goes through complete(), which only dismisses the dialog when the user
        // is null or not logged in, so in that case the form is simply unlocked again.
        if (requestCode == RC_ACTIVATE_USER) {
            processing = false;
            updateView();
            LoginUser user = LoginUtils.getLoginResultFromIntent(data);
            complete(user);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            onBackPressed();
        } else if (id == R.id.tv_register) {
            WebViewActivity.start(this, "https://zc.yy.com/reg/wap/reg4Wap.do?appid=YOUR_APP_ID&mode=wap&action=2", getString(R.string.register));
            MobclickAgent.onEvent(this, "register_click");
        } else if (id == R.id.btn_login) {
            login();
        } else if (id == R.id.tv_forget_password) {
            WebViewActivity.start(this, "https://aq.yy.com/p/pwd/fgt/m/index.do", getString(R.string.forget_password));
            MobclickAgent.onEvent(this, "forget_password_click");
        } else if (id == R.id.iv_code) {
            changeCode();
        } else if (id == R.id.tv_code) {
            getSmsCode();
        }
    }

    @Override
    public boolean onClearText(View clearableEditText) {
        int id = clearableEditText.getId();
        if (id == R.id.et_account) {
            accountEditText.setText(null);
            updateView();
        } else if (id == R.id.et_password) {
            passwordEditText.setText(null);
            updateView();
        }
        return true;
    }

    private void hideSoftInput() {
        // Without a focused view there is no window token to pass, so nothing is hidden.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The dialog and the processing lock are set up before the request, so a second press cannot
     * start another request while this one runs.
     */
    private void login() {
        hideSoftInput();
        dialogFragment = ProgressDialogFragment.newInstance();
        dialogFragment.showDialog(this);
        processing = true;
        updateView();
        LoginClient.LoginListener listener = new LoginClient.LoginListener() {
            @Override
            public void onError(int type, String errorMessage, String picId, byte[] picData) {
                // Dismiss and store the challenge before clearing processing, so updateView sees
                // the new state; the message is shown and sent as an analytics event.
                dismissDialog();
                updateCode(type, picId, picData);
                processing = false;
                updateView();
                Toast.makeText(LoginActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                MobclickAgent.onEvent(LoginActivity.this, "login_error", errorMessage);
            }

            @Override
            public void onActivationRequired(long yyuid, String udbCookie) {
                // processing stays true here, so the form remains locked until onActivityResult
                // clears it.
                dismissDialog();
                Intent intent = ActivateUserActivity.getActivateUserIntent(LoginActivity.this, yyuid, udbCookie);
                startActivityForResult(intent, RC_ACTIVATE_USER);
            }

            @Override
            public void onComplete(LoginUser user) {
                complete(user);
            }
        };
        // For example, after an ERROR_SMS_CODE error the next press sends only the typed code
        // through loginUdbWithSmsCode, not the account and password. Type 0, ERROR_GENERAL and any
        // other unlisted type use the plain call.
        switch (errorType) {
            case LoginClient.ERROR_PIC_CODE:
                LoginClient.loginUdb(accountEditText.getText().toString(), passwordEditText.getText().toString(), picId, codeEditText.getText().toString(),
                        listener);
                break;
            case LoginClient.ERROR_MOBILE_TOKEN:
                LoginClient.loginUdbWithMobileToken(codeEditText.getText().toString(), listener);
                break;
            case LoginClient.ERROR_HW_TOKEN:
                LoginClient.loginUdbWithHWToken(codeEditText.getText().toString(), listener);
                break;
            case LoginClient.ERROR_SMS_CODE:
                LoginClient.loginUdbWithSmsCode(codeEditText.getText().toString(), listener);
                break;
            default:
                LoginClient.loginUdb(accountEditText.getText().toString(), passwordEditText.getText().toString(), listener);
                break;
        }
    }

    private void dismissDialog() {
        // dialogFragment is null before the first login; dismissAllowingStateLoss still works
        // after the activity state has been saved.
        if (dialogFragment != null) {
            dialogFragment.dismissAllowingStateLoss();
        }
    }

    /**
     * Registers the user with LoginController before returning the result intent, so callers woken
     * by setResult or by the LoginEvent already see the new login.
     */
    private void complete(LoginUser user) {
        dismissDialog();
        if (user != null && user.isLogin()) {
            LoginController.getInstance().login(user);
            setResult(Activity.RESULT_OK, LoginUtils.generateLoginResult(user));
            finish();
            MobclickAgent.onEvent(this, "login_complete");
            EventBus.getDefault().post(new LoginEvent());
        }
    }

    private void changeCode() {
        // The new picture arrives through onError with type and data, and updateCode redraws it;
        // the other callbacks are left empty.
        LoginClient.refreshIdentifyCode(new LoginClient.LoginListener() {
            @Override
            public void onComplete(LoginUser user) {
            }

            @Override
            public void onActivationRequired(long yyuid, String udbCookie) {
            }

            @Override
            public void onError(int type, String errorMessage, String picId, byte[] picData) {
                updateCode(type, picId, picData);
            }
        });
    }

    private void getSmsCode() {
        // Requests an SMS code for the current account and password; only a failure is reported,
        // as a toast.
        LoginClient.getSmsCode(accountEditText.getText().toString(), passwordEditText.getText().toString(), new LoginClient.LoginListener() {
            @Override
            public void onComplete(LoginUser user) {
            }

            @Override
            public void onActivationRequired(long yyuid, String udbCookie) {
            }

            @Override
            public void onError(int type, String errorMessage, String picId, byte[] picData) {
                Toast.makeText(LoginActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Records the challenge and rebuilds the code row: it clears the typed code and sets the hint
     * per type. The picture is shown only for ERROR_PIC_CODE and the SMS link only for
     * ERROR_SMS_CODE. Row and divider are hidden for 0 or ERROR_GENERAL and shown for every other
     * type.
     */
    private void updateCode(int type, String picId, byte[] data) {
        this.errorType = type;
        this.picId = picId;
        codeEditText.setText("");
        switch (type) {
            case LoginClient.ERROR_PIC_CODE:
                codeEditText.setHint(R.string.code_hint);
                Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                // Marking the bitmap as default density makes the ImageView scale it up on denser
                // screens instead of drawing it at raw pixel size.
                bm.setDensity(DisplayMetrics.DENSITY_DEFAULT);
                codeImageView.setImageBitmap(bm);
                codeImageView.setVisibility(View.VISIBLE);
                codeText.setVisibility(View.GONE);
                break;
            case LoginClient.ERROR_MOBILE_TOKEN:
                codeEditText.setHint(R.string.code_mobile_token_hint);
                codeImageView.setVisibility(View.GONE);
                codeText.setVisibility(View.GONE);
                break;
            case LoginClient.ERROR_HW_TOKEN:
                codeEditText.setHint(R.string.code_hw_token_hint);
                codeImageView.setVisibility(View.GONE);
                codeText.setVisibility(View.GONE);
                break;
            case LoginClient.ERROR_SMS_CODE:
                codeEditText.setHint(R.string.code_sms_hint);
                codeImageView.setVisibility(View.GONE);
                codeText.setVisibility(View.VISIBLE);
                break;

        }
        codeContainer.setVisibility(type == 0 || type == LoginClient.ERROR_GENERAL ? View.GONE : View.VISIBLE);
        codeDivider.setVisibility(type == 0 || type == LoginClient.ERROR_GENERAL ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the delete icon only on a non-empty field. The button is enabled only when nothing is
     * processing and both fields have text; for example, account "a" with an empty password leaves
     * it disabled.
     */
    private void updateView() {
        accountEditText.setEnabled(!processing);
        accountEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, accountEditText.getText().length() > 0 ? R.mipmap.delete : 0, 0);
        passwordEditText.setEnabled(!processing);
        passwordEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, passwordEditText.getText().length() > 0 ? R.mipmap.delete : 0, 0);
        loginButton.setEnabled(!processing && !TextUtils.isEmpty(accountEditText.getText()) && !TextUtils.isEmpty(passwordEditText.getText()));
    }
}
