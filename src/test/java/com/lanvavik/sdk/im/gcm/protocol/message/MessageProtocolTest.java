/*
 * Checks that a body built with MessageBodyParser.JsonBuilder parses back to the same tag, type
 * and fields. It also checks that cut-off JSON gives a MessageBody with a null tag and body rather
 * than an exception.
 */
package com.lanvavik.sdk.im.gcm.protocol.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanvavik.sdk.im.gcm.protocol.message.MessageProtocol.MessageBodyParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MessageProtocolTest {
    @Test
    public void builtBodiesParseBackAndMalformedOnesGiveAnEmptyBody() {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("fid", "100002");
        body.put("nickname", "Bob");
        String json = new MessageBodyParser.JsonBuilder().setBody(body)
                .setMessage(MessageBodyParser.MSG_BODY_ADD_FRIEND)
                .setAll(MessageBodyParser.MSG_TAG_RELATION).build();

        MessageBodyParser.MessageBody parsed = MessageBodyParser.parseMessage(json);
        assertEquals(MessageBodyParser.MSG_TAG_RELATION, parsed.tag);
        assertEquals(MessageBodyParser.MSG_BODY_ADD_FRIEND, parsed.type);
        // The parsed map must equal the map given, so both fields come back as the same strings.
        // Map equality ignores the insertion order.
        assertEquals(body, parsed.body.map);

        MessageBodyParser.MessageBody broken = MessageBodyParser.parseMessage("{\"tag\":");
        assertNull(broken.tag);
        assertNull(broken.body);
    }
}
