/*
 * Stand-in for a network receipt printer (a device, so a plain one): it listens on this
 * machine's loopback address at the given port, as a printer does on its raw ESC/POS port, and
 * keeps the bytes that each connection sends as one job, for tests and tries to read. It prints
 * nothing. The tests create it with new NetworkPrinter(port); by hand, from the project's root:
 *   java stubs/java/standin/NetworkPrinter.java 9100
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class NetworkPrinter implements AutoCloseable {
    private final ServerSocket server;
    private final List<byte[]> jobs = new ArrayList<>();

    public NetworkPrinter(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptJobs, "network printer " + port);
        accept.setDaemon(true);
        accept.start();
    }

    private void acceptJobs() {
        while (!server.isClosed()) {
            try (Socket client = server.accept(); InputStream in = client.getInputStream()) {
                byte[] job = in.readAllBytes();
                synchronized (jobs) {
                    jobs.add(job);
                }
                System.out.println("network printer: job of " + job.length + " bytes");
            } catch (IOException e) {
                // closed, or the connection broke: wait for the next one
            }
        }
    }

    /** The jobs received so far, oldest first. */
    public List<byte[]> jobs() {
        synchronized (jobs) {
            return new ArrayList<>(jobs);
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        new NetworkPrinter(Integer.parseInt(args[0]));
        System.out.println("network printer stand-in on 127.0.0.1:" + args[0]);
        Thread.currentThread().join();
    }
}
