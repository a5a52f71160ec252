/*
 * Android service that builds and owns the app's networking stack and hands out typed service
 * proxies. onCreate wraps a thread-safe HTTP client in HttpApi and creates a SocketConnection
 * whose events go to DemoListener; login and system proxies always call HttpApi, the others go
 * through ServiceAdapter, whose invoker the connectivity receiver switches between socket (Wi-Fi)
 * and HTTP. A session key saved in preferences is applied to HTTP and used to open the push
 * socket, and setSessionKey does the same later. The static self field exposes the running
 * instance between onCreate and onDestroy.
 */
package com.dordania.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;

import com.google.protobuf.ByteString;
import com.dordania.DordaNiaApplication;
import com.dordania.managers.FileSystemManager;
import com.dordania.managers.NotificationsManager;
import com.dordania.network.HttpApi;
import com.dordania.network.PushListener;
import com.dordania.network.SocketConnection;
import com.dordania.proto.CommunityService;
import com.dordania.proto.DiscoverService;
import com.dordania.proto.IMProtos;
import com.dordania.proto.IMService;
import com.dordania.proto.LoginService;
import com.dordania.proto.OfficialProtos;
import com.dordania.proto.OfficialService;
import com.dordania.proto.ServiceAdapter;
import com.dordania.proto.ServiceProxy;
import com.dordania.proto.SystemProtos;
import com.dordania.proto.SystemService;
import com.dordania.proto.UserService;
import com.dordania.proto.DordaniaProtos;
import com.dordania.utils.HexUtil;
import com.dordania.utils.WZLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

public class DordaniaProtocolService extends Service {

    /**
     * Runs on each connectivity-change broadcast registered in onCreate and decides which
     * transport the adapter-based proxies use.
     */
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            // With no active network the invoker is left as it was and no reconnect is attempted.
            if (networkInfo != null) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    // Wi-Fi routes adapter-based calls over the socket; any other network type
                    // routes them over HTTP. Login and system proxies are bound to httpApi
                    // directly and are not affected.
                    serviceAdapter.setServiceInvoker(socketConnection);
                } else {
                    serviceAdapter.setServiceInvoker(httpApi);
                }

                // A reconnect is attempted after every change that leaves some network active,
                // whichever transport was just chosen.
                socketConnection.tryConnect();
            }
        }
    };

    /**
     * Set as the last step of onCreate and cleared first in onDestroy, so getSelf returns null
     * while the service is not running.
     */
    private static DordaniaProtocolService self;

    public static DordaniaProtocolService getSelf() {
        return self;
    }

    private SocketConnection socketConnection;

    private HttpApi httpApi;

    /**
     * Shared by the five proxies that can switch transport; its invoker starts as httpApi until
     * the first connectivity broadcast.
     */
    private ServiceAdapter serviceAdapter;
    private LoginService loginService;
    private UserService userService;
    private IMService imService;
    private DiscoverService discoverService;
    private SystemService systemService;
    private OfficialService officialService;
    private CommunityService communityService;

    public SocketConnection getSocketConnection() {
        return socketConnection;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; other code reaches the instance through getSelf.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        DemoListener demoListener = new DemoListener();
        HttpClient httpClient = new DefaultHttpClient();
        /*ThreadSafeClientConnManager 构造参数:
        		参数params：the HTTP parameters.
        		参数schreg：the scheme registry.*/
        ClientConnectionManager clientConnectionManager = httpClient.getConnectionManager();
        // The first default client is built only to borrow its params and scheme registry; a
        // second client is then built on a ThreadSafeClientConnManager so HttpApi can use one
        // client from several threads.
        HttpParams httpParams = httpClient.getParams();
        httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, clientConnectionManager.getSchemeRegistry()), httpParams);
        /*外部注册好的--httpClient, retryTimes = 5, maybeRetryPeriod = 20*/
        httpApi = new HttpApi(httpClient, 5, 20, getDordaniaVersion(), getAndroid());
        // 设置weizhu服务器地址
        httpApi.setApiUrl(common.GlobalConfig.HOST_HTTP_API_URL);
        // Both transports get the same version and device messages, so the server sees identical
        // client info over HTTP and the socket.
        socketConnection = new SocketConnection(demoListener, 3, getDordaniaVersion(), getAndroid());
        /*服务适配器-通过HttpApi对象调用相应的服务*/
        serviceAdapter = new ServiceAdapter(httpApi);
        /*各个服务类的启动，服务类的函数接口，都封装在当前类中进行操作#*/
        loginService = ServiceProxy.create(LoginService.class, httpApi); // 登陆服务始终使用httpApi
        userService = ServiceProxy.create(UserService.class, serviceAdapter);
        imService = ServiceProxy.create(IMService.class, serviceAdapter);
        discoverService = ServiceProxy.create(DiscoverService.class, serviceAdapter);
        systemService = ServiceProxy.create(SystemService.class, httpApi); // 系统服务始终使用httpApi
        officialService = ServiceProxy.create(OfficialService.class, serviceAdapter);
        communityService = ServiceProxy.create(CommunityService.class, serviceAdapter);
        /*登陆后保存的Session密钥*/
        SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);
        // A missing key gives an empty string, which is treated as no saved login.
        String sessionKeyHex = sp != null ? sp.getString("user_info_session_key", "") : "";
        /* 获得Notify消息的起始序列号 * */
        long pushSeq = sp != null ? sp.getLong("push_seq", 0L) : 0L;
        ByteString sessionKey = null;
        if (sessionKeyHex != null && !sessionKeyHex.isEmpty()) {
            // Any decoding error is swallowed and leaves sessionKey null, so the service starts
            // without a session instead of failing in onCreate.
            try {
                sessionKey = ByteString.copyFrom(HexUtil.hex2bin(sessionKeyHex));
            } catch (Throwable e) {
            }
        }
        /* 有SessionKey时设置SessionKey并连接推送服务器 */
        if (sessionKey != null && !sessionKey.isEmpty()) {
            // 有sessionKey就设置sessionKey
            httpApi.setSessionKey(sessionKey);
            // The saved push_seq, or 0 when none was stored, is passed with the key as the
            // starting sequence for the socket connection.
            socketConnection.connect(new InetSocketAddress(common.GlobalConfig.HOST_SOCKET_CONNECTION, common.GlobalConfig.SOCKET_CONNECTION_PORT), sessionKey, pushSeq);
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // Registered only after every field is built, since the receiver uses serviceAdapter,
        // httpApi and socketConnection.
        registerReceiver(networkReceiver, intentFilter);

        // Published after setup is complete so getSelf never hands out a partly built instance.
        self = this;
    }

    @Override
    public void onDestroy() {
        self = null;

        // Unregistered before the connections are shut down and set to null, so a late
        // connectivity broadcast cannot reach the cleared fields.
        unregisterReceiver(networkReceiver);

        socketConnection.shutdown();
        socketConnection = null;

        httpApi.shutdown();
        httpApi = null;

        super.onDestroy();
    }

    /**
     * Applies a new key to HTTP and opens the push socket with the given start sequence. It does
     * not write the key or sequence to user_info, so onCreate can restore them only if they were
     * saved there.
     */
    public void setSessionKey(ByteString sessionKey, long pushSeq) {
        httpApi.setSessionKey(sessionKey);
        socketConnection.connect(new InetSocketAddress(common.GlobalConfig.HOST_SOCKET_CONNECTION, common.GlobalConfig.SOCKET_CONNECTION_PORT), sessionKey, pushSeq);
    }

    public LoginService loginService() {
        return loginService;
    }

    public UserService userService() {
        return userService;
    }

    public IMService imService() {
        return imService;
    }

    public DiscoverService discoverService() {
        return discoverService;
    }

    public SystemService systemService() {
        return systemService;
    }

    public OfficialService officialService() {
        return officialService;
    }

    public CommunityService communityService() {
        return communityService;
    }

    /**
     * Normal case reports the package's versionName (or unknown), versionCode and stage BETA; if
     * the package lookup fails it reports versionCode -1 and stage ALPHA. Build time is 0 in both
     * cases.
     */
    private DordaniaProtos.Dordania getDordaniaVersion() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return DordaniaProtos.Dordania.newBuilder()
                    .setPlatform(DordaniaProtos.Dordania.Platform.ANDROID)
                    .setVersionName(packageInfo.versionName != null ? packageInfo.versionName : "unknown")
                    .setVersionCode(packageInfo.versionCode)
                    .setStage(DordaniaProtos.Dordania.Stage.BETA)
                    .setBuildTime(0)
                    .build();

        } catch (PackageManager.NameNotFoundException e) {
            return DordaniaProtos.Dordania.newBuilder()
                    .setPlatform(DordaniaProtos.Dordania.Platform.ANDROID)
                    .setVersionName("unknown")
                    .setVersionCode(-1)
                    .setStage(DordaniaProtos.Dordania.Stage.ALPHA)
                    .setBuildTime(0)
                    .build();
        }
    }

    /**
     * Device description taken from android.os.Build fields and sent with both transports.
     */
    private DordaniaProtos.Android getAndroid() {
        return DordaniaProtos.Android.newBuilder()
                .setDevice(Build.DEVICE)
                .setManufacturer(Build.MANUFACTURER)
                .setBrand(Build.BRAND)
                .setModel(Build.MODEL)
                .setSerial(Build.SERIAL)
                .setRelease(Build.VERSION.RELEASE)
                .setSdkInt(Build.VERSION.SDK_INT)
                .setCodename(Build.VERSION.CODENAME)
                .build();

    }

    /**
     * Appends one tab-separated timestamped line, plus the stack trace when th is not null, to a
     * per-day file named logFile-yyyyMMdd.txt in the temp directory; IO errors are dropped so
     * logging never throws to the caller.
     */
    private static void printLog(String logFile, String msg, Throwable th) {
        Date now = new Date();
        // SimpleDateFormat is not thread-safe, so fresh formatters are built on each call instead
        // of being shared statics.
        DateFormat fileNameFormat = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        DateFormat nowFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.CHINA);

        String fileName = logFile + "-" + fileNameFormat.format(now) + ".txt";
        String nowStr = nowFormat.format(now);

        PrintWriter pw = null;
        try {
            // true追加文件
            pw = new PrintWriter(new FileWriter(new File(FileSystemManager.getTempDir(), (fileName)), true));
            pw.println(nowStr + "\t" + msg);
            if (th != null) {
                th.printStackTrace(pw);
            }
        } catch (IOException e) {

        } finally {
            if (pw != null) {
                pw.close();
            }
        }

    }

    /**
     * Receives every socket event and logs each one through printMsg. P2P messages, group state
     * and official messages are also forwarded to the push manager; P2P state and team state only
     * raise a notification; config and new-version pushes are logged and nothing more.
     */
    private static class DemoListener implements PushListener {

        @Override
        public void log(InetSocketAddress remoteAddress, String msg, Throwable cause) {
            printMsg("[DEBUG]" + "\t" + remoteAddress + "\t" + msg, cause);
        }

        @Override
        public void onEstablishing(InetSocketAddress remoteAddress) {
            printMsg("[INFO]" + "\t" + remoteAddress + "\t" + "onEstablishing", null);
        }

        @Override
        public void onWorking(InetSocketAddress remoteAddress) {
            printMsg("[INFO]" + "\t" + remoteAddress + "\t" + "onWorking", null);

        }

        @Override
        public void onTerminate(InetSocketAddress remoteAddress) {
            printMsg("[INFO]" + "\t" + remoteAddress + "\t" + "onTerminate", null);
        }

        @Override
        public void onVerifyFail(InetSocketAddress remoteAddress, DordaniaProtos.SocketEstablishResponse.Result failResult,
                                 String failText) {
            printMsg("[INFO]" + "\t" + remoteAddress + "\t" + "onVerifyFail" + "\t" + failResult + "," + failText,
                    null);

        }

        @Override
        public void onException(InetSocketAddress remoteAddress, Throwable cause) {
            printMsg("[INFO]" + "\t" + remoteAddress + "\t" + "onException", cause);
        }

        @Override
        public void onIOException(InetSocketAddress remoteAddress, IOException cause) {
            printMsg("[INFO]" + "\t" + remoteAddress + "\t" + "onIOException", cause);
        }

        @Override
        public void onResetPushSeq(long startPushSeq) {
            printMsg("[INFO]" + "\t" + "onResetPushSeq" + "\t" + startPushSeq, null);
        }

        @Override
        public void onTestPush(long pushSeq, DordaniaProtos.TestPush push, boolean hasMore) {
            printMsg("[INFO]" + "\t" + "onTestPush" + "\t" + pushSeq + "," + push.getMessage() + "," + (hasMore ? "(hasMore)" : ""),
                    null);
        }

        @Override
        public void onIMP2PMessagePush(long pushSeq, IMProtos.IMP2PMessagePush p2pMsg, boolean hasMore) {
            printMsg("[INFO]" + "\t" + "onIMP2PMessagePush" + "\t" + pushSeq + "," + p2pMsg.getUserId() + "," + p2pMsg.getMsg().getMsgSeq() + ","
                    + (hasMore ? "(hasMore)" : ""), null);
            // pushSeq and hasMore are passed on unchanged with the sender id and message.
            DordaNiaApplication.getSelf().getPushManager().pushP2PMessage(pushSeq, p2pMsg.getUserId(), p2pMsg.getMsg(), hasMore);
        }

        @Override
        public void onIMP2PStatePush(long pushSeq, IMProtos.IMP2PStatePush p2pState, boolean hasMore) {
            printMsg("[INFO]" + "\t" + "onIMP2PStatePush" + "\t" + pushSeq + "," + p2pState.getUserId() + ","
                    + (hasMore ? "(hasMore)" : ""), null);
            // A notification is created only while the app is in the background and notifications
            // are allowed; this state push is not passed to the push manager.
            if (!DordaNiaApplication.getSelf().isFront() && DordaNiaApplication.getSelf().notifyAvailable()) {
                NotificationsManager.createNotifyManager(DordaNiaApplication.getSelf().getApplicationContext(), null, null);
            }
        }

        @Override
        public void onIMGroupStatePush(long pushSeq, IMProtos.IMGroupStatePush groupState, boolean hasMore) {
            printMsg("[INFO]" + "\t" + "onIMGroupStatePush" + "\t" + pushSeq + "," + groupState.getGroupId() + ","
                    + (hasMore ? "(hasMore)" : ""), null);
            DordaNiaApplication.getSelf().getPushManager().pushGroupChatMessageState(pushSeq, groupState, hasMore);
        }

        @Override
        public void onIMTeamStatePush(long pushSeq, IMProtos.IMTeamStatePush teamState, boolean hasMore) {
            printMsg("[INFO]" + "\t" + "onIMTeamStatePush" + "\t" + pushSeq + "," + teamState.getTeamId() + ","
                    + (hasMore ? "(hasMore)" : ""), null);
            if (!DordaNiaApplication.getSelf().isFront() && DordaNiaApplication.getSelf().notifyAvailable()) {
                NotificationsManager.createNotifyManager(DordaNiaApplication.getSelf().getApplicationContext(), null, null);
            }
        }

        @Override
        public void onSystemConfigStatePush(long pushSeq, SystemProtos.SystemConfigStatePush configState, boolean hasMore) {
            printMsg("[INFO]" + "\t" + "onSystemConfigStatePush" + "\t" + pushSeq + "," + (hasMore ? "(hasMore)" : ""), null);

        }

        @Override
        public void onSystemNewVersionStatePush(long pushSeq, SystemProtos.SystemNewVersionStatePush newVersionState, boolean hasMore) {
            printMsg("[INFO]" + "\t" + "onSystemNewVersionStatePush" + "\t" + pushSeq + "," + (hasMore ? "(hasMore)" : ""), null);

        }

        @Override
        public void onOfficialMessagePush(long pushSeq, OfficialProtos.OfficialMessagePush messagePush, boolean hasMore) {
            printMsg("[INFO]" + "\t" + "onOfficialMessagePush" + "\t" + pushSeq + "," + (hasMore ? "(hasMore)" : ""), null);
            // Forwarded with the official account id and message, like the P2P case.
            DordaNiaApplication.getSelf().getPushManager().pushOfficialMessage(pushSeq, messagePush.getOfficialId(), messagePush.getMsg(), hasMore);
        }

        /**
         * Sends each event both to logcat and to the daily file under the dordania-socket name;
         * the error level is used only when a cause is attached.
         */
        private void printMsg(String msg, Throwable cause) {
            String logFile = "dordania-socket";
            if (cause == null) {
                WZLog.i(logFile, msg);
            } else {
                WZLog.e(logFile, msg, cause);
            }
            printLog(logFile, msg, cause);
        }
    }
}
