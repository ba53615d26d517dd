/*
 * Drives APKInstallActivity end to end under Robolectric, opening it through HomeActivity's mode
 * buttons. It checks rows, dialogs, started intents and files on emulated external storage. Local
 * APKs are real files built by aapt, and installed apps are packages added to the shadow package
 * manager, each with a zero-filled source file. Installs and removals are announced by package
 * broadcasts. AsyncTask work runs on the calling thread and each action is followed by an idle
 * main looper, so every assertion sees settled state.
 */
package com.melvotia.managemyapps;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.melvotia.managemyapps.adapter.APKInstallAdapter;
import com.melvotia.managemyapps.comman.Global;
import com.melvotia.managemyapps.view.APKInstallActivity;
import com.melvotia.managemyapps.view.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class APKInstallActivityTest {

    /**
     * Both storage permissions are requested together, and replies carry one result for each, in
     * this order.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private Application app;
    private File storage;
    private File backupFolder;
    private APKInstallActivity activity;
    private ActivityController<APKInstallActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        storage = Environment.getExternalStorageDirectory();
        // Backups are expected under ManageMyApps/Backup on external storage; tests place APKs
        // there and look for copies there.
        backupFolder = new File(storage, "ManageMyApps/Backup");
        // Runs each AsyncTask's background work at once on the caller's thread, so its result is
        // already posted before the next idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Unknown sources starts switched on, so no warning dialog appears on open and topDialog
        // finds only the dialogs a test causes.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
    }

    // ---- the jobs ----

    @Test
    public void homeButtonsOpenEachMode() {
        grant();
        // Each row holds the mode tag, the left and right button labels, and the title without its
        // count. Nothing is installed or on storage here, so every count is 0.
        String[][] modes = {
                {"pref_install", "Delete", "Install", "Local APKs"},
                {"pref_unistall", "Backup", "Uninstall", "Installed Apps"},
                {"pref_delete", "Install", "Delete", "Local APKs"},
                {"pref_backup", "Uninstall", "Backup", "Installed Apps"},
                {"pref_restore", "Delete", "Restore", "Local APKs"}};
        for (String[] mode : modes) {
            open(mode[0]);
            assertEquals(mode[1], text(R.id.btnLeft));
            assertEquals(mode[2], text(R.id.btnRight));
            assertEquals(mode[3] + " (0)", text(R.id.toolbar_title));
        }
    }

    @Test
    public void installModeScansStorageAfterGrantAndNextLaunchListsSavedPaths() throws Exception {
        File zeta = apk(new File(storage, "Download"), "Zeta", "com.test.zeta");
        File alpha = apk(storage, "Alpha", "com.test.alpha");
        installApp("com.test.alpha", "Alpha", 0, 10, 0);
        open("pref_install");
        // Opening install mode without a grant requests both storage permissions at once.
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // A plain refusal, which the system can still ask about, asks again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        // With the rationale flag set, this refusal can be retried, and the list stays empty until
        // the grant.
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        assertEquals(Collections.emptyList(), rows());
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        // After the grant, the scan finds the APK in a subfolder as well as the one at the root.
        // Alpha shows as installed because its package is in the package manager.
        assertEquals(Arrays.asList("Zeta:Not installed", "Alpha:Installed"), rows());
        assertEquals("Local APKs (2)", text(R.id.toolbar_title));
        // The scan saves the found paths; they are compared as a set because the preference stores
        // a set.
        assertEquals(new HashSet<>(Arrays.asList(zeta.getPath(), alpha.getPath())), new HashSet<>(Global.getPreferenceArray("pref_scan_apps_list", new HashSet<String>())));

        apk(storage, "Beta", "com.test.beta");
        // A second launch lists the saved paths rather than scanning again, so Beta, added since,
        // is absent.
        open("pref_install");
        assertEquals(Arrays.asList("Zeta:Not installed", "Alpha:Installed"), rows());
    }

    @Test
    public void refusalsThatCannotBeAskedAgainEndTheRequests() throws Exception {
        open("pref_install");
        // No rationale flag is set here, so this refusal counts as final.
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        // After a final refusal, no new request is started.
        assertFalse(permissionAsked());

        // Recreated while the prompt is up, the screen gets the prompt's answer.
        apk(backupFolder, "Notes_1.0", "com.test.notes");
        open("pref_restore");
        // Recreating while the request is pending means the reply reaches the new instance, which
        // then lists the backup folder.
        controller.recreate();
        activity = controller.get();
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        assertEquals(Arrays.asList("Notes_1.0:Not installed"), rows());
    }

    @Test
    public void installSelectedHandsEachApkToTheInstallerInTurn() throws Exception {
        grant();
        File first = apk(storage, "First", "com.test.first");
        File second = apk(storage, "Second", "com.test.second");
        open("pref_install");
        check(0);
        check(1);
        click(R.id.btnRight);
        // The confirm text lists the selected names, one per line, after the heading.
        assertEquals("These apps will be installed:\nFirst\nSecond", sweetDialog().getContentText());
        press(cn.pedant.SweetAlert.R.id.confirm_button);
        // On confirm, only the first APK goes to the installer; the second waits.
        assertInstallerGot(first);

        // Once the first is installed and the screen resumes, its row updates and the second APK
        // is handed over.
        installWhileAway("com.test.first", "First");
        assertEquals(Arrays.asList("First:Installed", "Second:Not installed"), rows());
        assertInstallerGot(second);
        // Each resume starts exactly one install.
        assertNull(shadowOf(activity).getNextStartedActivity());

        installWhileAway("com.test.second", "Second");
        assertEquals(Arrays.asList("First:Installed", "Second:Installed"), rows());
        // After the last install, the selection is cleared and the count shows 0.
        assertEquals(0, adapter().getAllSelectedItems().size());
        assertEquals("0", text(R.id.tvSelectedCount));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void scrollingWhileARescanRunsKeepsTheListWhole() throws Exception {
        grant();
        for (String name : new String[]{"A", "B", "C", "D"}) {
            apk(storage, name, "com.test." + name);
        }
        open("pref_install");
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // A 300-pixel-tall list lays out only the first rows, and scrolling by 200 moves some of
        // them out of view.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 300);
        list.scrollBy(0, 200);
        for (String name : new String[]{"B", "C", "D"}) {
            // Removing three APKs makes the rescan shrink the list under the scrolled view.
            new File(storage, name + ".apk").delete();
        }
        // The user scrolls on while the rescan's background work runs.
        ShadowPausedAsyncTask.overrideExecutor(work -> {
            work.run();
            list.scrollBy(0, 300);
        });
        click(R.id.btnRescan);
        // Only A remains, with no stale or missing rows.
        assertEquals(Arrays.asList("A:Not installed"), rows());
    }

    @Test
    public void deleteModeDeletesSelectedFiles() throws Exception {
        grant();
        File first = apk(storage, "First", "com.test.first");
        File second = apk(storage, "Second", "com.test.second");
        open("pref_delete");
        // Row 1 is Second. Deleting it removes its file and its row, lowers the title count by one
        // and clears the selection.
        check(1);
        click(R.id.btnRight);
        press(cn.pedant.SweetAlert.R.id.confirm_button);
        assertFalse(second.exists());
        assertEquals(Arrays.asList("First:Not installed"), rows());
        assertEquals("Local APKs (1)", text(R.id.toolbar_title));
        assertEquals("0", text(R.id.tvSelectedCount));

        check(0);
        click(R.id.btnRight);
        press(cn.pedant.SweetAlert.R.id.confirm_button);
        assertFalse(first.exists());
        // Deleting the last file swaps the list for the empty-state view.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llNoData).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.recycler_view).getVisibility());
    }

    @Test
    public void uninstallModeAsksForEachSelectedApp() throws Exception {
        installApp("com.test.notes", "Notes", 0, 10, 0);
        installApp("com.test.maps", "Maps", 0, 10, 0);
        // A package with FLAG_SYSTEM is left out of the list.
        installApp("com.test.system", "System", ApplicationInfo.FLAG_SYSTEM, 10, 0);
        open("pref_unistall");
        // Installed apps are listed in name order, so Maps comes before Notes.
        assertEquals(Arrays.asList("Maps:Installed", "Notes:Installed"), rows());
        check(0);
        check(1);
        click(R.id.btnRight);
        // Each selected app gets its own prompt, in list order.
        assertEquals("Do you want to uninstall Maps ?", sweetDialog().getContentText());
        // Cancelling Maps skips it and moves on to Notes without starting an uninstall.
        press(cn.pedant.SweetAlert.R.id.cancel_button);
        assertEquals("Do you want to uninstall Notes ?", sweetDialog().getContentText());
        press(cn.pedant.SweetAlert.R.id.confirm_button);
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals(Uri.parse("package:com.test.notes"), uninstall.getData());
        // Only the confirmed app reached the uninstaller.
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(app.getPackageManager()).removePackage("com.test.notes");
        // The removal broadcast drops the row once the package manager no longer has the package.
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.test.notes");
        assertEquals(Arrays.asList("Maps:Installed"), rows());
    }

    @Test
    public void appsWhoseNamesContainEachOtherAreBothListed() throws Exception {
        installApp("com.test.a", "Notes Pro", 0, 10, 0);
        // Notes Pro gets no version name, so listing must also work with a null versionName.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.test.a").versionName = null;
        installApp("com.test.b", "Notes", 0, 10, 0);
        open("pref_unistall");
        // Both rows appear even though one name contains the other.
        assertEquals(Arrays.asList("Notes:Installed", "Notes Pro:Installed"), rows());
    }

    @Test
    public void backupModeCopiesSelectedAppsToTheBackupFolder() throws Exception {
        File source = installApp("com.test.notes", "Notes", 0, 10, 0);
        open("pref_backup");
        assertEquals(Arrays.asList("Notes:Not backed up"), rows());
        check(0);
        click(R.id.btnRight);
        press(cn.pedant.SweetAlert.R.id.confirm_button);
        // A backup is named label_version.apk, and its bytes must match the app's source file.
        File backup = new File(backupFolder, "Notes_1.0.apk");
        assertTrue(Arrays.equals(Files.readAllBytes(source.toPath()), Files.readAllBytes(backup.toPath())));
        assertEquals("Backup done", sweetDialog().getTitleText());
        press(cn.pedant.SweetAlert.R.id.confirm_button);
        // Confirming the done dialog refreshes the status to Backed up.
        assertEquals(Arrays.asList("Notes:Backed up"), rows());

        // A copy that fails, here from a source file that is gone, is reported and leaves no file.
        installApp("com.test.maps", "Maps", 0, 10, 0).delete();
        open("pref_backup");
        check(0);
        click(R.id.btnRight);
        press(cn.pedant.SweetAlert.R.id.confirm_button);
        assertEquals("Backup failed", sweetDialog().getTitleText());
        // No partial backup file remains for the failed app.
        assertFalse(new File(backupFolder, "Maps_1.0.apk").exists());
        open("pref_backup");
        // Reopening shows both apps in name order, each with its backup state.
        assertEquals(Arrays.asList("Maps:Not backed up", "Notes:Backed up"), rows());
    }

    @Test
    public void restoreModeInstallsAndDeletesBackups() throws Exception {
        grant();
        File backup = apk(backupFolder, "Notes_1.0", "com.test.notes");
        // An APK outside the backup folder must not appear in restore mode.
        apk(storage, "Other", "com.test.other");
        open("pref_restore");
        assertEquals(Arrays.asList("Notes_1.0:Not installed"), rows());
        check(0);
        click(R.id.btnRight);
        press(cn.pedant.SweetAlert.R.id.confirm_button);
        // Restore hands the backup file itself to the installer.
        assertInstallerGot(backup);
        installApp("com.test.notes", "Notes_1.0", 0, 10, 0);
        // The added-package broadcast updates the restored row's status.
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.test.notes");
        assertEquals(Arrays.asList("Notes_1.0:Installed"), rows());

        check(0);
        // In restore mode the left button is Delete, as in the mode table; confirming removes the
        // backup file.
        click(R.id.btnLeft);
        press(cn.pedant.SweetAlert.R.id.confirm_button);
        assertFalse(backup.exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llNoData).getVisibility());
    }

    @Test
    public void restoreModeListsOnlyTheBackupFolderAfterThePermissionGrant() throws Exception {
        apk(backupFolder, "Notes_1.0", "com.test.notes");
        apk(storage, "Other", "com.test.other");
        // An earlier scan list is stored first, to check that restore mode leaves it as it is.
        ArrayList<String> saved = new ArrayList<>(Arrays.asList("/saved/Earlier.apk"));
        Global.storePreferenceArray("pref_scan_apps_list", saved);
        open("pref_restore");
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        assertEquals(Arrays.asList("Notes_1.0:Not installed"), rows());
        // The restore-mode scan has left the saved scan list unchanged.
        assertEquals(saved, Global.getPreferenceArray("pref_scan_apps_list", new HashSet<String>()));
    }

    @Test
    public void sortDialogAppliesEachOrderAndMarksIt() throws Exception {
        // name, size in bytes, install time, backed up
        installApp("com.test.a", "Alpha", 0, 400, 2000);
        installApp("com.test.b", "beta", 0, 100, 3000);
        installApp("com.test.c", "Gamma", 0, 300, 1000);
        installApp("com.test.d", "delta", 0, 200, 4000);
        backupFolder.mkdirs();
        new File(backupFolder, "beta_1.0.apk").createNewFile();
        new File(backupFolder, "delta_1.0.apk").createNewFile();
        open("pref_backup");
        // The default order is by backup state, not backed up first, then by name. Alpha and Gamma
        // have no backup files; beta and delta do.
        assertEquals(Arrays.asList("Alpha", "Gamma", "beta", "delta"), names());

        int[] selectors = {R.id.ivNameSortAsc, R.id.ivNameSortDesc, R.id.ivSizeSortAsc, R.id.ivSizeSortDesc,
                R.id.ivTimeSortAsc, R.id.ivTimeSortDesc, R.id.ivTypeSortAsc, R.id.ivTypeSortDesc};
        // Name order ignores case, giving Alpha beta delta Gamma. Size ascending, 100, 200, 300,
        // 400 bytes, gives beta delta Gamma Alpha. Install time ascending, 1000 to 4000, gives
        // Gamma Alpha beta delta. Type descending puts backed-up apps first.
        String[] orders = {"Alpha beta delta Gamma", "Gamma delta beta Alpha", "beta delta Gamma Alpha", "Alpha Gamma delta beta",
                "Gamma Alpha beta delta", "delta beta Alpha Gamma", "Alpha Gamma beta delta", "beta delta Alpha Gamma"};
        // The sort dialog opens from rlSortMenu here and from btnSortMenu later; both show the
        // same dialog.
        click(R.id.rlSortMenu);
        // In backup mode, the installed-state sort label reads Backed up.
        assertEquals("Backed up", text(topDialog().getWindow().getDecorView(), R.id.tvSortInstalled));
        // Before any choice, the type ascending selector is marked, matching the default order.
        assertMarked(selectors, R.id.ivTypeSortAsc);
        for (int i = 0; i < selectors.length; i++) {
            Dialog dialog = topDialog();
            dialog.findViewById(selectors[i]).performClick();
            // Choosing an order closes the dialog at once.
            assertFalse(dialog.isShowing());
            assertEquals(orders[i], String.join(" ", names()));
            click(R.id.btnSortMenu);
            // On reopening, only the order just chosen carries the marker.
            assertMarked(selectors, selectors[i]);
        }
        topDialog().findViewById(R.id.btnCancel).performClick();
        // Cancel closes the dialog and leaves no other dialog showing.
        assertNull(topDialog());
    }

    @Test
    public void selectionFollowsRowBoxesAndSelectAll() throws Exception {
        grant();
        apk(storage, "One", "com.test.one");
        apk(storage, "Three", "com.test.three");
        apk(storage, "Two", "com.test.two");
        open("pref_install");
        CheckBox selectAll = activity.findViewById(R.id.cbSelectAll);
        check(2);
        check(0);
        // Positions come back ascending, whatever the click order.
        assertEquals(Arrays.asList(0, 2), adapter().getSelectedItemsPositions());
        assertEquals("2", text(R.id.tvSelectedCount));
        assertFalse(selectAll.isChecked());
        check(1);
        // Checking the last unchecked row turns select-all on; unchecking any row turns it off
        // again.
        assertTrue(selectAll.isChecked());
        assertEquals("3", text(R.id.tvSelectedCount));
        check(0);
        assertFalse(selectAll.isChecked());
        assertEquals("2", text(R.id.tvSelectedCount));

        // Select-all toggles every row and updates the count.
        selectAll.performClick();
        assertEquals(3, adapter().getAllSelectedItems().size());
        assertEquals("3", text(R.id.tvSelectedCount));
        selectAll.performClick();
        assertEquals(0, adapter().getAllSelectedItems().size());
        assertEquals("0", text(R.id.tvSelectedCount));
        // With nothing selected, both action buttons show the same error instead of acting.
        assertNothingSelectedError(R.id.btnLeft, R.id.btnRight);

        installApp("com.test.notes", "Notes", 0, 10, 0);
        open("pref_unistall");
        // Uninstall mode gives the same error.
        assertNothingSelectedError(R.id.btnLeft, R.id.btnRight);
    }

    @Test
    public void rescanFindsAnApkAddedSinceTheFirstScan() throws Exception {
        grant();
        apk(storage, "First", "com.test.first");
        open("pref_install");
        assertEquals(Arrays.asList("First:Not installed"), rows());
        // The new subfolder is created after the first scan, so only a fresh walk of storage finds
        // it.
        apk(new File(storage, "Later"), "Second", "com.test.second");
        click(R.id.btnRescan);
        assertEquals(Arrays.asList("First:Not installed", "Second:Not installed"), rows());
    }

    @Test
    public void tappingARowInstallsThatOneApk() throws Exception {
        grant();
        apk(storage, "First", "com.test.first");
        File second = apk(storage, "Second", "com.test.second");
        open("pref_install");
        // rows() lays out the list first, so child 1 exists to be tapped.
        rows();
        ((RecyclerView) activity.findViewById(R.id.recycler_view)).getChildAt(1).performClick();
        // The tap hands that row's APK straight to the installer.
        assertInstallerGot(second);
        installApp("com.test.second", "Second", 0, 10, 0);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.test.second");
        assertEquals(Arrays.asList("First:Not installed", "Second:Installed"), rows());
    }

    @Test
    public void unknownSourcesPromptShowsOnlyWhenTheSettingIsOff() {
        grant();
        for (String mode : new String[]{"pref_install", "pref_delete"}) {
            // Each mode is opened once with the setting on, expecting no dialog, and once with it
            // off, expecting the warning.
            Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
            open(mode);
            assertNull(topDialog());
            Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
            open(mode);
            assertEquals("Unknown sources", sweetDialog().getTitleText());
            press(cn.pedant.SweetAlert.R.id.confirm_button);
            // Confirming the warning opens the security settings.
            assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        }
    }

    @Test
    public void foldingTabsShowTheirToasts() {
        grant();
        open("pref_install");
        ViewGroup bar = activity.findViewById(R.id.foldingTabBar);
        List<String> toasts = new ArrayList<>();
        for (int side = 0; side < 2; side++) {
            // Child 0 is the left group and child 1 the right, so toasts are collected left to
            // right.
            ViewGroup tabs = (ViewGroup) bar.getChildAt(side);
            for (int i = 0; i < tabs.getChildCount(); i++) {
                tabs.getChildAt(i).performClick();
                toasts.add(ShadowToast.getTextOfLatestToast());
            }
        }
        assertEquals(Arrays.asList("Zip Clicked!!!", "Rescan Clicked!!!", "Send Clicked!!!", "Share Clicked!!!"), toasts);
    }

    // ---- shared set-up ----

    /** Opens the screen as the start screen's button of that mode does. */
    private void open(String mode) {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        home.getWindow().getDecorView().findViewWithTag(mode).performClick();
        // The intent HomeActivity started, with its mode extra, launches the screen; setup() takes
        // it through create, start and resume.
        controller = Robolectric.buildActivity(APKInstallActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        activity = controller.get();
        // Lets posted work, such as the first scan's results, run before the test reads the
        // screen.
        idle();
    }

    /** Answers the pending storage permission request as the system's prompt does. */
    private void answerPermissionRequest(int result) {
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granting first makes the permission checks agree with the reply delivered below.
            grant();
        }
        // These extras mimic the system prompt's reply: the names asked for and one result per
        // name.
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", STORAGE)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result, result});
        // Takes the pending request off the started-for-result queue and delivers the reply to it,
        // as the prompt would when it finishes.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
        idle();
    }

    private boolean permissionAsked() {
        // Peeks without removing, so checking does not consume a request.
        ShadowActivity.IntentForResult next = shadowOf(activity).peekNextStartedActivityForResult();
        return next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.intent.getAction());
    }

    private void grant() {
        shadowOf(app).grantPermissions(STORAGE);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds a small APK with aapt, as a user's storage would hold one. */
    private static File apk(File dir, String label, String packageName) throws Exception {
        dir.mkdirs();
        // A minimal manifest with the given package, versionName 1.0 and label, written to a fresh
        // temporary directory.
        File manifest = new File(Files.createTempDirectory("apk").toFile(), "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + packageName
                + "\" android:versionName=\"1.0\"><application android:label=\"" + label + "\"/></manifest>").getBytes());
        File apk = new File(dir, label + ".apk");
        // Needs aapt on the PATH and the framework resources at that path. The output file is
        // named after the label, and the rows then show that name.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        // A non-zero exit fails the test before an unbuilt file is used.
        assertEquals(0, aapt.waitFor());
        return apk;
    }

    /** Installs a package whose APK file holds that many bytes; it returns that file. */
    private File installApp(String packageName, String label, int flags, int size, long installTime) throws Exception {
        File source = new File(app.getCacheDir(), packageName + ".apk");
        // A zero-filled file of the given size, so the size column and the size sort see exactly
        // that many bytes.
        Files.write(source.toPath(), new byte[size]);
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        // installTime feeds the time sort, and versionName 1.0 makes backup names end in _1.0.
        info.firstInstallTime = installTime;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        // Both source paths point at the file, which backups copy from.
        info.applicationInfo.sourceDir = source.getPath();
        info.applicationInfo.publicSourceDir = source.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
        return source;
    }

    /** The installer is in front while the package is added, then the user comes back. */
    private void installWhileAway(String packageName, String label) throws Exception {
        // Stopping first makes the broadcast arrive while the screen is in the background, as it
        // would with the installer in front.
        controller.pause().stop();
        installApp(packageName, label, 0, 10, 0);
        broadcast(Intent.ACTION_PACKAGE_ADDED, packageName);
        // Resuming is the point at which the next APK is expected to be handed over.
        controller.restart().resume();
        idle();
    }

    private void broadcast(String action, String packageName) {
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + packageName)));
        idle();
    }

    private APKInstallAdapter adapter() {
        return (APKInstallAdapter) ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter();
    }

    /** The list's rows as shown: "name:status". */
    private List<String> rows() {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // A 4000-pixel height lays out every row of these small lists as a child.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i), R.id.tvAppName) + ":" + text(list.getChildAt(i), R.id.tvAppStatus));
        }
        return rows;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (String row : rows()) {
            // Takes the text before the first colon, so a name must not contain a colon.
            names.add(row.substring(0, row.indexOf(':')));
        }
        return names;
    }

    private void check(int row) {
        // Lays out the list so the row child exists before its box is clicked.
        rows();
        ((RecyclerView) activity.findViewById(R.id.recycler_view)).getChildAt(row).findViewById(R.id.cbSelectApp).performClick();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Runs work posted by the click before the next assertion.
        idle();
    }

    private String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Scans from the newest shown dialog back and returns the first one still showing, or null
        // when none is.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    private static SweetAlertDialog sweetDialog() {
        return (SweetAlertDialog) topDialog();
    }

    private static void press(int button) {
        // Throws NullPointerException when no dialog is showing.
        topDialog().findViewById(button).performClick();
        idle();
    }

    private void assertInstallerGot(File apk) {
        // Consumes the next started intent, so repeated calls check successive launches.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    private void assertNothingSelectedError(int... buttons) {
        for (int button : buttons) {
            click(button);
            assertEquals("Please select at least one app.", sweetDialog().getContentText());
            // Dismissed so that the next button's dialog is the one on top.
            sweetDialog().dismiss();
        }
    }

    private static void assertMarked(int[] selectors, int marked) {
        for (int selector : selectors) {
            ViewGroup view = topDialog().findViewById(selector);
            // Child 1 of a selector is its marker image, and only the marked selector has a
            // drawable there.
            assertEquals(selector == marked, ((ImageView) view.getChildAt(1)).getDrawable() != null);
        }
    }
}
