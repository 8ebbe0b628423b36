/*
 * Holds process-wide state: a static instance, activities registered for exit(), an order list,
 * the chat client, the conversation list and the logged-in user. onCreate sets up MessageObserver
 * and the image loader, then registers a connectivity receiver. connectChatServer must run first
 * to create the chat client, and only then can the receiver restart that client after the network
 * returns. sign builds request signatures from a parameter map and a secret.
 */
package cn.com.welnelio.merchant;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.com.welnelio.merchant.chat.BigTableInformation;
import cn.com.welnelio.merchant.chat.ChatDBHelper;
import cn.com.welnelio.merchant.chat.TCPSocket;
import cn.com.welnelio.merchant.chat.TcpChatClient;
import cn.com.welnelio.merchant.entity.Order;
import cn.com.welnelio.merchant.entity.User;
import cn.com.welnelio.merchant.observer.MessageObserver;
import cn.com.welnelio.merchant.util.Logger;

import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 程序类
 *
 */
public class MyApplication extends Application {
    public static String type = "sale";
    
    private ArrayList<Order> orderList = new ArrayList<Order>();
    
    public void addActivity(Activity act) { 
        mList.add(act); 
    } 
    /**
     * Finishes each registered non-null activity. A throw from one finish is caught outside the
     * loop, so the activities after it are not finished.
     */
    public void exit() { 
        try {
            for (Activity at : mList) { 
                if (at != null) {
                    at.finish();
                }
            } 
        } catch (Exception e) { 
            e.printStackTrace(); 
        } 
    } 
    public ArrayList<Order> getOrderList() {
		return orderList;
	}

	public void setOrderList(ArrayList<Order> orderList) {
		this.orderList = orderList;
	}
	
    
    /**
     * Assigned in onCreate, so getInstance returns null before the application has been created.
     */
    private static MyApplication mInstance = null;
    
    private Logger log = Logger.getLogger();

    //聊天服务器长连接客户端
    private TcpChatClient tcpChatClient;
    //上次通知栏响铃的时间
    private long lastPlayTime;
    //记录会话列表
    private ArrayList<BigTableInformation> bigTableInformations;
    //记录当前会话界面的用户ID
    private String mCurrentJId = null;
    //当前登陆用户
    private User currentUser;

    @Override
    public void onCreate() {
        super.onCreate();
        
       System.out.println("app--inint");
        mInstance = this;
        System.out.println("app--inint");

        MessageObserver.getInstance();

        initImageLoader(this);

        //网络连接恢复时重新连接聊天服务器
        registerReceiver(mConnectivityChanged, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
    /**
     * The new client is stored before the thread starts, so getTcpChatClient returns it at once.
     * The thread loads conversations from ChatDBHelper before starting, so the list is filled
     * before the connection begins. It starts whatever client the field holds at that moment.
     */
    public void connectChatServer() {
        TcpChatClient tcpChatClient = new TcpChatClient(MyApplication.this);
        setTcpChatClient(tcpChatClient);
        new Thread(new Runnable() {
            @Override
            public void run() {
                initBigTableData();
                //连接服务器
                MyApplication.this.tcpChatClient.start();
            }
        }).start();
    }

    /**
     * Dropping the list makes lookups return null and the unread count 0 until connectChatServer
     * reloads it.
     */
    public void disConnection() {
        bigTableInformations = null;
        if (tcpChatClient != null) {
            tcpChatClient.disConnection();
        }
    }

    /**
     * A match needs both the privacy flag and the jId, so a private chat and a group with the same
     * id are separate entries. The first match is returned. A null jId throws once an entry with
     * that flag is reached.
     */
    public BigTableInformation findBigTableInformationByGroupId(boolean isPrivate,String jId) {
        if (bigTableInformations != null) {
            for (BigTableInformation bigTableInformation: bigTableInformations) {
                if (bigTableInformation.isPrivate() == isPrivate) {
                    if (jId.equals(bigTableInformation.getjId())) {
                        return bigTableInformation;
                    }
                }
            }
        }
        return null;
    }

    private void initBigTableData() {
        bigTableInformations = ChatDBHelper.getInstance().selectAllChatRooms();
    }

    private BroadcastReceiver mConnectivityChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // A missing NetworkInfo counts as not connected.
            boolean hasConnectivity = info != null && info.isConnected() ? true : false;
            // A reconnect happens only with a logged-in user and an existing client, and only from
            // the INIT state. Other states are left to the client.
            if (hasConnectivity && currentUser != null) {
                if (tcpChatClient != null) {
                    log.i("Connectivity changed: connected=" + hasConnectivity);
                    TCPSocket.ConnectState connectState = tcpChatClient.getmConnectState();
                    if (connectState == TCPSocket.ConnectState.INIT) {
                        log.i("the tcp connect state: " + connectState);
                        tcpChatClient.start();
                    }
                }
            }
        }
    };

    public static MyApplication getInstance() {
        return mInstance;
    }
    
    private List<Activity> mList = new LinkedList<Activity>();

    /**
     * Three lowered-priority threads serve requests newest-first (LIFO). Memory is capped at 50 MB
     * (52,428,800 bytes) through an LRU cache, and disk at 300 MB and 1000 files.
     */
    private void initImageLoader(Context context) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .memoryCache(new LruMemoryCache(50 * 1024 * 1024))
                .memoryCacheSize(50 * 1024 * 1024)
                .diskCacheSize(300 * 1024 * 1024)
                .diskCacheFileCount(1000)
                .build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
    }

    /**
     * Sums each conversation's unread count. The result is 0 when the list has not been loaded or
     * was cleared.
     */
    public int getUnReadMsgCount() {
        int unReadCount = 0;
        ArrayList<BigTableInformation> bigTableInformations = getBigTableInformations();
        if (bigTableInformations != null) {
            for (BigTableInformation bigTableInformation: bigTableInformations) {
                unReadCount += bigTableInformation.getUnReadCount();
            }
        }
        return unReadCount;
    }

    public ArrayList<BigTableInformation> getBigTableInformations() {
        return bigTableInformations;
    }

    public void setBigTableInformations(
            ArrayList<BigTableInformation> bigTableInformations) {
        this.bigTableInformations = bigTableInformations;
    }

    public long getLastPlayTime() {
        return lastPlayTime;
    }

    public void setLastPlayTime(long lastPlayTime) {
        this.lastPlayTime = lastPlayTime;
    }

    public String getmCurrentJId() {
        return mCurrentJId;
    }

    public void setmCurrentJId(String mCurrentJId) {
        this.mCurrentJId = mCurrentJId;
    }

    public TcpChatClient getTcpChatClient() {
        return tcpChatClient;
    }

    public void setTcpChatClient(TcpChatClient tcpChatClient) {
        this.tcpChatClient = tcpChatClient;
    }

    
    /**
     * Concatenates secret, then each name and value in sorted name order, then secret again. It
     * takes SHA-1 over the UTF-8 bytes and returns 40 uppercase hex characters. For example, {b=2,
     * a=1} with secret "s" hashes "sa1b2s". If anything throws, the digits built so far are
     * returned, which is an empty string when the digest never ran.
     */
    public static String sign(Map<String, String> paramValues, String secret) {
        StringBuilder sign = new StringBuilder();
        try {
            StringBuilder query = new StringBuilder();
            List<String> paramNameList = new ArrayList<String>(paramValues.size());
            paramNameList.addAll(paramValues.keySet());
            // Sorting makes the signature independent of the map's iteration order.
            Collections.sort(paramNameList);
            query.append(secret);
            for (String paramName : paramNameList) {
                query.append(paramName).append(paramValues.get(paramName));
            }
            query.append(secret);
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            byte[] sha1 = sha.digest(query.toString().getBytes("UTF-8"));
            //取大写...
            int len = sha1.length;
            for (int i = 0; i < len; i++) {
                //将字节以两位十六进制形式输出
                int k = sha1[i] & 0xFF;
                String hexStr = Integer.toHexString(k);
                // Pads single-digit values: 10 gives "a", written as "0A", so every byte takes
                // exactly two characters.
                if (hexStr.length() == 1) {
                    sign.append("0");
                }
                sign.append(hexStr.toUpperCase());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sign.toString();
    }

    public void setCurrentUser(User currentUser) {
        this.currentUser = currentUser;
    }
    public User getCurrentUser() {
        return currentUser;
    }

}
