/*
 * Batches acknowledgement packets into one packet whose type is set to ACK_MESSAGE on
 * construction; the list sits at pack index 1, after the inherited type at 0.
 */
package ir.alletix.entities;

import java.util.ArrayList;
import java.util.List;

import unnamed.PackIndex;
import unnamed.Packable;

@Packable
public class MessageAcks extends Packet {

    @PackIndex(index = 1)
    private List packets = new ArrayList();

    public MessageAcks() {
        super();
        this.setPacketType(ACK_MESSAGE);
    }

    public void addPacket(MessageAckPacket packet) {
        packets.add(packet);
    }

    public List getPackets() {
        return packets;
    }

    public void setPackets(List packets) {
        this.packets = packets;
    }
}
