/*
 * Callback contract for user requests: search, paged user lists, users from the database, starred
 * users, signature, interest and avatar updates, and ability tags, with onFail as the general
 * error path.
 */
package com.dordania.callbacks;

import com.dordania.database.models.MMarkUser;
import com.dordania.models.DUser;
import com.dordania.models.DUserAbilityTag;

import java.util.List;

public interface UserCallback extends ActionCallback {

    void onFail(String failedMsg);

    void searchUserSucc(List<DUser> userList);

    /**
     * offset comes back with each page; getUserFromDB uses the same offset-and-list shape.
     */
    void getUserListSucc(int offset, List<DUser> userList);

    /**
     * This failure has its own errorCode and message, separate from onFail.
     */
    void getUserListFail(int errorCode, String failedMsg);

    /**
     * A success callback that still carries errorCode alongside the users.
     */
    void getMarkUserStarSucc(int errorCode, List<DUser> userList);

    /**
     * Reports the star value, whether the user is starred, and the database MMarkUser row.
     */
    void markUserStarSucc(int star, boolean isStarUser, MMarkUser mMarkUser);

    void getUserFromDB(int offset, List<DUser> userList);

    void updateSignatureSucc(String signature);

    void updateInterestSucc(String interest);

    void updateAvatarSucc(String raw);

    void getUserAbilityTagSucc(List<DUserAbilityTag> userAbilityTagList);

    /**
     * Every method but onFail has an empty body; subclasses must implement onFail.
     */
    static abstract class Stub implements UserCallback {


        @Override
        public void searchUserSucc(List<DUser> userList) {

        }

        @Override
        public void getUserListSucc(int offset, List<DUser> userList) {

        }

        @Override
        public void getUserListFail(int errorCode, String failedMsg) {

        }

        @Override
        public void getMarkUserStarSucc(int errorCode, List<DUser> userList) {
        }

        @Override
        public void markUserStarSucc(int star, boolean isStarUser, MMarkUser mMarkUser) {
        }

        @Override
        public void getUserFromDB(int offset, List<DUser> userList){

        }

        @Override
        public void updateSignatureSucc(String signature) {

        }

        @Override
        public void updateInterestSucc(String interest) {

        }

        @Override
        public void updateAvatarSucc(String raw) {

        }

        @Override
        public void getUserAbilityTagSucc(List<DUserAbilityTag> userAbilityTagList) {
        }
    }
}
