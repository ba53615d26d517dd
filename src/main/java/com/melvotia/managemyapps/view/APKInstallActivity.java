/*
 * Lists APK entries in one of five modes chosen by an intent extra: APK files found on external
 * storage (install, delete), user-installed apps (uninstall, backup), or APK files in the app's
 * backup folder (restore). Background tasks fill one shared list that the RecyclerView adapter
 * displays, then sort it so entries not marked installed come first. The two bottom buttons send
 * each mode to its delete, install, backup or uninstall action. Multi-item install and uninstall
 * run as queues whose index and active flag live in Global preferences, and onResume, dialog
 * callbacks and a package-change receiver move them on. Storage scans save the paths they find so
 * a later launch can reload them without walking storage again.
 */
package com.melvotia.managemyapps.view;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.arch.lifecycle.Lifecycle;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.melvotia.managemyapps.R;
import com.melvotia.managemyapps.adapter.APKInstallAdapter;
import com.melvotia.managemyapps.comman.Global;
import com.melvotia.managemyapps.comman.Log;
import com.melvotia.managemyapps.custom.CustomSortSelector;
import com.melvotia.managemyapps.custom.FoldingTabBar;
import com.melvotia.managemyapps.listener.GetSelectedCountListner;
import com.melvotia.managemyapps.listener.SelectAllListner;
import com.melvotia.managemyapps.model.APKPackageInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The adapter is built with this activity, which takes selection updates through selectedItemCount
 * and isSelected. The toolbar views, bottom buttons and sort-dialog selectors all use the single
 * onClick switch, which tells them apart by view id.
 */
public class APKInstallActivity extends AppCompatActivity implements View.OnClickListener, GetSelectedCountListner, SelectAllListner {

    /**
     * The one list behind the screen. setListAdapter hands this same instance to the adapter, the
     * async tasks fill it off the main thread, and the MyArrayList sort methods reorder it in
     * place. Positions held in selectedPositions are indexes into it, so anything that reorders or
     * shrinks it changes what those positions mean.
     */
    private MyArrayList apkPackageInfoArrayList = new MyArrayList();
    /**
     * Set once in onCreate from the "pref_home_details_flag" extra. It is compared
     * case-insensitively against pref_install, pref_unistall, pref_delete, pref_backup and
     * pref_restore to pick button labels, loaders, titles and button actions.
     */
    String actionFlag;
    /**
     * Scratch list that ScanAPKFilesAsync clears and refills with file paths before saving them
     * under "pref_scan_apps_list".
     */
    private ArrayList<String> storedArrayList = new ArrayList<>();
    AdView adView;
    CheckBox selectAllCheckBox;

    TextView selectedCountView,toolbarTitle;
    TextView rescanTab;
    TextView sendTab;
    TextView shareTab;
    TextView zipTab;
    ActivityManager activityManager;
    Button leftButton,rightButton,rescanButton,sortMenuButton;
    /**
     * Passed to requestPermissions, and matched by the case 1 branch of
     * onRequestPermissionsResult.
     */
    int requestCode = 1;

    private static final Pattern DIR_SEPORATOR = Pattern.compile("/");
    String selectedAppNames;
    Dialog sortDialog;
    private APKInstallAdapter mAdapter;
    private RecyclerView recyclerView;
    RelativeLayout countLayout,sortMenuLayout,rescanLayout;
    TextView sortInstalledLabel;
    CustomSortSelector nameAscSelector,nameDescSelector,sizeAscSelector,sizeDescSelector,timeAscSelector,timeDescSelector,typeAscSelector,typeDescSelector;
    LinearLayout noDataLayout;
    /**
     * Both read and write storage access are checked together; checkPermissions asks only for
     * those not yet granted.
     */
    String[] storagePermissions = new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE};
    PackageChangeReceiver receiver;
    /**
     * Adapter positions of the current selection, replaced by each button action. The install and
     * uninstall queues, the delete and backup loops and the package receiver all index into the
     * shared list through it.
     */
    ArrayList<Integer> selectedPositions = new ArrayList<>();
    boolean uninstalling = false;

    public enum MODE{ROOT_ONLY,AUTO_ONLY,BOTH}

    private MODE mMode = MODE.BOTH;

    FoldingTabBar foldingTabBar;

    /**
     * Copies source into directory to as name + ".apk", creating the directory first. The
     * 1024-byte loop stops when read returns -1 at end of file. Returns false when the copy fails,
     * and then removes what it wrote, so that no file names the app as backed up.
     */
    private boolean copyFile(String name, File source, String to) {
        File dir = new File(to);
        File dist = new File(dir.getPath() + "/"+name+".apk");
        try {
            // The result of mkdirs is not checked. If the folder cannot be made, createNewFile
            // throws an IOException and the method falls through to the delete and returns false.
            if (!dir.exists())
            {
                dir.mkdirs();
            }
            dist.createNewFile();
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(dist)) {
                byte[] buf = new byte[1024];
                int bytesRead;
                while ((bytesRead = in.read(buf)) > 0) {
                    out.write(buf, 0, bytesRead);
                }
            }
            System.out.println("File copied.");
            return true;
        }
        catch(FileNotFoundException ex) {
            System.out.println(ex.getMessage() + " in the specified directory.");
        }
        catch(IOException e) {
            System.out.println(e.getMessage());
        }
        dist.delete();
        return false;
    }

    /**
     * Returns true only when both storage permissions are already granted. Otherwise it asks the
     * system for the missing ones and returns false, and the load that the caller skipped is
     * started later from onRequestPermissionsResult. Callers use it only when SDK_INT is above
     * LOLLIPOP_MR1, where permissions are granted at run time.
     */
    private boolean checkPermissions() {
        int result;
        List<String> listPermissionsNeeded = new ArrayList<>();
        for (String p:storagePermissions) {
            result = ContextCompat.checkSelfPermission(this, p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),requestCode);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,  String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                boolean allGranted = false;
                // allGranted ends true only if every result is granted. An empty result array,
                // given when the request is interrupted, leaves it false.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        allGranted = true;
                    } else {
                        allGranted = false;
                        break;
                    }
                }
                // On grant restore mode lists the backup folder; the other modes scan the storage.
                if (allGranted) {
                    if (actionFlag.equalsIgnoreCase("pref_restore")) {
                        new GetRestoreAsync().execute();
                    } else {
                        new ScanAPKFilesAsync().execute();
                    }
                } else {
                    // permission denied: asked again only while the system still shows its prompt.
                    // After "never ask again", or with an empty result while an earlier request is
                    // still open (the screen was recreated), asking again is answered at once.
                    for (String permission : permissions) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                            checkPermissions();
                            break;
                        }
                    }
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Walks dir depth-first and passes every readable file ending in ".apk" to storeItemFromPath,
     * which adds it to the shared list. A null listFiles result, as for an unreadable or missing
     * folder, ends this level quietly. Each recursive call has its own try, so an exception deeper
     * down is caught there and this level carries on. An exception at this level drops the rest of
     * this directory's entries.
     */
    private void getAllAPKFilesOfDir(File dir) {
        try {
            File listFile[] = dir.listFiles();
            if (listFile != null && listFile.length > 0) {
                for (File file : listFile) {
                            // Any path ending in lowercase "android" is skipped along with
                            // everything under it. endsWith is case-sensitive, so a folder named
                            // "Android" is still walked.
                            if (!file.getAbsolutePath().endsWith("android")) {
                                if (file.canRead()) {
                                    if (file.isDirectory()) {
                                        Log.d("APKFilePath list" + file.getName());
                                        getAllAPKFilesOfDir(file);
                                    } else {
                                        if (file.getName().endsWith(".apk")) {
                                            String apkPath = file.getAbsolutePath();
                                            Log.d("APKFilePath" + apkPath);
                                            storeItemFromPath(apkPath);
                                        }
                                    }
                                }
                            }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the shared list from the installed packages that do not have the system flag, which
     * leaves out this app's own package. Each entry takes its size from the length of the
     * installed APK file and its date from the first install time. The result is sorted and shown
     * by GetInstalledAPKListAsync.
     */
    private void getInstalledAPKListData() {
        apkPackageInfoArrayList.clear();
        final PackageManager pm = getPackageManager();
        //get a list of installed apps.
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        Drawable appIcon = null;
        for (ApplicationInfo packageInfo : packages) {

            // FLAG_SYSTEM is a bit in flags; a zero result means the package was not flagged as a
            // system app.
            if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                // Installed by User

                PackageInfo pi;
                try {
                    pi = pm.getPackageInfo(packageInfo.packageName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    pi = null;
                }

                if (pi != null) {
                    appIcon = pi.applicationInfo.loadIcon(pm);

                    String name = (String) pi.applicationInfo.loadLabel(pm);
                    //getting installed apps version number
                    String versionName = pi.versionName;
                    // The version name is read a second time from a fresh getPackageInfo. If that
                    // lookup fails, the value from pi is kept.
                    try {
                        versionName = pm.getPackageInfo(pi.packageName, 0).versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    String appPath = pi.applicationInfo.publicSourceDir;

                    final Date installDate = new Date(pi.firstInstallTime);
                    String path = packageInfo.sourceDir;
                    File file = new File(path);
                    Long length = file.length();

                    boolean isInstalled = isPackageInstalled(pi.packageName, pm);

                    // In backup mode isInstalled is reused to mean that a backup copy exists. The
                    // path checked is storage root/app_name/back_folder_name/label_version.apk,
                    // the same name GetBackupAsync writes through copyFile. The sort dialog
                    // relabels its "installed" sort for this mode.
                    if(actionFlag.equalsIgnoreCase("pref_backup")){
                        String backupFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+getResources().getString(R.string.app_name)+"/"+getResources().getString(R.string.back_folder_name)+"/"+name+"_"+versionName+".apk";
                        File backUpFile = new File(backupFilePath);
                        if(backUpFile.exists()){
                            isInstalled = true;
                        }else{
                            isInstalled = false;
                        }
                    }

                    // isFB is true when the list already holds a non-zero multiple of five
                    // entries. For example, sizes 5 and 10 give true, while 0 and 6 give false.
                    // The flag goes to the APKPackageInfo constructor as stored.
                    boolean isFB = false;
                    if(apkPackageInfoArrayList!=null && apkPackageInfoArrayList.size()>0) {
                        if(apkPackageInfoArrayList.size()%5==0){
                            isFB = true;
                        }
                    }

                    APKPackageInfo apkInfo = new APKPackageInfo(name,appIcon,versionName,""+length,pi.packageName,appPath,installDate,isInstalled,isFB,false);
                    // contains uses MyArrayList.indexOf, so an app whose label and version match
                    // an existing entry is not added twice.
                    if(!apkPackageInfoArrayList.contains(apkInfo)){
                        if(!pi.packageName.equalsIgnoreCase("com.melvotia.managemyapps")){
                            apkPackageInfoArrayList.add(apkInfo);
                        }
                    }
                }
            }
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, so the
     * outcome of the lookup is the answer.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Clears the list before the walk from the storage root. The list therefore holds only what
     * this scan finds, unlike GetRestoreAsync, which adds to what is already there.
     */
    private void prepareAPKInstallPackageInfoData() {
        apkPackageInfoArrayList.clear();
        getAllAPKFilesOfDir(Environment.getExternalStorageDirectory());

    }

    /**
     * Copies the selected entries' APK files into the backup folder after a yes/no dialog. The
     * copy runs in GetBackupAsync, which reads selectedPositions, so that field must still hold
     * this selection when the task runs. With nothing selected, an error dialog is shown instead.
     */
    public void backupButtonClicked() {
        Global.setInterstitalAppCount();
        selectedPositions.clear();
        selectedAppNames = "";
        // The field is replaced by the adapter's list, so the clear above acts only on the
        // previous selection's list.
        selectedPositions = mAdapter.getSelectedItemsPositions();
        selectedAppNames = mAdapter.getSelectedItemAppName();
        if(selectedPositions.size()>0){
            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(getResources().getString(R.string.txt_sweet_alert))
                    .setContentText(getResources().getString(R.string.txt_sweet_backup_app)+selectedAppNames)
                    .setCancelText(getResources().getString(R.string.txt_sweet_no))
                    .setConfirmText(getResources().getString(R.string.txt_sweet_yes))
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                        }
                    })
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismiss();
                            new GetBackupAsync().execute();
                        }
                    })
                    .show();
        }else{
            Global.showSweetError(this,getResources().getString(R.string.txt_sweet_alert),getResources().getString(R.string.txt_sweet_alert_select_atleast_one));
        }
    }

    /**
     * Deletes the selected files from storage after confirmation. Entries go from the list only
     * when the delete reports success and the file is gone, so files that could not be deleted
     * stay listed. The title count and selected count are refreshed afterwards, and the empty view
     * is shown when nothing is left.
     */
    public void deleteButtonClicked() {
        Global.setInterstitalAppCount();
        selectedPositions.clear();
        selectedAppNames = "";
        selectedPositions = mAdapter.getSelectedItemsPositions();
        selectedAppNames = mAdapter.getSelectedItemAppName();
        if(selectedPositions.size()>0) {
            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(getResources().getString(R.string.txt_sweet_alert))
                    .setContentText(getResources().getString(R.string.txt_sweet_below_delete_app) + selectedAppNames)
                    .setCancelText(getResources().getString(R.string.txt_sweet_no))
                    .setConfirmText(getResources().getString(R.string.txt_sweet_yes))
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                        }
                    })
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismiss();
                            APKPackageInfo apkInfo;
                            // Working from the highest position down means each removal happens
                            // after every lower position still to be read, so those positions keep
                            // pointing at the same entries.
                            Collections.reverse(selectedPositions);
                            for (int i = 0; i < selectedPositions.size(); i++) {
                                apkInfo = apkPackageInfoArrayList.get(selectedPositions.get(i));
                                File mFile = new File(apkInfo.filePath);
                                boolean isDeleted = mFile.delete();
                                if (isDeleted) {
                                    if (!mFile.exists()) {
                                        apkPackageInfoArrayList.remove(apkInfo);
                                    }
                                }
                            }
                            mAdapter.notifyDataSetChanged();
                            if (mAdapter.getItemCount() < 1) {
                                setNoDataView();
                            }
                            setTitleText(apkPackageInfoArrayList.size()+"");
                            selectedCountView.setText("0");
                        }
                    })
                    .show();
        }else{
            Global.showSweetError(this,getResources().getString(R.string.txt_sweet_alert),getResources().getString(R.string.txt_sweet_alert_select_atleast_one));
        }
    }

    /**
     * Needs selectAllCheckBox, sortMenuButton and rescanButton to be assigned already, which
     * onCreate does before calling it, because listeners are set on them here. It also binds the
     * bottom buttons and layouts, starts the banner ad, and builds the folding tab bar.
     */
    public void init(){
        // A tap on the checkbox selects or clears every row through the adapter and updates the
        // count text. Setting the checkbox from code with setChecked does not run this click
        // listener.
        selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(selectAllCheckBox.isChecked()){
                    mAdapter.selectAllApps(true);
                    if(mAdapter.getAllSelectedItems().size()>0) {
                        selectedCountView.setText(mAdapter.getAllSelectedItems().size() + "");
                    }
                }else{
                    mAdapter.selectAllApps(false);
                    selectedCountView.setText("0");
                }
            }
        });

        noDataLayout = findViewById(R.id.llNoData);
        sortMenuLayout = findViewById(R.id.rlSortMenu);
        rescanLayout = findViewById(R.id.rlRescan);
        adView = findViewById(R.id.adView);
        setUpAds();

        sortMenuLayout.setOnClickListener(this);
        rescanLayout.setOnClickListener(this);
        leftButton = findViewById(R.id.btnLeft);
        rightButton = findViewById(R.id.btnRight);

        sortMenuButton.setOnClickListener(this);
        rescanButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        initFoldingMenu();
    }

    /**
     * Adds four text tabs to the folding bar, two on the left and two on the right. Each tab gets
     * the same size, colour and centring, and each click shows a short toast with the tab's label.
     */
    public void initFoldingMenu(){

        foldingTabBar = findViewById(R.id.foldingTabBar);

        zipTab = new TextView(this);
        zipTab.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        zipTab.setText("   Zip   ");
        zipTab.setTextSize(15);
        zipTab.setTextColor(getResources().getColor(R.color.colorPrimary));
        zipTab.setGravity(Gravity.CENTER);
        foldingTabBar.addTabLeft(zipTab);
        zipTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(APKInstallActivity.this, "Zip Clicked!!!", Toast.LENGTH_SHORT).show();
            }
        });

        rescanTab = new TextView(this);
        rescanTab.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rescanTab.setText(" Rescan ");
        rescanTab.setTextSize(15);
        rescanTab.setTextColor(getResources().getColor(R.color.colorPrimary));
        rescanTab.setGravity(Gravity.CENTER);
        foldingTabBar.addTabLeft(rescanTab);
        rescanTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(APKInstallActivity.this, "Rescan Clicked!!!", Toast.LENGTH_SHORT).show();
            }
        });

        sendTab = new TextView(this);
        sendTab.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        sendTab.setText(" Send  ");
        sendTab.setTextSize(15);
        sendTab.setTextColor(getResources().getColor(R.color.colorPrimary));
        sendTab.setGravity(Gravity.CENTER);
        foldingTabBar.addTabRight(sendTab);
        sendTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(APKInstallActivity.this, "Send Clicked!!!", Toast.LENGTH_SHORT).show();
            }
        });

        shareTab = new TextView(this);
        shareTab.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        shareTab.setText(" Share ");
        shareTab.setTextSize(15);
        shareTab.setTextColor(getResources().getColor(R.color.colorPrimary));
        shareTab.setGravity(Gravity.CENTER);
        foldingTabBar.addTabRight(shareTab);
        shareTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(APKInstallActivity.this, "Share Clicked!!!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Starts an install queue over the selection. The queue index is stored as 0 and the active
     * flag set, then the first entry is handed to Global.install if its path ends in ".apk" and
     * the file exists. Otherwise installNextApp moves straight to the next entry. Later entries
     * follow from onResume or the PACKAGE_ADDED receiver calling installNextApp.
     */
    public void installButtonClicked() {
        Global.setInterstitalAppCount();
        selectedPositions.clear();
        selectedAppNames = "";
        selectedPositions = mAdapter.getSelectedItemsPositions();
        selectedAppNames = mAdapter.getSelectedItemAppName();
        if(selectedPositions.size()>0) {
            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(getResources().getString(R.string.txt_sweet_alert))
                    .setContentText(getResources().getString(R.string.txt_sweet_install_app) + selectedAppNames)
                    .setCancelText(getResources().getString(R.string.txt_sweet_no))
                    .setConfirmText(getResources().getString(R.string.txt_sweet_yes))
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                        }
                    })
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismiss();
                            APKPackageInfo apkInfo = apkPackageInfoArrayList.get(selectedPositions.get(0));
                            Global.storePreference("pref_installing_index", 0);
                            Global.storePreference("pref_start_installing", true);
                            if (!TextUtils.isEmpty(apkInfo.filePath) && apkInfo.filePath.endsWith(".apk")) {
                                File fileToInstall = new File(apkInfo.filePath);
                                if (fileToInstall.exists()) {
                                    Global.install(apkInfo.filePath, APKInstallActivity.this);
                                } else {
                                    installNextApp();
                                }
                            } else {
                                installNextApp();
                            }
                        }
                    })
                    .show();
        }else{
            Global.showSweetError(this,getResources().getString(R.string.txt_sweet_alert),getResources().getString(R.string.txt_sweet_alert_select_atleast_one));
        }
    }

    /**
     * Moves the install queue on by one while the active flag is set. With selection [3, 7, 9],
     * the index starts at 0. The first call installs position 7 and stores 1, the next installs
     * position 9 and stores 2. The call after that finds 2 is not below 2, so it resets the flag
     * and index, clears the selection and reloads the list. Entries whose path is empty or not
     * ".apk" are skipped by calling again at once.
     */
    public void installNextApp(){
        if(Global.getPreference("pref_start_installing",false)) {
            APKPackageInfo apkInfo;
            int installingIndex = Global.getPreference("pref_installing_index", 0);
            if (selectedPositions != null && selectedPositions.size() > 0) {
                if (installingIndex < selectedPositions.size() - 1) {
                    apkInfo = apkPackageInfoArrayList.get(selectedPositions.get(installingIndex + 1));
                    ++installingIndex;
                    Global.storePreference("pref_installing_index", installingIndex);
                    if (!TextUtils.isEmpty(apkInfo.filePath) && apkInfo.filePath.endsWith(".apk")) {
                        Global.install(apkInfo.filePath, this);
                    } else {
                        installNextApp();
                    }
                } else {
                    // End of queue: the stored flag and index go back to their defaults so
                    // onResume stops calling in. The list is then reloaded the way its mode loads
                    // it, which brings the installed markers up to date.
                    Global.storePreference("pref_installing_index", 0);
                    Global.storePreference("pref_start_installing", false);
                    selectedPositions.clear();
                    mAdapter.deselectSelectedItems();

                    if(actionFlag.equalsIgnoreCase("pref_install")){
                        new ScanAPKFilesAsync().execute();
                    }else if(actionFlag.equalsIgnoreCase("pref_restore")){
                        new GetRestoreAsync().execute();
                    }
                }
            }
        }
    }

    @Override
    public void isSelected(boolean b) {
        selectAllCheckBox.setChecked(b);
    }

    /**
     * Lists the APK files in the backup folder on storage for restore mode. The list is not
     * cleared first, but contains stops an entry with the same label and version from being added
     * again. The adapter is reattached, the list sorted and the views switched between list and
     * empty state when the task finishes.
     */
    class GetRestoreAsync extends AsyncTask<Void,Void,Void> {

        String backupFilePath = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Global.showProgressDialog(APKInstallActivity.this,getResources().getString(R.string.txt_backing_apps));
            // The list changes off the main thread until onPostExecute, so the view lets go of it.
            recyclerView.setAdapter(null);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            backupFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+getResources().getString(R.string.app_name)+"/"+getResources().getString(R.string.back_folder_name);
            File backFile = new File(backupFilePath);

            getAllAPKFilesOfDir(backFile);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Global.dismissProgressDialog();
            recyclerView.setAdapter(mAdapter);
            // The sort methods call notifyDataSetChanged themselves; the extra call here refreshes
            // the adapter again after reattaching it.
            apkPackageInfoArrayList.sortByInstalledAscending();
            mAdapter.notifyDataSetChanged();
            // An empty list hides the sort button, count bar and list and shows the empty view.
            // The sort button appears only when there are at least two entries, since one entry
            // has no order to change.
            if (apkPackageInfoArrayList.size() <= 0) {
                sortMenuButton.setVisibility(View.GONE);
                countLayout.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                if (apkPackageInfoArrayList.size() > 1) {
                    sortMenuButton.setVisibility(View.VISIBLE);
                }
                noDataLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                countLayout.setVisibility(View.VISIBLE);
            }
            setTitleText(apkPackageInfoArrayList.size() + "");
            if(selectAllCheckBox.isChecked()){
                selectAllCheckBox.setChecked(false);
            }
        }
    }

    /**
     * Copies each selected entry's APK file into the backup folder, off the main thread. copied
     * starts true and turns false on any failed copy, and onPostExecute then shows one error
     * dialog instead of the success dialog. Reads selectedPositions and the shared list as they
     * are when it runs.
     */
    class GetBackupAsync extends AsyncTask<Void,Void,Void> {

        String backupFilePath = "";
        boolean copied = true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Global.showProgressDialog(APKInstallActivity.this,getResources().getString(R.string.txt_backing_apps));
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // The backup folder path is built again on each pass; it comes out the same each time
            // and is kept for the result dialog.
            for(int i=0;i<selectedPositions.size();i++){
                APKPackageInfo apkInfo = apkPackageInfoArrayList.get(selectedPositions.get(i));
                File backupFile = new File(apkInfo.filePath);

                backupFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+getResources().getString(R.string.app_name)+"/"+getResources().getString(R.string.back_folder_name);

                // Each copy is named appName_appVersion.apk, the same name getInstalledAPKListData
                // checks in backup mode. An existing file with that name is overwritten. A failed
                // copy shows an error instead of the success dialog.
                if (!copyFile(apkInfo.appName+"_"+apkInfo.appVersion,backupFile,backupFilePath)) {
                    copied = false;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Global.dismissProgressDialog();
            if (!copied) {
                Global.showSweetError(APKInstallActivity.this, getResources().getString(R.string.txt_sweet_backup_failed), getResources().getString(R.string.txt_sweet_backup_failed_message)+" \n "+backupFilePath);
                return;
            }
            new SweetAlertDialog(APKInstallActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                    .setTitleText(getResources().getString(R.string.txt_sweet_backup_success))
                    .setContentText(getResources().getString(R.string.txt_sweet_backup_success_message)+" \n "+backupFilePath)
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                            // Reloading the installed list updates each entry's backup marker,
                            // which getInstalledAPKListData derives from whether the backup file
                            // now exists.
                            new GetInstalledAPKListAsync().execute();
                        }
                    })
                    .show();
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.rlSortMenu:
                showDialog();
                break;
            case R.id.btnSortMenu:
                showDialog();
                break;
            case R.id.rlRescan:
                selectedCountView.setText("0");
                // Above LOLLIPOP_MR1 the scan waits for storage permission. When checkPermissions
                // returns false, the scan is started from onRequestPermissionsResult once both
                // permissions are granted.
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    if (checkPermissions()) {
                        new ScanAPKFilesAsync().execute();
                    }
                }else{
                    new ScanAPKFilesAsync().execute();
                }
                break;
            case R.id.btnRescan:
                // The toolbar rescan button reuses the rescan layout's click handling, so both
                // follow the same permission path.
                rescanLayout.performClick();
                break;
            // The left button runs a different action in each mode: install mode deletes,
            // uninstall mode backs up, delete mode installs, backup mode uninstalls and restore
            // mode deletes. These match the labels set in onCreate, and an empty list does
            // nothing.
            case R.id.btnLeft:
                if(apkPackageInfoArrayList.size()>0) {
                    if (actionFlag.equalsIgnoreCase("pref_install")) {
                        deleteButtonClicked();
                    } else if (actionFlag.equalsIgnoreCase("pref_unistall")) {
                        backupButtonClicked();
                    } else if (actionFlag.equalsIgnoreCase("pref_delete")) {
                        installButtonClicked();
                    } else if (actionFlag.equalsIgnoreCase("pref_backup")) {
                        uninstallButtonClicked();
                    } else if (actionFlag.equalsIgnoreCase("pref_restore")) {
                        deleteButtonClicked();
                    }
                }
                break;
            // The right button runs each mode's main action. Restore mode uses the install queue,
            // since restoring means installing the backed-up APK files.
            case R.id.btnRight:
                if(apkPackageInfoArrayList.size()>0) {
                    if (actionFlag.equalsIgnoreCase("pref_install")) {
                        installButtonClicked();
                    } else if (actionFlag.equalsIgnoreCase("pref_unistall")) {
                        uninstallButtonClicked();
                    } else if (actionFlag.equalsIgnoreCase("pref_delete")) {
                        deleteButtonClicked();
                    } else if (actionFlag.equalsIgnoreCase("pref_backup")) {
                        backupButtonClicked();
                    } else if (actionFlag.equalsIgnoreCase("pref_restore")) {
                        installButtonClicked();
                    }
                }
                break;
            // Sort numbers stored here: 1 and 2 name, 3 and 4 size, 5 and 6 date, 7 and 8
            // installed flag, each pair ascending then descending. setSortSelectedPosition reads
            // the same numbers.
            case R.id.ivNameSortAsc:
                Global.storePreference("pref_sort_selected", 1);
                setSortSelectedPosition();
                apkPackageInfoArrayList.sortByNameAscending();
                break;
            case R.id.ivNameSortDesc:
                Global.storePreference("pref_sort_selected", 2);
                setSortSelectedPosition();
                apkPackageInfoArrayList.sortByNameDescending();
                break;
            case R.id.ivSizeSortAsc:
                Global.storePreference("pref_sort_selected", 3);
                setSortSelectedPosition();
                apkPackageInfoArrayList.sortBySizeAscending();
                break;
            case R.id.ivSizeSortDesc:
                Global.storePreference("pref_sort_selected", 4);
                setSortSelectedPosition();
                apkPackageInfoArrayList.sortBySizeDescending();
                break;
            case R.id.ivTimeSortAsc:
                Global.storePreference("pref_sort_selected", 5);
                setSortSelectedPosition();
                apkPackageInfoArrayList.sortByDateAscending();
                break;
            case R.id.ivTimeSortDesc:
                Global.storePreference("pref_sort_selected", 6);
                setSortSelectedPosition();
                apkPackageInfoArrayList.sortByDateDescending();
                break;
            case R.id.ivTypeSortAsc:
                Global.storePreference("pref_sort_selected", 7);
                setSortSelectedPosition();
                apkPackageInfoArrayList.sortByInstalledAscending();
                break;
            case R.id.ivTypeSortDesc:
                Global.storePreference("pref_sort_selected", 8);
                setSortSelectedPosition();
                apkPackageInfoArrayList.sortByInstalledDescending();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apk_install);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        sortMenuButton = toolbar.findViewById(R.id.btnSortMenu);
        countLayout = toolbar.findViewById(R.id.rlCount);
        rescanButton = toolbar.findViewById(R.id.btnRescan);
        selectAllCheckBox = findViewById(R.id.cbSelectAll);
        selectedCountView = findViewById(R.id.tvSelectedCount);

        selectAllCheckBox.setVisibility(View.VISIBLE);
        selectedCountView.setVisibility(View.VISIBLE);

        setSupportActionBar(toolbar);

        init();

        Bundle extras = getIntent().getExtras();
        if(extras != null) {

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // Every later use of actionFlag calls equalsIgnoreCase on it, so the extra must be
            // present for the screen to load.
            actionFlag = extras.getString("pref_home_details_flag");
            if(actionFlag.equalsIgnoreCase("pref_install")){
                leftButton.setText(getResources().getString(R.string.txt_delete));
                rightButton.setText(getResources().getString(R.string.txt_install));
                rescanButton.setVisibility(View.VISIBLE);

                //check unknown sources is enabled or not
                Global.checkUnknownSources(this);
            }else if(actionFlag.equalsIgnoreCase("pref_unistall")){
                leftButton.setText(getResources().getString(R.string.txt_backup));
                rightButton.setText(getResources().getString(R.string.txt_uninstall));
                rescanButton.setVisibility(View.GONE);
            }else if(actionFlag.equalsIgnoreCase("pref_delete")){
                leftButton.setText(getResources().getString(R.string.txt_install));
                rightButton.setText(getResources().getString(R.string.txt_delete));
                rescanButton.setVisibility(View.VISIBLE);

                //check unknown sources is enabled or not
                Global.checkUnknownSources(this);
            }else if(actionFlag.equalsIgnoreCase("pref_backup")){
                leftButton.setText(getResources().getString(R.string.txt_uninstall));
                rightButton.setText(getResources().getString(R.string.txt_backup));
                rescanButton.setVisibility(View.GONE);
            }else if(actionFlag.equalsIgnoreCase("pref_restore")){
                leftButton.setText(getResources().getString(R.string.txt_delete));
                rightButton.setText(getResources().getString(R.string.txt_restore));
                rescanButton.setVisibility(View.GONE);
            }

            // The adapter and RecyclerView must exist before any loader runs, because every task
            // touches recyclerView or mAdapter.
            setListAdapter();

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowTitleEnabled(true);
                setTitleText("");
            }
        }
        // Uninstall and backup modes list installed apps. Install and delete modes reload the
        // paths saved by the last scan when there are any, and scan storage otherwise. Restore
        // mode lists the backup folder, after the permission check on newer versions.
        if(actionFlag.equalsIgnoreCase("pref_unistall") || actionFlag.equalsIgnoreCase("pref_backup")) {
            new GetInstalledAPKListAsync().execute();
        }else if(actionFlag.equalsIgnoreCase("pref_install") || actionFlag.equalsIgnoreCase("pref_delete")) {

            // The saved paths come from ScanAPKFilesAsync. Reloading them skips the storage walk
            // but also misses APK files added since that scan until the user rescans.
            ArrayList<String> storedPaths = Global.getPreferenceArray("pref_scan_apps_list",new HashSet<>());
            if(storedPaths!=null && storedPaths.size()>0) {
                new GetStoredAPKListAsync(storedPaths).execute();
            }else {
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    if (checkPermissions()) {
                        new ScanAPKFilesAsync().execute();
                    }
                }else{
                    new ScanAPKFilesAsync().execute();
                }
            }
        }else if(actionFlag.equalsIgnoreCase("pref_restore")){
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (checkPermissions()) {
                    new GetRestoreAsync().execute();
                }
            }else{
                new GetRestoreAsync().execute();
            }
        }

        setReceiver();
    }

    /**
     * The adapter is built on the same list object the tasks fill and sort, so changes show after
     * a notifyDataSetChanged. The adapter also receives actionFlag.
     */
    public void setListAdapter(){
        recyclerView = findViewById(R.id.recycler_view);
        mAdapter = new APKInstallAdapter(APKInstallActivity.this, apkPackageInfoArrayList,actionFlag);
        LinearLayoutManager mLayoutManager = new WrapContentLinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * An IndexOutOfBoundsException thrown while laying out rows is logged and swallowed. That
     * layout pass is left unfinished instead of ending the activity.
     */
    public class WrapContentLinearLayoutManager extends LinearLayoutManager {
        public WrapContentLinearLayoutManager(Context context) {
            super(context);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (final IndexOutOfBoundsException e) {
                Log.e("probemeet a IOOBE in RecyclerView");
            }
        }
    }

    /**
     * Used after a delete leaves no rows. It also hides the rescan button, which the task-driven
     * empty states leave as they are.
     */
    public void setNoDataView(){
        sortMenuButton.setVisibility(View.GONE);
        countLayout.setVisibility(View.GONE);
        noDataLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        rescanButton.setVisibility(View.GONE);
    }

    /**
     * The toolbar's up arrow acts as a back press; other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a new sort dialog on each call and binds its eight selectors to the activity's
     * onClick. setSortSelectedPosition runs before show, so it finds no showing dialog to dismiss.
     * The dialog cannot be cancelled by touching outside, so it closes only through Cancel or a
     * sort choice.
     */
    public void showDialog(){
        sortDialog =new Dialog(APKInstallActivity.this);
        sortDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        sortDialog.setCancelable(false);
        sortDialog.setContentView(R.layout.custom_sort_dialog);
        sortDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        sortDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.WRAP_CONTENT);

        Button btnCancel = sortDialog.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortDialog.dismiss();
            }
        });

        nameAscSelector = sortDialog.findViewById(R.id.ivNameSortAsc);
        nameAscSelector.setIvNameSortImg(R.drawable.toolbar_sort_name_ascending);

        nameDescSelector = sortDialog.findViewById(R.id.ivNameSortDesc);
        nameDescSelector.setIvNameSortImg(R.drawable.toolbar_sort_name_descending);

        sizeAscSelector = sortDialog.findViewById(R.id.ivSizeSortAsc);
        sizeAscSelector.setIvNameSortImg(R.drawable.toolbar_sort_size_ascending);

        sizeDescSelector = sortDialog.findViewById(R.id.ivSizeSortDesc);
        sizeDescSelector.setIvNameSortImg(R.drawable.toolbar_sort_size_descending);

        timeAscSelector = sortDialog.findViewById(R.id.ivTimeSortAsc);
        timeAscSelector.setIvNameSortImg(R.drawable.toolbar_sort_time_ascending);

        timeDescSelector = sortDialog.findViewById(R.id.ivTimeSortDesc);
        timeDescSelector.setIvNameSortImg(R.drawable.toolbar_sort_time_descending);

        typeAscSelector = sortDialog.findViewById(R.id.ivTypeSortAsc);
        typeAscSelector.setIvNameSortImg(R.drawable.toolbar_sort_type_ascending);

        typeDescSelector = sortDialog.findViewById(R.id.ivTypeSortDesc);
        typeDescSelector.setIvNameSortImg(R.drawable.toolbar_sort_type_descending);

        sortInstalledLabel = sortDialog.findViewById(R.id.tvSortInstalled);
        // In backup mode the installed flag means that a backup exists, so the type-sort label is
        // replaced to match.
        if(actionFlag.equalsIgnoreCase("pref_backup")){
            sortInstalledLabel.setText(getResources().getString(R.string.txt_backup_sort_tag));
        }

        nameAscSelector.setOnClickListener(this);
        nameDescSelector.setOnClickListener(this);
        sizeAscSelector.setOnClickListener(this);
        sizeDescSelector.setOnClickListener(this);
        timeAscSelector.setOnClickListener(this);
        timeDescSelector.setOnClickListener(this);
        typeAscSelector.setOnClickListener(this);
        typeDescSelector.setOnClickListener(this);

        setSortSelectedPosition();

        sortDialog.show();
    }

    /**
     * Clears all eight markers, then marks the one whose number is stored in "pref_sort_selected".
     * A value of 0, or any value outside 1 to 8, leaves none marked. It needs the selectors from
     * showDialog to be assigned.
     */
    public void setSortSelectedPosition(){
        int sortIndex = Global.getPreference("pref_sort_selected",0);
        nameAscSelector.setIvSortSelect(0);
        nameDescSelector.setIvSortSelect(0);
        sizeAscSelector.setIvSortSelect(0);
        sizeDescSelector.setIvSortSelect(0);
        timeAscSelector.setIvSortSelect(0);
        timeDescSelector.setIvSortSelect(0);
        typeAscSelector.setIvSortSelect(0);
        typeDescSelector.setIvSortSelect(0);

        if(sortIndex == 0){

        }else if(sortIndex==1){
            nameAscSelector.setIvSortSelect(R.drawable.sort_selector);
        }else if(sortIndex==2){
            nameDescSelector.setIvSortSelect(R.drawable.sort_selector);
        }else if(sortIndex==3){
            sizeAscSelector.setIvSortSelect(R.drawable.sort_selector);
        }else if(sortIndex==4){
            sizeDescSelector.setIvSortSelect(R.drawable.sort_selector);
        }else if(sortIndex==5){
            timeAscSelector.setIvSortSelect(R.drawable.sort_selector);
        }else if(sortIndex==6){
            timeDescSelector.setIvSortSelect(R.drawable.sort_selector);
        }else if(sortIndex==7){
            typeAscSelector.setIvSortSelect(R.drawable.sort_selector);
        }else if(sortIndex==8){
            typeDescSelector.setIvSortSelect(R.drawable.sort_selector);
        }

        // Called from a sort choice, this closes the dialog once its marker is set; called from
        // showDialog, the dialog is not showing yet.
        if(sortDialog!=null) {
            if (sortDialog.isShowing()) {
                sortDialog.dismiss();
            }
        }
    }

    /**
     * The shared list type. The custom equality used by contains and indexOf drives duplicate
     * checks, and each sort method reorders the list in place and refreshes the adapter.
     */
    public class MyArrayList extends ArrayList<APKPackageInfo>
    {
        private static final long serialVersionUID = 2178228925760279677L;

        int matchedIndex;

        @Override
        public boolean contains(Object obj)
        {
            // Routes through the overridden indexOf, so contains means "an entry with the same
            // label and version exists", not the default equals check.
            return indexOf(obj) >= 0;
        }

        // Matches by app name and version text rather than by identity
        @Override
        public int indexOf(Object o) {
            int numItems = size();

            if (o == null) {
                for (int i = 0; i < numItems; i++) {
                    if (get(i) == null)
                        return i;
                }
            } else {
                for (int i = 0; i < numItems; i++) {

                    APKPackageInfo appData = (APKPackageInfo) o;

                    // A match needs the same name and the same version, either of which may be
                    // null. Any non-null argument must be an APKPackageInfo, or the cast throws
                    // ClassCastException.
                    if (TextUtils.equals(get(i).appName, appData.appName) && TextUtils.equals(get(i).appVersion, appData.appVersion)) {
                        // The last match position is also kept in matchedIndex.
                        matchedIndex = i;
                        return matchedIndex;
                    }
                }
            }

            return -1;
        }

        /**
         * Compares labels lowercased, so "apple" and "Banana" sort as a, b. A null appName would
         * throw here.
         */
        public void sortByNameAscending(){
            Collections.sort(apkPackageInfoArrayList, new Comparator<APKPackageInfo>() {
                @Override
                public int compare(APKPackageInfo left, APKPackageInfo right) {
                    return left.appName.toLowerCase().compareTo(right.appName.toLowerCase());
                }
            });
            mAdapter.notifyDataSetChanged();
        }

        /**
         * The descending sorts run the ascending comparison and then reverse the list, so ties
         * come out in reversed order too.
         */
        public void sortByNameDescending(){
            Collections.sort(apkPackageInfoArrayList, new Comparator<APKPackageInfo>() {
                @Override
                public int compare(APKPackageInfo left, APKPackageInfo right) {
                    return left.appName.toLowerCase().compareTo(right.appName.toLowerCase());
                }
            });
            Collections.reverse(this);
            mAdapter.notifyDataSetChanged();
        }

        /**
         * appSize holds the byte length as text (for example "20480"), so it is parsed as a float
         * for a numeric order. Comparing the strings would put "9" after "20480".
         */
        public void sortBySizeAscending(){
            Collections.sort(apkPackageInfoArrayList, new Comparator<APKPackageInfo>() {
                @Override
                public int compare(APKPackageInfo left, APKPackageInfo right) {
                    return Float.compare(Float.parseFloat(left.appSize), Float.parseFloat(right.appSize));
                }
            });
            mAdapter.notifyDataSetChanged();
        }

        public void sortBySizeDescending(){
            Collections.sort(apkPackageInfoArrayList, new Comparator<APKPackageInfo>() {
                @Override
                public int compare(APKPackageInfo left, APKPackageInfo right) {
                    return Float.compare(Float.parseFloat(left.appSize), Float.parseFloat(right.appSize));
                }
            });
            Collections.reverse(this);
            mAdapter.notifyDataSetChanged();
        }

        /**
         * lastUpdatedDate holds the first install time for installed apps, or the file's
         * last-modified time for scanned files.
         */
        public void sortByDateAscending(){
            Collections.sort(apkPackageInfoArrayList, new Comparator<APKPackageInfo>() {
                @Override
                public int compare(APKPackageInfo left, APKPackageInfo right) {
                    return left.lastUpdatedDate.compareTo(right.lastUpdatedDate);
                }
            });
            mAdapter.notifyDataSetChanged();
        }

        public void sortByDateDescending(){
            Collections.sort(apkPackageInfoArrayList, new Comparator<APKPackageInfo>() {
                @Override
                public int compare(APKPackageInfo left, APKPackageInfo right) {
                    return left.lastUpdatedDate.compareTo(right.lastUpdatedDate);
                }
            });
            Collections.reverse(this);
            mAdapter.notifyDataSetChanged();
        }

        /**
         * Entries whose isInstalled is false come before those where it is true, and entries with
         * the same flag are ordered by lowercase label. For example, not-installed "b", installed
         * "a" and not-installed "c" come out as b, c, a. Every loader applies this order after
         * filling the list.
         */
        public void sortByInstalledAscending() {
            Collections.sort(apkPackageInfoArrayList, new Comparator<APKPackageInfo>()
            {
                @Override
                public int compare(APKPackageInfo obj1, APKPackageInfo obj2) {
                    int result = 0;
                    if(obj1.isInstalled == obj2.isInstalled){
                    }else if(obj2.isInstalled){
                        result = -1;
                    }else{
                        result = 1;
                    }
                    if (result == 0) {
                        return obj1.appName.toLowerCase().compareTo(obj2.appName.toLowerCase());
                    }
                    return result;
                }
            });
            mAdapter.notifyDataSetChanged();
        }

        /**
         * The mirror of the ascending installed sort: entries marked installed come first, each
         * group ordered by lowercase label.
         */
        public void sortByInstalledDescending(){
            Collections.sort(apkPackageInfoArrayList, new Comparator<APKPackageInfo>()
            {
                @Override
                public int compare(APKPackageInfo obj1, APKPackageInfo obj2) {
                    int result = 0;
                    if(obj1.isInstalled == obj2.isInstalled){
                    }else if(obj1.isInstalled){
                        result = -1;
                    }else{
                        result = 1;
                    }
                    if (result == 0) {
                        return obj1.appName.toLowerCase().compareTo(obj2.appName.toLowerCase());
                    }
                    return result;
                }
            });
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads the APK archive at path through the package manager and adds one entry for it. The
     * entry holds the label, icon, version, file size, last-modified date and whether that package
     * is installed. A file the parser cannot read returns null and is skipped. Called from
     * background threads during scans, and it adds to the shared list directly.
     */
    public void storeItemFromPath(String path)
    {
        final PackageManager pm = getPackageManager();

        PackageInfo packageInfo = pm.getPackageArchiveInfo(path, 0);
        if(packageInfo!=null) {
            // Point the archive info at the file so label and icon can be loaded
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                // Archive info from getPackageArchiveInfo has no source paths, and loadIcon and
                // loadLabel read resources from sourceDir and publicSourceDir, so both are pointed
                // at the file.
                packageInfo.applicationInfo.sourceDir = path;
                packageInfo.applicationInfo.publicSourceDir = path;
            }
            Drawable appIcon = packageInfo.applicationInfo.loadIcon(pm);
            String appName = (String) packageInfo.applicationInfo.loadLabel(pm);
            String appVersion = packageInfo.versionName;
            File file = new File(path);
            Date date = new Date(file.lastModified());

            // sourceDir was just set to path, so this is the APK file's own length in bytes.
            Long length = new File(packageInfo.applicationInfo.sourceDir).length();

            boolean isInstalled = isPackageInstalled(packageInfo.packageName, pm);

            boolean isFB = false;
            if(apkPackageInfoArrayList!=null && apkPackageInfoArrayList.size()>0) {
                // The same flag as in getInstalledAPKListData, but on multiples of eight: sizes 8
                // and 16 give true, while 0 and 12 give false.
                if(apkPackageInfoArrayList.size()%8==0){
                    isFB = true;
                }
            }

            APKPackageInfo apkInfo = new APKPackageInfo(appName,appIcon,appVersion,""+length,packageInfo.packageName,path,date,isInstalled,isFB,false);
            if(!apkPackageInfoArrayList.contains(apkInfo)){
                if(!packageInfo.packageName.equalsIgnoreCase("com.melvotia.managemyapps")){
                    apkPackageInfoArrayList.add(apkInfo);
                }
            }
        }
    }

    /**
     * Starts the uninstall queue at index 0 and shows the first confirmation dialog. Each entry
     * then gets its own dialog through uninstallDialogShow and uninstallNextApp, and the
     * receiver's PACKAGE_REMOVED branch reloads the list after the last entry.
     */
    public void uninstallButtonClicked(){
        Global.setInterstitalAppCount();
        selectedPositions.clear();
        selectedAppNames = "";
        selectedPositions = mAdapter.getSelectedItemsPositions();
        selectedAppNames = mAdapter.getSelectedItemAppName();
        Global.storePreference("pref_uninstalling_index", 0);
        if(selectedPositions.size()>0) {
            uninstallDialogShow();
        }else{
            Global.showSweetError(this,getResources().getString(R.string.txt_sweet_alert),getResources().getString(R.string.txt_sweet_alert_select_atleast_one));
        }
    }

    /**
     * Shows a dialog for the entry at the stored uninstall index. The index is captured when the
     * dialog is built, so confirm acts on that entry even if the preference changes before the
     * tap.
     */
    public void uninstallDialogShow(){
        final int uninstallingIndex = Global.getPreference("pref_uninstalling_index",0);
        final APKPackageInfo apkInfo = apkPackageInfoArrayList.get(selectedPositions.get(uninstallingIndex));
        if(selectedPositions.size()>0) {
            SweetAlertDialog dialog = new SweetAlertDialog(APKInstallActivity.this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(getResources().getString(R.string.txt_sweet_alert))
                    .setContentText(getResources().getString(R.string.txt_sweet_uninstall_app_new1) + " " + apkInfo.appName + " " + getResources().getString(R.string.txt_sweet_uninstall_app_new2))
                    .setCancelText(getResources().getString(R.string.txt_sweet_no))
                    .setConfirmText(getResources().getString(R.string.txt_sweet_yes))
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            // Cancel skips this entry but keeps the queue going by setting the
                            // active flag.
                            sweetAlertDialog.dismiss();
                            Global.storePreference("pref_start_uninstalling", true);

                            // Cancelling the last entry ends the queue here. The reset clears the
                            // active flag, so the uninstallNextApp call below then does nothing.
                            if (Global.getPreference("pref_uninstalling_index", 0) == selectedPositions.size() - 1) {
                                uninstalling = false;
                                Global.storePreference("pref_uninstalling_index", 0);
                                Global.storePreference("pref_start_uninstalling", false);
                                selectedPositions.clear();
                                selectedCountView.setText("0");
                                new GetInstalledAPKListAsync().execute();
                            }

                            uninstallNextApp();
                        }
                    })
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismiss();
                            APKPackageInfo uninstallAPKPackageInfo = apkPackageInfoArrayList.get(selectedPositions.get(uninstallingIndex));
                            Global.storePreference("pref_start_uninstalling", true);
                            if (!TextUtils.isEmpty(uninstallAPKPackageInfo.packageName)) {
                                // The next dialog is shown right after the system uninstall
                                // request, without waiting for its result.
                                Global.uninstallApp(APKInstallActivity.this, uninstallAPKPackageInfo.packageName);
                                uninstallNextApp();
                            } else {
                                uninstallNextApp();
                            }
                        }
                    });
            dialog.setCancelable(false);
            dialog.show();
        }else{
            Global.showSweetError(this,getResources().getString(R.string.txt_sweet_alert),getResources().getString(R.string.txt_sweet_alert_select_atleast_one));
        }
    }

    /**
     * Advances the stored uninstall index by one while the queue flag is set, and shows the next
     * dialog if one is left. With selection [4, 9], the first confirm moves the index to 1 and
     * asks about position 9. The second moves it to 2, which is not below 2, so no dialog follows
     * and the receiver's PACKAGE_REMOVED branch does the reset. Entries with an empty package name
     * are skipped by calling again.
     */
    public void uninstallNextApp() {
        if (Global.getPreference("pref_start_uninstalling", false)) {
            APKPackageInfo uninstallAPKPackageInfo;
            int uninstallingIndex = Global.getPreference("pref_uninstalling_index", 0);
            Global.storePreference("pref_uninstalling_index", (uninstallingIndex + 1));
            uninstallingIndex = Global.getPreference("pref_uninstalling_index", 0);
            if (selectedPositions != null && selectedPositions.size() > 0 && uninstallingIndex < selectedPositions.size()) {
                uninstallAPKPackageInfo = apkPackageInfoArrayList.get(selectedPositions.get(uninstallingIndex));
                if (!TextUtils.isEmpty(uninstallAPKPackageInfo.packageName)) {
                    uninstallDialogShow();
                } else {
                    uninstallNextApp();
                }
            }
        }
    }

    @Override
    public void selectedItemCount(int count, boolean updateTotalCount) {
        if(count > 0){
            selectedCountView.setText(count+"");
        }else{
            selectedCountView.setText("0");
        }
        if(updateTotalCount){
            setTitleText(apkPackageInfoArrayList.size()+"");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Rebuilds the list from paths saved by an earlier scan, without clearing it or showing a
     * progress dialog. Paths whose files can no longer be parsed are skipped by storeItemFromPath.
     * Unlike the other loaders it keeps the adapter attached and refreshes it after each path.
     */
    class GetStoredAPKListAsync extends AsyncTask<Void,Void,Void> {

        ArrayList<String> storedPathArray;

        public GetStoredAPKListAsync(ArrayList<String> storedPathArary){
            this.storedPathArray = storedPathArary;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            for(int i=0;i<storedPathArray.size();i++){
                storeItemFromPath(storedPathArray.get(i));
                // Each path triggers onProgressUpdate on the main thread, so the list fills in as
                // entries are added.
                publishProgress();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            mAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            apkPackageInfoArrayList.sortByInstalledAscending();
            if (apkPackageInfoArrayList.size() <= 0) {
                sortMenuButton.setVisibility(View.GONE);
                countLayout.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                if (apkPackageInfoArrayList.size() > 1) {
                    sortMenuButton.setVisibility(View.VISIBLE);
                }
                noDataLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                countLayout.setVisibility(View.VISIBLE);
            }
            setTitleText(apkPackageInfoArrayList.size() + "");
        }
    }

    /**
     * Loads installed user apps for uninstall and backup modes behind a progress dialog, then
     * sorts them and switches the views. It is also rerun after a backup or uninstall queue
     * finishes, so markers and removed apps update.
     */
    class GetInstalledAPKListAsync extends AsyncTask<Void,Void,Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Global.showProgressDialog(APKInstallActivity.this,getResources().getString(R.string.txt_dialog_scannning));
            // The list changes off the main thread until onPostExecute, so the view lets go of it.
            recyclerView.setAdapter(null);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            getInstalledAPKListData();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Global.dismissProgressDialog();
            recyclerView.setAdapter(mAdapter);
            apkPackageInfoArrayList.sortByInstalledAscending();
            mAdapter.notifyDataSetChanged();
            if (apkPackageInfoArrayList.size() <= 0) {
                sortMenuButton.setVisibility(View.GONE);
                countLayout.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                if (apkPackageInfoArrayList.size() > 1) {
                    sortMenuButton.setVisibility(View.VISIBLE);
                }
                noDataLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                countLayout.setVisibility(View.VISIBLE);
            }
            setTitleText(apkPackageInfoArrayList.size() + "");
            if(selectAllCheckBox.isChecked()){
                selectAllCheckBox.setChecked(false);
            }
        }
    }

    /**
     * Clears the list and walks all external storage for APK files behind a progress dialog. It
     * then sorts and shows the results and saves their paths for the next launch. Rescan, the
     * permission result and the end of an install queue in install mode all start it.
     */
    class ScanAPKFilesAsync extends AsyncTask<Void,Void,Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Global.showProgressDialog(APKInstallActivity.this,getResources().getString(R.string.txt_dialog_scannning));
            // The list changes off the main thread until onPostExecute, so the view lets go of it.
            recyclerView.setAdapter(null);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            prepareAPKInstallPackageInfoData();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Global.dismissProgressDialog();
            recyclerView.setAdapter(mAdapter);
            apkPackageInfoArrayList.sortByInstalledAscending();
            mAdapter.notifyDataSetChanged();
            if (apkPackageInfoArrayList.size() <= 0) {
                sortMenuButton.setVisibility(View.GONE);
                countLayout.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                if (apkPackageInfoArrayList.size() > 1) {
                    sortMenuButton.setVisibility(View.VISIBLE);
                }
                noDataLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                countLayout.setVisibility(View.VISIBLE);
            }
            // Remember scanned paths so the next launch can skip the full scan
            storedArrayList.clear();
            // Paths are taken after sorting, so they are saved in installed-then-name order; an
            // empty scan saves an empty list.
            for (APKPackageInfo apkInfo : mAdapter.getItemList()) {
                storedArrayList.add(apkInfo.filePath);
            }
            Global.storePreferenceArray("pref_scan_apps_list", storedArrayList);
            setTitleText(apkPackageInfoArrayList.size() + "");
            if(selectAllCheckBox.isChecked()){
                selectAllCheckBox.setChecked(false);
            }
        }
    }

    /**
     * Listens for package add, change, data-clear, install, remove and replace broadcasts. Package
     * broadcasts carry a "package:" data URI, so the filter needs that scheme to match them.
     */
    public void setReceiver(){
        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_PACKAGE_DATA_CLEARED);
        filter.addAction(Intent.ACTION_PACKAGE_INSTALL);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme("package");
        receiver = new PackageChangeReceiver();
        registerReceiver(receiver, filter);
    }

    /**
     * Moves the install and uninstall queues on from system package events. Only the ADDED and
     * REMOVED actions do anything. It does not check which package the event names; it uses the
     * stored queue indexes instead.
     */
    public class PackageChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent.getAction().equals(Intent.ACTION_PACKAGE_INSTALL)){

            }
            else if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)){
                // Marks the entry at the current install index as installed and refreshes the
                // rows. The index and selectedPositions must still describe the running queue,
                // because the entry is looked up through them.
                if(Global.getPreference("pref_start_installing",false)) {
                    int installingIndex = Global.getPreference("pref_installing_index", 0);
                    APKPackageInfo apkNew = apkPackageInfoArrayList.get(selectedPositions.get(installingIndex));
                    apkNew.isInstalled = true;
                    apkPackageInfoArrayList.set(selectedPositions.get(installingIndex), apkNew);
                    mAdapter.notifyDataSetChanged();
                    // While the installer is in front, onResume moves the queue on when the user
                    // comes back; moving it here as well would skip an entry.
                    if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                        installNextApp();
                    }
                }

                // A single install tracked by "pref_single_installing" stores a list index rather
                // than a selection index. onResume clears this flag, so only events that arrive
                // before the screen is resumed reach this branch.
                if(Global.getPreference("pref_single_installing",false)) {
                    int installingIndex = Global.getPreference("pref_single_installing_index", 0);
                    APKPackageInfo apkNew = apkPackageInfoArrayList.get(installingIndex);
                    apkNew.isInstalled = true;
                    apkPackageInfoArrayList.set(installingIndex, apkNew);
                    mAdapter.notifyDataSetChanged();
                }
            }
            else if(intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)){
                // Any package removal seen while the stored index equals the selection size ends
                // the queue. That state comes from uninstallNextApp stepping past the last entry,
                // for example index 2 with two selected. The flags are reset and the installed
                // list is reloaded.
                if(Global.getPreference("pref_uninstalling_index",0)==selectedPositions.size()){
                    uninstalling = false;
                    Global.storePreference("pref_uninstalling_index", 0);
                    Global.storePreference("pref_start_uninstalling", false);
                    selectedPositions.clear();
                    selectedCountView.setText("0");
                    new GetInstalledAPKListAsync().execute();
                }
            }
            else if(intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)){
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Global.storePreference("pref_sort_selected", 7);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Global.storePreference("pref_single_installing", false);
        Global.storePreference("pref_single_uninstalling", false);

        // Returning from the system installer resumes the queue here. The PACKAGE_ADDED branch of
        // the receiver calls installNextApp only while this screen is in front.
        if(Global.getPreference("pref_start_installing",false)){
            installNextApp();
        }
    }

    /**
     * A non-empty count is added in parentheses, so "12" gives "Title (12)" and "" gives just the
     * title. The title is the installed-apps label for uninstall and backup modes and the
     * local-apps label otherwise. The default activity title is blanked so only the toolbar text
     * shows.
     */
    public void setTitleText(String count){
        String countString = "";
        if(!count.equalsIgnoreCase("")) {
            countString = " (" + count + ")";
        }
        setTitle("");
        if(actionFlag.equalsIgnoreCase("pref_unistall") || actionFlag.equalsIgnoreCase("pref_backup")) {
            toolbarTitle.setText(getResources().getString(R.string.txt_title_installed_apps)+countString);
        }else{
            toolbarTitle.setText(getResources().getString(R.string.txt_title_local_apps)+countString);
        }
    }

    /**
     * Loads a banner into the adView found by init, using a default request with no extra
     * targeting.
     */
    public void setUpAds(){
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }
}
