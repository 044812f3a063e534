/*
 * Runs HCOMAndroidService end to end under Robolectric. Each test starts the service through
 * DosSide with a port number and a baud-rate string, then plays the DOS side over that port. It
 * sends command frames that start with a letter and checks the ACKs and answer frames, the toasts
 * and the files left in drive D's folder. Answers of 0x00 and 0x01 mean confirm and cancel.
 * tearDown destroys any service still held and closes the DOS port, so the next test starts with
 * neither.
 */
package com.rentenix.hcom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rentenix.hcom.HComMessage.MessageType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

/** Jobs 1-11: the service as Android starts it, its UART on a pty, the test playing the DOS side. */
@RunWith(RobolectricTestRunner.class)
public class HcomServiceTest {
    /**
     * Payloads the daemon uses to agree to or refuse a request; DOS sends the same 0x00 to confirm
     * a segment.
     */
    private static final byte[] CONFIRM = {0x00};
    private static final byte[] CANCEL = {0x01};

    private DosSide dos;
    private ServiceController<HCOMAndroidService> service;
    private File dDrive;

    @Before
    public void setUp() throws Exception {
        dos = new DosSide();
        // Drive D's real folder, made before the service starts so commands find it.
        dDrive = DosSide.driveFolder("D");
        dDrive.mkdirs();
    }

    @After
    public void tearDown() throws Exception {
        // A test that destroys its own service sets this to null, so it is not destroyed a second
        // time.
        if (service != null) {
            service.destroy();
        }
        dos.close();
    }

    private void start() {
        service = DosSide.startService(DosSide.SERVICE_PORT, "115200");
    }

    /**
     * The content runs 0, 1, 2 and on, cut to a byte, so a transfer that drops or reorders bytes
     * shows up.
     */
    private File file(String name, int length) throws Exception {
        File f = new File(dDrive, name);
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) i;
        }
        Files.write(f.toPath(), data);
        return f;
    }

    /**
     * The counting content is replaced by a zeroed 1069-byte header whose bytes 3 and 0x42c are
     * set as HcomRulesTest requires for a read-only card image.
     */
    private File cardImage(String name) throws Exception {
        File card = file(name, 1069);
        try (FileOutputStream out = new FileOutputStream(card)) {
            byte[] header = new byte[1069];
            header[3] = 0x10;
            header[0x42c] = 0x01;
            out.write(header);
        }
        return card;
    }

    private String waitForToast(String text) throws Exception {
        // Up to 50 rounds of 100 ms, idling the main looper each round so posted toasts appear.
        // Returning the latest toast lets a failed wait show what appeared instead.
        for (int i = 0; i < 50 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void startedServiceAnswersNackWithAckOnTheLine() throws Exception {
        start();
        // A NACK on an idle line is answered with ACK.
        dos.send(MessageType.NACK);
        assertEquals(MessageType.ACK, dos.receive().getMessageType());
    }

    @Test
    public void nonNumericExtraStartsNothingAndStillStops() throws Exception {
        // "fast" is not a number, so startup fails, and the first HCOM log line records it.
        service = DosSide.startService(DosSide.SERVICE_PORT, "fast");
        assertTrue(ShadowLog.getLogsForTag("HCOM").get(0).msg.startsWith("Exception on Startup"));
        dos.send(MessageType.NACK);
        // Nothing reads the port, so the NACK goes unanswered.
        assertTrue(dos.silent());
        // Destroying a service that never started must still work.
        service.destroy();
        service = null;
    }

    @Test
    public void portThatCannotOpenIsReportedToTheUser() throws Exception {
        File missing = DosSide.ttyFile(7);
        // No tty file exists for port 7, so opening fails and the reason is shown as a toast.
        service = DosSide.startService(7, "115200");
        assertEquals("Cannot open UART " + missing + ": No such file or directory",
                waitForToast("Cannot open UART " + missing + ": No such file or directory"));
    }

    @Test
    public void stoppedServiceNoLongerReadsThePortAndRestartServesAgain() throws Exception {
        start();
        // After destroy, the port is no longer read.
        service.destroy();
        dos.send(MessageType.NACK);
        assertTrue(dos.silent());
        start();
        dos.send(MessageType.NACK);
        assertEquals(MessageType.ACK, dos.receive().getMessageType());
    }

    @Test
    public void daemonToastRightAfterStartIsShown() throws Exception {
        File old = file("OLD.TXT", 5);
        dos.command('U', "OLD.TXT".getBytes());   // already on the line when the service starts
        start();
        // Bytes queued before start are read once the port opens: an ACK, then CONFIRM, then the
        // delete.
        assertEquals(MessageType.ACK, dos.receive().getMessageType());
        assertArrayEquals(CONFIRM, dos.receive().getMessageBuffer());
        assertEquals("Deleting file: OLD.TXT", waitForToast("Deleting file: OLD.TXT"));
        assertFalse(old.exists());
    }

    @Test
    public void messageWhoseBytesComeSlowlyIsStillAnswered() throws Exception {
        start();
        // The payload C*.* plus ETX is 5 bytes, and the check byte is their sum.
        byte[] frame = {0x02, 5, 0, 'C', '*', '.', '*', DosSide.ETX,
                (byte) ('C' + '*' + '.' + '*' + DosSide.ETX)};
        // STX and the length go first, then the rest one byte at a time.
        dos.port.write(Arrays.copyOf(frame, 3));
        for (int i = 3; i < frame.length; i++) {   // over 4 seconds, never a second's silence
            dos.port.write(new byte[] {frame[i]});
            Thread.sleep(900);
        }
        assertEquals(MessageType.ACK, dos.receive().getMessageType());
        // For *.* in the empty drive, the count is 2, sent as a 16-bit little-endian value.
        assertArrayEquals(new byte[] {2, 0}, dos.receive().getMessageBuffer());
    }

    @Test
    public void initialiseAnswersTheVersion() throws Exception {
        start();
        assertArrayEquals(new byte[] {0x13, 0x08}, dos.ask('I', ""));
    }

    @Test
    public void drivesAreCAndDAndOnlyCSelectsC() throws Exception {
        start();
        // Drive letters, ended by a zero byte.
        assertArrayEquals(new byte[] {'C', 'D', 0}, dos.ask('L', ""));
        // X with 3 gets an ACK and an empty answer, and selects C.
        dos.command('X', (byte) 3);
        assertEquals(MessageType.ACK, dos.receive().getMessageType());
        assertEquals(0, dos.receive().getMessageBuffer().length);
        assertArrayEquals("C:\\\0".getBytes(), dos.ask('G', ""));
        // X with 1 goes back to D; its ACK and answer are read and discarded.
        dos.command('X', (byte) 1);
        dos.receive();
        dos.receive();
        assertArrayEquals("D:\\\0".getBytes(), dos.ask('G', ""));
    }

    @Test
    public void changeDirectoryMovesWithinTheDriveOnly() throws Exception {
        new File(dDrive, "GAMES").mkdir();
        start();
        // An empty answer means the change worked.
        assertEquals(0, dos.ask('S', "GAMES").length);
        assertArrayEquals("D:\\GAMES\\\0".getBytes(), dos.ask('G', ""));
        assertEquals(0, dos.ask('S', "..").length);
        assertArrayEquals("D:\\\0".getBytes(), dos.ask('G', ""));

        // above the base folder, or a folder that is not there: a cancel
        for (String outside : new String[] {"..", "../..", "NOWHERE"}) {
            // The first .. is tried from the root, since the step above already came back there.
            assertArrayEquals(CANCEL, dos.ask('S', outside));
        }
        assertArrayEquals("D:\\\0".getBytes(), dos.ask('G', ""));
    }

    @Test
    public void listingSendsDotEntriesThenMatching83NamesAs23ByteEntries() throws Exception {
        // At 300 bytes, the size field has two non-zero bytes.
        File game = file("GAME.EXE", 300);
        Calendar when = Calendar.getInstance();
        // A fixed modification time, so the entry's date and time bytes are known.
        when.set(2000, Calendar.MARCH, 15, 13, 45, 30);
        game.setLastModified(when.getTimeInMillis());
        cardImage("CARD.HRD");
        // LONGFILENAME.TXT is not 8.3, so it is neither counted nor listed.
        file("LONGFILENAME.TXT", 1);
        start();

        // The count of 4 is the . and .. entries plus GAME.EXE and CARD.HRD; *.EXE gives 1.
        assertArrayEquals(new byte[] {4, 0}, dos.ask('C', "*.*"));
        assertArrayEquals(new byte[] {1, 0}, dos.ask('C', "*.EXE"));

        // D sends an ACK, then one frame per entry; the test ACKs each one as DOS does.
        dos.command('D', "*.*".getBytes());
        assertEquals(MessageType.ACK, dos.receive().getMessageType());
        byte[][] entries = new byte[4][];
        for (int i = 0; i < 4; i++) {
            entries[i] = dos.receive().getMessageBuffer();
            dos.send(MessageType.ACK);
        }
        assertEquals(".", new String(entries[0], 0, 1));
        assertEquals("..", new String(entries[1], 0, 2));
        // The two files come in no fixed order, so they are told apart by their first letter.
        byte[] exe = entries[2][0] == 'G' ? entries[2] : entries[3];
        byte[] card = entries[2][0] == 'G' ? entries[3] : entries[2];
        assertEquals(23, exe.length);
        // The name field is 13 bytes, zero-padded.
        assertArrayEquals("GAME.EXE\0\0\0\0\0".getBytes(), Arrays.copyOfRange(exe, 0, 13));
        // Bytes 13 to 16 hold the size, 300 = 0x012C, least significant byte first; bytes 17 to 22
        // follow from the file and the modification time set above.
        assertArrayEquals(new byte[] {0x2C, 0x01, 0, 0, 0x20, 0x6F, 0x28, (byte) 0xAF, 0x6D, 0x20},
                Arrays.copyOfRange(exe, 13, 23));
        // At index 17 the card image has 0x21, where GAME.EXE has 0x20.
        assertEquals(0x21, card[17]);
    }

    @Test
    public void freeSpaceIsThatOfTheCurrentFolder() throws Exception {
        start();
        // Free space is read both before and after the request, since it can change in between;
        // only the low 32 bits go over the line.
        long before = dDrive.getFreeSpace();
        byte[] answer = dos.ask('F', "");
        long after = dDrive.getFreeSpace();
        assertEquals(4, answer.length);
        int low = ByteBuffer.wrap(answer).order(ByteOrder.LITTLE_ENDIAN).getInt();
        assertTrue(low == (int) before || low == (int) after);
    }

    @Test
    public void listingCutsALongNonAsciiNameTo12BytesAndGoesOnServing() throws Exception {
        // Eight characters of three UTF-8 bytes each make the name 24 bytes before .JPG.
        String name = "\u5199\u771F\u5199\u771F\u5199\u771F\u5199\u771F.JPG";
        file(name, 1);
        start();
        dos.command('D', "*.*".getBytes());
        assertEquals(MessageType.ACK, dos.receive().getMessageType());
        byte[] entry = new byte[0];
        // The third frame, after . and .., is the file's entry.
        for (int i = 0; i < 3; i++) {
            entry = dos.receive().getMessageBuffer();
            dos.send(MessageType.ACK);
        }
        assertEquals(23, entry.length);
        // The name field takes the first 12 UTF-8 bytes, which cuts after the fourth character,
        // and byte 12 stays zero.
        assertArrayEquals(Arrays.copyOf(name.getBytes(StandardCharsets.UTF_8), 12),
                Arrays.copyOf(entry, 12));
        assertEquals(0, entry[12]);
        // The daemon still answers after sending the cut name.
        assertArrayEquals(new byte[] {0x13, 0x08}, dos.ask('I', ""));
    }

    /** DOS's side of one segment: the frame, then ACK and CONFIRM, then the daemon's ACK. */
    private byte[] confirmSegment() throws Exception {
        byte[] segment = dos.receive().getMessageBuffer();
        dos.send(MessageType.ACK);
        // 0x00 is DOS's confirm for the segment.
        dos.command((char) 0x00);
        assertEquals(MessageType.ACK, dos.receive().getMessageType());
        return segment;
    }

    @Test
    public void retrieveSendsTheFileIn256ByteSegments() throws Exception {
        File data = file("DATA.BIN", 300);
        start();
        // R gets an ACK, then segments, each confirmed as in confirmSegment.
        dos.command('R', "DATA.BIN".getBytes());
        assertEquals(MessageType.ACK, dos.receive().getMessageType());
        // The first segment is a CONFIRM payload, not file data.
        assertArrayEquals(CONFIRM, confirmSegment());
        byte[] first = confirmSegment();
        byte[] second = confirmSegment();
        // The 300 bytes arrive as 256 and then 44, and an empty segment ends the transfer.
        assertEquals(0, confirmSegment().length);
        assertEquals(256, first.length);
        byte[] received = new byte[300];
        System.arraycopy(first, 0, received, 0, 256);
        System.arraycopy(second, 0, received, 256, second.length);
        assertArrayEquals(Files.readAllBytes(data.toPath()), received);
    }

    @Test
    public void retrieveOfAMissingFileEndsTheTransferAndServiceGoesOn() throws Exception {
        start();
        dos.command('R', "NOPE.TXT".getBytes());
        assertEquals(MessageType.ACK, dos.receive().getMessageType());
        // For a missing file the daemon still opens with CONFIRM, then sends nothing.
        assertArrayEquals(CONFIRM, confirmSegment());
        assertTrue(dos.silent());
        assertArrayEquals(new byte[] {0x13, 0x08}, dos.ask('I', ""));
    }

    @Test
    public void transmitReceivesTheFileIntoTheCurrentFolder() throws Exception {
        start();
        // T is confirmed first. Then, for each segment, DOS sends ACK, gets ACK, sends the data
        // frame and gets CONFIRM; an empty segment ends the transfer.
        assertArrayEquals(CONFIRM, dos.ask('T', "NEW.TXT"));
        for (String segment : new String[] {"hello ", "DOS", ""}) {
            dos.send(MessageType.ACK);
            assertEquals(MessageType.ACK, dos.receive().getMessageType());
            new HComMessage(MessageType.COMMAND, segment.getBytes()).write(dos.port);
            assertArrayEquals(CONFIRM, dos.receive().getMessageBuffer());
        }
        dos.ask('I', "");
        assertEquals("hello DOS", new String(Files.readAllBytes(new File(dDrive, "NEW.TXT").toPath())));
    }

    private static int tempFiles() {
        // Counts entries in java.io.tmpdir whose names start with hcom_, which is where the
        // transfer's temp files are looked for.
        String[] names = new File(System.getProperty("java.io.tmpdir")).list();
        int count = 0;
        for (String name : names) {
            count += name.startsWith("hcom_") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void transmitWhoseCopyFailsStopsWithAckAndLeavesNoTempFile() throws Exception {
        int before = tempFiles();
        start();
        assertArrayEquals(CONFIRM, dos.ask('T', "NEW.TXT"));
        // Created after T was confirmed, so the segments are still accepted and the failure comes
        // at the end.
        new File(dDrive, "NEW.TXT").mkdir();   // meanwhile a folder takes the name
        for (String segment : new String[] {"hello", ""}) {
            dos.send(MessageType.ACK);
            assertEquals(MessageType.ACK, dos.receive().getMessageType());
            new HComMessage(MessageType.COMMAND, segment.getBytes()).write(dos.port);
            assertArrayEquals(CONFIRM, dos.receive().getMessageBuffer());
        }
        // After the last CONFIRM, an extra ACK comes with the failure.
        assertEquals(MessageType.ACK, dos.receive().getMessageType());
        assertEquals("Error - transfer stopped", waitForToast("Error - transfer stopped"));
        // The temp file count is back where it started.
        assertEquals(before, tempFiles());
        assertArrayEquals(new byte[] {0x13, 0x08}, dos.ask('I', ""));
    }

    @Test
    public void transmitIsCancelledWhenNoTempFileCanBeMade() throws Exception {
        // The test relies on java.io.tmpdir being target/tmp, and checks that here.
        File tmp = new File("target/tmp").getCanonicalFile();
        assertEquals(tmp, new File(System.getProperty("java.io.tmpdir")).getCanonicalFile());
        File away = new File("target/tmp-away");
        start();
        // Renamed away after start, so only the T request meets the missing folder.
        assertTrue(tmp.renameTo(away));
        try {
            assertArrayEquals(CANCEL, dos.ask('T', "NEW.TXT"));
        } finally {
            // Put back even if the assert fails, so later tests keep a temp folder.
            away.renameTo(tmp);
        }
        assertArrayEquals(new byte[] {0x13, 0x08}, dos.ask('I', ""));
    }

    @Test
    public void transmitOverACardImageOrAFolderIsCancelled() throws Exception {
        File card = cardImage("CARD.HRD");
        new File(dDrive, "GAMES").mkdir();
        start();
        // Each is cancelled: a read-only card image, a folder, and a name that climbs out of the
        // folder.
        assertArrayEquals(CANCEL, dos.ask('T', "CARD.HRD"));
        assertArrayEquals(CANCEL, dos.ask('T', "GAMES"));
        assertArrayEquals(CANCEL, dos.ask('T', "../ESCAPE.TXT"));
        // The card keeps its length, so it was not overwritten.
        assertEquals(1069, card.length());
    }

    @Test
    public void deleteRemovesAWritableFileAndRefusesACardImage() throws Exception {
        File old = file("OLD.TXT", 5);
        File card = cardImage("CARD.HRD");
        start();
        assertArrayEquals(CONFIRM, dos.ask('U', "OLD.TXT"));
        assertFalse(old.exists());
        assertArrayEquals(CANCEL, dos.ask('U', "CARD.HRD"));
        assertTrue(card.exists());
    }

    @Test
    public void setDateAndTimeAreConfirmed() throws Exception {
        start();
        assertArrayEquals(CONFIRM, dos.ask('Y', "2026-12-12"));
        assertArrayEquals(CONFIRM, dos.ask('Z', "12:00:00"));
    }

    @Test
    public void quitClosesThePortAndEndsTheDaemon() throws Exception {
        start();
        // The quit is checked only by the close toast, then by silence on the line.
        dos.command('Q');
        assertEquals("Service onClose", waitForToast("Service onClose"));
        dos.send(MessageType.NACK);
        assertTrue(dos.silent());
    }

    @Test
    public void badCheckByteStopsTheTransferWithAckAndReset() throws Exception {
        start();
        // 'I' 0x49 plus ETX 0x03 sums to 0x4C, not 0x55, so the check byte is wrong.
        dos.port.write(new byte[] {0x02, 0x02, 0x00, 'I', 0x03, 0x55});
        // The bad frame still gets an ACK, then a toast, and the next request is served.
        assertEquals(MessageType.ACK, dos.receive().getMessageType());
        assertEquals("Error - transfer stopped", waitForToast("Error - transfer stopped"));
        assertArrayEquals(new byte[] {0x13, 0x08}, dos.ask('I', ""));
    }
}
