/*
 * Holds one message acknowledgement: the message, user and application it refers to, plus an
 * acknowledgement group and an integer type, tagged with pack indexes 0 to 4. It is Serializable
 * with a fixed serialVersionUID, and its hash covers only msgid and userid.
 */
package ir.alletix.entities;

import java.io.Serializable;

import unnamed.PackIndex;
import unnamed.Packable;

@Packable
public class MessageAckPacket implements Serializable {

    private static final long serialVersionUID = -4656093513413194854L;

    @PackIndex(index = 0)
    private String msgid;

    @PackIndex(index = 1)
    private String userid;

    @PackIndex(index = 2)
    private String appid;

    @PackIndex(index = 3)
    private String ackgroup;

    @PackIndex(index = 4)
    private int acktype;

    /**
     * Leaves every string null and acktype at 0.
     */
    public MessageAckPacket() {
        // for serialization
    }

    public MessageAckPacket(String messageId, String userName, String applicationId, String acknowledgementGroup, int acknowledgementType) {
        this.msgid = messageId;
        this.userid = userName;
        this.appid = applicationId;
        this.ackgroup = acknowledgementGroup;
        this.acktype = acknowledgementType;
    }

    public String getAckgroup() {
        return ackgroup;
    }

    public int getAcktype() {
        return acktype;
    }

    public String getAppid() {
        return appid;
    }

    public String getMsgid() {
        return msgid;
    }

    public String getUserid() {
        return userid;
    }

    @Override
    public int hashCode() {
        // Starts at 5 and folds in msgid, then userid, with multiplier 11, counting null as 0;
        // with both null the result is 11 * (11 * 5) = 605.
        int hash = 5;
        hash = 11 * hash + (this.msgid != null ? this.msgid.hashCode() : 0);
        hash = 11 * hash + (this.userid != null ? this.userid.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        return String.format("ABMessage ID: %s user: %s", msgid, userid);
    }
}
