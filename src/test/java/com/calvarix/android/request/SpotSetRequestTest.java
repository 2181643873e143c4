/*
 * Exercises SpotSetRequest, UrlBuilder and Spot on a booted test device that has already asked for
 * a token. load builds a by-location URL and runs a SpotSetRequest on the thread pool. Its
 * listener records each spot's id and average wind speed, and load settles and returns the ids.
 * The tests cover which spot kinds each type flag lets through, how a guest's local favourite is
 * merged and flagged, how Spot decodes names, a stale member token failing the favourites request,
 * and how UrlBuilder replaces and orders parameters.
 */
package com.calvarix.android.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.calvarix.android.TestHost;
import com.calvarix.android.data.Spot;
import com.calvarix.android.data.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpotSetRequestTest {
    private Application app;
    /**
     * loaded and averages are filled in step, so index i of each refers to the same spot. failures
     * counts onSpotLoadFailed calls.
     */
    private final List<Integer> loaded = new ArrayList<>();
    private final List<Double> averages = new ArrayList<>();
    private int failures;

    private final SpotSetRequest.IOnSpotSetRequestListener listener = new SpotSetRequest.IOnSpotSetRequestListener() {
        @Override
        public void onSpotsLoaded(List<Spot> spots) {
            for (Spot spot : spots) {
                loaded.add(spot.getSpotId());
                averages.add(spot.getWindSpeedAvg());
            }
        }

        @Override
        public void onSpotLoadFailed() {
            failures++;
        }

        @Override
        public void onInfoLoaded(double[] searchResult) {
        }

        @Override
        public void onSpotMarkerLoaded(Spot spot) {
        }
    };

    @Before
    public void boot() throws Exception {
        app = TestHost.bootDevice();
        RequestManager.getInstance(app).getWfToken();
    }

    /**
     * Loads the spots within 30 mi of the device: stations 1001 and 1002 (premium), nowcast spot
     * 1003 and tide gauge 1006.
     */
    private List<Integer> load(int spotTypes) throws Exception {
        // Both lists are cleared so each load returns only its own spots. A copy is returned, so a
        // later load cannot change an earlier result.
        loaded.clear();
        averages.clear();
        UrlBuilder url = new UrlBuilder(app, UrlBuilder.PATH_GET_SPOT_BY_LOCATION).addParameter("lat", TestHost.LAT)
                .addParameter("lon", TestHost.LON).addParameter("search_dist", "30").addParameter("sort", "distance");
        new SpotSetRequest(app, spotTypes, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        // settle is relied on to finish the background request and its listener callback before
        // the ids are copied.
        TestHost.settle();
        return new ArrayList<>(loaded);
    }

    @Test
    public void spotTypesPickTheKindsOfSpotsAndTheirNowcastReadings() throws Exception {
        assertEquals(Arrays.asList(1003), load(SpotSetRequest.NOWCAST));
        assertNotEquals(999.99, averages.get(0), 0.001);
        // BOTH keeps distance order; index 2 is the nowcast spot 1003, whose average is checked as
        // above.
        assertEquals(Arrays.asList(1001, 1002, 1003), load(SpotSetRequest.BOTH));
        assertNotEquals(999.99, averages.get(2), 0.001);
        // Observation requests ask for the observation spots alone.
        assertEquals(Arrays.asList(1001, 1002), load(SpotSetRequest.OBSERVATION));
        // A flags value of 7 still gives only the observation spots, the same as OBSERVATION.
        assertEquals(Arrays.asList(1001, 1002), load(7));
    }

    @Test
    public void aGuestsLocalFavouritesAreAddedAndFlaggedInTheSpotStore() throws Exception {
        Spot favourite = new Spot();
        favourite.setSpotId(1003);
        favourite.setName("Cinder Cove");
        RequestManager.getInstance(app).addSpotToProfile(favourite, null);

        // Example: 1003 is listed twice, one more time than the three ids BOTH gives without the
        // favourite.
        assertEquals(Arrays.asList(1001, 1002, 1003, 1003), load(SpotSetRequest.BOTH));
        // The spot store holds one entry per id: 1003 is flagged as a favourite, 1001 is not, and
        // 1001 keeps its loaded name.
        assertTrue(RequestManager.getInstance(app).getSpotById(1003).isFavorite());
        assertFalse(RequestManager.getInstance(app).getSpotById(1001).isFavorite());
        assertEquals("Gullwing Point", RequestManager.getInstance(app).getSpotById(1001).getName());
    }

    @Test
    public void aSpotsNameIsDecodedFromTheStoredTextOnEveryRead() {
        Spot spot = new Spot();
        assertNull(spot.getName());
        // setName takes HTML-escaped text and getName decodes it: &lt;North&gt; reads as <North>.
        // The second read matches the first, so decoding does not pile up.
        spot.setName("Jetty &lt;North&gt;");
        assertEquals("Jetty <North>", spot.getName());
        assertEquals("Jetty <North>", spot.getName());
    }

    @Test
    public void aStaleTokenFailsTheFavouritesAndFetchesANewToken() throws Exception {
        User member = new User();
        member.setToken("stale-token");
        member.setAccessLevel(1);
        member.setUsername("someone@example.com");
        member.setActiveProfileId(5);
        RequestManager.getInstance(app).saveUser(member);

        // The saved token is refused, so the favourites load calls onSpotLoadFailed, loads
        // nothing, and the stored token is replaced.
        RequestManager.getInstance(app).getFavorites(listener);
        TestHost.settle();
        assertTrue(loaded.isEmpty());
        assertTrue(failures > 0);
        assertNotEquals("stale-token", RequestManager.getInstance(app).getUser().getToken());
    }

    @Test
    public void urlBuilderReplacesWholeKeysOnlyAndKeepsProfileOffProfileFreePaths() throws Exception {
        User member = new User();
        member.setToken("t0");
        member.setUsername("someone@example.com");
        member.setActiveProfileId(77);
        RequestManager.getInstance(app).saveUser(member);

        // Example: page set to 1 and then 3 keeps a single page=3 at its first place, while
        // addParameterIgnoreReplace appends search_dist twice. a$1 stays literal, so $1 is not
        // read as a group reference. profile_id=77 comes first, from the saved user.
        String url = new UrlBuilder(app, UrlBuilder.PATH_GET_SPOT_BY_LOCATION)
                .addParameter("num_per_page", 50).addParameter("page", "1").addParameter("page", "3")
                .addParameterIgnoreReplace("search_dist", "65").addParameterIgnoreReplace("search_dist", "65")
                .addParameter("name", "a$1").getUrl();
        assertTrue(url, url.contains("&profile_id=77&num_per_page=50&page=3&search_dist=65&search_dist=65&name=a$1&"));
        // The add-favourite path builds no profile_id even though a profile is saved.
        assertFalse(new UrlBuilder(app, UrlBuilder.PATH_ADD_FAVORITE).getUrl().contains("profile_id"));
        // getURI percent-encodes the space in the search term as %20.
        assertTrue(new UrlBuilder(app, UrlBuilder.PATH_GET_SPOT_BY_SEARCH).addParameter("search", "Dune Coast")
                .getURI().toString().contains("&search=Dune%20Coast&"));
    }
}
