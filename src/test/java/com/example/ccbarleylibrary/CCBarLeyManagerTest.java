/*
 * Each test starts in a new room on the shared server. RoomHost's teacher and student helpers join
 * and send a live room_context, call returns "OK" or the failure message, and awaitStatus reads
 * back what the server holds. The statuses these tests expect are 1 after handsup, 2 after
 * certainHandup or an accepted invite, 3 once a stream is published, 4 after inviteUserSpeak and 0
 * when the user is off. Listener tests compare Events lines, whose order is the order of the
 * notifications.
 */
package com.example.ccbarleylibrary;

import static com.example.ccbarleylibrary.RoomHost.awaitMode;
import static com.example.ccbarleylibrary.RoomHost.awaitStatus;
import static com.example.ccbarleylibrary.RoomHost.call;
import static com.example.ccbarleylibrary.RoomHost.client;
import static com.example.ccbarleylibrary.RoomHost.enter;
import static com.example.ccbarleylibrary.RoomHost.receive;
import static com.example.ccbarleylibrary.RoomHost.TEACHER;
import static com.example.ccbarleylibrary.RoomHost.queueStudent;
import static com.example.ccbarleylibrary.RoomHost.student;
import static com.example.ccbarleylibrary.RoomHost.teacher;
import static com.example.ccbarleylibrary.RoomHost.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bokecc.sskt.base.CCStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** One test for each job, through the manager as an app uses it. */
@RunWith(RobolectricTestRunner.class)
public class CCBarLeyManagerTest {
    private String room;

    @Before
    public void setUp() throws Exception {
        // A fresh room per test keeps the queue left by one test out of the next.
        room = RoomHost.newRoom();
    }

    @Test
    public void handsupQueuesTheStudent() throws Exception {
        // Starting from local status 0, the student hands up, and the server should then hold s1
        // at 1.
        assertEquals("OK", call("handsup", student(room, 0)::handsup));
        assertEquals(1, awaitStatus(room, "s1", 1));
    }

    @Test
    public void handsUpCancelTakesTheHandDownAndTellsTheListener() throws Exception {
        // The server first holds s1 at 1, and the new manager is given local status 1 to match.
        queueStudent(room);
        CCBarLeyManager manager = student(room, 1);
        RoomHost.Events events = new RoomHost.Events(manager);
        assertEquals("OK", call("handsUpCancel", manager::handsUpCancel));
        // The listener gets s1 and the name "s1-name" that enter builds from the user id.
        assertEquals(Collections.singletonList("cancelHandUp s1 s1-name"), events.lines);
        assertEquals(0, awaitStatus(room, "s1", 0));
        // The server no longer has s1 queued, so a second cancel fails with its message, and the
        // listener is not called again.
        assertEquals("not in the queue", call("handsUpCancel", manager::handsUpCancel));
        assertEquals(1, events.lines.size());
    }

    @Test
    public void cancleInviteUserSpeakHangsUpOnTheGivenStudent() throws Exception {
        CCBarLeyManager manager = teacher(room);
        assertEquals("OK", call("inviteUserSpeak", callBack -> manager.inviteUserSpeak("s1", callBack)));
        // The invitation puts s1 at 4; cancelling it brings s1 back to 0.
        assertEquals("OK", call("cancleInviteUserSpeak", callBack -> manager.cancleInviteUserSpeak("s1", callBack)));
        assertEquals(0, awaitStatus(room, "s1", 0));
    }

    @Test
    public void refuseTeacherInviteClearsTheInvitation() throws Exception {
        CCBarLeyManager teacher = teacher(room);
        assertEquals("OK", call("inviteUserSpeak", callBack -> teacher.inviteUserSpeak("s1", callBack)));
        // The student's local status 4 matches the invitation the server now holds.
        CCBarLeyManager student = student(room, 4);
        assertEquals("OK", call("refuseTeacherInvite", student::refuseTeacherInvite));
        assertEquals(0, awaitStatus(room, "s1", 0));
        // With the invitation already cleared, the server refuses a second refusal.
        assertEquals("not in the queue", call("refuseTeacherInvite", student::refuseTeacherInvite));
    }

    @Test
    public void kickUserFromSpeakTakesTheStudentOff() throws Exception {
        CCBarLeyManager manager = teacher(room);
        // certainHandup alone puts s1 at 2 on the server, which gives the kick a student to take
        // off.
        assertEquals("OK", call("certainHandup", callBack -> manager.certainHandup("s1", callBack)));
        assertEquals("OK", call("kickUserFromSpeak", callBack -> manager.kickUserFromSpeak("s1", callBack)));
        assertEquals(0, awaitStatus(room, "s1", 0));
    }

    @Test
    public void handsDownEndsTheStudentsTalk() throws Exception {
        // s1 is queued at 1 on the server, and the student's own handsDown then brings it to 0.
        queueStudent(room);
        assertEquals("OK", call("handsDown", student(room, 1)::handsDown));
        assertEquals(0, awaitStatus(room, "s1", 0));
    }

    @Test
    public void studentHandupSendsTheHandUpMessage() throws Exception {
        CCBarLeyManager manager = enter(room, "s1", 1);
        // The mode is 3 because Studenthandup is refused in mode 1, as the rules tests show.
        receive("room_context", 1000, 3, TEACHER, user("s1", 1, 0, ""));
        assertEquals("OK", call("Studenthandup", callBack -> manager.Studenthandup(true, callBack)));
        // Only the client message is checked: hand_up carries the user id and the flag.
        assertEquals(Collections.singletonList("hand_up {\"userid\":\"s1\",\"handup\":true}"), client.sent);
    }

    @Test
    public void certainHandupLetsAQueuedStudentTalk() throws Exception {
        queueStudent(room);
        CCBarLeyManager manager = teacher(room);
        assertEquals("OK", call("certainHandup", callBack -> manager.certainHandup("s1", callBack)));
        // The queued s1 moves from 1 to 2.
        assertEquals(2, awaitStatus(room, "s1", 2));
    }

    @Test
    public void inviteUserSpeakInvitesTheStudent() throws Exception {
        CCBarLeyManager manager = teacher(room);
        assertEquals("OK", call("inviteUserSpeak", callBack -> manager.inviteUserSpeak("s1", callBack)));
        assertEquals(4, awaitStatus(room, "s1", 4));
    }

    @Test
    public void acceptTeacherInviteTakesTheStudentUp() throws Exception {
        CCBarLeyManager teacher = teacher(room);
        assertEquals("OK", call("inviteUserSpeak", callBack -> teacher.inviteUserSpeak("s1", callBack)));
        assertEquals("OK", call("acceptTeacherInvite", student(room, 4)::acceptTeacherInvite));
        assertEquals(2, awaitStatus(room, "s1", 2));
    }

    @Test
    public void setSpeakModeBeforeTheClassIsLiveSetsTheRoomsMode() throws Exception {
        // No room_context has arrived, so the room is not live and the request goes out; a null
        // callback is accepted.
        assertTrue(enter(room, "t1", 0).setSpeakMode(1, null));
        assertEquals(1, awaitMode(room, 1));
    }

    @Test
    public void kickUserFromRoomSendsTheKickMessage() throws Exception {
        // Kicking from the room is a room message, not a server request, so only client.sent is
        // checked.
        assertTrue(teacher(room).kickUserFromRoom("s1"));
        assertEquals(Collections.singletonList("kick_out {\"userid\":\"s1\"}"), client.sent);
    }

    @Test
    public void roomContextUpdatesUsersOwnMicAndStreams() throws Exception {
        RoomHost.Events events = new RoomHost.Events(enter(room, "s1", 1));
        // The stream arrives before any room_context names its owner. It is offered only once the
        // first room_context pairs st-s2 with s2 at 3. That stream notice comes before the user
        // list. The second room_context moves s1 from 1 to 2, which gives "upMai 1", the status
        // before the move, ahead of the next list.
        client.streamAdded(new CCStream("st-s2", 1, false));
        receive("room_context", 1000, 1, TEACHER, user("s1", 1, 1, ""), user("s2", 1, 3, "st-s2"));
        receive("room_context", 2000, 1, TEACHER, user("s1", 1, 2, ""), user("s2", 1, 3, "st-s2"));
        assertEquals(Arrays.asList("streamAllowSub s2 st-s2", "users t1:0 s1:1 s2:3",
                "upMai 1", "users t1:0 s1:2 s2:3"), events.lines);
    }

    @Test
    public void queueMaiNotifiesInvitationQueueAndStreamsOfUsersGoneDown() throws Exception {
        RoomHost.Events events = new RoomHost.Events(enter(room, "s1", 1));
        receive("room_context", 1000, 1, TEACHER, user("s1", 1, 0, ""), user("s2", 1, 3, "st-s2"));
        client.streamAdded(new CCStream("st-s2", 1, false));
        // Cleared so that only what the two queue_mai messages cause is compared.
        events.lines.clear();
        // s1 going 0 to 4 gives "invite", and 4 to 0 gives "cancel". s2 dropping from 3 to 0
        // removes its stream before that message's queue list.
        receive("queue_mai", 1100, 1, TEACHER, user("s1", 1, 4, ""), user("s2", 1, 3, "st-s2"));
        receive("queue_mai", 1200, 1, TEACHER, user("s1", 1, 0, ""), user("s2", 1, 0, "st-s2"));
        assertEquals(Arrays.asList("invite", "queue t1:0 s1:4 s2:3",
                "cancel", "streamRemoved s2 st-s2", "queue t1:0 s1:0 s2:0"), events.lines);
    }

    @Test
    public void modeChangeAndHandUpNoticesReachTheListeners() throws Exception {
        RoomHost.Events events = new RoomHost.Events(teacher(room));
        // Both messages reach their listeners in the order received.
        client.receive("speak_mode", "{\"mode\":3}");
        client.receive("hand_up", "{\"userid\":\"s1\",\"handup\":true}");
        assertEquals(Arrays.asList("mode 3", "handup s1 true"), events.lines);
    }

    @Test
    public void kickOutLeavesTheRoomThenTellsTheApp() throws Exception {
        RoomHost.Events events = new RoomHost.Events(student(room, 0));
        // A kick naming this user leaves the room, which clears the client's room id, and then
        // tells the app.
        client.receive("kick_out", "{\"userid\":\"s1\"}");
        assertEquals(Collections.singletonList("kickOut"), events.lines);
        assertNull(client.getRoomId());
    }

    @Test
    public void streamsAreReportedOfferedAndRemoved() throws Exception {
        CCBarLeyManager manager = enter(room, "t1", 0);
        RoomHost.Events events = new RoomHost.Events(manager);
        receive("room_context", 1000, 1, TEACHER, user("s2", 1, 3, "st-s2"));
        // awaitStatus returns 0 for a user the server does not list. Putting s2 at 2 first makes
        // the final 0 show that the stream's removal took s2 off.
        assertEquals("OK", call("certainHandup", callBack -> manager.certainHandup("s2", callBack)));
        events.lines.clear();
        // Publishing the teacher's own stream reports it, and the server moves t1 to 3.
        client.streamAdded(new CCStream("st-t1", 1, true));
        assertEquals(3, awaitStatus(room, "t1", 3));
        // A stream with 3 as its second argument is offered with isScreen in place of a user id.
        client.streamAdded(new CCStream("screen", 3, false));
        CCStream stream = new CCStream("st-s2", 1, false);
        client.streamAdded(stream);
        client.streamRemoved(stream);
        assertEquals(Arrays.asList("streamAllowSub isScreen screen", "streamAllowSub s2 st-s2",
                "streamRemoved s2 st-s2"), events.lines);
        assertEquals(0, awaitStatus(room, "s2", 0));
    }

    @Test
    public void lateSyncFetchesTheQueueAfterThreeSeconds() throws Exception {
        queueStudent(room);
        CCBarLeyManager manager = student(room, 1);
        RoomHost.Events events = new RoomHost.Events(manager);
        // The sync time 2000 is newer than the room_context at 1000. The queue list then comes
        // from the server, which holds only s1 at 1; six seconds covers the fetch that comes after
        // three.
        client.receive("user_sync", "{\"time\":2000}");
        assertTrue(events.await("queue s1:1", 6));
    }

    @Test
    public void resetMakesTheNextManagerTakeTheRoomMessages() throws Exception {
        CCBarLeyManager manager = student(room, 0);
        RoomHost.Events first = new RoomHost.Events(manager);
        // After reset, getInstance gives a new manager. The old listeners get nothing, and the new
        // one handles the room messages.
        manager.reset();
        CCBarLeyManager next = CCBarLeyManager.getInstance();
        assertNotSame(manager, next);
        RoomHost.Events events = new RoomHost.Events(next);
        receive("room_context", 1000, 1, TEACHER, user("s1", 1, 0, ""));
        assertEquals(Collections.singletonList("users t1:0 s1:0"), events.lines);
        assertEquals(Collections.emptyList(), first.lines);
    }
}
