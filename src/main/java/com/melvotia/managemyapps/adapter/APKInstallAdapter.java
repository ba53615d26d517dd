/*
 * Binds each APKPackageInfo of a shared list to a row_apk_install row. Each entry keeps its own
 * selection in its isSelected field, so the selection survives row recycling and rebinding. A
 * CheckBox click updates that field and reports two things to the hosting context: the new
 * selected count and whether every entry is selected. A tap elsewhere on a row stores
 * single-action flags through Global and hands that one package to the uninstaller or its file to
 * the installer, depending on the mode. The query methods walk the list in order, and
 * selectAllApps and deselectSelectedItems rewrite every flag and rebind all rows.
 */
package com.melvotia.managemyapps.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvotia.managemyapps.R;
import com.melvotia.managemyapps.comman.Global;
import com.melvotia.managemyapps.listener.GetSelectedCountListner;
import com.melvotia.managemyapps.listener.SelectAllListner;
import com.melvotia.managemyapps.model.APKPackageInfo;

import java.util.ArrayList;

/**
 * Shows the entries of the activity's list, keeps their selection and reports it back.
 */
public class APKInstallAdapter extends RecyclerView.Adapter<APKInstallAdapter.MyViewHolder> {

    private Context context;
    private ArrayList<APKPackageInfo> apkPackageInfoArrayList;
    /**
     * Mode string, compared case-insensitively: "pref_backup" changes the status words, and
     * "pref_unistall" or "pref_backup" makes a row tap uninstall; any other value makes a row tap
     * install.
     */
    private String actionFlag;
    private GetSelectedCountListner selectedCountListner;
    private SelectAllListner selectAllListner;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView appIcon;
        TextView appName, appVersion, appSize, appDate, appStatus;
        CheckBox selectCheckBox;

        public MyViewHolder(View view) {
            super(view);
            appIcon = view.findViewById(R.id.ivAppIcon);
            appName = view.findViewById(R.id.tvAppName);
            appVersion = view.findViewById(R.id.tvAppVersion);
            appSize = view.findViewById(R.id.tvAppSize);
            appDate = view.findViewById(R.id.tvAppDate);
            appStatus = view.findViewById(R.id.tvAppStatus);
            selectCheckBox = view.findViewById(R.id.cbSelectApp);
        }
    }

    /**
     * The list is kept by reference, so changes the caller makes show after a notify call. The
     * context is cast to both listener types, so a context that does not implement
     * GetSelectedCountListner and SelectAllListner throws ClassCastException here.
     */
    public APKInstallAdapter(Context context, ArrayList<APKPackageInfo> apkPackageInfoArrayList, String actionFlag) {
        this.context = context;
        this.apkPackageInfoArrayList = apkPackageInfoArrayList;
        this.actionFlag = actionFlag;
        this.selectedCountListner = (GetSelectedCountListner) context;
        this.selectAllListner = (SelectAllListner) context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_apk_install, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final APKPackageInfo apkInfo = apkPackageInfoArrayList.get(position);
        holder.appIcon.setImageDrawable(apkInfo.appIcon);
        holder.appName.setText(apkInfo.appName);
        holder.appVersion.setText(apkInfo.appVersion);
        // appSize must hold a decimal byte count; Long.parseLong throws NumberFormatException on
        // anything else, including null.
        holder.appSize.setText(Formatter.formatFileSize(context, Long.parseLong(apkInfo.appSize)));
        holder.appDate.setText(DateFormat.getDateFormat(context).format(apkInfo.lastUpdatedDate));
        // In backup mode isInstalled means that a backup file exists.
        if (actionFlag.equalsIgnoreCase("pref_backup")) {
            holder.appStatus.setText(apkInfo.isInstalled ? R.string.txt_backed_up : R.string.txt_not_backed_up);
        } else {
            holder.appStatus.setText(apkInfo.isInstalled ? R.string.txt_installed : R.string.txt_not_installed);
        }
        // Only an OnClickListener reacts to the box, so this programmatic setChecked on a recycled
        // row never changes any entry's flag.
        holder.selectCheckBox.setChecked(apkInfo.isSelected);
        // Listeners are replaced on every bind, so a recycled holder always acts on the entry it
        // now shows, captured here as apkInfo.
        holder.selectCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                apkInfo.isSelected = holder.selectCheckBox.isChecked();
                // Counts by a full pass over the list. With 3 entries, checking the third gives
                // count 3 and select-all true; unchecking one then gives 2 and false.
                int count = getAllSelectedItems().size();
                // The second argument is false here; deselectSelectedItems passes true.
                selectedCountListner.selectedItemCount(count, false);
                selectAllListner.isSelected(count == apkPackageInfoArrayList.size());
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap outside the CheckBox acts on this one entry.
                if (actionFlag.equalsIgnoreCase("pref_unistall") || actionFlag.equalsIgnoreCase("pref_backup")) {
                    Global.storePreference("pref_single_uninstalling", true);
                    Global.uninstallApp(context, apkInfo.packageName);
                } else {
                    Global.storePreference("pref_single_installing", true);
                    // The position is read at tap time rather than at bind, so it reflects moves
                    // made since binding. It is RecyclerView.NO_POSITION (-1) if the data changed
                    // and layout has not caught up.
                    Global.storePreference("pref_single_installing_index", holder.getAdapterPosition());
                    Global.install(apkInfo.filePath, context);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return apkPackageInfoArrayList.size();
    }

    public ArrayList<APKPackageInfo> getItemList() {
        return apkPackageInfoArrayList;
    }

    /**
     * Indexes come out in ascending list order. With flags set on entries 0 and 2 of three, the
     * result is [0, 2].
     */
    public ArrayList<Integer> getSelectedItemsPositions() {
        ArrayList<Integer> positions = new ArrayList<>();
        for (int i = 0; i < apkPackageInfoArrayList.size(); i++) {
            if (apkPackageInfoArrayList.get(i).isSelected) {
                positions.add(i);
            }
        }
        return positions;
    }

    /**
     * Each selected name gets a leading newline, so First and Second give "\nFirst\nSecond", ready
     * to follow a heading line. An empty selection gives an empty string.
     */
    public String getSelectedItemAppName() {
        String names = "";
        for (APKPackageInfo apkInfo : getAllSelectedItems()) {
            names += "\n" + apkInfo.appName;
        }
        return names;
    }

    /**
     * Returns a new list holding the same entry objects, in list order. Resizing it leaves the
     * adapter's list alone, but changing an entry's fields changes the adapter's entries.
     */
    public ArrayList<APKPackageInfo> getAllSelectedItems() {
        ArrayList<APKPackageInfo> selectedItems = new ArrayList<>();
        for (APKPackageInfo apkInfo : apkPackageInfoArrayList) {
            if (apkInfo.isSelected) {
                selectedItems.add(apkInfo);
            }
        }
        return selectedItems;
    }

    /**
     * Sets every flag and rebinds all rows so the boxes match, but calls neither listener; callers
     * that need the count updated report it themselves.
     */
    public void selectAllApps(boolean isSelected) {
        for (APKPackageInfo apkInfo : apkPackageInfoArrayList) {
            apkInfo.isSelected = isSelected;
        }
        notifyDataSetChanged();
    }

    /**
     * Clears all flags, then reports a count of 0 with the second argument true.
     */
    public void deselectSelectedItems() {
        selectAllApps(false);
        selectedCountListner.selectedItemCount(0, true);
    }
}
