/*
 * Plays one class from start to end on the single shared client. Each enter joins as another user
 * and resets the manager, so each step acts as a separate device. receive hands that device the
 * room messages it would get, and awaitStatus or awaitMode poll the server until it shows the
 * step. On the server, s1's status goes 0, 1 after handsup, 2 after certainHandup, 3 once its
 * stream is published, and back to 0 when the stream goes.
 */
package com.example.ccbarleylibrary;

import static com.example.ccbarleylibrary.RoomHost.TEACHER;
import static com.example.ccbarleylibrary.RoomHost.awaitMode;
import static com.example.ccbarleylibrary.RoomHost.awaitStatus;
import static com.example.ccbarleylibrary.RoomHost.call;
import static com.example.ccbarleylibrary.RoomHost.client;
import static com.example.ccbarleylibrary.RoomHost.enter;
import static com.example.ccbarleylibrary.RoomHost.receive;
import static com.example.ccbarleylibrary.RoomHost.user;

import com.bokecc.sskt.base.CCStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The library in the main flow of a class, each device's part played in turn on this one client:
 * mvn -B test -Dtest=BarLeyExample
 */
@RunWith(RobolectricTestRunner.class)
public class BarLeyExample {

    @Test
    public void classWithOneStudentTalking() throws Exception {
        // Sends Robolectric's android.util.Log output to the console, so the library's logs print
        // between the example's own lines.
        ShadowLog.stream = System.out;
        // A new room id keeps the server state of other runs out of this class.
        String room = RoomHost.newRoom();

        System.out.println("== the teacher sets the speaking mode before the class goes live");
        CCBarLeyManager teacher = enter(room, "t1", 0);
        // This runs before any room_context, so the manager has not seen the room live;
        // setSpeakMode is refused while live. The boolean shows whether the request went out, and
        // the Result prints the server's answer.
        System.out.println("setSpeakMode(1) sent: " + teacher.setSpeakMode(1, new RoomHost.Result("setSpeakMode")));
        System.out.println("server: mode " + awaitMode(room, 1));

        System.out.println("== the class is live; the student raises a hand");
        CCBarLeyManager student = enter(room, "s1", 1);
        // Registers every listener, so each notification prints as it comes.
        new RoomHost.Events(student);
        // A live room_context in mode 1 with s1 at status 0 gives the student the room state that
        // handsup needs.
        receive("room_context", 1000, 1, TEACHER, user("s1", 1, 0, ""));
        call("handsup", student::handsup);
        System.out.println("server: s1 status " + awaitStatus(room, "s1", 1));

        System.out.println("== the teacher lets the student talk");
        // The teacher enters again as a device that now sees the class live. The message times
        // rise from step to step: 1000, 2000, 3000, 4000.
        CCBarLeyManager teacherLive = enter(room, "t1", 0);
        new RoomHost.Events(teacherLive);
        receive("room_context", 2000, 1, TEACHER, user("s1", 1, 1, ""));
        call("certainHandup", callBack -> teacherLive.certainHandup("s1", callBack));
        System.out.println("server: s1 status " + awaitStatus(room, "s1", 2));

        System.out.println("== the student goes up and publishes a stream");
        new RoomHost.Events(enter(room, "s1", 1));
        receive("room_context", 3000, 1, TEACHER, user("s1", 1, 1, ""));
        // The queue_mai that moves s1 from 1 to 2 tells the student it may go up. The stream it
        // then adds is reported, and the server moves s1 to 3.
        receive("queue_mai", 3100, 1, TEACHER, user("s1", 1, 2, ""));
        client.streamAdded(new CCStream("st-s1", 1, true));
        System.out.println("server: s1 status " + awaitStatus(room, "s1", 3));

        System.out.println("== the teacher sees the student's stream come up and go down");
        new RoomHost.Events(enter(room, "t1", 0));
        // The teacher now knows that st-s1 belongs to s1 at status 3, so the stream can be matched
        // to s1. Removing it ends s1's talk, and the server drops s1 to 0.
        receive("room_context", 4000, 1, TEACHER, user("s1", 1, 3, "st-s1"));
        CCStream stream = new CCStream("st-s1", 1, false);
        client.streamAdded(stream);
        client.streamRemoved(stream);
        System.out.println("server: s1 status " + awaitStatus(room, "s1", 0));
    }
}
