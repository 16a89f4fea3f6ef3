/*
 * Lets the user keep named snapshots of the MainActivity rhythm settings and restore them. The
 * snapshots live in the static MainActivity.savedItems string as
 * 'name|level:jaathi:gathi:chaukam:alt:speed' records ending in '!'. They are parsed into parallel
 * lists (entries, names, details, tempos, settingIndices) that share their index with adapter
 * positions. A tap restores a snapshot and closes the dialog, while the add button and the
 * long-press menu edit entries, each edit re-sorting, re-parsing and setting dirty. onStop writes
 * entries back and saves prefs only when something changed.
 */
package com.beldedor.carnaticthaalamrobot;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.PopupMenu;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SavedItemsFragment extends android.support.v4.app.DialogFragment implements View.OnClickListener,
        SavedItemViewHolder.ItemClickListener {
    MainActivity mainActivity;
    private SavedItemsAdapter adapter;
    private Button addButton;
    private RecyclerView itemsView;
    /**
     * Description of the settings MainActivity holds right now, shown as the message of the add
     * dialog.
     */
    private String currentDetails;
    /**
     * Set by every edit; saveItems writes back and clears it only when true.
     */
    private boolean dirty = false;
    /**
     * Raw 'name|settings' records, kept sorted after edits; names, details, tempos and
     * settingIndices hold the parsed values at the same indices.
     */
    private ArrayList<String> entries = new ArrayList<>();
    private ArrayList<String> names = new ArrayList<>();
    private ArrayList<String> details = new ArrayList<>();
    private ArrayList<Float> tempos = new ArrayList<>();
    /**
     * Per entry: level index, jaathi index, gathi index, chaukam flag and alt flag, in the order
     * restoreState takes them.
     */
    private ArrayList<ArrayList<Integer>> settingIndices = new ArrayList<>();
    /**
     * Stored counts are mapped to their index in these arrays; gathiOptions is jaathiOptions with
     * a leading 1, so gathiIndex - 1 is the jaathi index of the same count.
     */
    final int[] jaathiOptions = {3, 4, 5, 7, 9};
    final int[] gathiOptions = {1, 3, 4, 5, 7, 9};
    private String pendingDetails = "";
    /**
     * Row chosen by the last long press; the popup menu and the rename dialog act on it.
     */
    private int selectedIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.AppTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.mainActivity = (MainActivity) getActivity();
        MainActivity.savePrefs(false);
        View layout = inflater.inflate(R.layout.saved_items_fragment, container, false);
        this.itemsView = layout.findViewById(R.id.savedItemsList);
        Toolbar toolbar = layout.findViewById(R.id.toolbar);
        toolbar.setTitle("Saved Items");
        toolbar.setNavigationIcon(R.drawable.ic_arrow_up);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SavedItemsFragment.this.dismiss();
            }
        });
        this.addButton = layout.findViewById(R.id.addNewItem);
        this.addButton.setOnClickListener(this);
        String jaathiName = this.mainActivity.level <= 0 ? "" : this.mainActivity.jaathiGathiNames[this.mainActivity.gathiToIndex(this.mainActivity.jaathiCount)] + " ";
        String thaalamName = this.mainActivity.thaalamNames[this.mainActivity.thaalamIndex];
        // Gathi 1 adds no suffix, otherwise a comma, its name and 'm' follow; Chaukam shows only
        // when on and the level is above -4.
        StringBuilder builder = new StringBuilder().append(this.mainActivity.gathiCount == 1 ? "" : ", " + this.mainActivity.jaathiGathiNames[this.mainActivity.gathiToIndex(this.mainActivity.gathiCount)] + "m").append((this.mainActivity.chaukamOn && this.mainActivity.level > -4) ? ", Chaukam" : "");
        boolean altApplies = this.mainActivity.gathiCount >= 5 || this.mainActivity.isSpecialThaalam;
        // ALT shows only when on and gathi is 5 or more or the thaalam is special. Example: gathi
        // 1, chaukam and alt off, speed 80 gives the optional jaathi name, the thaalam name and '
        // @80.0'.
        this.currentDetails = new StringBuilder().append(jaathiName).append(thaalamName).append(builder.toString()).append((this.mainActivity.altOn && altApplies) ? " ALT" : "").append(String.format(" @%3.1f", this.mainActivity.speed)).toString();
        this.adapter = new SavedItemsAdapter(this);
        if (this.itemsView.getAdapter() == null) {
            this.itemsView.setAdapter(this.adapter);
            this.itemsView.setLayoutManager(new LinearLayoutManager(getContext()));
        }
        reloadItems();
        return layout;
    }

    public void reloadItems() {
        // Newlines are stripped and records split on '!', and split drops the empty string after
        // the last '!'. Sorting puts starred entries first, since '*' sorts before digits and
        // letters; an empty savedItems yields one empty record, which loadItems logs and skips.
        String[] items = MainActivity.savedItems.replace("\n", "").split("\\!");
        Arrays.sort(items);
        loadItems(items, null);
    }

    void saveItems() {
        // Nothing is written unless an edit happened since the last save.
        if (this.dirty) {
            this.dirty = false;
            MainActivity.savedItems = "";
            for (String entry : this.entries) {
                // Each record is followed by '!' and a newline, the layout reloadItems splits on.
                MainActivity.savedItems += entry + "!\n";
            }
            MainActivity.savePrefs(true);
        }
    }

    /**
     * Linear search for the first slot holding value; necessaryDefault must itself be a valid
     * index, because callers index the array with the result.
     */
    int indexOrDefault(int[] array, int value, int necessaryDefault) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                return i;
            }
        }
        return necessaryDefault;
    }

    void showItemDialog(String message, String settings, final boolean add) {
        final EditText editText = new EditText(getContext());
        editText.setHint("Item Name");
        editText.setText(message);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        if (message.length() > 0) {
            editText.setSelected(true);
        }
        new android.support.v7.app.AlertDialog.Builder(getContext()).setTitle("Enter Item Name").setMessage(settings).setView(editText).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // '!', ':' and '|' separate records, fields and the name in the stored format, so
                // they become spaces; a blank result becomes 'No Name'.
                String textValue = editText.getText().toString().replaceAll("!|:|\\|", " ").trim();
                if (textValue.length() == 0) {
                    textValue = "No Name";
                }
                // Adding stores the current MainActivity settings; renaming keeps the settings
                // part after '|' of the selected entry.
                if (add) {
                    entries.add(textValue + "|" + SavedItemsFragment.this.buildSettingsString());
                } else {
                    String[] split = entries.get(selectedIndex).split("\\|");
                    entries.set(selectedIndex, textValue + "|" + split[1]);
                }
                SavedItemsFragment.this.dirty = true;
                // Sorting reorders entries, so the parsed lists are rebuilt from the sorted
                // entries to stay aligned with the adapter.
                Collections.sort(entries);
                loadItems(null, entries);
            }
        }).setNegativeButton("Cancel", null).show();
    }

    // Settings are stored as "level:jaathi:gathi:chaukam:alt:speed".
    private String buildSettingsString() {
        // Locale.US keeps '.' as the decimal mark so Float.parseFloat reads the speed back.
        // Example: level 1, jaathi 4, gathi 1, chaukam off, alt on, speed 80 gives
        // '1:4:1:0:1:80.0'.
        return String.format(Locale.US, "%d:%d:%d:%d:%d:%3.1f", this.mainActivity.level, this.mainActivity.jaathiCount, this.mainActivity.gathiCount, this.mainActivity.chaukamOn ? 1 : 0, this.mainActivity.altOn ? 1 : 0, this.mainActivity.speed);
    }

    // Parses "name|settings" entries; when entries is null the stored list is rebuilt from items.
    private void loadItems(String[] items, ArrayList<String> entries) {
        // Editing callers pass this.entries itself, so it is cleared only when rebuilding from raw
        // items; such a rebuild keeps only the well-formed records.
        if (entries == null) {
            this.entries.clear();
        }
        this.names.clear();
        this.settingIndices.clear();
        this.tempos.clear();
        this.details.clear();
        for (String entry : entries != null ? entries.toArray(new String[0]) : items) {
            String[] split = entry.split("\\|");
            // Records without '|', or with fewer than six settings fields, are logged and skipped.
            if (split.length < 2) {
                Log.w("CTR-SavedItems", String.format("xxxx - %s", entry));
            } else {
                String itemName = split[0];
                String[] entryValue = split[1].split(":");
                if (entryValue.length >= 6) {
                    // Each field falls back to a default when it does not parse and is then
                    // snapped to an allowed value via its index: an unknown level takes index 0,
                    // an unknown jaathi index 1 (value 4), an unknown gathi index 0 (value 1).
                    int level = parseIntOr(entryValue[0], 0);
                    int levelIndex = indexOrDefault(this.mainActivity.levelOfPattern, level, 0);
                    level = this.mainActivity.levelOfPattern[levelIndex];
                    int jaathi = parseIntOr(entryValue[1], 4);
                    int jaathiIndex = indexOrDefault(this.jaathiOptions, jaathi, 1);
                    jaathi = this.jaathiOptions[jaathiIndex];
                    int gathi = parseIntOr(entryValue[2], 1);
                    // A stored gathi of 2 is read as 4 before the lookup.
                    if (gathi == 2) {
                        gathi = 4;
                    }
                    int gathiIndex = indexOrDefault(this.gathiOptions, gathi, 0);
                    gathi = this.gathiOptions[gathiIndex];
                    int chaukamOn = parseIntOr(entryValue[3], 0);
                    int altOn = parseIntOr(entryValue[4], 0);
                    // Example: 'Foo|2:7:2:1:0:92.5' gives jaathi 7 at index 3, gathi 2 read as 4
                    // at index 2, chaukam on, alt off and tempo 92.5; level 2 is kept only if
                    // levelOfPattern contains it.
                    float tempo = parseFloatOr(entryValue[5], 80.0f);
                    String jaathiName = level <= 0 ? "" : this.mainActivity.jaathiGathiNames[jaathiIndex] + " ";
                    String thaalamName = this.mainActivity.thaalamNames[levelIndex];
                    // gathiIndex - 1 gives the matching jaathiOptions index (gathi 4: 2 - 1 = 1,
                    // and jaathiOptions[1] is 4); gathi 1 takes the empty branch, so index -1 is
                    // never used.
                    StringBuilder gathiName = new StringBuilder().append(gathi == 1 ? "" : ", " + this.mainActivity.jaathiGathiNames[gathiIndex - 1] + "m");
                    String chaukamName = (chaukamOn == 0 || level <= -4) ? "" : ", Chaukam";
                    String detailValue = gathiName.append(chaukamName).toString();
                    if (entries == null) {
                        this.entries.add(entry);
                    }
                    this.names.add(itemName);
                    ArrayList<Integer> values = new ArrayList<>();
                    values.add(levelIndex);
                    values.add(jaathiIndex);
                    values.add(gathiIndex);
                    values.add(chaukamOn);
                    values.add(altOn);
                    // Here ALT applies for gathi 5 and above or a level below -4.
                    boolean altApplies = gathi >= 5 || level < -4;
                    this.settingIndices.add(values);
                    this.tempos.add(tempo);
                    String detailsText = jaathiName + thaalamName + detailValue + ((altOn == 0 || !altApplies) ? "" : " ALT") + String.format(" @%3.1f", tempo);
                    this.details.add(detailsText);
                } else {
                    Log.w("CTR-SavedItems", String.format("xxxx - %s", entry));
                }
            }
        }
        List<SavedItem> listItems = new ArrayList<>();
        // Row i pairs names[i] and details[i], which line up with entries[i] as long as every
        // entry parsed.
        for (int i = 0; i < this.entries.size(); i++) {
            listItems.add(new SavedItem(this.names.get(i), this.details.get(i)));
        }
        this.adapter.setItems(listItems);
    }

    private void populateMenu(Menu menu) {
        // Titles are split on ':'; the '-' items match no case and do nothing. Every handler acts
        // on selectedIndex, set by the long press that opened the menu.
        for (String title : "Rename:Update:Mark \u2605:Unmark \u2605:-:Delete:-:Cancel".split(":")) {
            menu.add(title).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int selectedId = selectedIndex;
                    String currentName = SavedItemsFragment.this.names.get(selectedId);
                    pendingDetails = SavedItemsFragment.this.details.get(selectedId);
                    String menuTitleString = item.getTitle().toString();
                    String newText = SavedItemsFragment.this.entries.get(selectedId);
                    switch (menuTitleString) {
                        case "Rename":
                            // Rename reuses onClick: a null view is not the add button, so the
                            // dialog opens in rename mode with the selected name filled in.
                            SavedItemsFragment.this.onClick(null);
                            return false;
                        case "Update":
                            // Update keeps the name and replaces the settings with those
                            // MainActivity holds now.
                            SavedItemsFragment.this.entries.set(selectedId, currentName + "|" + SavedItemsFragment.this.buildSettingsString());
                            break;
                        case "Delete":
                            SavedItemsFragment.this.entries.remove(selectedId);
                            break;
                        case "Mark \u2605":
                            // The '*' prefix sorts the entry ahead of unstarred ones.
                            SavedItemsFragment.this.entries.set(selectedId, "*" + newText);
                            break;
                        case "Unmark \u2605":
                            if (newText.startsWith("*")) {
                                // One '*' is removed and the rest trimmed; if the name was only
                                // '*', the record would start with '|', so 'No Name' is put in
                                // front.
                                newText = newText.substring(1).trim();
                                if (newText.startsWith("|")) {
                                    newText = "No Name" + newText;
                                }
                                SavedItemsFragment.this.entries.set(selectedId, newText);
                                break;
                            }
                            break;
                        case "Cancel":
                            return false;
                        default:
                            return false;
                    }
                    // Removing an item leaves the rest in order, so only the other edits re-sort.
                    if (!menuTitleString.equals("Delete")) {
                        Collections.sort(SavedItemsFragment.this.entries);
                    }
                    SavedItemsFragment.this.dirty = true;
                    SavedItemsFragment.this.loadItems(null, SavedItemsFragment.this.entries);
                    return false;
                }
            });
        }
    }

    float parseFloatOr(String str, float defaultValue) {
        try {
            return Float.parseFloat(str);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    int parseIntOr(String str, int defaultValue) {
        try {
            return Integer.parseInt(str);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    @Override
    public void onItemClick(int position, View v) {
        // Settings are restored only when checkLevelLimit returns false for the 1-based row
        // number; otherwise the dialog stays open.
        if (!this.mainActivity.checkLevelLimit(position + 1)) {
            ArrayList<Integer> item = this.settingIndices.get(position);
            // settingIndices holds indices, not values, so restoreState gets the level, jaathi and
            // gathi indices, the two flags as booleans and the tempo.
            this.mainActivity.restoreState(item.get(0), item.get(1), item.get(2), item.get(3) != 0, item.get(4) != 0, this.tempos.get(position));
            dismiss();
        }
    }

    @Override
    public boolean onItemLongClick(int position, View v) {
        // Stored before the menu is built because its handlers read selectedIndex later; returning
        // true consumes the long press so no click follows.
        this.selectedIndex = position;
        PopupMenu popupMenu = new PopupMenu(getContext(), v);
        populateMenu(popupMenu.getMenu());
        popupMenu.setGravity(Gravity.END);
        popupMenu.show();
        return true;
    }

    @Override
    public void onClick(View v) {
        // The add button starts with an empty name and the current settings as message; any other
        // view (null from Rename) edits the selected row with its stored details.
        String newName = v == this.addButton ? "" : this.names.get(this.selectedIndex);
        this.pendingDetails = this.currentDetails;
        if (v != this.addButton) {
            this.pendingDetails = this.details.get(this.selectedIndex);
        }
        showItemDialog(newName, this.pendingDetails, v == this.addButton);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Edits are persisted whenever the fragment stops, whether it was dismissed or the app
        // went to the background.
        saveItems();
    }
}
