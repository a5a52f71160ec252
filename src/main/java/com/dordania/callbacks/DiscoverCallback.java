/*
 * Callback contract for the discovery screen. The home data and a module's item list each get
 * success, failure and cancel callbacks, and a plain item list gets success and failure. Module
 * item callbacks carry isFromDB and module_id, so one listener can tell database results apart and
 * serve several modules. Stub is a concrete class.
 */
package com.dordania.callbacks;

import com.google.protobuf.ByteString;
import com.dordania.models.DBanner;
import com.dordania.models.DItem;
import com.dordania.models.DModule;
import com.dordania.models.DRecommendModule;

import java.util.List;

/**
 * Failures come in two shapes here: a Throwable for the home and module requests, a String message
 * for getItemListFail.
 */
public interface DiscoverCallback extends ActionCallback {

    /** 获取容器大图数据成功回调*/
    void getDiscoverHomeSucc(List<DBanner> bannerList, List<DRecommendModule> recommendModuleList,
                             List<DModule> moduleList);

    /** 获取容器大图数据失败回调*/
    void getDiscoverHomeFail(Throwable e);

    /** 获取容器大图数据取消回调*/
    void getDiscoverHomeCancel();

    /** 获取模块item列表成功回调*/
    void getModuleItemListSucc(boolean isFromDB, int module_id, boolean hasMore, boolean isFirstPage,
                               ByteString listIndexBegin, ByteString listIndexEnd, List<DItem> item);

    /** 获取模块item列表失败回调*/
    void getModuleItemListFail(boolean isFromDB, int module_id, Throwable e);

    /** 获取模块item列表取消回调*/
    void getModuleItemListCancel(boolean isFromDB, int module_id);

    /** 获取item列表成功回调*/
    void getItemListSucc(List<DItem> dItemList);

    /** 获取item列表失败回调*/
    void getItemListFail(String errorMsg);

    /**
     * Not abstract: every method has an empty body, so new DiscoverCallback.Stub() is valid and
     * subclasses override only what they use.
     */
    class Stub implements DiscoverCallback {
        @Override
        public void getDiscoverHomeSucc(List<DBanner> bannerList, List<DRecommendModule> recommendModuleList,
                                        List<DModule> moduleList) {
        }

        @Override
        public void getDiscoverHomeFail(Throwable e) {
        }

        @Override
        public void getDiscoverHomeCancel() {
        }

        @Override
        public void getModuleItemListSucc(boolean isFromDB, int module_id, boolean hasMore, boolean isFirstPage,
                                          ByteString listIndexBegin, ByteString listIndexEnd, List<DItem> item) {
        }

        @Override
        public void getModuleItemListFail(boolean isFromDB, int module_id, Throwable e) {
        }

        @Override
        public void getModuleItemListCancel(boolean isFromDB, int module_id) {
        }

        @Override
        public void getItemListSucc(List<DItem> dItemList) {
        }

        @Override
        public void getItemListFail(String errorMsg) {
        }
    }
}
