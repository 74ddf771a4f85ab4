/*
 * Holds one tracked action (its kind, texts, optional number, session link, creation time and sent
 * flag) and carries it between components as a Parcel. The nested Type maps each kind to a fixed
 * int and back, and that int is what gets parcelled rather than the enum itself. writeToParcel and
 * CREATOR are two halves of one format: CREATOR starts from the no-argument constructor and sets
 * every field through the setters in the order they were written.
 */
package com.talvodor.sdk.tracking;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvodor.sdk.db.EntityWithID;

/**
 * One tracked action. The value is optional and stays null until it is set; the creation date is
 * taken when the event is made, not when it is stored.
 */
public class Event implements Parcelable, EntityWithID {
    /**
     * Zero until setId is called; EntityWithID exposes it through getId and setId.
     */
    private long id;
    /**
     * The default keeps the type.getServerValue() call in writeToParcel from seeing null for
     * events built through the no-argument constructor, as CREATOR builds them.
     */
    private Type type = Type.OTHER;
    private String title;
    private String place;
    private String customAttribute1;
    private String customAttribute2;
    private String customAttribute3;
    /**
     * Boxed so "no value" stays distinct from 0.0; writeValue and readValue carry the null through
     * a parcel.
     */
    private Double value;
    private long sessionID;
    /**
     * Taken when the object is constructed. CREATOR overwrites it with the parcelled time, so a
     * copy keeps the original's moment rather than the moment it was read back.
     */
    private long creationDate = System.currentTimeMillis();
    private boolean sent;

    public Event() { }

    public Event(Type type, String title) {
        this.type = type;
        this.title = title;
    }

    public Event(Type type, String title, String place) {
        // Chains to the two-argument constructor so type and title are set in one place.
        this(type, title);
        this.place = place;
    }

    /**
     * The server's numbers for the kinds of event; they are also what the database stores.
     */
    public enum Type {
        /**
         * The number in parentheses is what getServerValue returns and what valueOf(int) matches,
         * so changing it changes the meaning of every parcelled or stored event.
         */
        OTHER(0), ERROR(1), CRASH(2), INSTALL(3), SEARCH(4), VIEWELEMENT(5), LOADPAGE(6), CLICK(7);

        private final int serverValue;

        private Type(int serverValue) {
            this.serverValue = serverValue;
        }

        public int getServerValue() {
            return serverValue;
        }

        /**
         * An unknown number reads as OTHER.
         */
        public static Type valueOf(int serverValue) {
            // Linear search over the constants: valueOf(7) returns CLICK, while valueOf(9) matches
            // none and falls through to OTHER.
            for (Type type : values()) {
                if (type.serverValue == serverValue) {
                    return type;
                }
            }
            // Falling back instead of throwing means a number outside the list still yields a
            // usable event.
            return OTHER;
        }
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public String getCustomAttribute1() {
        return customAttribute1;
    }

    public void setCustomAttribute1(String customAttribute1) {
        this.customAttribute1 = customAttribute1;
    }

    public String getCustomAttribute2() {
        return customAttribute2;
    }

    public void setCustomAttribute2(String customAttribute2) {
        this.customAttribute2 = customAttribute2;
    }

    public String getCustomAttribute3() {
        return customAttribute3;
    }

    public void setCustomAttribute3(String customAttribute3) {
        this.customAttribute3 = customAttribute3;
    }

    public Double getValue() {
        return value;
    }

    /**
     * Java picks this overload for an int argument, so setValue(7) stores 7.0, while
     * setValue(null) resolves to the Double overload.
     */
    public void setValue(int value) {
        this.value = (double) value;
    }

    public void setValue(Double value) {
        this.value = value;
    }

    public long getSessionID() {
        return sessionID;
    }

    public void setSessionID(long sessionID) {
        this.sessionID = sessionID;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }

    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    @Override
    public String toString() {
        // Id, creation date and sent flag are left out of this text.
        return "Event: type->" + type + "; title->" + title + "; place->" + place
                + "; attributes->" + customAttribute1 + ", " + customAttribute2 + ", " + customAttribute3
                + "; value->" + value + "; session->" + sessionID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // CREATOR reads the fields in this same order, so change both together.
        dest.writeLong(id);
        // The type travels as its server number, not as an ordinal or name, so reordering the
        // constants does not disturb parcels; CREATOR decodes it with Type.valueOf.
        dest.writeInt(type.getServerValue());
        dest.writeString(title);
        dest.writeString(place);
        dest.writeString(customAttribute1);
        dest.writeString(customAttribute2);
        dest.writeString(customAttribute3);
        // writeValue writes a type tag before the value, so a null value round-trips; it must stay
        // paired with readValue when read back.
        dest.writeValue(value);
        dest.writeLong(sessionID);
        dest.writeLong(creationDate);
        // The boolean travels as 1 or 0 and is read back by comparing with 1.
        dest.writeInt(sent ? 1 : 0);
    }

    public static Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel source) {
            // The fresh event already has a creation time of "now", but the read below replaces
            // it.
            Event event = new Event();
            event.setId(source.readLong());
            event.setType(Type.valueOf(source.readInt()));
            event.setTitle(source.readString());
            event.setPlace(source.readString());
            event.setCustomAttribute1(source.readString());
            event.setCustomAttribute2(source.readString());
            event.setCustomAttribute3(source.readString());
            // The cast is safe for what writeValue wrote: a Double, or null when the value was
            // never set.
            event.setValue((Double) source.readValue(Double.class.getClassLoader()));
            event.setSessionID(source.readLong());
            event.setCreationDate(source.readLong());
            event.setSent(source.readInt() == 1);
            return event;
        }

        @Override
        public Event[] newArray(int size) {
            // Parcelable requires this for arrays; the slots start as null.
            return new Event[size];
        }
    };
}
