/*
 * Wraps four ability-tag server calls in one pattern: create a tag, fetch a user's tags, tag or
 * untag a user, and delete tags. Each public method builds a protobuf request and hands it to the
 * ProtocolManager singleton with an anonymous response callback. It then returns a fresh
 * CallbackHelper at once. The response callback turns the reply into AbilityTagCallback events,
 * which are broadcast to the listeners added to that helper. Transport failures reach listeners as
 * onFail with the exception message and then go to the handle inherited from BaseManager, while a
 * cancellation notifies no one.
 */
package com.dordania.managers;

import com.dordania.DordaNiaApplication;
import com.dordania.callbacks.AbilityTagCallback;
import com.dordania.callbacks.CallbackHelper;
import com.dordania.callbacks.CallbackHelper.Caller;
import com.dordania.models.DUserAbilityTag;
import com.dordania.network.Callback;
import com.dordania.proto.UserProtos;
import com.dordania.proto.UserProtos.CreateAbilityTagRequest;
import com.dordania.proto.UserProtos.CreateAbilityTagResponse;
import com.dordania.proto.UserProtos.DeleteAbilityTagRequest;
import com.dordania.proto.UserProtos.GetUserAbilityTagRequest;
import com.dordania.proto.UserProtos.GetUserAbilityTagResponse;
import com.dordania.proto.UserProtos.TagUserAbilityRequest;
import com.dordania.proto.UserProtos.TagUserAbilityResponse;
import com.dordania.proto.UserProtos.UserAbilityTag;
import com.dordania.proto.DordaniaProtos;
import com.dordania.protocols.ProtocolManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class AbilityTagManager  extends BaseManager {

    DordaNiaApplication app;

    public AbilityTagManager(DordaNiaApplication app) {
        this.app = app;
    }

    /**
     * Asks the server to create tagName for userId. A reply with result SUCC is reported as
     * createUserAbilityTag carrying the tagName given here, because the response is not read for a
     * name. Any other result becomes onFail with the server's fail text.
     */
    public CallbackHelper<AbilityTagCallback> createAbilityTag(final long userId, final String tagName) {
        final CallbackHelper<AbilityTagCallback> callback = new CallbackHelper<AbilityTagCallback>();

        CreateAbilityTagRequest.Builder builder = UserProtos.CreateAbilityTagRequest.newBuilder();
        builder.setUserId(userId);
        builder.setTagName(tagName);

        Callback<CreateAbilityTagResponse> respCallback = new Callback<CreateAbilityTagResponse>() {
            @Override
            public void onSucc(final CreateAbilityTagResponse response) {
                if(response.getResult() == CreateAbilityTagResponse.Result.SUCC){
                    callback.broadcast(new Caller<AbilityTagCallback>(){
                        @Override
                        public void call(AbilityTagCallback listener) {
                            listener.createUserAbilityTag(tagName);
                        }
                    });
                }else{
                    callback.broadcast(new Caller<AbilityTagCallback>(){
                        @Override
                        public void call(AbilityTagCallback listener) {
                            listener.onFail(response.getFailText());
                        }
                    });
                }
            }

            // Listeners hear about the failure first, and only then does the shared handle get the
            // Throwable. If getMessage returns null, listeners receive null.
            @Override
            public void onFail(final Throwable throwable) {
                callback.broadcast(new Caller<AbilityTagCallback>(){
                    @Override
                    public void call(AbilityTagCallback listener) {
                        listener.onFail(throwable.getMessage());
                    }
                });
                handle.onHandleFail(throwable);
            }

            // A cancelled request broadcasts nothing, so listeners get neither a success nor a
            // failure event.
            @Override
            public void onCancel() {

            }
        };

        // The request is dispatched before the helper is returned, and results reach the caller
        // only through listeners added to that helper.
        ProtocolManager.getInstance().createAbilityTag(builder.build()).addCallback(respCallback);

        return callback;
    }

    /**
     * Fetches userId's tags. No result code is checked here, so any successful reply is broadcast
     * as getUserAbilityTagSucc. An empty tag list yields an empty list rather than a failure.
     */
    public CallbackHelper<AbilityTagCallback> requestUserAbilityTag(final long userId) {
        final CallbackHelper<AbilityTagCallback> callback = new CallbackHelper<AbilityTagCallback>();

        GetUserAbilityTagRequest.Builder builder = UserProtos.GetUserAbilityTagRequest.newBuilder();
        builder.setUserId(userId);

        Callback<GetUserAbilityTagResponse> respCallback = new Callback<GetUserAbilityTagResponse>() {
            @Override
            public void onSucc(GetUserAbilityTagResponse response) {
                final List<DUserAbilityTag> resultList = new ArrayList<>();
                List<UserAbilityTag> userAbilityTagList = response.getAbilityTagList();
                // Each proto entry is wrapped as a DUserAbilityTag in reply order; for example,
                // three entries give a three-element list in the same order.
                for(UserAbilityTag userAbilityTag : userAbilityTagList){

                    DUserAbilityTag dUserAbilityTag = new DUserAbilityTag(userAbilityTag);
                    resultList.add(dUserAbilityTag);
                }
                callback.broadcast(new Caller<AbilityTagCallback>(){
                    @Override
                    public void call(AbilityTagCallback listener) {
                        listener.getUserAbilityTagSucc(resultList);
                    }
                });
            }

            @Override
            public void onFail(final Throwable throwable) {
                callback.broadcast(new Caller<AbilityTagCallback>(){
                    @Override
                    public void call(AbilityTagCallback listener) {
                        listener.onFail(throwable.getMessage());
                    }
                });
                handle.onHandleFail(throwable);
            }

            @Override
            public void onCancel() {

            }
        };

        ProtocolManager.getInstance().getUserAbilityTag(builder.build()).addCallback(respCallback);

        return callback;
    }

    /**
     * Adds or removes tagName on userId according to isTag. On SUCC, the same flag is echoed back
     * with the name through tagUserAbility, so listeners learn which direction was applied. Other
     * results become onFail with the server's fail text.
     */
    public CallbackHelper<AbilityTagCallback> tagUserAbility(final long userId, final String tagName, final boolean isTag) {
        final CallbackHelper<AbilityTagCallback> callback = new CallbackHelper<AbilityTagCallback>();

        TagUserAbilityRequest.Builder builder = UserProtos.TagUserAbilityRequest.newBuilder();
        builder.setUserId(userId);
        builder.setTagName(tagName);
        builder.setIsTag(isTag);

        Callback<TagUserAbilityResponse> respCallback = new Callback<TagUserAbilityResponse>() {
            @Override
            public void onSucc(final TagUserAbilityResponse response) {
                if(response.getResult() == TagUserAbilityResponse.Result.SUCC){
                    callback.broadcast(new Caller<AbilityTagCallback>(){
                        @Override
                        public void call(AbilityTagCallback listener) {
                            listener.tagUserAbility(tagName,isTag);
                        }
                    });
                }else{
                    callback.broadcast(new Caller<AbilityTagCallback>(){
                        @Override
                        public void call(AbilityTagCallback listener) {
                            listener.onFail(response.getFailText());
                        }
                    });
                }
            }

            @Override
            public void onFail(final Throwable throwable) {
                callback.broadcast(new Caller<AbilityTagCallback>() {
                    @Override
                    public void call(AbilityTagCallback listener) {
                        listener.onFail(throwable.getMessage());
                    }
                });
                handle.onHandleFail(throwable);
            }

            @Override
            public void onCancel() {

            }
        };

        ProtocolManager.getInstance().tagUserAbility(builder.build()).addCallback(respCallback);

        return callback;
    }

    /**
     * Deletes every tag name in the set in one request, and no user id is sent. A HashSet holds
     * each name once, so the request carries no duplicates. An empty set sends a request with no
     * names at all.
     */
    public CallbackHelper<AbilityTagCallback> deleteUserAbilityTag(final HashSet<String>  tagNameList) {
        final CallbackHelper<AbilityTagCallback> callback = new CallbackHelper<AbilityTagCallback>();

        DeleteAbilityTagRequest.Builder builder = UserProtos.DeleteAbilityTagRequest.newBuilder();
        for(String tag :tagNameList){
            builder.addTagName(tag);
        }

        // The reply body is empty, so any reply that arrives through onSucc counts as success.
        Callback<DordaniaProtos.EmptyResponse> respCallback = new Callback<DordaniaProtos.EmptyResponse>() {
            @Override
            public void onSucc(final DordaniaProtos.EmptyResponse response) {
                callback.broadcast(new Caller<AbilityTagCallback>() {
                    @Override
                    public void call(AbilityTagCallback listener) {
                        // Listeners receive the same set object the caller passed, not a copy, so
                        // changes the caller makes to it before the reply arrives show up here.
                        listener.deleteUserAbilityTag(tagNameList);
                    }
                });
            }

            @Override
            public void onFail(final Throwable throwable) {
                callback.broadcast(new Caller<AbilityTagCallback>() {
                    @Override
                    public void call(AbilityTagCallback listener) {
                        listener.onFail(throwable.getMessage());
                    }
                });
                handle.onHandleFail(throwable);
            }

            @Override
            public void onCancel() {

            }
        };

        ProtocolManager.getInstance().deleteAbilityTag(builder.build()).addCallback(respCallback);

        return callback;
    }

    /**
     * Releases nothing and simply overrides the empty base method.
     */
    @Override
    public void recycle() {
    }

}
