package com.rentenix.hcom;

import static org.junit.Assert.assertEquals;

import com.rentenix.hcom.HComMessage.MessageType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The service as Android starts it, its UART on a pty, the test playing the DOS side. */
@RunWith(RobolectricTestRunner.class)
public class HcomServiceTest {
    private DosSide dos;
    private ServiceController<HCOMAndroidService> service;

    @Before
    public void setUp() throws Exception {
        dos = new DosSide();
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            service.destroy();
        }
        dos.close();
    }

    @Test
    public void startedServiceAnswersNackWithAckOnTheLine() throws Exception {
        service = DosSide.startService("115200");
        dos.send(MessageType.NACK);
        assertEquals(MessageType.ACK, dos.receive().getMessageType());
    }
}
