package com.rentenix.hcom;

import android.util.Log;

import com.rentenix.hcom.HComMessage.Command;
import com.rentenix.hcom.HComMessage.MessageType;
import com.rentenix.hcom.HComThread.SerialPortSettings;
import com.rentenix.hcom.HComThread.SharedDirectorySettings;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;

/*
 * This is the primary implementation of the hcom protocol.
 * It delegates data exchanges to FilesService (which provides all the file related work)
 * and SerialPort
 */
public class HComDaemon implements Runnable {
	
	//These constants are for temp folders used when saving file uploads from DOS/Windows
	private static final String HCOM_TEMP_FILE_SUFFIX = "tmp";
	private static final String HCOM_TEMP_FILE_PREFIX = "hcom_";
	
	private static final String TAG = "HComDaemon"; //Used for debug messages
	
	//Version of daemon
	public static final String HCOMVERSION = "1308";
	
	private static final String CURRENT_DIRECTORY = ".";
	private static final String PARENT_DIRECTORY = "..";
	
	private static final int MAX_FILE_BUF_LEN = 0x100; //max file length to transfer to/from DOS
	
	private SerialPort serialPort;
	private FilesService filesService;
	
	private HComCallback callback;
	/**
	 * Written by shutdownThread from another thread, so volatile for the loop to see the change.
	 */
	private volatile boolean stopReading = false;
	
	public HComDaemon(SharedDirectorySettings sharedSettings,
			HComCallback callback) {
		this(sharedSettings, new SerialPortSupport(), callback);
	}
	
	//Created using settings and serialPort provider
	public HComDaemon(SharedDirectorySettings sharedSettings,
			SerialPort serialPort, HComCallback callback) {
		this(new FilesService(sharedSettings), serialPort, callback);
		//Ensure initial DOS drive is set
		this.filesService.setDOSDrive("D");
	}
		
	//Created using DirectoryService
	public HComDaemon(FilesService filesService, 
					SerialPort serialPort,
					HComCallback callback) {

		this.filesService = filesService;
		this.serialPort = serialPort;
		this.callback = callback;
	}
	
	public boolean openPort(SerialPortSettings serialPortSettings) throws SerialPortException {
		return serialPort.open(serialPortSettings);
	}
	
	/*
	 * Runs in a thread, just continually processes messages in a lopp
	 * until instructed to stop.
	 */
	public void run() {

		while (!stopReading) {
			processMessages();			
		}

	}
	
	/*
	 * This method contains all the main processing logic for hcom protocol handling
	 * Only processed 1 incoming message at a time before returning
	 */
	private void processMessages() {
		try {
			
			HComMessage hComMessage = waitForHComMessage(true);

			switch (hComMessage.getMessageType()) {

			case NACK: {
				//Invalid message , just retry...
				sendAck();
				break;
			}

			case COMMAND: {
				onNewCommand(hComMessage.getMessageCommand(),
						hComMessage.getMessageBuffer());

				break;
			}

			} //end switch
			
		//Handle any problems such as serial port exceptions and timeouts
		} catch (SerialPortException | IOException sout) {
			// An interrupt while waiting means a stop was requested, so the method returns quietly
			// instead of resetting the port.
			if (sout.getCause() instanceof InterruptedException) {
				//stopReading called in another thread, so just return
				return;
			}

			Log.d(TAG, "Exception:" + sout.getMessage());

			//TODO: Move callback/toast to Presenter layer
			callback.toast("Error - transfer stopped");			
			//Send an ACK and reset serial port, so there is no buffered data
			try {
				// The ACK and the buffer reset bring both sides back to waiting for a new message.
				sendAck();
			} catch (SerialPortException e) {
				e.printStackTrace();
			}
			serialPort.resetBuffer();

		}

	}
	
	
	/*
	 *  Wait for a hcom message - only returns when a message is received
	 *  isMessageStart flags if this request is for the start of a new message
	 */
	private HComMessage waitForHComMessage(boolean isMessageStart) throws SerialPortException {

		HComMessage om = null;
		// This retries forever. Only a SerialPortException breaks out, so a silent line blocks
		// here.
		while (om == null) {
			try {
				om = readMessage(isMessageStart);
			} catch (AbandonMessageException ame) {
				//This can happen if the protocol time outs, so just 
				//reset the serial port to prevent potential buffered data.
				serialPort.resetBuffer();
			}
		}
		return om;
	}
	
	/*
	 * Will try to read a hcom message from the serial port
	 * If it times out or an ETX is not found then an exception is thrown
	 */
	private HComMessage readMessage(
			boolean isMessageStart) throws SerialPortException, AbandonMessageException {

		HComMessage hcomMessage = new HComMessage();  
		hcomMessage.read(serialPort,isMessageStart);

		return hcomMessage;
	}
	
	//Once a command has been receives, it is processed here
	//If the command has a parameter, this is extracted, but private method getParam()
	//Most of the logic then delegated to FilesService and SerialPort
	//This method performs the logic for the hcom protocol.
	@SuppressWarnings("resource")
    private void onNewCommand(Command c, byte[] buf)
			throws SerialPortException, IOException {

		String param = "";
		//No params for
		// QUIT
		switch (c) {
		
		case INITIALISE:
			//Respond with hcom version
			sendAck();
			handleInitCommand();
			break;

		case DIRECTORY_COUNT:
			//Respond with number of files in given folder
			sendAck();
			param = getParam(buf);
			handleDirectoryCount(param);
			break;

		case DIRECTORY_LISTING:
			//Respond with individual files in requested folder
			sendAck();
			param = getParam(buf);
			handleDirectoryListing(param);
			break;

		case FREE_SPACE:
			//Respond with free space on current drive
			sendAck();
			param = getParam(buf);
			handleFreeSpace(param);
			break;

		case CURRENT_DIRECTORY:
			//Respond with current folder
			sendAck();
			                              
			handleCurrentDirectory();
			break;

		case RETRIEVE_FILE:
			//Upload hcom files to DOS
			sendAck();
			param = getParam(buf);

			handleRetrieveFile(param);
			break;

		case TRANSMIT_FILE:
			//Download hcom files from DOS
			sendAck();
			param = getParam(buf);

			//If file not writable or a directory, send payload to cancel transfer
			if (checkTransmitAllowed(param)) {
				handleTransmitFile(param);
			} else {
				handleTransmitFileNotAllowed();
			}

			break;

		case DRIVE_LETTER:
			//Respond with binary code of available drives
			//i.e. drive A and B not available but C,D,E,F are -> 003C
			sendAck();
			handleDriveLetters();
			break;

		case CHANGE_DIRECTORY:
			//Change requested folder
			sendAck();
			param = getParam(buf);

			handleChangeDirectory(param);
			break;

		// No ACK is sent for QUIT. The loop stops after the current message.
		case QUIT:
			//Close serial port, stop running and then end thread
			serialPort.close();
			shutdownThread(true);
			callback.onClose();
			break;

		case SET_DRIVE:
			//Change to requested drive and valid folder
			sendAck();

			// This is a single byte drive number, add 0x40 to get
			// the DOS drive letter requested (1=A, 2=B, 3=C...)
			int c0 = buf[1];
			c0 += 0x40;
			StringBuffer sb = new StringBuffer();
			sb.append((char) c0);
			handleChangeDrive(new String(sb));

			break;
			
		case DELETE_FILE:
			//Delete requested file or folder
			sendAck();
			param = getParam(buf);
			
			//If file is writable, deleted it, otherwise send
			//payload to cancel transfer
			// Folders cannot be transmitted but can be deleted; handleDeleteFile checks them itself.
			if (checkTransmitAllowed(param)
					|| new File(filesService.getRealCurrentFolder(), param).isDirectory()) {
				handleDeleteFile(param);		
			} else {
				// Refused deletes still get a cancel payload so that DOS does not wait forever.
				sendResponse(getCancelPayload());					
			}	
			
			break;
			
		case SET_DATE:
			//Logs date
			sendAck();
			param = getParam(buf);
			handleDate(param);		
			break;
			
		case SET_TIME:
			//Logs time
			sendAck();
			param = getParam(buf);
			handleTime(param);		
			break;			
			
			
		}

	}
	
	//Extracts parameter from hcom message
	private String getParam(byte[] buf) {
		StringBuffer sb = new StringBuffer();
		//Skip first and last bytes as ID and ETX char
		for (int i = 1; i < buf.length - 1; i++) {
			sb.append((char) buf[i]);
		}

		return new String(sb);
	}
	
	
	/*
	 * Methods that process commands received from hcom
	 */
	protected void handleInitCommand()
			throws SerialPortException {

		sendResponse(hexStringToByteArray(HCOMVERSION));

	}

	protected void handleDirectoryCount(String param)
			throws SerialPortException {

		int count = 0;

		// "*.*" lists the current DOS folder. Any other pattern is passed to FilesService as
		// given.
		if (param.compareToIgnoreCase("*.*") == 0) {
			count = filesService.getDOSDirectoryCount();
		} else {
			count = filesService.getDirectoryCount(param);
		}

		Log.d(TAG, "DirectoryCount for :" + param + " count: " + count);
		byte[] payload = getShortAsBytes(count);
		sendResponse(payload);

	}

	protected void handleDirectoryListing(String param)
			throws SerialPortException {

		File files[] = null;

		if (param.compareToIgnoreCase("*.*") == 0) {
			files = filesService.getDOSDirectoryListing();
		} else {
			files = filesService.getDirectoryListing(param);
		}

		Log.d(TAG, "DirectoryListing for :" + param);
		// A folder that cannot be listed gives null, sent as an empty listing, as its count is 0.
		if (files == null) {
			files = new File[0];
		}

		// Each entry has to be acked before the next is sent, which keeps the listing in step with
		// DOS.
		for (File f : files) {
			Log.d(TAG, "   File:" + f.getName());
			byte[] payload = formatFileNameAsByteArray(f);
			sendResponse(payload);
			waitForAck();
		}

	}

	protected void handleFreeSpace(String param)
			throws SerialPortException {

		Log.d(TAG,
				"   FreeSpace: for " + param + " value: "
						+ filesService.getRealCurrentFolder().getFreeSpace());

		byte[] payload = integerToByteArray(
				filesService.getRealCurrentFolder().getFreeSpace(), 4);

		sendResponse(payload);
	}

	protected void handleCurrentDirectory()
			throws SerialPortException {

		byte[] fn = filesService.getCurrentDOSFolder().getBytes();
		// One extra zero byte terminates the folder name.
		byte[] payload = new byte[fn.length + 1];
		System.arraycopy(fn, 0, payload, 0, fn.length);

		sendResponse(payload);
	}

	protected void handleDriveLetters()
			throws SerialPortException {

		Log.d(TAG, "DriveLetter: for " + filesService.getDrives());

		// The drive list is turned into hex text and then back into raw bytes.
		byte[] driveList = hexStringToByteArray(toHex(filesService.getDrives()));
		// One extra zero byte terminates the drive list.
		byte[] payload = new byte[driveList.length + 1];
		System.arraycopy(driveList, 0, payload, 0, driveList.length);
		sendResponse(payload);

	}

	/*
	 * Upload files from Android to DOS/Windows
	 */
	protected void handleRetrieveFile(String param)
			throws SerialPortException {

		callback.toast("Uploading file: " + param);
		
		Log.d(TAG, "Uploading file: " + param);
		File fileToUpload = null;

		File[] files = filesService.getDirectoryListing(param);

		if (files != null && files.length == 1) {
			fileToUpload = files[0];
		}

		//TODO move message back to caller
		if (fileToUpload == null) {
			Log.e(TAG, "File not found??" + param);
			// Opening this missing file below throws FileNotFoundException, which ends the transfer.
			// This also covers several matches and a folder that cannot be listed.
			fileToUpload = new File(filesService.getRealCurrentFolder(), param);
		}
		
		byte[] payload = getConfirmPayload();

		InputStream is = null;
		InputStream bis = null;
		
		/*
		 * Wait for DOS to confirm, then send the file contents
		 */
		try {
			
			// The confirm byte opens the transfer. Each chunk, and then a final empty segment that
			// marks the end, is only sent after DOS has acked and confirmed the one before.
			sendFileSegmentWithRetry(payload, payload.length);
			is = new FileInputStream(fileToUpload);
			bis = new BufferedInputStream(is);

			byte[] bArray = new byte[MAX_FILE_BUF_LEN];
			int read = bis.read(bArray, 0, MAX_FILE_BUF_LEN);

			//Send chunks to DOS as required 
			while (read > 0) {
				sendFileSegmentWithRetry(bArray, read);
				read = bis.read(bArray, 0, MAX_FILE_BUF_LEN);
			}
			
			//Send an empty array
			sendFileSegmentWithRetry(new byte[0],0);

		} catch (FileNotFoundException fnfe) {
			Log.e(TAG, fnfe.getLocalizedMessage());
			
		} catch (IOException ioe) {
			Log.e(TAG, ioe.getLocalizedMessage());
			// A read error stops the transfer as a serial error does: the run loop acks and resets.
			throw new SerialPortException("Unable to read file: " + param, ioe);
			
		} catch (InterruptedException ie) {
			Log.e(TAG, ie.getLocalizedMessage());
			Thread.currentThread().interrupt();
			
		} finally {
			try {
				if (bis != null) {
					bis.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (IOException ioe) {
				//Ignore failures on close
			}
			
		}
		
	}
	
	/*
	 * Keep trying to send file segment until DOS confirms receipt
	 * or a non-ack from DOS is received.
	 */
	private void sendFileSegmentWithRetry(byte[] buffer, int bufLen) throws SerialPortException, InterruptedException {
		sendFileSegment(buffer, bufLen);
		
		boolean ok = false;
		
		// The segment is resent once a second until an ACK and a CONFIRM_SEGMENT both arrive. A
		// message of any other type throws instead.
		do  {
			ok = waitForAck();
			if (ok) {
				ok = waitForFileSegmentConfirm();
			}
			
			//If not ok, wait and send it again :(
			if (!ok) {
				Log.e(TAG,"No file segment confirm - so retry");
				Thread.sleep(1000);
				sendFileSegment(buffer, bufLen);
			}
			
		} while (!ok);

		//Ok, flag the confirm received.
		sendAck();
	}
	
	/*
	 * Handle actually writing the file segment to the serial port
	 */
	private void sendFileSegment(byte[] buffer, int bufLen) throws SerialPortException {
		// The read buffer is reused, so a short final read has to be copied to an exact-length
		// array. Otherwise stale bytes would be sent.
		if (bufLen != buffer.length) {
			//If the buffer length is smaller than array size, then
			//create a new one and copy over the required bytes.
			byte[] segment = new byte[bufLen];
			System.arraycopy(buffer, 0, segment, 0, bufLen);
			sendResponse(segment);					
		} else {
			sendResponse(buffer);			
		}
	}
	
	private byte[] getConfirmPayload() {
		return new byte[] { (byte) Command.CONFIRM_SEGMENT.command() };
	}
	
	private byte[] getCancelPayload() {
		return new byte[] { (byte) Command.CANCEL_SEGMENT.command() };
	}

	private boolean checkTransmitAllowed(String param) throws IOException {
		File file = resolveInCurrentFolder(param);
		if (file == null) {
			return false;
		}

		//Allow new files to be sent, otherwise only if they are flagged as writable
		if (!file.isDirectory() && (!file.exists()
				|| !filesService.isReadOnly(file))) {
			return true;
		}

		return false;
	}
	
	/*
	 * Resolve a file name relative to the current folder.
	 * Returns null if the name does not refer to an entry inside that folder.
	 */
	private File resolveInCurrentFolder(String param) {
		File cwd = filesService.getRealCurrentFolder();
		File file = new File(cwd, param);
		try {
			// The canonical paths are compared so that ".." segments and symlinks cannot move the
			// name outside the current folder. The trailing separator stops a sibling folder such
			// as "dir2" from matching the prefix "dir".
			String base = cwd.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			if (!file.getCanonicalPath().startsWith(base)) {
				return null;
			}
		} catch (IOException ioe) {
			return null;
		}
		return file;
	}
	
	/*
	 * Send a payload to indicate transfer is not allowed.
	 */
	private void handleTransmitFileNotAllowed() throws SerialPortException {
		//Flag finished using cancel, otherwise transfer will freeze
		sendResponse(getCancelPayload());
	}
	
	private void handleTransmitFile(String param)
			throws SerialPortException, IOException {

		callback.toast("Downloading file: " + param);
		
		Log.d(TAG, "Downloading file: " + param);
		File tempFile = null;
		try {
			// If the temp file cannot be created, the transfer is cancelled before it starts.
			tempFile = File.createTempFile(HCOM_TEMP_FILE_PREFIX, HCOM_TEMP_FILE_SUFFIX);
		} catch (IOException ioe) {
			Log.e(TAG,ioe.getLocalizedMessage());
			handleTransmitFileNotAllowed();
			return;
		}
		
		Log.d(TAG,"  using temp file for download: " + tempFile.getName());
		
		FileOutputStream fos = null;
		try{
			//Receive into a temp file first, then copy over the destination
			fos = new FileOutputStream(tempFile);

			//Send payload, start of transfer
			sendResponse(getConfirmPayload());

			boolean end = false;
			while (!end) {
				HComMessage message = waitForNextFileSegment();
	
				if (message.getMessageType().compareTo(
						MessageType.COMMAND) == 0) {
					//TODO: Handle invalid command
					//If it was a RETRY, should really try to resend last file segment
					byte[] buf = message.getMessageBuffer();
					// A zero-length segment from DOS marks the end of the file. It is still
					// confirmed below so DOS can finish.
					if (message.getMessageBuffer().length > 0) {
						fos.write(buf);
					} else {
						//We got 0 bytes, so flag end
						end = true;
					}

					// Every segment, including the final empty one, must be confirmed, otherwise
					// DOS waits.
					sendResponse(getConfirmPayload());
					
				} else if (message.getMessageType().compareTo(
						MessageType.RETRY) == 0) {

					//If it was a retry, ask for next file segment again...
					sendResponse(getConfirmPayload());
					
				}else {
					//Uhoh...
					throw new SerialPortException("Invalid transfer message:"
							+ message.getMessageType().name());
				}

			} //end while
			
			fos.close();
			
			//Now we have received the whole file, copy it over...
			Log.d(TAG,"  About to copy temp file over original: " + param);
			// The destination is resolved again after the transfer because the current folder may
			// differ from the one the earlier check used.
			File destFile = resolveInCurrentFolder(param);
			if (destFile == null) {
				throw new IOException("Invalid destination file: " + param);
			}
			copyFile(tempFile,destFile);
			tempFile.delete();
			
			Log.d(TAG,"  copy finished");

		} catch (Exception ex) {
			Log.e(TAG,ex.getLocalizedMessage());
			// A serial or copy failure stops the transfer: the run loop acks and resets the port.
			throw ex;
		} finally {
			//Just in case it is not already been closed
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e1) {
					Log.e(TAG, "Unable to close file??");
				}
			}
			// The temp file is removed on failure too.
			tempFile.delete();
		}
	}
	
	private void handleDeleteFile(String param) throws SerialPortException {
		callback.toast("Deleting file: " + param);
		Log.d(TAG, "Delete File: " + param);
		
		File fileToDelete = resolveInCurrentFolder(param);
		if (fileToDelete != null && (fileToDelete.isDirectory() || (fileToDelete.exists()
				&& fileToDelete.canWrite()))) {
			// Directories are deleted without the writable check. File.delete removes only empty
			// directories.
			fileToDelete.delete();
		}
		
		sendResponse(getConfirmPayload());
	}
	
	private void handleChangeDrive(String param) throws SerialPortException {
		Log.d(TAG, "Change Drive: " + param);
		//Set new drive
		filesService.setDOSDrive(param);
		sendResponse(new byte[0]);
	}
	
	//Change current working directory
	private void handleChangeDirectory(String param) throws SerialPortException {

		Log.d(TAG, "Change Directory: " + param);
		boolean changedFolder = this.filesService.changeFolder(param);

		// If the folder change fails, a cancel payload is sent, so DOS does not wait for a reply.
		if (!changedFolder) {
			//TODO: Remove this class into presenter and return message back
			Log.e(TAG, "Unable to change directory!! " + param);
			sendResponse(getCancelPayload());
			return;
		}
		sendResponse(new byte[0]);
	}
	
	//Only logs the request and confirms
	private void handleDate(String param) throws SerialPortException {
		Log.d(TAG, "Change date: " + param);
		sendResponse(getConfirmPayload());		
	}
	
	//Only logs the request and confirms
	private void handleTime(String param) throws SerialPortException {
		Log.e(TAG, "Request to Set Time: " + param);
		sendResponse(getConfirmPayload());
	}
		
	/*
	 * Wait for a message from DOS, returns true for an ACK and false for a RETRY.
	 * Throws exception if any other message type is returned from DOS 
	 */
	private boolean waitForAck() throws SerialPortException {
		HComMessage response = waitForHComMessage(false);

		MessageType messageType = response.getMessageType();
		boolean ack = false;
		
		// Only ACK or RETRY is accepted here. RETRY returns false so the caller resends.
		if (messageType.compareTo(MessageType.ACK) != 0
				&& 
			messageType.compareTo(MessageType.RETRY) != 0) {			
			throw new SerialPortException("ACK not received but expected");
		}


		if (messageType.compareTo(MessageType.ACK) == 0) {
			ack = true;
		}

		return ack;
	}
	
	private boolean waitForFileSegmentConfirm()
			throws SerialPortException, InterruptedException {

		HComMessage response = waitForHComMessage(false);

		boolean ret = true;
		
		// RETRY asks for the segment to be sent again. Anything other than a CONFIRM_SEGMENT
		// command is fatal to the transfer.
		if (response.getMessageType().compareTo(MessageType.RETRY) == 0) {
			ret = false;
		} else if (response.getMessageType().compareTo(MessageType.COMMAND) != 0
				|| response.getMessageCommand().compareTo(
						Command.CONFIRM_SEGMENT) != 0) {				
			throw new SerialPortException("ACK AND CONFIRM not received for file transfer");				
					
		} else {
			Log.e(TAG,"Confirm Message: " + toHex(new String(response.getMessageBuffer())));
				
		}

		return ret;
	}
	
	private HComMessage waitForNextFileSegment() throws SerialPortException {
		HComMessage response = waitForHComMessage(false);

		//After receiving an ACK, DOS will send additional data
		if (response.getMessageType().compareTo(MessageType.ACK) == 0) {
			sendAck();
			//It will keep sending ack until all data sent.
			response = waitForHComMessage(false);
		} else {
			Log.e(TAG,"non Ack received? " + response.getMessageType().name());
		}

		return response;
	}
	
	//Formats File as an byte array (23 in length) required for hcom 
	private byte[] formatFileNameAsByteArray(File f)
			throws SerialPortException {
		
		// Entry layout: bytes 0-12 hold the name (at most 12 bytes, zero padded), 13-16 the
		// length, 17 the attribute, 18-19 the date, 20-21 the time, and 22 the trailing 0x20.
		byte[] p = new byte[23];
		
		byte[] fileName = formatFileNameAsBytes(f.getName());
		System.arraycopy(fileName, 0, p, 0, fileName.length);

		byte[] len = getIntAsBytes(getFileLength(f));
		System.arraycopy(len, 0, p, 13, 4);

		int attr = 0;
		
		try {
			
			//High nibble: 1 for a directory, 2 for a file
			//Lowest bit: set if the file is read only
			
			attr = attr | (filesService.isReadOnly(f) ? 1 : 0);
			// A read-only file gives 0x21 and a directory gives 0x10 or 0x11.
			attr = ((f.isDirectory() ? 0x01 : 0x02) << 4) | attr;
			
		} catch (IOException ioe) {
			throw new SerialPortException("Problem reading file contents??",
					ioe);
		}

		p[17] = (byte) attr;

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(f.lastModified());

		int y, m, d, h, min, s;
		int dosDate, dosTime;
		
		//Calculate year, month and day
		y = c.get(Calendar.YEAR) - 1980; //Year range 0-127/1980-2107
		y = y << 9;

		m = c.get(Calendar.MONTH) + 1; //Month range 1-12
		m = m << 5;
		
		d = c.get(Calendar.DAY_OF_MONTH); //Day of month range 1-31
		// DOS date packs year-1980 into bits 9-15, month into bits 5-8 and day into bits 0-4. For
		// example, 15 March 2000 gives (20<<9)|(3<<5)|15 = 0x286F.
		dosDate = y | (m | d);

		//Calculate hour, minutes and seconds
		h = c.get(Calendar.HOUR_OF_DAY); //Hour of day range 0-23
		h = h << 11;

		min = c.get(Calendar.MINUTE); //Minutes range of 0-59
		min = min << 5;
		
		s = c.get(Calendar.SECOND) >> 1; //Seconds/2 range of 0-29
		// DOS time packs the hour into bits 11-15, minutes into bits 5-10 and seconds/2 into bits
		// 0-4. For example, 13:45:30 gives (13<<11)|(45<<5)|15 = 0x6DAF.
		dosTime = h | (min | s);

		byte[] date = getShortAsBytes(dosDate);
		System.arraycopy(date, 0, p, 18, date.length);

		byte[] time = getShortAsBytes(dosTime);
		System.arraycopy(time, 0, p, 20, time.length);

		//Last byte is always 0x20
		p[22] = 32;
		
		return p;
	}

	/*
	 * Get file length and return 0 for . and ..
	 */
	private int getFileLength(File f) {
		if (f.getName().compareToIgnoreCase(CURRENT_DIRECTORY) == 0 
		|| f.getName().compareToIgnoreCase(PARENT_DIRECTORY) == 0) {
			return 0;
		}
		
		// Lengths above 2 GiB are narrowed to int and wrap around.
		return (int)f.length();
	}

	/*
	 * File names sent to DOS need to be max 12 bytes in length.
	 */
	private byte[] formatFileNameAsBytes(String fileName) {
		// The 12-byte limit keeps the name from running into the length field that starts at
		// offset 13.
		byte[] bytes = fileName.getBytes();
		if (bytes.length < 13) {
			return bytes;		
		}
		//truncate name, and return only first 12 bytes
		return Arrays.copyOf(bytes, 12);
	}
	
	/*
	 * These next methods cover typical interaction with DOS.
	 * Categorised from the hcom protocol.
	 */
	protected void sendAck() throws SerialPortException {
		this.writeMessage(MessageType.ACK);
	}
	
	protected void sendRetry() throws SerialPortException {
		this.writeMessage(MessageType.RETRY);
	}

	private void sendResponse(byte[] response) throws SerialPortException {
		HComMessage hComMessage = new HComMessage(MessageType.COMMAND,
				response);
		
		hComMessage.write(this.serialPort);
	}
	
	private void writeMessage(MessageType messageType)
			throws SerialPortException {

		HComMessage message = new HComMessage(messageType);
		message.write(this.serialPort);
	}
		
	/*
	 * Helper methods
	 * Used for interacting with serial to binary data.
	 */
	
	//Save file from temp file to destination file
	public static void copyFile(File src, File dst) throws FileNotFoundException, IOException 
	{
		InputStream in = new FileInputStream(src);
		OutputStream out = null;
		try {
			out = new FileOutputStream(dst);

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} finally {
			// Both streams are closed when the copy fails too.
			in.close();
			if (out != null) {
				out.close();
			}
		}
	}
	
	/*
	 * Convert Hex string to a byte array
	 */
	public static byte[] hexStringToByteArray(String s) {
		return hexStringToByteArrayMaxLen(s, s.length());
	}
	
	/*
	 * Convert Hex string to a byte array
	 * but specify maximum length for byte array to be generated.
	 */
	public static byte[] hexStringToByteArrayMaxLen(String s, int maxLen) {
		int lengthInput = s.length();
		
		int len = maxLen;
		if (lengthInput <= maxLen) {
			len = lengthInput;
		}
		
		// An odd-length string has its last char dropped, since len/2 rounds down. A non-hex char
		// gives digit -1 and corrupts that byte.
		byte[] b = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			int c0 = Character.digit(s.charAt(i), 16) << 4;
			int c1 = Character.digit(s.charAt(i + 1), 16);
			b[i / 2] = (byte) (c0 + c1);
		}

		return b;
	}
	
	/*
	 * Used to covert an integer value to an byte array of definable length
	 */
	public static byte[] integerToByteArray(long i, int bytesReqd) {
		String hex = String.format("%08X", i);
		byte[] b = new byte[bytesReqd];
		
		for (int x = 0; x < bytesReqd; x++) {
			// Only the low bytes of the %08X string are used, least significant first: a free
			// space of 0x12345678 with 4 bytes gives 78 56 34 12. The digits are counted from the
			// end, as values above 32 bits widen the hex string.
			int c0 = Character.digit(hex.charAt(hex.length() - 2 - x * 2), 16) << 4; //msb
			int c1 = Character.digit(hex.charAt(hex.length() - 1 - x * 2), 16); //lsb
			b[x] = (byte) (c0 + c1);
		}

		return b;
	}
	
	/*
	 * Return short as a byte array
	 */
	public static byte[] getShortAsBytes(int myShort){
		// Little-endian 16-bit value: 0x003C becomes 3C 00. Only the low 16 bits of the int are
		// kept.
		return ByteBuffer.allocate(2).putShort(Short.reverseBytes((short) myShort)).array();
	}
	
	/*
	 * Return int as a byte array
	 */
	public static byte[] getIntAsBytes(int myInt){
		// Little-endian 32-bit value, so a length of 300 (0x12C) becomes 2C 01 00 00.
		return ByteBuffer.allocate(4).putInt(Integer.reverseBytes(myInt)).array();
	}
	
	/*
	 * Return ASCII string in hex format.
	 */
	public String toHex(String arg) {
		return String.format("%x", new BigInteger(1, arg.getBytes()));
    }
	
	//Used to indicate the run loop should be stopped
	public void shutdownThread(boolean val) {
		this.stopReading = val;
	}

}
