/*
 * Carries one push notification between components as a Parcelable. Only messageUID, title and
 * body travel through a parcel, written and read in that order. The display fields (picture,
 * icons, sound, activity class, showID) keep their defaults on the receiving side and must be set
 * again there. The remaining members are plain accessors.
 */
package ir.alletix;

import android.os.Parcel;
import android.os.Parcelable;

import unnamed.PushObjectCreator;

public final class PushObject implements Parcelable {

    /**
     * Parcel readers obtain instances through this creator, as the Parcelable convention requires.
     */
    public static final Parcelable.Creator CREATOR = new PushObjectCreator();
    private String title = null;
    private String body = null;

    private Class activityClass = null;
    private String picture = null;
    private String icon = null;
    private String bigIcon = null;
    private String sound = null;
    private String messageUID = null;
    /**
     * Not parcelled, and 0 until setShowID is called.
     */
    private int showID;

    public PushObject() {
    }

    /**
     * Reads in the same order writeToParcel writes: messageUID, then title, then body; changing
     * one side without the other swaps the values between fields.
     */
    public PushObject(Parcel in) {
        this.messageUID = in.readString();
        this.title = in.readString();
        this.body = in.readString();
    }

    public PushObject(String messageUID, String title, String body) {
        this.messageUID = messageUID;
        this.title = title;
        this.body = body;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Class getActivityClass() {
        return activityClass;
    }

    public String getBigIcon() {
        return bigIcon;
    }

    public String getBody() {
        return body;
    }

    public String getIcon() {
        return icon;
    }

    public String getMessageUID() {
        return messageUID;
    }

    public String getPicture() {
        return picture;
    }

    public int getShowID() {
        return showID;
    }

    public String getSound() {
        return sound;
    }

    public String getTitle() {
        return title;
    }

    public void setActivityClass(Class activityClass) {
        this.activityClass = activityClass;
    }

    public void setBigIcon(String bigIcon) {
        this.bigIcon = bigIcon;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setMessageUID(String id) {
        this.messageUID = id;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public void setShowID(int showID) {
        this.showID = showID;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Only three strings are written; any field added here must be read at the same position in
     * the Parcel constructor, or every later field is misread.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(messageUID);
        dest.writeString(title);
        dest.writeString(body);
    }
}
