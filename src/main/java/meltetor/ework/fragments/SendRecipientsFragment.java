/*
 * Lets a logged-in user keep a local list of send recipients and named groups of those recipients,
 * shown on two tabs of one screen. onCreateView checks the session user id, binds the views and
 * hands off to initRecipientsUI. initRecipientsUI opens the Room DAOs, attaches the adapters, and
 * wires the tab switch and the floating button, whose action depends on the selected tab. A new
 * recipient is checked through SendApiClient.verifyRecipients before it is stored, and groups are
 * built only from already saved recipients. DAO work runs on new background threads and returns
 * through runOnUi, after which loadRecipients or loadGroups refills the shared lists that the
 * adapters read.
 */
package meltetor.ework.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import meltetor.ework.R;
import meltetor.ework.common.AppDatabase;
import meltetor.ework.common.AppDatabase.RecipientGroup;
import meltetor.ework.common.AppDatabase.RecipientGroupDao;
import meltetor.ework.common.AppDatabase.RecipientGroupMember;
import meltetor.ework.common.AppDatabase.SavedRecipient;
import meltetor.ework.common.AppDatabase.SavedRecipientDao;
import meltetor.ework.common.AppSession;
import meltetor.ework.common.SendApiClient;
import meltetor.ework.utils.NetworkUtils;

public class SendRecipientsFragment extends Fragment {

    private Toolbar toolbar;
    private TabLayout tabRecipients;
    private LinearLayout containerRecipients;
    private LinearLayout containerGroups;
    private RecyclerView recyclerRecipients;
    private LinearLayout layoutEmpty;

    private RecyclerView recyclerGroups;
    private LinearLayout layoutGroupsEmpty;
    private FloatingActionButton fabAddRecipients;

    private RecipientAdapter recipientAdapter;
    /**
     * Backs RecipientAdapter and is handed as-is to the create-group picker. loadRecipients
     * refills it in place on the UI thread, so every holder of this reference sees the new
     * contents.
     */
    private List<SavedRecipient> recipientList = new ArrayList<>();
    private SavedRecipientDao recipientDao;
    /**
     * Owner key for every DAO query and insert. It is set once in onCreateView and compared
     * case-insensitively against entered IDs to spot the user adding their own ID.
     */
    private String userId = "";

    private RecipientGroupDao groupDao;
    /**
     * Backs GroupAdapter. loadGroups clears and refills it in place, so the adapter's position
     * indexes always refer to this same list object.
     */
    private List<RecipientGroup> groupList = new ArrayList<>();
    private GroupAdapter groupAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_send_recipients, container, false);

        // With no session user id the hosting activity is finished and the unbound view is
        // returned. initRecipientsUI never runs in that case, so recipientAdapter stays null and
        // onResume skips its reloads.
        userId = AppSession.getUserId(requireContext());
        if (TextUtils.isEmpty(userId)) {
            Toast.makeText(getContext(), "Please login first", Toast.LENGTH_SHORT).show();
            requireActivity().finish();
            return view;
        }

        toolbar = view.findViewById(R.id.toolbar);
        tabRecipients = view.findViewById(R.id.tabRecipients);
        containerRecipients = view.findViewById(R.id.containerRecipients);
        containerGroups = view.findViewById(R.id.containerGroups);
        recyclerRecipients = view.findViewById(R.id.recyclerRecipients);
        layoutEmpty = view.findViewById(R.id.layoutEmpty);
        layoutGroupsEmpty = view.findViewById(R.id.layoutGroupsEmpty);
        recyclerGroups = view.findViewById(R.id.recyclerGroups);
        fabAddRecipients = view.findViewById(R.id.fabAddRecipients);

        // The toolbar is configured only when the layout provides it. Back navigation finishes the
        // hosting activity rather than popping this fragment.
        if (toolbar != null) {
            toolbar.setTitle("Send Recipients");
            toolbar.setNavigationOnClickListener(v -> requireActivity().finish());
        }

        initRecipientsUI();
        return view;
    }

    private void initRecipientsUI() {
        // Returns early if the fragment is not attached, because every step below needs
        // requireContext.
        if (getContext() == null || getActivity() == null)
            return;

        // The DAOs are assigned before any adapter or listener exists, so every later load, click
        // or dialog can rely on them being set.
        AppDatabase db = AppDatabase.getInstance(requireContext());
        recipientDao = db.savedRecipientDao();
        groupDao = db.recipientGroupDao();

        recipientAdapter = new RecipientAdapter();
        recyclerRecipients.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerRecipients.setAdapter(recipientAdapter);

        groupAdapter = new GroupAdapter();
        recyclerGroups.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerGroups.setAdapter(groupAdapter);

        // Tab position 0 is the recipient list and any other position is the group list, so the
        // same button either adds recipients or creates a group.
        fabAddRecipients.setOnClickListener(v -> {
            if (tabRecipients.getSelectedTabPosition() == 0) {
                handleAddRecipients();
            } else {
                openCreateGroupDialog();
            }
        });

        // This listener only swaps visibility. Groups are reloaded on every switch to the groups
        // tab, while recipients reload only at setup, on resume and after edits.
        tabRecipients.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() == 0) {
                    containerRecipients.setVisibility(View.VISIBLE);
                    containerGroups.setVisibility(View.GONE);
                } else {
                    containerRecipients.setVisibility(View.GONE);
                    containerGroups.setVisibility(View.VISIBLE);
                    loadGroups();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Only recipients load during setup. Groups load when their tab is first selected, or from
        // onResume, which follows onCreateView and reloads both lists.
        loadRecipients();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A non-null recipientAdapter shows that initRecipientsUI ran. Without this check, a
        // resume after the no-login early return would call DAOs that were never assigned.
        if (recipientAdapter != null) {
            loadRecipients();
            loadGroups();
        }
    }

    /** Runs the UI step of a background load or save, unless the screen has been left meanwhile. */
    private void runOnUi(Runnable action) {
        // isAdded is checked again inside the posted runnable, because the fragment can detach
        // between the post and its execution. If there is no activity at all, the action is simply
        // dropped.
        Activity activity = getActivity();
        if (activity != null) activity.runOnUiThread(() -> { if (isAdded()) action.run(); });
    }

    private void loadRecipients() {
        new Thread(() -> {
            // DAO calls run on a background thread, and the lists and adapters are touched only on
            // the UI thread inside runOnUi.
            List<SavedRecipient> list = recipientDao.getAllForOwner(userId);
            runOnUi(() -> {
                // Clearing and then adding keeps recipientList the same object, which the adapter
                // and any open create-group dialog still hold.
                recipientList.clear();
                recipientList.addAll(list);
                recipientAdapter.notifyDataSetChanged();
                updateEmptyState();
            });
        }).start();
    }

    /**
     * Exactly one of the placeholder and the list is visible. The list is shown when recipientList
     * has at least one entry.
     */
    private void updateEmptyState() {
        if (recipientList.isEmpty()) {
            layoutEmpty.setVisibility(View.VISIBLE);
            recyclerRecipients.setVisibility(View.GONE);
        } else {
            layoutEmpty.setVisibility(View.GONE);
            recyclerRecipients.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Works like loadRecipients but for groups, with the empty-state switch written inline. Member
     * counts are not fetched here; GroupAdapter queries them per row.
     */
    private void loadGroups() {
        new Thread(() -> {
            List<RecipientGroup> groups = groupDao.getAllGroups(userId);
            runOnUi(() -> {
                groupList.clear();
                groupList.addAll(groups);
                groupAdapter.notifyDataSetChanged();

                if (groupList.isEmpty()) {
                    layoutGroupsEmpty.setVisibility(View.VISIBLE);
                    recyclerGroups.setVisibility(View.GONE);
                } else {
                    layoutGroupsEmpty.setVisibility(View.GONE);
                    recyclerGroups.setVisibility(View.VISIBLE);
                }
            });
        }).start();
    }

    /**
     * The add dialog has a single-ID tab and a bulk tab. The positive button is created with a
     * null listener and rebound in onShowListener, so a failed validation can return while the
     * dialog stays open.
     */
    private void handleAddRecipients() {
        View dialogView = LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_add_recipient, null);
        TabLayout tabAddMode = dialogView.findViewById(R.id.tabAddMode);
        LinearLayout containerSingle = dialogView.findViewById(R.id.containerSingle);
        LinearLayout containerMultiple = dialogView.findViewById(R.id.containerMultiple);
        TextInputEditText etSingleUserId = dialogView.findViewById(R.id.etSingleUserId);
        TextInputEditText etSingleCustomName = dialogView.findViewById(R.id.etSingleCustomName);
        EditText etMultipleIds = dialogView.findViewById(R.id.etMultipleIds);

        tabAddMode.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() == 0) {
                    containerSingle.setVisibility(View.VISIBLE);
                    containerMultiple.setVisibility(View.GONE);
                } else {
                    containerSingle.setVisibility(View.GONE);
                    containerMultiple.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle("Add Recipients")
                .setView(dialogView)
                .setPositiveButton("Add", null)
                .setNegativeButton("Cancel", null)
                .create();

        // The dialog creates its buttons only when it is shown, so getButton is called inside the
        // show listener rather than right after create.
        dialog.setOnShowListener(d -> {
            Button btnAdd = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            btnAdd.setOnClickListener(v -> {
                // The selected tab at click time picks the path: position 0 reads the single-ID
                // fields, and any other position reads the bulk text box.
                int tabPos = tabAddMode.getSelectedTabPosition();

                if (tabPos == 0) {
                    String uid = etSingleUserId.getText() != null ? etSingleUserId.getText().toString().trim() : "";
                    String customName = etSingleCustomName.getText() != null
                            ? etSingleCustomName.getText().toString().trim()
                            : "";

                    if (TextUtils.isEmpty(uid)) {
                        etSingleUserId.setError("Enter User ID");
                        return;
                    }

                    // A bare six-digit entry gets the default prefix, so 123456 becomes
                    // eWork-123456 before the format check.
                    if (uid.matches("\\d{6}")) {
                        uid = "eWork-" + uid;
                    }

                    // The accepted form is letters, one hyphen and exactly six digits. For
                    // example, ab-654321 passes, while eWork-12345 and ab-1234567 fail and keep
                    // the dialog open with a field error.
                    if (!uid.matches("^[A-Za-z]+-\\d{6}$")) {
                        etSingleUserId.setError("Invalid format");
                        return;
                    }

                    // The dialog is passed along so that only a successful save dismisses it.
                    // Offline, not-found and error results leave it open for another try.
                    verifyAndAddSingle(uid, customName, dialog);

                } else {
                    String bulkText = etMultipleIds.getText() != null
                            ? etMultipleIds.getText().toString().trim()
                            : "";
                    if (TextUtils.isEmpty(bulkText)) {
                        toast("Please enter at least one User ID");
                        return;
                    }

                    // Tokens that fail the format are dropped without notice here. Only a result
                    // with no valid ID at all stops the request.
                    List<String> ids = parseMultipleIds(bulkText);
                    if (ids.isEmpty()) {
                        toast("No valid User IDs found");
                        return;
                    }

                    verifyAndAddMultiple(ids, dialog);
                }
            });
        });

        dialog.show();
    }

    /**
     * Splits on runs of commas, newlines, semicolons and whitespace, prefixes bare six-digit
     * tokens, drops tokens that still fail the format, and keeps first-seen order without repeats.
     * Example: "123456, eWork-123456;abc x-654321" gives [eWork-123456, x-654321]. The second
     * token repeats the first after prefixing, and abc fails the pattern.
     */
    private List<String> parseMultipleIds(String input) {
        String[] parts = input.split("[,\\n;\\s]+");
        List<String> result = new ArrayList<>();

        for (String part : parts) {
            // split keeps a leading empty element when the text starts with a separator; for
            // example, ",123456" gives ["", "123456"]. That empty element is skipped here.
            part = part.trim();
            if (part.isEmpty())
                continue;

            if (part.matches("\\d{6}")) {
                part = "eWork-" + part;
            }

            if (part.matches("^[A-Za-z]+-\\d{6}$")) {
                // The repeat check is exact and case-sensitive, so eWork-123456 and EWORK-123456
                // are both kept and both sent for verification.
                if (!result.contains(part)) {
                    result.add(part);
                }
            }
        }

        return result;
    }

    // Verify a single recipient and save it locally
    private void verifyAndAddSingle(String recipientUserId, String customName, AlertDialog dialog) {
        // The offline check returns before showLoading, so the button stays enabled and the dialog
        // stays open with its input.
        if (!NetworkUtils.isOnline(requireContext())) {
            toast("Internet required");
            return;
        }

        // Entering one's own ID always forces the custom name "You", replacing anything typed.
        // Otherwise an empty custom name is stored as null, and the display falls back to the
        // server name.
        String nameToUse = recipientUserId.equalsIgnoreCase(userId) ? "You" : customName;

        // Disables the add button until the callback arrives. Both onSuccess and onError turn it
        // back on as their first step.
        showLoading(true);
        List<String> ids = new ArrayList<>();
        ids.add(recipientUserId);

        // Only one ID is sent, so only element 0 of usersFound is read below.
        SendApiClient.verifyRecipients(userId, ids, new SendApiClient.VerifyCallback() {
            @Override
            public void onSuccess(JSONArray usersFound, JSONArray usersNotFound) {
                showLoading(false);

                // A null or empty found list leaves the dialog open so the ID can be corrected.
                if (usersFound == null || usersFound.length() == 0) {
                    toast("❌ User not found: " + recipientUserId);
                    return;
                }

                try {
                    JSONObject userJson = usersFound.getJSONObject(0);
                    // A missing name becomes an empty string instead of failing the parse.
                    String realName = userJson.optString("name", "");
                    
                    // Save to the Room cache
                    new Thread(() -> {
                        SavedRecipient recipient = new SavedRecipient();
                        recipient.ownerUserId = userId;
                        // The stored ID is the one the user entered after prefixing, not the ID
                        // echoed by the server. The bulk path does the opposite.
                        recipient.recipientUserId = recipientUserId;
                        recipient.recipientName = realName;
                        recipient.customName = TextUtils.isEmpty(nameToUse) ? null : nameToUse;
                        recipient.addedAt = System.currentTimeMillis();
                        
                        recipientDao.insert(recipient);
                        
                        runOnUi(() -> {
                            // The toast shows the custom name when one was given, otherwise the
                            // server name. For example, no custom name and a server name of Ann
                            // gives "✅ Added: Ann".
                            String displayName = TextUtils.isEmpty(nameToUse) ? realName : nameToUse;
                            toast("✅ Added: " + displayName);
                            dialog.dismiss();
                            loadRecipients();
                        });
                    }).start();

                } catch (Exception e) {
                    // Reached when element 0 is not a JSON object. Nothing is saved and the dialog
                    // stays open.
                    toast("Parse error: " + e.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                showLoading(false);
                toast("Verification failed: " + error);
            }
        });
    }

    // Verify multiple recipients and save all found ones locally
    private void verifyAndAddMultiple(List<String> ids, AlertDialog dialog) {
        if (!NetworkUtils.isOnline(requireContext())) {
            toast("Internet required");
            return;
        }

        // A single request covers the whole list. Found and not-found IDs come back as two
        // separate arrays.
        showLoading(true);

        SendApiClient.verifyRecipients(userId, ids, new SendApiClient.VerifyCallback() {
            @Override
            public void onSuccess(JSONArray usersFound, JSONArray usersNotFound) {
                showLoading(false);

                // Save all found users to Room
                List<SavedRecipient> toSave = new ArrayList<>();
                long now = System.currentTimeMillis();
                
                if (usersFound != null) {
                    for (int i = 0; i < usersFound.length(); i++) {
                        JSONObject userJson = usersFound.optJSONObject(i);
                        if (userJson != null) {
                            // Bulk entries take their ID from the server's user_id field rather
                            // than from the typed list. An entry with no user_id gets an empty ID
                            // and is dropped below.
                            String uid = userJson.optString("user_id", "");
                            String name = userJson.optString("name", "");
                            
                            SavedRecipient recipient = new SavedRecipient();
                            recipient.ownerUserId = userId;
                            recipient.recipientUserId = uid;
                            recipient.recipientName = name;
                            recipient.addedAt = now;
                            
                            // Self gets "You"
                            if (uid.equalsIgnoreCase(userId)) {
                                recipient.customName = "You";
                            } else {
                                recipient.customName = null;
                            }
                            
                            if (!TextUtils.isEmpty(uid)) {
                                toSave.add(recipient);
                            }
                        }
                    }
                }

                // Collect not found users
                List<String> notFoundList = new ArrayList<>();
                // Not-found IDs are only reported, never saved, and blank entries in that array
                // are skipped.
                if (usersNotFound != null) {
                    for (int i = 0; i < usersNotFound.length(); i++) {
                        String id = usersNotFound.optString(i, "");
                        if (!TextUtils.isEmpty(id))
                            notFoundList.add(id);
                    }
                }

                // Save to Room then show results
                new Thread(() -> {
                    // Inserts run one at a time, in server order, on one background thread, before
                    // any result is shown.
                    for (SavedRecipient r : toSave) {
                        recipientDao.insert(r);
                    }
                    
                    runOnUi(() -> {
                        StringBuilder result = new StringBuilder();
                        // Counts every found entry that was submitted for insert. For example, 3
                        // found and 2 missing gives "✅ Added: 3", then "❌ Not found: 2" and one
                        // bullet line per missing ID; trim removes the final newline.
                        result.append("✅ Added: ").append(toSave.size()).append("\n");
                        
                        if (!notFoundList.isEmpty()) {
                            result.append("❌ Not found: ").append(notFoundList.size()).append("\n\n");
                            for (String id : notFoundList) {
                                result.append("• ").append(id).append("\n");
                            }
                        }
                        
                        // The add dialog stays open behind this result dialog. It is dismissed and
                        // the list reloaded only when OK is pressed.
                        new AlertDialog.Builder(requireContext())
                                .setTitle("Verification Result")
                                .setMessage(result.toString().trim())
                                .setPositiveButton("OK", (d, w) -> {
                                    dialog.dismiss();
                                    loadRecipients();
                                })
                                .show();
                    });
                }).start();
            }

            @Override
            public void onError(String error) {
                showLoading(false);
                toast("Verification failed: " + error);
            }
        });
    }

    /**
     * Edits only the locally stored custom name, or removes the saved recipient. The user ID and
     * server name are shown read-only.
     */
    private void openEditRecipientDialog(SavedRecipient recipient) {
        View dialogView = LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_edit_recipient, null);
        TextView tvUserId = dialogView.findViewById(R.id.tvUserId);
        TextView tvOriginalName = dialogView.findViewById(R.id.tvOriginalName);
        TextInputEditText etCustomName = dialogView.findViewById(R.id.etCustomName);

        tvUserId.setText(recipient.recipientUserId);
        // The server name line is hidden when no server name was stored, rather than showing
        // "Original: " with nothing after it.
        if (!TextUtils.isEmpty(recipient.recipientName)) {
            tvOriginalName.setText("Original: " + recipient.recipientName);
        } else {
            tvOriginalName.setVisibility(View.GONE);
        }
        // The field is prefilled only when a custom name is stored, so the hint shows otherwise.
        if (!TextUtils.isEmpty(recipient.customName)) {
            etCustomName.setText(recipient.customName);
        }

        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle("Edit Recipient")
                .setView(dialogView)
                .setPositiveButton("Save", null)
                .setNegativeButton("Cancel", null)
                .setNeutralButton("Remove", null)
                .create();

        dialog.setOnShowListener(d -> {
            Button btnSave = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            btnSave.setOnClickListener(v -> {
                // There is no validation here: the trimmed text, even when empty, is passed to
                // updateCustomName, keyed by owner and recipient ID.
                String newName = etCustomName.getText() != null ? etCustomName.getText().toString().trim() : "";
                new Thread(() -> {
                    recipientDao.updateCustomName(userId, recipient.recipientUserId, newName);
                    runOnUi(() -> {
                        toast("✅ Name updated");
                        dialog.dismiss();
                        loadRecipients();
                    });
                }).start();
            });

            // The edit dialog closes before the confirmation opens. Cancelling the confirmation
            // therefore does not bring the editor back.
            Button btnRemove = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            btnRemove.setOnClickListener(v -> {
                dialog.dismiss();
                new AlertDialog.Builder(requireContext())
                        .setTitle("Remove Recipient")
                        .setMessage("Remove this recipient?")
                        .setPositiveButton("Remove", (d2, w) -> {
                            new Thread(() -> {
                                recipientDao.deleteOne(userId, recipient.recipientUserId);
                                runOnUi(() -> {
                                    toast("Removed");
                                    loadRecipients();
                                });
                            }).start();
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
            });
        });

        dialog.show();
    }

    /**
     * Only the floating add button is disabled; no progress view is shown. Since that button is
     * the only way to open the add dialog, a new add cannot start during a verification.
     */
    private void showLoading(boolean show) {
        if (fabAddRecipients != null) {
            fabAddRecipients.setEnabled(!show);
        }
    }

    private void openCreateGroupDialog() {
        // Groups can only contain saved recipients, so with an empty recipientList the picker
        // dialog is never built.
        if (recipientList.isEmpty()) {
            new AlertDialog.Builder(requireContext())
                    .setTitle("No Recipients")
                    .setMessage("Add recipients first before creating a group.")
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }

        View dialogView = LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_create_group, null);
        TextInputEditText etGroupName = dialogView.findViewById(R.id.etGroupName);
        RecyclerView recyclerRecipientsSelect = dialogView.findViewById(R.id.recyclerRecipientsSelect);
        TextView tvNoRecipients = dialogView.findViewById(R.id.tvNoRecipients);

        // This set is shared with the picker adapter, which adds and removes IDs as rows are
        // tapped. The Create button reads it when clicked.
        Set<String> selectedIds = new HashSet<>();

        // The adapter is given recipientList itself, not a copy. Its rows follow the fragment's
        // current list.
        RecipientSelectAdapter adapter = new RecipientSelectAdapter(recipientList, selectedIds);
        recyclerRecipientsSelect.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerRecipientsSelect.setAdapter(adapter);

        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle("Create Group")
                .setView(dialogView)
                .setPositiveButton("Create", null)
                .setNegativeButton("Cancel", null)
                .create();

        dialog.setOnShowListener(d -> {
            Button btnCreate = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            btnCreate.setOnClickListener(v -> {
                String groupName = etGroupName.getText() != null
                        ? etGroupName.getText().toString().trim()
                        : "";

                if (TextUtils.isEmpty(groupName)) {
                    etGroupName.setError("Enter group name");
                    return;
                }

                if (selectedIds.isEmpty()) {
                    toast("Select at least one recipient");
                    return;
                }

                // The selection is copied into a new list, and the dialog closes at once, before
                // the background insert finishes.
                createGroup(groupName, new ArrayList<>(selectedIds));
                dialog.dismiss();
            });
        });

        dialog.show();
    }

    /**
     * Inserts the group row first, then uses the returned row id for each member row. Members are
     * inserted only when that id is positive. The toast, reload and tab switch run in either case.
     */
    private void createGroup(String groupName, List<String> memberIds) {
        new Thread(() -> {
            long now = System.currentTimeMillis();
            RecipientGroup group = new RecipientGroup();
            group.ownerUserId = userId;
            group.groupName = groupName;
            group.createdAt = now;

            long groupId = groupDao.insertGroup(group);

            if (groupId > 0) {
                for (String recipientId : memberIds) {
                    RecipientGroupMember member = new RecipientGroupMember();
                    member.groupId = (int) groupId;
                    member.recipientUserId = recipientId;
                    groupDao.insertMember(member);
                }
            }

            runOnUi(() -> {
                toast("✅ Group \"" + groupName + "\" created");
                loadGroups();
                // Group creation starts from the groups tab, so tab 1 is normally already selected
                // here. Selecting it again fires onTabReselected, which does nothing, so the
                // loadGroups call above is what refreshes the list.
                if (tabRecipients != null && tabRecipients.getTabAt(1) != null) {
                    tabRecipients.getTabAt(1).select();
                }
            });
        }).start();
    }

    /**
     * Loads the group's members and all saved recipients off the UI thread, then builds the edit
     * dialog on the UI thread. memberIds is the one working set both member lists edit; nothing is
     * written until Save.
     */
    private void showGroupDetails(RecipientGroup group) {
        new Thread(() -> {
            List<RecipientGroupMember> members = groupDao.getMembers(group.id);
            // The recipients are read fresh from the database rather than taken from
            // recipientList, so the dialog does not depend on the recipients tab having loaded.
            List<SavedRecipient> allRecipients = recipientDao.getAllForOwner(userId);

            Set<String> memberIds = new HashSet<>();
            for (RecipientGroupMember m : members) {
                memberIds.add(m.recipientUserId);
            }

            runOnUi(() -> {
                View dialogView = LayoutInflater.from(requireContext())
                        .inflate(R.layout.dialog_edit_group, null);

                TextInputEditText etGroupName = dialogView.findViewById(R.id.etGroupName);
                TextView tvMemberCount = dialogView.findViewById(R.id.tvMemberCount);
                EditText etSearchMember = dialogView.findViewById(R.id.etSearchMember);
                RecyclerView recyclerSelectedMembers = dialogView.findViewById(R.id.recyclerSelectedMembers);
                RecyclerView recyclerAllRecipients = dialogView.findViewById(R.id.recyclerAllRecipients);
                TextView tvSelectedHeader = dialogView.findViewById(R.id.tvSelectedHeader);
                TextView tvAllHeader = dialogView.findViewById(R.id.tvAllHeader);
                TextView tvNoMoreRecipients = dialogView.findViewById(R.id.tvNoMoreRecipients);

                etGroupName.setText(group.groupName);

                // Both adapters share allRecipients and memberIds. The first lists current
                // members; the second lists saved recipients not yet in the set, so moving an ID
                // between them is just a set change followed by a refresh.
                SelectedMemberAdapter selectedAdapter = new SelectedMemberAdapter(allRecipients, memberIds);
                recyclerSelectedMembers.setLayoutManager(new LinearLayoutManager(requireContext()));
                recyclerSelectedMembers.setAdapter(selectedAdapter);

                AddMemberAdapter addMemberAdapter = new AddMemberAdapter(allRecipients, memberIds, selectedAdapter);
                recyclerAllRecipients.setLayoutManager(new LinearLayoutManager(requireContext()));
                recyclerAllRecipients.setAdapter(addMemberAdapter);

                // Recomputes the count label, the selected-section visibility and the hint, then
                // redraws both lists. Every add or remove in either adapter ends by running this.
                Runnable refreshRunnable = () -> {
                    int count = memberIds.size();
                    tvMemberCount.setText(count + " selected");

                    if (count > 0) {
                        tvSelectedHeader.setVisibility(View.VISIBLE);
                        recyclerSelectedMembers.setVisibility(View.VISIBLE);
                    } else {
                        tvSelectedHeader.setVisibility(View.GONE);
                        recyclerSelectedMembers.setVisibility(View.GONE);
                    }

                    // The "no more recipients" hint shows once no saved recipient is left to add.
                    // It also shows when there are no saved recipients at all. Members whose
                    // saved recipient was removed are not counted against the list.
                    int addable = 0;
                    for (SavedRecipient r : allRecipients) {
                        if (!memberIds.contains(r.recipientUserId)) addable++;
                    }
                    if (addable == 0) {
                        tvNoMoreRecipients.setVisibility(View.VISIBLE);
                    } else {
                        tvNoMoreRecipients.setVisibility(View.GONE);
                    }

                    selectedAdapter.notifyDataSetChanged();
                    addMemberAdapter.notifyDataSetChanged();
                };

                // The callback is registered before the first run, so clicks in either adapter can
                // reach it.
                selectedAdapter.setOnUpdateCallback(refreshRunnable);
                // This first run fills the count label and the section visibility before the
                // dialog is shown.
                refreshRunnable.run();

                AlertDialog dialog = new AlertDialog.Builder(requireContext())
                        .setTitle("Edit Group")
                        .setView(dialogView)
                        .setPositiveButton("Save", null)
                        .setNegativeButton("Cancel", null)
                        .setNeutralButton("Delete", null)
                        .create();

                dialog.setOnShowListener(d -> {
                    Button btnSave = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    btnSave.setOnClickListener(v -> {
                        String newName = etGroupName.getText() != null
                                ? etGroupName.getText().toString().trim()
                                : "";
                        if (TextUtils.isEmpty(newName)) {
                            etGroupName.setError("Enter group name");
                            return;
                        }
                        // A group cannot be saved empty. Removing every member blocks Save until
                        // one is added back.
                        if (memberIds.isEmpty()) {
                            toast("At least one member required");
                            return;
                        }
                        // The member set is copied so the background save works on a fixed
                        // snapshot. The dialog closes before the save finishes.
                        saveGroupChanges(group, newName, new ArrayList<>(memberIds));
                        dialog.dismiss();
                    });

                    // Delete closes the editor before asking for confirmation, so any unsaved
                    // edits in this dialog are discarded either way.
                    Button btnDelete = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                    btnDelete.setOnClickListener(v -> {
                        dialog.dismiss();
                        confirmDeleteGroup(group);
                    });
                });

                dialog.show();
            });
        }).start();
    }

    /**
     * Renames only when the name changed, then compares stored members with the new list. Old IDs
     * missing from the new list are deleted and new IDs missing from the old set are inserted; for
     * example, old {A, B} and new [B, C] deletes A, inserts C and leaves B.
     */
    private void saveGroupChanges(RecipientGroup group, String newName, List<String> newMemberIds) {
        new Thread(() -> {
            try {
                if (!newName.equals(group.groupName)) {
                    // This changes the same RecipientGroup object that groupList holds, so the row
                    // text can change on its next bind even before loadGroups replaces the list.
                    group.groupName = newName;
                    groupDao.updateGroup(group);
                }

                List<RecipientGroupMember> oldMembers = groupDao.getMembers(group.id);
                Set<String> oldIds = new HashSet<>();
                for (RecipientGroupMember m : oldMembers) {
                    oldIds.add(m.recipientUserId);
                }
                Set<String> newIds = new HashSet<>(newMemberIds);

                // Deletions run before insertions. Each affects only IDs on one side of the
                // comparison, so an ID kept in both sets is never touched.
                for (String oldId : oldIds) {
                    if (!newIds.contains(oldId)) {
                        groupDao.deleteMember(group.id, oldId);
                    }
                }
                for (String newId : newMemberIds) {
                    if (!oldIds.contains(newId)) {
                        RecipientGroupMember member = new RecipientGroupMember();
                        member.groupId = group.id;
                        member.recipientUserId = newId;
                        groupDao.insertMember(member);
                    }
                }

                runOnUi(() -> {
                    toast("✅ Group updated");
                    loadGroups();
                });
            } catch (Exception e) {
                // A failure is reported by toast only. Writes that already finished in the try
                // block stay in place.
                runOnUi(() -> {
                    toast("❌ Save failed: " + e.getMessage());
                });
            }
        }).start();
    }

    /**
     * The confirmation is a plain dialog. Members are deleted before the group row, both on the
     * same background thread, and only then are groups reloaded.
     */
    private void confirmDeleteGroup(RecipientGroup group) {
        new AlertDialog.Builder(requireContext())
                .setTitle("Delete Group")
                .setMessage("Delete group \"" + group.groupName + "\"?")
                .setPositiveButton("Delete", (d, w) -> {
                    new Thread(() -> {
                        groupDao.deleteAllMembers(group.id);
                        groupDao.deleteGroup(group.id);
                        runOnUi(() -> {
                            toast("Group deleted");
                            loadGroups();
                        });
                    }).start();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Uses the first letters of the first and last words. For example, "john ronald smith" gives
     * "JS", "alice" gives "A", and null or empty gives "?".
     */
    private String getInitials(String name) {
        if (TextUtils.isEmpty(name))
            return "?";
        String[] parts = name.trim().split("\\s+");
        StringBuilder initials = new StringBuilder();
        if (parts.length >= 2) {
            initials.append(Character.toUpperCase(parts[0].charAt(0)));
            initials.append(Character.toUpperCase(parts[parts.length - 1].charAt(0)));
        } else if (parts[0].length() > 0) {
            initials.append(Character.toUpperCase(parts[0].charAt(0)));
        }
        return initials.toString();
    }

    private void toast(String msg) {
        // Uses the long duration, unlike the short login toast in onCreateView.
        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
    }

    // ============================================
    // ADAPTERS & VIEW HOLDERS
    // ============================================

    static class RecipientViewHolder extends RecyclerView.ViewHolder {
        TextView tvName, tvUserId, tvInitials;
        ImageButton btnDelete;

        public RecipientViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvRecipientName);
            tvUserId = itemView.findViewById(R.id.tvRecipientUserId);
            tvInitials = itemView.findViewById(R.id.tvRecipientInitials);
            btnDelete = itemView.findViewById(R.id.btnDeleteRecipient);
        }
    }

    /**
     * Binds recipientList directly by position. Tapping a row opens the edit dialog; the delete
     * button asks for confirmation, deletes by owner and recipient ID, then reloads.
     */
    private class RecipientAdapter extends RecyclerView.Adapter<RecipientViewHolder> {
        @NonNull
        @Override
        public RecipientViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(requireContext())
                    .inflate(R.layout.item_recipient, parent, false);
            return new RecipientViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull RecipientViewHolder holder, int position) {
            SavedRecipient r = recipientList.get(position);
            // The one display name drives the title, the initials and the removal prompt.
            String displayName = r.getDisplayName();
            holder.tvName.setText(displayName);
            holder.tvUserId.setText(r.recipientUserId);
            holder.tvInitials.setText(getInitials(displayName));

            // Listeners are set again on every bind, so a recycled holder always acts on the
            // recipient now at its position.
            holder.itemView.setOnClickListener(v -> openEditRecipientDialog(r));
            holder.btnDelete.setOnClickListener(v -> {
                new AlertDialog.Builder(requireContext())
                        .setTitle("Remove Recipient")
                        .setMessage("Remove " + displayName + "?")
                        .setPositiveButton("Remove", (d, w) -> {
                            new Thread(() -> {
                                recipientDao.deleteOne(userId, r.recipientUserId);
                                runOnUi(() -> {
                                    toast("Removed");
                                    loadRecipients();
                                });
                            }).start();
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
            });
        }

        @Override
        public int getItemCount() {
            return recipientList.size();
        }
    }

    static class GroupViewHolder extends RecyclerView.ViewHolder {
        ImageView ivGroupIcon;
        TextView tvGroupName, tvGroupCount;
        ImageButton btnDelete;

        public GroupViewHolder(View itemView) {
            super(itemView);
            ivGroupIcon = itemView.findViewById(R.id.tvGroupIcon);
            tvGroupName = itemView.findViewById(R.id.tvGroupName);
            tvGroupCount = itemView.findViewById(R.id.tvGroupCount);
            btnDelete = itemView.findViewById(R.id.btnGroupDelete);
        }
    }

    private class GroupAdapter extends RecyclerView.Adapter<GroupViewHolder> {
        @NonNull
        @Override
        public GroupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(requireContext()).inflate(R.layout.item_group, parent, false);
            return new GroupViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull GroupViewHolder holder, int position) {
            // Binds the name from groupList right away; the member count arrives separately.
            RecipientGroup group = groupList.get(position);
            holder.tvGroupName.setText(group.groupName);

            // Each bind queries the member count on a new thread and writes it into this holder
            // later. Until then, the count view keeps whatever text it last showed.
            new Thread(() -> {
                int count = groupDao.getMemberCount(group.id);
                runOnUi(() -> {
                    holder.tvGroupCount.setText(count + " recipient(s)");
                });
            }).start();

            holder.itemView.setOnClickListener(v -> showGroupDetails(group));
            holder.btnDelete.setOnClickListener(v -> confirmDeleteGroup(group));
        }

        @Override
        public int getItemCount() {
            return groupList.size();
        }
    }

    static class RecipientSelectViewHolder extends RecyclerView.ViewHolder {
        TextView tvName, tvUserId, tvInitials;
        CheckBox cbRecipient;

        public RecipientSelectViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvRecipientName);
            tvUserId = itemView.findViewById(R.id.tvRecipientUserId);
            tvInitials = itemView.findViewById(R.id.tvRecipientInitials);
            cbRecipient = itemView.findViewById(R.id.cbRecipient);
        }
    }

    /**
     * Picker for the create-group dialog. It shows the stored server name, or "Unknown" when that
     * is empty, rather than the custom display name.
     */
    private class RecipientSelectAdapter extends RecyclerView.Adapter<RecipientSelectViewHolder> {
        private final List<SavedRecipient> list;
        private final Set<String> selected;

        public RecipientSelectAdapter(List<SavedRecipient> list, Set<String> selected) {
            this.list = list;
            this.selected = selected;
        }

        @NonNull
        @Override
        public RecipientSelectViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(requireContext())
                    .inflate(R.layout.item_recipient_select, parent, false);
            return new RecipientSelectViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull RecipientSelectViewHolder holder, int position) {
            SavedRecipient r = list.get(position);
            String name = TextUtils.isEmpty(r.recipientName) ? "Unknown" : r.recipientName;
            holder.tvName.setText(name);
            holder.tvUserId.setText(r.recipientUserId);
            holder.tvInitials.setText(getInitials(name));

            // The checked state is derived from the shared set on every bind, so recycled rows
            // show the correct selection.
            holder.cbRecipient.setChecked(selected.contains(r.recipientUserId));

            // One listener serves both the row and the checkbox. It toggles the ID in the set and
            // then sets the box to match, keeping the box and the set in agreement.
            View.OnClickListener clickListener = v -> {
                if (selected.contains(r.recipientUserId)) {
                    selected.remove(r.recipientUserId);
                    holder.cbRecipient.setChecked(false);
                } else {
                    selected.add(r.recipientUserId);
                    holder.cbRecipient.setChecked(true);
                }
            };

            holder.itemView.setOnClickListener(clickListener);
            holder.cbRecipient.setOnClickListener(clickListener);
        }

        @Override
        public int getItemCount() {
            return list.size();
        }
    }

    static class SelectedMemberViewHolder extends RecyclerView.ViewHolder {
        TextView tvMemberName, tvMemberUserId, tvMemberInitials;
        ImageButton btnRemove;

        public SelectedMemberViewHolder(View itemView) {
            super(itemView);
            tvMemberName = itemView.findViewById(R.id.tvMemberName);
            tvMemberUserId = itemView.findViewById(R.id.tvMemberUserId);
            tvMemberInitials = itemView.findViewById(R.id.tvMemberInitials);
            btnRemove = itemView.findViewById(R.id.btnRemoveMember);
        }
    }

    /**
     * Lists the IDs in the shared member set. Names are looked up in allRecipients, so a member
     * whose saved recipient was removed shows as "Unknown".
     */
    private class SelectedMemberAdapter extends RecyclerView.Adapter<SelectedMemberViewHolder> {
        private final List<SavedRecipient> allRecipients;
        private final Set<String> selected;
        private Runnable onUpdateCallback;

        public SelectedMemberAdapter(List<SavedRecipient> allRecipients, Set<String> selected) {
            this.allRecipients = allRecipients;
            this.selected = selected;
        }

        public void setOnUpdateCallback(Runnable callback) {
            this.onUpdateCallback = callback;
        }

        @NonNull
        @Override
        public SelectedMemberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(requireContext())
                    .inflate(R.layout.item_group_member_chip, parent, false);
            return new SelectedMemberViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull SelectedMemberViewHolder holder, int position) {
            // Each bind copies the HashSet into a list and indexes it. Row order follows the set's
            // iteration order, not the order in which members were added.
            List<String> selectedList = new ArrayList<>(selected);
            if (position >= selectedList.size())
                return;

            String memberUserId = selectedList.get(position);
            SavedRecipient recipient = findRecipient(memberUserId);
            String name = (recipient != null && !TextUtils.isEmpty(recipient.recipientName))
                    ? recipient.recipientName
                    : "Unknown";

            holder.tvMemberName.setText(name);
            holder.tvMemberUserId.setText(memberUserId);
            holder.tvMemberInitials.setText(getInitials(name));

            // Removes the ID from the shared set and redraws. The callback then updates the count
            // and visibility and redraws both lists, so the ID reappears among the addable rows.
            holder.btnRemove.setOnClickListener(v -> {
                selected.remove(memberUserId);
                notifyDataSetChanged();
                if (onUpdateCallback != null) {
                    onUpdateCallback.run();
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count is the set size, matching the list built in onBindViewHolder as long as
            // the set does not change between the two calls.
            return selected.size();
        }

        /**
         * Linear search that returns null when no saved recipient matches. Inside this method, the
         * parameter userId is the member's ID, not the fragment's userId field.
         */
        private SavedRecipient findRecipient(String userId) {
            for (SavedRecipient r : allRecipients) {
                if (r.recipientUserId.equals(userId))
                    return r;
            }
            return null;
        }
    }

    static class AddMemberViewHolder extends RecyclerView.ViewHolder {
        TextView tvName, tvUserId, tvInitials;
        CheckBox cbRecipient;

        public AddMemberViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvRecipientName);
            tvUserId = itemView.findViewById(R.id.tvRecipientUserId);
            tvInitials = itemView.findViewById(R.id.tvRecipientInitials);
            cbRecipient = itemView.findViewById(R.id.cbRecipient);
        }
    }

    /**
     * Lists saved recipients not yet in the shared set, in allRecipients order. getItemCount and
     * onBindViewHolder both rebuild this filter, so positions line up while the set is unchanged.
     */
    private class AddMemberAdapter extends RecyclerView.Adapter<AddMemberViewHolder> {
        private final List<SavedRecipient> allRecipients;
        private final Set<String> selected;
        private final SelectedMemberAdapter selectedAdapter;

        public AddMemberAdapter(List<SavedRecipient> allRecipients, Set<String> selected,
                SelectedMemberAdapter selectedAdapter) {
            this.allRecipients = allRecipients;
            this.selected = selected;
            this.selectedAdapter = selectedAdapter;
        }

        @NonNull
        @Override
        public AddMemberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(requireContext())
                    .inflate(R.layout.item_recipient_select, parent, false);
            return new AddMemberViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull AddMemberViewHolder holder, int position) {
            List<SavedRecipient> unselected = new ArrayList<>();
            for (SavedRecipient r : allRecipients) {
                if (!selected.contains(r.recipientUserId)) {
                    unselected.add(r);
                }
            }

            // Guards a position that has fallen outside the filtered list because the set changed
            // before this redraw.
            if (position >= unselected.size())
                return;

            SavedRecipient recipient = unselected.get(position);
            String name = TextUtils.isEmpty(recipient.recipientName) ? "Unknown" : recipient.recipientName;

            holder.tvName.setText(name);
            holder.tvUserId.setText(recipient.recipientUserId);
            holder.tvInitials.setText(getInitials(name));
            // Every row listed here is unselected by definition, so its box always starts
            // unchecked.
            holder.cbRecipient.setChecked(false);

            View.OnClickListener clickListener = v -> {
                // Adding the ID removes this row from the addable list. The notify calls and the
                // shared callback then show the ID among the members and update the count.
                selected.add(recipient.recipientUserId);
                notifyDataSetChanged();
                if (selectedAdapter != null) {
                    selectedAdapter.notifyDataSetChanged();
                    // Refresh the member count and section visibility
                    if (selectedAdapter.onUpdateCallback != null) {
                        selectedAdapter.onUpdateCallback.run();
                    }
                }
            };

            holder.itemView.setOnClickListener(clickListener);
            holder.cbRecipient.setOnClickListener(clickListener);
        }

        @Override
        public int getItemCount() {
            int count = 0;
            for (SavedRecipient r : allRecipients) {
                if (!selected.contains(r.recipientUserId))
                    count++;
            }
            return count;
        }
    }
}
