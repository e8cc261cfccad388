package com.selretec.travelloadv3.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

/** F4: a shared reservation is checked before it is imported. */
@RunWith(RobolectricTestRunner.class)
public class TLImportHandlerTest {

	private String error;

	private void handle(String json) {
		Intent intent = new Intent(Intent.ACTION_SEND).setType(TLImportHandler.MIME_TYPE_JSON);
		if (json != null) {
			intent.putExtra(Intent.EXTRA_TEXT, Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE));
		}
		new TLImportHandler(RuntimeEnvironment.getApplication(), msg -> error = msg).handleData(intent);
	}

	@Test
	public void completeReservationIsAccepted() {
		handle("{\"provider\":\"rail\",\"id\":\"X1?>\",\"resdate\":\"2026-12-24\"}");
		assertNull(error);
	}

	@Test
	public void missingKeyOrDataIsReported() {
		handle("{\"provider\":\"rail\",\"id\":\"X1\"}");
		assertEquals("Error while handling imported data", error);
		error = null;
		handle(null);
		assertEquals("Error while handling imported data", error);
	}
}
