/*
 * Stores one user's chat data in a SQLite file: a chat_room_table row per conversation, keyed by
 * jid and private flag, and a separate message table per conversation named PR_ or PU_ plus the
 * jid. The single shared instance needs init before any other call, because init sets the
 * application, the file name and the open helper that every query goes through. A conversation is
 * first looked up in the application's in-memory list, and its table and room row are created only
 * when it is missing. Messages are then inserted, paged, counted, marked read and updated by
 * server id. jid values pass through Tools.encode on write and Tools.decode on read, and SQLite
 * errors are caught and printed, so each method falls back to its default result.
 */
package cn.com.welnelio.merchant.chat;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import cn.com.welnelio.merchant.MyApplication;
import cn.com.welnelio.merchant.util.Logger;
import cn.com.welnelio.merchant.util.Tools;

import java.util.ArrayList;

public class ChatDBHelper {

	/**
	 * Schema version handed to SQLiteOpenHelper; onUpgrade has an empty body, so raising this
	 * number changes no existing table.
	 */
	private static final int DB_VERSION = 1;

	/**
	 * Set by init from the user id, so each user gets a separate database file.
	 */
	private String mDataBaseName; // 数据库文件名

	/**
	 * Created in init; every database method dereferences it, so calling them before init throws
	 * NullPointerException.
	 */
	private SQLiteHelper mSQLiteHelper;

	/**
	 * Holds the in-memory list of BigTableInformation that getOrCreate and clearChatRoomByGroupId
	 * keep in step with chat_room_table.
	 */
	private MyApplication mMallApplication;

	/**
	 * Second monitor, taken only by selectChatMsgByTableName and only while the instance lock is
	 * already held.
	 */
	private Object lock = new Object();

	/**
	 * Created eagerly at class load; the constructor does nothing, so the instance stays unusable
	 * until init runs.
	 */
	private static ChatDBHelper instance = new ChatDBHelper();

	private Logger log = Logger.getLogger();

	/**
	 * 构造函数.
	 */
	private ChatDBHelper() {
	}

	public static ChatDBHelper getInstance() {
		return instance;
	}

	/**
	 * 初始化聊天对话框存储，显示的数据库连接.
	 * 
	 * @param app
	 * @param userId
	 */
	public void init(Application app, String userId) {
		// The cast requires the passed Application to be a MyApplication, otherwise
		// ClassCastException is thrown.
		mMallApplication = (MyApplication) app;
		mDataBaseName = getDataBaseName(userId);
		// The helper's constructor reads the mMallApplication and mDataBaseName fields rather than
		// its argument, so both assignments above must come first.
		mSQLiteHelper = new SQLiteHelper(app);
	}

	/**
	 * 由userId获取数据库名.
	 * 
	 * @param userId
	 * @return 数据库名.
	 */
	private String getDataBaseName(String userId) {
		// For example, userId "42" gives 114_mall_database_42.db; a null userId is concatenated as
		// "null".
		return "114_mall_database_" + userId + ".db";
	}

	/**
	 * 将表名转为SQL中引用的标识符.
	 * 
	 * @param tableName
	 * @return 带引号的表名.
	 */
	private static String quoteTableName(String tableName) {
		// String.valueOf turns a null name into the text "null" instead of throwing.
		String name = String.valueOf(tableName);
		// Wraps the name in single quotes and doubles any embedded quote, so PR_a'b becomes
		// 'PR_a''b'; every statement and insert, update and delete call in this class passes table
		// names through here.
		return "'" + name.replace("'", "''") + "'";
	}

	/**
	 * 新建聊天记录表.
	 * 
	 * @param tableName
	 */
	private synchronized void createTable(String tableName) {
		try {
			SQLiteDatabase db = mSQLiteHelper.getWritableDatabase();
			// IF NOT EXISTS makes repeated calls for the same conversation harmless; the
			// AUTOINCREMENT local_id gives the increasing insertion order that paging and the
			// latest-message query sort by.
			String sql = "CREATE TABLE IF NOT EXISTS " + quoteTableName(tableName)
					+ " (msg TEXT, jid TEXT, msg_type INTEGER,"
					+ " remark TEXT DEFAULT NULL, send_state INTEGER DEFAULT 0,"
					+ " isread INTEGER DEFAULT 0, time_stamp TIMESTAMP,"
					+ " is_read_voice INTEGER DEFAULT 0,"
					+ "server_id TEXT,voice TEXT,img TEXT, standby TEXT, link TEXT,"
					+ "local_id INTEGER PRIMARY KEY AUTOINCREMENT);";
			db.execSQL(sql);
		} catch (SQLiteException e) {
			// The failure is only printed, so the caller carries on and later queries against the
			// missing table fail inside their own catch blocks.
			e.printStackTrace();
		}
	}

	/**
	 * 获取对应聊天记录表的表名，如果没有则新建一张并返回表名.
	 * 
	 * @param isPrivate
	 *            区分是公有还是私有
	 * @param jId
	 *            聊天室的ID
	 * @return BigTableInformation.
	 */
	public synchronized BigTableInformation getOrCreateBigTableInformation(
			boolean isPrivate, String jId) {
		BigTableInformation bigTableInformation = null;
		try {
			// The in-memory list is checked first; only when it returns null are a message table
			// and a room row created.
			bigTableInformation = mMallApplication
					.findBigTableInformationByGroupId(isPrivate, jId);
			if (bigTableInformation == null) {
				// 如果不存在则新建
				bigTableInformation = createNewBigTableInformation(isPrivate,
						jId);
				// Persists the new room row; its boolean result is not checked here.
				insertOrUpdateBigTableInformation(bigTableInformation);
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
			// Any SQLite failure along this path yields null, so callers must check the result.
			bigTableInformation = null;
		}
		return bigTableInformation;
	}

	/**
	 * 新建BigTableInformation.
	 * 
	 * @param isPrivate
	 * @param jId
	 * @return
	 */
	public BigTableInformation createNewBigTableInformation(boolean isPrivate,
			String jId) {
		BigTableInformation bigTableInformation = new BigTableInformation();
		bigTableInformation.setjId(jId);
		bigTableInformation.setUnReadCount(0);
		// 如果是私聊的表前面加"PR_"+前辍，如果是公开的表前面加"PU_"+前辍
		if (isPrivate) {
			// For example, jid "1001" gives PR_1001 here and PU_1001 for a public room, so one jid
			// can own two separate tables.
			bigTableInformation.setMsgTable("PR_" + jId);
		} else {
			bigTableInformation.setMsgTable("PU_" + jId);
		}
		bigTableInformation.setPrivate(isPrivate);
		// The table is created before the object is added to the application list; this method
		// itself never writes chat_room_table.
		String tableName = bigTableInformation.getMsgTable();
		// 初始化聊天记录表
		createTable(tableName);

		// 把新建的BigTableInformation加到application中的集合中
		if (mMallApplication.getBigTableInformations() != null) {
			// Added only when the application already has a list; no list is created here.
			mMallApplication.getBigTableInformations().add(bigTableInformation);
		}
		return bigTableInformation;
	}

	// ---------------------------------------------------
	// /////////////插入聊天数据///////////////////
	// ---------------------------------------------------

	/**
	 * 插入一条聊天记录.
	 * 
	 * @param msgBean
	 * @param tableName
	 * @return 新插入记录的行id，失败返回-1
	 */
	public synchronized long insertChatMsg(MsgBean msgBean, String tableName) {
		long result = -1;
		// A null or empty name returns -1 without opening the database.
		if (tableName == null || tableName.equals("")) {
			return result;
		}
		try {
			SQLiteDatabase db = mSQLiteHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("msg", msgBean.getMsg());
			// Stored encoded; the read methods decode it back.
			values.put("jid", Tools.encode(msgBean.getjId()));
			values.put("send_state", msgBean.getSendState());
			values.put("isread", msgBean.isRead() ? 1 : 0);
			values.put("server_id", msgBean.getServerId());
			values.put("msg_type", msgBean.getMsgType());
			values.put("time_stamp", msgBean.getTimeStamp());
			values.put("remark", msgBean.getRemark());
			values.put("voice", msgBean.getVoice());
			values.put("img", msgBean.getImg());
			values.put("link", msgBean.getLink());
			values.put("is_read_voice", msgBean.isReadVoice() ? 1 : 0);
			// insert returns the new rowid, which is local_id because an INTEGER PRIMARY KEY
			// column is SQLite's rowid alias; it returns -1 when the row cannot be inserted.
			result = db.insert(quoteTableName(tableName), null, values);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 批量插入聊天记录(针对离线记录).
	 * 
	 * @param msgBeans
	 * @param tableName
	 * @return 最后一条记录的Message id
	 */
	public synchronized String insertChatMsg(ArrayList<MsgBean> msgBeans,
			String tableName) {
		// Stays "" when nothing is inserted, including for an empty list; null is returned only
		// for a missing table name.
		String result = "";
		if (tableName == null || tableName.equals("")) {
			return null;
		}
		SQLiteDatabase db = null;
		try {
			db = mSQLiteHelper.getWritableDatabase();
			// One transaction covers the whole batch; if an exception leaves the loop,
			// setTransactionSuccessful is skipped and endTransaction rolls back every row.
			db.beginTransaction();
			for (MsgBean msgBean : msgBeans) {
				ContentValues values = new ContentValues();
				values.put("jid", Tools.encode(msgBean.getjId()));
				values.put("msg", msgBean.getMsg());
				values.put("send_state", msgBean.getSendState());
				values.put("isread", msgBean.isRead() ? 1 : 0);
				values.put("server_id", msgBean.getServerId());
				values.put("msg_type", msgBean.getMsgType());
				values.put("time_stamp", msgBean.getTimeStamp());
				values.put("remark", msgBean.getRemark());
				values.put("voice", msgBean.getVoice());
				values.put("img", msgBean.getImg());
				values.put("link", msgBean.getLink());
				values.put("is_read_voice", msgBean.isReadVoice() ? 1 : 0);
				long lResult = db.insert(quoteTableName(tableName), null, values);
				// 如果插入成功，则把数据库表中的主键设为msgBean的本地序号
				if (lResult > -1) {
					// Ends as the server id of the last row inserted; with three beans where only
					// the third fails, it is the second bean's id.
					result = msgBean.getServerId();
					// Writes the new local_id back into the caller's bean, so the list passed in
					// is modified.
					msgBean.setLocalId(lResult);
				}
				log.d("result: " + lResult);
			}

			db.setTransactionSuccessful();

		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				// Commits only when the transaction was marked successful, otherwise rolls back.
				db.endTransaction();
			}
		}
		return result;
	}

	// ----------------------------------------------------
	// /////根据表名查数据
	// ----------------------------------------------------

	/**
	 * 根据tableName分页查询聊天列表数据,offset从0开始.
	 * 
	 * @param tableName
	 * @param offset
	 * @param pageCount
	 * @return ArrayList<MsgBean>.
	 */
	public synchronized ArrayList<MsgBean> selectChatMsgByTableName(
			String tableName, int offset, int pageCount) {
		// Both the method's instance monitor and lock are held for the whole query.
		synchronized (lock) {

			Cursor cursor = null;
			try {
				SQLiteDatabase db = mSQLiteHelper.getReadableDatabase();
				// Offset and count are bound as parameters; offset 20 with pageCount 10 returns
				// the 21st to 30th rows in local_id order.
				String limit = " LIMIT ?,? ";
				String sqlSelectByTableName = "SELECT * FROM "
						+ quoteTableName(tableName)
						+ " ORDER BY local_id ASC" + limit;

				cursor = db.rawQuery(sqlSelectByTableName, new String[] {
						String.valueOf(offset), String.valueOf(pageCount) });
				ArrayList<MsgBean> msgBeans = new ArrayList<MsgBean>();
				// An empty table or page yields an empty list; null is returned only after a
				// SQLite error.
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
						.moveToNext()) {
					MsgBean msgBean = new MsgBean();
					msgBean.setServerId(cursor.getString(cursor
							.getColumnIndex("server_id")));
					msgBean.setMsg(cursor.getString(cursor
							.getColumnIndex("msg")));
					msgBean.setRead(cursor.getInt(cursor
							.getColumnIndex("isread")) > 0);
					int sendState = cursor.getInt(cursor
							.getColumnIndex("send_state"));
					// 未记录发送状态的消息按状态2处理
					if (sendState == 0)
						sendState = 2;
					msgBean.setSendState(sendState);
					msgBean.setMsgType(cursor.getInt(cursor
							.getColumnIndex("msg_type")));
					msgBean.setTimeStamp(cursor.getLong(cursor
							.getColumnIndex("time_stamp")));
					msgBean.setVoice(cursor.getString(cursor
							.getColumnIndex("voice")));
					msgBean.setImg(cursor.getString(cursor
							.getColumnIndex("img")));
					msgBean.setLink(cursor.getString(cursor
							.getColumnIndex("link")));
					msgBean.setRemark(cursor.getString(cursor
							.getColumnIndex("remark")));
					// Decoded to undo the Tools.encode applied on insert.
					msgBean.setjId(Tools.decode(cursor.getString(cursor
							.getColumnIndex("jid"))));
					msgBean.setLocalId(cursor.getLong(cursor
							.getColumnIndex("local_id")));
					msgBean.setReadVoice(cursor.getInt(cursor
							.getColumnIndex("is_read_voice")) > 0);
					msgBeans.add(msgBean);
				}
				return msgBeans;
			} catch (SQLiteException e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			// Reached only after an exception was caught.
			return null;
		}
	}

	/**
	 * 删除表.
	 * 
	 * @param tableName
	 */
	public void deleteTableByTableName(String tableName) {
		try {
			if (tableName == null || tableName.equals("")) {
				return;
			}
			SQLiteDatabase db = mSQLiteHelper.getWritableDatabase();

			// Dropping the message table leaves its chat_room_table row and the in-memory entry in
			// place.
			db.execSQL("DROP TABLE IF EXISTS " + quoteTableName(tableName));

		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 插入或更新聊天室. true：插入或更新成功 false：插入或者更新失败.
	 * 
	 * @param bigTableInformation
	 * @return
	 */
	public boolean insertOrUpdateBigTableInformation(
			BigTableInformation bigTableInformation) {
		boolean result = true;
		try {
			SQLiteDatabase db = mSQLiteHelper.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("jid", Tools.encode(bigTableInformation.getjId()));
			values.put("shop_logo", bigTableInformation.getShopLogo());
			values.put("shop_name", bigTableInformation.getShopName());
			values.put("msg_table", bigTableInformation.getMsgTable());
			values.put("isprivate", bigTableInformation.isPrivate() ? 1 : 0);
			values.put("desc", bigTableInformation.getDesc());
			values.put("setup", bigTableInformation.getSetup());
			values.put("user_name", bigTableInformation.getUserName());
			// replace is insert-or-replace on the primary key (jid, isprivate), so an existing row
			// is replaced whole and columns not put here, such as draft and time_stamp, do not
			// keep their old values.
			long replace = db.replace("chat_room_table", null, values);
			// replace returns -1 when the row could not be written.
			if (replace <= -1) {
				result = false;
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
			result = false;
		}
		return result;

	}

	/**
	 * 获取所有的聊天室.
	 * 
	 * @return ArrayList<BigTableInformation>.
	 */
	public synchronized ArrayList<BigTableInformation> selectAllChatRooms() {
		Cursor cursor = null;
		try {
			SQLiteDatabase db = mSQLiteHelper.getWritableDatabase();

			String sqlSelectRooms = "SELECT * FROM chat_room_table";
			// For each room two further queries run against its message table, one for the unread
			// count and one for the latest message.
			cursor = db.rawQuery(sqlSelectRooms, null);

			ArrayList<BigTableInformation> result = new ArrayList<BigTableInformation>();
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
					.moveToNext()) {
				BigTableInformation bigTableInformation = new BigTableInformation();
				bigTableInformation.setjId(Tools.decode(cursor
						.getString(cursor.getColumnIndex("jid"))));
				bigTableInformation.setShopName(cursor.getString(cursor
						.getColumnIndex("shop_name")));
				bigTableInformation.setUserName(cursor.getString(cursor
						.getColumnIndex("user_name")));
				bigTableInformation.setShopLogo(cursor.getString(cursor
						.getColumnIndex("shop_logo")));
				bigTableInformation.setPrivate(cursor.getInt(cursor
						.getColumnIndex("isprivate")) > 0);
				bigTableInformation.setMsgTable(cursor.getString(cursor
						.getColumnIndex("msg_table")));
				bigTableInformation
						.setUnReadCount(selectUnReadCountByTable(bigTableInformation
								.getMsgTable()));
				bigTableInformation.setTimeStamp(cursor.getInt(cursor
						.getColumnIndex("time_stamp")));
				bigTableInformation.setDesc(cursor.getString(cursor
						.getColumnIndex("desc")));
				bigTableInformation
						.setLatestMsgBean(selectNewlyOneMsgByTableName(bigTableInformation
								.getMsgTable()));
				bigTableInformation.setSetup(cursor.getInt(cursor
						.getColumnIndex("setup")));
				// Read back here, though this class never writes the draft column.
				bigTableInformation.setDraft(cursor.getString(cursor
						.getColumnIndex("draft")));

				result.add(bigTableInformation);
			}
			return result;
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Reached only after an exception; an empty room table gives an empty list.
		return null;
	}

	/**
	 * 获取相应表中的未读消息记录数.
	 * 
	 * @param tableName
	 * @return 未读消息记录数.
	 */
	public int selectUnReadCountByTable(String tableName) {
		int unReadCount = 0;
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = mSQLiteHelper.getReadableDatabase();
			// Counts rows whose isread is 0; a missing table raises SQLiteException, which is
			// caught, so the result is 0.
			cursor = db.rawQuery("SELECT COUNT(*) AS num FROM "
					+ quoteTableName(tableName) + " WHERE isread=0", null);
			if (cursor == null) {
				return unReadCount;
			}
			cursor.moveToFirst();
			if (cursor.getCount() <= 0) {
				return unReadCount;
			}
			// Read through the alias num given in the query.
			unReadCount = cursor.getInt(cursor.getColumnIndex("num"));
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return unReadCount;
	}

	/**
	 * 得到最新的消息.返回messageBean.
	 * 
	 * @param tableName
	 * @return
	 */
	public synchronized MsgBean selectNewlyOneMsgByTableName(String tableName) {
		MsgBean messageBean = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = mSQLiteHelper.getReadableDatabase();

			// The highest local_id is the most recently inserted row; an empty table returns null.
			String sqlSelectByTableName = "SELECT * FROM "
					+ quoteTableName(tableName)
					+ " ORDER BY local_id DESC " + " LIMIT 1";

			cursor = db.rawQuery(sqlSelectByTableName, null);
			if (cursor == null) {
				return messageBean;
			}
			cursor.moveToFirst();
			if (cursor.getCount() <= 0) {
				return messageBean;
			}

			messageBean = new MsgBean();
			messageBean.setjId(Tools.decode(cursor
					.getString(cursor.getColumnIndex("jid"))));
			messageBean.setServerId(cursor.getString(cursor
					.getColumnIndex("server_id")));
			messageBean.setMsg(cursor.getString(cursor.getColumnIndex("msg")));
			messageBean.setRead(cursor
					.getInt(cursor.getColumnIndex("isread")) > 0);
			// send_state is returned as stored, without the 0-to-2 mapping done by the paged read.
			messageBean.setSendState(cursor.getInt(cursor
					.getColumnIndex("send_state")));
			messageBean.setMsgType(cursor.getInt(cursor
					.getColumnIndex("msg_type")));
			messageBean.setTimeStamp(cursor.getLong(cursor
					.getColumnIndex("time_stamp")));
			messageBean.setVoice(cursor.getString(cursor
					.getColumnIndex("voice")));
			messageBean.setImg(cursor.getString(cursor.getColumnIndex("img")));
			messageBean.setLink(cursor.getString(cursor.getColumnIndex("link")));
			messageBean.setRemark(cursor.getString(cursor
					.getColumnIndex("remark")));
		} catch (SQLiteException e) {
			e.printStackTrace();
			// null on error as well as on an empty table; local_id and is_read_voice are not set
			// on this bean.
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return messageBean;
	}

	/**
	 * 根据表名查询记录数.
	 * 
	 * @param tableName
	 * @return 记录数.
	 */
	public synchronized int selectChatMsgCount(String tableName) {
		// A null or empty name returns 0 without a query.
		if (tableName == null || tableName.equals("")) {
			return 0;
		}
		Cursor cursor = null;
		int count = 0;
		try {
			SQLiteDatabase db = mSQLiteHelper.getReadableDatabase();
			cursor = db.rawQuery("SELECT COUNT(*) FROM "
					+ quoteTableName(tableName), null);
			cursor.moveToFirst();
			// COUNT(*) is the only column, so index 0 is read directly.
			count = cursor.getInt(0);
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count;
	}

	/**
	 * 根据tableName把所有的聊天记录设为已读或未读，true 设为已读，false 设为未读.
	 */
	public synchronized void updateMsgUnReadStateByTable(String tableName,
			boolean isRead) {
		try {
			SQLiteDatabase db = mSQLiteHelper.getWritableDatabase();

			ContentValues values = new ContentValues();
			// With a null where clause the update touches every row of the table.
			values.put("isread", isRead ? 1 : 0);
			// 根据表名更新所有聊天记录的已读状态

			db.update(quoteTableName(tableName), values, null, null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 清除数据库表里对应的记录.
	 * 
	 * @param bigTableInformation
	 */
	public synchronized void clearChatRoomByGroupId(
			BigTableInformation bigTableInformation) {
		if (bigTableInformation == null) {
			return;
		}
		try {
			// 设置最近的一条消息为空
			bigTableInformation.setLatestMsgBean(null);
			// 设置未读消息记录数为0
			bigTableInformation.setUnReadCount(0);
			// The bean is reset before any database work, so it stays reset even if the deletes
			// fail.
			SQLiteDatabase db = mSQLiteHelper.getWritableDatabase();
			try {
				// 设置为事务
				db.beginTransaction();

				// jid is matched in the form insertOrUpdateBigTableInformation stores it,
				// Tools.encode of getjId.
				db.delete("chat_room_table", "jid=? AND isprivate=? ",
						new String[] {
								String.valueOf(Tools.encode(bigTableInformation.getjId())),
								String.valueOf(bigTableInformation.isPrivate() ? 1
										: 0) });

				// 清空数据库中表的记录
				clearTableByTableName(bigTableInformation.getMsgTable());

				// 清除内存中的记录
				mMallApplication.getBigTableInformations().remove(
						bigTableInformation);

				// The room row delete and the message clearing run on the same writable database
				// inside this transaction and commit together; the message table is emptied, not
				// dropped, and the in-memory removal above is not undone on rollback.
				db.setTransactionSuccessful();
			} finally {
				if (db != null) {
					// Commits if marked successful, otherwise rolls back both deletes.
					db.endTransaction();
				}
			}
		} catch (SQLiteException e) {
			// An exception from inside the transaction first rolls it back through the inner
			// finally and is then caught here.
			e.printStackTrace();
		}
	}

	/**
	 * 根据表名清空表的记录.
	 * 
	 * @param tableName
	 * @return true:清空成功 false:没有清空.
	 */
	private synchronized boolean clearTableByTableName(String tableName) {
		boolean result = false;
		if (tableName == null || tableName.equals("")) {
			return result;
		}

		try {
			SQLiteDatabase db = mSQLiteHelper.getWritableDatabase();
			long delete = db.delete(quoteTableName(tableName), null, null);
			// Returns false both on error and when the table was already empty, since delete then
			// reports 0 rows.
			if (delete > 0) {
				result = true;
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 更新自身消息.
	 * 
	 * @param tableName
	 * @param msg
	 * @param myMsgId
	 * @return
	 */
	public synchronized boolean updateMsgByOwn(String tableName, String msg,
			String myMsgId) {
		boolean result = true;
		try {
			SQLiteDatabase db = mSQLiteHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("msg", msg);
			// Matches on server_id; an id that matches no row gives 0 updated rows and returns
			// false.
			long update = db.update(quoteTableName(tableName), values,
					"server_id =? ", new String[] { String.valueOf(myMsgId) });
			if (update <= 0) {
				result = false;
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * 更新自身消息的发送状态.
	 * 
	 * @param tableName
	 * @param msgId
	 *            消息的id.
	 * @param state
	 *            当前的发送状态值.
	 * @return true:更新成功 false:更新失败.
	 */
	public synchronized boolean updateMsgStateByOwn(String tableName,
			String msgId, int state) {
		boolean result = true;
		try {
			SQLiteDatabase db = mSQLiteHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("send_state", state);
			// Same matching as updateMsgByOwn; every row sharing msgId gets the new state.
			long update = db.update(quoteTableName(tableName), values,
					"server_id =? ", new String[] { msgId });
			if (update <= 0) {
				result = false;
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * 根据messageId查找数据是否存在，存在则返回其local_id，否则返回-1.
	 * 
	 * @param messageId
	 * @return
	 */
	public long existMsgByMsgId(String messageId, String tableName) {
		long result = -1;
		// A null id returns -1 without a query.
		if (messageId == null) {
			return result;
		}
		Cursor cursor = null;
		try {
			SQLiteDatabase db = mSQLiteHelper.getReadableDatabase();

			String sql = "SELECT local_id FROM " + quoteTableName(tableName)
					+ " WHERE server_id=?";
			cursor = db.rawQuery(sql, new String[] { messageId });
			if (cursor == null) {
				return result;
			}
			cursor.moveToFirst();
			// If several rows share the server id, the first row returned is used.
			if (cursor.getCount() > 0) {
				result = cursor.getLong(cursor.getColumnIndex("local_id"));
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * 创建数据库，这里只建了一个表chat_room_table.
	 * 
	 */
	private class SQLiteHelper extends SQLiteOpenHelper {

		/**
		 * 构造函数.
		 * 
		 * @param context
		 */
		public SQLiteHelper(Context context) {
			// Passes mMallApplication and mDataBaseName rather than the context argument.
			super(mMallApplication, mDataBaseName, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file is first created and builds only chat_room_table;
			// message tables are made later by createTable.
			try {
				// isprivate 为0表示是公聊
				db.execSQL("CREATE TABLE chat_room_table(" + " jid INTEGER , "
						+ "shop_logo TEXT," + "shop_name TEXT,"
						+ "user_name TEXT,msg_table TEXT,"
						+ "desc TEXT,setup INTEGER DEFAULT 0, time_stamp TIMESTAMP, "
						+ "draft TEXT, isprivate INTEGER DEFAULT 1,"
						+ "PRIMARY KEY(jid,isprivate)" + ");");

			} catch (SQLiteException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Empty, so a version change runs no migration.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

}
