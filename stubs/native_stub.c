/*
 * STAND-IN, not the real native libraries: one small JNI library that takes the place of those
 * multiflexcsp loads from <root>/jni for WinPrintInterface (winprintintf.dll), WinUsbComm
 * (winusbcomm.dll) and LinuxUsbComm (lxusbcomm.so). stubs/install.sh builds it and installs it.
 *
 * Printers: the installed printers come from the text file that the environment variable
 * MULTIFLEXCSP_PRINTERS names, one printer a line: name, info (make and model) and uri,
 * separated by tabs.
 *
 * USB: the device is reached over TCP. open("usb://HOST:PORT[/anything]") connects to HOST:PORT;
 * the handle is the socket + 1. A read that waits more than 3 seconds answers 0, the end of the
 * stream -1.
 */
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define MAX_PRINTERS 64

typedef struct { char name[256], info[256], uri[256]; } printer;

static int load_printers(printer *p)
{
	const char *path = getenv("MULTIFLEXCSP_PRINTERS");
	FILE *f = path ? fopen(path, "r") : NULL;
	char line[1024];
	int n = 0;

	if (!f)
		return 0;
	while (n < MAX_PRINTERS && fgets(line, sizeof line, f)) {
		line[strcspn(line, "\r\n")] = 0;
		if (sscanf(line, "%255[^\t]\t%255[^\t]\t%255[^\t]", p[n].name, p[n].info, p[n].uri) == 3)
			n++;
	}
	fclose(f);
	return n;
}

/* The printers as name / info pairs */
JNIEXPORT jobjectArray JNICALL Java_com_ralritix_Print_WinPrintInterface_getPrinters(JNIEnv *env, jobject self)
{
	printer p[MAX_PRINTERS];
	int n = load_printers(p);
	jobjectArray a = (*env)->NewObjectArray(env, 2 * n, (*env)->FindClass(env, "java/lang/String"), NULL);

	for (int i = 0; i < n; i++) {
		(*env)->SetObjectArrayElement(env, a, 2 * i, (*env)->NewStringUTF(env, p[i].name));
		(*env)->SetObjectArrayElement(env, a, 2 * i + 1, (*env)->NewStringUTF(env, p[i].info));
	}
	return a;
}

/* The uri of the named printer, or null */
JNIEXPORT jstring JNICALL Java_com_ralritix_Print_WinPrintInterface_getPrinterUri(JNIEnv *env, jobject self, jstring jname)
{
	printer p[MAX_PRINTERS];
	int n = load_printers(p);
	const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
	jstring uri = NULL;

	for (int i = 0; i < n && !uri; i++)
		if (strcmp(p[i].name, name) == 0)
			uri = (*env)->NewStringUTF(env, p[i].uri);
	(*env)->ReleaseStringUTFChars(env, jname, name);
	return uri;
}

static void set_error(JNIEnv *env, jintArray error, jint code)
{
	(*env)->SetIntArrayRegion(env, error, 0, 1, &code);
}

static jlong usb_open(JNIEnv *env, jstring juri, jintArray error)
{
	const char *uri = (*env)->GetStringUTFChars(env, juri, NULL);
	char host[256], service[16];
	struct addrinfo hints = { 0 }, *res;
	int fd = -1, err = EINVAL;

	hints.ai_socktype = SOCK_STREAM;
	if (sscanf(uri, "usb://%255[^:/]:%15[0-9]", host, service) == 2) {
		err = EHOSTUNREACH;
		if (getaddrinfo(host, service, &hints, &res) == 0) {
			fd = socket(res->ai_family, res->ai_socktype, res->ai_protocol);
			if (fd >= 0 && connect(fd, res->ai_addr, res->ai_addrlen) != 0) {
				close(fd);
				fd = -1;
			}
			err = errno;
			freeaddrinfo(res);
		}
	}
	(*env)->ReleaseStringUTFChars(env, juri, uri);
	set_error(env, error, fd < 0 ? err : 0);
	return fd < 0 ? -1 : (jlong) fd + 1;
}

static jboolean usb_close(JNIEnv *env, jlong handle, jintArray error)
{
	int rc = close((int) handle - 1);

	set_error(env, error, rc ? errno : 0);
	return rc == 0;
}

static jint usb_read(JNIEnv *env, jlong handle, jbyteArray b, jint offset, jint length, jintArray error)
{
	struct pollfd p = { (int) handle - 1, POLLIN, 0 };
	char buf[65536];
	int ready = poll(&p, 1, 3000);
	jint n = ready < 0 ? -1 : 0;

	if (ready > 0) {
		n = recv(p.fd, buf, length < (jint) sizeof buf ? length : (jint) sizeof buf, 0);
		if (n > 0)
			(*env)->SetByteArrayRegion(env, b, offset, n, (jbyte *) buf);
		else if (n == 0)
			n = -1;	/* the end of the stream */
	}
	set_error(env, error, n < 0 ? errno : 0);
	return n;
}

static jint usb_write(JNIEnv *env, jlong handle, jbyteArray b, jint offset, jint length, jintArray error)
{
	jbyte *buf = malloc(length > 0 ? length : 1);
	jint done = 0;

	(*env)->GetByteArrayRegion(env, b, offset, length, buf);
	while (done < length) {
		ssize_t n = send((int) handle - 1, buf + done, length - done, MSG_NOSIGNAL);
		if (n <= 0)
			break;
		done += n;
	}
	free(buf);
	set_error(env, error, done < length ? errno : 0);
	return done < length ? -1 : done;
}

/* The same USB calls under the names of each Java class that declares them */
#define USB_NATIVES(CLASS, OPEN, CLOSE) \
JNIEXPORT jlong JNICALL Java_com_ralritix_Comm_##CLASS##_##OPEN(JNIEnv *env, jobject self, jstring uri, jintArray error) \
	{ return usb_open(env, uri, error); } \
JNIEXPORT jboolean JNICALL Java_com_ralritix_Comm_##CLASS##_##CLOSE(JNIEnv *env, jobject self, jlong handle, jintArray error) \
	{ return usb_close(env, handle, error); } \
JNIEXPORT jint JNICALL Java_com_ralritix_Comm_##CLASS##_read(JNIEnv *env, jobject self, jlong handle, jbyteArray b, jint offset, jint length, jintArray error) \
	{ return usb_read(env, handle, b, offset, length, error); } \
JNIEXPORT jint JNICALL Java_com_ralritix_Comm_##CLASS##_write(JNIEnv *env, jobject self, jlong handle, jbyteArray b, jint offset, jint length, jintArray error) \
	{ return usb_write(env, handle, b, offset, length, error); }

USB_NATIVES(WinUsbComm, WinUsbOpen, WinUsbClose)
USB_NATIVES(LinuxUsbComm, LxUsbOpen, LxUsbClose)
