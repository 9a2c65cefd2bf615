package com.melvivik.musicpromotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvivik.musicvaultfree.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

// The FAQ page and the ad wall.
public class WebPagesTest extends AppTest {

	@Test
	public void faqLoadsReloadsAndSendsOtherLinksOutside() throws Exception {
		MainMenu main = launch(MainMenu.class);
		click(main, "FAQ");
		faq page = next(main, faq.class);
		WebView web = (WebView) page.findViewById(R.id.webview);
		ShadowWebView shadow = shadowOf(web);
		assertEquals("https://songhub.example/faq/", shadow.getLastLoadedUrl());

		click(page, "Account");
		click(popup().getContentView(), "Refresh");
		assertEquals(1, shadow.getReloadInvocations());

		shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://songhub.example/faq/");
		assertNull(shadowOf(page).getNextStartedActivity());
		shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://elsewhere.example/");
		Intent outside = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("http://elsewhere.example/", outside.getDataString());
	}

	@Test
	public void adWallCloseOpensTheScreenItsClassNames() throws Exception {
		MainMenu main = launch(MainMenu.class);
		click(main, "Radio");
		AppWall wall = next(main, AppWall.class);
		click(wall, "Close");
		next(wall, Radio.class);

		loggedIn("ann");
		main = launch(MainMenu.class);
		click(main, "Favorites");
		wall = next(main, AppWall.class);
		WebView web = (WebView) wall.findViewById(R.id.webview);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://apps.example/app");
		assertEquals("http://apps.example/app", shadowOf(wall).getNextStartedActivity().getDataString());
		click(wall, "Close");
		next(wall, Favorites.class);
	}

	@Test
	public void aNetworkThatIsNotConnectedCountsAsNone() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		Activity wall = launch(AppWall.class);
		assertEquals("This app requires an internet connection", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		Activity page = launch(faq.class);
		assertEquals("This app requires an internet connection", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf((WebView) wall.findViewById(R.id.webview)).getLastLoadedUrl());
		assertNull(shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void aPageThatLoadsAgainKeepsOneLoadingDialogApartFromSearch() {
		for (Activity page : new Activity[] { launch(AppWall.class), launch(faq.class) }) {
			WebView web = (WebView) page.findViewById(R.id.webview);
			WebViewClient client = shadowOf(web).getWebViewClient();
			client.onPageStarted(web, "https://songhub.example/faq/", null);
			click(page, "Search");
			Dialog search = ShadowDialog.getLatestDialog();
			// a redirect starts the load again
			client.onPageStarted(web, "https://songhub.example/faq/", null);
			client.onPageFinished(web, "https://songhub.example/faq/");
			assertTrue(search.isShowing());
			search.dismiss();
			noDialogShows();
		}
	}
}
