/*
 * Works offline, with no sign-in server. Each answer is worked out from the accounts file and
 * posted to the main looper. The session cookie, picture codes and tickets are all made locally.
 * Only one second step is pending at a time, shared by all callers, and each new password attempt
 * replaces it.
 */
package com.yy.android.udbopensdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.yy.android.udbopensdk.callback.IUdbResult;
import com.yy.android.udbopensdk.callback.OnResultListener;
import com.yy.android.udbopensdk.entity.GetPicCodeAck;
import com.yy.android.udbopensdk.entity.JumpCode;
import com.yy.android.udbopensdk.entity.LoginAck2;
import com.yy.android.udbopensdk.entity.SendSmsCodeAck2;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the sign-in SDK. Its accounts are the lines "name password yyuid [step code]" of
 * stubs/udb/accounts.txt (from the working directory; the system property udb.accounts names
 * another file), step being pic, mobile, hw or sms. A right password signs in, or asks for the
 * account's second step, which the token and picture-code calls then complete. Results reach the
 * listener on the main thread. A ticket is yyuid + ":" + hex(HMAC-SHA256(key, yyuid)), the key
 * being "udb-stand-in-key" or the system property udb.ticketKey; the stand-in server checks it.
 */
public enum OpenUdbSdk {
    INSTANCE;

    private static final String TAG = "OpenUdbSdk";
    private static final String SIGNED_IN = "signed_in_";
    private static final String WRONG_PASSWORD = "帐号或密码错误 (wrong account or password)";

    private static class Account {
        final String name, password, step, code;
        final long yyuid;

        /**
         * A line with only four fields gets no second step, since step and code need five fields.
         */
        Account(String[] fields) {
            name = fields[0];
            password = fields[1];
            yyuid = Long.parseLong(fields[2]);
            step = fields.length > 4 ? fields[3] : null;
            code = fields.length > 4 ? fields[4] : null;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private Context context;
    // The account whose second step is awaited, the picture shown for it, and whether its SMS
    // code was sent.
    private Account pending;
    private String picId;
    private boolean smsSent;

    public void init(Context context) {
        this.context = context;
    }

    /** The stand-in's own store: which yyuids signed in here, and the device id. */
    public SharedPreferences getPreferences() {
        return context.getSharedPreferences("udb_stand_in", Context.MODE_PRIVATE);
    }

    /**
     * appIds, timestamps and extInfo are ignored here, as they are in each sign-in method of this
     * stub.
     */
    public synchronized void LoginWithPassword(String name, String password, String[] appIds, String[] timestamps,
                                               String extInfo, OnResultListener l) {
        Account a = find(name, password);
        if (a == null) {
            pending = null;
            answer(l, new LoginAck2(4, WRONG_PASSWORD));
        } else {
            next(a, l);
        }
    }

    /** The retry with the picture code that picId showed. */
    public synchronized void LoginWithPassword(String name, String password, String picId, String picCode,
                                               String[] appIds, String[] timestamps, String extInfo, OnResultListener l) {
        Account a = find(name, password);
        if (a == null) {
            pending = null;
            answer(l, new LoginAck2(4, WRONG_PASSWORD));
        } else if (pending == null || !pending.name.equals(a.name) || !"pic".equals(a.step)) {
            next(a, l);
        } else if (this.picId.equals(picId) && a.code.equalsIgnoreCase(picCode)) {
            pending = null;
            signIn(a, l);
        } else {
            answer(l, pictureAck(a, 10, "图片验证码错误，请重新输入 (wrong picture code, try again)"));
        }
    }

    public synchronized void LoginWithMobileToken(String token, String[] appIds, String[] timestamps,
                                                  String extInfo, OnResultListener l) {
        checkCode("mobile", token, l);
    }

    public synchronized void LoginWithHWToken(String token, String[] appIds, String[] timestamps,
                                              String extInfo, OnResultListener l) {
        checkCode("hw", token, l);
    }

    public synchronized void LoginWithSMSCode(String code, String[] appIds, String[] timestamps,
                                              String extInfo, OnResultListener l) {
        checkCode("sms", code, l);
    }

    /** A fresh cookie for a yyuid that signed in here before. */
    public synchronized void ShortcutLogin(long yyuid, String[] appIds, String[] timestamps, OnResultListener l) {
        for (Account a : accounts().values()) {
            if (a.yyuid == yyuid && getPreferences().getBoolean(SIGNED_IN + yyuid, false)) {
                signIn(a, l);
                return;
            }
        }
        answer(l, new LoginAck2(5, "登录已失效，请重新登录 (sign in again)"));
    }

    /**
     * The ticket is made synchronously, without a server, for any yyuid, whether signed in or not.
     * appId is ignored, and only a server using the same key accepts the ticket.
     */
    public JumpCode ExchangeTicketByte(long yyuid, String appId) {
        String uid = String.valueOf(yyuid);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(System.getProperty("udb.ticketKey", "udb-stand-in-key")
                    .getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String otps = uid + ":" + hex(mac.doFinal(uid.getBytes(StandardCharsets.UTF_8)));
            return new JumpCode(otps.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new picture for the picture code being asked for. */
    public synchronized void refreshIdentifyCode(final OnResultListener l) {
        if (pending == null || !"pic".equals(pending.step)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    l.onFail("no picture code is being asked for");
                }
            });
            return;
        }
        byte[] picture = newPicture(pending);
        answer(l, new GetPicCodeAck(picId, picture));
    }

    /** "Sends" the SMS code of an account whose second step is SMS: it goes to the log. */
    public synchronized void GetSMSCodeByPwd(String name, String password, String extInfo, OnResultListener l) {
        Account a = find(name, password);
        if (a == null) {
            answer(l, new SendSmsCodeAck2(4, WRONG_PASSWORD));
        } else if (!"sms".equals(a.step)) {
            answer(l, new SendSmsCodeAck2(6, "该帐号未开通短信验证 (no SMS step for this account)"));
        } else {
            pending = a;
            smsSent = true;
            Log.i(TAG, "SMS code for " + a.name + ": " + a.code);
            answer(l, new SendSmsCodeAck2(0, "验证码已发送 (code sent)"));
        }
    }

    private void next(Account a, OnResultListener l) {
        pending = a.step == null ? null : a;
        smsSent = false;
        if (a.step == null) {
            signIn(a, l);
        } else if ("pic".equals(a.step)) {
            answer(l, pictureAck(a, 1, "请输入图片验证码 (enter the picture code)"));
        } else {
            answer(l, tokenAck(a, "请输入动态验证码 (enter the dynamic code)"));
        }
    }

    private void checkCode(String step, String code, OnResultListener l) {
        if (pending == null || !step.equals(pending.step)) {
            answer(l, new LoginAck2(3, "请先用帐号和密码登录 (sign in with the password first)"));
        } else if ("sms".equals(step) && !smsSent) {
            answer(l, tokenAck(pending, "请先获取短信验证码 (get the SMS code first)"));
        } else if (!pending.code.equals(code)) {
            answer(l, tokenAck(pending, "动态验证码错误，请重新输入 (wrong code, try again)"));
        } else {
            Account a = pending;
            pending = null;
            signIn(a, l);
        }
    }

    private void signIn(Account a, OnResultListener l) {
        getPreferences().edit().putBoolean(SIGNED_IN + a.yyuid, true).apply();
        LoginAck2 ack = new LoginAck2(0, "成功 (OK)");
        ack.yyuid = a.yyuid;
        byte[] session = new byte[16];
        random.nextBytes(session);
        ack.loginData.cookie = "udb_oar=" + hex(session) + "; yyuid=" + a.yyuid;
        answer(l, ack);
    }

    private LoginAck2 tokenAck(Account a, String info) {
        LoginAck2 ack = new LoginAck2(2, info);
        int tokenType = "mobile".equals(a.step) ? 2 : "hw".equals(a.step) ? 4 : 8;
        ack.dynamicTokenReqs.add(new LoginAck2.DynamicTokenReq(tokenType));
        return ack;
    }

    private LoginAck2 pictureAck(Account a, int resCode, String info) {
        LoginAck2 ack = new LoginAck2(resCode, info);
        ack.picData = newPicture(a);
        ack.picId = picId;
        return ack;
    }

    /** A PNG showing a's picture code, under a new picId. */
    private byte[] newPicture(Account a) {
        byte[] id = new byte[8];
        random.nextBytes(id);
        picId = hex(id);
        Bitmap bitmap = Bitmap.createBitmap(120, 48, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(32);
        canvas.drawText(a.code, 12, 36, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private Account find(String name, String password) {
        Account a = accounts().get(name);
        return a != null && a.password.equals(password) ? a : null;
    }

    /**
     * The file is read again on every lookup, so edits take effect without a restart. A missing
     * file leaves no accounts, and then every sign-in fails.
     */
    private Map<String, Account> accounts() {
        Map<String, Account> accounts = new HashMap<>();
        File file = new File(System.getProperty("udb.accounts", "stubs/udb/accounts.txt"));
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length >= 3 && !fields[0].startsWith("#")) {
                    Account a = new Account(fields);
                    accounts.put(a.name, a);
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "no accounts read from " + file.getAbsolutePath(), e);
        }
        return accounts;
    }

    private static void answer(final OnResultListener l, final IUdbResult result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                l.onResult(result);
            }
        });
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
