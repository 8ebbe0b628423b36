/*
 * Defines the local chat-session table and the bean that holds one row of it in memory. The string
 * constants name the table, its columns and the prefixes for message tables, and
 * CREATE_CHAT_ROOM_TB_SQL joins them into a single CREATE TABLE statement. The private fields and
 * their getters and setters carry one session: shop identity, description, mute setting, draft,
 * private flag and the name of that session's message table. Two fields, the unread count and the
 * latest message, have no column in the statement and are filled in by other code.
 */
package cn.com.welnelio.merchant.chat;

import java.io.Serializable;

public class BigTableInformation implements Serializable {
    public static final String TB_CHAT_ROOM = "chat_room_table";// 会话表

    public static final String PUBLIC_ROOM_TAG = "PU_";// 公用消息表

    public static final String PRIVATE_ROOM_TAG = "PR_";// 私有消息表

    public static final String ID = "id";// 序列号

    public static final String SHOP_NAME = "shop_name";// 店名

    public static final String MSG_TABLE = "msg_table";// 会话头表名

    public static final String DESC = "desc";// 描述

    public static final String JID = "jid";// 序列号

    public static final String SETUP = "setup";// 消息免打扰

    public static final String TIME_STAMP = "time_stamp";// 添加时间戳

    public static final String DRAFT = "draft";// 草稿

    public static final String ISPRIVATE = "isprivate";// 标识是否为私有会话

    public static final String SHOP_LOGO = "shop_logo"; //商家头像

    public static final String USER_NAME = "user_name"; //商家用户名

    /**
     * The composite key (jid, isprivate) lets one jid hold two rows, one per value of isprivate,
     * so a public and a private session with the same partner can coexist. A second insert with
     * the same jid and the same isprivate breaks the key. Inserts that omit setup get 0, and
     * inserts that omit isprivate get 1.
     */
    public static final String CREATE_CHAT_ROOM_TB_SQL = "CREATE TABLE "
            + TB_CHAT_ROOM
            + "( "
            + JID
            + " INTEGER , "
            + SHOP_LOGO + " TEXT,"
            + SHOP_NAME + " TEXT,"
            + USER_NAME + " TEXT,"
            + MSG_TABLE
            + " TEXT,"
            + DESC
            + " TEXT,"
            + SETUP
            + "" +
            " INTEGER DEFAULT 0, "
            + TIME_STAMP
            + " TIMESTAMP, "
            + DRAFT
            + " TEXT, "
            + ISPRIVATE
            + " INTEGER DEFAULT 1,PRIMARY KEY(jid,isprivate));";

    private String shopName;// 店名
    private String shopLogo;// 商家头像
    private String userName;//商家用户名
    private String desc;// 描述
    /**
     * Held as a String, but the jid column is declared INTEGER, so the text must stay numeric for
     * the two to match.
     */
    private String jId;// ID
    private int setup;// 消息免打扰
    /**
     * An int in seconds or a similar unit, while the column is declared TIMESTAMP; conversion
     * between them is left to the code that reads and writes rows.
     */
    private int timeStamp;// 添加时间戳
    private String draft;// 草稿
    /**
     * Not a table column. It is set from outside, for example after counting unread rows in
     * msgTable.
     */
    private int unReadCount; // 未读数

    /**
     * Names the per-session message table that the msg_table column points to.
     */
    private String msgTable;// 消息会话表名

    /**
     * Stored in the isprivate INTEGER column, so it must be mapped to and from 0 or 1 when rows
     * are read or written.
     */
    private boolean isPrivate;// 是否为私有会话标识

    /**
     * Not stored in the table. It lets a session list show the last message next to the session
     * data.
     */
    private MsgBean latestMsgBean;

    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public int getUnReadCount() {
        return unReadCount;
    }

    public void setUnReadCount(int unReadCount) {
        this.unReadCount = unReadCount;
    }

    public int getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(int timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getMsgTable() {
        return msgTable;
    }

    public void setMsgTable(String msgTable) {
        this.msgTable = msgTable;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public void setPrivate(boolean aPrivate) {
        isPrivate = aPrivate;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public MsgBean getLatestMsgBean() {
        return latestMsgBean;
    }

    public void setLatestMsgBean(MsgBean latestMsgBean) {
        this.latestMsgBean = latestMsgBean;
    }

    public int getSetup() {
        return setup;
    }

    public void setSetup(int setup) {
        this.setup = setup;
    }

    public String getDraft() {
        return draft;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

    public String getjId() {
        return jId;
    }

    public void setjId(String jId) {
        this.jId = jId;
    }

    public String getShopLogo() {
        return shopLogo;
    }

    public void setShopLogo(String shopLogo) {
        this.shopLogo = shopLogo;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
