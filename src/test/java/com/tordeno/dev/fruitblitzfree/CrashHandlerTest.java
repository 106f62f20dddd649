/*
 * Runs the crash-report activity under Robolectric with a dump written to a temporary file and
 * passed in the dumpPath extra. Submit tests start a local HTTP server on a report folder. They
 * click Submit, poll until the reply's toast appears, then check the saved header and dump files
 * and the state of the buttons and comment field. open must run before any check on dumpFile,
 * since it creates that file.
 */
package com.tordeno.dev.fruitblitzfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import crashserver.CrashReportServer;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The crash-report screen as Android opens it, posting to the server stand-in in stubs/ */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest
{
	/**
	 * Nine bytes mixing a zero, a high byte and a CR LF pair, so a byte-for-byte comparison of the
	 * saved dump catches any text conversion on the way. Its length is the 9 in the expected
	 * reply.
	 */
	private static final byte[] DUMP = { 'M', 'D', 'M', 'P', 0, (byte) 0xff, '\r', '\n', 7 };

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File dumpFile;

	/**
	 * Writes the dump to a fresh temp file and remembers it in dumpFile for later checks. It then
	 * takes the activity through create, start and resume with that path in the intent.
	 */
	private CrashHandler open(byte[] dump) throws Exception
	{
		dumpFile = folder.newFile();
		Files.write(dumpFile.toPath(), dump);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CrashHandler.class).putExtra("dumpPath", dumpFile.getPath());
		return Robolectric.buildActivity(CrashHandler.class, intent).setup().get();
	}

	/** Submits and waits for the answer's message */
	private String submit(CrashHandler screen) throws Exception
	{
		screen.findViewById(R.id.submit).performClick();
		// Polls at most 200 times, 50 ms apart (about 10 seconds). Each pass runs queued
		// main-looper tasks so the reply can post its toast.
		for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void theScreenShowsItsTitleACommentFieldAndItsButtons() throws Exception
	{
		CrashHandler screen = open(DUMP);

		assertEquals("Crash report", screen.getTitle().toString());
		assertTrue(screen.findViewById(R.id.comment) instanceof EditText);
		assertEquals("Submit", ((Button) screen.findViewById(R.id.submit)).getText().toString());
		assertEquals("Close", ((Button) screen.findViewById(R.id.close)).getText().toString());
	}

	@Test
	public void submitPostsTheReportAndShowsTheServersMessage() throws Exception
	{
		// A fresh folder makes this the first report, since the server picks the first unused
		// report-N number, which is 1 here.
		File reports = folder.newFolder();
		HttpServer server = CrashReportServer.start(reports);
		try
		{
			CrashHandler screen = open(DUMP);
			((EditText) screen.findViewById(R.id.comment)).setText("It said \"boom\"\nthen C:\\quit");

			// The comment holds quotes, a newline and a backslash. The header read back must have
			// the newline turned into a space and keep the quotes and backslash intact.
			assertEquals("Report 1 received (9 bytes)", submit(screen));
			// After a successful reply the Submit button is hidden.
			assertEquals(View.GONE, screen.findViewById(R.id.submit).getVisibility());
			assertArrayEquals(DUMP, Files.readAllBytes(new File(reports, "report-1.dump").toPath()));
			// The header part must be valid JSON that also carries the app's version name, version
			// code and package.
			JSONObject header = new JSONObject(new String(Files.readAllBytes(new File(reports, "report-1.json").toPath())));
			assertEquals("It said \"boom\" then C:\\quit", header.getString("comment"));
			assertEquals("1.0", header.getString("version_name"));
			assertEquals(1, header.getInt("version_code"));
			assertEquals("com.tordeno.dev.fruitblitzfree", header.getString("package"));
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void anErrorAnswerSaysSoAndGivesTheFieldsBack() throws Exception
	{
		// a folder that is a file: the server can't save the report and answers with an error
		HttpServer server = CrashReportServer.start(folder.newFile());
		try
		{
			CrashHandler screen = open(DUMP);

			// On an error reply the Submit button and comment field are enabled again and Submit
			// stays visible, so the report can be sent again.
			assertEquals("Failed to submit report.", submit(screen));
			assertTrue(screen.findViewById(R.id.submit).isEnabled());
			assertTrue(screen.findViewById(R.id.comment).isEnabled());
			assertEquals(View.VISIBLE, screen.findViewById(R.id.submit).getVisibility());
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void closeDeletesTheDumpAndAnEmptyDumpClosesWithoutPosting() throws Exception
	{
		CrashHandler screen = open(DUMP);
		// Close must delete the dump file and finish the activity.
		screen.findViewById(R.id.close).performClick();
		assertFalse(dumpFile.exists());
		assertTrue(screen.isFinishing());

		// With a zero-length dump, Submit finishes the activity at once and leaves the button
		// enabled.
		CrashHandler empty = open(new byte[0]);
		empty.findViewById(R.id.submit).performClick();
		assertTrue(empty.isFinishing());
		assertTrue("nothing is posted", empty.findViewById(R.id.submit).isEnabled());
	}
}
