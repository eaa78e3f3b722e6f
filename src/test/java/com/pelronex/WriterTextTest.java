package com.pelronex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import stub.WebServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WriterTextTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Null where a test starts no server, or where it has already stopped one itself.
	 */
	private WebServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Each argument becomes one "idx,position,name" line of the member file the stub reads.
	 */
	private void serve(String... members) throws Exception {
		Path file = tmp.newFile().toPath();
		Files.write(file, Arrays.asList(members));
		server = new WebServer(file);
	}

	/**
	 * Joining the activity's thread before idling the main looper means that anything the thread
	 * posted, such as a toast, has run by the time the asserts look.
	 */
	private WriterText open() throws Exception {
		WriterText activity = Robolectric.buildActivity(WriterText.class).setup().get();
		activity.thread.join();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private AlertDialog chooser() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/**
	 * Polls up to 500 times at 10 ms, about five seconds, idling the looper each time, for toasts
	 * that arrive later than open waits. It returns null if none appears.
	 */
	private String sentToast() throws Exception {
		for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void opensWriterScreen() throws Exception {
		WriterText activity = open();
		assertEquals(activity.getString(R.string.title_writer), activity.getTitle().toString());
		assertTrue(activity.getActionBar().isShowing());
		assertNotNull(activity.findViewById(R.id.recvEdit));
		assertNotNull(activity.findViewById(R.id.recvSearch));
		assertNotNull(activity.findViewById(R.id.contentsEdit));
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertNotNull(menu.findItem(R.id.item1));
		assertNotNull(menu.findItem(R.id.item2));
	}

	@Test
	public void loadsReceiverList() throws Exception {
		// Each member line becomes "[position] name" for display, and its idx is kept at the same
		// index.
		serve("11,Manager,Kim Minsu", "13,Teacher,Lee Jiyoung");
		WriterText activity = open();
		assertArrayEquals(new CharSequence[] {"[Manager] Kim Minsu", "[Teacher] Lee Jiyoung"}, activity.Sequsernames);
		assertArrayEquals(new CharSequence[] {"11", "13"}, activity.Sequseridxs);
	}

	@Test
	public void receiverListFailuresShowToastsAndNoChooser() throws Exception {
		// An empty member file makes the stub answer RESULT_CD 2, which the activity reports as
		// having no receivers.
		serve();
		WriterText activity = open();
		assertEquals(activity.getString(R.string.alt_receiver_nothing), ShadowToast.getTextOfLatestToast());
		// With no server listening, the request fails, and the search button then opens no
		// chooser.
		server.stop();
		server = null;
		activity = open();
		assertEquals(activity.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.recvSearch).performClick();
		assertNull(ShadowAlertDialog.getLatestDialog());
	}

	@Test
	public void parserReadsElementsHoweverTheLinesBreak() {
		// The last USERIDX is split over three lines to show that the joined text is searched, not
		// each line.
		ArrayList<String> xml = new ArrayList<String>(Arrays.asList("<DATA><RESULT_CD>1</RESULT_CD>",
				"<M><USERIDX>11</USERIDX><USERIDX>13</USERIDX></M>", "<USERIDX>", "17", "</USERIDX></DATA>"));
		assertEquals("1", WizSafeParser.xmlParser_String(xml, "<RESULT_CD>"));
		assertEquals(Arrays.asList("11", "13", "17"), WizSafeParser.xmlParser_List(xml, "<USERIDX>"));
		assertNull(WizSafeParser.xmlParser_String(xml, "<POSITION>"));
		assertTrue(WizSafeParser.xmlParser_List(xml, "<POSITION>").isEmpty());
	}

	@Test
	public void choosingReceiversRewritesTheField() throws Exception {
		serve("11,Manager,Kim Minsu", "13,Teacher,Lee Jiyoung");
		WriterText activity = open();
		activity.findViewById(R.id.recvSearch).performClick();
		// The chooser is the same dialog each time, so clicking an item toggles it. Two checked
		// receivers show the first name plus a count of the rest, and unchecking both empties the
		// field.
		shadowOf(chooser()).clickOnItem(0);
		shadowOf(chooser()).clickOnItem(1);
		EditText recv = activity.findViewById(R.id.recvEdit);
		assertEquals("[Manager] Kim Minsu;( " + activity.getString(R.string.alt_receiver_out) + " 1 "
				+ activity.getString(R.string.alt_receiver_number) + ")", recv.getText().toString());
		shadowOf(chooser()).clickOnItem(0);
		shadowOf(chooser()).clickOnItem(1);
		assertEquals("", recv.getText().toString());
	}

	@Test
	public void sendsMessageToChosenReceivers() throws Exception {
		serve("11,Manager,Kim Minsu", "13,Teacher,Lee Jiyoung", "17,Student,Park Seojun");
		WriterText activity = open();
		// Menu item1 opens the same chooser. Items 0 and 2 are idx 11 and 17.
		shadowOf(activity).clickMenuItem(R.id.item1);
		shadowOf(chooser()).clickOnItem(0);
		shadowOf(chooser()).clickOnItem(2);
		((EditText) activity.findViewById(R.id.contentsEdit)).setText("Class starts at nine");
		shadowOf(activity).clickMenuItem(R.id.item2);
		assertEquals(activity.getString(R.string.alt_send_complete), sentToast());
		Map<String, String> message = server.messages.get(0);
		assertEquals("Class starts at nine", message.get("contents"));
		// The trailing ";" is harmless to the stub, since its split on ";" drops the empty last
		// piece and leaves 11 and 17, both known members.
		assertEquals("11;17;", message.get("useridx"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sendWithoutReceiversOrTextIsRefused() throws Exception {
		serve("11,Manager,Kim Minsu");
		WriterText activity = open();
		// With no receivers chosen, send opens the chooser instead of sending.
		shadowOf(activity).clickMenuItem(R.id.item2);
		assertNotNull(chooser());
		shadowOf(chooser()).clickOnItem(0);
		// With a receiver but no text, the send is refused before anything reaches the server, and
		// the activity stays open.
		shadowOf(activity).clickMenuItem(R.id.item2);
		assertEquals(activity.getString(R.string.alt_send_error), sentToast());
		assertTrue(server.messages.isEmpty());
		assertFalse(activity.isFinishing());
	}
}
