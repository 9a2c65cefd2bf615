package com.melvivik.musicpromotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.melvivik.musicvaultfree.R;

import org.junit.Test;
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
		assertEquals("http://songhub.example/faq/", shadow.getLastLoadedUrl());

		click(page, "Account");
		click(popup().getContentView(), "Refresh");
		assertEquals(1, shadow.getReloadInvocations());

		shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://songhub.example/faq/");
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
}
