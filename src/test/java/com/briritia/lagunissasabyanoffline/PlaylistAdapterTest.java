package com.briritia.lagunissasabyanoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    @Test
    public void rowsShowTheTracksMarkTheCurrentOneAndReportTapsAndMenus() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        Playlist playlist = new Playlist.PlaylistBuilder(context).addTracks(context, R.array.Audio199771_track_files,
                R.array.Audio199771_track_titles, R.array.Audio199771_track_descriptions, R.array.Audio199771_track_types).build();
        playlist.setCurrentIndex(1);
        final int[] tapped = {-1, -1};
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(new PlaylistAdapter(context, position -> tapped[0] = position,
                (menu, position) -> tapped[1] = position, playlist, R.layout.audio_list_row_audio199771));
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        View row = list.getChildAt(1);
        assertEquals(playlist.getItem(1).title, ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals(playlist.getItem(1).description, ((TextView) row.findViewById(R.id.description)).getText().toString());
        assertTrue(row.isSelected());
        assertFalse(list.getChildAt(0).isSelected());
        row.performClick();
        row.createContextMenu(new ContextMenuBuilder(context));
        assertEquals("1 1", tapped[0] + " " + tapped[1]);
    }
}
