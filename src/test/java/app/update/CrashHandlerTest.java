/*
 * Checks CrashHandler as the process's default uncaught-exception handler: a crash yields an
 * uploaded report naming the package and version code, and a previously set default handler is
 * called only after that upload.
 */
package app.update;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.MiscApi;
import testsupport.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class CrashHandlerTest extends AppTest {

    @Test
    public void installedHandlerUploadsCrashReport() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertSame(CrashHandler.getInstance(), handler);
        // No thread: the report is made and uploaded without handing the crash on to the previous handler.
        handler.uncaughtException(null, new IllegalStateException("g2 crash check 数据异常"));
        // The test polls the backend's error logs until the report arrives.
        waitFor(() -> MiscApi.errorLogs().stream().anyMatch(log -> log.contains("g2 crash check 数据异常")));
        String report = MiscApi.errorLogs().stream().filter(log -> log.contains("g2 crash check")).findFirst().get();
        assertTrue(report.contains("packageName=com.baixun.carslocation") && report.contains("versionCode=1"));
    }

    @Test
    public void previousHandlerGetsTheCrashOnceItIsUploaded() {
        List<Boolean> uploaded = new ArrayList<>();
        // This handler records, at the moment it is called, whether the report is already in the
        // logs.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) ->
                uploaded.add(MiscApi.errorLogs().stream().anyMatch(log -> log.contains("g2 handed on"))));
        // The test expects init to keep the handler set just before as the one crashes are handed
        // on to.
        CrashHandler.getInstance().init(RuntimeEnvironment.getApplication(), "http://api.vehicle-service.example/uploadErrorLog.html");
        CrashHandler.getInstance().uncaughtException(Thread.currentThread(), new IllegalStateException("g2 handed on"));
        // Exactly one hand-on, made after the upload.
        assertEquals(Arrays.asList(true), uploaded);
    }
}
