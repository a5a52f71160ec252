/*
 * Asks the server for a newer app version and for the app's connection settings, sends user
 * feedback, and reads a setting from a bundled asset file. The two server queries follow the same
 * pattern: build a CallbackHelper, send the request through ProtocolManager, and broadcast the
 * outcome to the helper's listeners from the network callback, passing failures on to the
 * inherited handle. getConfig copies fourteen server-supplied endpoint values into the
 * application's config SharedPreferences before reporting success. sendFeedback only sends and
 * reports nothing, and initConfig works only on the local asset.
 */
package com.dordania.managers;

import android.content.SharedPreferences;
import android.content.res.AssetManager;

import com.dordania.DordaNiaApplication;
import com.dordania.callbacks.CallbackHelper;
import com.dordania.callbacks.SystemConfigCallback;
import com.dordania.models.DNewVersion;
import com.dordania.network.Callback;
import com.dordania.proto.SystemProtos;
import com.dordania.protocols.ProtocolManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SystemConfigManager extends BaseManager {
    /**
     * Supplies the config SharedPreferences used by getConfig and the AssetManager used by
     * initConfig.
     */
    private DordaNiaApplication app;

    public SystemConfigManager(DordaNiaApplication app) {
        this.app = app;
    }

    /**
     * 检测版本
     *
     */
    public CallbackHelper<SystemConfigCallback> checkNewVersion() {
        // A new helper per call, returned right after the request is issued.
        final CallbackHelper<SystemConfigCallback> callback = new CallbackHelper<SystemConfigCallback>();
        ProtocolManager.getInstance().checkNewVersion().addCallback(new Callback<SystemProtos.CheckNewVersionResponse>() {
            @Override
            public void onSucc(SystemProtos.CheckNewVersionResponse checkNewVersionResponse) {
                // Listeners get a DNewVersion only when the reply carries one.
                if (checkNewVersionResponse.hasNewVersion()) {
                    SystemProtos.NewVersion newVersion = checkNewVersionResponse.getNewVersion();
                    final DNewVersion dNewVersion = new DNewVersion(newVersion);
                    callback.broadcast(new CallbackHelper.Caller<SystemConfigCallback>() {
                        @Override
                        public void call(SystemConfigCallback systemConfigCallback) {
                            systemConfigCallback.checkNewVersion(dNewVersion);
                        }
                    });
                } else {
                    // Null here means no newer version; onFail also sends null, so listeners
                    // cannot tell the two apart.
                    callback.broadcast(new CallbackHelper.Caller<SystemConfigCallback>() {
                        @Override
                        public void call(SystemConfigCallback systemConfigCallback) {
                            systemConfigCallback.checkNewVersion(null);
                        }
                    });
                }
            }

            @Override
            public void onFail(final Throwable throwable) {
                // A failed check is reported as null, like no update, and the error goes only to
                // handle.
                callback.broadcast(new CallbackHelper.Caller<SystemConfigCallback>() {
                    @Override
                    public void call(SystemConfigCallback systemConfigCallback) {
                        systemConfigCallback.checkNewVersion(null);
                    }
                });
                // Called after listeners are told.
                handle.onHandleFail(throwable);
            }

            @Override
            public void onCancel() {

            }
        });
        return callback;
    }

    /**
     * 获取配置信息
     *
     */
    public CallbackHelper<SystemConfigCallback> getConfig() {
        final CallbackHelper<SystemConfigCallback> callback = new CallbackHelper<SystemConfigCallback>();
        ProtocolManager.getInstance().getConfig().addCallback(new Callback<SystemProtos.GetConfigResponse>() {
            @Override
            public void onSucc(SystemProtos.GetConfigResponse getConfigResponse) {
                // A reply without a config counts as failure and writes nothing.
                if (getConfigResponse.hasConfig()) {

                    SystemProtos.Config config = getConfigResponse.getConfig();
                    // One editor collects all the writes, so they are saved together by the single
                    // apply below.
                    SharedPreferences.Editor editor = app.getConfigInfoSharedPre().edit();
                    String str = null;
                    int n = 0;
                    str = config.getHttpApiUrl();
                    editor.putString("http_api_url", str);
                    str = config.getSocketConnHost();
                    editor.putString("socket_conn_host", str);
                    // The port is the only value stored as an int; the other thirteen keys are
                    // strings.
                    n = config.getSocketConnPort();
                    editor.putInt("socket_conn_port", n);
                    str = config.getUploadAvatarUrl();
                    editor.putString("upload_avatar_url", str);
                    str = config.getUploadImImageUrl();
                    editor.putString("upload_im_image_url", str);
                    str = config.getUploadImFileUrl();
                    editor.putString("upload_im_file_url", str);
                    str = config.getAvatarUrl();
                    editor.putString("avatar_url", str);
                    str = config.getImImageUrl();
                    editor.putString("im_image_url", str);
                    str = config.getImFileUrl();
                    editor.putString("im_file_url", str);
                    str = config.getDiscoverImageUrl();
                    editor.putString("discover_image_url", str);
                    str = config.getDiscoverIconUrl();
                    editor.putString("discover_icon_url", str);
                    str = config.getDiscoverItemUrl();
                    editor.putString("discover_item_url", str);
                    str = config.getUploadCommunityImageUrl();
                    editor.putString("upload_community_image_url", str);
                    str = config.getCommunityImageUrl();
                    editor.putString("community_image_url", str);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so readers see the new values when getConfigSucc runs.
                    editor.apply();

                    // Success is broadcast only after the values are applied, so listeners can
                    // read them right away.
                    callback.broadcast(new CallbackHelper.Caller<SystemConfigCallback>() {
                        @Override
                        public void call(SystemConfigCallback systemConfigCallback) {
                            systemConfigCallback.getConfigSucc();
                        }
                    });
                } else {
                    // Listeners get a fixed failure message, since the reply holds no error text.
                    callback.broadcast(new CallbackHelper.Caller<SystemConfigCallback>() {
                        @Override
                        public void call(SystemConfigCallback systemConfigCallback) {
                            systemConfigCallback.getConfigFail("获取配置信息失败");
                        }
                    });
                }
            }

            @Override
            public void onFail(final Throwable throwable) {
                // Listeners get the throwable's message, which may be null, before handle receives
                // the throwable.
                callback.broadcast(new CallbackHelper.Caller<SystemConfigCallback>() {
                    @Override
                    public void call(SystemConfigCallback systemConfigCallback) {
                        systemConfigCallback.getConfigFail(throwable.getMessage());
                    }
                });
                handle.onHandleFail(throwable);
            }

            @Override
            public void onCancel() {

            }
        });
        return callback;
    }

    /**
     * 意见反馈
     */
    public void sendFeedback(String content) {
        // Sent without a callback, so the caller learns nothing about delivery or failure.
        SystemProtos.SendFeedbackRequest.Builder builder = SystemProtos.SendFeedbackRequest.newBuilder();
        builder.setFeedbackContent(content);
        ProtocolManager.getInstance().sendFeedback(builder.build());
    }


    /**
     * 初始化配置文件
     */
    public void initConfig() {
        // Reads the bundled config.ini asset and keeps the value from its first line only.
        AssetManager assetManager = app.getAssets();
        BufferedReader bufferedReader = null;
        InputStream inputStream = null;
        // Stays empty unless the first line has exactly one "=".
        StringBuffer result = new StringBuffer();
        try {
            // A missing asset throws IOException, which is only printed, leaving result empty.
            inputStream = assetManager.open("config.ini");
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line = bufferedReader.readLine();
            if (line != null) {
                // For a first line "mode=0" the parts are mode and 0, and 0 is kept; "a=b=c" gives
                // three parts and keeps nothing.
                String[] data = line.split("=");
                if (data != null && data.length == 2) {
                    result.append(data[1]);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Each close is guarded on its own, so a failure closing the reader still lets the
            // stream close.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            // Closing the reader already closes this stream, so this second close is harmless.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }

        if ("0".equals(result.toString())) {
        }
    }
}
