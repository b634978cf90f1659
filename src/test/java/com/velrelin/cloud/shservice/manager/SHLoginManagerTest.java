package com.velrelin.cloud.shservice.manager;

import android.os.Looper;

import com.velrelin.cloud.DB.entity.UserEntity;
import com.velrelin.cloud.DB.sp.LoginSp;
import com.velrelin.cloud.hosts.Hosts;
import com.velrelin.cloud.shservice.event.LoginEvent;
import com.velrelin.cloud.shservice.event.SocketEvent;
import com.velrelin.cloud.shservice.service.SHService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Login against the msg-server stand-in: address look-up, TCP connect, 1/259, as the login screens drive it
 * (they send the login request once the socket reports CONNECT_MSG_SERVER_SUCCESS).
 */
@RunWith(RobolectricTestRunner.class)
public class SHLoginManagerTest {

    private final List<LoginEvent> events = new ArrayList<>();
    private ServiceController<SHService> service;

    @Before
    public void setUp() throws Exception {
        Hosts.start();
        EventBus.getDefault().register(this);
        service = Robolectric.buildService(SHService.class).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        service.destroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(LoginEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onEvent(SocketEvent event) {
        if (event == SocketEvent.CONNECT_MSG_SERVER_SUCCESS) {
            SHLoginManager.instance().reqLoginMsgServer();
        }
    }

    private void waitFor(LoginEvent event) throws InterruptedException {
        for (int i = 0; i < 500 && !events.contains(event); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(events + " has no " + event, events.contains(event));
    }

    @Test
    public void userOfTheServerLogsIn() throws Exception {
        service.get().getLoginManager().login("13800000001", "123456");
        waitFor(LoginEvent.LOGIN_OK);

        UserEntity user = SHLoginManager.instance().getLoginInfo();
        assertEquals(10001, user.getPeerId());
        assertEquals(501, user.getInRoomId());
        assertEquals("Alice", user.getMainName());
        assertEquals(10001, SHLoginManager.instance().getLoginId());
        assertTrue(SHSocketManager.instance().isSocketConnect());
        // kept for the next start's auto-login
        LoginSp.SpLoginIdentity identity = LoginSp.instance().getLoginIdentity();
        assertEquals("13800000001", identity.getLoginName());
        assertEquals(10001, identity.getLoginId());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        service.get().getLoginManager().login("13800000001", "654321");
        waitFor(LoginEvent.LOGIN_AUTH_FAILED);

        assertFalse(events.contains(LoginEvent.LOGIN_OK));
        assertNull(SHLoginManager.instance().getLoginInfo());
    }
}
