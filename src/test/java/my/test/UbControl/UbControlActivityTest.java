package my.test.UbControl;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Runs UbControlActivity on the home network stand-in, stubs/homenet.py, linked at /dev/ttyUSB0. */
@RunWith(RobolectricTestRunner.class)
public class UbControlActivityTest {
	private Process homenet;
	/**
	 * Filled by the reader thread started in startHomenet() and drained by frame(), so lines left
	 * over from one press are read by the next frame() call.
	 */
	private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
	private ActivityController<UbControlActivity> controller;
	private UbControlActivity activity;

	@Before
	public void start() throws Exception {
		startHomenet();
		controller = Robolectric.buildActivity(UbControlActivity.class).setup();
		activity = controller.get();
	}

	private void startHomenet() throws Exception {
		homenet = new ProcessBuilder("python3", "stubs/homenet.py").redirectError(ProcessBuilder.Redirect.INHERIT).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(homenet.getInputStream()));
		assertEquals("ready /dev/ttyUSB0", out.readLine());
		// Reading stays on a background thread so the test thread only blocks in frame(), and for
		// at most 5 seconds there.
		new Thread(() -> out.lines().forEach(received::add)).start();
	}

	@After
	public void stop() throws Exception {
		controller.pause().stop().destroy();
		homenet.getOutputStream().close();
		homenet.waitFor();
	}

	@Test
	public void startsOnTheMainScreenWithThePortOpen() throws Exception {
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		for (int i = 0; i < 3; i++)
			assertTrue(activity.btnControl[i].isShown());
		String[] bar = {"Home", "Log", "Setting", "Sensor"};
		for (int i = 0; i < 4; i++) {
			assertEquals(bar[i], activity.btnOther[i].getText().toString());
			assertSame(activity.findViewById(R.id.ALayout1), activity.btnOther[i].getParent());
		}
		assertTrue(activity.m_strTextLog.endsWith("\t Log Massage\n"));

		activity.btnControl[0].performClick();
		// Slot 3 turns on, so its image becomes "a4".
		press(3, 0x3F, 1, SerialDev.ON, "Living Room 1 Lamp On");
		// A press while paused, with the port closed, sends nothing: the next frame is the one after resume.
		controller.pause();
		// The state still flips while paused, so the press after resume turns the lamp back on
		// rather than off.
		activity.btnControl[3].performClick();
		controller.resume();
		press(3, 0x3F, 1, SerialDev.ON, "Living Room 1 Lamp On");
	}

	@Test
	public void startsWithoutTheDeviceAndOpensThePortOnResume() throws Exception {
		stop();
		controller = Robolectric.buildActivity(UbControlActivity.class).setup();
		activity = controller.get();
		activity.btnControl[0].performClick();
		// With no device these two clicks send nothing but leave slot 3 on, so the press after the
		// port opens turns it off.
		activity.btnControl[3].performClick();
		startHomenet();
		controller.pause().resume();
		press(3, 0x3F, 1, SerialDev.OFF, "Living Room 1 Lamp Off");
	}

	@Test
	public void lampsSwitchTheirRelays() throws Exception {
		activity.btnControl[0].performClick();
		assertNotNull(activity.findViewById(R.id.ALayout2));
		// Each id goes with the button in slots 3 to 7, in the same order as the names below.
		int[] ids = {0x3F, 0x41, 0x3D, 0x40, 0x3E};
		String[] names = {"Living Room 1 Lamp", "Bath Room Lamp", "Room 1 Lamp", "Living Room 2 Lamp", "Room 2 Lamp"};
		for (int i = 0; i < 5; i++)
			press(3 + i, ids[i], 1, SerialDev.ON, names[i] + " On");
		press(3, 0x3F, 1, SerialDev.OFF, "Living Room 1 Lamp Off");
	}

	@Test
	public void roomPowerSwitchesItsRelays() throws Exception {
		activity.btnControl[1].performClick();
		assertNotNull(activity.findViewById(R.id.ALayout3));
		press(8, 0x51, 1, SerialDev.ON, "Room 1 Power On");
		press(9, 0x52, 1, SerialDev.ON, "Room 2 Power On");
		press(9, 0x52, 1, SerialDev.OFF, "Room 2 Power Off");
	}

	@Test
	public void appliancesSwitchAndTheDoorLocksItself() throws Exception {
		activity.btnControl[2].performClick();
		assertNotNull(activity.findViewById(R.id.ALayout4));
		// The gas breaker and the curtain send different flag bytes for each direction (7/8 and
		// 5/6), where the other items always send 1.
		press(10, 0x33, 7, SerialDev.OPEN, "Gas Circuit Break On");
		press(10, 0x33, 8, SerialDev.CLOSE, "Gas Circuit Break Off.");
		press(11, 0x53, 1, SerialDev.ON, "Refrigerator On");
		press(12, 0x58, 1, SerialDev.ON, "TV On");
		press(14, 0x29, 5, SerialDev.ON, "Curtain Open");
		press(14, 0x29, 6, SerialDev.OFF, "Curtain Close");
		press(15, 0x54, 1, SerialDev.ON, "Air Conditioner On");
		press(16, 0x5E, 1, SerialDev.ON, "Ventilator On");
		press(13, 0x1F, 1, SerialDev.OPEN, "Door Open");

		// After the door opens, 5 seconds of main-looper time is enough for it to lock again: its
		// slot turns off, shows "b14", and a second "Door Open" log line is added on top of the
		// first.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertFalse(activity.bControl[13]);
		assertEquals(drawable("b14"), shadowOf(activity.btnControl[13].getBackground()).getCreatedFromResId());
		String[] log = activity.m_strTextLog.split("\r\n");
		assertTrue(log[0].endsWith("\tDoor Open") && log[1].endsWith("\tDoor Open"));
	}

	@Test
	public void logShowsEveryEntryNewestFirst() throws Exception {
		activity.btnControl[0].performClick();
		press(3, 0x3F, 1, SerialDev.ON, "Living Room 1 Lamp On");
		press(4, 0x41, 1, SerialDev.ON, "Bath Room Lamp On");
		activity.btnOther[1].performClick();
		// The log view lists entries newest first, with the initial " Log Massage" line last, so
		// two presses give 3 lines.
		String[] lines = ((TextView) activity.findViewById(R.id.txtLog)).getText().toString().split("\r?\n");
		assertEquals(3, lines.length);
		assertTrue(lines[0].endsWith("\tBath Room Lamp On"));
		assertTrue(lines[1].endsWith("\tLiving Room 1 Lamp On"));
		assertTrue(lines[2].endsWith("\t Log Massage"));
	}

	@Test
	public void alertSettingsMuteSensorsAndKeepTheirImages() {
		activity.btnOther[2].performClick();
		// Clicking setting 0 twice brings it back to where it started, while setting 2, clicked
		// once, ends up true.
		activity.btnSetting[0].performClick();
		activity.btnSetting[2].performClick();
		activity.btnSetting[0].performClick();
		assertArrayEquals(new boolean[] {false, false, true}, activity.bSensor);

		// Leaving the settings screen and coming back must still show each setting's image, so the
		// images follow the stored flags and not just the last click.
		activity.btnOther[0].performClick();
		activity.btnOther[2].performClick();
		String[] images = {"ss11", "ss21", "ss3"};
		for (int i = 0; i < 3; i++)
			assertEquals(drawable(images[i]), shadowOf(activity.btnSetting[i].getBackground()).getCreatedFromResId());
	}

	@Test
	public void sensorButtonShowsTheSensorScreen() {
		activity.btnOther[3].performClick();
		assertNotNull(activity.findViewById(R.id.ALayout7));
	}

	@Test
	public void homeButtonReturnsToMain() {
		activity.btnControl[2].performClick();
		activity.btnOther[0].performClick();
		assertNotNull(activity.findViewById(R.id.ALayout1));
		assertNull(activity.findViewById(R.id.ALayout4));
	}

	@Test
	public void homeNetworkAlertsRaiseAToastAndALogLine() throws Exception {
		OutputStream stdin = homenet.getOutputStream();
		String[][] alerts = {{"motion", "Motion Detected"}, {"window", "Window Opened"}, {"gas", "Gas Leak"}};
		for (String[] alert : alerts) {
			stdin.write((alert[0] + "\n").getBytes(StandardCharsets.US_ASCII));
			stdin.flush();
			// Polls for up to 250 × 20 ms = 5 s, idling the main looper each time so the toast
			// posted from the receive thread gets shown.
			for (int i = 0; i < 250 && !alert[1].equals(ShadowToast.getTextOfLatestToast()); i++) {
				Thread.sleep(20);
				shadowOf(getMainLooper()).idle();
			}
			assertEquals(alert[1], ShadowToast.getTextOfLatestToast());
			// Element [0] of the "\r\n" split is the newest log entry.
			assertTrue(activity.m_strTextLog.split("\r\n")[0].endsWith("\t" + alert[1]));
		}
	}

	@Test
	public void backKeyLeavesASubScreenThenAsksOnceMoreBeforeFinishing() {
		activity.btnControl[1].performClick();
		back();
		assertNotNull(activity.findViewById(R.id.ALayout1));
		back();
		assertEquals("Touch 'Back Key' once more", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		back();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void onlyCommandsThatAnItemTakesAreSent() throws Exception {
		activity.myhouse.operate("NO_SUCH_ITEM", "ON");
		activity.myhouse.operate("TOILET_LIGHT", "OPEN");
		activity.myhouse.operate("CURTAIN", "CLOSE");
		activity.myhouse.operate("ROOM_FIRST_LIGHT", "ON");
		assertEquals(0x3D, frame()[7]);
	}

	@Test
	public void framesAreCutAtTheirDelimitersAndAnOverlongOneIsDropped() {
		List<byte[]> frames = new ArrayList<>();
		// The listener receives the buffer and a length, so each frame is copied before later
		// bytes overwrite it.
		activity.myhouse.setListener((buffer, size) -> frames.add(Arrays.copyOf(buffer, size)));
		byte[] overlong = new byte[150];
		Arrays.fill(overlong, (byte) 0x11);
		// The last part is the tail of a frame and then a whole one, as when the port opens mid-frame.
		feed(new byte[] {1, 2, 0x7E, 3, 0x7E, 4, 0x7E}, overlong, new byte[] {0x7E, 9, 0x7E}, new byte[] {5, 0x7E, 0x7E, 6, 0x7E});
		assertEquals(3, frames.size());
		assertArrayEquals(new byte[] {0x7E, 3, 0x7E}, frames.get(0));
		assertArrayEquals(new byte[] {0x7E, 9, 0x7E}, frames.get(1));
		assertArrayEquals(new byte[] {0x7E, 6, 0x7E}, frames.get(2));
	}

	@Test
	public void windowAndGasAlertOnTheFirstOfEveryThree() {
		// Four frames of each kind give alerts on the 1st and 3rd, so each alert is counted 2
		// times.
		for (int i = 0; i < 4; i++) {
			sensorFrame(0x0B, 4);
			sensorFrame(0x65, 5);
		}
		assertEquals(2, count("Window Opened"));
		assertEquals(2, count("Gas Leak"));
	}

	@Test
	public void aMutedSensorRaisesNothingAndKeepsItsCount() {
		// The one window alert here is raised before muting, so the count stays at 1 after the
		// muted frame.
		sensorFrame(0x0B, 4);
		activity.btnOther[2].performClick();
		activity.btnSetting[0].performClick();
		activity.btnSetting[1].performClick();
		sensorFrame(0x01, 3);
		sensorFrame(0x0B, 4);
		assertEquals(0, count("Motion Detected"));
		assertEquals(1, count("Window Opened"));
		// Index 1 is the window sensor's counter; a frame from a muted sensor leaves it unchanged.
		assertEquals(1, activity.m_iSensorCount[1]);
	}

	/** Presses a device button and checks the frame sent, the button's image and the log line. */
	private void press(int slot, int id, int flag, int cmd, String log) throws Exception {
		activity.btnControl[slot].performClick();
		byte[] frame = frame();
		// A device frame is 22 bytes with 0x7E at both ends; byte 7 holds the item id, byte 9 the
		// flag, and bytes 10 and 11 both hold the command.
		assertEquals(22, frame.length);
		assertEquals(0x7E, frame[0]);
		assertEquals(0x7E, frame[21]);
		assertArrayEquals(new byte[] {(byte) id, (byte) flag, (byte) cmd, (byte) cmd}, new byte[] {frame[7], frame[9], frame[10], frame[11]});
		// The image name is "a" when the slot is on and "b" when it is off, followed by the slot
		// number plus one; for example slot 3 turned on shows "a4".
		String image = (activity.bControl[slot] ? "a" : "b") + (slot + 1);
		assertEquals(drawable(image), shadowOf(activity.btnControl[slot].getBackground()).getCreatedFromResId());
		assertTrue(activity.m_strTextLog.split("\r\n")[0].endsWith("\t" + log));
	}

	/** The next frame that the stand-in received. */
	private byte[] frame() throws InterruptedException {
		String line = received.poll(5, TimeUnit.SECONDS);
		assertNotNull("the stand-in received no frame", line);
		String[] hex = line.split(" ");
		byte[] frame = new byte[hex.length];
		for (int i = 0; i < hex.length; i++)
			frame[i] = (byte) Integer.parseInt(hex[i], 16);
		return frame;
	}

	private int drawable(String name) {
		// Returns 0 when no drawable has that name, and the assertion that uses it then fails.
		return activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
	}

	private void back() {
		// Sends both the down and up events, the way a real key press arrives.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private void feed(byte[]... parts) {
		for (byte[] part : parts)
			for (byte b : part)
				activity.myhouse.onReceive(new byte[] {b}, 1);
	}

	/** A sensor frame as SerialDev hands it on, then the activity's thread runs the alert. */
	private void sensorFrame(int item, int type) {
		// Byte 7 holds the sensor item and byte 9 its type; 0x01/3, 0x0B/4 and 0x65/5 give the
		// motion, window and gas alerts.
		activity.onReceive(new byte[] {0x7E, 0x42, 0, 0, 0x27, 0x27, 0x0C, (byte) item, 1, (byte) type, 1, 1, 0x7E}, 13);
		shadowOf(getMainLooper()).idle();
	}

	private int count(String alert) {
		// The -1 limit keeps trailing empty parts, so an alert at the very end of the log is still
		// counted: n matches give n + 1 parts.
		return activity.m_strTextLog.split("\t" + alert, -1).length - 1;
	}
}
