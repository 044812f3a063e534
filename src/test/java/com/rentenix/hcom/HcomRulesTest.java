/*
 * Checks, under Robolectric and without a serial line, the rules the HCOM jobs rest on:
 * FilesService's view of drives C and D, its 8.3 wildcard listing, folder changes kept inside the
 * drive and read-only card images, plus HComDaemon's integer encoding and HComMessage's frame
 * layout. setUp builds a fresh FilesService on drive D for each test and creates that drive's real
 * folder. touch writes files into that folder, and names lists them back as a sorted set. The
 * frame test runs HComMessage against MemoryPort, a byte-array port, so the written bytes can be
 * compared and then fed back in as input.
 */
package com.rentenix.hcom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;

import com.rentenix.hcom.HComMessage.Command;
import com.rentenix.hcom.HComMessage.MessageType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

/** The rules that the HCOM jobs rest on: the drive view, card images and message framing. */
@RunWith(RobolectricTestRunner.class)
public class HcomRulesTest {
    private FilesService files;
    private File dDrive;

    @Before
    public void setUp() {
        // A new FilesService per test, so a drive or folder chosen in one test never carries over
        // to the next.
        files = new FilesService(new HComThread.SharedDirectorySettings(
                RuntimeEnvironment.getApplication(), true));
        files.setDOSDrive("D");
        // The real folder behind D:\, created so touch can write into it.
        dDrive = files.getRealCurrentFolder();
        dDrive.mkdirs();
    }

    private File touch(String name, byte[] data) throws Exception {
        File f = new File(dDrive, name);
        Files.write(f.toPath(), data);
        return f;
    }

    /**
     * A sorted set, so comparisons ignore the order of the listing.
     */
    private TreeSet<String> names(String filter) {
        TreeSet<String> names = new TreeSet<>();
        for (File f : files.getDirectoryListing(filter)) {
            names.add(f.getName());
        }
        return names;
    }

    @Test
    public void wildcardsMatchOnly83Names() throws Exception {
        // Only A.TXT, AB.TXT, AXTXT and README fit 8.3 form: TOOLONGNAME has eleven characters and
        // no dot, and LONGNAME1.TXT and ABCDEFGHI.TX each have a nine-character base.
        for (String name : new String[] {"A.TXT", "AB.TXT", "AXTXT", "README", "TOOLONGNAME",
                "LONGNAME1.TXT", "ABCDEFGHI.TX"}) {
            touch(name, new byte[0]);
        }
        // LONGNAME1.TXT ends in .TXT yet is left out, so names outside 8.3 are dropped whatever
        // the pattern.
        assertEquals(new TreeSet<>(Arrays.asList("A.TXT", "AB.TXT")), names("*.TXT"));
        // ? stands for exactly one character, so AB.TXT does not match.
        assertEquals(new TreeSet<>(Arrays.asList("A.TXT")), names("?.TXT"));
        assertEquals(new TreeSet<>(Arrays.asList("A.TXT", "AB.TXT", "AXTXT", "README")),
                names("*"));
        assertEquals(4, files.getDOSDirectoryCount());
        // Regex metacharacters are escaped, * becomes .* and the result is anchored: A.(B)$* gives
        // ^A\.\(B\)\$.*$.
        assertEquals("^A\\.\\(B\\)\\$.*$", FilesService.wildcardToRegex("A.(B)$*"));
    }

    @Test
    public void unmountedStorageWithoutExternalFilesFolderStillGivesTheDriveView() {
        // Unmounted storage together with a context whose getExternalFilesDir returns null leaves
        // no external folder at all.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Context noExternalFiles = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Context getApplicationContext() {
                // Returning itself keeps the override in force if FilesService asks for the
                // application context.
                return this;
            }

            @Override
            public File getExternalFilesDir(String type) {
                return null;
            }
        };
        files = new FilesService(new HComThread.SharedDirectorySettings(noExternalFiles, true));
        files.setDOSDrive("C");
        // With no external folder, drive C falls back to the app's internal files folder.
        assertEquals(RuntimeEnvironment.getApplication().getFilesDir(), files.getRealCurrentFolder());
        files.setDOSDrive("D");
        assertEquals(2, files.getDOSDirectoryCount());
    }

    @Test
    public void changeFolderStaysInsideTheDrive() throws Exception {
        File outside = Files.createTempDirectory("outside").toFile();
        new File(dDrive, "SUB").mkdir();
        // LINK sits inside the drive by name but resolves to a folder outside it.
        Files.createSymbolicLink(new File(dDrive, "LINK").toPath(), outside.toPath());

        // At the drive root, .. has nowhere to go.
        assertFalse(files.changeFolder(".."));
        assertFalse(files.changeFolder("LINK"));
        assertFalse(files.changeFolder("MISSING"));
        assertTrue(files.changeFolder("SUB"));
        // A path that climbs above the drive is refused, and the folder stays SUB, as the next
        // line shows.
        assertFalse(files.changeFolder("../../" + dDrive.getParentFile().getName()));
        assertEquals("D:\\SUB\\", files.getCurrentDOSFolder());
        assertTrue(files.changeFolder(".."));
        assertEquals("D:\\", files.getCurrentDOSFolder());
        // Switching drive resets the folder to that drive's root.
        files.setDOSDrive("C");
        assertEquals("C:\\", files.getCurrentDOSFolder());
    }

    @Test
    public void readOnlyIsTheCardImageHeaderOrTheFileSystem() throws Exception {
        // With 1069 bytes, index 0x42c (1068) is the last byte.
        byte[] header = new byte[1069];
        header[3] = 0x10;
        header[0x42c] = 0x01;
        // A .HRD file with both marker bytes set counts as read-only.
        assertTrue(files.isReadOnly(touch("CARD.HRD", header)));
        // The same bytes under another extension do not.
        assertFalse(files.isReadOnly(touch("CARD.TXT", header)));
        // One byte short, the byte at 0x42c is missing, so the file is not read-only.
        assertFalse(files.isReadOnly(touch("SHORT.HRD", Arrays.copyOf(header, 1068))));
        header[3] = 0x11;
        assertFalse(files.isReadOnly(touch("OTHER.HRD", header)));
        header[3] = 0x10;
        header[0x42c] = 0x00;
        assertFalse(files.isReadOnly(touch("OPEN.HRD", header)));
    }

    @Test
    public void integersAreSentAsTheirLowBytesLeastSignificantFirst() {
        // 0x123456789 needs five bytes; asking for 4 drops the top 0x01 and gives 89 67 45 23.
        assertArrayEquals(new byte[] {(byte) 0x89, 0x67, 0x45, 0x23},
                HComDaemon.integerToByteArray(0x123456789L, 4));
    }

    /** A port over byte arrays, to see the frames that HComMessage writes and reads. */
    private static final class MemoryPort implements SerialPort {
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        byte[] input = new byte[0];
        int position;

        public int getPortStatus() { return 0; }
        public boolean open(HComThread.SerialPortSettings settings) { return true; }
        public void close() { }
        public byte[] read(int len) throws AbandonMessageException { return read(len, false); }
        /**
         * waitOnZero is ignored; a read past the end of input throws AbandonMessageException.
         */
        public byte[] read(int len, boolean waitOnZero) throws AbandonMessageException {
            if (position + len > input.length) {
                throw new AbandonMessageException();
            }
            position += len;
            return Arrays.copyOfRange(input, position - len, position);
        }
        public int write(byte[] rawData) {
            written.write(rawData, 0, rawData.length);
            return rawData.length;
        }
        public void resetBuffer() { }
    }

    @Test
    public void framesCarryLengthPayloadAndWrappingCheckByte() throws Exception {
        MemoryPort port = new MemoryPort();
        new HComMessage(MessageType.COMMAND, new byte[] {1, 2, 3, 4}).write(port);
        new HComMessage(MessageType.COMMAND, new byte[] {0x7F, 0x7F, (byte) 0x90}).write(port);
        new HComMessage(MessageType.ACK).write(port);
        // Each frame is 0x02, a 16-bit little-endian length, the payload and a check byte equal to
        // the payload's sum mod 256: 1+2+3+4 = 10, and 0x7F+0x7F+0x90 = 0x18E keeps 0x8E. ACK is
        // written as the single byte 0x06.
        assertArrayEquals(new byte[] {0x02, 4, 0, 1, 2, 3, 4, 10,
                0x02, 3, 0, 0x7F, 0x7F, (byte) 0x90, (byte) 0x8E, 0x06}, port.written.toByteArray());

        // Feeding the written bytes back in, one read takes only the first frame.
        port.input = port.written.toByteArray();
        HComMessage read = new HComMessage();
        read.read(port, false);
        assertEquals(MessageType.COMMAND, read.getMessageType());
        assertArrayEquals(new byte[] {1, 2, 3, 4}, read.getMessageBuffer());

        // Here the length also counts an ETX 0x03, which is summed too: 'Q' 0x51 + 0x03 = 0x54
        // matches, while 'I' 0x49 + 0x03 = 0x4C does not match 0x7E.
        port.input = new byte[] {0x02, 2, 0, 'Q', 0x03, 0x54, 0x02, 2, 0, 'I', 0x03, 0x7E};
        port.position = 0;
        read.read(port, false);
        assertEquals(Command.QUIT, read.getMessageCommand());
        try {
            read.read(port, false);
            fail("a bad check byte must be rejected");
        } catch (CheckByteException expected) {
            // The bad frame is consumed to its end before the exception, so the next read starts
            // at a frame boundary.
            assertEquals(port.input.length, port.position);
        }
        // A lone byte that does not start a frame yields an UNKNOWN message.
        port.input = new byte[] {0x7E};
        port.position = 0;
        read.read(port, false);
        assertEquals(MessageType.UNKNOWN, read.getMessageType());
    }
}
