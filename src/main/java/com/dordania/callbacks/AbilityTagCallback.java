/*
 * Callback contract for user ability tag requests: loading a user's tag list, creating, tagging
 * and deleting each have their own result method, plus onFail for errors. Stub supplies empty
 * bodies for the success methods so listeners override only what they need.
 */
package com.dordania.callbacks;

import com.dordania.models.DUserAbilityTag;

import java.util.HashSet;
import java.util.List;

public interface AbilityTagCallback extends ActionCallback {

    void onFail(String failedMsg);

    void getUserAbilityTagSucc(List<DUserAbilityTag> userAbilityTagList);

    void createUserAbilityTag(String tagName);
    
    void tagUserAbility(String tagName, boolean isSuc);
    
    /**
     * Deleted tag names arrive as a HashSet, so each name appears once.
     */
    void deleteUserAbilityTag(HashSet<String> tagNameHashSet);
    
    /**
     * Abstract and without onFail, so every subclass must still implement onFail.
     */
    static abstract class Stub implements AbilityTagCallback {
        
        @Override
        public void getUserAbilityTagSucc(List<DUserAbilityTag> userAbilityTagList) {
        }

        @Override
        public void createUserAbilityTag(String tagName) {
        }

        @Override
        public void tagUserAbility(String tagName, boolean isSuc) {
        }

        @Override
        public void deleteUserAbilityTag(HashSet<String> tagNameList) {
        }
        
    }
    
}
