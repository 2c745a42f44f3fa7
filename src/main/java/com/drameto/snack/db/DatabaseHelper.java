/*
 * Owns the app's SQLite file through ORMLite. onCreate builds one table per entity class,
 * onUpgrade drops the tables and rebuilds them empty, and ClearAll empties most tables while
 * keeping their schema. Each DAO is created on first request and cached in a field of this helper,
 * so a caller that keeps one helper instance gets the same DAO object back. Raising
 * DATABASE_VERSION therefore discards stored rows on existing installs instead of migrating them,
 * and the upgrade also resets one SharedPreferences entry.
 */
package com.drameto.snack.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Database helper which creates and upgrades the database and provides the DAOs
 * for the app.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * File name in the app's private databases directory. Changing it makes the app start with a
	 * fresh, empty database.
	 */
	private static final String DATABASE_NAME = "dishcamera.db";

	/**
	 * SQLiteOpenHelper compares this with the stored version. A higher value runs onUpgrade, which
	 * wipes data; a lower value reaches onDowngrade, which throws by default.
	 */
	private static final int DATABASE_VERSION = 166;

	/**
	 * Kept only so onUpgrade can reach SharedPreferences.
	 */
	private Context mContext;

	/**
	 * DAO caches, each null until its getter first runs. DaoManager.createDao also keeps its own
	 * cache per connection source and class.
	 */
	private Dao<Contact, Object> contactsDao = null;
	private Dao<Post, Object> postsDao = null;
	private Dao<PostId, Object> postIdsDao = null;
	private Dao<Message, Object> messagesDao = null;
	private Dao<PendingFriend, Object> pendingsDao = null;
	private Dao<FriendNotification, Object> friendNotificationsDao = null;
	private Dao<Friend, Object> friendsDao = null;
	private Dao<City, Object> citiesDao = null;
	private Dao<History, Object> historyDao = null;
	private Dao<CardTag, Object> cardtagDao = null;
	private Dao<SearchTag, Object> searchtagDao = null;
	private Dao<SearchTagsv2, Object> searchtagv2Dao = null;
	private Dao<Advert, Object> advertDao = null;
	private Dao<AuthFriend, Object> authFriendDao = null;
	private Dao<DateInfo, Object> dateInfoDao = null;
	private Dao<DateInfoId, Object> dateInfoIdDao = null;
	private Dao<Backgrounds, Object> backgroundDao = null;

	/**
	 * Passing a null CursorFactory makes the platform use its default cursor.
	 */
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	/**
	 * Empties 14 tables while keeping their definitions. Contacts, cities, card tags, both search
	 * tag tables and adverts are left as they are. Returns true when every clear succeeds.
	 */
	public boolean ClearAll() {
		ConnectionSource cs = getConnectionSource();
		// These clears run without a transaction. If one throws, the tables before it are already
		// empty, the ones after it are untouched, and the method returns false.
		try {
			TableUtils.clearTable(cs, Post.class);
			TableUtils.clearTable(cs, PostId.class);

			TableUtils.clearTable(cs, Friend.class);
			TableUtils.clearTable(cs, Card.class);
			TableUtils.clearTable(cs, Message.class);
			TableUtils.clearTable(cs, PendingFriend.class);
			TableUtils.clearTable(cs, Draft.class);
			TableUtils.clearTable(cs, History.class);
			TableUtils.clearTable(cs, DraftImage.class);
			TableUtils.clearTable(cs, AuthFriend.class);
			TableUtils.clearTable(cs, FriendNotification.class);
			TableUtils.clearTable(cs, DateInfo.class);
			TableUtils.clearTable(cs, DateInfoId.class);
			TableUtils.clearTable(cs, Backgrounds.class);
		} catch (SQLException e) {
			Log.e(DatabaseHelper.class.getName(), " *** Can't drop databases", e);
			return false;
		}
		return true;
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, Contact.class);
			TableUtils.createTable(connectionSource, Post.class);
			TableUtils.createTable(connectionSource, PostId.class);
			TableUtils.createTable(connectionSource, Friend.class);
			TableUtils.createTable(connectionSource, Card.class);
			TableUtils.createTable(connectionSource, Message.class);
			TableUtils.createTable(connectionSource, PendingFriend.class);
			TableUtils.createTable(connectionSource, City.class);
			TableUtils.createTable(connectionSource, Draft.class);
			TableUtils.createTable(connectionSource, DraftImage.class);
			TableUtils.createTable(connectionSource, CardTag.class);
			TableUtils.createTable(connectionSource, SearchTag.class);
			TableUtils.createTable(connectionSource, SearchTagsv2.class);
			TableUtils.createTable(connectionSource, Advert.class);
			TableUtils.createTable(connectionSource, AuthFriend.class);
			TableUtils.createTable(connectionSource, FriendNotification.class);
			TableUtils.createTable(connectionSource, DateInfo.class);
			TableUtils.createTable(connectionSource, DateInfoId.class);
			TableUtils.createTable(connectionSource, Backgrounds.class);
			TableUtils.createTable(connectionSource, History.class);
		} catch (SQLException e) {
			Log.e(DatabaseHelper.class.getName(), " *** Can't create database", e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			Log.i(DatabaseHelper.class.getName(), "onUpgrade: ****** Upgrading database\n");

			// The true flag ignores errors, so a table that never existed does not abort the
			// upgrade.
			TableUtils.dropTable(connectionSource, Contact.class, true);
			TableUtils.dropTable(connectionSource, Card.class, true);
			TableUtils.dropTable(connectionSource, Post.class, true);
			TableUtils.dropTable(connectionSource, PostId.class, true);
			TableUtils.dropTable(connectionSource, Friend.class, true);
			TableUtils.dropTable(connectionSource, Message.class, true);
			TableUtils.dropTable(connectionSource, PendingFriend.class, true);
			TableUtils.dropTable(connectionSource, City.class, true);
			TableUtils.dropTable(connectionSource, FriendNotification.class, true);
			TableUtils.dropTable(connectionSource, Draft.class, true);
			TableUtils.dropTable(connectionSource, DraftImage.class, true);
			TableUtils.dropTable(connectionSource, CardTag.class, true);
			TableUtils.dropTable(connectionSource, SearchTag.class, true);
			TableUtils.dropTable(connectionSource, SearchTagsv2.class, true);
			TableUtils.dropTable(connectionSource, Advert.class, true);
			TableUtils.dropTable(connectionSource, AuthFriend.class, true);
			TableUtils.dropTable(connectionSource, DateInfo.class, true);
			TableUtils.dropTable(connectionSource, DateInfoId.class, true);
			TableUtils.dropTable(connectionSource, Backgrounds.class, true);

			// Resets imported_uids in the private DishCamera preferences file. commit writes
			// synchronously, so the reset is stored before the tables are rebuilt.
			SharedPreferences sp = mContext.getSharedPreferences("DishCamera", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = sp.edit();
			edit.putString("imported_uids", "");
			edit.commit();

			// The one-argument onCreate of OrmLiteSqliteOpenHelper forwards to the two-argument
			// onCreate above, using this helper's connection source.
			onCreate(database);

		} catch (SQLException e) {
			Log.e(DatabaseHelper.class.getName(), " *** Can't drop databases", e);
			// Rethrowing as an unchecked exception makes opening the database fail instead of
			// continuing after tables were partly dropped.
			throw new RuntimeException(e);
		}
	}

	/**
	 * All getters share one pattern: build the DAO on the first call from the helper's connection
	 * source, store it, and return the cached one afterwards. SQLException can come only from that
	 * first creation.
	 */
	public Dao<Contact, Object> getContactsDataDao() throws SQLException {
		if (contactsDao == null) {
			contactsDao = DaoManager.createDao(getConnectionSource(), Contact.class);
		}
		return contactsDao;
	}

	public Dao<Post, Object> getPostsDataDao() throws SQLException {
		if (postsDao == null) {
			postsDao = DaoManager.createDao(getConnectionSource(), Post.class);
		}
		return postsDao;
	}

	public Dao<PostId, Object> getPostIdsDataDao() throws SQLException {
		if (postIdsDao == null) {
			postIdsDao = DaoManager.createDao(getConnectionSource(), PostId.class);
		}
		return postIdsDao;
	}

	public Dao<Message, Object> getMessagesDataDao() throws SQLException {
		if (messagesDao == null) {
			messagesDao = DaoManager.createDao(getConnectionSource(), Message.class);
		}
		return messagesDao;
	}

	public Dao<PendingFriend, Object> getPendingDataDao() throws SQLException {
		if (pendingsDao == null) {
			pendingsDao = DaoManager.createDao(getConnectionSource(), PendingFriend.class);
		}
		return pendingsDao;
	}

	public Dao<Friend, Object> getFriendDataDao() throws SQLException {
		if (friendsDao == null) {
			friendsDao = DaoManager.createDao(getConnectionSource(), Friend.class);
		}
		return friendsDao;
	}

	public Dao<City, Object> getCitiesDataDao() throws SQLException {
		if (citiesDao == null) {
			citiesDao = DaoManager.createDao(getConnectionSource(), City.class);
		}
		return citiesDao;
	}

	public Dao<FriendNotification, Object> getFriendNotificationDataDao() throws SQLException {
		if (friendNotificationsDao == null) {
			friendNotificationsDao = DaoManager.createDao(getConnectionSource(), FriendNotification.class);
		}
		return friendNotificationsDao;
	}

	public Dao<History, Object> getHistoryDataDao() throws SQLException {
		if (historyDao == null) {
			historyDao = DaoManager.createDao(getConnectionSource(), History.class);
		}
		return historyDao;
	}

	public Dao<CardTag, Object> getCardTagsDataDao() throws SQLException {
		if (cardtagDao == null) {
			cardtagDao = DaoManager.createDao(getConnectionSource(), CardTag.class);
		}
		return cardtagDao;
	}

	public Dao<SearchTag, Object> getSeaerchTagDatDao() throws SQLException {
		if (searchtagDao == null) {
			searchtagDao = DaoManager.createDao(getConnectionSource(), SearchTag.class);
		}
		return searchtagDao;
	}

	public Dao<SearchTagsv2, Object> getSeaerchTagv2DatDao() throws SQLException {
		if (searchtagv2Dao == null) {
			searchtagv2Dao = DaoManager.createDao(getConnectionSource(), SearchTagsv2.class);
		}
		return searchtagv2Dao;
	}

	public Dao<Advert, Object> getAdvertDatDao() throws SQLException {
		if (advertDao == null) {
			advertDao = DaoManager.createDao(getConnectionSource(), Advert.class);
		}
		return advertDao;
	}

	public Dao<AuthFriend, Object> getAuthFriendDatDao() throws SQLException {
		if (authFriendDao == null) {
			authFriendDao = DaoManager.createDao(getConnectionSource(), AuthFriend.class);
		}
		return authFriendDao;
	}

	public Dao<DateInfo, Object> getDateInfoDataDao() throws SQLException {
		if (dateInfoDao == null) {
			dateInfoDao = DaoManager.createDao(getConnectionSource(), DateInfo.class);
		}
		return dateInfoDao;
	}

	public Dao<DateInfoId, Object> getDateInfoIdDataDao() throws SQLException {
		if (dateInfoIdDao == null) {
			dateInfoIdDao = DaoManager.createDao(getConnectionSource(), DateInfoId.class);
		}
		return dateInfoIdDao;
	}

	public Dao<Backgrounds, Object> getBackgroundDao() throws SQLException {
		if (backgroundDao == null) {
			backgroundDao = DaoManager.createDao(getConnectionSource(), Backgrounds.class);
		}
		return backgroundDao;
	}
}
