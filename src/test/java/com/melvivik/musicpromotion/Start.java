package com.melvivik.musicpromotion;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvivik.musicvaultfree.R;

import org.junit.Test;

// The start: launches the app in Robolectric, waits for the news ticker from the backend
// replacement and prints what the main screen shows.
public class Start extends AppTest {

	@Test
	public void launch() throws Exception {
		MainMenu main = launch(MainMenu.class);
		TextView ticker = (TextView) main.findViewById(R.id.newsticker);
		waitFor(() -> !"Loading...".contentEquals(ticker.getText()));
		System.out.println("Main screen:");
		print(main.getWindow().getDecorView());
		assertEquals("Welcome! New songs are added every week, submit yours from the main menu.", ticker.getText().toString());
		assertEquals(View.GONE, MainMenu.ll2.getVisibility());
	}

	static void print(View view) {
		if (!view.isShown())
			return;
		if (view instanceof TextView)
			System.out.println("  [" + ((TextView) view).getText() + "]");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
