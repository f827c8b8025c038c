/*
 * Shows stored game notices in a list that is rebuilt from the database on every resume. Each row
 * shows a title, a time and an unread marker. Tapping a row marks the notice read in the database
 * and on screen. It then opens the detail screen with the whole list and the tapped index.
 */
package com.quadavan.privilege.gamenotice;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quadavan.privilege.R;
import com.quadavan.privilege.base.BaseListFragment;
import com.quadavan.privilege.base.ResponseItems;
import com.quadavan.privilege.common.utils.FormatDataUtil;
import com.quadavan.privilege.gamenotice.db.GamenoticeDBController;
import com.quadavan.privilege.gamenotice.model.GamenoticeItem;

import java.util.ArrayList;
import java.util.List;

import me.drakeet.multitype.ItemViewProvider;
import me.drakeet.multitype.MultiTypeAdapter;

import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.fragment_list)
public class GamenoticeFragment extends BaseListFragment {
    @Override
    protected void onCreateRecyclerView(RecyclerView recyclerView) {
        // onLoadData uses dbController, so it relies on this callback having run first.
        dbController = new GamenoticeDBController();
    }

    @Override
    protected void registerRecyclerViewType(MultiTypeAdapter multiTypeAdapter) {
        multiTypeAdapter.register(GamenoticeItem.class, new GamenoticeProvider());
    }

    private ArrayList<GamenoticeItem> gamenoticeItems;
    private GamenoticeDBController dbController;

    @Override
    protected void onLoadData(String morePage) {
        // Reloads every notice on each call, and the morePage argument is ignored.
        gamenoticeItems = dbController.getAllGamenotice();
        // All rows come in one load, so hasMore is false and the returned next page is never used.
        ResponseItems items = new ResponseItems() {
            @Override
            public List getItems() {
                return gamenoticeItems;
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
        // Switches the stateful layout between the empty view and the list, based on whether any
        // notices were loaded.
        if (gamenoticeItems.size() <= 0) {
            statefulLayout.showEmpty();
        } else {
            statefulLayout.showContent();
        }
        refreshComplete(items);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on each resume lets read flags and deletions made on the detail screen show
        // up when the user returns.
        onRefresh();
    }


    class GamenoticeProvider extends ItemViewProvider<GamenoticeItem, ViewHolder> {

        @Override
        @NonNull
        protected ViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
            View root = inflater.inflate(R.layout.gamenotice_item, parent, false);
            return new ViewHolder(root);
        }

        @Override
        protected void onBindViewHolder(@NonNull ViewHolder holder, @NonNull GamenoticeItem item) {
            // Keeps the adapter position from bind time, and the click handler later uses it as an
            // index into gamenoticeItems.
            holder.setData(item, holder.getAdapterPosition());

        }
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Marks both the list entry at the bound position and the bound item as read, so the
            // list passed on and the row view agree even if they are different objects.
            GamenoticeItem item = gamenoticeItems.get(postion);
            gamenoticeItem.is_read = 1;
            item.is_read = 1;
            // Writes the read flag to the database before the detail screen opens.
            dbController.updateItem(gamenoticeItem);
            updateRead();
            GamenoticeInfoActivity_.intent(itemView.getContext())
                    .items(gamenoticeItems)
                    .postion(postion).start();
        }

        public TextView title;
        public TextView createTime;
        public TextView readTv;
        public GamenoticeItem gamenoticeItem;
        /**
         * The list index stored by setData, which is used both for the lookup on click and as the
         * start index of the detail screen.
         */
        public int postion;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            createTime = (TextView) itemView.findViewById(R.id.createTime);
            readTv = (TextView) itemView.findViewById(R.id.read);
            itemView.setOnClickListener(this);
        }

        public void setData(GamenoticeItem item, int postion) {
            this.postion = postion;
            this.gamenoticeItem = item;
            title.setText(item.title);
            createTime.setText(FormatDataUtil.getTimeStr(item.create_time));
            updateRead();

        }

        /**
         * The unread marker shows only while is_read is 0, so any other value hides it.
         */
        public void updateRead() {
            if (gamenoticeItem.is_read == 0) {
                readTv.setVisibility(View.VISIBLE);
            } else {
                readTv.setVisibility(View.GONE);
            }
        }
    }
}
