/*
 * Tests the friend, follower and invitation calls of RelationManager together with the local
 * RelationSystem records built from their replies. Every response object sends its JSON or
 * exception through done/failed into the shared result holder. reply and list wait for that value
 * and unwrap it. The tests switch between signed-up users with logIn, so the same RelationManager
 * acts for whichever account is current. Each server change is checked both through the server's
 * lists and through the rows stored locally.
 */
package com.lanvavik.sdk.im.api.relation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.lanvavik.gcm.component.ImSessionHelper.FormBodyPartBuilder.ValidityState;
import com.lanvavik.gcm.component.ImSessionHelper.SdkBroadcaster.ColumnType;
import com.lanvavik.gcm.component.SdkTestCase;
import com.lanvavik.sdk.im.api.relation.RelationSystem.FollowInfo;
import com.lanvavik.sdk.im.api.relation.RelationSystem.FriendInfo;
import com.lanvavik.sdk.im.api.relation.RelationSystem.InvitationInfo;
import com.lanvavik.sdk.im.net.iface.RelationManager;
import com.lanvavik.sdk.im.responses.relation.AcceptFriendResponse;
import com.lanvavik.sdk.im.responses.relation.AddFriendResponse;
import com.lanvavik.sdk.im.responses.relation.AppliedFriendListResponse;
import com.lanvavik.sdk.im.responses.relation.ApplyingFriendListResponse;
import com.lanvavik.sdk.im.responses.relation.DeleteFriendResponse;
import com.lanvavik.sdk.im.responses.relation.FollowerListResponse;
import com.lanvavik.sdk.im.responses.relation.FriendInfoResponse;
import com.lanvavik.sdk.im.responses.relation.FriendListResponse;
import com.lanvavik.sdk.im.responses.relation.RefuseFriendResponse;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.security.InvalidParameterException;
import java.util.List;

public class RelationTest extends SdkTestCase {
    /**
     * The app id from the test configuration is passed with every relation call.
     */
    private final String appId = CONFIG.getAppId();

    /**
     * Waits through awaitSuccess for the result holder and casts it to the JSON reply.
     */
    private JSONObject reply(String what) throws Exception {
        return (JSONObject) awaitSuccess(what);
    }

    /**
     * The relation list endpoints put their entries in a data array.
     */
    private JSONArray list(String what) throws Exception {
        return reply(what).getJSONArray("data");
    }

    /**
     * done and failed are the only sink used by the anonymous response classes, so every call
     * fills the same result holder that reply reads.
     */
    private void done(JSONObject json) {
        result.set(json);
    }

    private void failed(Exception e) {
        result.set(e);
    }

    private AddFriendResponse added() {
        return new AddFriendResponse(app) {
            @Override
            public void onSuccess(int code, String msg, JSONObject json, Header[] headers, Bundle status) {
                done(json);
            }

            @Override
            public void onError(Exception e) {
                failed(e);
            }
        };
    }

    private FriendListResponse friends() {
        return new FriendListResponse(app) {
            @Override
            public void onSuccess(int code, String msg, JSONObject json, Header[] headers, Bundle status) {
                done(json);
            }

            @Override
            public void onError(Exception e) {
                failed(e);
            }
        };
    }

    private AppliedFriendListResponse applied() {
        return new AppliedFriendListResponse(app) {
            @Override
            public void onSuccess(int code, String msg, JSONObject json, Header[] headers, Bundle status) {
                done(json);
            }

            @Override
            public void onError(Exception e) {
                failed(e);
            }
        };
    }

    @Test
    public void friendsAreAskedAcceptedListedStoredAndDeleted() throws Exception {
        String bobName = uniqueName("bob");
        String bob = signUp(bobName).mSupaNo;
        String aliceName = uniqueName("alice");
        String alice = signUp(aliceName).mSupaNo;
        RelationManager relations = new RelationManager(app);

        // A plain name instead of a supa_no is refused. The exception rethrown by awaitSuccess
        // names the bad value.
        relations.addFriend("bob", appId, "hi", added());
        try {
            reply("refusal");
        } catch (InvalidParameterException e) {
            assertTrue(e.getMessage().contains("bob"));
        }
        relations.addFriend(bob, appId, "hi bob", added());
        assertEquals(0, reply("the request").getInt("error_code"));
        relations.getApplyingFriendList(appId, new ApplyingFriendListResponse(app) {
            @Override
            public void onSuccess(int code, String msg, JSONObject json, Header[] headers, Bundle status) {
                done(json);
            }

            @Override
            public void onError(Exception e) {
                failed(e);
            }
        });
        // Alice's outgoing requests list bob by supa_no.
        assertEquals(bob, list("alice's requests").getJSONObject(0).getString("supa_no"));

        logIn(bobName);
        relations.getAppliedFriendList(appId, applied());
        // Logged in as bob, the incoming requests show alice.
        assertEquals(alice, list("requests to bob").getJSONObject(0).getString("supa_no"));
        // The acceptance is sent with a null message and false as the fourth argument.
        relations.acceptFriend(alice, appId, null, false, new AcceptFriendResponse(app) {
            @Override
            public void onSuccess(int code, String msg, JSONObject json, Header[] headers, Bundle status) {
                done(json);
            }

            @Override
            public void onError(Exception e) {
                failed(e);
            }
        });
        assertEquals(0, reply("the acceptance").getInt("error_code"));
        relations.getFriendList(appId, friends());
        assertEquals(alice, list("bob's friends").getJSONObject(0).getString("supa_no"));

        logIn(aliceName);
        relations.getFriendList(appId, friends());
        // Each friend parsed from alice's list is stored locally. searchFriend then finds bob with
        // the nickname the backend gives him, and exactly one friend is stored.
        for (FriendInfo friend : FriendInfo.parseFriendInfoList(app, reply("alice's friends"))) {
            assertTrue(friend.addFriend(app));
        }
        FriendInfo stored = FriendInfo.searchFriend(app, bob);
        assertEquals(bobName + " nick", stored.mFriendNickName);
        assertEquals(1, FriendInfo.getAllFriends(app).size());
        relations.getFriendInfo(bob, appId, new FriendInfoResponse(app) {
            @Override
            public void onSuccess(int code, String msg, JSONObject json, Header[] headers, Bundle status) {
                done(json);
            }

            @Override
            public void onError(Exception e) {
                failed(e);
            }
        });
        // parseFriend reads a single friend from the friend-info reply.
        assertEquals(bobName, FriendInfo.parseFriend(app, reply("bob's info")).mFriendAccountName);

        relations.deleteFriend(bob, appId, null, new DeleteFriendResponse(app) {
            @Override
            public void onSuccess(int code, String msg, JSONObject json, Header[] headers, Bundle status) {
                done(json);
            }

            @Override
            public void onError(Exception e) {
                failed(e);
            }
        });
        assertEquals(0, reply("the deletion").getInt("error_code"));
        // The server deletion does not touch local rows. deleteFriend removes the stored record,
        // after which the search and the full list are empty and the server list is empty too.
        assertTrue(stored.deleteFriend(app));
        assertNull(FriendInfo.searchFriend(app, bob));
        assertTrue(FriendInfo.getAllFriends(app).isEmpty());
        relations.getFriendList(appId, friends());
        assertEquals(0, list("alice's friends").length());
    }

    @Test
    public void followersCarryTheColumnTypeAndInvitationsAreFilteredAndProcessedOnce() throws Exception {
        String bobName = uniqueName("bob");
        String bob = signUp(bobName).mSupaNo;
        String alice = signUp(uniqueName("alice")).mSupaNo;
        RelationManager relations = new RelationManager(app);
        // The request is sent with a null message, so that case is covered as well.
        relations.addFriend(bob, appId, null, added());
        assertEquals(0, reply("the request").getInt("error_code"));

        logIn(bobName);
        relations.getFollowerList(appId, new FollowerListResponse(app) {
            @Override
            public void onSuccess(int code, String msg, JSONObject json, Header[] headers, Bundle status) {
                done(json);
            }

            @Override
            public void onError(Exception e) {
                failed(e);
            }
        });
        JSONObject followers = reply("bob's followers");
        // The column type given to parseFollowInfoList is stamped on every entry. Parsing the same
        // reply with FOLLOWING gives FOLLOWING, so the type comes from the caller and not from the
        // JSON.
        for (FollowInfo follower : FollowInfo.parseFollowInfoList(app, followers, ColumnType.COL_FRIEND_FOLLOWER)) {
            assertEquals(ColumnType.COL_FRIEND_FOLLOWER.getValue(), follower.mFriendType);
            follower.addFriend(app);
        }
        assertEquals(ColumnType.COL_FRIEND_FOLLOWING.getValue(), FollowInfo.parseFollowInfoList(app,
                followers, ColumnType.COL_FRIEND_FOLLOWING).get(0).mFriendType);
        assertEquals(alice, FollowInfo.searchFriend(app, alice).mFriendSupaNo);

        relations.getAppliedFriendList(appId, applied());
        // Each parsed invitation is persisted, and then the query filters are checked against it.
        for (InvitationInfo invitation : InvitationInfo.parseInvitationList(app, reply("requests"), false)) {
            assertTrue(invitation.persist(app));
        }
        int[] waiting = {2};
        // With status array {2}, third argument 1 and VALID, alice's invitation is found. Changing
        // the third argument to 0 or the validity to INVALID finds nothing. A null status array
        // with -1 and NONE returns the one stored invitation.
        List<InvitationInfo> found = InvitationInfo.getAllInvitationInfo(app, waiting, 1, ValidityState.VALID);
        assertEquals(alice, found.get(0).mPartner);
        assertTrue(InvitationInfo.getAllInvitationInfo(app, waiting, 0, ValidityState.VALID).isEmpty());
        assertTrue(InvitationInfo.getAllInvitationInfo(app, waiting, 1, ValidityState.INVALID).isEmpty());
        assertEquals(1, InvitationInfo.getAllInvitationInfo(app, null, -1, ValidityState.NONE).size());

        relations.refuseFriend(alice, appId, null, new RefuseFriendResponse(app) {
            @Override
            public void onSuccess(int code, String msg, JSONObject json, Header[] headers, Bundle status) {
                done(json);
            }

            @Override
            public void onError(Exception e) {
                failed(e);
            }
        });
        assertEquals(0, reply("the refusal").getInt("error_code"));
        InvitationInfo invitation = found.get(0);
        // Both markProcessed calls return true, but the stored status stays 3 from the first call,
        // so an invitation is only processed once. It also drops out of the {2} query.
        assertTrue(invitation.markProcessed(app, 3));
        assertTrue(invitation.markProcessed(app, 1));
        assertEquals(3, InvitationInfo.getAllInvitationInfo(app, null, 1, ValidityState.VALID).get(0).mStatus);
        assertTrue(InvitationInfo.getAllInvitationInfo(app, waiting, 1, ValidityState.VALID).isEmpty());
        relations.getAppliedFriendList(appId, applied());
        // After the refusal the server no longer lists alice's request.
        assertEquals(0, list("requests after the refusal").length());
    }
}
