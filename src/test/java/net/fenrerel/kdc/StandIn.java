package net.fenrerel.kdc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import net.fenrerel.kdc.query.QueryManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Base of the tests: runs stubs/express_server.py on port 8090 (its update offering the current
 * version) around each test class, clears the app's singletons before each test, since they outlive
 * each test's application in Robolectric's sandbox, and waits for work that background threads
 * hand to the main looper.
 */
public abstract class StandIn {
	private static Process server;

	@BeforeClass
	public static void startStandIn() throws Exception {
		start(1);
	}

	@AfterClass
	public static void stopStandIn() throws Exception {
		stop();
	}

	@Before
	public void resetSingletons() throws Exception {
		clear(HistoryFragment.class, "instance");
		clear(ExpressAllFragment.class, "instance_all");
		clear(ExpressAllFragment.class, "instance_common");
		clear(QueryManager.class, "instance");
	}

	/**
	 * Starts the stand-in on a copy of stubs/data.json whose update offers the given version code.
	 */
	static void start(int updateVersionCode) throws Exception {
		File dir = new File("target/stand-in");
		dir.mkdirs();
		String data = new String(Files.readAllBytes(new File("stubs/data.json").toPath()), StandardCharsets.UTF_8);
		data = data.replaceFirst("\"versionCode\": \"\\d+\"", "\"versionCode\": \"" + updateVersionCode + "\"");
		Files.write(new File(dir, "data.json").toPath(), data.getBytes(StandardCharsets.UTF_8));
		Files.copy(new File("stubs/kdc-2.0.apk").toPath(), new File(dir, "kdc-2.0.apk").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		server = new ProcessBuilder("python3", "stubs/express_server.py", "8090", "target/stand-in/data.json")
				.redirectErrorStream(true).redirectOutput(new File(dir, "server.log")).start();
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", 8090)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("stand-in did not start");
	}

	static void stop() throws Exception {
		if (server != null) {
			server.destroy();
			server.waitFor();
			server = null;
		}
	}

	/** Idles the main looper until the condition holds, for at most ten seconds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("condition not met");
	}

	private static void clear(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}
}
