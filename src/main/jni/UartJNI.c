/* The native half of com.evtarel.uartjni.UartJNI: opens a serial port in raw mode and closes it. */
#include <jni.h>
#include <fcntl.h>
#include <termios.h>
#include <unistd.h>

static speed_t baud(jint baudrate)
{
	switch (baudrate) {
	case 9600: return B9600;
	case 19200: return B19200;
	case 38400: return B38400;
	case 57600: return B57600;
	case 115200: return B115200;
	default: return B0;
	}
}

/* FileDescriptor keeps its int in "descriptor" on Android and in "fd" on the JDK. */
static jfieldID descriptor_field(JNIEnv *env, jclass fd_class)
{
	jfieldID field = (*env)->GetFieldID(env, fd_class, "descriptor", "I");
	if (field == NULL) {
		(*env)->ExceptionClear(env);
		field = (*env)->GetFieldID(env, fd_class, "fd", "I");
	}
	return field;
}

JNIEXPORT jobject JNICALL Java_com_evtarel_uartjni_UartJNI_open(JNIEnv *env, jclass cls, jstring path,
		jint baudrate, jint flags)
{
	struct termios cfg;
	speed_t speed = baud(baudrate);
	const char *name = (*env)->GetStringUTFChars(env, path, NULL);
	int fd = open(name, O_RDWR | O_NOCTTY | flags);
	(*env)->ReleaseStringUTFChars(env, path, name);
	if (fd < 0)
		return NULL;

	if (speed == B0 || tcgetattr(fd, &cfg) != 0) {
		close(fd);
		return NULL;
	}
	cfmakeraw(&cfg);
	cfsetispeed(&cfg, speed);
	cfsetospeed(&cfg, speed);
	cfg.c_cc[VMIN] = 1;
	cfg.c_cc[VTIME] = 0;
	if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
		close(fd);
		return NULL;
	}

	jclass fd_class = (*env)->FindClass(env, "java/io/FileDescriptor");
	jobject descriptor = (*env)->NewObject(env, fd_class, (*env)->GetMethodID(env, fd_class, "<init>", "()V"));
	(*env)->SetIntField(env, descriptor, descriptor_field(env, fd_class), fd);
	return descriptor;
}

JNIEXPORT void JNICALL Java_com_evtarel_uartjni_UartJNI_close(JNIEnv *env, jobject thiz)
{
	jfieldID mFd = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mFd", "Ljava/io/FileDescriptor;");
	jobject descriptor = (*env)->GetObjectField(env, thiz, mFd);
	jclass fd_class = (*env)->FindClass(env, "java/io/FileDescriptor");
	close((*env)->GetIntField(env, descriptor, descriptor_field(env, fd_class)));
}
