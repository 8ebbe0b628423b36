/*
 * Shows one chat conversation: it loads stored messages from a local table in pages of 15 and
 * receives new ones through two observers. It sends text through a Smack chat, and for images it
 * shrinks and caches the picture, uploads it as Base64 over HTTP, then sends the returned address.
 * Background threads read the table and pass results to the main thread through
 * mChatRecordHandler. The first load and the scroll-triggered paging share mCurrentRecord and
 * historyDataFetching. parserIntent must run first, because it sets mJId, tableName, the adapter
 * and mChat, which loading and sending rely on; observers are registered in onPostCreate and
 * removed in onDestroy.
 */
package cn.com.welnelio.merchant.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.welnelio.merchant.MyApplication;
import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.adapter.ChatMessageListAdapter;
import cn.com.welnelio.merchant.chat.BigTableInformation;
import cn.com.welnelio.merchant.chat.BodyExtensionElement;
import cn.com.welnelio.merchant.chat.ChatDBHelper;
import cn.com.welnelio.merchant.chat.ChatTools;
import cn.com.welnelio.merchant.chat.FileUtils;
import cn.com.welnelio.merchant.chat.MsgBean;
import cn.com.welnelio.merchant.config.Config;
import cn.com.welnelio.merchant.http.HttpBaseResponse;
import cn.com.welnelio.merchant.http.HttpRestClient;
import cn.com.welnelio.merchant.http.JSONHttpResponseHandler;
import cn.com.welnelio.merchant.http.UploadFileResponse;
import cn.com.welnelio.merchant.observer.MessageObserver;
import cn.com.welnelio.merchant.observer.Observer;
import cn.com.welnelio.merchant.observer.ObserverFilter;
import cn.com.welnelio.merchant.util.Tools;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.SmackException;

/**
 * Handles every click on this screen in onClick, which picks the action by view id; the back arrow
 * in the title is routed here too.
 */
public class ChatActivity extends BaseActivity implements OnClickListener {

    /**
     * Added after the current time in milliseconds to name each processed picture, e.g.
     * 12345temp.jpg.
     */
    public static final String FILE_NAME = "temp.jpg";

    /**
     * Compression quality passed to FileUtils.processPicture when a picked or captured image is
     * shrunk.
     */
    public static final int QUALITY = 60;

    // 每次加载多少条数据
    public static final int COUNT_RECORD_NUM = 15;
    /**
     * Handler message code for the first page, which is appended and scrolled to the end.
     */
    private final int SELECT_INDEX_CHAT_MSG_WHAT = 1003;
    /**
     * Handler message code for an older page, which is put before the rows already shown.
     */
    private final int SELECT_HISTORY_CHAT_MSG_WHAT = 1004;
    /**
     * Offset of the oldest row loaded so far; 0 means nothing older is left, so the scroll
     * listener does no more loading. Example: with 40 rows the first load sets 25, the next page
     * sets 10, the one after sets 0.
     */
    private int mCurrentRecord = 0; // 当前写到了第几条数据
    private ListView mListView;
    private EditText mEditText;
    private Chat mChat;
    private ChatMessageListAdapter mChatMessageListAdapter;
    private RelativeLayout mLoadingLayout;
    private ImageView mLoadingAnimImg;
    private AnimationDrawable mLoadingAnimDraw;
    private BigTableInformation mBigTableInformation;

    /**
     * Set by the scroll listener before a page load starts and cleared when the result is handled,
     * so a second idle scroll at the top cannot start a load that overlaps.
     */
    private boolean historyDataFetching = false;
    /**
     * Name of this conversation's message table, taken from mBigTableInformation in parserIntent
     * and used by every table query.
     */
    private String tableName;
    private DisplayImageOptions mNativeImageDisplayImageOptions;
    private DisplayImageOptions mGoodsImageDisplayImageOptions;

    public static final String EXTRA_STORE_NAME = "extra_store_name";
    public static final String EXTRA_JID = "extra_jid";
    public static final String EXTRA_GOODS_PARAMS = "extra_goods_params";

    /**
     * Filled from EXTRA_GOODS_PARAMS only when the intent carries it.
     */
    private GoodsParams mGoodsParams;

    private String mStoreName;// 店铺名称
    private String mJId = null;// 对应的chatId

    /**
     * Serializable so it can travel in an Intent and be read back with getSerializableExtra.
     */
    public static class GoodsParams implements Serializable {// 底部商品参数
        public String goodstitle;// 底部商品名称
        public String goodsPrice;// 底部商品价格
        public String goodsBuyCount;// 底部商品购买数量
        public String goodsUrl;// 底部商品图片地址
        public String goodsId;// 底部商品ID
    }

    /**
     * Touching the list hides the keyboard and the extra panel, then turns off transcript mode so
     * new items don't pull the view down while the user reads. It returns false so the list still
     * scrolls.
     */
    private OnTouchListener mListViewOnTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {// 点击ListView关闭输入法等操作
            ChatTools.setInputShow(false, getApplicationContext(), mEditText);
            doEditEvent();
            mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
            return false;
        }
    };

    /**
     * Created on the main thread as a field, so handleMessage runs there and may touch the adapter
     * and views that the worker threads must not touch.
     */
    Handler mChatRecordHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SELECT_INDEX_CHAT_MSG_WHAT:
                    // A null list means the table was empty, so the adapter is left alone.
                    ArrayList<MsgBean> msgBeans = (ArrayList<MsgBean>) msg.obj;
                    if (msgBeans != null) {
                        mChatMessageListAdapter.add(msgBeans);
                        mChatMessageListAdapter.notifyDataSetChanged();
                        mListView.setSelection(mChatMessageListAdapter
                                .getCount() - 1);
                    }
                    break;
                case SELECT_HISTORY_CHAT_MSG_WHAT:
                    ArrayList<MsgBean> hisMsgBeans = (ArrayList<MsgBean>) msg.obj;
                    if (hisMsgBeans != null && hisMsgBeans.size() > 0) {
                        // Older rows go in at index 0; selecting position size with a 25 px top
                        // offset keeps the row that was on top in place instead of jumping.
                        mChatMessageListAdapter.add(hisMsgBeans, 0);
                        mChatMessageListAdapter.notifyDataSetChanged();
                        mListView.setSelectionFromTop(hisMsgBeans.size(), 25);
                    }
                    // Runs even when the page is null or empty, so the spinner always stops and
                    // paging can be tried again.
                    mLoadingLayout.setVisibility(View.GONE);
                    mLoadingAnimDraw.stop();
                    historyDataFetching = false;
                    break;
                default:
                    break;
            }

        };
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        mListView = (ListView) findViewById(R.id.chat_message_listView);

        findViewById(R.id.open_close_button).setOnClickListener(this);
        mEditText = (EditText) findViewById(R.id.input_message_edittext);
        mEditText.setOnClickListener(mEditOnClickListener);
        mEditText.setOnTouchListener(mEditOnTouchListener);
        findViewById(R.id.send_message_button).setOnClickListener(this);


        findViewById(R.id.take_picture_layout).setOnClickListener(this);
        findViewById(R.id.get_picture_layout).setOnClickListener(this);

        mListView.setOnScrollListener(mListViewOnScrollListener);// 滚动监听,加载历史数据
        mListView.setOnTouchListener(mListViewOnTouchListener);// 点击ListView事件监听。

        mLoadingLayout = (RelativeLayout) findViewById(R.id.chat_loading_layout);
        mLoadingAnimImg = (ImageView) findViewById(R.id.chat_loading_img);
        // The loading image's background must be an AnimationDrawable, or this cast fails.
        mLoadingAnimDraw = (AnimationDrawable) mLoadingAnimImg
                .getBackground();

        mNativeImageDisplayImageOptions = new DisplayImageOptions.Builder()
                .cacheOnDisk(true).build();

        //加载默认空图
        mGoodsImageDisplayImageOptions = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .showImageForEmptyUri(R.drawable.default_img_middle)
                .showImageOnLoading(R.drawable.default_img_middle)
                .showImageOnFail(R.drawable.default_img_middle).build();

        // The rest of the setup depends on the intent, so it is shared with onNewIntent.
        parserIntent(getIntent());
    }

    /**
     * When the activity is reused for another intent, parserIntent builds a new adapter and resets
     * the paging offset.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        parserIntent(intent);
    }

    /**
     * Sends the user to login when nobody is signed in. A pushed intent whose "to" extra differs
     * from the signed-in chat user goes to the room list instead. In every other case it binds
     * this screen to the conversation given by EXTRA_JID.
     */
    private void parserIntent(Intent intent) {
        if (MyApplication.getInstance().getCurrentUser() == null) {
            Intent mIntent = new Intent(this, LoginActivity.class);
            startActivity(mIntent);
            finish();
        } else {
            if (intent.hasExtra("to")) {// 当前推送聊天用户为并非当前登录用户;退出到聊天室列表

                String to = intent.getStringExtra("to");

                if (!MyApplication.getInstance().getCurrentUser().getChatUser()
                        .equals(to)) {

                    Intent roomListIntent = new Intent(this, ChatRoomListActivity.class);
                    startActivity(roomListIntent);
                    finish();
                    return;
                }
            }
            // Both the table lookup and the chat session are keyed by this JID.
            mJId = intent.getStringExtra(EXTRA_JID);
            //查看是否存在大表
            mBigTableInformation = ChatDBHelper.getInstance().getOrCreateBigTableInformation(true, mJId);
            //获取店铺名称
            mStoreName = mBigTableInformation.getUserName();
            //生成聊天列表
            mChatMessageListAdapter = new ChatMessageListAdapter(this,mBigTableInformation);
            //加载适配器
            mListView.setAdapter(mChatMessageListAdapter);
            tableName = mBigTableInformation.getMsgTable();
            // Reset before the first load because selectChatHistoryList reads it as the start
            // offset when there are fewer than 15 rows.
            mCurrentRecord = 0;
            selectChatHistoryList();//查询历史聊天记录

            // With no TCP client mChat stays null, so text sends show a failure tip and image
            // sends are marked failed.
            if (MyApplication.getInstance().getTcpChatClient() != null) {
                mChat = MyApplication.getInstance().getTcpChatClient()
                        .enterOrCreateChat(mJId);
            }
            if (intent.hasExtra(EXTRA_GOODS_PARAMS)) {
                mGoodsParams = (GoodsParams) intent
                        .getSerializableExtra(EXTRA_GOODS_PARAMS);
            }
            initTitle();
        }
    }

    /**
     * Shows the back arrow and puts the store name, taken from the conversation record, in the
     * title.
     */
    private void initTitle() {
        ImageView backView = (ImageView) findViewById(R.id.top_head_left_imageView);
        backView.setImageResource(R.drawable.back_button);
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(this);

        TextView titleView = (TextView) findViewById(R.id.top_head_middle_textView);
        titleView.setText(mStoreName);
        titleView.setVisibility(View.VISIBLE);
    }

    /**
     * @功能：查询聊天记录
     */
    private void selectChatHistoryList() {
        // Counts the rows and loads either all of them or the newest 15. Example: 40 rows sets
        // mCurrentRecord to 25 and reads 15 rows from offset 25; 8 rows reads 8 rows from offset 0
        // and leaves the offset at 0, so no paging follows. The result, even null, is posted to
        // the handler.
        Thread selectIndexMsg = new Thread() {

            @Override
            public void run() {
                int count = ChatDBHelper.getInstance().selectChatMsgCount(
                        tableName);
                ArrayList<MsgBean> historyMsg = null;
                if (count > 0) {
                    if (count < COUNT_RECORD_NUM) {
                        historyMsg = ChatDBHelper.getInstance()
                                .selectChatMsgByTableName(tableName,
                                        mCurrentRecord, count);
                    } else {
                        mCurrentRecord = count - COUNT_RECORD_NUM;
                        historyMsg = ChatDBHelper.getInstance()
                                .selectChatMsgByTableName(tableName,
                                        mCurrentRecord, COUNT_RECORD_NUM);
                    }

                }
                // 更新UI
                Message msg = mChatRecordHandler
                        .obtainMessage(SELECT_INDEX_CHAT_MSG_WHAT);
                msg.obj = historyMsg;
                mChatRecordHandler.sendMessage(msg);
            }
        };
        selectIndexMsg.start();
    }

    /**
     * Subscribes to incoming chat messages and UI refresh events by their action names once
     * creation is finished; onDestroy removes both.
     */
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        MessageObserver.getInstance().registerObserver(mChatMsgObserver,
                new ObserverFilter("action_chat_message"));
        MessageObserver.getInstance().registerObserver(mRefreshUiObserver,
                new ObserverFilter("action_refresh_ui_message"));
    }

    private OnClickListener mEditOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            doEditEvent();
        }
    };

    /**
     * Always-scroll transcript mode keeps the newest message in view while the keyboard opens. It
     * returns false so the EditText still gets focus and the caret.
     */
    private OnTouchListener mEditOnTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: // 按下事件发生后执行代码的区域
                    doEditEvent();
                    break;
                case MotionEvent.ACTION_MOVE: // 移动事件发生后执行代码的区域
                    doEditEvent();
                    break;
                default:
                    break;
            }
            return false;
        }
    };

    /**
     * Hides the extra panel (camera and album buttons) whenever the input or the list is touched.
     */
    private void doEditEvent() {
        findViewById(R.id.more_operate_layout).setVisibility(View.GONE);
    }

    /**
     * Only redraws and scrolls to the end; the data changes are made by whoever posts the event.
     */
    Observer mRefreshUiObserver = new Observer() {

        @Override
        public void notifyChanged(Object object) {
            mChatMessageListAdapter.notifyDataSetChanged();
            mListView.setSelection(mChatMessageListAdapter.getCount() - 1);
        }
    };

    /**
     * Records which conversation is in front while the screen is visible; onPause clears it.
     */
    protected void onResume() {
        MyApplication.getInstance().setmCurrentJId(mJId);
        super.onResume();
    }

    protected void onDestroy() {
        super.onDestroy();
        MessageObserver.getInstance().unregisterObserver(mChatMsgObserver);
        MessageObserver.getInstance().unregisterObserver(mRefreshUiObserver);
    }

    /**
     * Clears the unread count before the current JID is cleared, so this conversation's messages
     * count as read up to leaving.
     */
    public void onPause() {
        super.onPause();
        setUnReadMsgCountByGroupId();// 将未读数设置为0
        MyApplication.getInstance().setmCurrentJId(null);
    }

    /**
     * @功能：将未读消息设置成0
     */
    private void setUnReadMsgCountByGroupId() {
        if (mBigTableInformation != null) {
            mBigTableInformation.setUnReadCount(0);
            new Thread () {
                public void run() {
                    ChatDBHelper.getInstance().updateMsgUnReadStateByTable(
                            mBigTableInformation.getMsgTable(), true);
                }
            }.start();
        }
    }


    /**
     * Messages from other conversations are ignored; only those whose jId matches this screen's
     * mJId are appended and scrolled to.
     */
    Observer mChatMsgObserver = new Observer() {

        @Override
        public void notifyChanged(Object object) {
            MsgBean msgBean = (MsgBean) object;
            if (msgBean.getjId().equals(mJId)) {// 只插入当前聊天对象的消息
                mChatMessageListAdapter.add(msgBean);
                mChatMessageListAdapter.notifyDataSetChanged();
                mListView.setSelection(mChatMessageListAdapter.getCount() - 1);
            }
        }
    };

    @Override
    public void onClick(View v) {
        if (R.id.send_message_button == v.getId()) {
            // Input is trimmed, so whitespace alone counts as empty and shows the empty-message
            // tip.
            String inputMessage = mEditText.getText().toString().trim();
            if (!TextUtils.isEmpty(inputMessage)) {
                // Without a chat session, nothing is stored or shown; the user only sees a failure
                // tip.
                if (mChat != null) {
                    MsgBean msgBean = createNewMessage(inputMessage, 0);
                    sendMessage(msgBean);
                } else {
                    Tools.showTips(this, getString(R.string.send_message_fail));
                }
            } else {
                Tools.showTips(this, getString(R.string.send_message_null));
            }
        } else if (R.id.take_picture_layout == v.getId()) {// change to take picture
            takePicture();
        } else if (R.id.get_picture_layout == v.getId()) {// change to photo albums
            // 从相册中获得图片
            FileUtils.selectPicture(this);
        } else if (R.id.open_close_button == v.getId()) {// change to other
            // Toggles the extra panel; opening it hides the keyboard so the two don't overlap.
            if (findViewById(R.id.more_operate_layout).getVisibility() == View.VISIBLE) {
                findViewById(R.id.more_operate_layout).setVisibility(View.GONE);
            } else {
                findViewById(R.id.more_operate_layout).setVisibility(
                        View.VISIBLE);
                ChatTools.setInputShow(false, getApplicationContext(), mEditText);// 关闭键盘
            }
        } else if (v.getId() == R.id.top_head_left_imageView) {// back
            finish();
        }
    }

    /**
     * Request code that onActivityResult matches to recognise a camera result.
     */
    private static final int SELECT_TAKE_PHOTO = 1002;
    /**
     * Asks the camera app to write the full-size photo to the fixed file from getFile;
     * onActivityResult reads the same path back, so both must use getFile.
     */
    private void takePicture() {
        Uri imageUri = Uri.fromFile(getFile());
        Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
        // 添加指定路径
        getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        getImageByCamera.putExtra("orientation", 0);
        startActivityForResult(getImageByCamera, SELECT_TAKE_PHOTO);// 启动摄像
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            Uri selectedImageUri;
            if (requestCode == FileUtils.SELECT_PICTURE) {// 从相册选择图片
                selectedImageUri = data.getData();
                new DoPictureTask().execute(selectedImageUri);
            } else if (requestCode == SELECT_TAKE_PHOTO) {// 拍摄图片
                selectedImageUri = Uri.fromFile(getFile());
                new DoPictureTask().execute(selectedImageUri);
            }
        }
    }

    /**
     * 获取图片后处理并上传
     */
    private class DoPictureTask extends AsyncTask<Uri, Integer, Object[]> {
        @Override
        protected Object[] doInBackground(Uri... params) {
            return doImageSendToServer(params[0]);

        }

        @Override
        protected void onPostExecute(Object[] results) {
            if (results == null) {
                Tools.showTips(ChatActivity.this, getString(R.string.chat_get_photo_fail));
            } else {
                MsgBean msgBean = createNewMessage((String) results[0], 1);
                uploadFileImage((byte[]) results[1], msgBean);
            }
        }
    }

    private class RetrySendDoPictureTask extends
            AsyncTask<String, Integer, byte[]> {

        private MsgBean msgBean;

        public RetrySendDoPictureTask(MsgBean msgBean) {
            this.msgBean = msgBean;
        }

        @Override
        protected byte[] doInBackground(String... params) {
            Bitmap bitmap = ImageLoader.getInstance().loadImageSync(params[0],
                    mNativeImageDisplayImageOptions);
            return ChatTools.bitmap2Bytes(bitmap);
        }

        @Override
        protected void onPostExecute(byte[] results) {
            if (results == null) {
                Tools.showTips(ChatActivity.this, getString(R.string.chat_get_photo_fail));
            } else {
                uploadFileImage(results, msgBean);
            }
        }
    }

    private Object[] doImageSendToServer(Uri selectedImageUri) {
        String[] results = FileUtils.getPath(this, selectedImageUri);
        if (results != null) {
            try {// 对图片进行处理
                String filePath = FileUtils.processPicture(this, results[0],
                        System.currentTimeMillis() + FILE_NAME, results[1],
                        QUALITY);
                String newFilePath = "file://" + filePath;
                Bitmap bitmap = ImageLoader.getInstance().loadImageSync(
                        newFilePath, mNativeImageDisplayImageOptions);
                ImageLoader.getInstance().getDiskCache()
                        .save(newFilePath, bitmap);
                File file = new File(filePath);
                if (file.exists()) {
                    file.delete();
                }
                return new Object[]{newFilePath,
                        ChatTools.bitmap2Bytes(bitmap)};
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private void uploadFileImage(final byte[] data, final MsgBean msgBean) {

        // Covers a bitmap that could not be turned into bytes.
        if (data == null) {
            Tools.showTips(ChatActivity.this, getString(R.string.chat_get_photo_fail));
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("method", "upload");
        params.put("sessionId", MyApplication.getInstance().getCurrentUser().getSessionId());

        // The file is sent as the text "jpg@" followed by the Base64 of the JPEG bytes, along with
        // the upload method name and the user's session id.
        HttpRestClient.uploadFileHttp(Config.PATH, params, "file",
                "jpg@" + Base64.encodeToString(data, Base64.DEFAULT),
                new JSONHttpResponseHandler(UploadFileResponse.class) {
                    @Override
                    public void onSuccess(HttpBaseResponse object) {
                        UploadFileResponse response = (UploadFileResponse) object;
                        if (response != null) {
                            if (response.getCode() == null
                                    || response.getCode().equals("")) {// 返回成功
                                String imgUrl = response.getText();
                                String path = "http://" + imgUrl;

                                msgBean.setMsg(imgUrl);
                                try {
                                    Bitmap bitmap = BitmapFactory
                                            .decodeByteArray(data, 0,
                                                    data.length);
                                    // Caches the uploaded bytes under the image's thumbnail key,
                                    // so the sent picture shows without being downloaded again.
                                    // Cache and out-of-memory errors are only logged and do not
                                    // stop the send.
                                    ImageLoader
                                            .getInstance()
                                            .getDiskCache()
                                            .save(ChatTools
                                                    .getThumbnailImageUrl(ChatTools
                                                            .getImageUrlByHost(path)),
                                                    bitmap);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (OutOfMemoryError e) {
                                    e.printStackTrace();
                                }
                                // Rows are matched by the message's server id, which is also the
                                // packet id of the message sent next.
                                ChatDBHelper.getInstance().updateMsgByOwn(
                                        tableName, path, msgBean.getServerId());
                                ChatActivity.this.sendMessage(msgBean);
                            } else {// 上传失败
                                Tools.showTips(ChatActivity.this, response.getMessage());
                            }

                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Throwable error) {
                        // A network failure marks the message failed (state 2) in memory only, so
                        // a retry can start again from it.
                        msgBean.setSendState(2);
                        mChatMessageListAdapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * Type 0 is text and 1 is an image. The message starts as pending (state 0) and read, and it
     * carries the signed-in user's chat name as jId. A fresh Smack packet id is its key for later
     * state updates. It is stored, shown and scrolled to before sending; the input is cleared only
     * for text.
     */
    private MsgBean createNewMessage(String inputMessage, int type) {
        MsgBean msgBean = new MsgBean();
        msgBean.setMsg(inputMessage);
        msgBean.setMsgType(type);
        msgBean.setSendState(0);
        msgBean.setTimeStamp(System.currentTimeMillis());
        msgBean.setjId(MyApplication.getInstance().getCurrentUser().getChatUser());
        msgBean.setRead(true);
        msgBean.setServerId(new org.jivesoftware.smack.packet.Message().getPacketID());
        // Records this message as the conversation's latest in the record from
        // getOrCreateBigTableInformation, while the row is inserted into the table named by
        // mBigTableInformation.
        BigTableInformation bigTableInformation = ChatDBHelper.getInstance().getOrCreateBigTableInformation(true, mJId);
        bigTableInformation.setLatestMsgBean(msgBean);
        long result = ChatDBHelper.getInstance().insertChatMsg(msgBean, mBigTableInformation.getMsgTable());
        log.d("insert message resut: " + result);
        mChatMessageListAdapter.add(msgBean);
        mChatMessageListAdapter.notifyDataSetChanged();
        mListView.setSelection(mChatMessageListAdapter.getCount() - 1);
        if (type == 0) {
            mEditText.setText("");
        }
        return msgBean;
    }

    /**
     * Builds a Smack message from the signed-in user's chat name to mJId. It reuses the stored
     * server id as the packet id, so table updates by that id hit the same row. An extension
     * carries the message type, shop logo, real name, and shop name, or merchant name when there
     * is no shop name.
     */
    private void sendMessage(MsgBean msgBean) {
        org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
        message.setFrom(MyApplication.getInstance().getCurrentUser()
                .getChatUser()
                + "@"
                + "chat.shop.example"
                + "/Smack");
        message.setTo(mJId);
        message.setBody(msgBean.getMsg());
        message.setPacketID(msgBean.getServerId());
        String photoUrl = MyApplication.getInstance().getCurrentUser()
                .getShopLogo();
        String userName = MyApplication.getInstance().getCurrentUser()
                .getRealName();
        String shopName = MyApplication.getInstance().getCurrentUser()
                .getShopName();
        String merchantName = MyApplication.getInstance().getCurrentUser()
                .getMerchantName();
        message.addExtension(new BodyExtensionElement(msgBean.getMsgType(),
                photoUrl, userName, shopName == null ? merchantName : shopName));
        try {
            // Only NotConnectedException is caught. It marks the message as failed (state 2) both
            // in memory and in the table, so it can be retried. A missing chat counts as not
            // connected.
            if (mChat == null) {
                throw new SmackException.NotConnectedException();
            }
            mChat.sendMessage(message);
            // State 1 means sent, and it is also saved to the table so the status is kept after a
            // reload.
            msgBean.setSendState(1);
            boolean result = ChatDBHelper.getInstance().updateMsgStateByOwn(
                    mBigTableInformation.getMsgTable(),
                    msgBean.getServerId(), 1);
            Log.d("Smack_Activity_Log", "the result: " + result);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
            msgBean.setSendState(2);
            boolean result = ChatDBHelper.getInstance().updateMsgStateByOwn(
                    mBigTableInformation.getMsgTable(),
                    msgBean.getServerId(), 2);
            Log.d("Smack_Activity_Log", "the result: " + result);
        }
        // Runs after both success and failure, so the status shown always matches the state just
        // set.
        mChatMessageListAdapter.notifyDataSetChanged();
        mListView.setSelection(mChatMessageListAdapter.getCount() - 1);
    }

    /**
     * 重试发送
     *
     * @param msgBean
     */
    public void retrySendMessage(MsgBean msgBean) {
        msgBean.setSendState(0);
        mChatMessageListAdapter.notifyDataSetChanged();
        if (msgBean.getMsgType() == 0) {
            sendMessage(msgBean);
        } else if (msgBean.getMsgType() == 1) {
            if (!msgBean.getMsg().contains("file://")) {
                // 发送网络图片
                sendMessage(msgBean);// 拍照或网络图片
            } else {
                new RetrySendDoPictureTask(msgBean).execute(msgBean.getMsg());
            }
        }
    }

    /**
     * Always returns the same test.jpg in the external storage root, so each capture overwrites
     * the one before.
     */
    private File getFile() {
        File file = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath());
        if (!file.exists()) {// 如果目录不存在，则创建一个目录
            file.mkdir();
        }

        return new File(file, "/test.jpg");

    }

    private ArrayList<String> findAllImageMsgListUrl() {
        ArrayList<MsgBean> msgBeans = mChatMessageListAdapter.getMsgBeans();
        ArrayList<String> urls = new ArrayList<String>();
        for (MsgBean msgBean : msgBeans) {
            if (msgBean.getMsgType() == 1) {
                urls.add(msgBean.getMsg());
            }
        }
        return urls;
    }

    /**
     * Starts loading an older page when scrolling stops with the first row visible. It does
     * nothing while a load is running or once mCurrentRecord is 0. The result is posted 500 ms
     * late, so the loading animation is seen even when the read is fast.
     */
    private OnScrollListener mListViewOnScrollListener = new OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (historyDataFetching || mCurrentRecord == 0) {
                return;
            }
            // 加载更多功能的代码
            if (scrollState == SCROLL_STATE_IDLE) {
                if (view.getFirstVisiblePosition() == 0) {
                    historyDataFetching = true;
                    mLoadingLayout.setVisibility(View.VISIBLE);
                    mLoadingAnimDraw.start();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ArrayList<MsgBean> hisData = fetchChatRecord();

                            Message msg = new Message();
                            msg.obj = hisData;
                            msg.what = SELECT_HISTORY_CHAT_MSG_WHAT;
                            mChatRecordHandler.sendMessageDelayed(msg, 500);

                        }
                    }).start();

                }

            }

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {

        }
    };

    /**
     * Moves mCurrentRecord back one page on the worker thread and reads that page. Example: from
     * 25 it sets 10 and reads 15 rows from offset 10; from 10 it sets 0 and reads the last 10 rows
     * from offset 0. With 0 it returns null, and the handler then hides the spinner.
     */
    private ArrayList<MsgBean> fetchChatRecord() {
        ArrayList<MsgBean> historyMsg;
        int leftRecord = mCurrentRecord;
        if (mCurrentRecord <= 0) {
            historyDataFetching = false;
            return null;
        } else {
            if (leftRecord > COUNT_RECORD_NUM) {
                mCurrentRecord = leftRecord - COUNT_RECORD_NUM;
                historyMsg = ChatDBHelper.getInstance()
                        .selectChatMsgByTableName(tableName, mCurrentRecord,
                                COUNT_RECORD_NUM);
            } else {
                mCurrentRecord = 0;
                // 只取剩余未加载的记录，避免与已显示的记录重复
                historyMsg = ChatDBHelper.getInstance()
                        .selectChatMsgByTableName(tableName, mCurrentRecord,
                                leftRecord);
            }
            return historyMsg;
        }
    }
}
