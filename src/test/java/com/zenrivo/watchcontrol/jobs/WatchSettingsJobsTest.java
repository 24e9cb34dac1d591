package com.zenrivo.watchcontrol.jobs;

import static org.junit.Assert.assertEquals;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.ui.WatchSettingsActivityNew;
import com.zenrivo.watchcontrol.utils.CommonUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Issue 11: the watch settings (find, location frequency, auto answer, quiet and sleep periods, diagnostics). */
public class WatchSettingsJobsTest extends JobTest {

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private void openSettings(String phone) {
        login(phone, "Secret12");
        await(5000, () -> CommonUtil.getCurrentWatchOnline() != 0);
        fromDrawer("leftdrawer_watch_settings_layout");
        await(3000, () -> showing(WatchSettingsActivityNew.class));
    }

    @Test
    public void findWatchRingsIt() throws Exception {
        openSettings(boundUser("Secret12"));
        host.tap("find_watch");
        await(5000, () -> server.watch("860351401").getRings() == 1);
    }

    @Test
    public void findWatchOfflineIsRefused() throws Exception {
        String phone = boundUser("Secret12");
        server.watch("860351401").switchOff();
        openSettings(phone);
        host.tap("find_watch");
        assertEquals(text(R.string.current_watch_unavailable), host.latestToast());
        assertEquals(0, server.watch("860351401").getRings());
    }
}
