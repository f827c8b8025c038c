/*
 * Drives a daily three-step task: open a target app, wait three hours, then claim a reward by
 * entering a number. View setup appends today's date string to three preference keys, fetches the
 * current task from the server, and stores step 3 if the server reports it finished.
 * updateTaskState runs after that fetch and on every resume. It reads the stored step, moves from
 * 1 to 2 when a JSON file on external storage maps the target package to today's date, and from 2
 * to 3 once the wait is over. updateView saves the step and swaps the progress image, and next
 * opens the claim dialog whose submit sends a signed finish request.
 */
package com.quadavan.privilege.renwu;

import android.app.Dialog;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadavan.privilege.R;
import com.quadavan.privilege.apiservice.ResponseDataSubscriber;
import com.quadavan.privilege.apiservice.ResponseSubscriber;
import com.quadavan.privilege.base.BaseActivity;
import com.quadavan.privilege.base.BaseResponse;
import com.quadavan.privilege.base.bean.ApiService;
import com.quadavan.privilege.common.utils.FileUtil;
import com.quadavan.privilege.common.utils.FormatDataUtil;
import com.quadavan.privilege.common.utils.MD5Util;
import com.quadavan.privilege.common.utils.SharedPrefUtils;
import com.quadavan.privilege.common.utils.StringUtils;
import com.quadavan.privilege.common.utils.ToastUtils;
import com.quadavan.privilege.login.LoginController;
import com.quadavan.privilege.login.LoginStatus;
import com.quadavan.privilege.renwu.model.RenWuModel;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_renwu)
public class RenwuActivity  extends BaseActivity{
    @ViewById
    TextView desc2Tv;
    @ViewById
    ImageView progssBg;
    @Bean
    ApiService apiService;

    /**
     * Three hours in milliseconds, 3*60*60*1000 = 10,800,000; step 2 becomes step 3 only when more
     * than this has passed since the stored start time.
     */
    private final long MAX_TIME=3*60*60*1000;
    /**
     * These three prefixes get today's date string appended in doAfterViews, so each date gets its
     * own step, claim flag and start time, and a new date starts from the defaults.
     */
    private String step_key="renwu_step_";
    private String lingqu_key="lingqu_key_";
    private String start_key="renwu_start_";
    /**
     * 1 means the target app has not been seen today, 2 means it was seen and timing has started,
     * 3 means the reward can be claimed.
     */
    private int renwu_step=1;
    /**
     * This default stays in place until getCurrent returns a package name, so a resume before the
     * response checks the file for this package.
     */
    private String renwu_packagename="com.tencent.mobileqq";
    Dialog dialog;
    EditText editText;
    /**
     * Integer division by 100 gives the displayed amount; a qCoin of 250 shows as 2.
     */
    private int qb;
    private String gameName;

    @AfterViews
    void doAfterViews(){
        // Runs during view setup, before the first onResume, so every read in updateTaskState and
        // next already uses the dated keys.
        step_key=step_key+FormatDataUtil.getDateStr(System.currentTimeMillis());
        lingqu_key=lingqu_key+FormatDataUtil.getDateStr(System.currentTimeMillis());
        start_key=start_key+FormatDataUtil.getDateStr(System.currentTimeMillis());
        long yyuid = LoginStatus.getLoginUser().getYyuid();
        apiService.getApi().getCurrent(yyuid).subscribe(new ResponseDataSubscriber<RenWuModel>() {
            @Override
            public void onDataResponse(RenWuModel data) {
                renwu_packagename = data.game.packageName;
                gameName=data.game.name;
                desc2Tv.setText("打开"+gameName);
                qb=data.qCoin/100;

                // A finished value of 1 stores step 3 straight away, so updateTaskState reads 3
                // and skips the file check.
                if (data.finished==1) {
                    renwu_step=3;
                    SharedPrefUtils.put(step_key, renwu_step);
                }
                updateTaskState();
            }
        });


    }

    private void updateTaskState() {
        // Time since this screen first saw the game opened today.
        long elapsed = System.currentTimeMillis() - SharedPrefUtils.get(start_key, System.currentTimeMillis());
        // The step defaults to 1 when nothing has been stored under today's key yet.
        renwu_step =  SharedPrefUtils.get(step_key, 1);
        if (renwu_step == 1){
            try {
                // Step 1 advances only if this file holds a JSON object with an entry for the
                // target package equal to today's date string; a missing entry makes get throw
                // JSONException, which is caught and leaves the step at 1.
                String jsonStr = FileUtil.readString("/storage/emulated/0/renwu.txt", "utf-8");
                JSONObject map = new JSONObject(jsonStr);
                String valueStr = (String) map.get(renwu_packagename);
                if (valueStr!=null&&valueStr.equals(FormatDataUtil.getDateStr(System.currentTimeMillis()))) {
                    renwu_step = 2;
                    // Storing the start time fixes the point the three hours are counted from here
                    // and in next; elapsed on this same pass was taken before the key existed, so
                    // it is about zero.
                    SharedPrefUtils.put(start_key, System.currentTimeMillis());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // Example: a start stored at 09:00 and a resume at 12:01 give elapsed above 10,800,000 ms,
        // so the step becomes 3.
        if (renwu_step == 2&&elapsed>MAX_TIME) renwu_step = 3;
        updateView();
    }

    private void updateView() {
        // Because the step is written here, every change made in updateTaskState is saved under
        // today's key; step 1 leaves the image the layout set.
        SharedPrefUtils.put(step_key, renwu_step);
        if(renwu_step==3) progssBg.setImageResource(R.mipmap.progess3);
        else if (renwu_step==2)progssBg.setImageResource(R.mipmap.progess2);
    }

    @ViewById
    TextView linquTv;

    @Click
    void next(){
        // Checks run in order: already claimed today, then login, then step, and only step 3
        // reaches the dialog.
        if (SharedPrefUtils.get(lingqu_key,false)){
            ToastUtils.showToast("今日已经领取");
            return;
        }
        if (!LoginStatus.getLoginUser().isLogin()) {
            startActivity(LoginController.getLoginIntent(this));
            ToastUtils.showToast("请先登录");
            return;
        }
        if (renwu_step < 3) {
            if (renwu_step==1)
                ToastUtils.showToast("请打开"+gameName);
            else{
                // Counts down from the stored start; a start two hours ago leaves one hour,
                // formatted by getDurationStr.
                long remaining = MAX_TIME - (System.currentTimeMillis() - SharedPrefUtils.get(start_key, System.currentTimeMillis()));
                ToastUtils.showToast("还差"+ FormatDataUtil.getDurationStr(remaining)+"就可以完成任务哦");
            }
            return;
        }
        showDialog();
    }

    void showDialog(){
        // A fresh dialog is built on each call and kept in the field so the submit response and
        // onDestroy can dismiss it; editText is kept for submit to read.
        dialog=new Dialog(this,R.style.theme_dialog);
        dialog.setContentView(R.layout.dialog_renwu);
        dialog.setCanceledOnTouchOutside(false);
        TextView qbdesc= (TextView) dialog.findViewById(R.id.qbdesc);
        // Html.fromHtml lets the reward amount be colored inline within the sentence.
        qbdesc.setText(Html.fromHtml("完成任务获得<font color='#FBAD3E'>"+qb+"</font>Q币"));
        dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        editText= (EditText) dialog.findViewById(R.id.editText);
        dialog.show();
    }

    void submit(){
        String qqStr=editText.getText().toString();
        if(StringUtils.isEmpty(qqStr)) {
            ToastUtils.showToast("请填写QQ号");
            return;
        }
        long yyuid=LoginStatus.getLoginUser().getYyuid();
        long qq=Long.parseLong(qqStr);
        // The timestamp is sent in seconds, not milliseconds.
        long timestamp = System.currentTimeMillis() / 1000;
        String key = "YOUR_SIGN_KEY";
        // Parameters go in the order qq, timestamp, yyuid; the sign is the MD5 of "key=" plus the
        // key plus this string with no separator, and the same three values are sent alongside it.
        String p = "qq=" + qq + "&timestamp=" + timestamp + "&yyuid=" + yyuid;
        String sign = MD5Util.md5("key=" + key + p);
        apiService.getApi().finish(yyuid, qq, timestamp, sign).subscribe(new ResponseSubscriber<BaseResponse>() {
            @Override
            public void onNext(BaseResponse baseResponse) {
                // Only code 0 sets today's claimed flag, which makes next stop at the
                // already-claimed toast; other codes show the server message, and the dialog
                // closes in both cases.
                if (baseResponse.code==0){
                    ToastUtils.showToast("领取成功");
                    SharedPrefUtils.put(lingqu_key,true);
                    updateView();
                }else {
                    ToastUtils.showToast(baseResponse.msg);
                }
                if(dialog!=null)dialog.dismiss();
            }
        });
    }

    @Click
    void back(){
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checking again on every resume lets the step move forward when the user comes back from
        // the target app.
        updateTaskState();
    }

    @Override
    protected void onDestroy() {
        // Dismissing before super keeps the dialog from staying attached to a window that is going
        // away.
        if(dialog!=null)dialog.dismiss();
        super.onDestroy();
    }

}
