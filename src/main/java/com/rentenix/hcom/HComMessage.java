/*
 * Builds and parses frames for a serial link protocol. Every frame starts with one header byte,
 * and only COMMAND frames carry more: a two-byte length, which read decodes low byte first, then
 * the payload, then a single check byte computed over the payload. The first payload byte selects
 * a Command. read pulls a frame from a SerialPort field by field and rejects a check byte
 * mismatch. write assembles the same fields into one array and sends it in a single write call.
 */
package com.rentenix.hcom;

import android.util.Log;

public class HComMessage {
    private byte[] messageBuffer;
    private MessageType messageType;
    private Command messageCommand;

    enum MessageType {
        UNKNOWN(0x00),
        NACK(0x05),
        ACK(0x06),
        RETRY(0x15),
        COMMAND(0x02);

        /**
         * Held as a char but compared against a signed byte in deriveMessageType; every defined
         * value is below 0x80, so sign extension of the incoming byte does not affect a match.
         */
        private char headerByte;

        MessageType(int headerByte){
            this.headerByte = (char) headerByte;
        }


        public byte getHeaderByte(){
            return (byte) headerByte;
        }

    }

    enum Command {
        INITIALISE('I'),
        DIRECTORY_COUNT('C'),
        DIRECTORY_LISTING('D'),
        CURRENT_DIRECTORY('G'),
        CHANGE_DIRECTORY('S'),
        TRANSMIT_FILE('T'),
        RETRIEVE_FILE('R'),
        DELETE_FILE('U'),
        DRIVE_LETTER('L'),
        SET_DRIVE('X'),
        FREE_SPACE('F'),
        SET_DATE('Y'),
        SET_TIME('Z'),
        QUIT('Q'),
        /**
         * Non-letter command values, matched against the first payload byte in the same way as the
         * letters.
         */
        CONFIRM_SEGMENT((char)0x00),
        CANCEL_SEGMENT((char)0x01);

        private char command;

        Command(char command){
            this.command = command;
        }

        public char command(){
            return this.command;
        }
    }

    public HComMessage(){

    }
    public HComMessage(MessageType messageType){
        this.messageType = messageType;
    }

    public HComMessage(MessageType messageType, Command messageCommand, byte[] messageBuffer){
        this.messageType = messageType;
        this.messageCommand = messageCommand;
        this.messageBuffer = messageBuffer;
    }

    public HComMessage(MessageType messageType, byte[] messageBuffer){
        this.messageType = messageType;
        this.messageBuffer = messageBuffer;
    }

    public void read(SerialPort serialCom, boolean wait)
            throws SerialPortException, AbandonMessageException {
        // Only the header byte is read first; NACK, ACK, RETRY and unmatched headers, which become
        // UNKNOWN, end the frame there.
        byte[] readBuffer =serialCom.read(1, wait);
        this.messageType = deriveMessageType(readBuffer[0]);
        Log.e("HComMessage", "Read MessageType:" + this.messageType.name());
        if (messageType == MessageType.COMMAND) {
            readBuffer =serialCom.read(2, wait);
            int bufferLen=deriveMessageLen(readBuffer[0], readBuffer[1]);
            readBuffer =serialCom.read(bufferLen, wait);
            this.messageBuffer=readBuffer;
            // A zero-length payload has no command byte, so messageCommand keeps its prior value,
            // which is null on a fresh message.
            if (bufferLen> 0) {
                this.messageCommand = deriveCommand(this.messageBuffer[0]);
            }
            readBuffer=serialCom.read(1, wait);
            validateBuffer(this.messageBuffer, readBuffer[0]);
        }
    }

    public void write(SerialPort serialCom)
            throws SerialPortException {
        int outputBufferSize = calculateMessageLen();
        byte[] outputBuffer = new byte[outputBufferSize];
        outputBuffer[0] =messageType.getHeaderByte();

        Log.e("HComMessage", "Write MessageType:" + this.messageType.name());

        // A size above 1 means a COMMAND frame: header at 0, length at 1 and 2, payload from 3,
        // check byte last; a 4-byte payload gives an 8-byte array.
        if (outputBufferSize > 1) {
            System.arraycopy(getBufferLenAsBytes(), 0, outputBuffer, 1, 2);
            System.arraycopy(messageBuffer, 0, outputBuffer, 3, messageBuffer.length);
            System.arraycopy(new byte[]{generateBufferCheckByte(messageBuffer)}, 0, outputBuffer, 3 + messageBuffer.length, 1);
        }

       if( serialCom.write(outputBuffer)<0){
           throw new SerialPortException("Unable to write outputBuffer");
       }
    }

    private byte[] getBufferLenAsBytes(){
        return HComDaemon.getShortAsBytes(messageBuffer.length);
    }

    private int calculateMessageLen() {
        // Any type but COMMAND is a bare header byte; a COMMAND requires messageBuffer to be set.
        if (this.messageType.compareTo(MessageType.COMMAND) != 0) {
            return 1;
        } else
            return 1 + 2 + messageBuffer.length + 1;
    }

    private void validateBuffer(byte[] messageBuffer, byte checksum)
            throws SerialPortException {
        byte checkSumGenerated = this.generateBufferCheckByte(messageBuffer);
        if (checkSumGenerated != checksum) {
            throw new CheckByteException("Check Byte mismatch - reject message");
        }
    }

    private byte generateBufferCheckByte(byte[] messageBuffer){
        byte generatedCheckByte=0;
        // Each signed byte lies in -128..127, so b%255 leaves it unchanged and the result is the
        // payload sum wrapped to 8 bits; for payload 0x49, 0x44 it is 0x8D.
        for(byte b: messageBuffer){
            generatedCheckByte += b%255;
        }
        return generatedCheckByte;
    }


    private int deriveMessageLen(byte lowByte, byte highByte) {
        // The unsigned conversion keeps bytes above 0x7F positive; low 0x05 and high 0x01 give 5 +
        // 256 = 261, and the largest possible length is 65535.
        return this.unsignedToBytes(lowByte) + (256 * this.unsignedToBytes(highByte));
    }

    private MessageType deriveMessageType(byte headerByte) {
        for (MessageType type : MessageType.values()) {
            if (type.headerByte == headerByte) {
                return type;
            }
        }
        return MessageType.UNKNOWN;
    }

    private Command deriveCommand(byte commandByte) {
        for (Command command : Command.values()) {
            if (command.command == commandByte) {
                return command;
            }
        }
        // An unrecognised command byte yields null rather than an exception.
        return null;
    }

    private int unsignedToBytes(byte b) {
        return b & 0xFF;
    }

    public byte[] getMessageBuffer() {
        return messageBuffer;
    }

    public Command getMessageCommand() {
        return messageCommand;
    }

    public MessageType getMessageType() {
        return messageType;
    }
}
