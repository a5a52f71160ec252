/*
 * Callback contract for a search request: a list of DSearchResult on success or a message on
 * failure.
 */
package com.dordania.callbacks;

import com.dordania.models.DSearchResult;

import java.util.List;

public interface SearchCallback extends ActionCallback {

    void searchSucc(List<DSearchResult> userList);

    void searchFail(String failMsg);

    /**
     * Concrete empty Stub.
     */
    static class Stub implements SearchCallback {
        @Override
        public void searchSucc(List<DSearchResult> userList) {
        }

        @Override
        public void searchFail(String failMsg) {
        }
    }
}
