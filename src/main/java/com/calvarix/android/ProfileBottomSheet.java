/*
 * Shows the signed-in user's profiles in a bottom sheet and lets the user switch, add, rename or
 * delete them. onCreateView builds the list and an overflow menu, and onViewCreated styles the
 * sheet and calls loadProfiles. loadProfiles fetches profiles asynchronously, replaces mProfiles
 * and refreshes the adapter. Rows read mProfiles at bind time and mark the user's active profile.
 * Tapping a row switches the active profile and closes the sheet. Add, rename and delete dialogs
 * send requests and, on success, reload the list and tell the listener.
 */
package com.calvarix.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.braravio.library.data.Profile;
import com.braravio.library.data.Profiles;
import com.calvarix.android.fragment.UniversalMapFragment;
import com.calvarix.android.request.RequestManager;

import java.util.ArrayList;
import java.util.List;

public class ProfileBottomSheet extends BottomSheetDialogFragment {

    /**
     * Callbacks to the host: onProfileChanged fires after a profile is selected, added, renamed or
     * deleted, and onSignIn fires when a signed-out user accepts the sign-in prompt.
     */
    public interface IProfileDialogListener {
        void onProfileChanged();
        void onSignIn();
    }

    /**
     * May stay null; every call site checks it before use.
     */
    private IProfileDialogListener listener;
    /**
     * Starts empty, so the list shows no rows until the first load. loadProfiles replaces the
     * reference rather than mutating it, then calls notifyDataSetChanged.
     */
    private List<Profile> mProfiles = new ArrayList<>();
    /**
     * The three view fields are assigned in onCreateView; loadProfiles uses recyclerView without a
     * null check, so it must run after the view exists.
     */
    private ProfileAdapter adapter;
    private ProgressBar sheetProgress;
    private RecyclerView recyclerView;

    public void setListener(IProfileDialogListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.bottom_sheet_profiles, container, false);

        sheetProgress = v.findViewById(R.id.sheet_progress);

        recyclerView = v.findViewById(R.id.profile_list);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ProfileAdapter();
        recyclerView.setAdapter(adapter);

        // Item ids 1 and 2 select add and edit; the order values 0 and 1 put Add above Edit.
        v.findViewById(R.id.sheet_overflow).setOnClickListener(anchor -> {
            PopupMenu menu = new PopupMenu(requireContext(), anchor);
            menu.getMenu().add(0, 1, 0, "Add Profile");
            menu.getMenu().add(0, 2, 1, "Edit Profile");
            menu.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == 1) {
                    openAddProfileDialog();
                    return true;
                } else if (item.getItemId() == 2) {
                    openEditProfileDialog();
                    return true;
                }
                // Returning false for any other id leaves the click unhandled.
                return false;
            });
            menu.show();
        });

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // design_bottom_sheet is the Material sheet container inside the dialog; any failure while
        // recolouring it is ignored so that loading still happens.
        try {
            if (getDialog() != null) {
                View sheetView = getDialog().findViewById(R.id.design_bottom_sheet);
                if (sheetView != null) {
                    sheetView.setBackgroundColor(Color.BLACK);
                }
            }
        } catch (Exception ignored) {

        }

        // Runs whenever the view is created, so a recreated sheet fetches the list again.
        loadProfiles();

    }

    private void loadProfiles() {
        final Context context = getContext();
        // A null context means the fragment is detached, and nothing is done.
        if (context == null) return;

        // Signed-out users get the sign-in prompt, which also closes this sheet; no request is
        // sent.
        if (!RequestManager.getInstance(context).isSignedIn()) {
            showSignInDialog(context);
            return;
        }

        if (sheetProgress != null) {
            sheetProgress.setVisibility(View.VISIBLE);
        }

        // The list is hidden and the spinner shown while fetching; the callback and the offline
        // branch both restore them.
        recyclerView.setVisibility(View.GONE);

        if (Util.isNetworkConnected(context)) {
            // The request carries the API key and the current user's token. The no-argument
            // Handler binds to the calling thread's looper, so handleMessage runs on the UI thread
            // and may touch views.
            com.braravio.library.request.RequestManager.getInstance()
                    .getProfiles(context, WFConfig.apiKey,
                            RequestManager.getInstance(context).getUser().getToken(),
                            new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    super.handleMessage(msg);

                                    if (sheetProgress != null) {
                                        sheetProgress.setVisibility(View.GONE);
                                    }
                                    recyclerView.setVisibility(View.VISIBLE);

                                    // The result arrives in msg.obj; when it is null, the previous
                                    // list stays on screen.
                                    Profiles p = (Profiles) msg.obj;
                                    if (p != null) {
                                        mProfiles = p.getProfiles();
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            });
        } else {
            if (sheetProgress != null) {
                sheetProgress.setVisibility(View.GONE);
            }
            recyclerView.setVisibility(View.VISIBLE);
            // When offline, the list reappears with whatever mProfiles already holds.
            Toast.makeText(context, R.string.NoInternet, Toast.LENGTH_SHORT).show();
        }

        // Logged on every load, including offline loads and the reloads after add or delete.
        AnalyticsHelper.getInstance().logScreenView(
                "Manage_Favorites_Profile", context);
        AnalyticsHelper.getInstance().logScreenEvent(
                "Manage_Favorites_Profile",
                "Manage_Favorites_Profile",
                null, null, context);
    }

    /**
     * Scans mProfiles for the user's active profile id. Example: ids [7, 12, 30] with active id 12
     * give index 1. Active id 99 gives 0, so the first row is shown as active. An empty list or a
     * detached fragment also gives 0.
     */
    private int getActiveProfileIndex(){
        Context context = getContext();
        if (context == null) return 0;

        int activeId = RequestManager.getInstance(context).getUser().getActiveProfileId();
        for (int i = 0; i < mProfiles.size(); i++){
            if (mProfiles.get(i).getProfileID() == activeId){
                return i;
            }
        }
        return 0;
    }

    /**
     * position comes from the row binding. The user's active profile is changed, and the static
     * activeProfileName on UniversalMapFragment is set to this profile's name. The listener is
     * then notified, and the sheet is closed.
     */
    private void selectProfile(int position){
        Context context = getContext();
        if (context == null) return;

        Profile profile = mProfiles.get(position);

        AnalyticsHelper.getInstance().logReviewPromptEvent(
                "Selected_User_Profile_Change", context);

        RequestManager.getInstance(context).getUser().changeProfileTo(context, profile.getProfileID());
        UniversalMapFragment.activeProfileName = profile.getName();

        if (listener != null) {
            listener.onProfileChanged();
        }
        dismiss();
    }

    private void showLongPressMenu(View anchor, int position){
        Profile profile = mProfiles.get(position);
        PopupMenu menu = new PopupMenu(requireContext(), anchor);
        menu.getMenu().add(0, 1, 0, "Delete");
        menu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == 1){
                openDeleteConfirmDialog(profile);
                return true;
            }
            return false;
        });
        menu.show();
    }

    /**
     * Edits the active profile, not a tapped one. The empty check is needed because index 0 would
     * be out of range on an empty list.
     */
    private void openEditProfileDialog() {
        Context context = getContext();
        if (context == null || mProfiles.isEmpty()) return;

        int index = getActiveProfileIndex();
        Profile profileToEdit = mProfiles.get(index);

        @SuppressLint("InflateParams") View dialogView = LayoutInflater.from(context)
                .inflate(R.layout.dialog_edit_profile, null);

        EditText nameInput = dialogView.findViewById(R.id.edit_profile_name);
        nameInput.setText(profileToEdit.getName());
        // Preselects the current name so that typing replaces it.
        nameInput.selectAll();

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(dialogView)
                .create();
        // A transparent window lets the layout's own background and shape show.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        // The name is trimmed first. An empty result only shows a toast and leaves the dialog
        // open.
        dialogView.findViewById(R.id.btn_save_profile).setOnClickListener(v -> {
            String newName = nameInput.getText().toString().trim();
            if (newName.isEmpty()) {
                Toast.makeText(context, R.string.NameMustNotBeEmpty, Toast.LENGTH_SHORT).show();
            } else {
                AnalyticsHelper.getInstance().logReviewPromptEvent(
                        "User_Profile_Edit", context);
                // Renaming creates a profile with the new name, then deletes the old one
                RequestManager.getInstance(context).addProfile(newName, new Handler() {
                    @Override
                    public void handleMessage(@NonNull Message msg) {
                        // The old profile is deleted only when the add reports what == 1;
                        // otherwise the old profile is kept and a toast is shown.
                        if (msg.what == 1) {
                            RequestManager.getInstance(context)
                                    .deleteProfile(context,
                                            String.valueOf(profileToEdit.getProfileID()),
                                            new Handler() {
                                                @Override
                                                public void handleMessage(@NonNull Message msg) {
                                                    // After the delete callback, the list is reloaded
                                                    // and the listener is told about the change.
                                                    loadProfiles();
                                                    if (listener != null) {
                                                        listener.onProfileChanged();
                                                    }
                                                }
                                            });
                        } else {
                            Toast.makeText(context,
                                    "Failed to save profile", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // The dialog closes as soon as the request is sent; the callbacks use the captured
                // context, not the dialog.
                dialog.dismiss();
            }
        });

        dialogView.findViewById(R.id.btn_cancel_profile).setOnClickListener(
                v -> dialog.dismiss());

        // Closes the edit dialog, then asks to confirm deleting the same profile.
        dialogView.findViewById(R.id.btn_delete_profile).setOnClickListener(v -> {
            dialog.dismiss();
            openDeleteConfirmDialog(profileToEdit);
        });

        dialog.show();
    }

    /**
     * Nothing is sent until Delete is tapped; the Cancel button has no listener and just closes
     * the dialog.
     */
    private void openDeleteConfirmDialog(Profile profile){
        Context context = getContext();
        if (context == null) return;

        new AlertDialog.Builder(context)
                .setTitle("Delete " + profile.getName())
                .setMessage("Are you sure you want to delete this profile?")
                .setPositiveButton("Delete", (d, w) -> {
                    AnalyticsHelper.getInstance().logReviewPromptEvent(
                            "User_Profile_Delete",
                            context);
                    RequestManager.getInstance(context)
                            .deleteProfile(context, String.valueOf(profile.getProfileID()), new Handler(){
                                @Override
                                public void handleMessage(@NonNull Message msg){
                                    // what == 1 means success, and the list is then refetched; any
                                    // other value shows a long toast.
                                    if (msg.what == 1){
                                        loadProfiles();
                                        if (listener != null) {
                                            listener.onProfileChanged();
                                        }
                                    } else {
                                        Toast.makeText(context, "Failed to delete profile", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                })
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }

    private void openAddProfileDialog() {
        final Context context = getContext();
        if (context == null) return;

        // Adding requires sign-in, just as loading does, and shows the same prompt.
        if (!RequestManager.getInstance(context).isSignedIn()) {
            showSignInDialog(context);
            return;
        }

        @SuppressLint("InflateParams") View dialogView = LayoutInflater.from(context)
                .inflate(R.layout.dialog_add_profile, null);

        EditText nameInput = dialogView.findViewById(R.id.add_profile_name);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(dialogView)
                .create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // Opens the keyboard together with the dialog so the name can be typed at once.
            dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        dialogView.findViewById(R.id.btn_add_profile).setOnClickListener(v -> {
            // A name that is empty or made only of spaces is rejected here. Unlike in edit, the
            // name is sent untrimmed.
            if (nameInput.getText().toString().trim().isEmpty()) {
                Toast.makeText(context, R.string.NameMustNotBeEmpty, Toast.LENGTH_SHORT).show();
            } else {
                RequestManager.getInstance(context)
                        .addProfile(nameInput.getText().toString(), new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                // what == 1 means the add succeeded; the list is refetched and the
                                // listener notified.
                                if (msg.what == 1) {
                                    loadProfiles();
                                    if (listener != null) {
                                        listener.onProfileChanged();
                                    }
                                } else {
                                    Toast.makeText(context,
                                            R.string.FailedToAddNewProfile, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                // Closes at once, without waiting for the add result.
                dialog.dismiss();
            }
        });

        dialogView.findViewById(R.id.btn_cancel_add).setOnClickListener(
                v -> dialog.dismiss());

        dialog.show();
    }

    // Asks a signed-out user to sign in and closes the sheet
    private void showSignInDialog(Context context) {
        // The prompt is built on the passed context, so it stays up after the sheet is dismissed
        // below. The sign-in callback reads the listener field from this fragment at tap time.
        new AlertDialog.Builder(context)
                .setTitle(R.string.MembershipRequired)
                .setMessage(R.string.NeedToBeSignedInAlerts)
                .setPositiveButton(R.string.SignIn, (d, w) -> {
                    d.dismiss();
                    if (listener != null) {
                        listener.onSignIn();
                    }
                })
                .setNegativeButton(R.string.Cancel, (d, w) -> d.dismiss())
                .show();

        dismiss();
    }

    @Override
    public int getTheme() {
        // Supplies the Material bottom-sheet dialog theme that the sheet is created with.
        return R.style.Theme_Design_BottomSheetDialog;
    }

    // Profile adapter
    private class ProfileAdapter extends RecyclerView.Adapter<ProfileAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_profile_row, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Binds straight from mProfiles, so every replacement of the list must be followed by
            // notifyDataSetChanged.
            Profile profile = mProfiles.get(position);
            holder.name.setText(profile.getName());

            // Show checkmark on active profile
            boolean active = (position == getActiveProfileIndex());
            // Only the row at getActiveProfileIndex gets the check mark and a bold name. Because
            // that lookup scans the whole list, each bind costs one pass over mProfiles.
            holder.check.setVisibility(active ? View.VISIBLE : View.GONE);

            // Delete button is always hidden
            holder.delete.setVisibility(View.GONE);
            holder.name.setTypeface(null, active ? android.graphics.Typeface.BOLD
                    : android.graphics.Typeface.NORMAL);

            // The position is captured at bind time. It stays valid because every list change
            // rebinds all rows through notifyDataSetChanged.
            holder.itemView.setOnClickListener(v -> selectProfile(position));
        }

        @Override
        public int getItemCount() {
            return mProfiles.size();
        }

        /**
         * Looks up the row's name, check and delete views once per inflated row, so binding does
         * no view searches.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            TextView name;
            View check;
            View delete;

            ViewHolder(@NonNull View itemView) {
                super(itemView);
                name = itemView.findViewById(R.id.profile_name);
                check = itemView.findViewById(R.id.profile_check);
                delete = itemView.findViewById(R.id.profile_delete);
            }
        }
    }

}
