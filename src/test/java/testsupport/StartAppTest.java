package testsupport;

import org.robolectric.annotation.GraphicsMode;

/** The README's start command, run with the tests: it follows the app to the login screen, writing each screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest extends StartApp {
}
