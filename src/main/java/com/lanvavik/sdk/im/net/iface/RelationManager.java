/*
 * Turns each friend and follow operation into a request object and adds it to the queue
 * GlobalRequestQueue returns for mContext. Results come back through the two listeners taken from
 * the caller's response object. The six methods that target one user first test fid; if that test
 * fails they pass an InvalidParameterException to response.onError and queue nothing. The five
 * list methods queue without any check. A null response is accepted everywhere, and the only state
 * kept is the Context given at construction, so calls can come in any order.
 */
package com.lanvavik.sdk.im.net.iface;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.lanvavik.gcm.component.ImSessionHelper;
import com.lanvavik.sdk.im.GlobalRequestQueue;
import com.lanvavik.sdk.im.requests.relation.AcceptFriendRequest;
import com.lanvavik.sdk.im.requests.relation.AddFriendRequest;
import com.lanvavik.sdk.im.requests.relation.ConfirmWaitHimRequest;
import com.lanvavik.sdk.im.requests.relation.ConfirmWaitMeRequest;
import com.lanvavik.sdk.im.requests.relation.DeleteFriendRequest;
import com.lanvavik.sdk.im.requests.relation.FindFriendRequest;
import com.lanvavik.sdk.im.requests.relation.FollowerListRequest;
import com.lanvavik.sdk.im.requests.relation.FollowingListRequest;
import com.lanvavik.sdk.im.requests.relation.FriendInfoRequest;
import com.lanvavik.sdk.im.requests.relation.FriendListRequest;
import com.lanvavik.sdk.im.requests.relation.RefuseFriendRequest;
import com.lanvavik.sdk.im.response.ResponseListener;
import com.lanvavik.sdk.im.responses.relation.AcceptFriendResponse;
import com.lanvavik.sdk.im.responses.relation.AddFriendResponse;
import com.lanvavik.sdk.im.responses.relation.AppliedFriendListResponse;
import com.lanvavik.sdk.im.responses.relation.ApplyingFriendListResponse;
import com.lanvavik.sdk.im.responses.relation.DeleteFriendResponse;
import com.lanvavik.sdk.im.responses.relation.FollowerListResponse;
import com.lanvavik.sdk.im.responses.relation.FollowingListResponse;
import com.lanvavik.sdk.im.responses.relation.FriendInfoResponse;
import com.lanvavik.sdk.im.responses.relation.FriendListResponse;
import com.lanvavik.sdk.im.responses.relation.RefuseFriendResponse;
import com.lanvavik.sdk.im.responses.relation.StrangerInfoResponse;

import java.security.InvalidParameterException;

/**
 * 用户与用户之间的关系管理
 */
public class RelationManager {

    /**
     * Passed to every request constructor and used to look up the shared queue; it is stored as
     * given and never checked for null.
     */
    private Context mContext;

    /**
     * 构造函数
     *
     * @param context Context
     */
    public RelationManager(Context context) {
        // The constructor does no other setup, so every method can be called right after it.
        this.mContext = context;
    }

    /**
     * 接受好友的申请
     *
     * @param fid        对方UserID
     * @param appId      应用ID
     * @param rname      备注名称
     * @param remarkname 是否将对方设置为好友备注名称
     * @param response   AcceptFriendResponse
     */
    public void acceptFriend(String fid, String appId, String rname, boolean remarkname, AcceptFriendResponse response) {
        // fid must be non-empty and pass ImSessionHelper.isLong. For example, "" fails at the
        // first test, so isLong is never called for it.
        if (TextUtils.isEmpty(fid) || !ImSessionHelper.isLong(fid)) {
            if (response != null) {
                // This error is delivered on the caller's thread before the method returns, unlike
                // request results, which come back through the listeners.
                response.onError(new InvalidParameterException("fid is invalid :" + fid));
            }
            // Returning here means no request is built, so an invalid fid never reaches the
            // network.
            return;
        }

        // The listeners stay null when response is null, so the request is still sent but its
        // result is ignored. appId is not checked here and is passed on as given.
        ResponseListener rl = null;
        Response.ErrorListener el = null;

        if (response != null) {
            rl = response.getResponseListener();
        }

        if (response != null) {
            el = response.getErrorListener();
        }

        // rname and remarkname are passed after fid. Swapping the two String arguments would still
        // compile, so this argument order must be checked by hand.
        AcceptFriendRequest request = new AcceptFriendRequest(mContext, appId, fid, rname, remarkname, rl, el);
        // The method returns as soon as the request is queued; the outcome reaches the caller only
        // through rl or el.
        GlobalRequestQueue.getInstance(mContext).add(request);
    }

    /**
     * 拒绝好友的申请
     *
     * @param fid      对方UserID
     * @param appId    应用ID
     * @param rname    附加信息
     * @param response RefuseFriendResponse
     */
    public void refuseFriend(String fid, String appId, String rname, RefuseFriendResponse response) {
        // The same fid check as acceptFriend, so a refusal for an empty fid is reported through
        // onError and is not sent.
        if (TextUtils.isEmpty(fid) || !ImSessionHelper.isLong(fid)) {
            if (response != null) {
                response.onError(new InvalidParameterException("fid is invalid :" + fid));
            }
            return;
        }

        ResponseListener rl = null;
        Response.ErrorListener el = null;

        if (response != null) {
            rl = response.getResponseListener();
        }

        if (response != null) {
            el = response.getErrorListener();
        }

        // rname here carries the extra message rather than a remark name. Unlike acceptFriend,
        // there is no boolean flag.
        RefuseFriendRequest request = new RefuseFriendRequest(mContext, appId, fid, rname, rl, el);
        GlobalRequestQueue.getInstance(mContext).add(request);
    }

    /**
     * 申请加对方为好友
     *
     * @param fid      对方UserID
     * @param appId    应用ID
     * @param rname    验证信息
     * @param response AddFriendResponse
     */
    public void addFriend(String fid, String appId, String rname, AddFriendResponse response) {
        // This check runs before the response listeners are fetched, so a rejected fid never calls
        // getResponseListener or getErrorListener.
        if (TextUtils.isEmpty(fid) || !ImSessionHelper.isLong(fid)) {
            if (response != null) {
                response.onError(new InvalidParameterException("fid is invalid :" + fid));
            }
            return;
        }

        ResponseListener rl = null;
        Response.ErrorListener el = null;

        if (response != null) {
            rl = response.getResponseListener();
        }

        if (response != null) {
            el = response.getErrorListener();
        }

        // Same argument shape as RefuseFriendRequest: context, appId, fid, then the verification
        // text in rname.
        AddFriendRequest request = new AddFriendRequest(mContext, appId, fid, rname, rl, el);
        GlobalRequestQueue.getInstance(mContext).add(request);
    }

    /**
     * 从好友列表中删除对方
     *
     * @param fid      对方UserID
     * @param appId    应用ID
     * @param rname    删除好友理由,可选
     * @param response DeleteFriendResponse
     */
    public void deleteFriend(String fid, String appId, String rname, DeleteFriendResponse response) {
        // A blank fid is rejected, but a blank rname is still sent, since the reason is optional.
        if (TextUtils.isEmpty(fid) || !ImSessionHelper.isLong(fid)) {
            if (response != null) {
                response.onError(new InvalidParameterException("fid is invalid :" + fid));
            }
            return;
        }

        ResponseListener rl = null;
        Response.ErrorListener el = null;

        if (response != null) {
            rl = response.getResponseListener();
        }

        if (response != null) {
            el = response.getErrorListener();
        }

        // As with the other single-user calls, a null response still sends the delete, with no way
        // to see the result.
        DeleteFriendRequest request = new DeleteFriendRequest(mContext, appId, fid, rname, rl, el);
        GlobalRequestQueue.getInstance(mContext).add(request);
    }

    /**
     * 获取等待对方响应的好友申请列表（即自已申请加对方为好友的列表）
     *
     * @param appId    应用ID
     * @param response ApplyingFriendListResponse
     */
    public void getApplyingFriendList(String appId, ApplyingFriendListResponse response) {
        // This call has no fid and does no parameter validation. Even an empty appId is queued and
        // any failure comes back through el.
        ResponseListener rl = null;
        Response.ErrorListener el = null;

        if (response != null) {
            rl = response.getResponseListener();
        }

        if (response != null) {
            el = response.getErrorListener();
        }

        // This list shows requests the current user has sent that are still waiting on the other
        // side.
        ConfirmWaitHimRequest request = new ConfirmWaitHimRequest(mContext, appId, rl, el);
        GlobalRequestQueue.getInstance(mContext).add(request);
    }

    /**
     * 待我确认的好友申请列表（即申请加自己为好友的列表）
     *
     * @param appId    应用ID
     * @param response AppliedFriendListResponse
     */
    public void getAppliedFriendList(String appId, AppliedFriendListResponse response) {
        // Like getApplyingFriendList, this queues even when appId is empty, so any error arrives
        // through el.
        ResponseListener rl = null;
        Response.ErrorListener el = null;

        if (response != null) {
            rl = response.getResponseListener();
        }

        if (response != null) {
            el = response.getErrorListener();
        }

        // This list shows requests others have sent that are waiting for the current user to
        // confirm.
        ConfirmWaitMeRequest request = new ConfirmWaitMeRequest(mContext, appId, rl, el);
        GlobalRequestQueue.getInstance(mContext).add(request);
    }

    /**
     * 获取好友的信息
     *
     * @param fid      对方UserID
     * @param appId    应用ID
     * @param response FriendInfoResponse
     */
    public void getFriendInfo(String fid, String appId, FriendInfoResponse response) {
        // Friend info needs a valid fid, and the request is built only after this check passes.
        if (TextUtils.isEmpty(fid) || !ImSessionHelper.isLong(fid)) {
            if (response != null) {
                response.onError(new InvalidParameterException("fid is invalid :" + fid));
            }
            return;
        }

        ResponseListener rl = null;
        Response.ErrorListener el = null;

        if (response != null) {
            rl = response.getResponseListener();
        }

        if (response != null) {
            el = response.getErrorListener();
        }

        // The argument order here is appId then fid, which differs from this method's own
        // parameter order.
        FriendInfoRequest request = new FriendInfoRequest(mContext, appId, fid, rl, el);
        GlobalRequestQueue.getInstance(mContext).add(request);
    }

    /**
     * 获取陌生人的信息
     *
     * @param fid      对方UserID
     * @param appId    应用ID
     * @param response StrangerInfoResponse
     */
    public void getStrangerInfo(String fid, String appId, StrangerInfoResponse response) {
        // The same fid rule applies to strangers as to friends.
        if (TextUtils.isEmpty(fid) || !ImSessionHelper.isLong(fid)) {
            if (response != null) {
                response.onError(new InvalidParameterException("fid is invalid :" + fid));
            }
            return;
        }

        ResponseListener rl = null;
        Response.ErrorListener el = null;

        if (response != null) {
            rl = response.getResponseListener();
        }

        if (response != null) {
            el = response.getErrorListener();
        }

        // Stranger lookups are sent as a FindFriendRequest, with the same argument order as
        // FriendInfoRequest.
        FindFriendRequest request = new FindFriendRequest(mContext, appId, fid, rl, el);
        GlobalRequestQueue.getInstance(mContext).add(request);
    }

    /**
     * 获取好友列表
     *
     * @param appId    应用ID
     * @param response FriendListResponse
     */
    public void getFriendList(String appId, FriendListResponse response) {
        // No fid is involved, so there is nothing to check before queuing.
        ResponseListener rl = null;
        Response.ErrorListener el = null;

        if (response != null) {
            rl = response.getResponseListener();
        }

        if (response != null) {
            el = response.getErrorListener();
        }

        FriendListRequest request = new FriendListRequest(mContext, appId, rl, el);
        GlobalRequestQueue.getInstance(mContext).add(request);
    }

    /**
     * 关注的人列表
     *
     * @param appId    应用ID
     * @param response FollowingListResponse
     */
    public void getFollowingList(String appId, FollowingListResponse response) {
        ResponseListener rl = null;
        Response.ErrorListener el = null;

        // Both listeners are fetched under one null check, with the same result as the two
        // separate checks used by the methods above.
        if (response != null) {
            rl = response.getResponseListener();
            el = response.getErrorListener();
        }

        FollowingListRequest request = new FollowingListRequest(mContext, appId, rl, el);
        GlobalRequestQueue.getInstance(mContext).add(request);
    }

    /**
     * 粉丝列表，即关注我的人列表
     *
     * @param appId    应用ID
     * @param response FollowerListResponse
     */
    public void getFollowerList(String appId, FollowerListResponse response) {
        ResponseListener rl = null;
        Response.ErrorListener el = null;

        if (response != null) {
            rl = response.getResponseListener();
            el = response.getErrorListener();
        }

        // A null appId or response is not rejected here. The request is built and queued either
        // way.
        FollowerListRequest request = new FollowerListRequest(mContext, appId, rl, el);

        GlobalRequestQueue.getInstance(mContext).add(request);
    }
}
