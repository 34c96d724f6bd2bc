/*
 * Checks the failure each action reports before sending anything, the order in which the checks
 * run, and which room messages are applied or dropped. Where a test re-enters, run acts on
 * whatever manager getInstance returns at that moment, so it always reaches the user who joined
 * last. The message constants are the exact strings the manager reports.
 */
package com.example.ccbarleylibrary;

import static com.example.ccbarleylibrary.RoomHost.TEACHER;
import static com.example.ccbarleylibrary.RoomHost.awaitMode;
import static com.example.ccbarleylibrary.RoomHost.awaitStatus;
import static com.example.ccbarleylibrary.RoomHost.call;
import static com.example.ccbarleylibrary.RoomHost.client;
import static com.example.ccbarleylibrary.RoomHost.enter;
import static com.example.ccbarleylibrary.RoomHost.queueStudent;
import static com.example.ccbarleylibrary.RoomHost.receive;
import static com.example.ccbarleylibrary.RoomHost.speakStatus;
import static com.example.ccbarleylibrary.RoomHost.student;
import static com.example.ccbarleylibrary.RoomHost.teacher;
import static com.example.ccbarleylibrary.RoomHost.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bokecc.sskt.base.CCStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.BiConsumer;

/** The checks, rules and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CCBarLeyRulesTest {
    /**
     * The failure messages compared as exact strings.
     */
    private static final String NO_PERMISSION = "没有权限";
    private static final String NOT_LIVE = "直播未开始";
    private static final String WRONG_MODE = "当前模式不支持该操作";
    /**
     * A speak_mode message that sets mode 1.
     */
    private static final String MODE_1 = "{\"mode\":1}";
    private String room;

    @Before
    public void setUp() throws Exception {
        room = RoomHost.newRoom();
    }

    /**
     * Looks up the manager when it runs rather than when the lambda is built, so the helper below
     * can enter again between runs.
     */
    private static String run(BiConsumer<CCBarLeyManager, CCBarLeyCallBack<Void>> action) throws InterruptedException {
        return call("action", callBack -> action.accept(CCBarLeyManager.getInstance(), callBack));
    }

    /** Mode 0 is refused first, then the denied role, then a room that is not live. */
    private void assertModeRoleLiveChecks(BiConsumer<CCBarLeyManager, CCBarLeyCallBack<Void>> action,
                                          int deniedRole, int allowedRole) throws Exception {
        // A fresh manager has had no speak_mode yet, so the mode check fails first, even for the
        // denied role.
        enter(room, "u1", deniedRole);
        assertEquals(WRONG_MODE, run(action));
        client.receive("speak_mode", MODE_1);
        assertEquals(NO_PERMISSION, run(action));
        // Entering again resets the manager's mode, so speak_mode is sent once more. No
        // room_context has come, so the live check is what fails.
        enter(room, "u1", allowedRole);
        client.receive("speak_mode", MODE_1);
        assertEquals(NOT_LIVE, run(action));
    }

    @Test
    public void handsupChecksRoleThenLiveThenTheRoomsMaximum() throws Exception {
        // The teacher fails on role before liveness is looked at, and a student with no
        // room_context fails on liveness.
        assertEquals(NO_PERMISSION, call("handsup", enter(room, "t1", 0)::handsup));
        assertEquals(NOT_LIVE, call("handsup", enter(room, "s1", 1)::handsup));
        CCBarLeyManager manager = enter(room, "s1", 1);
        // With maxMai 1, where RoomHost's helpers send 2, handsup gets past role and liveness and
        // fails with a third message.
        client.receive("room_context", "{\"time\":1000,\"live\":true,\"mode\":1,\"maxMai\":1,\"onlineUsers\":[]}");
        assertEquals("老师已关闭连麦功能", call("handsup", manager::handsup));
    }

    @Test
    public void teacherActionsCheckModeThenRoleThenLive() throws Exception {
        // For invitations, role 4 passes the role check as well as role 0.
        assertModeRoleLiveChecks((manager, callBack) -> manager.certainHandup("s1", callBack), 1, 0);
        assertModeRoleLiveChecks((manager, callBack) -> manager.inviteUserSpeak("s1", callBack), 1, 4);
        assertModeRoleLiveChecks((manager, callBack) -> manager.cancleInviteUserSpeak("s1", callBack), 1, 0);
    }

    @Test
    public void studentActionsCheckModeThenRoleThenLive() throws Exception {
        // Accepting is denied to role 0, and refusing is denied to role 4; role 1 passes both.
        assertModeRoleLiveChecks(CCBarLeyManager::acceptTeacherInvite, 0, 1);
        assertModeRoleLiveChecks(CCBarLeyManager::refuseTeacherInvite, 4, 1);
        // For Studenthandup, role 4 is refused on role while the mode is still 0, so here the role
        // check runs before the mode check.
        enter(room, "a1", 4);
        assertEquals(NO_PERMISSION, run((manager, callBack) -> manager.Studenthandup(true, callBack)));
        enter(room, "s1", 1);
        client.receive("speak_mode", MODE_1);
        assertEquals(WRONG_MODE, run((manager, callBack) -> manager.Studenthandup(true, callBack)));
        // Mode 1 is refused and mode 3 passes, so only the live check is left.
        client.receive("speak_mode", "{\"mode\":3}");
        assertEquals(NOT_LIVE, run((manager, callBack) -> manager.Studenthandup(true, callBack)));
        // None of the refused attempts sent a hand_up message.
        assertEquals(Collections.emptyList(), client.sent);
    }

    @Test
    public void onlyTeacherOrAssistantTakesOthersOffOrSetsTheMode() throws Exception {
        // A student at status 0 can take no one off the mic or out of the room, and no kick_out is
        // sent.
        CCBarLeyManager manager = student(room, 0);
        assertEquals(NO_PERMISSION, call("kickUserFromSpeak", callBack -> manager.kickUserFromSpeak("s2", callBack)));
        assertFalse(manager.kickUserFromRoom("s2"));
        assertEquals(Collections.emptyList(), client.sent);
        RoomHost.Result result = new RoomHost.Result("setSpeakMode");
        // setSpeakMode returns false and also reports the refusal through its callback.
        assertFalse(enter(room, "s1", 1).setSpeakMode(1, result));
        assertEquals(NO_PERMISSION, result.await());
        // Role 4 may kick from the room, even with no room_context.
        assertTrue(enter(room, "a1", 4).kickUserFromRoom("s2"));
    }

    @Test
    public void handsupRefusedByTheServerFailsAndIsCancelled() throws Exception {
        CCBarLeyManager teacher = teacher(room);
        assertEquals("OK", call("inviteUserSpeak", callBack -> teacher.inviteUserSpeak("s1", callBack)));
        // The invited s1 at 4 hands up, the server refuses, and afterwards the server holds s1 at
        // 0 instead of 4.
        assertEquals("already in the queue", call("handsup", student(room, 4)::handsup));
        assertEquals(0, awaitStatus(room, "s1", 0));
    }

    @Test
    public void handsUpCancelNeedsARoomContextAndAHandNotGoingUp() throws Exception {
        queueStudent(room);
        RoomHost.Result result = new RoomHost.Result("handsUpCancel");
        // With no room_context, the callback never fires within 500 ms, and the server keeps s1 at
        // 1.
        enter(room, "s1", 1).handsUpCancel(result);
        assertNull(result.await(500));
        assertEquals(1, awaitStatus(room, "s1", 1));
        // At local status 2 and 3, handsUpCancel fails with two different messages.
        assertEquals("正在上麦", call("handsUpCancel", student(room, 2)::handsUpCancel));
        assertEquals("已经上麦成功", call("handsUpCancel", student(room, 3)::handsUpCancel));
    }

    @Test
    public void setSpeakModeIsRefusedWhileLiveAndMapsTheMode() throws Exception {
        RoomHost.Result result = new RoomHost.Result("setSpeakMode");
        // teacher() has sent a live room_context, so the change is refused.
        assertFalse(teacher(room).setSpeakMode(1, result));
        assertEquals("直播中不支持该操作", result.await());
        CCBarLeyManager manager = enter(room, "t1", 0);
        // A fresh manager that is not live maps the modes it sends: 0 becomes 2, 1 stays 1, and -1
        // becomes 3.
        manager.setSpeakMode(0, null);
        assertEquals(2, awaitMode(room, 2));
        manager.setSpeakMode(1, null);
        assertEquals(1, awaitMode(room, 1));
        manager.setSpeakMode(-1, null);
        assertEquals(3, awaitMode(room, 3));
    }

    @Test
    public void olderOrEqualMessagesAreIgnoredButAnEqualFetchIsApplied() throws Exception {
        queueStudent(room);
        RoomHost.Events events = new RoomHost.Events(student(room, 1));
        // The helper already applied time 1000 with s1 at 1. An equal time, an older time, and a
        // queue_mai at the same time are all dropped, so no listener fires.
        receive("room_context", 1000, 1, TEACHER, user("s1", 1, 2, ""));
        receive("room_context", 999, 1, TEACHER, user("s1", 1, 2, ""));
        receive("queue_mai", 1000, 1, TEACHER, user("s1", 1, 2, ""));
        assertEquals(Collections.emptyList(), events.lines);
        long time = speakStatus(room).getLong("time");
        // The next room_context carries the server's own time. The user_sync one later triggers a
        // fetch whose reply time equals the last applied one, and that reply is still applied.
        receive("room_context", time, 1, TEACHER, user("s1", 1, 1, ""));
        client.receive("user_sync", "{\"time\":" + (time + 1) + "}");
        assertTrue(events.await("queue s1:1", 6));
    }

    @Test
    public void micAndInviteNoticesComeOnlyOnFreshMoves() throws Exception {
        CCBarLeyManager manager = student(room, 1);
        RoomHost.Events events = new RoomHost.Events(manager);
        // With the queue listener removed, only mic and invitation notices are recorded.
        manager.setOnQueueMaiUpdateListener(null);
        // From local status 1, these nine statuses give exactly the five notices asserted below.
        // Repeats, and the second rise to 3 with its drop to 0, give none.
        int[] statuses = {2, 2, 3, 0, 3, 0, 4, 0, 4};
        for (int i = 0; i < statuses.length; i++) {
            receive("queue_mai", 1100 + i, 1, TEACHER, user("s1", 1, statuses[i], ""));
        }
        // This later message has status 2 and upmai but no live, mode or role, and it adds no
        // notice.
        client.receive("queue_mai", "{\"time\":2000,\"onlineUsers\":[{\"id\":\"s1\",\"status\":2,\"upmai\":true}]}");
        assertEquals(Arrays.asList("upMai 1", "downMai", "invite", "cancel", "invite"), events.lines);
    }

    @Test
    public void streamsAreOfferedOnceAndRemovedEverywhere() throws Exception {
        CCBarLeyManager manager = enter(room, "t1", 0);
        RoomHost.Events events = new RoomHost.Events(manager);
        // With the user list listener removed, only stream notices are recorded.
        manager.setOnUserListUpdateListener(null);
        String s2 = user("s2", 1, 3, "st-s2");
        String s3 = user("s3", 1, 3, "st-s3");
        receive("room_context", 1000, 1, TEACHER, s2, s3);
        client.streamAdded(new CCStream("st-s2", 1, false));
        client.streamAdded(new CCStream("st-s3", 1, false));
        client.streamRemoved(new CCStream("st-s3", 1, false));
        // Removing st-s3 leaves only st-s2 in each of the client's three stream lists.
        assertEquals(Arrays.asList(1, 1, 1), Arrays.asList(client.mAllRemoteStreams.size(),
                client.mSubableRemoteStreams.size(), client.mNotifyRemoteStreams.size()));
        // s3 has already been removed, so its leaving the list gives no second notice. Dropping s2
        // at 3000 removes s2's stream.
        receive("room_context", 2000, 1, TEACHER, s2);
        receive("room_context", 3000, 1, TEACHER);
        assertEquals(Arrays.asList("streamAllowSub s2 st-s2", "streamAllowSub s3 st-s3",
                "streamRemoved s3 st-s3", "streamRemoved s2 st-s2"), events.lines);
    }

    @Test
    public void kickMessageWithoutAUserIdIsIgnored() throws Exception {
        RoomHost.Events events = new RoomHost.Events(student(room, 0));
        // A kick with no userid gives an empty id, so the message is ignored and the client stays
        // in the room.
        client.receive("kick_out", "{}");
        assertEquals(Collections.emptyList(), events.lines);
        assertEquals(room, client.getRoomId());
    }
}
