/*
 * Stand-in for the app's native library "helper" (libhelper.so), which can't be had here.
 *  - NativeHelp.dup/close: real dup(2) and close(2) on the descriptor.
 *  - Tun2proxyNative: a plain stand-in for the tun2proxy engine. runNative blocks until
 *    stopNative, reading whatever the tun descriptor delivers and reporting the bytes read
 *    through onNativeTrafficStatus(tx, rx) once a second; it forwards nothing (rx stays 0).
 *  - The integrity functions refuse: NativeVerifier.verifySignature and
 *    Tun2proxyNative.verifyRuntimeBinding answer false, NativeVerifier.getLoadedSoPath null.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <time.h>
#include <unistd.h>

static pthread_mutex_t engine_lock = PTHREAD_MUTEX_INITIALIZER;
static int engine_running = 0;
static int engine_wake[2] = {-1, -1};

JNIEXPORT jint JNICALL Java_com_galsatro_app_service_NativeHelp_dup(JNIEnv *env, jclass cls, jint fd) {
    return dup(fd);
}

JNIEXPORT void JNICALL Java_com_galsatro_app_service_NativeHelp_close(JNIEnv *env, jclass cls, jint fd) {
    if (fd >= 0) close(fd);
}

JNIEXPORT jboolean JNICALL Java_com_galsatro_app_security_NativeVerifier_verifySignature(JNIEnv *env, jclass cls, jobject context) {
    return JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_galsatro_app_security_NativeVerifier_getLoadedSoPath(JNIEnv *env, jclass cls) {
    return NULL;
}

JNIEXPORT jboolean JNICALL Java_com_galsatro_app_service_Tun2proxyNative_verifyRuntimeBinding(JNIEnv *env, jclass cls, jobject context) {
    return JNI_FALSE;
}

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static void report_log(JNIEnv *env, jclass cls, int level, const char *text) {
    jmethodID method = (*env)->GetStaticMethodID(env, cls, "onNativeLog", "(ILjava/lang/String;)V");
    if (method == NULL) { (*env)->ExceptionClear(env); return; }
    jstring message = (*env)->NewStringUTF(env, text);
    (*env)->CallStaticVoidMethod(env, cls, method, (jint) level, message);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, message);
}

static void report_traffic(JNIEnv *env, jclass cls, jlong tx, jlong rx) {
    jmethodID method = (*env)->GetStaticMethodID(env, cls, "onNativeTrafficStatus", "(JJ)V");
    if (method == NULL) { (*env)->ExceptionClear(env); return; }
    (*env)->CallStaticVoidMethod(env, cls, method, tx, rx);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}

JNIEXPORT jint JNICALL Java_com_galsatro_app_service_Tun2proxyNative_runNative(JNIEnv *env, jclass cls, jobject context,
        jstring proxyUrl, jint tunFd, jboolean dnsOverTcp, jboolean dual, jint dnsMode, jint verbosity, jint mtu) {
    int wake[2];
    pthread_mutex_lock(&engine_lock);
    if (engine_running || pipe(wake) != 0) {
        pthread_mutex_unlock(&engine_lock);
        return -1;
    }
    engine_running = 1;
    engine_wake[0] = wake[0];
    engine_wake[1] = wake[1];
    pthread_mutex_unlock(&engine_lock);

    report_log(env, cls, 3, "tun2proxy stand-in running");
    jlong tx = 0, rx = 0, reported = -1;
    long long last_report = now_ms();
    char packet[65536];
    int tun_open = tunFd >= 0;
    for (;;) {
        struct pollfd fds[2] = {{wake[0], POLLIN, 0}, {tunFd, POLLIN, 0}};
        int ready = poll(fds, tun_open ? 2 : 1, 1000);
        if (ready < 0 && errno != EINTR) break;
        if (ready > 0 && (fds[0].revents & POLLIN)) break;
        if (ready > 0 && tun_open) {
            if (fds[1].revents & POLLIN) {
                ssize_t count = read(tunFd, packet, sizeof(packet));
                if (count > 0) tx += count;
                else if (count == 0 || (errno != EAGAIN && errno != EINTR)) tun_open = 0;
            } else if (fds[1].revents & (POLLERR | POLLHUP | POLLNVAL)) {
                tun_open = 0;
            }
        }
        long long now = now_ms();
        if (now - last_report >= 1000) {
            last_report = now;
            if (tx != reported) {
                report_traffic(env, cls, tx, rx);
                reported = tx;
            }
        }
    }
    report_traffic(env, cls, tx, rx);
    report_log(env, cls, 3, "tun2proxy stand-in stopped");

    pthread_mutex_lock(&engine_lock);
    close(wake[0]);
    close(wake[1]);
    engine_wake[0] = engine_wake[1] = -1;
    engine_running = 0;
    pthread_mutex_unlock(&engine_lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_galsatro_app_service_Tun2proxyNative_stopNative(JNIEnv *env, jclass cls, jobject context) {
    pthread_mutex_lock(&engine_lock);
    if (engine_running && engine_wake[1] >= 0) {
        char byte = 1;
        (void) !write(engine_wake[1], &byte, 1);
    }
    pthread_mutex_unlock(&engine_lock);
    return 0;
}
