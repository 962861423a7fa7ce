/*
 * Adds the checks for screens whose track list holds a playlist file, building on ScreenJobsTest's
 * host. It reads the manager's STATUS preference and the saved <screen>_playlist.json file. The
 * rows must show the expanded Evening Walk at index 3 after the first open, after a refresh, after
 * a refresh during playback, and after reopening from the saved file.
 */
package com.TalleTra.Song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MenuItem;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The jobs of a screen whose track list holds a playlist file, which is expanded, saved and loaded back. */
public abstract class ExpandableScreenJobsTest extends ScreenJobsTest {
	String status() {
		// Gives an empty string while the manager has written no status.
		return host.app.getSharedPreferences("com.TalleTra.Song." + screen() + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", "");
	}

	File savedFile() {
		return host.app.getFileStreamPath(screen() + "_playlist.json");
	}

	@Test
	public void theFirstOpenExpandsThePlaylistFileAndSavesTheResult() {
		assertTrue(host.rows().contains("3: Evening Walk |"));
		assertFalse(host.rows().contains("Evening Mix"));
		assertEquals("SAVED", status());
		assertTrue(savedFile().length() > 0);
	}

	@Test
	public void refreshExpandsAgainWithItsSpinner() {
		MenuItem refresh = ((android.support.v7.widget.Toolbar) host.activity().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		// Deleting the file first shows that the refresh writes it again.
		savedFile().delete();
		host.activity().onOptionsItemSelected(refresh);
		// The refresh item's action view stays expanded, as a spinner, until the expansion
		// finishes.
		assertTrue(refresh.isActionViewExpanded());
		host.pump();
		assertFalse(refresh.isActionViewExpanded());
		assertTrue(host.rows().contains("3: Evening Walk |"));
		assertTrue(savedFile().exists());
	}

	@Test
	public void aRefreshWhileATrackPlaysKeepsItCurrent() {
		host.tap(1);
		host.menu(R.id.refresh);
		host.pump();
		assertTrue(host.rows(), host.rows().contains("1: \u25B6 River Song"));
		host.press(R.id.next);
		assertEquals("Untagged Tune", service().getNowPlayingText());
	}

	@Test
	public void reopeningWithinADayLoadsTheSavedFile() throws Exception {
		host.screen.pause().stop().destroy();
		host.pump();
		String saved = new String(Files.readAllBytes(savedFile().toPath()), StandardCharsets.UTF_8);
		// Changing the title on disk proves that the reopened screen read the file instead of
		// expanding again.
		Files.write(savedFile().toPath(), saved.replace("\"Evening Walk\"", "\"Evening Walk, as saved\"").getBytes(StandardCharsets.UTF_8));
		host.launch(screen());
		assertTrue(host.rows(), host.rows().contains("3: Evening Walk, as saved |"));
	}
}
