// Part of the stand-in for the app's server (see AppServer).
package server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Live classes: the teachers (data/room/teachers.json, filtered by school), the rooms created for
 * an IM group (each gets a conference and its call number; its owner is the teacher's uid), the
 * coming room with the seconds to its start, the mic grants, volume and recording of each
 * conference, and the download address of a book or a live class's PPT (data/files/book/<id>.zip).
 */
public class RoomEndpoints {

    static class Room {
        JSONObject json;
        final Set<String> mic = new HashSet<>();
        int volume = 5;
        boolean recording;
    }

    private static final List<Room> ROOMS = new ArrayList<>();
    /** A class is over this long after its start (the shelf reads one 80 minutes past as ended). */
    private static final long CLASS_LENGTH = 80 * 60000L;

    /** A test's own call: the rooms made so far are gone, as at a fresh start. */
    public static synchronized void clear() {
        ROOMS.clear();
    }

    /** A test's check: the account may speak in the conference. */
    public static synchronized boolean hasMic(String confId, String account) {
        Room room = byConf(confId);
        return room != null && room.mic.contains(account);
    }

    interface Json {
        String answer(AppServer server, Map<String, String> p) throws IOException, JSONException, ParseException;
    }

    private static void put(Map<String, AppServer.Endpoint> endpoints, String path, String[] signedFields, Json json) {
        endpoints.put(path, (server, params, exchange) -> {
            if (!server.signed(params, signedFields)) {
                return reply("0", "签名错误");
            }
            try {
                synchronized (RoomEndpoints.class) {
                    return json.answer(server, params);
                }
            } catch (JSONException | ParseException e) {
                throw new IOException(e);
            }
        });
    }

    private static String reply(String code, String msg) {
        return "{\"code\":\"" + code + "\",\"msg\":\"" + msg + "\"}";
    }

    private static Room byConf(String confId) {
        for (Room room : ROOMS) {
            if (room.json.optString("confId").equals(confId)) {
                return room;
            }
        }
        return null;
    }

    private static long start(Room room) throws JSONException, ParseException {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(room.json.getString("startTime")).getTime();
    }

    private static JSONArray teachers(AppServer server) throws IOException, JSONException {
        return new JSONArray(new String(Files.readAllBytes(new File(server.getDataDir(), "room/teachers.json").toPath()),
                StandardCharsets.UTF_8));
    }

    static void register(Map<String, AppServer.Endpoint> endpoints) {
        put(endpoints, "/book/GetBookDownLoadUrl", new String[]{"uid", "bookID", "time"}, (server, p) -> {
            String bookId = p.get("bookID");
            if (!new File(server.getDataDir(), "files/book/" + bookId + ".zip").isFile()) {
                return new JSONObject().put("code", "200").put("downloadStatus", 0).toString();
            }
            return new JSONObject().put("code", "200").put("downloadStatus", 1)
                    .put("downloadURL", "http://d.shelfapp.example/book/" + bookId + ".zip").toString();
        });
        put(endpoints, "/room/GetTeacherList", new String[]{"schoolId", "time"}, (server, p) -> {
            JSONArray all = teachers(server);
            JSONArray list = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                String school = p.get("schoolId");
                if (school == null || school.isEmpty() || school.equals(all.getJSONObject(i).getString("schoolId"))) {
                    list.put(all.getJSONObject(i));
                }
            }
            return new JSONObject().put("code", "200").put("teachers", list).toString();
        });
        put(endpoints, "/room/CreateRoom", new String[]{"groupId", "teacherId", "name", "countryCode", "startTime",
                "maxMembers", "time"}, (server, p) -> {
            JSONObject teacher = null;
            JSONArray all = teachers(server);
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getString("id").equals(p.get("teacherId"))) {
                    teacher = all.getJSONObject(i);
                }
            }
            String groupId = p.get("groupId");
            if (teacher == null || groupId == null || groupId.isEmpty() || p.get("name") == null || p.get("name").isEmpty()) {
                return reply("400", "参数不完整");
            }
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(p.get("startTime"));
            int n = ROOMS.size() + 1;
            Room room = new Room();
            room.json = new JSONObject().put("roomId", "r" + n).put("groupId", groupId).put("confId", "conf" + n)
                    .put("callNumber", String.valueOf(80000000 + n)).put("ownerId", teacher.getString("uid"))
                    .put("name", p.get("name")).put("teacherId", teacher.getString("id"))
                    .put("teacherName", teacher.getString("name")).put("countryCode", p.get("countryCode"))
                    .put("startTime", p.get("startTime")).put("maxMembers", Integer.parseInt(p.get("maxMembers")))
                    .put("infoUrl", "http://wap.shelfapp.example/room/info.html?roomId=r" + n)
                    .put("previewUrl", "http://wap.shelfapp.example/room/preview.html?roomId=r" + n);
            ROOMS.add(room);
            return reply("200", "创建成功");
        });
        // The coming room, whichever book or country asks: the soonest one not yet over (of those
        // starting together, the one created last); none coming, the one that started last.
        put(endpoints, "/room/GetRoomInfo", new String[]{"key", "time"}, (server, p) -> {
            if (ROOMS.isEmpty()) {
                return reply("404", "暂无直播");
            }
            long now = System.currentTimeMillis();
            Room coming = null, last = null;
            for (Room room : ROOMS) {
                long start = start(room);
                if (start + CLASS_LENGTH > now && (coming == null || start <= start(coming))) {
                    coming = room;
                }
                if (last == null || start >= start(last)) {
                    last = room;
                }
            }
            Room answer = coming != null ? coming : last;
            JSONObject room = new JSONObject(answer.json.toString());
            room.put("countdown", String.valueOf((start(answer) - now) / 1000));
            return new JSONObject().put("code", "200").put("room", room).toString();
        });
        put(endpoints, "/room/CheckRoomExist", new String[]{"roomId", "time"}, (server, p) -> {
            for (Room room : ROOMS) {
                if (room.json.getString("roomId").equals(p.get("roomId"))) {
                    return reply("200", "已存在");
                }
            }
            return reply("404", "不存在");
        });
        put(endpoints, "/room/GrantMic", new String[]{"confId", "account", "time"}, (server, p) -> {
            Room room = byConf(p.get("confId"));
            if (room == null) {
                return reply("404", "会议不存在");
            }
            room.mic.add(p.get("account"));
            return reply("200", "上麦成功");
        });
        put(endpoints, "/room/LeaveMic", new String[]{"confId", "account", "time"}, (server, p) -> {
            Room room = byConf(p.get("confId"));
            if (room == null) {
                return reply("404", "会议不存在");
            }
            room.mic.remove(p.get("account"));
            return reply("200", "下麦成功");
        });
        // Ten steps; a step past either end is refused.
        put(endpoints, "/room/Volume", new String[]{"confId", "up", "time"}, (server, p) -> {
            Room room = byConf(p.get("confId"));
            int volume = room == null ? -1 : room.volume + ("true".equals(p.get("up")) ? 1 : -1);
            if (volume < 0 || volume > 10) {
                return reply("400", "音量无法调节");
            }
            room.volume = volume;
            return new JSONObject().put("code", 200).put("volume", volume).toString();
        });
        put(endpoints, "/room/StartRecord", new String[]{"confId", "time"}, (server, p) -> record(p, true));
        put(endpoints, "/room/StopRecord", new String[]{"confId", "time"}, (server, p) -> record(p, false));
    }

    /** Starting a recording twice, or stopping none, is refused. */
    private static String record(Map<String, String> p, boolean start) {
        Room room = byConf(p.get("confId"));
        if (room == null || room.recording == start) {
            return reply("400", start ? "无法开始录音" : "没有录音");
        }
        room.recording = start;
        return reply("200", "成功");
    }
}
