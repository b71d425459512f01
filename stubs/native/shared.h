/*
 * What the two native stand-ins (shiro.c and shirorootd.c) share: routing-rule parsing and the
 * messages of the root helper's socket, one line each with an optional descriptor.
 *
 * A rule list holds IPv4 entries split on newlines, commas or spaces; each entry is a.b.c.d/n or
 * a bare a.b.c.d (a /32). Ranges are kept as inclusive [lo, hi] intervals.
 */
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>

typedef struct { uint64_t lo, hi; } range;
typedef struct { range *v; size_t n, cap; } ranges;

static int separator(char c) { return c == '\n' || c == '\r' || c == ',' || c == ' ' || c == '\t'; }

/* Exactly four decimal parts of 0 to 255, nothing else. */
static int parse_ipv4(const char *s, size_t len, uint32_t *out) {
    uint32_t value = 0;
    size_t i = 0;
    for (int part = 0; part < 4; part++) {
        if (part > 0) {
            if (i >= len || s[i] != '.') return -1;
            i++;
        }
        int digits = 0, octet = 0;
        while (i < len && s[i] >= '0' && s[i] <= '9' && digits < 3) octet = octet * 10 + (s[i++] - '0'), digits++;
        if (digits == 0 || octet > 255) return -1;
        value = value << 8 | (uint32_t) octet;
    }
    if (i != len) return -1;
    *out = value;
    return 0;
}

static int parse_entry(const char *s, size_t len, range *r) {
    const char *slash = memchr(s, '/', len);
    size_t host = slash ? (size_t) (slash - s) : len;
    uint32_t address;
    int prefix = 32;
    if (parse_ipv4(s, host, &address)) return -1;
    if (slash) {
        size_t digits = len - host - 1;
        if (digits < 1 || digits > 2) return -1;
        prefix = 0;
        for (size_t i = host + 1; i < len; i++) {
            if (s[i] < '0' || s[i] > '9') return -1;
            prefix = prefix * 10 + (s[i] - '0');
        }
        if (prefix > 32) return -1;
    }
    uint64_t size = (uint64_t) 1 << (32 - prefix);
    r->lo = address & ~(size - 1);
    r->hi = r->lo + size - 1;
    return 0;
}

static void push(ranges *list, uint64_t lo, uint64_t hi) {
    if (list->n == list->cap) {
        list->cap = list->cap ? list->cap * 2 : 16;
        list->v = realloc(list->v, list->cap * sizeof(range));
        if (!list->v) abort();
    }
    list->v[list->n].lo = lo;
    list->v[list->n].hi = hi;
    list->n++;
}

/* Appends every entry of text; -1 on the first bad one. NULL or "-" is an empty list. */
static int parse_list(const char *text, ranges *out) {
    if (!text || strcmp(text, "-") == 0) return 0;
    const char *p = text;
    while (*p) {
        while (*p && separator(*p)) p++;
        const char *start = p;
        while (*p && !separator(*p)) p++;
        range r;
        if (p == start) continue;
        if (parse_entry(start, (size_t) (p - start), &r)) return -1;
        push(out, r.lo, r.hi);
    }
    return 0;
}

typedef union { struct cmsghdr align; char space[CMSG_SPACE(sizeof(int))]; } descriptor_space;

/* Sends one line, with the descriptor passed when it is >= 0; returns sendmsg's result. */
static ssize_t send_line(int sock, const char *line, int passed) {
    descriptor_space control;
    struct iovec part = {(void *) line, strlen(line)};
    struct msghdr message = {.msg_iov = &part, .msg_iovlen = 1};
    if (passed >= 0) {
        message.msg_control = control.space;
        message.msg_controllen = sizeof control.space;
        struct cmsghdr *c = CMSG_FIRSTHDR(&message);
        c->cmsg_level = SOL_SOCKET;
        c->cmsg_type = SCM_RIGHTS;
        c->cmsg_len = CMSG_LEN(sizeof(int));
        memcpy(CMSG_DATA(c), &passed, sizeof(int));
    }
    return sendmsg(sock, &message, MSG_NOSIGNAL);
}

/* Receives one line without its newline, and in *passed the descriptor sent with it or -1. */
static ssize_t receive_line(int sock, char *line, size_t size, int *passed) {
    descriptor_space control;
    struct iovec part = {line, size - 1};
    struct msghdr message = {.msg_iov = &part, .msg_iovlen = 1, .msg_control = control.space, .msg_controllen = sizeof control.space};
    ssize_t n = recvmsg(sock, &message, MSG_CMSG_CLOEXEC);
    *passed = -1;
    if (n <= 0) return n;
    line[n] = 0;
    line[strcspn(line, "\n")] = 0;
    struct cmsghdr *c = CMSG_FIRSTHDR(&message);
    if (c && c->cmsg_type == SCM_RIGHTS) memcpy(passed, CMSG_DATA(c), sizeof(int));
    return n;
}
