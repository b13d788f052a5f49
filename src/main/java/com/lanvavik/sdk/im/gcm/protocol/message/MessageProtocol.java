/*
 * Holds the keys and codes of the push protocol. TopLevelMessage names the Bundle keys and turns a
 * type label into an int code. MessageBodyParser decodes the body string into MessageBody, Body
 * and a nested Map. That string is a JSON envelope of "tag" plus a "message" field which itself
 * holds JSON with "type" and a "body" object. JsonBuilder produces the same shape.
 */
package com.lanvavik.sdk.im.gcm.protocol.message;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageProtocol {
    public static class MessageBodyParser {
        private static final String TAG = "MessageBodyParser";
        public static final String MSG_TAG = "tag";


        public static final String MSG_MESSAGE = "message";
        public static final String MSG_BODY = "body";
        public static final String MSG_BODY_TYPE = "type";
        public static final String MSG_BODY_URL = "url";
        public static final String MSG_BODY_DESC = "desc";

        // tag
        public static final String MSG_TAG_RELATION = "relation_system";
        public static final String MSG_TAG_WALLPAPER = "wallpaper_system";
        // message tags: relation_system
        public static final String MSG_BODY_ADD_FRIEND = "add";
        public static final String MSG_BODY_DELETE_FRIEND = "delete";
        public static final String MSG_BODY_ACCEPT_FRIEND = "accept";
        public static final String MSG_BODY_REFUSE_FRIEND = "refuse";

        /**
         * Example: {"tag":"relation_system","message":"{\"type\":\"add\",\"body\":{\"uid\":5}}"}
         * gives tag relation_system, type add and a map of uid to "5". Null or empty input, or
         * input starting with "0", gives a MessageBody whose fields are all null.
         */
        public static MessageBody parseMessage(String messageBody) {
            if (TextUtils.isEmpty(messageBody) || messageBody.startsWith("0")) {
                return new MessageBody();

            }
            MessageBody parsedBody = new MessageBody();
            try {
                //JSONObject
                JSONObject jsonObject = new JSONObject(messageBody);
                parsedBody.tag = jsonObject.optString(MSG_TAG);

                // optString yields "" for a missing key and coerces a nested object to its JSON
                // text, so "message" parses whether it arrives as an escaped string or as an
                // object.
                final String messageStr = jsonObject.optString(MSG_MESSAGE);
                if (!TextUtils.isEmpty(messageStr)) {
                    //Message
                    JSONObject messageJson = new JSONObject(messageStr);
                    parsedBody.type = messageJson.optString(MSG_BODY_TYPE);

                    //Body
                    JSONObject bodyJson = messageJson.optJSONObject(MSG_BODY);
                    if (null != bodyJson) {
                        Body body = new Body();
                        body.map = parserToMap(bodyJson);
                        parsedBody.body = body;
                    }
                }
                return parsedBody;
            } catch (JSONException e) {
                // malformed message: fall back to an empty body
            } catch (Exception e) {
                // any other failure: fall back to an empty body
            }

            // Reached only after an exception, such as a "message" text that is not valid JSON;
            // the partly filled parsedBody is discarded and every field of the result is null.
            return new MessageBody();
        }

        /**
         * Every value is stored as its string form, except strings bounded by braces, which
         * recurse into a nested Map; so 5 becomes "5" and [1,2] becomes "[1,2]". A JSONException,
         * for instance from a value like "{oops}", ends the loop and returns the entries gathered
         * so far.
         */
        public static Map parserToMap(JSONObject jsonObject) {
            Map data = new HashMap();
            Iterator it = jsonObject.keys();
            while (it.hasNext()) {
                try {
                    String key = (String) it.next();
                    String value = jsonObject.get(key).toString();
                    if (value.startsWith("{") && value.endsWith("}")) {
                        data.put(key, parserToMap(new JSONObject(value)));
                    } else {
                        data.put(key, value);
                    }
                } catch (JSONException e) {
                    break;
                }
            }

            return data;
        }

        public static class MessageBody {
            public String tag;
            public String type;
            public Body body;
        }

        public static class Body {
            public Map map;
        }

        /**
         * Calls must run as setBody, setMessage, setAll, then build. setMessage embeds whatever
         * bodyObj holds at that moment, and setAll calls msgObj.toString(), so setAll needs
         * setMessage first. Without setBody the "body" key is left out, since org.json drops a key
         * put with null.
         */
        public static class JsonBuilder {

            private JSONObject bodyObj;
            private JSONObject msgObj;
            private JSONObject allObj;

            public JsonBuilder setBody(Map<String, Object> body) {
                bodyObj = new JSONObject();
                try {
                    for (Map.Entry<String, Object> entry : body.entrySet()) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        // A JSONException here, for example from a non-finite double, stops the
                        // loop; entries put before it stay in bodyObj.
                        bodyObj.put(key, value);
                    }
                } catch (JSONException e) {
                    // stop filling the body on the first invalid value
                }
                return this;
            }

            public JsonBuilder setMessage(String type) {
                msgObj = new JSONObject();
                try {
                    msgObj.put(MSG_BODY_TYPE, type);
                    msgObj.put(MSG_BODY, bodyObj);
                } catch (JSONException e) {
                    // leave the message partially filled
                }
                return this;
            }

            public JsonBuilder setAll(String tag) {
                allObj = new JSONObject();
                try {
                    allObj.put(MSG_TAG, tag);
                    // The message is stored as a string rather than an object, matching
                    // parseMessage, which parses the "message" text a second time.
                    allObj.put(MSG_MESSAGE, msgObj.toString());
                } catch (JSONException e) {
                    // leave the envelope partially filled
                }
                return this;
            }

            /**
             * Returns the full envelope once setAll has run, else the bare message JSON, else null
             * when neither step was called.
             */
            public String build() {
                if (allObj != null) {
                    return allObj.toString();
                }

                if (msgObj != null) {
                    return msgObj.toString();
                }

                return null;
            }
        }


    }

    public static class TopLevelMessage {
        public final static String KEY_MESSAGE_TYPE = "type";
        public final static String KEY_MESSAGE_TIME = "time";
        public final static String KEY_MESSAGE_APPID = "appId";
        public final static String KEY_MESSAGE_BODY = "body";
        public final static String KEY_MESSAGE_RECEIVER = "to";
        public final static int MESSSAGE_TYPE_UNKNOWN = -1;
        public final static int MESSAGE_TYPE_SYNC = 1;
        public final static int MESSAGE_TYPE_DIRECTMSG = 2;
        public static final String LABEL_SYNC_MESSAGE = "sync";
        public static final String LABEL_DIRECT_MESSAGE = "directmsg";

        /**
         * Example: "sync" gives 1 and "directmsg" gives 2. Any other label, a different letter
         * case, or null gives -1; null is safe because equals is called on the constant.
         */
        public static int convertType(String type) {
            int messageType = MESSSAGE_TYPE_UNKNOWN;
            if (LABEL_SYNC_MESSAGE.equals(type)) {
                messageType = MESSAGE_TYPE_SYNC;
            } else if (LABEL_DIRECT_MESSAGE.equals(type)) {
                messageType = MESSAGE_TYPE_DIRECTMSG;
            }

            return messageType;
        }
    }

}
