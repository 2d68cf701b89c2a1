/*
 * Tests the ResumeBreakpointTest upload client on four things: chunk counting, the no-file
 * message, null results when nothing listens, and a check, upload and merge round against a
 * ChunkServer started inside the test on a free port. Test files come from the TemporaryFolder
 * rule.
 */
package cn.com.daltator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import chunkserver.ChunkServer;

public class ResumeBreakpointClientTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a zero-filled file of the given length and returns the client's chunk count for
     * 4-byte chunks.
     */
    private int chunksOf(int bytes) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), new byte[bytes]);
        ResumeBreakpointTest client = new ResumeBreakpointTest();
        client.setChunkSize(4);
        client.setFile(file);
        return client.getChunks();
    }

    @Test
    public void chunkCountRoundsUpAndIsAtLeastOne() throws Exception {
        // The count is the ceiling of bytes/4: 8 gives 2, and 9 gives 4+4+1 = 3. An empty file
        // still counts as one chunk, not zero.
        assertEquals(2, chunksOf(8));
        assertEquals(3, chunksOf(9));
        assertEquals(1, chunksOf(4));
        assertEquals(1, chunksOf(0));
    }

    @Test
    public void requestsNeedAFile() throws Exception {
        ResumeBreakpointTest client = new ResumeBreakpointTest();
        // Nothing is expected to listen on port 1, so getting the message rather than null shows
        // the file check runs before any request is sent.
        assertEquals("请先设置文件", client.checkBreakpoint("http://localhost:1/chunk/check"));
        client.setFile(tmp.newFile());
        // After clear() the client again answers with the no-file message, so clear() undoes
        // setFile.
        client.clear();
        assertEquals("请先设置文件", client.uploadFile("http://localhost:1/chunk/upload", 0));
        assertEquals("请先设置文件", client.mergeFile("http://localhost:1/chunk/mergeFile"));
    }

    @Test
    public void unreachableServerGivesNull() throws Exception {
        ResumeBreakpointTest client = new ResumeBreakpointTest();
        client.setFile(tmp.newFile());
        // With a file set, a refused connection shows up as a null result rather than an
        // exception.
        assertNull(client.checkBreakpoint("http://localhost:1/chunk/check"));
        assertNull(client.uploadFile("http://localhost:1/chunk/upload", 0));
        assertNull(client.mergeFile("http://localhost:1/chunk/mergeFile"));
    }

    @Test
    public void uploadsThreeChunksAndMerges() throws Exception {
        File uploads = tmp.newFolder();
        // Port 0 lets the OS pick a free port, and getPort reports the one it chose.
        ChunkServer server = new ChunkServer(0, uploads);
        String url = "http://localhost:" + server.getPort() + "/chunk/";
        try {
            byte[] content = "twenty-five bytes of data".getBytes("UTF-8");
            File file = tmp.newFile("data.bin");
            Files.write(file.toPath(), content);
            ResumeBreakpointTest client = new ResumeBreakpointTest();
            client.setAppId("test-app");
            client.setChunkSize(10);
            client.setFile(file);
            // 25 bytes at 10 per chunk split as 10 + 10 + 5, which gives 3 chunks.
            assertEquals(3, client.getChunks());
            // check lists the chunk numbers the server holds as a JSON array. It is empty before
            // any upload and [0] after the first one.
            assertTrue(client.checkBreakpoint(url + "check").contains("\"chunks\":[]"));
            client.uploadFile(url + "upload", 0);
            assertTrue(client.checkBreakpoint(url + "check").contains("\"chunks\":[0]"));
            client.uploadFile(url + "upload", 1);
            client.uploadFile(url + "upload", 2);
            assertTrue(client.mergeFile(url + "mergeFile").contains("\"code\":0"));
            assertArrayEquals(content, Files.readAllBytes(new File(uploads, "data.bin").toPath()));
        } finally {
            server.stop();
        }
    }
}
