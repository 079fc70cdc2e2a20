/* Stand-in (stubs/), not the product's code: the class comment below says what it stands in for. */
package standin;

import com.telbetix.kokos.sdk.fun.LegacyFun;
import com.telbetix.kokos.sdk.fun.LegacyFunParser;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the IBM i host (not rebuilt), reached by jt400 over its host-server protocol on one
 * address: the port mapper (port 449), the sign-on, remote command and data queue servers. Users
 * sign on with the SHA-1 password substitute (password level 2) and may change their password. The
 * program *LIBL/JAJAC0 opens a session (CON: a six-digit id in columns 30-35 of the ninth
 * parameter, and the data queues SMEUPUIDQ/ECTS&lt;id&gt; and ESTC&lt;id&gt;) and closes it (DIS, with the
 * id in columns 35-40 of the seventh parameter). The session's job reads each FUN from ECTS&lt;id&gt; (in
 * parts: a 73-character header whose columns 63-72 say FINE on the last part, then the FUN text
 * with INPUT last) and writes its XML answer to ESTC&lt;id&gt; in parts of the same form. The session's
 * programs: the command C(COL;CHG;) 1(IU;user;environment) sets its user and environment, and
 * F(TRE;A£MOPE_01A;) answers a tree of the host's state (one node per subsystem with its status,
 * the open sessions and the data queues); any other FUN answers an error message. CCSID 37.
 * Run by hand: java standin.IbmiHost &lt;address&gt; &lt;user&gt;:&lt;password&gt;...
 */
public class IbmiHost implements Closeable {

    private static final Charset EBCDIC = Charset.forName("IBM037");
    private static final int CCSID = 37;
    private static final int SIGNON = 0xE009, COMMAND = 0xE008, DATAQUEUE = 0xE007;
    private static final String QUEUE_LIB = "SMEUPUIDQ";
    private static final int PART_LENGTH = 25_000;

    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, DataQueue> queues = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> subsystems = new LinkedHashMap<>();
    private final Map<String, Integer> ports = new ConcurrentHashMap<>();
    private final List<ServerSocket> servers = new ArrayList<>();
    private final AtomicInteger lastSession = new AtomicInteger(100000);
    private final SecureRandom random = new SecureRandom();

    public IbmiHost(String address, Map<String, String> users) throws IOException {
        users.forEach((user, password) -> passwords.put(user.toUpperCase(), password));
        subsystems.put("QINTER", "ACTIVE");
        subsystems.put("QBATCH", "ACTIVE");
        InetAddress bind = InetAddress.getByName(address);
        listen(bind, "as-signon", 0, SIGNON);
        listen(bind, "as-rmtcmd", 0, COMMAND);
        listen(bind, "as-dtaq", 0, DATAQUEUE);
        ServerSocket portMapper = new ServerSocket(449, 50, bind);
        servers.add(portMapper);
        accept(portMapper, this::mapPort);
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> users = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            users.put(args[i].substring(0, args[i].indexOf(':')), args[i].substring(args[i].indexOf(':') + 1));
        }
        new IbmiHost(args[0], users);
        Thread.currentThread().join();
    }

    /** Sets a subsystem's status as the health tree reports it (e.g. ACTIVE, ENDED - DOWN). */
    public synchronized void setSubsystem(String name, String status) {
        subsystems.put(name, status);
    }

    public String getPassword(String user) {
        return passwords.get(user.toUpperCase());
    }

    public int getOpenSessions() {
        return sessions.size();
    }

    @Override
    public void close() throws IOException {
        for (ServerSocket server : servers) {
            server.close();
        }
        sessions.values().forEach(Session::end);
    }

    private interface Conversation {
        void run(Socket socket) throws Exception;
    }

    private void listen(InetAddress bind, String service, int port, int serverId) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, bind);
        servers.add(server);
        ports.put(service, server.getLocalPort());
        accept(server, socket -> new HostServerJob(socket, serverId).run());
    }

    private void accept(ServerSocket server, Conversation conversation) {
        Thread.ofPlatform().daemon().start(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread.ofPlatform().daemon().start(() -> {
                        try (socket) {
                            conversation.run(socket);
                        } catch (EOFException | java.net.SocketException e) {
                            // The client went away.
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    /** The port mapper: a service name in, '+' and the service's port out. */
    private void mapPort(Socket socket) throws IOException {
        byte[] buffer = new byte[64];
        int length = socket.getInputStream().read(buffer);
        String service = new String(buffer, 0, Math.max(length, 0), StandardCharsets.US_ASCII);
        Integer port = ports.get(service);
        OutputStream out = socket.getOutputStream();
        out.write(port == null ? new byte[] {'-', 0, 0, 0, 0} : ByteBuffer.allocate(5).put((byte) '+').putInt(port).array());
        out.flush();
    }

    /** One connection to a host server: seeds, sign-on, then the server's own requests. */
    private class HostServerJob {
        private final Socket socket;
        private final int serverId;
        private final byte[] serverSeed = new byte[8];
        private byte[] clientSeed;
        private String user;

        HostServerJob(Socket socket, int serverId) {
            this.socket = socket;
            this.serverId = serverId;
            random.nextBytes(serverSeed);
        }

        void run() throws Exception {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                int length = in.readInt();
                byte[] data = new byte[length];
                ByteBuffer.wrap(data).putInt(length);
                in.readFully(data, 4, length - 4);
                ByteBuffer request = ByteBuffer.wrap(data);
                byte[] reply = answer(request.getShort(18) & 0xFFFF, request);
                if (reply != null) {
                    ByteBuffer header = ByteBuffer.wrap(reply);
                    header.putInt(0, reply.length).putShort(6, (short) serverId).putInt(12, request.getInt(12));
                    out.write(reply);
                    out.flush();
                }
            }
        }

        private byte[] answer(int requestId, ByteBuffer request) throws Exception {
            if (serverId == SIGNON) {
                switch (requestId) {
                    case 0x7003:
                        return exchangeSignonAttributes(request);
                    case 0x7004:
                        return signonInfo(request);
                    case 0x7005:
                        return changePassword(request);
                    default:
                        return null;
                }
            }
            switch (requestId) {
                case 0x7001: {
                    clientSeed = bytes(request, 20, 8);
                    ByteBuffer reply = reply(0xF001, 32);
                    reply.put(5, (byte) 2).putInt(20, 0).put(24, serverSeed);
                    return reply.array();
                }
                case 0x7002: {
                    int authLength = request.getInt(22) - 6;
                    byte[] substitute = bytes(request, 28, authLength);
                    String userId = ebcdic(request, 34 + authLength, 10).trim();
                    int rc = verify(userId, substitute);
                    if (rc == 0) {
                        user = userId;
                    }
                    return reply(0xF002, 24).putInt(20, rc).array();
                }
                default:
                    if (user == null) {
                        return null;
                    }
                    return serverId == COMMAND ? command(requestId, request) : dataQueue(requestId, request);
            }
        }

        private byte[] exchangeSignonAttributes(ByteBuffer request) {
            clientSeed = bytes(request, 44, 8);
            // The job name is fixed, number 000001 included. A real host reports the actual
            // sign-on server job, whose number differs from job to job.
            byte[] job = "QZSOSIGN  QUSER     000001".getBytes(EBCDIC);
            ByteBuffer reply = reply(0xF003, 63 + 10 + job.length);
            reply.putInt(20, 0);
            reply.putInt(24, 10).putShort(28, (short) 0x1101).putInt(30, 0x00070400);
            reply.putInt(34, 8).putShort(38, (short) 0x1102).putShort(40, (short) 10);
            reply.putInt(42, 14).putShort(46, (short) 0x1103).put(48, serverSeed);
            reply.putInt(56, 7).putShort(60, (short) 0x1119).put(62, (byte) 2);
            reply.putInt(63, 10 + job.length).putShort(67, (short) 0x111F).putInt(69, CCSID).put(73, job);
            return reply.array();
        }

        private byte[] signonInfo(ByteBuffer request) {
            int authLength = request.getInt(31) - 6;
            byte[] substitute = bytes(request, 37, authLength);
            String userId = ebcdic(request, 43 + authLength, 10).trim();
            int rc = verify(userId, substitute);
            if (rc != 0) {
                return reply(0xF004, 24).putInt(20, rc).array();
            }
            user = userId;
            // Only the CCSID comes back. A real host's sign-on information also carries dates such
            // as the last sign-on and the password expiry.
            ByteBuffer reply = reply(0xF004, 34);
            reply.putInt(20, 0).putInt(24, 10).putShort(28, (short) 0x1114).putInt(30, CCSID);
            return reply.array();
        }

        /** The new password comes protected: XORed with substitutes of the old one, sequence 2 on. */
        private byte[] changePassword(ByteBuffer request) throws Exception {
            String userId = ebcdic(request, 27, 10).trim();
            int authLength = request.getInt(37) - 6;
            int rc = verify(userId, bytes(request, 43, authLength));
            if (rc == 0) {
                int offset = 43 + authLength;
                offset += request.getInt(offset);
                int protectedLength = request.getInt(offset) - 6;
                byte[] protectedNew = bytes(request, offset + 6, protectedLength);
                int newLength = request.getInt(offset + 6 + protectedLength + 10 + 6);
                byte[] token = token(userId, passwords.get(userId));
                byte[] plain = new byte[newLength];
                for (int i = 0; i < newLength; i++) {
                    byte[] section = substitute(token, userId, 2 + i / 20);
                    plain[i] = (byte) (protectedNew[i] ^ section[i % 20]);
                }
                // The new password is stored as sent. The host's password rules, such as minimum
                // length or reuse, are not checked here as they are on a real host.
                passwords.put(userId, new String(plain, StandardCharsets.UTF_16BE));
            }
            return reply(0xF005, 24).putInt(20, rc).array();
        }

        private int verify(String userId, byte[] substitute) {
            String password = passwords.get(userId);
            if (password == null) {
                return 0x00020001;
            }
            // A wrong password is only refused. No failed attempts are counted and the profile is
            // never disabled, unlike a real host, which disables it after the QMAXSIGN limit.
            return Arrays.equals(substitute(token(userId, password), userId, 1), substitute) ? 0 : 0x0003000B;
        }

        private byte[] substitute(byte[] token, String userId, long sequence) {
            try {
                MessageDigest sha = MessageDigest.getInstance("SHA-1");
                sha.update(token);
                sha.update(serverSeed);
                sha.update(clientSeed);
                sha.update(unicodeUser(userId));
                sha.update(ByteBuffer.allocate(8).putLong(sequence).array());
                return sha.digest();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        private byte[] command(int requestId, ByteBuffer request) {
            if (requestId == 0x1001) {
                ByteBuffer reply = reply(0x8001, 36);
                reply.putShort(20, (short) 0).putInt(22, CCSID).putShort(34, (short) 5);
                return reply.array();
            }
            // Any other request to the remote command server, running a CL command included, gets
            // no reply at all, so the client is left waiting. A real server answers every request.
            if (requestId != 0x1003) {
                return null;
            }
            String program = ebcdic(request, 20, 10).trim();
            int count = request.getShort(41);
            List<byte[]> parameters = new ArrayList<>();
            List<Integer> usages = new ArrayList<>();
            for (int i = 0, offset = 43; i < count; i++) {
                int ll = request.getInt(offset);
                byte[] value = new byte[request.getInt(offset + 6)];
                System.arraycopy(request.array(), offset + 12, value, 0, ll - 12);
                parameters.add(value);
                usages.add(request.getShort(offset + 10) % 10);
                offset += ll;
            }
            boolean called;
            if ("QWCRTVCA".equals(program)) {
                // Retrieve Current Attributes: the job name (job, user, number) at offset 20.
                byte[] job = String.format("%-10s%-10s%s", "QZRCSRVS", user, "000001").getBytes(EBCDIC);
                System.arraycopy(job, 0, parameters.get(0), 20, Math.min(job.length, parameters.get(0).length - 20));
                called = true;
            } else {
                // Only QWCRTVCA and JAJAC0 can be called, and any other program name fails. A real
                // host runs whatever program it finds.
                called = "JAJAC0".equals(program) && jajac0(parameters, user);
            }
            if (!called) {
                return reply(0x8003, 24).putShort(20, (short) 0x0500).putShort(22, (short) 0).array();
            }
            int size = 24;
            for (int i = 0; i < count; i++) {
                size += usages.get(i) >= 2 ? 12 + parameters.get(i).length : 0;
            }
            ByteBuffer reply = reply(0x8003, size);
            reply.putShort(20, (short) 0).putShort(22, (short) 0).position(24);
            for (int i = 0; i < count; i++) {
                // Output (usage 2) and input/output (3) parameters come back, uncompressed.
                if (usages.get(i) >= 2) {
                    int length = parameters.get(i).length;
                    reply.putInt(12 + length).putShort((short) 0x1103).putInt(length).putShort((short) 13).put(parameters.get(i));
                }
            }
            return reply.array();
        }

        private byte[] dataQueue(int requestId, ByteBuffer request) throws InterruptedException {
            if (requestId == 0x0000) {
                return reply(0x8000, 22).array();
            }
            String path = ebcdic(request, 30, 10).trim() + "/" + ebcdic(request, 20, 10).trim();
            DataQueue queue = queues.get(path);
            // Only writes and reads are served. Any other data queue request, such as create or
            // clear, gets CPF9801 as if the queue were missing. Queues exist only while a JAJAC0
            // session holds them, unlike real data queues, which stay until deleted.
            if (queue == null || (requestId != 0x0005 && requestId != 0x0002)) {
                byte[] message = ("CPF9801 Object " + path + " not found.").getBytes(EBCDIC);
                ByteBuffer reply = reply(0x8002, 28 + message.length);
                reply.putShort(20, (short) 0xF001).putInt(22, 6 + message.length).putShort(26, (short) 0x0001).put(28, message);
                return reply.array();
            }
            if (requestId == 0x0005) {
                queue.entries.add(bytes(request, 48, request.getInt(42) - 6));
                return reply(0x8002, 22).putShort(20, (short) 0xF000).array();
            }
            byte[] entry = queue.read(request.getInt(43));
            if (entry == null) {
                return reply(0x8002, 22).putShort(20, (short) 0xF006).array();
            }
            ByteBuffer reply = reply(0x8003, 64 + entry.length);
            byte[] sender = new byte[36];
            Arrays.fill(sender, (byte) 0x40);
            reply.put(22, sender).putInt(58, 6 + entry.length).putShort(62, (short) 0x5001).put(64, entry);
            return reply.array();
        }
    }

    private static ByteBuffer reply(int replyId, int length) {
        ByteBuffer reply = ByteBuffer.allocate(length);
        reply.putShort(16, (short) Math.max(0, Math.min(length - 20, 0xFFFF))).putShort(18, (short) replyId);
        return reply;
    }

    private static byte[] bytes(ByteBuffer data, int offset, int length) {
        return Arrays.copyOfRange(data.array(), offset, offset + length);
    }

    private static String ebcdic(ByteBuffer data, int offset, int length) {
        return new String(data.array(), offset, length, EBCDIC);
    }

    private static byte[] unicodeUser(String userId) {
        return String.format("%-10s", userId.toUpperCase()).getBytes(StandardCharsets.UTF_16BE);
    }

    private static byte[] token(String userId, String password) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            sha.update(unicodeUser(userId));
            sha.update(password.getBytes(StandardCharsets.UTF_16BE));
            return sha.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** JAJAC0: CON opens a session for the signed-on user, DIS closes the session it names. */
    private boolean jajac0(List<byte[]> parameters, String user) {
        String action = new String(parameters.get(2), EBCDIC).trim();
        if ("CON".equals(action)) {
            String id = String.valueOf(lastSession.incrementAndGet());
            Session session = new Session(id, user);
            sessions.put(id, session);
            String result = String.format("%-30s%s", "", id);
            byte[] out = parameters.get(8);
            byte[] value = result.getBytes(EBCDIC);
            System.arraycopy(value, 0, out, 0, value.length);
            Thread.ofPlatform().daemon().start(session::run);
            return true;
        }
        if ("DIS".equals(action)) {
            Session session = sessions.remove(new String(parameters.get(6), EBCDIC).substring(35, 41));
            if (session != null) {
                session.end();
            }
            return session != null;
        }
        return false;
    }

    private static class DataQueue {
        final LinkedBlockingQueue<byte[]> entries = new LinkedBlockingQueue<>();
        volatile boolean deleted;

        /** Waits up to the given seconds (-1: without end) while the queue exists. */
        byte[] read(int seconds) throws InterruptedException {
            long end = seconds < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + seconds * 1000L;
            do {
                byte[] entry = entries.poll(Math.max(0, Math.min(200, end - System.currentTimeMillis())), TimeUnit.MILLISECONDS);
                if (entry != null) {
                    return entry;
                }
            } while (!deleted && System.currentTimeMillis() < end);
            return null;
        }
    }

    /** A session's job: FUNs in from ECTS&lt;id&gt;, answers out to ESTC&lt;id&gt;. */
    private class Session {
        final String id;
        final DataQueue in = new DataQueue();
        final DataQueue out = new DataQueue();
        String user;
        String environment = "";

        Session(String id, String user) {
            this.id = id;
            this.user = user;
            queues.put(QUEUE_LIB + "/ECTS" + id, in);
            queues.put(QUEUE_LIB + "/ESTC" + id, out);
        }

        void end() {
            in.deleted = true;
            out.deleted = true;
            queues.remove(QUEUE_LIB + "/ECTS" + id);
            queues.remove(QUEUE_LIB + "/ESTC" + id);
        }

        void run() {
            StringBuilder head = null;
            StringBuilder input = new StringBuilder();
            try {
                while (!in.deleted) {
                    byte[] entry = in.read(1);
                    if (entry == null) {
                        continue;
                    }
                    String text = new String(entry, EBCDIC);
                    String kind = text.substring(0, 10).trim();
                    String body = text.substring(73);
                    if (kind.isEmpty()) {
                        answer(body.trim(), "");
                        continue;
                    }
                    int start = body.indexOf(" INPUT(");
                    if (head == null) {
                        head = new StringBuilder(start < 0 ? body : body.substring(0, start));
                    }
                    if (start >= 0) {
                        input.append(body, start + 7, body.length() - 1);
                    }
                    if ("FINE".equals(text.substring(63, 73).trim())) {
                        answer(head.toString(), input.toString());
                        head = null;
                        input.setLength(0);
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        private void answer(String fun, String input) {
            String xml;
            if (fun.equalsIgnoreCase("PING")) {
                out.entries.add(part("", true));
                return;
            }
            boolean command = fun.startsWith("C(");
            LegacyFun parsed = new LegacyFunParser().parse(command ? "F" + fun.substring(1) : fun);
            if (command && "COL".equals(parsed.getProgramma()) && "CHG".equals(parsed.getFunzione())) {
                user = parsed.getTelbetixObjs(0).getParameter();
                environment = parsed.getTelbetixObjs(0).getCode();
                xml = message("00", "Environment " + environment + " set for " + user);
            } else if ("A£MOPE_01A".equals(parsed.getFunzione())) {
                xml = healthTree();
            } else {
                xml = message("50", "Program " + parsed.getFunzione() + " not found");
            }
            for (int i = 0; i < xml.length(); i += PART_LENGTH) {
                out.entries.add(part(xml.substring(i, Math.min(xml.length(), i + PART_LENGTH)), i + PART_LENGTH >= xml.length()));
            }
        }

        private byte[] part(String content, boolean last) {
            return (String.format("%-63s%-10s", "", last ? "FINE" : "") + content).getBytes(EBCDIC);
        }

        private String healthTree() {
            StringBuilder xml = new StringBuilder("<UITelbetix Testo=\"A£MOPE_01A\"><Oggetti>");
            synchronized (IbmiHost.this) {
                subsystems.forEach((name, status) -> xml.append(node(name, status)));
            }
            xml.append(node("Sessions", sessions.size() + " open"));
            xml.append(node("Data queues", queues.size() + " in " + QUEUE_LIB));
            return xml.append("</Oggetti></UITelbetix>").toString();
        }

        private String node(String name, String status) {
            return "<Oggetto Nome=\"" + escape(name) + "\" Tipo=\"\" Parametro=\"\" Codice=\"" + escape(name) + "\" Testo=\""
                    + escape(status) + "\"/>";
        }

        private String message(String gravity, String text) {
            return "<UITelbetix><Messaggi><Messaggio Gravity=\"" + gravity + "\" Testo=\"" + escape(text) + "\"/></Messaggi></UITelbetix>";
        }

        private String escape(String value) {
            return value == null ? "" : value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
        }
    }
}
