/*
 * Shows a chat-style feedback conversation kept in local storage and sends new messages to the
 * server. onLoadData reads every stored message into the list, seeding a greeting when none exist.
 * send_tv allows one send per 5 seconds using a timestamp in shared preferences, refuses blank
 * text and posts the message through the Api; on code 0 it stores and appends the message and
 * scrolls to it. FeedbackListProvider builds a ViewHolder per row, which puts system and user
 * messages on separate layouts. A row shows its time only when at least an hour has passed since
 * the message before it, and a system message in the first row always shows it.
 */
package com.quadavan.privilege.feedback;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quadavan.privilege.PrivilegeApplication;
import com.quadavan.privilege.R;
import com.quadavan.privilege.apiservice.Api;
import com.quadavan.privilege.apiservice.ResponseSubscriber;
import com.quadavan.privilege.base.BaseListFragment;
import com.quadavan.privilege.base.BaseResponse;
import com.quadavan.privilege.base.ResponseItems;
import com.quadavan.privilege.base.bean.ApiService;
import com.quadavan.privilege.common.utils.SharedPrefUtils;
import com.quadavan.privilege.common.utils.ToastUtils;
import com.quadavan.privilege.feedback.db.TasksManagerDBController;
import com.quadavan.privilege.feedback.model.FeedbackItem;

import java.text.SimpleDateFormat;
import java.util.List;

import me.drakeet.multitype.ItemViewProvider;
import me.drakeet.multitype.MultiTypeAdapter;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_feedback)
public class FeedbackFragment extends BaseListFragment {

    @ViewById
    EditText input_et;
    @ViewById
    TextView send_tv;

    @Bean
    ApiService apiService;
    /**
     * One hour in milliseconds (3,600,000): the gap after which a message shows its time.
     */
    private long houre_times = 1*60*60*1000;

    private List<FeedbackItem> feedbackItems;
    private TasksManagerDBController dbController;
    /**
     * Key under which the time of the last accepted send is stored; send_tv reads it to throttle
     * sends.
     */
    public static final String PREF_KEY_COMMENT_TIMESTAMP = "pref_key_comment_timestamp";



    @Override
    protected void onCreateRecyclerView(RecyclerView recyclerView) {
        // Created here; onLoadData and send_tv read and write stored messages through it.
        dbController = new TasksManagerDBController();
        input_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Sends when the Enter key is released; returning true consumes every editor
                // action.
                if (event != null &&
                        event.getAction() == KeyEvent.ACTION_UP &&
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    send_tv();
                }
                return true;
            }
        });
        // Pull-to-refresh is off; the list comes only from local storage in onLoadData.
        refreshLayout.setEnabled(false);


    }

    @Override
    protected void registerRecyclerViewType(MultiTypeAdapter multiTypeAdapter) {
        multiTypeAdapter.register(FeedbackItem.class, new FeedbackListProvider());
    }

    private String getTimeStr(){
        return "您好";
    }



    @Override
    protected void onLoadData(@NonNull String morePage) {
        // morePage is ignored: every stored message is read on each load.
        feedbackItems = dbController.getAllTasks();
        // With no stored messages, a greeting from system_user is saved and shown, so it also
        // comes back on later loads.
        if(feedbackItems == null || feedbackItems.size() <=0){
            FeedbackItem feedbackItem = new FeedbackItem();
            feedbackItem.from_user = PrivilegeApplication.system_user ;
            feedbackItem.to_user = PrivilegeApplication.token;
            feedbackItem.create_time = System.currentTimeMillis();
            feedbackItem.text = "Hi，请留言详细说明您的问题，我们会第一时间给予答复。\n"+
                                "您也可以加玩盒模拟器官方QQ群：100000001，直接找\n到管理反馈您遇到的问题。自动回复";
            dbController.addTask(feedbackItem);
            feedbackItems.add(feedbackItem);
        }
        // Wraps the local list as a single page, with hasMore false.
        ResponseItems<FeedbackItem> items = new ResponseItems<FeedbackItem>() {
            @Override
            public List<FeedbackItem> getItems() {
                return feedbackItems;
            }

            @Override
            public boolean hasMore() {
                return false;
            }

            @Override
            public String getMorePage() {
                return "1";
            }
        };
        refreshComplete(items);
        recyclerView.scrollToPosition(feedbackItems.size());
    }

    @Click
    void send_tv(){

        // The default of 0 means the first send is never throttled.
        long lastCommentTime = SharedPrefUtils.get(PREF_KEY_COMMENT_TIMESTAMP, 0L);
        // Last send at 10,000 ms and now at 14,000 ms gives 4,000, which is within 5,000, so the
        // send is refused; abs also refuses it when the clock has gone back by less than 5
        // seconds.
        if(Math.abs(System.currentTimeMillis() - lastCommentTime) <= 5 * 1000){
            Toast.makeText(getContext(), "发送频率太快", Toast.LENGTH_SHORT).show();
            return;
        }

        Editable content = input_et.getText();
        if(TextUtils.isEmpty(content)){
            Toast.makeText(getContext(), "评论内容不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        // Trimmed so that whitespace-only input is refused too.
        final String commStr = content.toString().trim();
        if(TextUtils.isEmpty(commStr) || "".equals(commStr)){
            Toast.makeText(getContext(), "评论内容不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        // The time is recorded before the request, so failed sends also start the 5-second wait.
        SharedPrefUtils.put(PREF_KEY_COMMENT_TIMESTAMP, System.currentTimeMillis());
        Api api = apiService.getApi();
        api.send(commStr, PrivilegeApplication.token)
                .subscribe(new ResponseSubscriber<BaseResponse>() {
                    @Override
                    public void onNext(BaseResponse baseResponse) {
                        // Only code 0 stores and shows the message; on any other code nothing is
                        // saved and the input text stays.
                        if(baseResponse.code == 0){
                            FeedbackItem feedbackItem = new FeedbackItem();
                            // Sent from token to system_user, so setData draws it as the user's
                            // own message.
                            feedbackItem.from_user = PrivilegeApplication.token ;
                            feedbackItem.to_user = PrivilegeApplication.system_user;
                            feedbackItem.create_time = System.currentTimeMillis();
                            feedbackItem.text = commStr;
                            dbController.addTask(feedbackItem);
                            feedbackItems.add(feedbackItem);

                            items.add(feedbackItem);
                            mWrapAdapter.notifyDataSetChanged();
                            recyclerView.smoothScrollToPosition(items.size());
                            input_et.setText("");
                        }else {
                            ToastUtils.showToast("发送失败，错误吗"+baseResponse.code);
                        }
                    }
                });
    }

    public void hideInputMethod() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is only hidden when the input method reports itself active.
        boolean isOpen = imm.isActive();
        if(isOpen) {
            try {
                // Uses the focused view's window token, or the input field's when nothing has
                // focus.
                if (getActivity().getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                } else {
                    imm.hideSoftInputFromWindow(input_et.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }catch (Exception ex){
                ex.printStackTrace();

            }
        }
    }

    class FeedbackListProvider extends
            ItemViewProvider<FeedbackItem, ViewHolder> {

        @NonNull
        @Override
        protected ViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
            View root = inflater.inflate(R.layout.feedback_item, parent, false);
            return new ViewHolder(root);
        }

        @Override
        protected void onBindViewHolder(@NonNull ViewHolder holder, @NonNull FeedbackItem item) {
            // The adapter position indexes feedbackItems to find the previous message's time, so
            // list order and adapter order must match.
            holder.setData(item, holder.getAdapterPosition());
        }
    }


    class ViewHolder extends RecyclerView.ViewHolder{
        TextView descTv;
        TextView myDescTv;
        TextView timeTv;
        TextView myTimeTv;

        LinearLayout myRl;
        LinearLayout systemLL;

        public ViewHolder(View itemView) {
            super(itemView);
            descTv = (TextView) itemView.findViewById(R.id.descTv);
            myDescTv = (TextView) itemView.findViewById(R.id.myDescTv);
            timeTv = (TextView) itemView.findViewById(R.id.timeTv);
            myTimeTv = (TextView) itemView.findViewById(R.id.myTimeTv);
            systemLL = (LinearLayout) itemView.findViewById(R.id.systemLL);
            myRl = (LinearLayout) itemView.findViewById(R.id.myRl);


        }

        public void setData(FeedbackItem item, int postion){
            // Stays 0 for the first row, which makes the one-hour check false for a user message
            // there.
            long preTime = 0;
            if(feedbackItems != null && feedbackItems.size() > 0 && postion > 0){
                preTime = feedbackItems.get(postion-1).create_time;
            }
            // Any sender other than system_user is drawn on the user's side.
            if(!item.from_user.equals(PrivilegeApplication.system_user)){
                myRl.setVisibility(View.VISIBLE);
                systemLL.setVisibility(View.GONE);
                myDescTv.setText(item.text);
                // Previous message at 1,000,000 ms and this one at 4,600,000 ms: the gap is
                // 3,600,000, one hour, so the time is shown.
                if(preTime > 0 && item.create_time >= houre_times + preTime){
                    myTimeTv.setVisibility(View.VISIBLE);
                    myTimeTv.setText(getTimeStr(item.create_time));
                }else {
                    myTimeTv.setVisibility(View.GONE);
                }
            }else {
                myRl.setVisibility(View.GONE);
                systemLL.setVisibility(View.VISIBLE);
                descTv.setText(item.text);
                // A system message in the first row always shows its time.
                if(postion == 0 || (preTime > 0 && item.create_time >= houre_times + preTime)){
                    timeTv.setText(getTimeStr(item.create_time));
                    timeTv.setVisibility(View.VISIBLE);
                }else {
                    timeTv.setVisibility(View.GONE);
                }
            }
        }

        public String getTimeStr(long time){
            // Formats with the device's default time zone, using a new formatter on each call.
            SimpleDateFormat dateFormat  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

            return  dateFormat.format(time);
        }
    }
}
