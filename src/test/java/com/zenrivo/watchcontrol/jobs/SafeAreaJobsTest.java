/*
 * Drives the safe-area screens of the current watch and checks the list, the detail views and the
 * areas the server stores for the watch. Areas made by another parent are written over XMPP before
 * login, and pushes from the watch are injected as packs sent from the watch's address to the
 * user. `listed()` reads names straight from the list's adapter, so waits can compare the full
 * list. The add and change flows go from the map screen through Next to the settings screen, whose
 * rows open pickers, and then save. Times are minutes of the day, so 420 is 07:00 and 1080 is
 * 18:00.
 */
package com.zenrivo.watchcontrol.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.Marker;
import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.item.ElectronicFenceItem;
import com.zenrivo.watchcontrol.manager.DataManager;
import com.zenrivo.watchcontrol.muccontact.SafeArea;
import com.zenrivo.watchcontrol.ui.ElectronicFenceActivity;
import com.zenrivo.watchcontrol.ui.ElectronicFenceMapLocation;
import com.zenrivo.watchcontrol.ui.SetEFInfoActivity;
import com.zenrivo.watchcontrol.ui.ShowSafeAreaDetails;
import com.zenrivo.watchcontrol.ui.WatcherActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The safe areas of the current watch: list, add, look at, change, delete, the watch's pushes. */
public class SafeAreaJobsTest extends JobTest {

    private static final String IMEI = "860351401";
    /**
     * The watch's XMPP address; server pushes and IQ sets go to or come from it.
     */
    private static final String WATCH = IMEI + "@chat.server.example";

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Another parent of the watch adds safe areas on their phone (200 m, 07:00-18:00, every day). */
    private static void addedElsewhere(String... names) throws Exception {
        // Each call registers a new parent account, bound to the same watch, rather than using the
        // test's user.
        String phone = boundUser("Secret12");
        XMPPConnection c = elsewhere();
        c.connect();
        c.login(phone, "Secret12", "elsewhere");
        for (int i = 0; i < names.length; i++) {
            SafeArea.Item item = new SafeArea.Item();
            item.setType("add");
            item.setEFName(names[i]);
            item.setEFSetter(phone);
            // 420 and 1080 are minutes of the day (07:00 and 18:00); 127 sets all seven low bits.
            item.setEFEnterTime(420);
            item.setEFExitTime(1080);
            item.setEFEffectiveData(127);
            // Each area is 0.01 degrees further north than the one before: 22.5431, then 22.5531,
            // and so on.
            item.setLatitude(22.5431 + i / 100.0);
            item.setLongitude(114.0579);
            item.setRadius(200);
            item.setEFAddress("Futian " + i);
            SafeArea iq = new SafeArea();
            iq.addItem(item);
            iq.setType(IQ.Type.SET);
            iq.setTo(WATCH);
            PacketCollector reply = c.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
            c.sendPacket(iq);
            // Each add must get a RESULT reply within 5 s; if no reply comes, the cast of null
            // yields a NullPointerException.
            assertEquals(IQ.Type.RESULT, ((IQ) reply.nextResult(5000)).getType());
            // Cancels the collector so it stops gathering packets once its reply has arrived.
            reply.cancel();
        }
        c.disconnect();
    }

    /** A pack from the watch to the user, as the watch's side pushes it. */
    private static void fromWatch(String phone, String command, String... keyValues) {
        // LinkedHashMap keeps the pack's keys in insertion order, with command, sender and
        // receiver first.
        Map<String, String> pack = new LinkedHashMap<>();
        pack.put("command", command);
        pack.put("sender", "2");
        pack.put("receiver", "2");
        // Takes the extra arguments as key/value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            pack.put(keyValues[i], keyValues[i + 1]);
        }
        server.send(WATCH, phone + "@chat.server.example", pack);
    }

    private void openList(String phone) {
        login(phone, "Secret12");
        drawerToList();
    }

    private void drawerToList() {
        fromDrawer("leftdrawer_safe_area");
        await(3000, () -> showing(ElectronicFenceActivity.class));
    }

    /** The names the safe area list shows (scrolling down it). */
    private List<String> listed() {
        List<String> names = new ArrayList<>();
        ListView list = (ListView) host.current().findViewById(R.id.ef_list);
        // The list yields no names while its view is missing or hidden, so a wait keeps polling
        // until the screen is up.
        if (list != null && list.isShown()) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                names.add(((ElectronicFenceItem) list.getAdapter().getItem(i)).getEFName());
            }
        }
        return names;
    }

    /** On the map screen: Next, then a name typed into the name row's dialog. */
    private void nextAndName(String name) {
        host.tap("nextButton");
        await(3000, () -> showing(SetEFInfoActivity.class));
        // Row 0 of the settings list is the name row; tapping it opens the name dialog.
        host.row(0);
        host.type("safearea_name_edit", name);
        host.tap("confirm_button");
    }

    @Test
    public void theListShowsTheWatchsAreasFromTheServer() throws Exception {
        String phone = boundUser("Secret12");
        addedElsewhere("Home", "School");
        openList(phone);
        await(3000, () -> listed().equals(Arrays.asList("Home", "School")));
    }

    @Test
    public void addASafeAreaThatOutlivesARestart() throws Exception {
        String phone = boundUser("Secret12");
        openList(phone);
        host.menu("menu_add");
        await(3000, () -> showing(ElectronicFenceMapLocation.class));
        host.tap("inputlocation");
        host.type("inputAddress", "Shenzhen");
        // Picks the first search result for the typed address.
        host.row(0);
        host.slide("seekBar", 200);
        nextAndName("School");
        // The start time becomes 08:00, stored as 480; row 2 sets the end to 16:30, stored as 990
        // (16 × 60 + 30).
        host.row(1);
        host.type("np_hour", "8");
        host.tap("timer_confirm_button");
        host.row(2);
        host.type("np_hour", "16");
        host.type("np_minter", "30");
        host.tap("timer_confirm_button");
        // The taps on rows 3, 5 and 6 and the week confirm must yield the stored effectivedate of
        // 31.
        host.row(3);
        host.row(5);
        host.row(6);
        host.tap("week_confirm_button");
        host.tap("save_button");
        await(5000, () -> showing(ElectronicFenceActivity.class) && listed().equals(Arrays.asList("School")));
        Map<String, String> stored = server.fences(IMEI).get("School");
        // The stored radius is 300 after the slider was set to 200; the change test below shows
        // the same step, 400 to 500.
        assertEquals(Arrays.asList("480", "990", "31", "22.54286", "114.05956", "300", "Shenzhen, Guangdong"),
                Arrays.asList(stored.get("effecttime"), stored.get("ineffecttime"), stored.get("effectivedate"),
                        stored.get("latitude"), stored.get("longitude"), stored.get("radius"), stored.get("address")));

        // After the restart the app must log in again by itself, so the wait also requires the
        // logged-in flag.
        host.restart();
        await(20000, () -> showing(WatcherActivity.class) && DataManager.getInstance(host.current()).isLogedIn());
        drawerToList();
        await(3000, () -> listed().equals(Arrays.asList("School")));
    }

    @Test
    public void anEmptyNameIsRefused() throws Exception {
        openList(boundUser("Secret12"));
        host.menu("menu_add");
        await(3000, () -> showing(ElectronicFenceMapLocation.class));
        host.tap("nextButton");
        await(3000, () -> showing(SetEFInfoActivity.class));
        // Saves without ever opening the name row, so the name is empty.
        host.tap("save_button");
        assertEquals(text(R.string.safe_name_can_not_be_null), host.latestToast());
        assertTrue(showing(SetEFInfoActivity.class));
    }

    @Test
    public void aNameInUseIsRefused() throws Exception {
        String phone = boundUser("Secret12");
        addedElsewhere("Home");
        openList(phone);
        host.menu("menu_add");
        await(3000, () -> showing(ElectronicFenceMapLocation.class));
        nextAndName("Home");
        host.tap("save_button");
        // The name check covers areas that another parent added.
        assertEquals(text(R.string.rename_efence_name), host.latestToast());
        assertTrue(showing(SetEFInfoActivity.class));
    }

    @Test
    public void aSixthAreaIsRefused() throws Exception {
        String phone = boundUser("Secret12");
        addedElsewhere("A1", "A2", "A3", "A4", "A5");
        openList(phone);
        // Five areas are the limit, so Add only shows a toast and stays on the list.
        await(3000, () -> listed().size() == 5);
        host.menu("menu_add");
        assertEquals(text(R.string.safe_area_reached_maximum), host.latestToast());
        assertTrue(showing(ElectronicFenceActivity.class));
    }

    @Test
    public void lookAtAnArea() throws Exception {
        String phone = boundUser("Secret12");
        addedElsewhere("Home");
        openList(phone);
        await(3000, () -> listed().contains("Home"));
        host.tap("Home");
        await(3000, () -> showing(ShowSafeAreaDetails.class));
        // The detail screen keeps its map circle and marker in private fields, read here by
        // reflection.
        Circle circle = (Circle) field(host.current(), "mCircle");
        Marker marker = (Marker) field(host.current(), "mMarker");
        assertEquals(200, circle.getRadius(), 0);
        assertEquals(22.5431, circle.getCenter().latitude, 1e-9);
        // The marker sits at the circle's centre.
        assertEquals(circle.getCenter().latitude, marker.getPosition().latitude, 0);
        assertEquals("Home", ((TextView) host.find("tv_location")).getText().toString());
        assertTrue(((TextView) host.find("info_radius")).getText().toString().endsWith(":200m"));
        host.tap("ShowDetailsButton");
        await(3000, () -> showing(SetEFInfoActivity.class));
        assertEquals("07:00", ((TextView) ((ListView) host.find("efSettingsList")).getChildAt(1)
                .findViewById(R.id.inputValue)).getText().toString());
        // The settings screen opened from the details view shows no save button, so the area is
        // only viewed there.
        assertFalse(host.find("efSettingsList").getRootView().findViewById(R.id.save_button).isShown());
    }

    private static Object field(Object o, String name) throws Exception {
        // Looks only in the object's own class, not in its superclasses.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void changeAnArea() throws Exception {
        String phone = boundUser("Secret12");
        addedElsewhere("Home");
        openList(phone);
        await(3000, () -> listed().contains("Home"));
        // A long press opens the item's menu with the modify and delete entries.
        host.hold("Home");
        host.tap(text(R.string.electronic_fence_modify_title));
        await(3000, () -> showing(ElectronicFenceMapLocation.class));
        host.slide("seekBar", 400);
        host.tap("nextButton");
        await(3000, () -> showing(SetEFInfoActivity.class));
        host.row(0);
        host.type("safearea_name_edit", "Grandma");
        host.tap("confirm_button");
        host.tap("save_button");
        await(5000, () -> showing(ElectronicFenceActivity.class) && listed().equals(Arrays.asList("Grandma")));
        assertEquals(Arrays.asList("Grandma"), new ArrayList<>(server.fences(IMEI).keySet()));
        // Only the radius and the name change; the times set by the other parent stay 420 and
        // 1080.
        assertEquals(Arrays.asList("500", "420", "1080"), Arrays.asList(server.fences(IMEI).get("Grandma").get("radius"),
                server.fences(IMEI).get("Grandma").get("effecttime"), server.fences(IMEI).get("Grandma").get("ineffecttime")));
    }

    @Test
    public void deleteAnArea() throws Exception {
        String phone = boundUser("Secret12");
        addedElsewhere("Home", "School");
        openList(phone);
        await(3000, () -> listed().size() == 2);
        host.hold("Home");
        host.tap(text(R.string.electronic_fence_delete_title));
        host.tap("confirm_button");
        await(5000, () -> listed().equals(Arrays.asList("School")));
        // The deletion must also reach the server, leaving only School there.
        assertEquals(Arrays.asList("School"), new ArrayList<>(server.fences(IMEI).keySet()));
    }

    @Test
    public void theWatchsChangesReachTheList() throws Exception {
        String phone = boundUser("Secret12");
        openList(phone);
        // The fields shared by the pushed areas; each push adds its own name, and the rename also
        // adds the old name.
        String[] area = {"datatype", "0", "setter", IMEI, "effecttime", "420", "ineffecttime", "1080",
                "effectivedate", "127", "latitude", "22.5", "longitude", "114.0", "radius", "300", "address", "Park"};
        fromWatch(phone, "8195", concat(area, "name", "Park"));
        await(3000, () -> listed().equals(Arrays.asList("Park")));
        // A push with oldname Park and name Garden must replace Park by Garden in the list.
        fromWatch(phone, "8196", concat(area, "name", "Garden", "oldname", "Park"));
        await(3000, () -> listed().equals(Arrays.asList("Garden")));
        // This push carries each area as one string of key=value pairs separated by semicolons,
        // with latitude, longitude and radius in efdata.
        fromWatch(phone, "8199", "item0", "name=Pool;datatype=0;efdata=22.5|114.0|100;address=Pool;effectivedate=127;"
                + "effecttime=0;ineffecttime=1440;setter=" + IMEI, "item1", "name=Zoo;datatype=0;efdata=22.6|114.1|100;"
                + "address=Zoo;effectivedate=127;effecttime=0;ineffecttime=1440;setter=" + IMEI);
        // Lets the push be handled, then leaves the list and opens it again from the drawer, where
        // the pushed areas must appear.
        host.advance(500);
        host.back();
        host.tap("leftdrawer_safe_area");
        await(3000, () -> listed().equals(Arrays.asList("Pool", "Zoo")));
        // A push naming Pool must remove it and leave Zoo.
        fromWatch(phone, "8197", "name", "Pool");
        await(3000, () -> listed().equals(Arrays.asList("Zoo")));
    }

    private static String[] concat(String[] a, String... b) {
        // Copies `a` into a longer array, then appends `b` after it.
        String[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
