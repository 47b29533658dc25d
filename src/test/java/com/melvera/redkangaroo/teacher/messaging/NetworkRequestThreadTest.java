/*
 * Runs one NetworkRequestThread synchronously against a loopback HttpServer, installed as the HTTP
 * proxy. Whatever host the request URL names, the request therefore reaches this server. The
 * server records the request URI and body, then answers 200 with a small JSON body. The test
 * checks three things: the common query string appended to the URL, the exact multipart body built
 * from one parameter and one file, and the status and body stored in the thread's response bundle.
 */
package com.melvera.redkangaroo.teacher.messaging;

import com.melvera.redkangaroo.teacher.AppTestSupport;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.melvera.redkangaroo.teacher.RedKangaroo;
import com.melvera.redkangaroo.teacher.model.UploadFile;
import com.melvera.redkangaroo.teacher.net.share.CoursewareShareRequest;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkRequestThreadTest {
    @After
    public void tearDown() {
        AppTestSupport.reset();
    }

    @Test
    public void sendsTheCommonQueryAndAMultipartBodyWithTheFiles() throws Exception {
        RedKangaroo app = (RedKangaroo) RuntimeEnvironment.getApplication();
        // seen[0] gets the URI and seen[1] the body; an array lets the handler lambda write them.
        String[] seen = new String[2];
        // Port 0 picks a free port, and backlog 0 uses the system default.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Through a proxy the request line carries the full URL, which is why the check below
        // compares against key_url as a whole.
        http.createContext("/", x -> {
            seen[0] = x.getRequestURI().toString();
            seen[1] = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A length of 10 matches the ten bytes of {"code":1}.
            x.sendResponseHeaders(200, 10);
            x.getResponseBody().write("{\"code\":1}".getBytes());
            x.close();
        });
        http.start();
        // These are JVM-wide properties and stay set after the test ends.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(http.getAddress().getPort()));
        File zip = File.createTempFile("slide", ".zip");
        Files.write(zip.toPath(), "PK zip".getBytes());
        UploadFile file = new UploadFile();
        file.fieldName = "slide";
        file.contentType = "application/zip";
        file.path = zip.getPath();
        ArrayList<UploadFile> files = new ArrayList<>();
        files.add(file);
        HashMap<String, Object> params = new HashMap<>();
        params.put("token", "t1");
        Bundle request = CoursewareShareRequest.buildData(params, files);

        NetworkRequestThread thread = new NetworkRequestThread(request);
        // run() executes on the test thread rather than start(), so the exchange has finished
        // before the asserts run.
        thread.run();
        http.stop(0);

        // The comparison is exact, so the parameter order and values (device_imei, app_version,
        // platform_type, app_type, equipment_model, channel) must match. The model reads
        // "robolectric" under this runner.
        assertEquals(request.getString("key_url") + "?device_imei=" + app.getDeviceImei() + "&app_version=1.0"
                + "&platform_type=1&app_type=1&equipment_model=robolectric&channel=official", seen[0]);
        // Each part opens with -- plus BOUNDARY on a CRLF line. The token field comes before the
        // file part, and the body ends with the boundary followed by --.
        String boundary = "--" + NetworkRequestThread.BOUNDARY;
        assertEquals(boundary + "\r\nContent-Disposition: form-data; name=\"token\"\r\n\r\nt1\r\n"
                + boundary + "\r\nContent-Disposition: form-data; name=\"slide\"; filename=\"" + zip.getName()
                + "\"\r\nContent-Type: application/zip\r\n\r\nPK zip\r\n" + boundary + "--\r\n", seen[1]);
        // key_received_data holds the status code as text, then the response body.
        assertArrayEquals(new String[] {"200", "{\"code\":1}"}, thread.mResponseData.getStringArray("key_received_data"));
    }
}
