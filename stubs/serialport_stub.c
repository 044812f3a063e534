/*
 * Stand-in for the device's serial library ("serialport-lib") that SerialPortSupport loads. It is
 * not the device's library: it implements only the natives that SerialPortSupport calls, over a
 * Linux tty (or one end of a pty pair) with termios. The port id becomes a tty path through the
 * environment variable HCOM_UART_PATH, a printf pattern for the id (default "/dev/ttyS%d"); the
 * handle that Java keeps is the file descriptor.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <termios.h>
#include <unistd.h>

#define FN(name) Java_com_rentenix_hcom_SerialPortSupport_##name

static speed_t to_speed(int baud) {
    switch (baud) {
        case 1200: return B1200;
        case 2400: return B2400;
        case 4800: return B4800;
        case 9600: return B9600;
        case 19200: return B19200;
        case 38400: return B38400;
        case 57600: return B57600;
        case 115200: return B115200;
        case 230400: return B230400;
        default: return 0;
    }
}

JNIEXPORT jint JNICALL FN(openUartPort)(JNIEnv *env, jobject self, jint id) {
    const char *pattern = getenv("HCOM_UART_PATH");
    char path[256], message[320];
    snprintf(path, sizeof path, pattern && *pattern ? pattern : "/dev/ttyS%d", (int) id);
    int fd = open(path, O_RDWR | O_NOCTTY | O_NONBLOCK);
    if (fd < 0) {
        snprintf(message, sizeof message, "Cannot open UART %s: %s", path, strerror(errno));
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), message);
        return -1;
    }
    return fd;
}

/* parity: 0 none, 1 odd, 2 even; stop: 1 or 2; fc: 0 none, 1 RTS/CTS, 2 XON/XOFF */
JNIEXPORT jint JNICALL FN(configUartPort)(JNIEnv *env, jobject self, jint id, jint speed,
                                          jint data, jint parity, jint stop, jint fc) {
    struct termios tio;
    speed_t s = to_speed(speed);
    if (s == 0 || data < 5 || data > 8) return EINVAL;
    if (tcgetattr(id, &tio) != 0) return errno;
    cfmakeraw(&tio);
    cfsetispeed(&tio, s);
    cfsetospeed(&tio, s);
    tio.c_cflag &= ~(CSIZE | PARENB | PARODD | CSTOPB | CRTSCTS);
    tio.c_cflag |= CLOCAL | CREAD;
    tio.c_cflag |= data == 5 ? CS5 : data == 6 ? CS6 : data == 7 ? CS7 : CS8;
    if (parity == 1) tio.c_cflag |= PARENB | PARODD;
    if (parity == 2) tio.c_cflag |= PARENB;
    if (stop == 2) tio.c_cflag |= CSTOPB;
    if (fc == 1) tio.c_cflag |= CRTSCTS;
    if (fc == 2) tio.c_iflag |= IXON | IXOFF;
    if (tcsetattr(id, TCSANOW, &tio) != 0) return errno;
    return 0;
}

JNIEXPORT jbyteArray JNICALL FN(readUartPortBinary)(JNIEnv *env, jobject self, jint id) {
    jbyte buffer[4096];
    ssize_t n = read(id, buffer, sizeof buffer);
    if (n < 0) n = 0;   /* EAGAIN: nothing waiting */
    jbyteArray result = (*env)->NewByteArray(env, (jsize) n);
    (*env)->SetByteArrayRegion(env, result, 0, (jsize) n, buffer);
    return result;
}

JNIEXPORT jint JNICALL FN(writeUartPortBinary)(JNIEnv *env, jobject self, jint id,
                                               jbyteArray data) {
    jsize len = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    jsize done = 0;
    while (done < len) {
        ssize_t n = write(id, bytes + done, len - done);
        if (n < 0 && errno == EAGAIN) {
            usleep(1000);
            continue;
        }
        if (n < 0) {
            done = -errno;
            break;
        }
        done += n;
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return done;
}

JNIEXPORT jint JNICALL FN(closeUartPort)(JNIEnv *env, jobject self, jint id) {
    return close(id) == 0 ? 0 : -errno;
}

/* the modem lines where the tty has them, 0 for an open tty without them, -errno otherwise */
JNIEXPORT jint JNICALL FN(getUartStatus)(JNIEnv *env, jobject self, jint id) {
    int lines = 0;
    if (ioctl(id, TIOCMGET, &lines) == 0) return lines;
    return fcntl(id, F_GETFD) == -1 ? -errno : 0;
}
