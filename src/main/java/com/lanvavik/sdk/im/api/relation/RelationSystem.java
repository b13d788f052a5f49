/*
 * Three record classes move relation data between server JSON, the local content-provider tables
 * behind DbProvider URIs, and plain public fields: followed users, friends and friend invitations.
 * The parse methods turn a response's "data" array, or a single object, into records stamped with
 * the current owner from ImSessionHelper.getSupaNo. persist inserts a record and keeps the new row
 * id in mLocalId. The query methods read rows back through readFromCursor. Friend and follow
 * removal is soft: deleteFriend sets friend_status to 0, and the owner queries only return rows
 * with friend_status=1, so a record must carry a row id before it can be removed or marked
 * processed.
 */
package com.lanvavik.sdk.im.api.relation;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lanvavik.gcm.component.DbProvider;
import com.lanvavik.gcm.component.ImSessionHelper;
import com.lanvavik.gcm.component.ImSessionHelper.SdkBroadcaster.ColumnType;
import com.lanvavik.gcm.component.ImSessionHelper.FormBodyPartBuilder.ValidityState;
import com.lanvavik.sdk.im.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no fields or methods of its own; it only groups the three static nested record classes.
 */
public class RelationSystem {
    /**
     * One followed user; all fields are public and are filled directly by readFromCursor or
     * parseSingleFriend rather than through setters.
     */
    public static class FollowInfo {
        /**
         * Stays -1 until persist succeeds or readFromCursor copies the row's _id; deleteFriend
         * does nothing while it is negative.
         */
        public long mLocalId = -1;

        public String mFriendSupaNo = null;
        public int mFriendLoginType = Constants.UTYPE_UNKNOWN;
        public int mFriendGender = Constants.GENDER_UNKNOWN;
        public String mFriendAccountName = null;
        public String mFriendNickName = null;
        public String mFriendPictureUrl = null;
        public String mFriendEmail = null;
        public long mFriendBirthay = -1;
        public String mOwnerId = null;
        public int mRelationStatus = 0; //1 正常关注 ，0 取消关注
        public String mFriendGroup = null;
        /**
         * Set from ColumnType.getValue() when the record is parsed from JSON; otherwise -1 until
         * read from a row.
         */
        public int mFriendType = -1;
        public long mCtime = -1;
        public String mCountryCode = null;
        public String mMobile = null;

        /**
         * Writes every field except mLocalId under the column names that readFromCursor reads
         * back, so a key renamed here must be renamed there too. No _id is sent; the row id is
         * learned only from the URI the provider returns.
         */
        public boolean persist(Context context) {
            // Save to DB
            ContentValues values = new ContentValues();
            values.put("friend_supa_no", mFriendSupaNo);
            values.put("friend_login_type",
                    mFriendLoginType);
            values.put("friend_gender",
                    mFriendGender);
            values.put("friend_name",
                    mFriendAccountName);
            values.put("friend_nickname",
                    mFriendNickName);
            values.put("friend_picture_url", mFriendPictureUrl);
            values.put("friend_email", mFriendEmail);
            values.put("friend_birth", mFriendBirthay);
            values.put("self_supa", mOwnerId);
            values.put("friend_status",
                    mRelationStatus);
            values.put("friend_type", mFriendType);
            values.put("friend_group", mFriendGroup);
            values.put("friend_time", mCtime);

            values.put("ac_cn", mCountryCode);
            values.put("ac_mobile", mMobile);

            Uri uri = context.getContentResolver().insert(DbProvider.CONTENT_FOLLOW_URI,
                    values);
            if (uri == null) {
                return false;
            }
            // The row id is the second path segment, e.g. segments ["t", "42"] give mLocalId 42; a
            // null URI or fewer than two segments returns false and leaves mLocalId as it was, and
            // a non-numeric segment throws NumberFormatException.
            List<String> segments = uri.getPathSegments();
            if (segments == null || segments.size() < 2) {
                return false;
            }

            mLocalId = Long.parseLong(segments.get(1));
            return true;
        }

        /**
         * Returns only the current owner's rows still at friend_status=1, so rows soft-deleted by
         * deleteFriend are skipped; gives an empty list when the cursor is null or has no rows.
         */
        public static List<FollowInfo> getAllFollowFriends(Context context) throws Exception {
            // The owner comes from the session helper on each call, so records stored under a
            // different owner are not returned.
            String owner = ImSessionHelper.getSupaNo(context, null);

            List<FollowInfo> allFriends = new ArrayList<FollowInfo>();
            Cursor cur = context.getContentResolver().query(DbProvider.CONTENT_FOLLOW_URI,
                    null,
                    "self_supa="
                            + owner
                            + "  and friend_status=1", null, null);
            if (cur != null) {
                // moveToFirst guards the do-while so an empty cursor adds nothing, while a
                // non-empty one visits every row exactly once.
                if (cur.moveToFirst()) {
                    do {
                        FollowInfo oneFriend = readFromCursor(cur);
                        allFriends.add(oneFriend);
                    } while (cur.moveToNext());
                }
                cur.close();
            }

            return allFriends;
        }

        /**
         * Same owner and status filter as getAllFollowFriends, narrowed to one supa number bound
         * as a selection argument; returns the first matching row, or null when none matches or
         * the cursor is null.
         */
        public static FollowInfo searchFriend(Context context, String supaNo) throws Exception {
            String owner = ImSessionHelper.getSupaNo(context, null);

            FollowInfo oneFriend = null;
            Cursor cur = context.getContentResolver().query(DbProvider.CONTENT_FOLLOW_URI,
                    null,
                    "self_supa="
                            + owner
                            + "  and friend_status=1"
                            + " and friend_supa_no=?",
                    new String[] {String.valueOf(supaNo)}, null);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    oneFriend = readFromCursor(cur);
                }
                cur.close();
            }

            return oneFriend;
        }

        /**
         * Soft delete: the row keeps its data and only friend_status becomes 0, which hides it
         * from the owner queries. It returns true once mLocalId is set, whether or not the update
         * touched any row.
         */
        public boolean deleteFriend(Context context) {
            if (mLocalId < 0) {
                return false;
            }

            // Update DB record
            ContentValues values = new ContentValues();
            values.put("friend_status", 0);
            mRelationStatus = 0;
            context.getContentResolver().update(DbProvider.CONTENT_FOLLOW_URI, values,
                    "_id=" + mLocalId, null);

            return true;
        }

        /**
         * Status is forced to 1 before inserting so the new row passes the friend_status=1 filter
         * of getAllFollowFriends and searchFriend.
         */
        public boolean addFriend(Context context) {
            mRelationStatus = 1;
            return persist(context);
        }

        /**
         * Reads the cursor's current row without moving it, looking each column up by name; the
         * caller positions the cursor first. mLocalId comes from _id, so the result can be passed
         * straight to deleteFriend.
         */
        public static FollowInfo readFromCursor(Cursor cur) {
            FollowInfo oneFriend = new FollowInfo();

            oneFriend.mFriendSupaNo = cur.getString(cur
                    .getColumnIndex("friend_supa_no"));
            oneFriend.mFriendLoginType = cur
                    .getInt(cur
                            .getColumnIndex("friend_login_type"));
            oneFriend.mFriendGender = cur
                    .getInt(cur
                            .getColumnIndex("friend_gender"));
            oneFriend.mFriendAccountName = cur
                    .getString(cur
                            .getColumnIndex("friend_name"));
            oneFriend.mFriendNickName = cur
                    .getString(cur
                            .getColumnIndex("friend_nickname"));
            oneFriend.mFriendPictureUrl = cur
                    .getString(cur
                            .getColumnIndex("friend_picture_url"));
            oneFriend.mFriendEmail = cur
                    .getString(cur
                            .getColumnIndex("friend_email"));
            oneFriend.mFriendBirthay = cur
                    .getLong(cur
                            .getColumnIndex("friend_birth"));
            oneFriend.mOwnerId = cur
                    .getString(cur
                            .getColumnIndex("self_supa"));
            oneFriend.mRelationStatus = cur
                    .getInt(cur
                            .getColumnIndex("friend_status"));
            oneFriend.mFriendType = cur
                    .getInt(cur
                            .getColumnIndex("friend_type"));
            oneFriend.mFriendGroup = cur
                    .getString(cur
                            .getColumnIndex("friend_group"));
            oneFriend.mLocalId = cur.getLong(cur.getColumnIndex("_id"));
            oneFriend.mCtime = cur.getLong(cur
                    .getColumnIndex("friend_time"));
            oneFriend.mCountryCode = cur.getString(cur.getColumnIndex("ac_cn"));
            oneFriend.mMobile = cur.getString(cur.getColumnIndex("ac_mobile"));

            return oneFriend;
        }

        /**
         * supa_no, utype and apply_time are required: a missing key throws JSONException, and
         * utype and apply_time must be numeric text or parsing throws. The other text keys use
         * optString, which yields "" rather than null when the key is absent. Birthday and group
         * keep their defaults, and mLocalId stays -1 until persisted.
         */
        private static FollowInfo parseSingleFriend(JSONObject obj, String owner, ColumnType type)
                throws Exception {
            FollowInfo friend = new FollowInfo();
            friend.mFriendSupaNo = obj.getString("supa_no");
            friend.mFriendLoginType = Integer.parseInt(obj
                    .getString("utype"));
            friend.mFriendGender = Constants.GENDER_UNKNOWN;
            // Gender falls back to GENDER_UNKNOWN only when "sex" is absent; a present but
            // non-numeric value still throws.
            if (obj.has("sex")) {
                friend.mFriendGender = Integer.parseInt(obj
                        .getString("sex"));
            }
            friend.mFriendAccountName = obj.optString("uname");
            friend.mFriendNickName = obj.optString("nickname");
            friend.mFriendPictureUrl = obj.optString("upic");
            friend.mFriendEmail = obj.optString("email");
            friend.mOwnerId = owner;
            friend.mRelationStatus = 1;
            friend.mCtime = Long.parseLong(obj
                    .getString("apply_time"));
            friend.mCountryCode = obj.optString("country_code");
            friend.mMobile = obj.optString("mobile");

            friend.mFriendType = type.getValue();

            return friend;
        }

        /**
         * Parses each element of the response's "data" array with the same owner and type, without
         * storing anything; an empty array gives an empty list, and one malformed element throws
         * and discards the whole list.
         */
        public static List<FollowInfo> parseFollowInfoList(Context context, final JSONObject response, final ColumnType type)
                throws Exception {
            String owner = ImSessionHelper.getSupaNo(context, null);

            JSONArray results = response.getJSONArray("data");
            List<FollowInfo> followInfos = new ArrayList<FollowInfo>();
            for (int i = 0; i < results.length(); i++) {
                JSONObject obj = results.getJSONObject(i);
                FollowInfo item = parseSingleFriend(obj, owner, type);
                followInfos.add(item);
            }

            return followInfos;
        }
    }

    /**
     * Same field layout and column names as FollowInfo, but stored through CONTENT_FRIEND_URI;
     * parsing never sets mFriendType, so parsed friends keep -1 there.
     */
    public static class FriendInfo {
        public long mLocalId = -1;

        public String mFriendSupaNo = null;
        public int mFriendLoginType = Constants.UTYPE_UNKNOWN;
        public int mFriendGender = Constants.GENDER_UNKNOWN;
        public String mFriendAccountName = null;
        public String mFriendNickName = null;
        public String mFriendPictureUrl = null;
        public String mFriendEmail = null;
        public long mFriendBirthay = -1;
        public String mOwnerId = null;
        public int mRelationStatus = 0;
        public String mFriendGroup = null;
        public int mFriendType = -1;
        public long mCtime = -1;
        public String mCountryCode = null;
        public String mMobile = null;

        /**
         * Mirrors FollowInfo.persist against the friend table; on success mLocalId takes the
         * returned URI's second path segment, and a null URI or short path returns false.
         */
        public boolean persist(Context context) {
            // Save to DB
            ContentValues values = new ContentValues();
            values.put("friend_supa_no", mFriendSupaNo);
            values.put("friend_login_type",
                    mFriendLoginType);
            values.put("friend_gender",
                    mFriendGender);
            values.put("friend_name",
                    mFriendAccountName);
            values.put("friend_nickname",
                    mFriendNickName);
            values.put("friend_picture_url", mFriendPictureUrl);
            values.put("friend_email", mFriendEmail);
            values.put("friend_birth", mFriendBirthay);
            values.put("self_supa", mOwnerId);
            values.put("friend_status",
                    mRelationStatus);
            values.put("friend_type", mFriendType);
            values.put("friend_group", mFriendGroup);
            values.put("friend_time", mCtime);

            values.put("ac_cn", mCountryCode);
            values.put("ac_mobile", mMobile);

            Uri uri = context.getContentResolver().insert(DbProvider.CONTENT_FRIEND_URI,
                    values);
            if (uri == null) {
                return false;
            }
            List<String> segments = uri.getPathSegments();
            if (segments == null || segments.size() < 2) {
                return false;
            }

            mLocalId = Long.parseLong(segments.get(1));
            return true;
        }

        /**
         * Soft delete through the friend table: needs a row id, sets friend_status to 0 in memory
         * and in the row, and reports true even if no row matched.
         */
        public boolean deleteFriend(Context context) {
            if (mLocalId < 0) {
                return false;
            }

            // Update DB record
            ContentValues values = new ContentValues();
            values.put("friend_status", 0);
            mRelationStatus = 0;
            context.getContentResolver().update(DbProvider.CONTENT_FRIEND_URI, values,
                    "_id=" + mLocalId, null);

            return true;
        }

        /**
         * Setting status 1 first makes the inserted row visible to getAllFriends and searchFriend.
         */
        public boolean addFriend(Context context) {
            mRelationStatus = 1;
            return persist(context);
        }

        /**
         * Calls persist unchanged, so it goes through insert with the current mRelationStatus and
         * takes mLocalId from the returned URI; the status is not forced to 1 as in addFriend.
         */
        public boolean updateFriend(Context context) {
            return persist(context);
        }

        /**
         * Column-by-column inverse of persist for the friend table; reads only the current row and
         * leaves the cursor where it is.
         */
        public static FriendInfo readFromCursor(Cursor cur) {
            FriendInfo oneFriend = new FriendInfo();

            oneFriend.mFriendSupaNo = cur.getString(cur
                    .getColumnIndex("friend_supa_no"));
            oneFriend.mFriendLoginType = cur
                    .getInt(cur
                            .getColumnIndex("friend_login_type"));
            oneFriend.mFriendGender = cur
                    .getInt(cur
                            .getColumnIndex("friend_gender"));
            oneFriend.mFriendAccountName = cur
                    .getString(cur
                            .getColumnIndex("friend_name"));
            oneFriend.mFriendNickName = cur
                    .getString(cur
                            .getColumnIndex("friend_nickname"));
            oneFriend.mFriendPictureUrl = cur
                    .getString(cur
                            .getColumnIndex("friend_picture_url"));
            oneFriend.mFriendEmail = cur
                    .getString(cur
                            .getColumnIndex("friend_email"));
            oneFriend.mFriendBirthay = cur
                    .getLong(cur
                            .getColumnIndex("friend_birth"));
            oneFriend.mOwnerId = cur
                    .getString(cur
                            .getColumnIndex("self_supa"));
            oneFriend.mRelationStatus = cur
                    .getInt(cur
                            .getColumnIndex("friend_status"));
            oneFriend.mFriendType = cur
                    .getInt(cur
                            .getColumnIndex("friend_type"));
            oneFriend.mFriendGroup = cur
                    .getString(cur
                            .getColumnIndex("friend_group"));
            oneFriend.mLocalId = cur.getLong(cur.getColumnIndex("_id"));
            oneFriend.mCtime = cur.getLong(cur
                    .getColumnIndex("friend_time"));
            oneFriend.mCountryCode = cur.getString(cur.getColumnIndex("ac_cn"));
            oneFriend.mMobile = cur.getString(cur.getColumnIndex("ac_mobile"));

            return oneFriend;
        }

        /**
         * Current owner's friend rows with friend_status=1, in provider order; empty when the
         * cursor is null or empty.
         */
        public static List<FriendInfo> getAllFriends(Context context) throws Exception {
            String owner = ImSessionHelper.getSupaNo(context, null);

            List<FriendInfo> allFriends = new ArrayList<FriendInfo>();
            Cursor cur = context.getContentResolver().query(DbProvider.CONTENT_FRIEND_URI,
                    null,
                    "self_supa="
                            + owner
                            + "  and friend_status=1", null, null);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    do {
                        FriendInfo oneFriend = readFromCursor(cur);
                        allFriends.add(oneFriend);
                    } while (cur.moveToNext());
                }
                cur.close();
            }

            return allFriends;
        }

        /**
         * First active friend row of the current owner with the given supa number, or null; a null
         * supaNo is bound as the text "null".
         */
        public static FriendInfo searchFriend(Context context, String supaNo) throws Exception {
            String owner = ImSessionHelper.getSupaNo(context, null);

            FriendInfo oneFriend = null;
            Cursor cur = context.getContentResolver().query(DbProvider.CONTENT_FRIEND_URI,
                    null,
                    "self_supa="
                            + owner
                            + "  and friend_status=1"
                            + " and friend_supa_no=?",
                    new String[] {String.valueOf(supaNo)}, null);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    oneFriend = readFromCursor(cur);
                }
                cur.close();
            }

            return oneFriend;
        }

        /**
         * Same required keys and optString fallbacks as FollowInfo.parseSingleFriend, but with no
         * type argument, so mFriendType stays -1.
         */
        private static FriendInfo parseSingleFriend(JSONObject obj, String owner)
                throws Exception {
            FriendInfo friend = new FriendInfo();
            friend.mFriendSupaNo = obj.getString("supa_no");
            friend.mFriendLoginType = Integer.parseInt(obj
                    .getString("utype"));
            friend.mFriendGender = Constants.GENDER_UNKNOWN;
            if (obj.has("sex")) {
                friend.mFriendGender = Integer.parseInt(obj
                        .getString("sex"));
            }
            friend.mFriendAccountName = obj.optString("uname");
            friend.mFriendNickName = obj.optString("nickname");
            friend.mFriendPictureUrl = obj.optString("upic");
            friend.mFriendEmail = obj.optString("email");
            friend.mOwnerId = owner;
            friend.mRelationStatus = 1;
            friend.mCtime = Long.parseLong(obj
                    .getString("apply_time"));
            friend.mCountryCode = obj.optString("country_code");
            friend.mMobile = obj.optString("mobile");

            return friend;
        }

        /**
         * Reads the "data" array only; each element gets the same owner, and any element that
         * fails parsing aborts the whole call.
         */
        public static List<FriendInfo> parseFriendInfoList(Context context, final JSONObject response)
                throws Exception {
            String owner = ImSessionHelper.getSupaNo(context, null);

            JSONArray results = response.getJSONArray("data");
            List<FriendInfo> friendInfos = new ArrayList<FriendInfo>();
            for (int i = 0; i < results.length(); i++) {
                JSONObject obj = results.getJSONObject(i);
                FriendInfo friend = parseSingleFriend(obj, owner);
                friendInfos.add(friend);
            }

            return friendInfos;
        }

        /**
         * Treats the whole response object as the friend record, unlike parseFriendInfoList and
         * InvitationInfo.parseInvitation, which look under "data".
         */
        public static FriendInfo parseFriend(Context context, final JSONObject response)
                throws Exception {
            String owner = ImSessionHelper.getSupaNo(context, null);

            return parseSingleFriend(response, owner);
        }
    }

    /**
     * One friend invitation row. mStatus holds the server's relation_type when present;
     * markProcessed moves a row from status 2 to 1, 3 or 4. mValid starts at ValidityState.VALID.
     */
    public static class InvitationInfo {
        public long mLocalId = -1;

        public int mInvitationType = -1;
        public String mName = null;
        public String mNickName = null;
        public String mPicUrl = null;
        public String mEmail = null;
        public String mPartner = null;
        public String mOwner = null;
        public int mUtype = Constants.UTYPE_UNKNOWN;
        public int mStatus = -1;
        public long mCtime = -1;
        public long mMtime = -1;
        public int mValid = ValidityState.VALID.getValue();

        /**
         * Column keys must match readFromCursor exactly, including the "finvitaion_uname" spelling
         * that both methods share. The row id is taken from the returned URI as in the other
         * persist methods.
         */
        public boolean persist(Context context) {
            // Save to DB
            ContentValues values = new ContentValues();
            values.put("finvitation_type", mInvitationType);
            values.put("finvitaion_uname", mName);
            values.put("finvitation_nickname", mNickName);
            values.put("finvitation_upic", mPicUrl);
            values.put("finvitation_email", mEmail);
            values.put("finvitation_supano", mPartner);
            values.put("finvitation_owner", mOwner);
            values.put("finvitation_utype", mUtype);
            values.put("finvitation_status", mStatus);
            values.put("finvitation_ctime", mCtime);
            values.put("finvitation_mtime", mMtime);
            values.put("finvitation_valid", mValid);

            Uri uri = context.getContentResolver().insert(DbProvider.CONTENT_INVITATION_URI,
                    values);
            if (uri == null) {
                return false;
            }
            List<String> segments = uri.getPathSegments();
            if (segments == null || segments.size() < 2) {
                return false;
            }

            mLocalId = Long.parseLong(segments.get(1));
            return true;
        }

        /**
         * Builds the selection from the always-present owner test plus optional filters: a null
         * status array, type -1 and ValidityState.NONE each drop their clause. For example, status
         * {2, 3}, type 1 and VALID give "finvitation_owner=<owner> and (finvitation_status=2 or
         * finvitation_status=3) and finvitation_type=1 and finvitation_valid=<VALID value>". Rows
         * come back by descending _id.
         */
        public static List<InvitationInfo> getAllInvitationInfo(Context context, int[] status,
                int type, ValidityState valid) throws Exception {
            StringBuilder condition = new StringBuilder();

            String owner = ImSessionHelper.getSupaNo(context, null);

            condition.append("finvitation_owner").append("=")
                    .append(owner);

            if (status != null) {
                // Status values are ORed inside parentheses so that they bind together before the
                // following and-clauses.
                condition.append(" and ").append("(");
                for (int idx = 0; idx < status.length; ++idx) {
                    condition.append("finvitation_status").append("=")
                            .append(status[idx]);
                    // The separator is skipped after the last value, so a single status gives
                    // "(finvitation_status=2)".
                    if (idx != status.length - 1) {
                        condition.append(" or ");
                    }
                }

                condition.append(")");
            }

            if (type != -1) {
                condition.append(" and ").append("finvitation_type")
                        .append("=").append(type);
            }

            if (valid != ValidityState.NONE) {
                condition.append(" and ").append("finvitation_valid")
                        .append("=").append(valid.getValue());
            }

            List<InvitationInfo> allInvitations = new ArrayList<InvitationInfo>();
            Cursor cur = context.getContentResolver()
                    .query(DbProvider.CONTENT_INVITATION_URI, null,
                            condition.toString(), null,
                            "_id DESC");
            if (cur != null) {
                if (cur.moveToFirst()) {
                    do {
                        InvitationInfo oneInvitation = readFromCursor(cur);
                        allInvitations.add(oneInvitation);
                    } while (cur.moveToNext());
                }
                cur.close();
            }

            return allInvitations;
        }

        /**
         * Matches the row by this object's mLocalId and mOwner; the in-memory mValid is not
         * changed, and true is returned whether or not a row was updated.
         */
        public boolean updateInvitationValid(Context context, ValidityState state) {
            // Update DB record
            ContentValues values = new ContentValues();
            values.put("finvitation_valid", state.getValue());
            context.getContentResolver().update(DbProvider.CONTENT_INVITATION_URI, values,
                    "_id=" + mLocalId + " and "
                            + "finvitation_owner" + "="
                            + mOwner, null);

            return true;
        }

        /**
         * Targets rows by partner, owner and creation time instead of a local id, so it works with
         * records parsed from JSON whose mLocalId is still -1. Every matching row is updated, and
         * true is always returned.
         */
        public static boolean updateInvitationValid(Context context, ValidityState state,
                String supaNo, String owner, long ctime) {
            // Update DB record
            ContentValues values = new ContentValues();
            values.put("finvitation_valid", state.getValue());
            context.getContentResolver().update(
                    DbProvider.CONTENT_INVITATION_URI,
                    values,
                    "finvitation_supano=? and "
                            + "finvitation_owner=? and "
                            + "finvitation_ctime=?",
                    new String[] {supaNo, owner, ctime + ""});

            return true;
        }

        /**
         * Inverse of persist for the invitation table, with mLocalId taken from _id so the result
         * can be passed to markProcessed or the instance updateInvitationValid.
         */
        public static InvitationInfo readFromCursor(Cursor cur) {
            InvitationInfo oneInvitation = new InvitationInfo();

            oneInvitation.mLocalId = cur.getLong(cur
                    .getColumnIndex("_id"));
            oneInvitation.mInvitationType = cur
                    .getInt(cur
                            .getColumnIndex("finvitation_type"));
            oneInvitation.mName = cur
                    .getString(cur
                            .getColumnIndex("finvitaion_uname"));
            oneInvitation.mNickName = cur
                    .getString(cur
                            .getColumnIndex("finvitation_nickname"));
            oneInvitation.mPicUrl = cur
                    .getString(cur
                            .getColumnIndex("finvitation_upic"));
            oneInvitation.mEmail = cur
                    .getString(cur
                            .getColumnIndex("finvitation_email"));
            oneInvitation.mPartner = cur
                    .getString(cur
                            .getColumnIndex("finvitation_supano"));
            oneInvitation.mOwner = cur
                    .getString(cur
                            .getColumnIndex("finvitation_owner"));
            oneInvitation.mUtype = cur
                    .getInt(cur
                            .getColumnIndex("finvitation_utype"));
            oneInvitation.mStatus = cur
                    .getInt(cur
                            .getColumnIndex("finvitation_status"));
            oneInvitation.mCtime = cur.getLong(cur
                    .getColumnIndex("finvitation_ctime"));
            oneInvitation.mMtime = cur.getLong(cur
                    .getColumnIndex("finvitation_mtime"));
            oneInvitation.mValid = cur
                    .getInt(cur
                            .getColumnIndex("finvitation_valid"));

            return oneInvitation;
        }

        /**
         * Accepts only processResult 1, 3 or 4 and needs a row id; anything else returns false
         * without touching the database. It returns true after the update even when no row was
         * still at status 2, and the in-memory mStatus keeps its old value.
         */
        public boolean markProcessed(Context context, int processResult) {
            if (mLocalId < 0) {
                return false;
            }

            switch (processResult) {
                case 1:
                case 3:
                case 4:
                    break;

                default: {
                    return false;
                }
            }

            // Update DB record; only rows still in status 2 are changed
            ContentValues values = new ContentValues();
            values.put("finvitation_status", processResult);
            context.getContentResolver().update(DbProvider.CONTENT_INVITATION_URI, values,
                    "_id=" + mLocalId + " and "
                            + "finvitation_status" + "="
                            + 2, null);

            return true;
        }

        /**
         * friendSelf picks the invitation type: true gives 0 and false gives 1. supa_no and utype
         * are required; relation_type and apply_time fall back to -1 when absent. mOwner is left
         * null for the caller to fill in, and mtime is always -1 here.
         */
        public static InvitationInfo parseSingleInvitation(JSONObject obj, boolean friendSelf)
                throws Exception {
            InvitationInfo invitation = new InvitationInfo();

            if (friendSelf) {
                invitation.mInvitationType = 0;
            } else {
                invitation.mInvitationType = 1;
            }

            invitation.mName = obj.optString("uname");
            invitation.mNickName = obj.optString("nickname");
            invitation.mPicUrl = obj.optString("upic");
            invitation.mEmail = obj.optString("email");
            invitation.mPartner = obj.getString("supa_no");
            invitation.mOwner = null;
            invitation.mUtype = Integer.parseInt(obj.getString("utype"));
            invitation.mStatus = -1;
            if (obj.has("relation_type")) {
                invitation.mStatus = Integer.parseInt(obj
                        .getString("relation_type"));
            }
            invitation.mCtime = -1;
            if (obj.has("apply_time")) {
                invitation.mCtime = Long.parseLong(obj
                        .getString("apply_time"));
            }
            invitation.mMtime = -1;

            invitation.mValid = ValidityState.VALID.getValue();

            return invitation;
        }

        /**
         * Parses every element of "data" and then stamps each with the current owner, since
         * parseSingleInvitation leaves mOwner null. An empty array gives an empty list.
         */
        public static List<InvitationInfo> parseInvitationList(Context context, JSONObject response,
                boolean friendSelf) throws Exception {
            String owner = ImSessionHelper.getSupaNo(context, null);

            JSONArray results = response.getJSONArray("data");
            List<InvitationInfo> invites = new ArrayList<InvitationInfo>();
            for (int i = 0; i < results.length(); i++) {
                JSONObject obj = results.getJSONObject(i);
                InvitationInfo invitation = parseSingleInvitation(obj, friendSelf);
                invitation.mOwner = owner;
                invites.add(invitation);
            }

            return invites;
        }

        /**
         * Expects a single invitation object under "data", not an array, and sets the current
         * owner on it the same way the list parser does.
         */
        public static InvitationInfo parseInvitation(Context context, JSONObject response,
                boolean friendSelf) throws Exception {
            String owner = ImSessionHelper.getSupaNo(context, null);

            InvitationInfo invitation = parseSingleInvitation(response.getJSONObject("data"), friendSelf);
            invitation.mOwner = owner;

            return invitation;
        }
    }
}
