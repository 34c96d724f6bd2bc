// Stand-in for the live-class SDK's ParseUtil: reads the room_context and queue_mai messages.
package com.bokecc.sskt.base.util;

import com.bokecc.sskt.base.bean.CCUser;
import com.bokecc.sskt.base.bean.InteractBean;
import com.bokecc.sskt.base.bean.RoomContext;
import com.bokecc.sskt.base.bean.UserSetting;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class ParseUtil {

    public static long parseTimestamp(String json) throws JSONException {
        return new JSONObject(json).getLong("time");
    }

    /**
     * Each user's previous status is that user's status in previous, 0 when absent or null.
     */
    public static ArrayList<CCUser> parseOnLineUsers(String json, ArrayList<CCUser> previous) throws JSONException {
        JSONArray users = new JSONObject(json).getJSONArray("onlineUsers");
        ArrayList<CCUser> onLineUsers = new ArrayList<>();
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            String id = user.getString("id");
            int statusPre = 0;
            if (previous != null) {
                for (CCUser old : previous) {
                    if (old.getUserId().equals(id)) {
                        statusPre = old.getLianmaiStatus();
                    }
                }
            }
            JSONObject setting = user.optJSONObject("setting");
            if (setting == null) {
                setting = new JSONObject();
            }
            onLineUsers.add(new CCUser(id, user.optString("name"), user.optInt("role"), user.optInt("status"), statusPre,
                    user.optString("streamId"), user.optBoolean("lock"), user.optBoolean("upmai"),
                    new UserSetting(setting.optBoolean("allowVideo"), setting.optBoolean("allowAudio"),
                            setting.optBoolean("allowDraw"), setting.optBoolean("setupTeacher"))));
        }
        return onLineUsers;
    }

    /**
     * Reads the users against the previous context's users and writes live, mode and maxMai into
     * the bean; a field the message omits keeps the bean's value.
     */
    public static RoomContext parseRoomContext(String json, RoomContext previous, InteractBean bean) throws JSONException {
        JSONObject context = new JSONObject(json);
        bean.setLive(context.optBoolean("live", bean.isLive()));
        bean.setLianmaiMode(context.optInt("mode", bean.getLianmaiMode()));
        bean.setRoomMaxMaiCount(context.optInt("maxMai", bean.getRoomMaxMaiCount()));
        RoomContext roomContext = new RoomContext();
        roomContext.setOnLineUsers(parseOnLineUsers(json, previous == null ? null : previous.getOnLineUsers()));
        return roomContext;
    }
}
