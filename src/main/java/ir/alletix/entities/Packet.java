/*
 * Serves as the base for packed message types: it holds a one-byte packet type at pack index 0, so
 * subclasses number their own fields from 1. Four type codes are predefined.
 */
package ir.alletix.entities;

import java.io.Serializable;

import unnamed.PackIndex;
import unnamed.Packable;

@Packable
public class Packet implements Serializable {

    public static final byte PUBLISH_MESSAGE = 1;
    public static final byte OFFLINE_MESSAGE = 2;
    public static final byte ACK_MESSAGE = 3;
    public static final byte DATA_MESSAGE = 4;

    @PackIndex(index = 0)
    private byte packetType;

    public Packet() {
    }

    public Packet(byte packetType) {
        this.packetType = packetType;
    }

    /**
     * The byte is widened to int; all four predefined codes are positive, so they come back
     * unchanged.
     */
    public int getPacketType() {
        return packetType;
    }

    public void setPacketType(byte packetType) {
        this.packetType = packetType;
    }
}
