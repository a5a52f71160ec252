/*
 * Callback contract for a file download keyed by path: start, progress, file size, and the end
 * states success, failure and cancel each report the path they belong to.
 */
package com.dordania.callbacks;

public interface DownloadCallback extends ActionCallback {

    void onStarted(String path);

    /**
     * received and total are longs, so sizes beyond the int range fit.
     */
    void onReceived(String path, long received, long total);

    void onSucc(String path);

    void onFail(String path);

    void onCancel(String path);

    void onGetFileSize(String path, long fileSize);

    /**
     * Concrete and fully empty, usable as-is or as a base that overrides single events.
     */
    class Stub implements DownloadCallback {

        @Override
        public void onStarted(String path) {
        }

        @Override
        public void onReceived(String path, long received, long total) {
        }

        @Override
        public void onSucc(String path) {
        }

        @Override
        public void onFail(String path) {
        }

        @Override
        public void onCancel(String path) {
        }

        @Override
        public void onGetFileSize(String path, long fileSize) {
        }
    }

}
