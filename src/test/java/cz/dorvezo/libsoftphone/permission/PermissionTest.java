/*
 * Tests permission sets: merging, checking status, requesting and reading aggregate results. A
 * granted or empty set answers a request at once. Other requests are sent to the system in a batch
 * on the main looper and answered through onRequestPermissionResult. After that, the status
 * depends on whether the system would show a rationale.
 */
package cz.dorvezo.libsoftphone.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import cz.dorvezo.ali.AndroidUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    private Activity mActivity;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The activity becomes the context, so permission requests show up on this activity's
        // shadow.
        AndroidUtil.setContext(mActivity);
    }

    /**
     * Grants on the application shadow, so later status checks see these permissions as granted.
     */
    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    @Test
    public void mergeKeepsEachPermissionOnceInFirstSeenOrder() {
        Permission merged = Permission.merge(Arrays.asList(
                Permission.fromStrings(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                Permission.fromStrings(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS)));

        // Duplicates are dropped and first-seen order is kept. RECORD_AUDIO appears in both inputs
        // but only once, after CAMERA, and READ_CONTACTS comes last.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_CONTACTS), Arrays.asList(merged.getPermissionStrings()));
    }

    @Test
    public void aSetIsGrantedOnlyWhenEveryPermissionIsAndNeverAskedCountsAsDeniedForNow() {
        Permission set = Permission.fromStrings(Manifest.permission.CAMERA, Manifest.permission.READ_SMS);
        grant(Manifest.permission.CAMERA);

        assertFalse(set.isGranted());
        // With only CAMERA granted the set is not granted. READ_SMS was never asked for, and that
        // counts as denied for now, not permanently.
        assertTrue(set.checkCurrentStatus().isDeniedForNow());

        grant(Manifest.permission.READ_SMS);
        assertTrue(set.isGranted());
        assertEquals(Permission.Status.Granted, set.checkCurrentStatus());
        // An empty set counts as granted.
        assertTrue(Permission.fromStrings().isGranted());
    }

    @Test
    public void requestOfGrantedOrEmptySetAnswersAtOnceAndPerPermission() {
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        List<AggregatePermissionResult> results = new ArrayList<>();
        List<String> perPermission = new ArrayList<>();

        Permission.fromStrings(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO).request(results::add);
        Permission.fromStrings().request(results::add);
        // The cast picks the per-permission callback, which gets one call per permission in set
        // order with its status.
        Permission.fromStrings(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
                .request((Permission.OnResult) (permission, status) -> perPermission.add(permission + "=" + status));

        // Both aggregate answers arrived without idling the looper: one for the granted set and
        // one for the empty set, each all granted.
        assertEquals(2, results.size());
        assertTrue(results.get(0).allGranted());
        assertFalse(results.get(0).anyDenied());
        assertTrue(results.get(1).allGranted());
        assertEquals(Arrays.asList(Manifest.permission.CAMERA + "=Granted", Manifest.permission.RECORD_AUDIO + "=Granted"),
                perPermission);
    }

    @Test
    public void deniedRequestIsPermanentWhileTheSystemShowsNoRationale() {
        Permission calendar = Permission.fromStrings(Manifest.permission.READ_CALENDAR);
        List<AggregatePermissionResult> results = new ArrayList<>();

        calendar.request(results::add);
        // Requests are sent to the system in one batch 400 ms after the first.
        assertTrue(results.isEmpty());
        // Idling the main looper for 400 ms sends the batch, after which the activity shadow holds
        // the requested permission.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNotNull(shadowOf(mActivity).getLastRequestedPermission());
        // Delivers the system's answer that READ_CALENDAR was denied. This completes the pending
        // request with exactly one aggregate result containing a denial.
        Permission.onRequestPermissionResult(0, new String[]{Manifest.permission.READ_CALENDAR},
                new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals(1, results.size());
        assertTrue(results.get(0).anyDenied());
        // A denial while the system shows no rationale is reported as permanent.
        assertTrue(calendar.checkCurrentStatus().isDeniedPermanently());

        // The user reset the choice: the system shows a rationale again, so it may be asked again.
        shadowOf(mActivity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CALENDAR, true);
        // Once a rationale would be shown, the same denial reads as denied for now.
        assertTrue(calendar.checkCurrentStatus().isDeniedForNow());
    }

    @Test
    public void aggregateResultIsAllGrantedOnlyWithoutAnyDenial() {
        AggregatePermissionResult result = AggregatePermissionResult.of(Map.of(
                Manifest.permission.CAMERA, Permission.Status.Granted,
                Manifest.permission.RECORD_AUDIO, Permission.Status.DeniedForNow));

        // A single DeniedForNow entry is enough for anyDenied and rules out allGranted.
        assertFalse(result.allGranted());
        assertTrue(result.anyDenied());
        // An empty result map counts as all granted.
        assertTrue(AggregatePermissionResult.of(Map.of()).allGranted());
    }
}
