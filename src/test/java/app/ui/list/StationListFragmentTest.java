package app.ui.list;

import static app.ui.list.DayFragmentTest.assertToastAndProgress;
import static app.ui.list.DayFragmentTest.rows;
import static app.ui.list.DayFragmentTest.tap;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import co.fennofen.pit.norrolia.AppHost;
import co.fennofen.pit.norrolia.R;
import co.fennofen.pit.norrolia.activities.MainActivity;
import co.fennofen.pit.norrolia.helper.AppState;
import co.fennofen.pit.norrolia.musicplayer.MediaplayerActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class StationListFragmentTest {

    @Test
    public void stationsListUnderFileHeadersAndATapPlaysOne() throws Exception {
        MainActivity main = AppHost.launchMain();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_station));
        assertEquals(Arrays.asList(
                "Quality: 256k.pls",
                "Roller Radio Country: Netherlands|Nodal - Split Step|http://bda.stream.example/stations/roller-256.mp3",
                "Amen Central Country: Canada|Tessa Grey - Breakbeat Vault|http://bda.stream.example/stations/amen-256.mp3",
                "Quality: 64k.pls",
                "Roller Radio Mobile Country: Netherlands|Nodal - Split Step|http://bda.stream.example/stations/roller-64.aac",
                "Amen Central Mobile Country: Canada|Tessa Grey - Breakbeat Vault|http://bda.stream.example/stations/amen-64.aac"),
                rows(main));
        tap(main, "Quality: 64k.pls");
        tap(main, "Amen Central Country");
        MediaplayerActivity player = RadioFragmentTest.player(main);
        assertEquals("livestream", AppState.getInstance().getSource());
        assertEquals("http://bda.stream.example/stations/amen-256.mp3", AppState.getInstance().getExtraInfo());
        assertEquals("Tessa Grey - Breakbeat Vault", ((TextView) player.findViewById(R.id.streamday)).getText().toString());
    }

    @Test
    public void failedStationRequestToastsAndHidesTheProgressBarAMalformedAnswerKeepsIt() throws Exception {
        DayFragmentTest.withProxy(false, proxy -> {
            MainActivity main = AppHost.launchMain();
            main.onOptionsItemSelected(new RoboMenuItem(R.id.action_station));
            assertToastAndProgress(main, R.string.TEXT_9);
        });
        ShadowToast.reset();
        DayFragmentTest.cached(StationListFragment.stationsUrl, "{\"data\":[{\"file\":\"256k.pls\",\"name\":\"Roller Radio\"}]}");
        MainActivity main = AppHost.launchMain();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_station));
        assertToastAndProgress(main, R.string.TEXT_8);
    }

    @Test
    public void theStationListTellsOnlyItsHost() {
        AppHost.freshProcess();
        MainActivity main = AppHost.launchMain();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_station));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_station));
        assertEquals(Arrays.asList(main), AppHost.listeners());
    }

    @Test
    public void anAnswerAfterLeavingTheStationListIsDropped() throws Exception {
        DayFragmentTest.leaveBeforeTheAnswer(main -> {
            main.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_station));
            main.get().onBackPressed();
        });
    }
}
