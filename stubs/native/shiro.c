/*
 * STAND-IN for libshiro.so, the JNI library of class com.melvalin.droid.Native.
 *
 * It stands in for three things this machine cannot have: the WARP registration server
 * (register makes a new account here, in a layout of this stand-in's own), the WireGuard tunnel
 * core (start runs a loop on the tun descriptor that answers ICMP echo requests itself and drops
 * packets to blocked ranges; nothing leaves the device) and the client side of the root helper's
 * unix socket (see shirorootd.c). The routing and DNS rules (routes, validateDns) are real logic.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <sys/un.h>
#include <time.h>
#include <unistd.h>
#include "shared.h"

#define ACCOUNT_SIZE 113
#define ACCOUNT_VERSION 1
/* Account layout: "SHRO", version, private key, public key, peer key, IPv4 address, client id. */
#define ACCOUNT_ADDRESS 101
#define TUNNEL_ADDRESS 0xac100002u /* 172.16.0.2 */
#define DNS_ERROR "DNS must be an IPv4 address routed through WARP: bad argument"
#define ROUTING_ERROR "routing rules: bad argument"

static void fail(JNIEnv *env, const char *message) {
    jclass type = (*env)->FindClass(env, "java/io/IOException");
    if (type) (*env)->ThrowNew(env, type, message);
}

/* A Java string as a C string that the caller frees; "" for null. */
static char *text(JNIEnv *env, jstring value) {
    const char *chars = value ? (*env)->GetStringUTFChars(env, value, NULL) : "";
    char *copy = strdup(chars ? chars : "");
    if (value && chars) (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

static int contains(const ranges *list, uint32_t address) {
    for (size_t i = 0; i < list->n; i++) {
        if (address >= list->v[i].lo && address <= list->v[i].hi) return 1;
    }
    return 0;
}

static int compare(const void *a, const void *b) {
    const range *x = a, *y = b;
    return x->lo < y->lo ? -1 : x->lo > y->lo;
}

/* Sorts the ranges and joins the ones that overlap or touch. */
static void merge(ranges *list) {
    if (list->n == 0) return;
    qsort(list->v, list->n, sizeof(range), compare);
    size_t kept = 0;
    for (size_t i = 1; i < list->n; i++) {
        if (list->v[i].lo <= list->v[kept].hi + 1) {
            if (list->v[i].hi > list->v[kept].hi) list->v[kept].hi = list->v[i].hi;
        } else {
            list->v[++kept] = list->v[i];
        }
    }
    list->n = kept + 1;
}

/* Parses both lists; -1 with the routing error thrown when either has a bad entry. */
static int rules(JNIEnv *env, jstring direct, jstring block, ranges *directRanges, ranges *blockRanges) {
    char *d = text(env, direct), *b = text(env, block);
    int bad = parse_list(d, directRanges) || parse_list(b, blockRanges);
    free(d);
    free(b);
    if (bad) fail(env, ROUTING_ERROR);
    return bad ? -1 : 0;
}

/* Writes each interval as the fewest aligned CIDR blocks into out (when not NULL); returns how many. */
static jsize cidrs(JNIEnv *env, const ranges *routed, jobjectArray out) {
    jsize count = 0;
    for (size_t i = 0; i < routed->n; i++) {
        for (uint64_t lo = routed->v[i].lo; lo <= routed->v[i].hi; count++) {
            int prefix = lo == 0 ? 0 : 32 - __builtin_ctzll(lo);
            while (lo + ((uint64_t) 1 << (32 - prefix)) - 1 > routed->v[i].hi) prefix++;
            if (out) {
                uint32_t a = (uint32_t) lo;
                char line[32];
                snprintf(line, sizeof line, "%u.%u.%u.%u/%d", a >> 24, a >> 16 & 255, a >> 8 & 255, a & 255, prefix);
                jstring entry = (*env)->NewStringUTF(env, line);
                (*env)->SetObjectArrayElement(env, out, count, entry);
                (*env)->DeleteLocalRef(env, entry);
            }
            lo += (uint64_t) 1 << (32 - prefix);
        }
    }
    return count;
}

JNIEXPORT jobjectArray JNICALL Java_com_melvalin_droid_Native_routes(JNIEnv *env, jclass cls, jstring direct, jstring block) {
    ranges d = {0}, b = {0}, routed = {0};
    jobjectArray result = NULL;
    if (rules(env, direct, block, &d, &b)) goto done;
    /* Everything outside the direct ranges goes through the tunnel, and so do blocked ranges. */
    merge(&d);
    uint64_t next = 0;
    for (size_t i = 0; i < d.n; i++) {
        if (d.v[i].lo > next) push(&routed, next, d.v[i].lo - 1);
        next = d.v[i].hi + 1;
    }
    if (next <= 0xffffffffu) push(&routed, next, 0xffffffffu);
    for (size_t i = 0; i < b.n; i++) push(&routed, b.v[i].lo, b.v[i].hi);
    merge(&routed);
    result = (*env)->NewObjectArray(env, cidrs(env, &routed, NULL), (*env)->FindClass(env, "java/lang/String"), NULL);
    if (result) cidrs(env, &routed, result);
done:
    free(d.v);
    free(b.v);
    free(routed.v);
    return result;
}

JNIEXPORT void JNICALL Java_com_melvalin_droid_Native_validateDns(JNIEnv *env, jclass cls, jstring dns, jstring direct, jstring block) {
    ranges d = {0}, b = {0};
    if (rules(env, direct, block, &d, &b) == 0) {
        char *server = text(env, dns);
        uint32_t address;
        /* The server must be reached through the tunnel: not direct, and not dropped as blocked. */
        if (parse_ipv4(server, strlen(server), &address) || contains(&d, address) || contains(&b, address)) fail(env, DNS_ERROR);
        free(server);
    }
    free(d.v);
    free(b.v);
}

static int random_bytes(unsigned char *out, size_t size) {
    int fd = open("/dev/urandom", O_RDONLY | O_CLOEXEC);
    size_t done = 0;
    while (fd >= 0 && done < size) {
        ssize_t n = read(fd, out + done, size - done);
        if (n <= 0) break;
        done += (size_t) n;
    }
    if (fd >= 0) close(fd);
    return done == size ? 0 : -1;
}

/* Empty, or scheme://[user:password@]host:port with http, https or socks5. */
static int valid_proxy(const char *url) {
    if (!*url) return 1;
    const char *rest = NULL;
    if (!strncmp(url, "http://", 7)) rest = url + 7;
    else if (!strncmp(url, "https://", 8)) rest = url + 8;
    else if (!strncmp(url, "socks5://", 9)) rest = url + 9;
    if (!rest) return 0;
    const char *at = strrchr(rest, '@');
    if (at) rest = at + 1;
    const char *colon = strrchr(rest, ':');
    if (!colon || colon == rest || strchr(rest, '/')) return 0;
    long port = 0;
    const char *p = colon + 1;
    if (!*p) return 0;
    for (; *p; p++) {
        if (*p < '0' || *p > '9' || (port = port * 10 + (*p - '0')) > 65535) return 0;
    }
    return port > 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_melvalin_droid_Native_register(JNIEnv *env, jclass cls, jbyteArray roots, jstring proxy) {
    /* The bundle must hold at least one whole PEM certificate. */
    jsize size = roots ? (*env)->GetArrayLength(env, roots) : 0;
    char *bundle = calloc((size_t) size + 1, 1);
    if (size) (*env)->GetByteArrayRegion(env, roots, 0, size, (jbyte *) bundle);
    char *begin = strstr(bundle, "-----BEGIN CERTIFICATE-----");
    int certificate = begin && strstr(begin, "-----END CERTIFICATE-----");
    free(bundle);
    char *url = text(env, proxy);
    int proxyOk = valid_proxy(url);
    free(url);
    if (!certificate || !proxyOk) {
        fail(env, "registration: bad argument");
        return NULL;
    }
    unsigned char account[ACCOUNT_SIZE];
    memcpy(account, "SHRO", 4);
    account[4] = ACCOUNT_VERSION;
    if (random_bytes(account + 5, ACCOUNT_SIZE - 5)) {
        fail(env, "registration: io error");
        return NULL;
    }
    account[ACCOUNT_ADDRESS] = TUNNEL_ADDRESS >> 24;
    account[ACCOUNT_ADDRESS + 1] = TUNNEL_ADDRESS >> 16 & 255;
    account[ACCOUNT_ADDRESS + 2] = TUNNEL_ADDRESS >> 8 & 255;
    account[ACCOUNT_ADDRESS + 3] = TUNNEL_ADDRESS & 255;
    jbyteArray result = (*env)->NewByteArray(env, ACCOUNT_SIZE);
    if (result) (*env)->SetByteArrayRegion(env, result, 0, ACCOUNT_SIZE, (jbyte *) account);
    memset(account, 0, sizeof account);
    return result;
}

/* Copies out the tunnel address; -1 with "account: malformed input" thrown for another layout. */
static int account_address(JNIEnv *env, jbyteArray account, unsigned char address[4]) {
    unsigned char head[5];
    if (!account || (*env)->GetArrayLength(env, account) != ACCOUNT_SIZE) {
        fail(env, "account: malformed input");
        return -1;
    }
    (*env)->GetByteArrayRegion(env, account, 0, 5, (jbyte *) head);
    (*env)->GetByteArrayRegion(env, account, ACCOUNT_ADDRESS, 4, (jbyte *) address);
    if (memcmp(head, "SHRO", 4) || head[4] != ACCOUNT_VERSION) {
        fail(env, "account: malformed input");
        return -1;
    }
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_melvalin_droid_Native_address(JNIEnv *env, jclass cls, jbyteArray account) {
    unsigned char a[4];
    char line[16];
    if (account_address(env, account, a)) return NULL;
    snprintf(line, sizeof line, "%u.%u.%u.%u", a[0], a[1], a[2], a[3]);
    return (*env)->NewStringUTF(env, line);
}

typedef struct {
    int fd, sock;
    ranges block;
    pthread_t thread;
    pthread_mutex_t lock;
    int state, stopping;
    const char *reason;
    long long received, sent, handshakes;
    struct timespec up;
} tunnel;

static long long millis(void) {
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    return now.tv_sec * 1000LL + now.tv_nsec / 1000000;
}

static void finish(tunnel *t, const char *reason) {
    pthread_mutex_lock(&t->lock);
    t->state = 2;
    t->reason = reason;
    pthread_mutex_unlock(&t->lock);
}

static uint16_t checksum(const unsigned char *data, size_t len) {
    uint32_t sum = 0;
    for (size_t i = 0; i + 1 < len; i += 2) sum += (uint32_t) data[i] << 8 | data[i + 1];
    if (len & 1) sum += (uint32_t) data[len - 1] << 8;
    while (sum >> 16) sum = (sum & 0xffff) + (sum >> 16);
    return (uint16_t) ~sum;
}

/* One IPv4 packet from the device: blocked ones are dropped, echo requests answered. */
static void packet(tunnel *t, unsigned char *p, size_t len) {
    size_t header = (size_t) (p[0] & 15) * 4;
    if ((p[0] >> 4) != 4 || header < 20 || header + 8 > len) return;
    uint32_t destination = (uint32_t) p[16] << 24 | p[17] << 16 | p[18] << 8 | p[19];
    if (contains(&t->block, destination)) return;
    if (p[9] != 1 || p[header] != 8 || p[header + 1] != 0) return;
    unsigned char swap[4];
    memcpy(swap, p + 12, 4);
    memcpy(p + 12, p + 16, 4);
    memcpy(p + 16, swap, 4);
    p[8] = 64;
    p[header] = 0;
    p[header + 2] = p[header + 3] = 0;
    uint16_t icmp = checksum(p + header, len - header);
    p[header + 2] = icmp >> 8;
    p[header + 3] = icmp & 255;
    p[10] = p[11] = 0;
    uint16_t ip = checksum(p, header);
    p[10] = ip >> 8;
    p[11] = ip & 255;
    if (write(t->fd, p, len) == (ssize_t) len) {
        pthread_mutex_lock(&t->lock);
        t->received += (long long) len;
        pthread_mutex_unlock(&t->lock);
    }
}

static void *run(void *arg) {
    tunnel *t = arg;
    unsigned char buffer[1 << 16];
    size_t have = 0;
    pthread_mutex_lock(&t->lock);
    t->state = 1;
    t->handshakes = 1;
    clock_gettime(CLOCK_MONOTONIC, &t->up);
    pthread_mutex_unlock(&t->lock);
    while (!__atomic_load_n(&t->stopping, __ATOMIC_ACQUIRE)) {
        struct pollfd wait = {t->fd, POLLIN, 0};
        int ready = poll(&wait, 1, 100);
        if (ready == 0 || (ready < 0 && errno == EINTR)) continue;
        ssize_t n = ready < 0 ? -1 : read(t->fd, buffer + have, sizeof buffer - have);
        if (n == 0) {
            finish(t, "tunnel: end of stream");
            break;
        }
        if (n < 0) {
            if (errno == EINTR || errno == EAGAIN) continue;
            finish(t, "tunnel: io error");
            break;
        }
        have += (size_t) n;
        /* A tun device gives one packet a read; a byte stream may give several or a part. */
        size_t used = 0;
        while (have - used >= 20) {
            unsigned char *p = buffer + used;
            size_t len = (p[0] >> 4) == 4 ? (size_t) (p[2] << 8 | p[3]) : have - used;
            if (len < 20) len = have - used;
            if (len > have - used) break;
            pthread_mutex_lock(&t->lock);
            t->sent += (long long) len;
            pthread_mutex_unlock(&t->lock);
            packet(t, p, len);
            used += len;
        }
        memmove(buffer, buffer + used, have - used);
        have -= used;
        if (have == sizeof buffer) have = 0;
    }
    return NULL;
}

JNIEXPORT jlong JNICALL Java_com_melvalin_droid_Native_start(JNIEnv *env, jclass cls, jbyteArray account, jint fd, jstring direct,
                                                            jstring block, jint attempt, jobject owner) {
    unsigned char address[4];
    ranges d = {0}, b = {0};
    if (account_address(env, account, address) || rules(env, direct, block, &d, &b)) {
        free(d.v);
        free(b.v);
        return 0;
    }
    free(d.v);
    /* The core's own socket must bypass the tunnel, so the owner protects it. */
    int sock = socket(AF_INET, SOCK_DGRAM | SOCK_CLOEXEC, 0);
    jmethodID protect = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, owner), "protect", "(I)Z");
    jboolean protectedOk = sock >= 0 && protect && (*env)->CallBooleanMethod(env, owner, protect, sock);
    if ((*env)->ExceptionCheck(env) || !protectedOk) {
        if (sock >= 0) close(sock);
        free(b.v);
        if (!(*env)->ExceptionCheck(env)) fail(env, "tunnel: io error");
        return 0;
    }
    tunnel *t = calloc(1, sizeof(tunnel));
    t->fd = fd;
    t->sock = sock;
    t->block = b;
    pthread_mutex_init(&t->lock, NULL);
    if (pthread_create(&t->thread, NULL, run, t)) {
        close(sock);
        free(b.v);
        free(t);
        fail(env, "tunnel: io error");
        return 0;
    }
    return (jlong) (intptr_t) t;
}

/* Ends the thread and closes the core's socket; the tun descriptor stays the caller's. */
JNIEXPORT void JNICALL Java_com_melvalin_droid_Native_stop(JNIEnv *env, jclass cls, jlong handle) {
    tunnel *t = (tunnel *) (intptr_t) handle;
    if (!t) return;
    __atomic_store_n(&t->stopping, 1, __ATOMIC_RELEASE);
    pthread_join(t->thread, NULL);
    close(t->sock);
    free(t->block.v);
    pthread_mutex_destroy(&t->lock);
    free(t);
}

JNIEXPORT jint JNICALL Java_com_melvalin_droid_Native_state(JNIEnv *env, jclass cls, jlong handle) {
    tunnel *t = (tunnel *) (intptr_t) handle;
    pthread_mutex_lock(&t->lock);
    int state = t->state;
    pthread_mutex_unlock(&t->lock);
    return state;
}

JNIEXPORT jstring JNICALL Java_com_melvalin_droid_Native_reason(JNIEnv *env, jclass cls, jlong handle) {
    tunnel *t = (tunnel *) (intptr_t) handle;
    pthread_mutex_lock(&t->lock);
    const char *reason = t->reason ? t->reason : "";
    pthread_mutex_unlock(&t->lock);
    return (*env)->NewStringUTF(env, reason);
}

JNIEXPORT jlongArray JNICALL Java_com_melvalin_droid_Native_stats(JNIEnv *env, jclass cls, jlong handle) {
    tunnel *t = (tunnel *) (intptr_t) handle;
    jlong values[4];
    pthread_mutex_lock(&t->lock);
    values[0] = t->received;
    values[1] = t->sent;
    values[2] = t->state == 1 ? millis() - (t->up.tv_sec * 1000LL + t->up.tv_nsec / 1000000) : 0;
    values[3] = t->handshakes;
    pthread_mutex_unlock(&t->lock);
    jlongArray result = (*env)->NewLongArray(env, 4);
    if (result) (*env)->SetLongArrayRegion(env, result, 0, 4, values);
    return result;
}

JNIEXPORT void JNICALL Java_com_melvalin_droid_Native_closeFd(JNIEnv *env, jclass cls, jint fd) {
    close(fd);
}

/* ---- client of the root helper's socket ---- */

/* Connects to the helper; on failure returns -1 with *error set to the message to report. */
static int helper(const char *path, const char **error) {
    struct sockaddr_un where = {.sun_family = AF_UNIX};
    if (strlen(path) >= sizeof where.sun_path) {
        *error = "the root helper socket path is unusable";
        return -1;
    }
    strcpy(where.sun_path, path);
    int sock = socket(AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC, 0);
    if (sock < 0) {
        *error = "no socket for the root helper";
        return -1;
    }
    if (connect(sock, (struct sockaddr *) &where, sizeof where)) {
        close(sock);
        *error = "the root helper is not running";
        return -1;
    }
    struct timeval limit = {5, 0};
    setsockopt(sock, SOL_SOCKET, SO_RCVTIMEO, &limit, sizeof limit);
    return sock;
}

/*
 * Sends one request line, with a descriptor when passed >= 0, and reads the one-line answer and
 * any descriptor that comes with it. Returns NULL or the message of what went wrong.
 */
static const char *ask(int sock, const char *request, int passed, char *answer, size_t size, int *received) {
    if (send_line(sock, request, passed) != (ssize_t) strlen(request)) return "the root helper did not take the request";
    int descriptor;
    ssize_t n = receive_line(sock, answer, size, &descriptor);
    if (n < 0) return "the root helper did not answer";
    if (n == 0) return "the root helper closed the connection";
    if (received) *received = descriptor;
    else if (descriptor >= 0) close(descriptor);
    return NULL;
}

static jboolean simple(JNIEnv *env, jstring socketPath, const char *request, int passed) {
    char *path = text(env, socketPath), answer[256];
    const char *error;
    int sock = helper(path, &error);
    free(path);
    if (sock < 0) return JNI_FALSE;
    error = ask(sock, request, passed, answer, sizeof answer, NULL);
    close(sock);
    return !error && strcmp(answer, "OK") == 0;
}

JNIEXPORT jboolean JNICALL Java_com_melvalin_droid_Native_rootPing(JNIEnv *env, jclass cls, jstring socketPath) {
    return simple(env, socketPath, "PING\n", -1);
}

JNIEXPORT jboolean JNICALL Java_com_melvalin_droid_Native_rootProtect(JNIEnv *env, jclass cls, jstring socketPath, jint fd) {
    return simple(env, socketPath, "PROTECT\n", fd);
}

/* Rule lists travel as one word: entries joined by commas, "-" when empty. */
static void word(char *out, size_t size, const char *list) {
    size_t used = 0;
    for (const char *p = list; *p && used + 1 < size; p++) {
        if (!separator(*p)) out[used++] = *p;
        else if (used > 0 && out[used - 1] != ',') out[used++] = ',';
    }
    if (used > 0 && out[used - 1] == ',') used--;
    if (used == 0) out[used++] = '-';
    out[used] = 0;
}

JNIEXPORT jint JNICALL Java_com_melvalin_droid_Native_rootOpen(JNIEnv *env, jclass cls, jstring socketPath, jstring address, jstring dns,
                                                              jstring direct, jstring block) {
    char *values[5] = {text(env, socketPath), text(env, address), text(env, dns), text(env, direct), text(env, block)};
    char words[4][4096], request[4096 * 4 + 16], answer[512];
    const char *error = NULL;
    int tun = -1;
    for (int i = 0; i < 4; i++) word(words[i], sizeof words[i], values[i + 1]);
    int length = snprintf(request, sizeof request, "OPEN %s %s %s %s\n", words[0], words[1], words[2], words[3]);
    int sock = helper(values[0], &error);
    if (sock >= 0) {
        if (length >= 4096) error = "the tunnel request does not fit";
        else error = ask(sock, request, -1, answer, sizeof answer, &tun);
        close(sock);
    }
    for (int i = 0; i < 5; i++) free(values[i]);
    if (!error && strncmp(answer, "ERR ", 4) == 0) error = answer + 4;
    else if (!error && tun < 0) error = "the root helper answered without a tun device";
    if (error) {
        if (tun >= 0) close(tun);
        fail(env, error);
        return -1;
    }
    return tun;
}
