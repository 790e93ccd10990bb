package app.update;

import org.junit.Test;

import backend.MiscApi;
import testsupport.AppTest;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class CrashHandlerTest extends AppTest {

    @Test
    public void installedHandlerUploadsCrashReport() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertSame(CrashHandler.getInstance(), handler);
        // No thread: the report is made and uploaded without handing the crash on to the previous handler.
        handler.uncaughtException(null, new IllegalStateException("g2 crash check"));
        waitFor(() -> MiscApi.errorLogs().stream().anyMatch(log -> log.contains("g2 crash check")));
        String report = MiscApi.errorLogs().stream().filter(log -> log.contains("g2 crash check")).findFirst().get();
        assertTrue(report.contains("packageName=com.baixun.carslocation") && report.contains("versionCode=1"));
    }
}
