package com.talvodor.sdk.tracking;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvodor.sdk.db.EntityWithID;
import com.talvodor.sdk.util.HashCodeUtil;

/**
 * A key/value pair sent with every event of the sessions that hold it.
 */
public class ExtraData implements Parcelable, EntityWithID {
    private long id;
    private String key;
    private String value;

    public ExtraData() { }

    public ExtraData(long id) {
        this.id = id;
    }

    public ExtraData(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * When both sides are stored (nonzero ids) the ids decide, so a link row that carries only an
     * id matches its full row. Otherwise key and value decide, so a new pair finds its stored twin.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ExtraData data = (ExtraData) o;
        if (id != 0 && data.id != 0) {
            return id == data.id;
        }
        return (key == null ? data.key == null : key.equals(data.key))
                && (value == null ? data.value == null : value.equals(data.value));
    }

    @Override
    public int hashCode() {
        return HashCodeUtil.hash(23, key != null ? key.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "ExtraData: " + key + "->" + value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(key);
        dest.writeString(value);
    }

    public static Parcelable.Creator<ExtraData> CREATOR = new Parcelable.Creator<ExtraData>() {
        @Override
        public ExtraData createFromParcel(Parcel source) {
            ExtraData data = new ExtraData(source.readLong());
            data.setKey(source.readString());
            data.setValue(source.readString());
            return data;
        }

        @Override
        public ExtraData[] newArray(int size) {
            return new ExtraData[size];
        }
    };
}
