/*
 * Covers the byte-detail screen. It is reached by tapping a main-list row, or opened directly with
 * address and data extras. The checks cover the grid of eight rows of eight byte cells, the
 * highlight that follows the chosen byte in both the grid and the byte list, the clipboard text,
 * and both ways back, which end with RESULT_CANCELED.
 */
package com.zenvitor.ble_scan_data_viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ActDetailViewTest extends AppTestBase {

    static final String A1 = "11:22:33:44:55:01";
    static final int LIST = R.id.recycle_view_advertise_data;
    /**
     * Eight grid rows of eight cells each, so the grid shows at most 64 bytes.
     */
    static final int[] ROWS = {R.id.layout_raw_data_row_01, R.id.layout_raw_data_row_02, R.id.layout_raw_data_row_03,
            R.id.layout_raw_data_row_04, R.id.layout_raw_data_row_05, R.id.layout_raw_data_row_06,
            R.id.layout_raw_data_row_07, R.id.layout_raw_data_row_08};

    /**
     * Opens the screen with a zero-filled payload of the given length, without going through the
     * main screen.
     */
    private ActDetailView detail(int length) {
        Intent intent = new Intent(app, ActDetailView.class).putExtra("address", A1).putExtra("data", new byte[length]);
        return Robolectric.buildActivity(ActDetailView.class, intent).setup().get();
    }

    private static TextView cell(Activity detail, int index) {
        // Cell ids run text_byte_01, text_byte_02, ..., so a zero-based index maps to a two-digit
        // name one higher: index 6 is text_byte_07.
        String name = String.format("text_byte_%02d", index + 1);
        return detail.findViewById(detail.getResources().getIdentifier(name, "id", detail.getPackageName()));
    }

    private static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void tappedRowOpensDetailWithHighlightedBytesCopyAndBack() {
        ActMain main = startMain().get();
        // A seven-byte packet whose last byte, index 6, is 0x80.
        advertise(A1, "One", -60, "02 01 06 03 FF 00 80");
        row(main, R.id.recycle_view_advertising_device, 0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActDetailView detail = Robolectric.buildActivity(ActDetailView.class, intent).setup().get();

        assertEquals(A1, text(detail.getWindow().getDecorView(), R.id.text_nav_title));
        int red = ContextCompat.getColor(detail, R.color.vivid_red);
        int blue = ContextCompat.getColor(detail, R.color.very_dark_blue_text);
        assertEquals("0x80", cell(detail, 6).getText().toString());
        // On opening, byte 0 is selected: its cell is red and list row 0 has the my-device
        // background.
        assertEquals(red, cell(detail, 0).getCurrentTextColor());
        View third = row(detail, LIST, 2);
        // Each list row shows a two-digit index, a three-digit decimal and 0x with two hex digits:
        // byte 2 is 0x06, so "02 006 0x06".
        assertEquals("02 006 0x06", text(third, R.id.text_byte_index) + " " + text(third, R.id.text_byte_decimal)
                + " " + text(third, R.id.text_byte_hexadecimal));
        assertEquals(R.drawable.bg_rect_my_device, background(row(detail, LIST, 0)));

        // Tapping a list row moves the highlight to that byte in both the grid and the list.
        third.performClick();
        assertEquals(blue, cell(detail, 0).getCurrentTextColor());
        assertEquals(red, cell(detail, 2).getCurrentTextColor());
        assertEquals(R.drawable.bg_rect_device, background(row(detail, LIST, 0)));
        assertEquals(R.drawable.bg_rect_my_device, background(row(detail, LIST, 2)));

        detail.findViewById(R.id.nav_btn_copy).performClick();
        String clip = detail.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        // The copy gives a header, the address, the raw bytes and one line per byte: index,
        // decimal, hex and the bits from most significant down. 0x02 gives 0 0 0 0 0 0 1 0, and
        // 0x80 gives 1 followed by seven zeros.
        assertTrue(clip, clip.startsWith("[BLE Scan Data Viewer]\nDevice Address : " + A1
                + "\nRaw Data : 02 01 06 03 FF 00 80\n-- Bytes --\n[00]  [002]  [0x02]  [  0  0  0  0  0  0  1  0  ]\n"));
        assertTrue(clip, clip.endsWith("[06]  [128]  [0x80]  [  1  0  0  0  0  0  0  0  ]\n"));

        detail.findViewById(R.id.nav_btn_back).performClick();
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(detail).getResultCode());
    }

    @Test
    public void gridShowsOneRowPerEightBytesAndHidesUnusedCells() {
        // Pairs of {length, visible rows}, where rows = ceil(length / 8): 9 gives 2, 20 gives 3,
        // 64 gives 8. Rows past that are GONE; unused cells in a visible row are INVISIBLE, so
        // they keep their space.
        int[][] visibleRowsByLength = {{1, 1}, {8, 1}, {9, 2}, {20, 3}, {64, 8}};
        for (int[] lengthAndRows : visibleRowsByLength) {
            ActDetailView detail = detail(lengthAndRows[0]);
            for (int row = 0; row < 8; row++) {
                assertEquals("length " + lengthAndRows[0] + " row " + row, row < lengthAndRows[1] ? View.VISIBLE : View.GONE,
                        detail.findViewById(ROWS[row]).getVisibility());
            }
            // Only cells in visible rows are checked: for length 20, cells 0 to 19 are visible and
            // 20 to 23 are invisible.
            for (int index = 0; index < 8 * lengthAndRows[1]; index++) {
                assertEquals(index < lengthAndRows[0] ? View.VISIBLE : View.INVISIBLE, cell(detail, index).getVisibility());
            }
        }
    }

    @Test
    public void backKeyReturnsCanceled() {
        ActDetailView detail = detail(3);
        // The back key is consumed (onKeyDown returns true), and it finishes the screen the same
        // way the back button does.
        assertTrue(detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(detail).getResultCode());
    }
}
