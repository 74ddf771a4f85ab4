/*
 * Turns a session's pending events, its extra data and the device's properties into the JSON sent
 * by NetworkManager. Each event object and each extra-data object also gets the API key, session
 * ID and configuration ID through addSessionData, so the server can match every item to its
 * session without a separate header. System data is built once per upload from DeviceInspector and
 * carries no session fields.
 */
package com.talvodor.sdk.api;

import android.content.Context;

import com.talvodor.sdk.tracking.BMT;
import com.talvodor.sdk.tracking.Event;
import com.talvodor.sdk.tracking.ExtraData;
import com.talvodor.sdk.tracking.Session;
import com.talvodor.sdk.util.DeviceInspector;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class JSONBuilder {
	private static final String KEY_APP_VERSION = "AppVersion";

    //"v" value keys
    private static final String KEY_SYSTEM_PLATFORM = "Platform";
    private static final String KEY_SYSTEM_DEVICE_MANUFACTURER = "DeviceType";
    private static final String KEY_SYSTEM_DEVICE_MODEL = "DeviceName";
    private static final String KEY_SYSTEM_DEVICE_ID = "DeviceID";
    private static final String KEY_SYSTEM_SCREEN_RESOLUTION = "ScreenResolution";
    private static final String KEY_SYSTEM_LANGUAGES = "Languages";
    private static final String KEY_SYSTEM_BATTERY_STATUS = "Battery";
    private static final String KEY_SYSTEM_NETWORK_TYPE = "NetworkStatus";
    private static final String KEY_SYSTEM_ORIENTATION = "ScreenOrientation";

    //Session keys
    private static final String KEY_SESSION_API_KEY = "SiteID";
    private static final String KEY_SESSION_ID = "ExternalID";
    private static final String KEY_SESSION_CONFIGURATION_ID = "ConfigurationID";

    //Events keys
    private static final String KEY_EVENT_TITLE = "Title";
    private static final String KEY_EVENT_VALUE = "Value";
    private static final String KEY_EVENT_TYPE = "Type";
    private static final String KEY_EVENT_PLACE = "Content";
    private static final String KEY_EVENT_TIME_STAMP = "TimeStamp";
    private static final String KEY_EVENT_CUSTOM_ATTRIBUTE1 = "CustomAttribute1";
    private static final String KEY_EVENT_CUSTOM_ATTRIBUTE2 = "CustomAttribute2";
    private static final String KEY_EVENT_CUSTOM_ATTRIBUTE3 = "CustomAttribute3";

    
    //"v" value keys
    private static final String VALUE_SYSTEM_PLATFORM = "android";
    
    private static final String KEY_EXTRA_DATA_KEY = "Name";
    private static final String KEY_EXTRA_DATA_VALUE = "Value";

    private JSONBuilder() {
    }

    /**
     * Keeps list order, one object per event; an empty list gives an empty array.
     */
    public static JSONArray buildEventJSONArray(Session session, List<Event> pendingEvents) throws JSONException {
        JSONArray result = new JSONArray();
        for (Event event : pendingEvents) {
            result.put(buildEventJSON(session, event));
        }
        return result;
    }

    private static JSONObject buildEventJSON(Session session, Event pendingEvent) throws JSONException {
        JSONObject result = new JSONObject();
        // The event type is sent as its server value, not as the enum name.
        result.put(KEY_EVENT_TYPE, pendingEvent.getType().getServerValue());
        //Title and Content are empty when neither is set, otherwise each falls back to the other
        if (pendingEvent.getTitle() == null && pendingEvent.getPlace() == null) {
        	result.put(KEY_EVENT_TITLE, "");
            result.put(KEY_EVENT_PLACE, "");
		} else {
			// Example: title "Home" with no place sends "Home" for both Title and Content.
			result.put(KEY_EVENT_TITLE, pendingEvent.getTitle() != null ? pendingEvent.getTitle() : pendingEvent.getPlace());
			result.put(KEY_EVENT_PLACE, pendingEvent.getPlace() != null ? pendingEvent.getPlace() : pendingEvent.getTitle());
		}

		// putOpt leaves a key out when the value is null, so unset attributes and values are
		// omitted instead of sent as null.
		result.putOpt(KEY_EVENT_CUSTOM_ATTRIBUTE1, pendingEvent.getCustomAttribute1());
		result.putOpt(KEY_EVENT_CUSTOM_ATTRIBUTE2, pendingEvent.getCustomAttribute2());
		result.putOpt(KEY_EVENT_CUSTOM_ATTRIBUTE3, pendingEvent.getCustomAttribute3());
		result.putOpt(KEY_EVENT_VALUE, pendingEvent.getValue());
        // The creation date is shifted by a fixed offset before sending; the stored value is not
        // changed.
        result.put(KEY_EVENT_TIME_STAMP, pendingEvent.getCreationDate() + APIConstants.TIMESTAMP_SHIFT);
        addSessionData(session, result);
        return result;
    }

    /**
     * Reads the list already attached to the session; UploadService fills it from the database
     * before calling upload.
     */
    public static JSONArray buildExtraDataJSONArray(Session session) throws JSONException {
        JSONArray result = new JSONArray();
        List<ExtraData> extraDataList = session.getExtraDataList();
        for (ExtraData item : extraDataList) {
            result.put(buildExtraDataJSON(session, item));
        }
        return result;
    }

    /**
     * The return type is Object, but the value is always a JSONObject holding Name, Value and the
     * session fields.
     */
    private static Object buildExtraDataJSON(Session session, ExtraData item) throws JSONException {
        JSONObject result = new JSONObject();
        result.put(KEY_EXTRA_DATA_KEY, item.getKey());
        result.put(KEY_EXTRA_DATA_VALUE, item.getValue());
        addSessionData(session, result);
        return result;
    }

    /**
     * Collects device manufacturer, model, ID, resolution, language, orientation, battery, network
     * type and app version, plus the platform constant, each read fresh on every call.
     */
    public static JSONObject buildSystemDataJSON(Context context) throws JSONException {
        JSONObject result = new JSONObject();
        result.put(KEY_SYSTEM_PLATFORM, VALUE_SYSTEM_PLATFORM);
        result.put(KEY_SYSTEM_DEVICE_MANUFACTURER, DeviceInspector.getDeviceManufacturer());
        result.put(KEY_SYSTEM_DEVICE_MODEL, DeviceInspector.getDeviceModel());
        result.put(KEY_SYSTEM_DEVICE_ID, DeviceInspector.getDeviceID(context));
        result.put(KEY_SYSTEM_SCREEN_RESOLUTION, DeviceInspector.getScreenResolution(context));
        result.put(KEY_SYSTEM_LANGUAGES, DeviceInspector.getSystemLanguage());
        result.put(KEY_SYSTEM_ORIENTATION, DeviceInspector.getOrientation(context));
        result.put(KEY_SYSTEM_BATTERY_STATUS, DeviceInspector.getBatteryStatus(context));
        result.put(KEY_SYSTEM_NETWORK_TYPE, DeviceInspector.getNetworkType(context));
        result.put(KEY_APP_VERSION, DeviceInspector.getAppVersion(context));
        return result;
    }

    /**
     * Writes into the given object in place, so the same three keys appear in every event and
     * extra-data item.
     */
    private static void addSessionData(Session session, JSONObject result) throws JSONException {
        result.put(KEY_SESSION_API_KEY, BMT.getApiKey());
        result.put(KEY_SESSION_ID, session.getSessionID());
        result.put(KEY_SESSION_CONFIGURATION_ID, session.getConfigurationID());
    }
}
