/*
 * Tests the station list opened from the main screen's menu: its rows grouped under one header per
 * playlist file, a tap that plays a station as a live stream, and, through RadioFragmentTest's
 * helpers, failed and malformed answers, listener count and a late answer.
 */
package app.ui.list;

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

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class StationListFragmentTest {

    @Test
    public void stationsListUnderFileHeadersAndATapPlaysOne() throws Exception {
        MainActivity main = AppHost.launchMain();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_station));
        // Each header is "Quality: " followed by the playlist file name from the answer.
        assertEquals(Arrays.asList(
                "Quality: 256k.pls",
                "Roller Radio Country: Netherlands|Nodal - Split Step|http://bda.stream.example/stations/roller-256.mp3",
                "Amen Central Country: Canada|Tessa Grey - Breakbeat Vault|http://bda.stream.example/stations/amen-256.mp3",
                "Quality: 64k.pls",
                "Roller Radio Mobile Country: Netherlands|Nodal - Split Step|http://bda.stream.example/stations/roller-64.aac",
                "Amen Central Mobile Country: Canada|Tessa Grey - Breakbeat Vault|http://bda.stream.example/stations/amen-64.aac"),
                rows(main));
        tap(main, "Quality: 64k.pls");
        // The tap matches by prefix: "Amen Central Country" fits the first group's row but not
        // "Amen Central Mobile Country", so the header tap above opens nothing and the expected
        // URL is the first group's.
        tap(main, "Amen Central Country");
        MediaplayerActivity player = RadioFragmentTest.player(main);
        assertEquals("livestream", AppState.getInstance().getSource());
        assertEquals("http://bda.stream.example/stations/amen-256.mp3", AppState.getInstance().getExtraInfo());
        assertEquals("Tessa Grey - Breakbeat Vault", ((TextView) player.findViewById(R.id.streamday)).getText().toString());
    }

    @Test
    public void failedStationRequestToastsAndHidesTheProgressBarAMalformedAnswerKeepsIt() throws Exception {
        // The malformed answer has one entry with only file and name.
        RadioFragmentTest.failedRequestHidesAndMalformedAnswerKeepsTheProgressBar(R.id.action_station,
                StationListFragment.stationsUrl, "{\"data\":[{\"file\":\"256k.pls\",\"name\":\"Roller Radio\"}]}");
    }

    @Test
    public void theStationListTellsOnlyItsHost() {
        RadioFragmentTest.listTellsOnlyItsHost(R.id.action_station);
    }

    @Test
    public void anAnswerAfterLeavingTheStationListIsDropped() throws Exception {
        RadioFragmentTest.answerAfterLeavingTheListIsDropped(R.id.action_station);
    }
}
