/*
 * Tests of the MessagePack wire form. AndroidHost.pack packs acks and message buffers,
 * ProtoSerializer.read turns packed bytes back into a MessageBuffer, and a HashSet shows that
 * MessageBuffer equality follows the uid.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import ir.alletix.entities.MessageAckPacket;
import ir.alletix.entities.MessageAcks;
import ir.alletix.entities.MessageBuffer;
import ir.alletix.service.AndroidHost;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.core.MessagePack;
import org.robolectric.RobolectricTestRunner;

/** Runs on Android's classes, as msgpack-core chooses its buffers by them. */
@RunWith(RobolectricTestRunner.class)
public class ProtoSerializerTest {

    @Test
    public void acksPackAsNestedArraysInIndexOrder() throws Exception {
        MessageAcks acks = new MessageAcks();
        // One ack packet packs as [3,[[uid, install ID, app ID, item ID, type]]]: packet type 3
        // first, then the packet's fields in index order inside a nested array.
        acks.addPacket(new MessageAckPacket("m1", "IID", "APP1", "item", 1));

        byte[] packed = AndroidHost.pack(acks);

        assertEquals("[3,[[\"m1\",\"IID\",\"APP1\",\"item\",1]]]",
                MessagePack.newDefaultUnpacker(packed).unpackValue().toJson());
    }

    @Test
    public void messageBufferReadsBackWithEveryField() throws Exception {
        // Each field gets a distinct non-default value, and expired (1234567890123) is above the
        // int range. A field packed as an int, or read into the wrong slot, therefore fails one of
        // the checks below.
        MessageBuffer sent = new MessageBuffer((byte) 4, 3, "item", "u1", "PEER", "title", "body", "creator", 2, 60L, 1234567890123L, "{}");
        sent.setFrom("IID");
        sent.setTopic("/IID");

        MessageBuffer read = new ProtoSerializer().read(AndroidHost.pack(sent), MessageBuffer.class);

        assertEquals(4, read.getPacketType());
        assertEquals(3, read.getType());
        assertEquals("item", read.getMsgItemId());
        assertEquals("u1", read.getUid());
        assertEquals("PEER", read.getToClientId());
        assertEquals("title", read.getTitle());
        assertEquals("body", read.getBody());
        assertEquals("creator", read.getCreator());
        assertEquals(2, read.getDelivery());
        assertEquals(60L, read.getTtl());
        assertEquals(1234567890123L, read.getExpired());
        assertEquals("{}", read.getMetadata());
        assertEquals("IID", read.getFrom());
        assertEquals("/IID", read.getTopic());
    }

    @Test
    public void buffersWithOneUidAreOneInAHashSet() {
        // The two buffers share only the uid "u1" and differ in every other field, yet the set
        // keeps just one of them.
        MessageBuffer sent = new MessageBuffer((byte) 1, 1, "item", "u1", "IID", "title", "body", "creator", 0, 0, 0, null);
        MessageBuffer sameUid = new MessageBuffer();
        sameUid.setUid("u1");

        assertEquals(1, new HashSet<>(Arrays.asList(sent, sameUid)).size());
    }
}
