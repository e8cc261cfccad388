package com.selretec.travelloadv3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.selretec.travelloadv3.activity.MainActivity;
import com.selretec.travelloadv3.localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README), not part of the test suite: starts the local backend, launches the
 * app as a new user, prints the texts of the visible screen and writes target/start.png.
 * Run it with {@code mvn -B test -Dtest=StartRun}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartRun {

	private static void clearDisappearingChildren(View view) {
		if (view instanceof ViewGroup) {
			((ViewGroup) view).clearDisappearingChildren();
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				clearDisappearingChildren(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	@Test
	public void start() throws Exception {
		LocalServer server = AppDriver.startServer();
		try {
			MainActivity main = AppDriver.start(AppDriver.launcherIntent());
			View root = main.getWindow().getDecorView();
			System.out.println("=== visible texts ===");
			for (String text : AppDriver.visibleTexts(root)) {
				System.out.println(text);
			}
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			// A replaced screen is drawn until its exit animation has run in frames that a
			// manual draw does not advance; the picture shows the screen as it stands.
			clearDisappearingChildren(root);
			root.draw(new Canvas(bitmap));
			File png = new File("target/start.png");
			png.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("=== screenshot: " + png.getAbsolutePath() + " ===");
		} finally {
			server.stop();
		}
	}
}
