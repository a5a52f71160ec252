/*
 * Runs two keyword searches against the server, one for people and one for discoverable items, and
 * turns each reply into a list of DSearchResult for listeners. Each method builds a request, sends
 * it through ProtocolManager, and returns a fresh CallbackHelper that the network callback later
 * broadcasts to. A people search first indexes the reply's reference levels, positions and teams
 * by id, then uses those maps to build each user's team path and level and position names. The
 * user entries are tagged 0 and item entries 1. Failures are broadcast to listeners and then
 * passed to the inherited handle.
 */
package com.dordania.managers;

import android.text.TextUtils;

import com.dordania.DordaNiaApplication;
import com.dordania.callbacks.CallbackHelper;
import com.dordania.callbacks.SearchCallback;
import com.dordania.database.models.MLevel;
import com.dordania.database.models.MPosition;
import com.dordania.database.models.MTeam;
import com.dordania.database.models.MUser;
import com.dordania.models.DItem;
import com.dordania.models.DSearchResult;
import com.dordania.models.DUser;
import com.dordania.network.Callback;
import com.dordania.proto.DiscoverProtos;
import com.dordania.proto.UserProtos;
import com.dordania.protocols.ProtocolManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchManager extends BaseManager {
    /**
     * Kept from construction; neither search method reads it.
     */
    private DordaNiaApplication app;

    public SearchManager(DordaNiaApplication app) {
        this.app = app;
    }

    /**
     * 搜索一个人
     */
    public CallbackHelper<SearchCallback> searchUser(String keyWord) {
        // Each call gets its own helper, so listeners registered for one search never receive
        // another search's results.
        final CallbackHelper<SearchCallback> callback = new CallbackHelper<SearchCallback>();
        // Created outside the network callback so onSucc can fill it; it stays empty when the
        // reply has no users.
        final List results = new ArrayList<DSearchResult>();


        UserProtos.SearchUserRequest.Builder builder = UserProtos.SearchUserRequest.newBuilder();
        builder.setKeyword(keyWord);
        // The helper is returned right after this call; results only reach listeners when onSucc
        // or onFail broadcasts on it.
        ProtocolManager.getInstance().searchUser(builder.build()).addCallback(new Callback<UserProtos.SearchUserResponse>() {
            @Override
            public void onSucc(UserProtos.SearchUserResponse searchUserResponse) {
                MLevel mLevel;
                MTeam mTeam;
                MPosition mPosition;
                MUser mUser;

                // These maps are filled before the user loop because every user lookup below
                // depends on them; only entries sent in this same reply can be found.
                HashMap<Integer, MLevel> levelMap = new HashMap<Integer, MLevel>();
                if (searchUserResponse.getRefLevelCount() > 0) {
                    List<UserProtos.Level> levels = searchUserResponse.getRefLevelList();
                    for (UserProtos.Level level : levels) {
                        mLevel = new MLevel(level);
                        mLevel.toDB();
                        // A repeated levelId overwrites the earlier entry, so the last one in the
                        // list wins.
                        levelMap.put(mLevel.levelId,mLevel);
                    }
                }

                // Indexed by positionId so each user's positionName can be looked up directly.
                HashMap<Integer, MPosition> positionMap = new HashMap<Integer, MPosition>();
                if (searchUserResponse.getRefPositionCount() > 0) {
                    List<UserProtos.Position> positions = searchUserResponse.getRefPositionList();
                    for (UserProtos.Position pos : positions) {
                        mPosition = new MPosition(pos);
                        mPosition.toDB();
                        positionMap.put(mPosition.positionId,mPosition);
                    }
                }


                // Built before any user is handled, because a user's whole team chain is resolved
                // from this map.
                HashMap<Integer, MTeam> teamMap = new HashMap<Integer, MTeam>();
                if (searchUserResponse.getRefTeamCount() > 0) {
                    List<UserProtos.Team> teams = searchUserResponse.getRefTeamList();
                    for (UserProtos.Team team : teams) {
                        mTeam =new MTeam(team);
                        mTeam.toDB();
                        teamMap.put(mTeam.teamId,mTeam);
                    }
                }

                if (searchUserResponse.getUserCount() > 0) {
                    List<UserProtos.User> users = searchUserResponse.getUserList();
                    for (UserProtos.User user : users) {
                        // mTeam is reused below as the cursor of the team walk.
                        mUser = new MUser(user);

                        int teamId = mUser.parentTeamId;
                        StringBuilder orgDes = new StringBuilder();
                        //组织的路径集合
                        List<Integer> teamIds = new ArrayList<Integer>();
                        // Walks upward from the user's own team through parentTeamId until a team
                        // is not in teamMap. For user team 3 named Dev, whose parent is 2 Tech,
                        // whose parent is 1 Corp with parent 0 absent, orgDes becomes
                        // Corp-Tech-Dev.
                        while((mTeam = teamMap.get(teamId)) != null) {
                            teamId = mTeam.parentTeamId;
                            if (orgDes.length() > 0) {
                                // The separator goes in front only after the first name, so no
                                // leading or trailing dash appears.
                                orgDes.insert(0, "-");
                            }
                            // Prepending puts the top team first in the readable path, the
                            // opposite of teamIds.
                            orgDes.insert(0, mTeam.teamName);

                            // Ids are appended from the user's own team upward, so the example
                            // gives 3,2,1.
                            teamIds.add(mTeam.teamId);
                        }

                        // When no team was found the list is empty, and orgPath becomes an empty
                        // string.
                        mUser.orgPath = "" + TextUtils.join(",",teamIds);
                        mUser.toDB();

                        DUser dUser = mUser.toDUser();
                        // An empty path leaves orgDes as toDUser set it.
                        if (!TextUtils.isEmpty(orgDes)){
                            dUser.orgDes = orgDes.toString();
                        }
                        // Users whose level or position was not sent in this reply keep the values
                        // toDUser gave them.
                        if (levelMap.get(mUser.levelId) != null) {
                            dUser.level = levelMap.get(mUser.levelId).levelName;
                        }
                        if (positionMap.get(mUser.positionId) != null) {
                            dUser.position = positionMap.get(mUser.positionId).positionName;
                        }
                        // Type 0 marks a person entry; searchDiscover uses 1 for items.
                        DSearchResult result = new DSearchResult(0,dUser);
                        results.add(result);
                    }
                }


                // Broadcast only after every user is processed, so listeners get the complete list
                // at once.
                callback.broadcast(new CallbackHelper.Caller<SearchCallback>() {
                    @Override
                    public void call(SearchCallback searchCallback) {
                        searchCallback.searchSucc(results);
                    }
                });

            }

            @Override
            public void onFail(final Throwable throwable) {
                // Listeners receive only the throwable's message, which may be null.
                callback.broadcast(new CallbackHelper.Caller<SearchCallback>() {
                    @Override
                    public void call(SearchCallback searchCallback) {
                        searchCallback.searchFail(throwable.getMessage());
                    }
                });

                // Runs after listeners are told, so their failure handling happens first.
                handle.onHandleFail(throwable);
            }
            // A cancelled request broadcasts nothing, so listeners get neither success nor
            // failure.
            @Override
            public void onCancel() {

            }
        });


        return callback;
    }


    /**
     * 搜索发现
     */
    public CallbackHelper<SearchCallback> searchDiscover(String keyword) {
        final CallbackHelper<SearchCallback> callback = new CallbackHelper<SearchCallback>();
        // Stays empty when the reply has no items, and is then broadcast as an empty list.
        final List results = new ArrayList<DSearchResult>();

        DiscoverProtos.SearchItemRequest.Builder builder = DiscoverProtos.SearchItemRequest.newBuilder();
        builder.setKeyword(keyword);

        ProtocolManager.getInstance().searchItem(builder.build()).addCallback(new Callback<DiscoverProtos.SearchItemResponse>(){

            @Override
            public void onSucc(DiscoverProtos.SearchItemResponse searchItemResponse) {
                DSearchResult result;
                DItem dItem;
                if (searchItemResponse.getItemCount() > 0) {
                    List<DiscoverProtos.Item> items = searchItemResponse.getItemList();
                    for (DiscoverProtos.Item item : items) {
                        dItem = new DItem(item);
                        // Type 1 marks an item entry; items need no reference data and are wrapped
                        // directly in reply order.
                        result = new DSearchResult(1,dItem);
                        results.add(result);
                    }
                }

                // Sent once, after every item is wrapped.
                callback.broadcast(new CallbackHelper.Caller<SearchCallback>() {
                    @Override
                    public void call(SearchCallback searchCallback) {
                        searchCallback.searchSucc(results);
                    }
                });

            }

            @Override
            public void onFail(final Throwable throwable) {
                // The same failure path as searchUser: message to listeners, then the throwable to
                // handle.
                callback.broadcast(new CallbackHelper.Caller<SearchCallback>() {
                    @Override
                    public void call(SearchCallback searchCallback) {
                        searchCallback.searchFail(throwable.getMessage());
                    }
                });

                handle.onHandleFail(throwable);
            }
            @Override
            public void onCancel() {

            }
        });
        // Returned at once; callers add their SearchCallback to it to receive the later broadcast.
        return callback;
    }
}
