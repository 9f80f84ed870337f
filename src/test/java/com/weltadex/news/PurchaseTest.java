/*
 * Tests purchase flows from the home screen's category list with BillingServiceStandIn registered
 * through TestSupport. setUp launches HomeActivity, takes its CategoryListFragment from
 * android.R.id.content and waits until the Politik row appears. dialogShowing waits for the latest
 * dialog to be showing and to contain a given text. The tests press dialog buttons or list items,
 * then check premium and purchase state in AppSettings or on the server. tearDown resets the
 * billing class's static paid flag and owned set so they do not carry over into the next test.
 */
package com.weltadex.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.weltadex.news.tools.AppSettings;
import com.weltadex.news.view.HomeActivity;
import com.weltadex.news.view.fragment.CategoryListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import server.NewsServer;

/** Purchases from the home screen on the unpaid billing stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class PurchaseTest {

	private NewsServer server;
	private HomeActivity home;
	private CategoryListFragment list;
	private AppSettings settings;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
		TestSupport.registerBilling();
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		list = (CategoryListFragment) home.getSupportFragmentManager().findFragmentById(android.R.id.content);
		settings = new AppSettings(home);
		// The Politik row shows that the first load has filled the list.
		TestSupport.waitFor(() -> row("Politik") >= 0);
	}

	@After
	public void tearDown() {
		server.stop();
		BillingServiceStandIn.paid = false;
		BillingServiceStandIn.owned.clear();
	}

	/** The raw list position of the category row with that name, or -1. */
	private int row(String name) {
		ListView view = list.getListView();
		for (int i = 0; i < view.getCount(); i++) {
			Object item = view.getItemAtPosition(i);
			// Only cursor items hold category rows, so headers and footers are skipped.
			if (item instanceof Cursor && name.equals(((Cursor) item).getString(((Cursor) item).getColumnIndex("c_name")))) {
				return i;
			}
		}
		return -1;
	}

	private AlertDialog dialogShowing(String text) throws Exception {
		// The dialog must be both the latest and showing, and its texts must contain the given
		// string.
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& TestSupport.texts(ShadowDialog.getLatestDialog()).toString().contains(text));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** With three searches, the search row asks for the upgrade. */
	private AlertDialog offerThirdSearch() throws Exception {
		for (String search : new String[] { "Klimapaket", "Hamburg", "Oper" }) {
			// Adds each search directly through the fragment and waits for its row before adding
			// the next.
			list.onSearchChanged(search, null);
			TestSupport.waitFor(() -> row(search) >= 0);
		}
		// With three searches already stored, the search row offers the upgrade instead of opening
		// the input.
		home.findViewById(R.id.search_row).performClick();
		return dialogShowing(home.getString(R.string.buy));
	}

	@Test
	public void thirdSearchBuyEndsUnpaid() throws Exception {
		offerThirdSearch().getButton(Dialog.BUTTON_POSITIVE).performClick();
		// Matches only the first ten characters of the error message formatted with "1".
		dialogShowing(home.getString(R.string.inAppBillingError, "1").substring(0, 10));
		assertFalse(settings.isPremium());
	}

	@Test
	public void thirdSearchRecommendGrantsTheUpgrade() throws Exception {
		// Registers share apps so the recommend chooser has targets.
		TestSupport.registerShareApps();
		offerThirdSearch().getButton(Dialog.BUTTON_NEUTRAL).performClick();
		TestSupport.waitFor(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
		Intent chooser = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals("Ich lese meine Nachrichten mit Weltadex News.", TestSupport.mailBody(chooser));
		// A completed share grants premium through the server.
		shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, null);
		String token = settings.getAccessToken();
		// The server stores premium level 3 for this user.
		TestSupport.waitFor(() -> server.user(token).premium == 3);
		assertTrue(settings.isPremium());
	}

	@Test
	public void premiumCategoryOffersTheServersSkusAndEndsUnpaid() throws Exception {
		ListView view = list.getListView();
		int exclusive = row("Exklusiv");
		view.performItemClick(null, exclusive, view.getItemIdAtPosition(exclusive));
		// The neutral button of the premium dialog leads to the list of products the server
		// offers.
		dialogShowing(home.getString(R.string.premium_content_no)).getButton(Dialog.BUTTON_NEUTRAL).performClick();
		AlertDialog skus = dialogShowing("simply.unlimited");
		// Chooses the first product.
		skus.getListView().performItemClick(null, 0, 0);
		dialogShowing(home.getString(R.string.inAppBillingError, "1").substring(0, 10));
		// Nothing is stored as an in-app purchase.
		assertNull(settings.getInAppPurchase());
	}

	/** The billing key is not made, so even a paid answer from the store is refused. */
	@Test
	public void paidAnswerWithoutValidSignatureIsRefused() throws Exception {
		// Makes the billing class answer as if the purchase were paid.
		BillingServiceStandIn.paid = true;
		ListView view = list.getListView();
		int exclusive = row("Exklusiv");
		view.performItemClick(null, exclusive, view.getItemIdAtPosition(exclusive));
		dialogShowing(home.getString(R.string.premium_content_no)).getButton(Dialog.BUTTON_NEUTRAL).performClick();
		dialogShowing("simply.unlimited").getListView().performItemClick(null, 0, 0);
		// The purchase goes out as an intent sender request, and its fill-in intent carries the
		// store's answer.
		TestSupport.waitFor(() -> shadowOf(home).getLastIntentSenderRequest() != null);
		Intent answer = shadowOf(home).getLastIntentSenderRequest().fillInIntent;
		assertNotNull(answer);
		// Delivers the answer as a result with request code 1565.
		shadowOf(home).callOnActivityResult(1565, Activity.RESULT_OK, answer);
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
		// The refused answer stores no purchase and forces no reload.
		assertNull(settings.getInAppPurchase());
		assertFalse(settings.isForceReload());
	}
}
