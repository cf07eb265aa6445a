/*
 * Robolectric tests that write a tab-separated rules file to the SD card path, launch
 * AdvancedIntentFilterActivity with a VIEW intent for LINK, and then check what it started, copied
 * to the clipboard or toasted. Rule columns as used here are label, package, class, pattern and
 * optional replacement.
 */
package cx.fam.lukewarm.android.advancedintentfilter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.net.Uri;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AdvancedIntentFilterActivityTest {
	static final String LINK = "http://x.org/a/42";
	/**
	 * Fills the package and class columns of a rule with the activity itself, so a rule can target
	 * an installed component.
	 */
	static final String SELF = "\tcx.fam.lukewarm.android.advancedintentfilter\t" + AdvancedIntentFilterActivity.class.getName() + "\t";

	Activity open(String rules) throws Exception {
		File file = new File("/mnt/sdcard/AdvancedIntentFilter.tsv");
		file.getParentFile().mkdirs();
		// Deleting first keeps rules from an earlier test from leaking in; with null rules no file
		// exists.
		file.delete();
		if (rules != null) Files.writeString(file.toPath(), rules);
		return Robolectric.buildActivity(AdvancedIntentFilterActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(LINK))).create().get();
	}

	Intent started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void routesLinkToFirstMatchingInstalledApp() throws Exception {
		// With this on, starting an uninstalled component fails, so the no.app rule is passed over
		// and the Self rule is used.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Activity activity = open("Gone\tno.app\tno.app.Main\tx\nSelf" + SELF + "a/(\\d+)\tb?id=$1\n");
		assertEquals("http://x.org/b?id=42", started(activity).getDataString());
		assertTrue(activity.isFinishing());
		// Uppercase X.ORG still matches, and with no replacement column the link passes through
		// unchanged.
		assertEquals(LINK, started(open("Self" + SELF + "X.ORG\n")).getDataString());
	}

	@Test
	public void emptyPackageOffersChooser() throws Exception {
		Intent chooser = started(open("Pick\t\t\tx\n"));
		assertEquals("Pick", chooser.getStringExtra(Intent.EXTRA_TITLE));
		assertEquals(LINK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
		// Pattern 42 with replacement b turns /a/42 into /a/b, even without a trailing newline.
		assertEquals("http://x.org/a/b", ((Intent) started(open("P\t\t\t42\tb")).getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
	}

	@Test
	public void unmatchedLinkCopiesSkeletonOfOtherHandlers() throws Exception {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataScheme("http");
		ComponentName web = new ComponentName("web", "Main");
		pm.addActivityIfNotPresent(web);
		pm.addIntentFilterForActivity(web, filter);
		// Each other handler gives a line of label, package, class, the link and an empty
		// replacement.
		assertEquals("Main\tweb\tMain\t" + LINK + "\t\n", open("Self" + SELF + "y\n").getSystemService(ClipboardManager.class).getText());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No rule matched."));
	}

	@Test
	public void missingRulesFileToastsThenMakesSkeleton() throws Exception {
		open(null);
		// The read failure is toasted first, and the no-match path still runs afterwards.
		assertTrue(ShadowToast.showedToast("Failed to read /mnt/sdcard/AdvancedIntentFilter.tsv"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No rule matched."));
	}
}
