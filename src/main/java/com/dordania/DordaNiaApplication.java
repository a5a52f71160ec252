/*
 * Builds the app's shared state once per process and hands it out. onCreate stores the instance
 * for getSelf, reads the stored user id and opens that user's SQLite helper through initDB. It
 * then constructs the managers with this application as argument and starts
 * DordaniaProtocolService. Managers and helper live in fields reached through getters, so callers
 * depend on onCreate having run. logoutAccount undoes the login state: it recycles most managers,
 * clears two preference files, resets the cached id and removes all cookies.
 */
package com.dordania;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.CookieManager;

import com.dordania.database.operates.DBOperateManager;
import com.dordania.database.operates.IDBOperator;
import com.dordania.database.tablesUtils.SqLiteHelper;
import com.dordania.direwolf.DireWolf;
import com.dordania.download.WZDownloadManager;
import com.dordania.managers.AbilityTagManager;
import com.dordania.managers.AccountManager;
import com.dordania.managers.CommentScoreManager;
import com.dordania.managers.CommunityManager;
import com.dordania.managers.ConversationManager;
import com.dordania.managers.DiscoveryManager;
import com.dordania.managers.FileSystemManager;
import com.dordania.managers.GroupChatManager;
import com.dordania.managers.IMManager;
import com.dordania.managers.LoginManager;
import com.dordania.managers.OfficialManager;
import com.dordania.managers.OrganizationManager;
import com.dordania.managers.P2PChatManager;
import com.dordania.managers.PushManager;
import com.dordania.managers.SearchManager;
import com.dordania.managers.SystemConfigManager;
import com.dordania.managers.UserManager;
import com.dordania.services.DordaniaProtocolService;

import java.util.Calendar;

public class DordaNiaApplication extends Application {

    /**
     * Assigned only in onCreate, so getSelf returns null just until the framework has called
     * onCreate.
     */
    private static DordaNiaApplication self;

    private boolean isFront;
    /**
     * Cached id of the logged-in user; 0 means none is known, which is also the default read from
     * user_info when the key is missing.
     */
    private long userId;

    public boolean isFront() {
        return isFront;
    }

    public void setIsFront(boolean isFront) {
        this.isFront = isFront;
    }

    /**
     * While the cache is 0, every call re-reads user_info, so an id stored after onCreate is
     * picked up on the next call. Once it is non-zero it is returned without reading preferences
     * until logoutAccount resets it to 0.
     */
    public long getUserId_2() {
        if (userId == 0) {
            userId = getUserInfoSharedPre().getLong("user_info_user_id", 0);
        }
        return userId;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so getSelf already returns this instance while the helper and managers below
        // are built.
        self = this;

        userId = getUserInfoSharedPre().getLong("user_info_user_id", 0);

        // Runs before the managers are constructed and the service starts, so getSQLiteHelper
        // already returns the user's helper by then; with no stored user (id 0) no database is
        // opened.
        initDB(userId);

        initManager();

        startService(new Intent(getApplicationContext(), DordaniaProtocolService.class));
    }

    /**
     * The file system manager is created and initialFileSys called before any other manager;
     * WZDownloadManager is the only one built without the application passed in.
     */
    private void initManager() {
        mFileSystemManager = new FileSystemManager(this);
        mFileSystemManager.initialFileSys();
        mSystemConfigManager = new SystemConfigManager(this);
        mAccountManager = new AccountManager(this);
        mLoginManager = new LoginManager(this);
        mUserManager = new UserManager(this);
        mOrganizationManager = new OrganizationManager(this);
        mIMManager = new IMManager(this);
        mP2PChatManager = new P2PChatManager(this);
        mGroupChatManager = new GroupChatManager(this);
        mPushManager = new PushManager(this);
        mConversationManager = new ConversationManager(this);
        mDiscoveryManager = new DiscoveryManager(this);
        mOfficialManager = new OfficialManager(this);
        mSearchManager = new SearchManager(this);
        mCommentScoreManager = new CommentScoreManager(this);
        mAbilityTagManager = new AbilityTagManager(this);
        mCommunityManager = new CommunityManager(this);
        mDownloadManager = new WZDownloadManager();
    }

    /**
     * Can be called after onCreate with another id. A non-positive id changes nothing and leaves
     * the current helper, null on a fresh start, in place. A positive id swaps in a helper for
     * that user, ensures the operation thread runs and queues the close of the old helper.
     * DireWolf is started only on this positive-id path.
     */
    public void initDB(long userId) {
        if (userId > 0) {
            final SqLiteHelper oldHelper = mSQLiteHelper;
            mSQLiteHelper = new SqLiteHelper(getApplicationContext(), userId);
            DBOperateManager.getInstance().startOperateThread();
            // The previous user's helper is closed on the database thread, after the operations
            // already queued, so none of them meets a closed database.
            if (oldHelper != null) {
                DBOperateManager.getInstance().addOperator(new IDBOperator() {
                    @Override
                    public void execute() {
                        oldHelper.close();
                    }
                });
            }
            DireWolf.getInstance().start();
        }
    }

    public static DordaNiaApplication getSelf() {
        return self;
    }

    public SharedPreferences getUserInfoSharedPre() {
        return getApplicationContext().getSharedPreferences("user_info", MODE_PRIVATE);
    }

    /**
     * Holds the notify switch and the notifyTimeStart and notifyTimeEnd hours; logoutAccount
     * clears it, so these fall back to true, 7 and 21.
     */
    public SharedPreferences getAppInfoSharedPre() {
        return getApplicationContext().getSharedPreferences("app_info", MODE_PRIVATE);
    }

    public SharedPreferences getConfigInfoSharedPre() {
        return getApplicationContext().getSharedPreferences("config_info", MODE_PRIVATE);
    }

    /**
     * Scratch value only: notifyAvailable() overwrites it on every call before returning it.
     */
    private boolean notifyAvailable = true;

    /**
     * Returns false when the notify switch is off; otherwise the current hour must fall in [start,
     * end). With defaults 7 and 21, hour 6 gives false, 7 true and 21 false. If start is not below
     * end the window wraps midnight: with 22 and 6, hours 23 and 3 give true, 10 gives false.
     * Equal start and end take the wrap branch, where no hour is both below and at-or-above one
     * value, so every hour gives true.
     */
    public boolean notifyAvailable() {
        notifyAvailable = getAppInfoSharedPre().getBoolean("notify", true);
        if (notifyAvailable) {
            int startTime = getAppInfoSharedPre().getInt("notifyTimeStart",7);
            int endTime = getAppInfoSharedPre().getInt("notifyTimeEnd",21);
            int curTime = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            if (startTime < endTime) {
                if (curTime >= startTime && curTime < endTime) {
                    notifyAvailable = true;
                } else {
                    notifyAvailable = false;
                }
            } else {
                // window wraps past midnight
                if (curTime < startTime && curTime >= endTime) {
                    notifyAvailable = false;
                } else {
                    notifyAvailable = true;
                }
            }
        }
        return notifyAvailable;
    }

    public static boolean getNetworkConnectedState(Context context) {

        ConnectivityManager connectivity =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, counted here as
        // disconnected.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    private SqLiteHelper mSQLiteHelper = null;

    /**
     * Returns null until initDB has run with a positive id.
     */
    public synchronized SqLiteHelper getSQLiteHelper() {
        return mSQLiteHelper;
    }

    private AccountManager mAccountManager = null;

    public AccountManager getAccountManager() {
        return mAccountManager;
    }

    private LoginManager mLoginManager = null;

    public LoginManager getLoginManager() {
        return mLoginManager;
    }

    private UserManager mUserManager = null;

    public UserManager getUserManager() {
        return mUserManager;
    }

    private OrganizationManager mOrganizationManager = null;

    public OrganizationManager getOrganizationManager() {
        return mOrganizationManager;
    }

    private IMManager mIMManager = null;

    public IMManager getIMManager() {
        return mIMManager;
    }

    private P2PChatManager mP2PChatManager = null;

    public P2PChatManager getP2PChatManager() {
        return mP2PChatManager;
    }

    private GroupChatManager mGroupChatManager = null;

    public GroupChatManager getGroupChatManager() {
        return mGroupChatManager;
    }

    private PushManager mPushManager = null;

    public PushManager getPushManager() {
        return mPushManager;
    }

    private ConversationManager mConversationManager = null;

    public ConversationManager getConversationManager() {
        return mConversationManager;
    }

    private DiscoveryManager mDiscoveryManager = null;

    public DiscoveryManager getDiscoveryManager() {
        return mDiscoveryManager;
    }

    private SystemConfigManager mSystemConfigManager = null;

    public SystemConfigManager getSystemConfigManager() {
        return mSystemConfigManager;
    }

    private OfficialManager mOfficialManager = null;

    public synchronized OfficialManager getOfficialManager() {
        return mOfficialManager;
    }

    private SearchManager mSearchManager = null;

    public synchronized SearchManager getSearchManager() {
        return mSearchManager;
    }

    private CommentScoreManager mCommentScoreManager = null;

    public CommentScoreManager getCommentScoreManager() {
        return mCommentScoreManager;
    }

    private AbilityTagManager mAbilityTagManager = null;

    public AbilityTagManager getAbilityTagManager() {
        return mAbilityTagManager;
    }

    private CommunityManager mCommunityManager = null;

    public CommunityManager getCommunityManager() {
        return mCommunityManager;
    }

    private FileSystemManager mFileSystemManager;

    private WZDownloadManager mDownloadManager = null;

    public WZDownloadManager getDownloadManager() {
        return mDownloadManager;
    }

    /**
     * Recycles twelve managers. SystemConfigManager, DiscoveryManager, OfficialManager,
     * CommentScoreManager and the file-system and download managers are not recycled here. It then
     * clears user_info and app_info with commit, zeroes the cached id so getUserId_2 reads
     * preferences again, and removes all cookies. The SQLite helper stays open until the next
     * initDB with a positive id queues its close.
     */
    public void logoutAccount() {
        mAccountManager.recycle();
        mLoginManager.recycle();
        mUserManager.recycle();
        mOrganizationManager.recycle();
        mIMManager.recycle();
        mP2PChatManager.recycle();
        mGroupChatManager.recycle();
        mPushManager.recycle();
        mConversationManager.recycle();
        mSearchManager.recycle();
        mAbilityTagManager.recycle();
        mCommunityManager.recycle();
        getUserInfoSharedPre().edit().clear().commit();
        getAppInfoSharedPre().edit().clear().commit();
        userId = 0;
        CookieManager.getInstance().removeAllCookie();
    }
}
