/*
 * Lists chat rooms that have a latest message, newest first, and keeps that list current. Rooms
 * come from the application-wide collection in MyApplication, are filtered and sorted in
 * getShowAllRooms, and are handed to ChatRoomListAdapter by showListView, which builds the adapter
 * once and afterwards only pushes new data. showListView runs on each resume, after a room is
 * cleared through the long-press confirmation dialog, and whenever the message observer registered
 * in onResume fires. A tap opens ChatActivity for that room's jid.
 */
package cn.com.welnelio.merchant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.welnelio.merchant.MyApplication;
import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.adapter.ChatRoomListAdapter;
import cn.com.welnelio.merchant.chat.BigTableInformation;
import cn.com.welnelio.merchant.chat.ChatDBHelper;
import cn.com.welnelio.merchant.chat.MsgBean;
import cn.com.welnelio.merchant.observer.MessageObserver;
import cn.com.welnelio.merchant.observer.Observer;
import cn.com.welnelio.merchant.observer.ObserverFilter;
import cn.com.welnelio.merchant.view.MallDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ChatRoomListActivity extends BaseActivity implements View.OnClickListener {

    private ListView mListView;
    /**
     * Null until the first showListView call; once it exists, later calls refresh it instead of
     * building a new one.
     */
    private ChatRoomListAdapter mChatRoomListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_room_list);
        mListView = (ListView) findViewById(R.id.chat_room_listView);
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the adapter, so it is the room at that position in the
                // sorted list actually shown.
                final BigTableInformation bigTableInformation = (BigTableInformation) mChatRoomListAdapter.getItem(position);
                final MallDialog mallDialog = new MallDialog(ChatRoomListActivity.this); 
                mallDialog.setMessage(getString(R.string.chat_list_delete_tips));
                mallDialog.setPositiveButton(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        mallDialog.dismiss();
                        // A null item skips the database clear, but the list is still rebuilt
                        // below.
                        if (bigTableInformation != null) {
                            // 清空数据
                            ChatDBHelper.getInstance().clearChatRoomByGroupId(
                                    bigTableInformation);
                        }
                        // Re-reads rooms from MyApplication; a cleared room drops out only once
                        // its latest message is gone there, since getShowAllRooms filters on it.
                        showListView();
                    }

                });
                mallDialog.setNegativeButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mallDialog.dismiss();
                    }
                });
                mallDialog.show();
                // Returning true consumes the long press, so the item click handler does not also
                // run.
                return true;
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int position,
                    long arg3) {
                Adapter adapter = parent.getAdapter();
                BigTableInformation bigTableInformation = (BigTableInformation) adapter.getItem(position);
                Intent intent = new Intent(ChatRoomListActivity.this, ChatActivity.class);
                // The room is identified to ChatActivity only by its jid, under the key
                // "extra_jid".
                intent.putExtra("extra_jid", bigTableInformation.getjId());
                startActivity(intent);
            }
        });

        initTitle();
    }

    private void initTitle() {
        ImageView backView = (ImageView) findViewById(R.id.top_head_left_imageView);
        backView.setImageResource(R.drawable.back_button);
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(this);
        TextView titleView = (TextView) findViewById(R.id.top_head_middle_textView);
        titleView.setText(R.string.chat_list_title);
        titleView.setVisibility(View.VISIBLE);
    }

    /**
     * Whatever getShowAllRooms returns, including null, is passed on to the adapter unchanged.
     */
    public void showListView() {
        if (mChatRoomListAdapter == null) {
            mChatRoomListAdapter = new ChatRoomListAdapter(this, getShowAllRooms());
            mListView.setAdapter(mChatRoomListAdapter);
        } else {
            mChatRoomListAdapter.notifyDataChanged(getShowAllRooms());
        }
    }

    /**
     * Returns null when the application holds no list, but an empty list when it holds an empty
     * one. Rooms whose getLatestMsgBean is null are dropped, which also keeps the comparator from
     * dereferencing null: three rooms with one lacking messages give two rows.
     */
    protected ArrayList<BigTableInformation> getShowAllRooms() {
        ArrayList<BigTableInformation> lists = null;
        ArrayList<BigTableInformation> tmpLists = MyApplication.getInstance()
                .getBigTableInformations();
        if (null == tmpLists) {
            return lists;
        }
        lists = new ArrayList<BigTableInformation>();
        if (tmpLists.size() > 0) {
            for (BigTableInformation obj : tmpLists) {
                MsgBean newMsgObject = obj.getLatestMsgBean();
                if (null != newMsgObject) {
                    lists.add(obj);
                }
            }
        }
        lists = sortByTimeStamp(lists);
        return lists;
    }

    /**
     * Sorts the given list in place and returns that same instance; null passes straight through.
     */
    protected ArrayList<BigTableInformation> sortByTimeStamp(ArrayList<BigTableInformation> lists) {
        ArrayList<BigTableInformation> resultLists = null;
        resultLists = lists;
        if (null == resultLists) {
            return resultLists;
        }
        // 按时间戳从大到小排列
        Collections.sort(resultLists, new Comparator<BigTableInformation>() {

            @Override
            public int compare(BigTableInformation lhs, BigTableInformation rhs) {
                long lvalue = lhs.getLatestMsgBean().getTimeStamp();
                long rvalue = rhs.getLatestMsgBean().getTimeStamp();
                // Descending order: lhs time 100 and rhs time 200 give 1, so the newer rhs comes
                // first; comparing rather than subtracting avoids long-to-int overflow.
                return rvalue > lvalue ? 1 : (rvalue < lvalue ? -1 : 0);
            }
        });
        return resultLists;
    }

    protected void onResume() {
        super.onResume();
        // Refreshing here picks up changes made while another screen was in front.
        showListView();
        // Only notifications matching the "action_chat_message" filter trigger a refresh.
        MessageObserver.getInstance().registerObserver(mChatMsgObserver,
                new ObserverFilter("action_chat_message"));
    };

    protected void onDestroy() {
        super.onDestroy();
        // Removed only here, so the observer keeps refreshing while the activity is paused or
        // stopped.
        MessageObserver.getInstance().unregisterObserver(mChatMsgObserver);
    };

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.top_head_left_imageView) {
            finish();
        }
    }

    // 监听消息变化 刷新列表
    Observer mChatMsgObserver = new Observer() {
        @Override
        public void notifyChanged(Object object) {
            // Rebuilds from application data and ignores the object passed in.
            showListView();
        }
    };

}
