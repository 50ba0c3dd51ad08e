package com.server.auditor.ssh.client.help;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.foound.widget.AmazingListView;
import com.server.auditor.ssh.client.AppStart;
import com.server.auditor.ssh.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CheatSheetTest {

    /** The cheat sheet lists its sections, the current one pinned on top; a search narrows them, Back leaves it. */
    @Test
    public void sectionsPinnedAndNarrowedBySearch() throws Exception {
        ActivityController<SshCheatSheatActivity> controller = Robolectric.buildActivity(SshCheatSheatActivity.class).setup();
        SshCheatSheatActivity activity = controller.get();
        AmazingListView list = (AmazingListView) activity.findViewById(R.id.lsCheatSheet);
        assertEquals(Arrays.asList("Terminal gestures", "Extra keys", "Files and folders", "Search", "System", "SSH"),
                sections(list.getAdapter()));
        layout(list);
        assertEquals(Arrays.asList("Terminal gestures", "Swipe", "One finger: arrow keys in the swipe direction, repeated while held"),
                AppStart.visibleTexts(list.getChildAt(0)));
        assertEquals(Arrays.asList("Pinch", "Change the font size"), AppStart.visibleTexts(list.getChildAt(3)));
        assertEquals("Terminal gestures", pinnedHeader(list));
        // scrolled to the second row of the second section
        list.scrollListBy(list.getChildAt(7).getTop());
        layout(list);
        assertEquals("Extra keys", pinnedHeader(list));

        shadowOf(activity).clickMenuItem(R.id.search_cheat_sheet);
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "FILE"));
        assertEquals(Arrays.asList("Files and folders", "Search", "SSH"), sections(list.getAdapter()));
        assertEquals(7, list.getAdapter().getCount());
        assertEquals("Search", activity.getSupportActionBar().getTitle());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(6, sections(list.getAdapter()).size());
        assertEquals("Help", activity.getSupportActionBar().getTitle());
    }

    private static List<Object> sections(ListAdapter adapter) {
        return Arrays.asList(((SectionIndexer) adapter).getSections());
    }

    private static void layout(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
    }

    private static String pinnedHeader(AmazingListView list) throws Exception {
        Field header = AmazingListView.class.getDeclaredField("mHeaderView");
        header.setAccessible(true);
        return ((TextView) header.get(list)).getText().toString();
    }
}
