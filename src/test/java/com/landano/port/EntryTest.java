/*
 * Checks the notice toast that appears after MainActivity resumes with window focus, while the
 * update check fails and logs under the PORTSITE tag. It is not shown at 600 ms and is shown by
 * 800 ms. A later pause and resume logs the check again but adds no toast. Losing focus suppresses
 * it, and a pause before it is due lets the next resume schedule it again.
 */
package com.landano.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.landano.stubs.HostStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Entry's notice on MainActivity's resume, behind the update check that can't reach its server. */
@RunWith(RobolectricTestRunner.class)
public class EntryTest {
    /**
     * Compared verbatim with the toast text.
     */
    private static final String NOTICE = "PORTSITE.EXAMPLE";

    @Test
    public void noticeShowsOnceAfterFocusDespiteTheFailedUpdateCheck() {
        Launched app = new Launched();
        HostStart.idle(600);
        assertFalse(ShadowToast.showedToast(NOTICE));
        HostStart.idle(200);
        assertEquals(NOTICE, ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowLog.getLogsForTag("PORTSITE").get(0).msg.startsWith("Update check unavailable"));
        int shown = ShadowToast.shownToastCount();
        // The second resume repeats the update check, giving two log lines, but the toast count
        // stays the same.
        app.controller.pause().resume();
        HostStart.idle(7000);
        assertEquals(2, ShadowLog.getLogsForTag("PORTSITE").size());
        assertEquals(shown, ShadowToast.shownToastCount());
    }

    @Test
    public void noNoticeWithoutFocus() {
        // Launch gives the window focus, so focus is taken away again right after.
        new Launched().controller.windowFocusChanged(false);
        HostStart.idle(7000);
        assertFalse(ShadowToast.showedToast(NOTICE));
    }

    @Test
    public void pauseBeforeTheNoticeLetsTheNextResumeScheduleIt() {
        Launched app = new Launched();
        HostStart.idle(300);
        // At 300 ms the notice is not yet due, so this pause drops it.
        app.controller.pause();
        HostStart.idle(2000);
        assertFalse(ShadowToast.showedToast(NOTICE));
        app.controller.resume();
        HostStart.idle(800);
        assertTrue(ShadowToast.showedToast(NOTICE));
    }
}
