/*
 * Implements SerialPort over native UART calls loaded from a JNI library. Incoming data arrives
 * from the native side in chunks of any size. read keeps these chunks in a list and hands out
 * exactly the requested number of bytes, leaving any surplus queued for the next read. open stores
 * the port handle, later native calls receive it, and close resets it to -1.
 */
package com.rentenix.hcom;

import android.util.Log;

import java.util.ArrayList;

public class SerialPortSupport implements SerialPort{
    /**
     * Native handle of the open port; -1 means not open.
     */
    int portHandle = -1;
    /**
     * Offset in the first queued chunk up to which bytes were already returned; totalBufferSize
     * subtracts it.
     */
    private int prevLocation = 0;
    private ArrayList<byte[]> listBuffers = new ArrayList<>();

    @Override
    public boolean open(HComThread.SerialPortSettings serialPortSetting) throws SerialPortException {
        try {
            portHandle=this.openUartPort(serialPortSetting.port);
        }catch (Exception e){
            throw new SerialPortException(e.getMessage());
        }
        // A -1 handle means the port did not open; a port that opens but cannot be configured is
        // closed again.
        if( portHandle !=-1 ) {
            // The native config takes speed, data bits, parity, stop bits and flow control, in a
            // different order from SerialPortSettings; a non-zero result means failure.
            int errorNo = configUartPort(portHandle,serialPortSetting.baud, serialPortSetting.bits, serialPortSetting.parity, serialPortSetting.stop_bits, serialPortSetting.control_flow);
            if (errorNo != 0) {
                close();
                throw new SerialPortException("Failed to config UART after it opened");
            }
        } else {
            throw new SerialPortException("Failed to open UART " + serialPortSetting.port);
        }
        return true;
    }

    @Override
    public byte[] read(int len) throws SerialPortException, AbandonMessageException {
        return read(len, false);
    }

    @Override
    public byte[] read(int len, boolean waitOnZero) throws SerialPortException, AbandonMessageException {

        Log.e("HComDaemon", " required:" + len + " totalBuffered:" + totalBufferSize());

        // Three silent one-second windows in a row, about 3.3 seconds in all, before the message
        // is abandoned; any received chunk starts the count again.
        int numOfTimesWeTryAgainWithTimeout=3;
        long fixedTimeOut = 1000;
        long lastDatumTime = System.currentTimeMillis();
        byte[] dataBuffer;

        // Polls the native side until enough bytes are queued; with len 0 both this loop and the
        // copy below are skipped and an empty array is returned.
        while (totalBufferSize() < len) {
            if(fixedTimeOut+lastDatumTime<System.currentTimeMillis()) {
                Log.e("HComDaemon", "Required bytes: " + len + " but no data in over 1 second - lets reset and wait again");
                numOfTimesWeTryAgainWithTimeout--;
                // An interrupt during this sleep or the one below surfaces as a
                // SerialPortException with the InterruptedException as its cause.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException t) {
                    throw new SerialPortException("Interrupted while reading", t);
                }
                if(numOfTimesWeTryAgainWithTimeout<=0) {
                    Log.e("HComDaemon", "No data in a few seconds - lets abandon this message and try and read it again");
                    throw new AbandonMessageException();
                }
                lastDatumTime=System.currentTimeMillis();
            }

            dataBuffer = readUartPortBinary(portHandle);

            if (dataBuffer != null && dataBuffer.length>0) {
                listBuffers.add(dataBuffer);
                lastDatumTime = System.currentTimeMillis();
                numOfTimesWeTryAgainWithTimeout = 3;
            } else {
                // Without waitOnZero, an empty poll goes straight back to the native read with no
                // pause.
                if (waitOnZero) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException t) {
                        throw new SerialPortException("Interrupted while reading", t);
                    }
                }
            }
        }

        int currentLocation=0;
        dataBuffer=new byte[len];
        // Copies from the head chunk onward; the loop above ensures enough bytes are queued. With
        // chunks of 5 and 4 bytes and len 7, all 5 bytes of the first chunk are taken and it is
        // removed, then 2 bytes of the second, leaving prevLocation at 2 and 2 bytes buffered.
        while(currentLocation<len){

            byte[] bufferSrc = listBuffers.get(0);

            int numToCopy = Math.min(
                    //What has been requested
                    len - currentLocation,
                    //What is there to read the rest of a buffer
                    bufferSrc.length-prevLocation);

            System.arraycopy(bufferSrc, prevLocation, dataBuffer, currentLocation, numToCopy);
            currentLocation += numToCopy;
            prevLocation += numToCopy;

            // A fully consumed chunk is dropped and the offset returns to 0 for the next one.
            if(prevLocation==bufferSrc.length) {
                prevLocation = 0;
                listBuffers.remove(0);
            }
        }

        Log.e("HComDaemon", " returned:" + len + " total Left in Buffered:" + totalBufferSize());
        return dataBuffer;
    }

    @Override
    public int write(byte[] rawData) throws SerialPortException {
        Log.e("HComDaemon", " writeBytes:" + rawData.length);
        int result = writeUartPortBinary(portHandle, rawData);
        // A negative native result is an error code and becomes an exception, so callers only see
        // counts of zero or more.
        if(result<0){
            throw new SerialPortException("Unable to write to Port - errorNo:"+result);
        }
        return result;
    }

    private int totalBufferSize(){
        int totalSize=0;
        for(byte[] buffer:listBuffers){
            totalSize+=buffer.length;
        }
        return totalSize-prevLocation;
    }

    @Override
    public void close() throws SerialPortException {
        closeUartPort(portHandle);
        portHandle = -1;
    }

    @Override
    public void resetBuffer() {
        // Drops the queued chunks and the partial offset together, so a later read waits only for
        // new data.
        prevLocation = 0;
        listBuffers.clear();
    }

    @Override
    public int getPortStatus() {
        return this.getUartStatus(portHandle);
    }


    private native String readUartPortString(int id);
   private native int writeUartPortString(int id,String s);
    private native int writeUartPortBinary(int id, byte[] data);
    private native byte[] readUartPortBinary(int id);
    private native int getUartStatus(int id);

    private native int openUartPort(int id);
    private native int closeUartPort(int id);
    private native int configUartPort(int id, int speed, int data, int parity, int stop, int fc);
    private native int getBytesAvailable(int id);
    private native void flush(int id);
    private native void flushOutput(int id);
    private native void setModemLine(int id, int ModemC, boolean enable);
    private native int configExpansion(int id, int data);

    static {
        // The library loads when the class is initialised, before any native method can run; if
        // loading fails, an UnsatisfiedLinkError is raised.
        System.loadLibrary("serialport-lib");
    }
}
