package tv.altetra.stubs;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import tv.altetra.abviewer.NativeAgent;
import tv.altetra.task.TaskParams;
import tv.altetra.task.TaskResult;
import tv.altetra.xmpp.NativeAgentService;

/**
 * Stand-in for the closed native libraries behind NativeAgent (XMPP client, player, relay). The
 * XMPP part hands on to CameraCloud; NativeAgent's own Java code runs unchanged. (NativeAgent is an
 * AsyncTask, so this shadow is also the AsyncTask shadow Robolectric uses for it.)
 */
@Implements(NativeAgent.class)
public class ShadowNativeAgent extends ShadowPausedAsyncTask<TaskParams, Object, TaskResult> {

    /**
     * Ends the agent of an earlier test: its command socket closes (its reader loop ends) and the
     * next NativeAgentService creates a new agent, as a new process would.
     */
    public static void reset() {
        CameraCloud.reset();
        ReflectionHelpers.setStaticField(NativeAgent.class, "instance", null);
        ReflectionHelpers.setStaticField(NativeAgentService.class, "nativeAgentInited", false);
    }

    @Implementation
    protected int initXmpp(FileDescriptor nFd, FileDescriptor dFd) {
        ShadowLocalSocket command = ShadowLocalSocket.of(nFd);
        CameraCloud.attach(command.getInputStream(), command.getOutputStream());
        return 0;
    }

    @Implementation
    protected int destroyXmpp() {
        return 0;
    }

    @Implementation
    protected int startXmpp(String user, String pass, String server, int port) {
        return CameraCloud.startXmpp(user, pass);
    }

    @Implementation
    protected int stopXmpp(String user) {
        return CameraCloud.stopXmpp(user);
    }
}
