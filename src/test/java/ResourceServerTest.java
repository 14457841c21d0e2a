/*
 * Tests a ResourceServer running as a child JVM: each test writes a config file into a temporary
 * folder, starts the child on it, and speaks raw HTTP/1.0 to it over sockets. startServer picks a
 * free port and stores it in the shared port field, and request and the raw socket check then
 * connect to that port. Tests end by destroying the child, and the start-up test reads the child's
 * merged output and exit code instead.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceServerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Set by startServer, so startServer must run before request, status or any direct socket use.
   */
  private int port;

  private Process start(String config) throws IOException {
    // TemporaryFolder.newFile throws if the name already exists, so start can run only once per
    // test.
    File conf = tmp.newFile("resourceserver.conf");
    Files.write(conf.toPath(), config.getBytes(StandardCharsets.UTF_8));
    ProcessBuilder pb = new ProcessBuilder(
        System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
        "-cp", System.getProperty("java.class.path"), "ResourceServer", conf.getPath());
    // Merging stderr into stdout lets one drained stream carry every message, which
    // missingPortStopsTheStart searches.
    return pb.redirectErrorStream(true).start();
  }

  private Process startServer(File root) throws IOException {
    // Port 0 asks the OS for a free port, and the socket is closed at once so the child can bind
    // the same number.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    Process server = start("# test\nResourceRoot " + root.getPath() + "\nResourceServerPort " + port + "\n");
    // Reading the child's output in the background stops it from stalling on a full pipe.
    new Thread(() -> drain(server.getInputStream())).start();
    return server;
  }

  private static byte[] drain(InputStream in) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      in.transferTo(out);
    } catch (IOException e) {
      // the child is gone; what was read stands
    }
    return out.toByteArray();
  }

  // Sends one request line, waiting up to ten seconds for the server to accept;
  // the answer comes back one char a byte.
  private String request(String line) throws Exception {
    // The child may not be listening yet, so refused connections are retried every 100 ms until
    // this deadline, then rethrown.
    long deadline = System.currentTimeMillis() + 10000;
    while (true) {
      try (Socket s = new Socket("localhost", port)) {
        // The blank line ends the request headers, and ISO_8859_1 maps each byte to one char in
        // both directions.
        s.getOutputStream().write((line + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        return new String(drain(s.getInputStream()), StandardCharsets.ISO_8859_1);
      } catch (ConnectException e) {
        if (System.currentTimeMillis() > deadline) throw e;
        Thread.sleep(100);
      }
    }
  }

  private String status(String line) throws Exception {
    // Keeps only the status line, for example "HTTP/1.0 403 Forbidden".
    return request(line).split("\r\n")[0];
  }

  @Test
  public void servesAllowedFileBytesUnchanged() throws Exception {
    File root = tmp.newFolder("root");
    Files.write(new File(root, "example.attributes").toPath(), "name M\u00fcller\n".getBytes(StandardCharsets.UTF_8));
    Process server = startServer(root);
    try {
      // \u00c3\u00bc: the two UTF-8 bytes of the file's \u00fc, each as one char
      assertEquals("HTTP/1.0 200 Success\r\nContent-Type: text/plain\r\n\r\nname M\u00c3\u00bcller\n",
          request("GET /example.attributes HTTP/1.0"));
    } finally {
      server.destroy();
    }
  }

  @Test
  public void refusesOtherFilesPathsAndMethods() throws Exception {
    File root = tmp.newFolder("root");
    Files.write(new File(root, "notes.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));
    // Placed in the root's parent, so "/../x.attributes" names a file outside the served root.
    Files.write(new File(tmp.getRoot(), "x.attributes").toPath(), "x".getBytes(StandardCharsets.UTF_8));
    Process server = startServer(root);
    try {
      assertEquals("HTTP/1.0 403 Forbidden", status("GET /notes.txt HTTP/1.0"));
      assertEquals("HTTP/1.0 403 Forbidden", status("GET /../x.attributes HTTP/1.0"));
      assertEquals("HTTP/1.0 404 File Not Found", status("GET /missing.values HTTP/1.0"));
      assertEquals("HTTP/1.0 404 File Not Found", status("GET / HTTP/1.0"));
      assertEquals("HTTP/1.0 400 Not GET method", status("POST /example.attributes HTTP/1.0"));
      // a client that ends its side without a line gets its connection closed
      try (Socket s = new Socket("localhost", port)) {
        s.shutdownOutput();
        // The timeout makes a server that keeps the connection open fail the read instead of
        // hanging the test.
        s.setSoTimeout(5000);
        assertEquals(-1, s.getInputStream().read());
      }
    } finally {
      server.destroy();
    }
  }

  @Test
  public void missingPortStopsTheStart() throws Exception {
    Process child = start("# no port\nResourceRoot .\n");
    try {
      // Blocks until the child closes its output, so the message and the exit code below are read
      // after it stops.
      String output = new String(drain(child.getInputStream()), StandardCharsets.UTF_8);
      assertTrue(output, output.contains("Missing ResourceServerPort"));
      assertEquals(1, child.waitFor());
    } finally {
      child.destroy();
    }
  }
}
