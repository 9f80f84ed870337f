/*
 * Drives the news app's vote flow under Robolectric against a local NewsServer that setUp starts
 * and tearDown stops for each test. Every test goes through openVoteCategory, which walks from the
 * home list to the summary screen of the vote category and keeps that screen's controller in
 * summary. openVote then touches the summary page to launch the vote screen for article w0001. The
 * tests check the countdown, the yes-and-email path with what the server stores, a back press that
 * skips the vote, and the drawn result chart with its share texts.
 */
package com.weltadex.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aphidmobile.flip.FlipViewController;
import com.weltadex.news.data.NewsContentProvider;
import com.weltadex.news.tools.AppSettings;
import com.weltadex.news.view.HomeActivity;
import com.weltadex.news.view.SummaryActivity;
import com.weltadex.news.view.VoteActivity;
import com.weltadex.news.view.adapter.VoteResultAdapter;
import com.weltadex.news.view.fragment.Vote2Fragment;
import com.weltadex.news.view.fragment.Vote3Fragment;
import com.weltadex.news.view.ui.ChartView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import server.NewsServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE-w360dp-h640dp")
public class VoteTest {

	private NewsServer server;
	/**
	 * Controller of the summary screen opened by openVoteCategory, kept so a test can drive that
	 * screen's lifecycle after the vote screen finishes.
	 */
	private ActivityController<SummaryActivity> summary;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
		TestSupport.registerBilling();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Opens the vote category from the home screen, as a tap on its row does. */
	private SummaryActivity openVoteCategory() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = (ListView) home.findViewById(android.R.id.list);
		// Waits until the cursor holds at least one row besides headers and footers, because the
		// scan below starts reading at the first position after the headers.
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
		int pos = list.getHeaderViewsCount();
		// Walks forward until a row's c_id column is VOTE; the loop stops only on such a row, so
		// the server's category list must contain it.
		for (Cursor c; !"VOTE".equals((c = (Cursor) list.getItemAtPosition(pos)).getString(c.getColumnIndex("c_id")));) {
			pos++;
		}
		// The click passes the adapter's own view for that row, as a tap would; the home screen
		// then starts the summary screen, and that intent is replayed into a new controller.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, 0);
		summary = Robolectric.buildActivity(SummaryActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		FlipViewController flip = flip(summary.get());
		// Page content arrives asynchronously, so callers can rely on a selected page once this
		// returns.
		TestSupport.waitFor(() -> flip.getSelectedView() != null);
		return summary.get();
	}

	private static FlipViewController flip(SummaryActivity summary) {
		// The flip view is the first child of the summary_fragment container; the cast fails if
		// the layout puts anything else there.
		return (FlipViewController) ((ViewGroup) summary.findViewById(R.id.summary_fragment)).getChildAt(0);
	}

	/** The first touch on the page of an open vote. */
	private VoteActivity openVote() throws Exception {
		SummaryActivity summary = openVoteCategory();
		long t = SystemClock.uptimeMillis();
		// Only a down event at (50, 50) is sent, and the vote screen must already be started by
		// the next line; both event times come from uptimeMillis so the event counts as current.
		flip(summary).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		Intent vote = shadowOf(summary).getNextStartedActivity();
		assertEquals(VoteActivity.class.getName(), vote.getComponent().getClassName());
		// w0001 is the article the vote page shows; the server records and share links checked
		// later use the same id.
		assertEquals("w0001", vote.getStringExtra("articleId"));
		return Robolectric.buildActivity(VoteActivity.class, vote).setup().get();
	}

	@Test
	public void openVoteOpensTheVoteScreen() throws Exception {
		VoteActivity vote = openVote();
		// Two seconds lets the screen load the question and start its countdown before either is
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(vote.isFinishing());
		assertTrue(TestSupport.texts(vote).contains("Soll der Sonntag autofrei werden?"));
		// the countdown shows the hours left until the vote ends
		long hours = (vote.getIntent().getLongExtra("voteend", 0) - System.currentTimeMillis()) / 3600000;
		String countdown = ((TextView) vote.findViewById(R.id.countdown)).getText().toString();
		// Compared as doubles within one hour, because the screen and the test read the clock at
		// different moments: the test's integer division turns 2.9999 hours into 2, while the
		// screen, a moment earlier, may show 3.
		assertEquals(hours, Long.parseLong(countdown.substring(0, countdown.indexOf(':'))), 1);
	}

	@Test
	public void yesWithEmailSavesTheAnswerAndShowsTheShareStep() throws Exception {
		VoteActivity vote = openVote();
		vote.findViewById(R.id.positiveButton).performClick();
		// Yes leads to the email step, shown as Vote2Fragment in the content container.
		TestSupport.waitFor(() -> vote.getSupportFragmentManager().findFragmentById(R.id.content) instanceof Vote2Fragment);
		EditText email = (EditText) vote.findViewById(R.id.email);
		email.setText("nobody@");
		// IME_ACTION_DONE submits as the keyboard's done key would; an address without a domain
		// must be refused with the validation toast.
		email.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(vote.getString(R.string.validation_email), ShadowToast.getTextOfLatestToast());
		email.setText("leser@example.org");
		email.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The access token the app stored identifies this device's user record on the test server.
		String token = new AppSettings(vote).getAccessToken();
		TestSupport.waitFor(() -> server.user(token).votes.containsKey("w0001"));
		// A yes answer is stored on the server as 0 for the article.
		assertEquals(Long.valueOf(0), server.user(token).votes.get("w0001"));
		assertEquals("leser@example.org", server.user(token).email);
		// Vote3Fragment is the share step that follows the saved answer.
		TestSupport.waitFor(() -> vote.getSupportFragmentManager().findFragmentById(R.id.content) instanceof Vote3Fragment);
		TestSupport.registerShareApps();
		// the answered step's view is still in the window: the share step's own button
		vote.getSupportFragmentManager().findFragmentById(R.id.content).getView().findViewById(R.id.positiveButton).performClick();
		// The mail text carries the question and a vote link built from the test server's port and
		// the article id.
		assertEquals("Abstimmung: Soll der Sonntag autofrei werden? Stimm ab: http://localhost:" + TestSupport.PORT + "/v/w0001",
				TestSupport.mailBody(shadowOf(vote).getNextStartedActivityForResult().intent));
	}

	@Test
	public void backCountsASkippedVoteAndTheSummaryMayBeLeftRightAfter() throws Exception {
		VoteActivity vote = openVote();
		// Back on the vote screen counts as skipping the vote, not just closing it.
		vote.onBackPressed();
		assertEquals(1, new AppSettings(vote).getSkippedVotes());
		try (Cursor c = vote.getContentResolver().query(NewsContentProvider.getUri(vote, "articles"), new String[] { "a_myvote" }, "a_id=?", new String[] { "w0001" }, null)) {
			assertTrue(c.moveToFirst());
			// A skipped vote is recorded locally as -2 in the article's a_myvote column.
			assertEquals(-2, c.getInt(0));
		}
		assertTrue(vote.isFinishing());
		// back on the summary, which is left before it reloads the vote
		summary.pause().resume().pause().stop().destroy();
		// Idling after destroy runs whatever the summary posted while resumed; the test passes
		// only if that work does not fail on the destroyed screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * NATIVE graphics mode makes Canvas drawing produce real pixels, which the colour scan below
	 * needs.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void resultPageDrawsTheTallyAndSharesIt() throws Exception {
		SummaryActivity summary = openVoteCategory();
		// Three seconds lets the result page load its tally before the chart is drawn.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		View page = flip(summary).getSelectedView();
		// The page's tag is the adapter's view holder, which gives direct access to the chart.
		ChartView chart = ((VoteResultAdapter.Holder) page.getTag()).chart;
		Bitmap b = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
		chart.draw(new Canvas(b));
		// yes bar in 0xc0c0c0c0, no bar in 0xc0c80a14: 6 of 10 votes and 4 of 10
		int[] yes = extent(b, 0xc0c0c0c0), no = extent(b, 0xc0c80a14);
		// Assumes equal margins on both sides and takes the yes bar's first column as the left
		// one: on a 600-pixel bitmap with the bar starting at column 20 the span is 560, so yes
		// should cover about 336 columns and no about 224, within 3 for edges and rounding.
		float span = b.getWidth() - 2 * yes[0];
		assertEquals(0.6 * span, yes[1] - yes[0], 3);
		assertEquals(0.4 * span, no[1] - no[0], 3);

		TestSupport.registerShareApps();
		page.findViewById(R.id.sharingButton).performClick();
		Intent chooser = shadowOf(summary).getNextStartedActivityForResult().intent;
		// The chooser's first initial intent is the plain text share, whose wording differs from
		// the mail body checked next.
		Intent notes = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		String link = "http://localhost:" + TestSupport.PORT + "/r/w0001";
		assertEquals("Soll der Sonntag autofrei werden? Ergebnis: " + link, notes.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Ergebnis der Abstimmung: Soll der Sonntag autofrei werden? Zum Ergebnis: " + link, TestSupport.mailBody(chooser));
	}

	/** First and last column holding the colour (give or take rounding). */
	private static int[] extent(Bitmap b, int color) {
		// -1 means no match yet; both entries stay -1 if the colour never appears.
		int[] e = { -1, -1 };
		for (int x = 0; x < b.getWidth(); x++) {
			for (int y = 0; y < b.getHeight(); y++) {
				int p = b.getPixel(x, y);
				// Alpha must match exactly while red, green and blue may differ by up to 8 in
				// total, so anti-aliased edges still count: a pixel off by 2 in each channel
				// matches, one off by 3 in each does not.
				if (Color.alpha(p) == Color.alpha(color) && Math.abs(Color.red(p) - Color.red(color)) + Math.abs(Color.green(p) - Color.green(color)) + Math.abs(Color.blue(p) - Color.blue(color)) < 9) {
					// Columns are scanned left to right, so the first match fixes e[0] and each
					// later match moves e[1].
					e[0] = e[0] < 0 ? x : e[0];
					e[1] = x;
				}
			}
		}
		return e;
	}
}
