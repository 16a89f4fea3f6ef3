package com.beldedor.carnaticthaalamrobot;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inspector.WindowInspector;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SavedItemsTest extends AppTest {
    SavedItemsFragment frag() {
        return (SavedItemsFragment) activity.getSupportFragmentManager().findFragmentByTag("savedItems");
    }

    RecyclerView list() {
        return frag().getView().findViewById(R.id.savedItemsList);
    }

    // The row of the item at the position, scrolled into view
    View row(int i) {
        // findViewHolderForAdapterPosition returns null for rows off screen, so the row is
        // scrolled into view first.
        list().scrollToPosition(i);
        idle();
        return list().findViewHolderForAdapterPosition(i).itemView;
    }

    // "name=details;" of each listed row, as the rows show them
    String rows() {
        String s = "";
        for (int i = 0; i < list().getChildCount(); i++) {
            View r = list().getChildAt(i);
            s += ((TextView) r.findViewById(R.id.itemName)).getText() + "=" + ((TextView) r.findViewById(R.id.itemDetails)).getText() + ";";
        }
        return s;
    }

    String names() {
        // Drops each "=details", leaving "name;" per row.
        return rows().replaceAll("=[^;]*", "");
    }

    <T> T find(View v, Class<T> c) {
        // A depth-first search that returns the first match, or null.
        if (c.isInstance(v)) return c.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), c);
            if (t != null) return t;
        }
        return null;
    }

    // Types a name in the name dialog and presses OK; returns the dialog's message
    String name(String name) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The message is read before OK is pressed, because OK dismisses the dialog.
        String message = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        find(d.getWindow().getDecorView(), EditText.class).setText(name);
        ((android.support.v7.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        return message;
    }

    String add(String name) {
        frag().getView().findViewById(R.id.addNewItem).performClick();
        idle();
        return name(name);
    }

    // Long-presses the row and picks the title in the menu that opens
    void menu(int row, String title) {
        row(row).performLongClick();
        idle();
        // The long-press menu opens in its own window, and the newest window is last.
        List<View> windows = WindowInspector.getGlobalWindowViews();
        ListView menu = find(windows.get(windows.size() - 1), ListView.class);
        int i = 0;
        while (!menu.getItemAtPosition(i).toString().equals(title)) i++;
        menu.performItemClick(null, i, 0);
        idle();
    }

    // Rupaka, Khanda jaathi, Khanda gathi, Chaukam, ALT, speed 85
    void rupaka() {
        ((Spinner) activity.findViewById(R.id.thaalamsSpinner)).setSelection(6);
        idle();
        for (int id : new int[]{R.id.j5, R.id.g5, R.id.chaukam, R.id.alt, R.id.speedUp5}) click(id);
    }

    String main() {
        return text(R.id.selectedThaalamLabel) + "/" + text(R.id.selectedJaathiLabel) + "/" + text(R.id.selectedGathiLabel)
                + "/" + text(R.id.desiredSpeedLabel) + "/" + ((ToggleButton) activity.findViewById(R.id.alt)).isChecked();
    }

    @Test
    public void addAsksNameAndListsSortedByName() {
        launch();
        click(R.id.addToList);
        // The name dialog's message is the current selection as the list will show it.
        assertEquals("Adi @80.0", add("Zed"));
        add("  ");
        add("a!b:c|d");
        // A blank name is stored as "No Name", and ! : | become spaces. Sorting is case-sensitive,
        // so "Zed" comes before "a b c d".
        assertEquals("No Name=Adi @80.0;Zed=Adi @80.0;a b c d=Adi @80.0;", rows());
    }

    @Test
    public void listShowsDetailsOfStoredSelections() {
        launch();
        rupaka();
        click(R.id.addToList);
        assertEquals("Khanda Rupaka, Khandam, Chaukam ALT @85.0", add("R"));
        assertEquals("R=Khanda Rupaka, Khandam, Chaukam ALT @85.0;", rows());
    }

    @Test
    public void pickRestoresSelectionsAndCloses() {
        launch();
        click(R.id.addToList);
        add("A");
        back("savedItems");
        rupaka();
        click(R.id.addToList);
        add("R");
        row(0).performClick();
        idle();
        assertNull(frag());
        // Adi has no jaathi or gathi, so both labels are empty.
        assertEquals("Adi Thaalam///80.0/false", main());
        click(R.id.addToList);
        row(1).performClick();
        idle();
        assertEquals("Rupaka Thaalam/Khanda Jaathi/Khanda Gathi, Chaukam/85.0/true", main());
    }

    @Test
    public void pickRestoresSpeedSavedUnderDecimalCommaLocale() {
        Locale locale = Locale.getDefault();
        // The default locale is JVM-wide, so the finally block puts it back for later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            launch();
            click(R.id.speedUp5);
            click(R.id.addToList);
            // The speed is saved as "85,0" under this locale and must still be read back after
            // slowDown5 sets 80.
            add("A");
            back("savedItems");
            click(R.id.slowDown5);
            click(R.id.addToList);
            row(0).performClick();
            idle();
            assertEquals("85,0", text(R.id.desiredSpeedLabel));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void basicLevelPicksOnlyTopFourAndHighlightsTheRest() {
        launch();
        click(R.id.addToList);
        // split("") gives "1" to "5": five items.
        for (String n : "12345".split("")) add(n);
        // Row 4 is the fifth item. Basic picks only the top 4, so a dialog opens and the list
        // stays open.
        row(4).performClick();
        idle();
        AlertDialog limit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(limit).getMessage().toString().contains("only top 4 Saved Items"));
        row(4).performClick();
        idle();
        // A second try shows no new dialog.
        assertSame(limit, ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(frag());
        // Rows the level allows stay white. Row 4 is highlighted.
        assertEquals(0xffffffff, color(3));
        assertEquals(0xff90b1b0, color(4));
        back("savedItems");
        // Owning levels_12 lifts the limit, so row 4 turns white and can be picked.
        BillingClient.setOwnedSkusForTest("levels_12");
        launch();
        click(R.id.addToList);
        assertEquals(0xffffffff, color(4));
        row(4).performClick();
        idle();
        assertNull(frag());
    }

    int color(int row) {
        // Throws ClassCastException unless the row's background is a ColorDrawable.
        return ((ColorDrawable) row(row).getBackground()).getColor();
    }

    @Test
    public void renameAsksNewNameAndResorts() {
        launch();
        click(R.id.addToList);
        add("A");
        add("B");
        menu(0, "Rename");
        // The rename dialog starts with the old name.
        assertEquals("A", find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).getText().toString());
        assertEquals("Adi @80.0", name("C"));
        // "C" sorts after "B", so the renamed row moves down.
        assertEquals("B;C;", names());
    }

    @Test
    public void updateStoresCurrentSelectionsUnderItsName() {
        launch();
        click(R.id.addToList);
        add("A");
        back("savedItems");
        rupaka();
        click(R.id.addToList);
        menu(0, "Update");
        assertEquals("A=Khanda Rupaka, Khandam, Chaukam ALT @85.0;", rows());
    }

    @Test
    public void markPutsStarToTopAndUnmarkTakesItOff() {
        launch();
        click(R.id.addToList);
        add("A");
        add("B");
        menu(1, "Mark \u2605");
        // A marked name shows with a leading "*" and sorts to the top.
        assertEquals("*B;A;", names());
        menu(0, "Unmark \u2605");
        assertEquals("A;B;", names());
    }

    @Test
    public void cancelLeavesAllAndDeleteRemoves() {
        launch();
        click(R.id.addToList);
        add("A");
        add("B");
        menu(0, "Cancel");
        assertEquals("A;B;", names());
        menu(0, "Delete");
        assertEquals("B;", names());
    }

    @Test
    public void itemsKeptOnCloseAndAfterRelaunch() {
        launch();
        click(R.id.addToList);
        add("A");
        back("savedItems");
        click(R.id.addToList);
        assertEquals("A=Adi @80.0;", rows());
        back("savedItems");
        // Clears the in-memory copy, so the next launch must read the list from preferences.
        MainActivity.savedItems = ""; // a new start of the app has only the preferences
        launch();
        click(R.id.addToList);
        assertEquals("A=Adi @80.0;", rows());
    }
}
