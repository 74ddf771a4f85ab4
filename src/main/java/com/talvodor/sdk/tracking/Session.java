/*
 * Holds one tracking session: its database row id, a user-set session ID, a configuration ID kept
 * at 1 or above, and a list of ExtraData. It is stored through the EntityWithID contract and can
 * be sent in a Parcel. equals treats two sessions as the same when they share a nonzero id or
 * carry the same session and configuration IDs.
 */
package com.talvodor.sdk.tracking;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvodor.sdk.db.EntityWithID;
import com.talvodor.sdk.util.HashCodeUtil;

import java.util.ArrayList;
import java.util.List;

public class Session implements Parcelable, EntityWithID {
    private long id;
    private String sessionID;
    private int configurationID;
    /**
     * Starts empty, so toString and writeToParcel can iterate it on a fresh session.
     */
    private List<ExtraData> extraDataList = new ArrayList<ExtraData>();

    /**
     * Leaves configurationID at 0, below the floor that the setter enforces.
     */
    public Session() { }

    public Session(long id) {
        this.id = id;
    }

    public Session(Long id, String sessionID, Integer configurationID) {
        this.id = id;
        this.sessionID = sessionID;
        setConfigurationID(configurationID);
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public int getConfigurationID() {
        return configurationID;
    }

    public void setConfigurationID(int configurationID) {
        // Clamps to at least 1: 0 or -3 become 1, while 7 stays 7.
        this.configurationID = configurationID < 1 ? 1 : configurationID;
    }

    public List<ExtraData> getExtraDataList() {
        return extraDataList;
    }

    public void setExtraDataList(List<ExtraData> extraDataList) {
        this.extraDataList = extraDataList;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if(this == o){
            result = true;
        } else if(o == null || getClass() != o.getClass()) {
            result = false;
        } else {
            Session session = (Session) o;
            // An id of 0 never matches on id, so unsaved sessions compare only by values. Sessions
            // with ids 5 and 7 that both hold "a" and configuration 2 are equal, and so are two
            // sessions with null session IDs and configuration 1.
            boolean idsEqual = id !=0 && id == session.id;
            boolean sessionOrConfigEqual = ((sessionID == null && session.sessionID == null)
                    || (sessionID != null && sessionID.equals(session.sessionID)))
                    && configurationID == session.configurationID;
            if(idsEqual || sessionOrConfigEqual) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * equals matches on the id or on the session and configuration ids, so neither can take part:
     * every session hashes alike.
     */
    @Override
    public int hashCode() {
        return HashCodeUtil.hash(23, 0);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Session: ");
        builder.append("session ID->").append(sessionID).append("; ");
        builder.append("configuration ID->").append(configurationID).append("; ");

        for(ExtraData data : extraDataList) {
            builder.append("\n    ").append(data.toString());
        }

        return builder.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as long, String, int, then typed list; createFromParcel must read them in this
        // same order.
        dest.writeLong(id);
        dest.writeString(sessionID);
        dest.writeInt(configurationID);
        dest.writeTypedList(extraDataList);
    }

    public static Parcelable.Creator<Session> CREATOR = new Parcelable.Creator<Session>() {
        @Override
        public Session createFromParcel(Parcel source) {
            Session session = new Session();
            session.setId(source.readLong());
            session.setSessionID(source.readString());
            // Reading goes through the clamping setter, so a session built with the no-arg
            // constructor (configuration 0) comes back with 1.
            session.setConfigurationID(source.readInt());

            List<ExtraData> extraDataList = new ArrayList<ExtraData>();
            source.readTypedList(extraDataList, ExtraData.CREATOR);
            session.setExtraDataList(extraDataList);

            return session;
        }

        @Override
        public Session[] newArray(int size) {
            return new Session[size];
        }
    };
}
