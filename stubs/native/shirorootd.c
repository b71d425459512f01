/*
 * STAND-IN for libshirorootd.so, the privileged root helper that the app starts through su.
 * The real helper makes a tun device, its routes and firewall rules; this one checks each request
 * as that helper would and hands back one end of a socketpair in place of the tun device.
 *
 * Usage: shirorootd SOCKET UID. It listens on the unix socket SOCKET (owned by UID), prints
 * READY, and serves one request per connection:
 *   PING                        -> OK
 *   PROTECT (with a descriptor) -> OK once the descriptor is a socket
 *   OPEN address dns direct block (rule lists joined by commas, "-" when empty)
 *                               -> OK with the tun stand-in's descriptor, or ERR message
 * It exits and removes its socket when its standard input closes.
 */
#include <errno.h>
#include <poll.h>
#include <signal.h>
#include <stdio.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <sys/un.h>
#include <unistd.h>
#include "shared.h"

static void reply(int client, const char *line, int passed) {
    if (send_line(client, line, passed) < 0) perror("shirorootd: reply");
}

/* The "kernel side" of the last tun stand-in, held while the app uses the other end. */
static int device = -1;

static void open_tunnel(int client, char *arguments) {
    char *fields[4];
    int count = 0;
    for (char *p = strtok(arguments, " "); p && count < 4; p = strtok(NULL, " ")) fields[count++] = p;
    uint32_t address, dns;
    if (count < 2 || parse_ipv4(fields[0], strlen(fields[0]), &address) || parse_ipv4(fields[1], strlen(fields[1]), &dns)) {
        reply(client, "ERR the tunnel needs an ipv4 address and a dns server\n", -1);
        return;
    }
    ranges direct = {0}, block = {0};
    int bad = count != 4 || parse_list(fields[2], &direct) || parse_list(fields[3], &block);
    free(direct.v);
    free(block.v);
    if (bad) {
        reply(client, "ERR invalid routing rules\n", -1);
        return;
    }
    int pair[2];
    if (socketpair(AF_UNIX, SOCK_DGRAM, 0, pair)) {
        reply(client, "ERR cannot open /dev/tun\n", -1);
        return;
    }
    reply(client, "OK\n", pair[1]);
    close(pair[1]);
    if (device >= 0) close(device);
    device = pair[0];
}

static void serve(int client) {
    char line[4096 * 4 + 16];
    int passed;
    struct timeval limit = {5, 0};
    setsockopt(client, SOL_SOCKET, SO_RCVTIMEO, &limit, sizeof limit);
    if (receive_line(client, line, sizeof line, &passed) <= 0) return;
    if (strcmp(line, "PING") == 0) {
        reply(client, "OK\n", -1);
    } else if (strcmp(line, "PROTECT") == 0) {
        /* The real helper binds the socket to the underlying network here. */
        int type;
        socklen_t size = sizeof type;
        int ok = passed >= 0 && getsockopt(passed, SOL_SOCKET, SO_TYPE, &type, &size) == 0;
        reply(client, ok ? "OK\n" : "ERR SO_BINDTODEVICE failed\n", -1);
    } else if (strncmp(line, "OPEN ", 5) == 0) {
        open_tunnel(client, line + 5);
    } else {
        reply(client, "ERR the root helper did not take the request\n", -1);
    }
    if (passed >= 0) close(passed);
}

int main(int argc, char **argv) {
    if (argc != 3) {
        fprintf(stderr, "usage: shirorootd SOCKET UID\n");
        return 2;
    }
    signal(SIGPIPE, SIG_IGN);
    struct sockaddr_un where = {.sun_family = AF_UNIX};
    if (strlen(argv[1]) >= sizeof where.sun_path) {
        fprintf(stderr, "the root helper socket path is unusable\n");
        return 1;
    }
    strcpy(where.sun_path, argv[1]);
    uid_t owner = (uid_t) strtoul(argv[2], NULL, 10);
    int server = socket(AF_UNIX, SOCK_STREAM, 0);
    unlink(argv[1]);
    if (server < 0 || bind(server, (struct sockaddr *) &where, sizeof where) || listen(server, 8)) {
        perror("shirorootd: no control socket");
        return 1;
    }
    /* Only the app's user may reach the helper. */
    if (chown(argv[1], owner, owner) || chmod(argv[1], 0600)) perror("shirorootd: socket owner");
    printf("READY\n");
    fflush(stdout);
    for (;;) {
        struct pollfd wait[2] = {{0, POLLIN, 0}, {server, POLLIN, 0}};
        if (poll(wait, 2, -1) < 0) {
            if (errno == EINTR) continue;
            break;
        }
        if (wait[0].revents) {
            char drop[256];
            if (read(0, drop, sizeof drop) <= 0) break;
        }
        if (wait[1].revents & POLLIN) {
            int client = accept(server, NULL, NULL);
            if (client >= 0) {
                serve(client);
                close(client);
            }
        }
    }
    unlink(argv[1]);
    return 0;
}
