package com.rentenix.hcom;

import android.content.Intent;

import com.rentenix.hcom.HComMessage.MessageType;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

/**
 * The PC running the DOS client, on the far end of a socat pty pair (the serial cable) whose near
 * end is the service's UART. It speaks HComMessage frames through a second SerialPortSupport.
 */
final class DosSide {
    static final int SERVICE_PORT = 0;
    static final int PC_PORT = 100;
    static final byte ETX = 0x03;

    final SerialPortSupport port = new SerialPortSupport();
    private final Process socat;

    DosSide() throws Exception {
        // Stale links are deleted first so the wait below only sees socat's new ones. It waits up
        // to 100 × 50 ms, which is 5 s.
        File service = ttyFile(SERVICE_PORT), pc = ttyFile(PC_PORT);
        service.getParentFile().mkdirs();
        service.delete();
        pc.delete();
        // raw with echo=0 passes bytes through unchanged and sends nothing back to the writer.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + service,
                "pty,raw,echo=0,link=" + pc).inheritIO().start();
        for (int i = 0; i < 100 && !(service.exists() && pc.exists()); i++) {
            Thread.sleep(50);
        }
        // These match the settings startService gives the service: 115200 baud, 1 stop bit, parity
        // 0, control 0 and 8 bits.
        port.open(new HComThread.SerialPortSettings(PC_PORT, 115200, 1, 0, 0, 8));
    }

    /** The folder that a drive ("C" or "D") maps to, as the service's FilesService sees it. */
    static File driveFolder(String drive) {
        // Built the way the service's FilesService is, so the test and the service map drives to
        // the same folders.
        FilesService files = new FilesService(new HComThread.SharedDirectorySettings(
                RuntimeEnvironment.getApplication(), true));
        files.setDOSDrive(drive);
        return files.getRealCurrentFolder();
    }

    static File ttyFile(int id) {
        // HCOM_UART_PATH is a format string taking the port id, so ids 0 and 100 name the two
        // ends.
        return new File(String.format(System.getenv("HCOM_UART_PATH"), id));
    }

    /** Starts the service as Android does: an Intent with the six string extras. */
    static ServiceController<HCOMAndroidService> startService(int port, String baud) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HCOMAndroidService.class)
                .putExtra(HCOMAndroidService.KEY_PREF_PORT, String.valueOf(port))
                .putExtra(HCOMAndroidService.KEY_PREF_BAUD, baud)
                .putExtra(HCOMAndroidService.KEY_PREF_STOP_BITS, "1")
                .putExtra(HCOMAndroidService.KEY_PREF_PARITY, "0")
                .putExtra(HCOMAndroidService.KEY_PREF_CONTROL, "0")
                .putExtra(HCOMAndroidService.KEY_PREF_BITS, "8");
        return Robolectric.buildService(HCOMAndroidService.class, intent).create()
                .startCommand(0, 1);
    }

    void send(MessageType type) throws SerialPortException {
        new HComMessage(type).write(port);
    }

    /** A command frame: the command byte, its parameter and ETX. */
    void command(char command, byte... param) throws SerialPortException {
        // Two bytes longer than the parameter, for the command byte and ETX. A command with 2
        // parameter bytes makes 4.
        byte[] buffer = new byte[param.length + 2];
        buffer[0] = (byte) command;
        System.arraycopy(param, 0, buffer, 1, param.length);
        buffer[buffer.length - 1] = ETX;
        new HComMessage(MessageType.COMMAND, buffer).write(port);
    }

    HComMessage receive() throws Exception {
        HComMessage message = new HComMessage();
        message.read(port, true);
        return message;
    }

    /** Sends a command, expects the daemon's ACK and returns the payload of the frame after it. */
    byte[] ask(char command, String param) throws Exception {
        command(command, param.getBytes());
        // The daemon answers with an ACK frame, then with a second frame that holds the payload.
        if (receive().getMessageType() != MessageType.ACK) {
            throw new AssertionError("no ACK for " + command);
        }
        return receive().getMessageBuffer();
    }

    /** True when nothing arrives within the port's read timeout. */
    boolean silent() throws Exception {
        try {
            // A byte that does arrive is read and lost.
            port.read(1);
            return false;
        } catch (AbandonMessageException expected) {
            return true;
        }
    }

    void close() throws Exception {
        port.close();
        // Waits for socat to exit so its ptys are gone before another DosSide makes its links.
        socat.destroy();
        socat.waitFor();
    }
}
