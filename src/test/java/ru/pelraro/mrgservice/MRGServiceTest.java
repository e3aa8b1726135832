/*
 * Robolectric tests of the service core. They cover startup of the service and its modules from
 * the game activity, tracking of the current activity across the support screen, the transfer
 * manager sending a queued request to the local MRGSServer stub and routing its answer to a
 * delegate, JSON parsing and serialising, and keyed encode/decode. Each test builds its own game
 * activity where it needs the running service.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.nordanix.MainLooper;
import com.nordanix.plugins.AUnityInstaller.UnityLauncher;

import mrgsserver.MRGSServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;

import ru.pelraro.mrgservice.utils.MyComSupportParams;

@RunWith(RobolectricTestRunner.class)
public class MRGServiceTest {

    @Test
    public void theRunningGameStartsTheServiceAndItsModulesWithTheirOptions() {
        // Setting up the game activity is the only step; the options asserted below come from that
        // startup alone.
        UnityLauncher game = Robolectric.buildActivity(UnityLauncher.class).setup().get();

        assertSame(game, MRGService.instance().getCurrentActivity());
        assertTrue(MRGSSupportModule.isInitialized());
        assertEquals("local-support-secret", MRGSSupportModule.getMyComSupport().getSecret());
        // These secret and app-id values are the ones the support screen's signed URL is checked
        // against.
        assertEquals("1001", MRGSApplication.instance()._appId);
    }

    /**
     * Counts log lines under the "MRGService" tag whose message contains text. ShadowLog keeps
     * every entry until cleared, so callers clear it before the steps they count.
     */
    private static long logged(String text) {
        return ShadowLog.getLogsForTag("MRGService").stream().filter(log -> log.msg.contains(text)).count();
    }

    @Test
    public void theGameBackFromTheSupportScreenIsTheCurrentActivityAndTheModulesHeardItsStopAndStart() {
        ActivityController<UnityLauncher> game = Robolectric.buildActivity(UnityLauncher.class).setup();
        // Created so that the billing module's pause and reconnect log lines exist to be counted.
        MRGSBilling.createInstance("google");
        MRGSMyComSupportActivity.show(game.get(), new MyComSupportParams());
        ActivityController<MRGSMyComSupportActivity> support =
                Robolectric.buildActivity(MRGSMyComSupportActivity.class, shadowOf(game.get()).getNextStartedActivity());
        // The calls follow the platform order when one activity starts another: the caller pauses,
        // the new screen is created and resumed, then the caller stops. On return, the top screen
        // pauses, the caller restarts and resumes, and the top screen then stops and is destroyed.
        game.pause();
        support.setup();
        // Cleared after setup, so only the stops and starts around the return are counted.
        ShadowLog.clear();

        game.stop();
        support.pause();
        game.restart().resume();
        support.stop().destroy();

        // The support screen's stop and destroy run after the game resumes, yet the game must stay
        // the current activity.
        assertSame(game.get(), MRGService.instance().getCurrentActivity());
        // The billing module pauses the store on each stop and reconnects it on each start.
        assertEquals(2, logged("MRGSGoogleBillingV2.onPause"));
        // The single connect comes from the game's restart. The support screen's start ran before
        // the log was cleared.
        assertEquals(1, logged("connectToService"));
    }

    @Test
    public void aQueuedRequestReachesTheServerAndItsAnswerTheDelegateOfItsAction() throws Exception {
        Robolectric.buildActivity(UnityLauncher.class).setup();
        MRGSServer.start(MRGService.instance().getServerUrl(), "stubs/mrgs_campaigns.json");
        // Slot 0 holds the parsed response and slot 1 holds the info map. An array is used because
        // the anonymous class can only capture effectively final locals.
        final MRGSMap[] delivered = new MRGSMap[2];
        // Registered under the same action name the request's GET part carries, which is how the
        // answer finds this delegate.
        MRGService.instance().registerTransferManagerDelegate("core_test", new MRGSTransferManager.MRGSTransferManagerDelegate() {
            public void uploadFinished(String responseJson, MRGSMap info) {
                delivered[0] = MRGSJson.mapWithString(responseJson);
                delivered[1] = info;
            }

            public void uploadFailed(MRGSMap objectToSave, String error, MRGSMap info) {
            }
        });
        // GET holds query parameters, POST holds the body fields, and SENDING_PARAMS with SEND_NOW
        // asks for an immediate send.
        MRGSMap request = new MRGSMap()
                .addObject("GET", new MRGSMap().addObject("action", "core_test").addObject("sq", "7"))
                .addObject("POST", new MRGSMap().addObject("field", new MRGSMap().addObject("a", 1)))
                .addObject("SENDING_PARAMS", new MRGSMap().addObject("SEND_NOW", true));

        MRGSTransferManager.addToSendingBuffer(request);
        // Sending happens off the test's call, so the looper runs until the delegate has been
        // called.
        MainLooper.idleUntil(() -> delivered[0] != null);

        assertEquals("ok", delivered[0].get("response"));
        assertEquals("7", delivered[0].get("sq"));
        // The info handed back is the very request map that was queued, not a copy.
        assertSame(request, delivered[1]);
        // The nested POST map reaches the server as its JSON text, percent-encoded.
        assertTrue(MRGSServer.received.contains("core_test field=%7B%22a%22%3A1%7D"));
    }

    @Test
    public void jsonTextBecomesNestedMapsAndListsAndBackWhileBadTextGivesNull() {
        MRGSMap map = MRGSJson.mapWithString("{\"a\":{\"b\":[1,{\"c\":\"d\"}]},\"n\":null}");

        // getFromPath walks map keys. The list inside is read by index, here its second element.
        assertEquals("d", ((MRGSMap) ((MRGSList) map.getFromPath("a", "b")).get(1)).get("c"));
        // A path through a missing key yields null rather than throwing.
        assertNull(map.getFromPath("a", "x", "y"));
        assertEquals("fallback", map.get("missing", "fallback"));
        // Serialising and parsing again gives a map equal to the original, so equality compares
        // contents.
        assertEquals(map, MRGSJson.mapWithString(map.asJsonString()));
        assertNull(MRGSJson.mapWithString("not json"));
        // Object text given to the list parser is rejected with null, like text that is not JSON.
        assertNull(MRGSJson.listWithString("{}"));
    }

    @Test
    public void dataEncodedWithAKeyDecodesOnlyWithThatKey() {
        byte[] data = "[{\"transaction\":\"t1\"}]".getBytes(StandardCharsets.UTF_8);
        byte[] key = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes();

        byte[] encoded = MRGS.encode(data, key);
        assertArrayEquals(data, MRGS.decode(encoded, key));
        // A wrong key gives null rather than scrambled bytes.
        assertNull(MRGS.decode(encoded, "another key".getBytes()));
    }
}
